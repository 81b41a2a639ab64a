import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the exit zone plays the jingle, saves the next map and the counters, opens map 1. */
public class LevelExitTest extends Emulator
{
	@Test
	public void exitSavesAndOpensTheNextMap() throws Exception
	{
		newGame(SOFT_LEFT, SOFT_RIGHT);
		walkTo(290);
		hold(UP, 100);
		waitFor("landed past the hazard", () -> Player2.mode == 0 && Player2.x > 336);
		assertEquals(3, LevelScreen.livesLeft);
		press(RIGHT);
		waitFor("the jingle", () -> LevelScreen.screenMode == 1 && Game.loader.currentPlayer != null);
		release(RIGHT);
		waitPlaying(1);
		byte[] stored = storedParams();
		assertEquals(1, stored[10]);
		assertEquals(3, stored[6]);
		assertEquals(1, Game.SAVE_PROGRESS);
	}
}
