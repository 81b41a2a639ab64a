import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: settings load from NP.Params, the screen and music thread come up, then the intro. */
public class StartTest extends Emulator
{
	@Test
	public void firstRunTakesDefaultsAndStartsMusicThenAsksAboutSound() throws Exception
	{
		start(null);
		waitIn("Game2.showMenu");
		assertTrue(Game.loader.isAlive());
		assertEquals(1, NP.np.sound);
		assertEquals(1, NP.np.replics);
		assertEquals(1, NP.np.hints);
		assertFalse(Game.hasSave);
		assertNotNull(NP.main.graphics);
	}
}
