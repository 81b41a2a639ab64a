import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9 on maps 1 and 2: the player is set beside each object, then acts as a player would.
 * Bricks bump and hurt, trampolines bounce, slow zones slow, the exit opens map 2; there the
 * shop sells for score, knockables give a point, monsters are beaten and crawlers fall.
 */
public class LevelObjectsTest extends Emulator
{
	@Test
	public void mapOneAndTwoObjectsAct() throws Exception
	{
		startToMenu(params(0, 1, 1, 3, 1, 5, 3, 3, 50), SOFT_RIGHT);
		key(FIRE);
		waitPlaying(1);

		final BrickBlock brick = (BrickBlock) LevelScreen.objects[0];
		teleport(142);
		waitFor("the brick bumps and hurts", () -> brick.states[0] > 0 && LevelScreen.livesLeft == 2);
		waitFor("the player recovers", () -> Player2.mode == 0);

		teleport(806);
		waitFor("the trampoline bounces and hurts", () -> LevelScreen.livesLeft == 1 && Player2.y < 148);
		waitFor("the player recovers", () -> Player2.mode == 0 && Player2.y == 148);

		teleport(920);
		waitFor("the slow zone", () -> Player2.nearWall);

		teleport(1030);
		waitPlaying(2);
		assertEquals(2, storedParams()[10]);

		teleport(822);
		key(RIGHT);
		key(FIRE);
		waitFor("the shop sells for 10", () -> LevelScreen.score == 40);
		final Pickups shop = (Pickups) LevelScreen.objects[4];
		waitFor("the bought shot lands", () -> shop.timers[0] == -9998);
		final int shots = LevelScreen.rightCounter;
		holdUntil(RIGHT, "the bought shot collected", () -> LevelScreen.rightCounter == shots + 1);

		teleport(930);
		key(FIRE);
		waitFor("a knockable gives a point", () -> LevelScreen.score == 41);

		final Monsters monsters = (Monsters) LevelScreen.objects[1];
		teleport(372);
		key(FIRE);
		waitFor("the monster beaten", () -> monsters.states[0] == 2);

		final Crawler crawler = (Crawler) LevelScreen.objects[3];
		teleport(745);
		waitFor("the crawler falls", () -> crawler.states[0] > 0 && crawler.ys[0] > 20);
	}

	private static void teleport(int x) throws Exception
	{
		Player2.x = x;
		Thread.sleep(200);
	}
}
