import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 9 on maps 1 and 2: the player is set beside each object, then acts as a player would.
 * A touched walker pauses and turns, its knock back stops at a ceiling, bricks bump and hurt,
 * trampolines bounce, slow zones slow, the exit opens map 2; there the shop sells for score,
 * knockables give a point, monsters are beaten, crawlers fall and a pushed block slides to its
 * limit.
 */
public class LevelObjectsTest extends Emulator
{
	@Test
	public void mapOneAndTwoObjectsAct() throws Exception
	{
		startToMenu(params(0, 1, 1, 3, 1, 5, 4, 4, 50), SOFT_RIGHT);
		key(FIRE);
		waitPlaying(1);

		final WalkerEnemies walker = (WalkerEnemies) LevelScreen.objects[1];
		waitFor("the walker turned at a limit", () -> walker.turnPhases[0] == 1 && walker.states[0] == 0);
		final int way = walker.directions[0];
		// A ceiling in row 5, 17 px above the head, over the walker's patrol.
		final byte[] tiles = LevelScreen.tileMap.clone();
		for (int col = 8; col < 20; col++)
			LevelScreen.tileMap[5 * LevelScreen.mapWidth + col] |= 8;
		waitFor("the touched walker pauses", () -> {
			if (walker.states[0] == 0)
			{
				Player2.facing = 2;
				Player2.x = walker.xs[0] + walker.hitboxOffset - 15;
			}
			return walker.states[0] == 2;
		});
		int top = Player2.y;
		while (Player2.mode == 3)
		{
			top = Math.min(top, Player2.y);
			Thread.sleep(1);
		}
		assertEquals("the knock back stops at the ceiling", 6 * 22 - 1, top);
		LevelScreen.tileMap = tiles;
		waitFor("the walker walks again", () -> walker.states[0] == 0);
		assertEquals("turned round", 1 - way, walker.directions[0]);
		waitFor("the player recovers", () -> Player2.mode == 0 && LevelScreen.livesLeft == 3);
		assertFalse("the hit's burst is spent", Player2.pendingAttack);

		final BrickBlock brick = (BrickBlock) LevelScreen.objects[0];
		teleport(142);
		waitFor("the brick bumps and hurts", () -> brick.states[0] > 0 && LevelScreen.livesLeft == 2);
		waitFor("the player recovers", () -> Player2.mode == 0);

		teleport(806);
		waitFor("the trampoline bounces and hurts", () -> LevelScreen.livesLeft == 1 && Player2.y < 148);
		waitFor("the player recovers", () -> Player2.mode == 0 && Player2.y == 148);

		teleport(920);
		waitFor("the slow zone", () -> Player2.inSlowZone);

		teleport(1030);
		waitPlaying(2);
		assertEquals(2, storedParams()[10]);

		teleport(830);
		Player2.facing = 2;
		key(FIRE);
		waitFor("the shop sells for 10", () -> LevelScreen.score == 40);
		final Pickups shop = (Pickups) LevelScreen.objects[4];
		waitFor("the bought shot lands", () -> shop.fallSpeeds[0] == -9998);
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

		final SlidingEnemies block = (SlidingEnemies) LevelScreen.objects[0];
		teleport(block.xs[0] + 33);
		Player2.facing = 1;
		key(FIRE);
		waitFor("the pushed block slides", () -> block.modes[0] == 1);
		waitFor("the block stops", () -> block.modes[0] == 0);
		assertEquals("at its limit", block.leftLimits[0], block.xs[0]);
	}

	private static void teleport(int x) throws Exception
	{
		Player2.x = x;
		Thread.sleep(200);
	}
}
