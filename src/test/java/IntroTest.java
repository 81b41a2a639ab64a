import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the sound question, then the intro, which fire skips, once a run. */
public class IntroTest extends Emulator
{
	@Test
	public void leftSoftKeyTurnsSoundOnAndFireSkipsTheIntro() throws Exception
	{
		start(params(0, 1, 1, 3, 0, 3, 3, 3, 0));
		waitIn("Game2.showMenu");
		assertEquals(0, NP.np.sound);
		key(SOFT_LEFT);
		waitIn("Game2.runIntro");
		assertEquals(1, NP.np.sound);
		assertFalse("the intro plays once a run", Game.playIntro);
		key(FIRE);
		waitIn("Game2.runMainMenu");
	}
}
