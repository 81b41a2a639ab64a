import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 1, a later run: the stored settings and save are read before the menu; no to the sound
 * question turns sound off; with a save, the menu wraps over items 0 to 5.
 */
public class StartWithSaveTest extends Emulator
{
	@Test
	public void laterRunReadsStoredParams() throws Exception
	{
		startToMenu(params(1, 0, 1, 4, 7, 2, 3, 2, 120), SOFT_RIGHT);
		assertEquals(0, NP.np.sound);
		assertEquals(0, NP.np.replics);
		assertEquals(1, NP.np.hints);
		assertEquals(7, Game.SAVE_PROGRESS);
		assertEquals(120, Game.MAXIMUM_SAVE_PROGRESS);
		assertTrue(Game.hasSave);
		waitFor("item 0", () -> Game2.menuSelection == 0);
		key(UP);
		waitFor("item 5", () -> Game2.menuSelection == 5);
		key(DOWN);
		waitFor("item 0", () -> Game2.menuSelection == 0);
	}
}
