import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 14, the ship: its tune loops, it chases, jumps at its points and shoots; when it catches
 * the player the respawn restarts its chase; the pause menu's resume restarts the tune.
 */
public class BossShipTest extends Emulator
{
	@Test
	public void shipChasesJumpsShootsAndRestartsOnRespawn() throws Exception
	{
		startToMenu(params(1, 1, 1, 3, 3, 3, 3, 3, 0), SOFT_LEFT);
		key(FIRE);
		waitPlaying(3);
		final BossShip ship = LevelScreen.bonusObject;
		assertEquals(1, Game.loader.players.length);
		waitFor("the boss tune", () -> Game.loader.currentPlayer == Game.loader.players[0] && Game.loader.currentPlayer.getState() == Player.STARTED);

		waitFor("the chase", () -> ship.phase == 1 && ship.speed > 0);
		holdUntil(RIGHT, "a jump at its point", () -> ship.phase == 2);
		waitFor("shots", () -> {
			for (int i = 0; i < ship.shotStates.length; i++)
				if (ship.shotStates[i] != BossShip.INACTIVE_SHOT)
					return true;
			return false;
		});

		waitFor("caught", () -> LevelScreen.pendingAction == 0);
		assertEquals(2, LevelScreen.leftCounter);
		closeLivesText();
		waitPlaying(3);
		assertEquals("the chase restarts", 0, ship.phase);
		assertEquals(-ship.sprite.getOriginX(1), ship.x);

		key(SOFT_LEFT);
		waitIn("SelectMenu.runMenu");
		assertNull(Game.loader.currentPlayer);
		key(SOFT_RIGHT);
		waitPlaying(3);
		waitFor("the boss tune again", () -> Game.loader.currentPlayer == Game.loader.players[0] && Game.loader.currentPlayer.getState() == Player.STARTED);
	}
}
