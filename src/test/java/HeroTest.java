/*
 * Moves the player by writing Player2.x to provoke the hero's dash, then to be hurt by it, and
 * finally through hitHero to take two of its ten lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14, the hero: ten lives without the cheat; it walks and dashes, hurts the player, and attacks take its lives. */
public class HeroTest extends Emulator
{
	@Test
	public void heroFightsAndLosesLivesToAttacks() throws Exception
	{
		startToMenu(params(0, 1, 1, 3, 4, 3, 3, 3, 0), SOFT_RIGHT);
		key(FIRE);
		waitPlaying(4);
		final Hero hero = LevelScreen.specialObject;
		assertEquals(10, hero.lives);
		final int start = hero.posX;
		waitFor("the hero moves", () -> hero.posX != start);

		final int[] placed = {-1};
		// placed is set only when a poll finds the player already 2 px right of a standing hero
		// (state 1 or 16), so a dash (bit 2, 4 or 8) seen on the next poll started from that x.
		waitFor("a dash at the player on its right", () -> {
			if (placed[0] >= 0 && (hero.state & (2 | 4 | 8)) != 0)
				return true;
			placed[0] = -1;
			if (hero.state == 1 || hero.state == 16)
			{
				if (Player2.x == hero.posX + 2)
					placed[0] = Player2.x;
				else
					Player2.x = hero.posX + 2;
			}
			return false;
		});
		// The dash target is 18 px past the player, capped at maxX.
		assertEquals("the dash ends beside the player", Math.min(placed[0] + 18, hero.maxX), hero.targetX);

		final int lives = LevelScreen.livesLeft;
		waitFor("the hero's dash hurts", () -> {
			if (in("LevelScreen.showLivesText"))
				key(FIRE);
			else
				Player2.x = hero.posX + 2;
			return LevelScreen.livesLeft < lives || LevelScreen.leftCounter < 3;
		});

		hitHero(hero);
		assertEquals(9, hero.lives);
		hitHero(hero);
		assertEquals(8, hero.lives);
	}
}
