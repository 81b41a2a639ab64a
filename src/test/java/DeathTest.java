/*
 * Plays map 1 until the lives-left text shows twice: the first spends a left counter, leaving 2
 * with 3 lives, and respawns 36 px past exitX; the second, forced onto the last counter, ends the
 * game and clears the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the last life icon spends a left counter and respawns; with none left, game over. */
public class DeathTest extends Emulator
{
	@Test
	public void livesLeftTextRespawnThenGameOverClearsTheSave() throws Exception
	{
		startToMenu(params(1, 1, 1, 3, 1, 3, 3, 0, 20), SOFT_RIGHT);
		key(FIRE);
		waitPlaying(1);
		holdUntil(RIGHT, "the lives-left text", () -> in("LevelScreen.showLivesText"));
		assertEquals(2, LevelScreen.leftCounter);
		assertEquals(3, LevelScreen.livesLeft);
		closeLivesText();
		waitPlaying(1);
		assertEquals(LevelScreen.exitX + 36, Player2.x);

		LevelScreen.leftCounter = 1;
		LevelScreen.livesLeft = 0;
		holdUntil(RIGHT, "game over", () -> in("LevelScreen.showLivesText"));
		assertEquals(0, LevelScreen.leftCounter);
		closeLivesText();
		waitFor("the main menu", () -> in("Game2.runMainMenu"));
		assertFalse(Game.hasSave);
		// Byte 10 is the low byte of the progress int in the params layout.
		assertEquals(0, storedParams()[10]);
		assertEquals(1, Game2.firstMenuIndex);
	}
}
