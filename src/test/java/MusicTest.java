/*
 * Follows Game.loader.currentPlayer through a new game with sound on: the level tune is
 * players[4], a shot switches to players[0], the pause menu leaves none, sound turned off there
 * keeps a later shot silent, and a play after releaseAll must not end the loader's thread.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 16: the level tune and effects start in MicroEmulator's player, stop on pause, and stay silent with sound off. */
public class MusicTest extends Emulator
{
	@Test
	public void tunesFollowTheSoundSetting() throws Exception
	{
		newGame(SOFT_LEFT, SOFT_RIGHT);
		assertEquals(5, Game.loader.players.length);
		waitFor("the level tune", () -> Game.loader.currentPlayer == Game.loader.players[4] && Game.loader.currentPlayer.getState() == Player.STARTED);
		key(DOWN);
		waitFor("the shot's effect", () -> Game.loader.currentPlayer == Game.loader.players[0]);

		key(SOFT_LEFT);
		waitIn("SelectMenu.runMenu");
		assertNull("stopped on pause", Game.loader.currentPlayer);
		waitFor("the menu open", () -> SelectMenu.state == 4);
		key(RIGHT);
		waitFor("item 1", () -> SelectMenu.selected == 1 && SelectMenu.state == 4);
		key(FIRE);
		waitFor("sound off", () -> NP.np.sound == 0);
		Thread.sleep(700);
		key(SOFT_RIGHT);
		waitPlaying(0);
		// Waiting for phase 0 first means the phase > 0 seen next comes from this press.
		waitFor("the shot ready", () -> Player2.phase == 0 && Player2.mode == 0);
		key(DOWN);
		waitFor("the shot", () -> Player2.phase > 0);
		Thread.sleep(300);
		assertNull("nothing starts with sound off", Game.loader.currentPlayer);

		// Releasing everything first makes play run with nothing loaded.
		Game.loader.releaseAll();
		Game.loader.play(0, 1, 1);
		Thread.sleep(300);
		assertTrue("a play with nothing loaded leaves the music thread running", Game.loader.isAlive());
	}
}
