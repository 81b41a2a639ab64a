/*
 * Continues a save, adds points, then saves and quits through pause item 3, checking the stored
 * map byte and counter. A second continue must bring the score back, and exit is first declined
 * and then accepted, with the stored map checked again after the MIDlet ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: save and quit writes the map and counters; continue resumes there; exit asks first. */
public class PauseSaveTest extends Emulator
{
	@Test
	public void saveAndQuitThenContinueThenExit() throws Exception
	{
		startToMenu(params(1, 1, 1, 4, 1, 2, 3, 3, 60), SOFT_RIGHT);
		key(FIRE);
		waitPlaying(1);
		LevelScreen.addScore(7, true);
		key(SOFT_LEFT);
		waitFor("the pause menu", () -> in("SelectMenu.runMenu") && SelectMenu.state == 4);
		// From item 0, LEFT wraps to item 4, and a second LEFT reaches item 3.
		key(LEFT);
		waitFor("item 4", () -> SelectMenu.selected == 4 && SelectMenu.state == 4);
		key(LEFT);
		waitFor("item 3", () -> SelectMenu.selected == 3 && SelectMenu.state == 4);
		key(FIRE);
		waitFor("the main menu", () -> in("Game2.runMainMenu") && !in("Game2.runIntro"));
		byte[] stored = storedParams();
		assertEquals(1, stored[10]);
		// The expected 67 is the 60 passed as the last params value plus the 7 added above.
		assertEquals(67, stored[26]);

		key(FIRE);
		waitPlaying(1);
		assertEquals(67, LevelScreen.score);
		key(SOFT_LEFT);
		waitFor("the pause menu", () -> in("SelectMenu.runMenu") && SelectMenu.state == 4);
		key(LEFT);
		waitFor("item 4", () -> SelectMenu.selected == 4 && SelectMenu.state == 4);
		key(FIRE);
		waitIn("Game2.showMenu");
		// Right soft key answers no, so control returns to the pause menu.
		key(SOFT_RIGHT);
		waitFor("still in the pause menu", () -> !in("Game2.showMenu"));
		assertTrue(in("SelectMenu.runMenu"));
		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_LEFT);
		waitFor("the MIDlet to end", () -> gameThread() == null);
		assertEquals(0, NP.midletState);
		assertEquals(1, storedParams()[10]);
	}
}
