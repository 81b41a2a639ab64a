import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the exit question; no returns to the menu, yes saves the settings and ends the MIDlet. */
public class ExitTest extends Emulator
{
	@Test
	public void noReturnsAndYesSavesAndEnds() throws Exception
	{
		startToMenu(null, SOFT_RIGHT);
		key(UP);
		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_RIGHT);
		waitFor("the menu", () -> !in("Game2.showMenu"));
		assertTrue(in("Game2.runMainMenu"));
		assertNull(storedParams());

		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_LEFT);
		waitFor("the MIDlet to end", () -> gameThread() == null);
		assertEquals(0, NP.midletState);
		assertEquals(0, storedParams()[0]);
	}
}
