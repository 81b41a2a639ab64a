import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: item 0 opens the saved map with the saved counters and score. */
public class ContinueTest extends Emulator
{
	@Test
	public void continueOpensTheSavedMap() throws Exception
	{
		startToMenu(params(1, 1, 1, 4, 2, 2, 3, 2, 120), SOFT_RIGHT);
		assertEquals(0, Game2.menuSelection);
		key(FIRE);
		waitPlaying(2);
		assertEquals(120, LevelScreen.score);
		assertEquals(2, LevelScreen.leftCounter);
		assertEquals(4, LevelScreen.rightCounter);
		assertEquals(3, LevelScreen.maxLives);
		assertEquals(2, LevelScreen.livesLeft);
	}
}
