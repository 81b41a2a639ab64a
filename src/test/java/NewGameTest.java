/*
 * With a save stored, answering the first question with the right soft key keeps the save;
 * answering the next with left, refusing hints and skipping the map 39 scene starts map 0 with the
 * save's progress reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: overwrite and hints questions, the map 39 scene, save reset, map 0 with its title. */
public class NewGameTest extends Emulator
{
	@Test
	public void newGameOverASaveStartsMapZero() throws Exception
	{
		startToMenu(params(1, 1, 1, 4, 2, 3, 3, 3, 50), SOFT_RIGHT);
		key(DOWN);
		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_RIGHT);
		waitIn("Game2.runMainMenu");
		assertTrue(Game.hasSave);

		key(DOWN);
		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_LEFT);
		waitFor("the hints question", () -> in("Game2.showMenu") && !in("Game2.runMainMenu"));
		key(SOFT_RIGHT);
		waitScene();
		assertEquals(0, NP.np.hints);
		key(SOFT_LEFT);
		waitPlaying(0);
		// Byte 8 lies inside the progress int, which takes bytes 7 to 10.
		assertEquals(0, storedParams()[8]);
		assertEquals(0, Game.SAVE_PROGRESS);
		assertTrue("title and countdown", LevelScreen.messageTimer > 0);
		assertArrayEquals(new int[] {5, 14, 13, 14, 3, 0}, LevelScreen.countdownDigits);
		assertEquals(3, LevelScreen.leftCounter);
		assertEquals(0, LevelScreen.score);
	}
}
