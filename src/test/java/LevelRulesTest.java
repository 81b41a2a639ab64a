/*
 * Calls LevelScreen's static rules directly, without the emulator; level() rebuilds a 6 x 6 map of
 * 22 px tiles and resets score, popup slots and blinkTimer before each test, and each test then
 * checks the statics that one rule leaves.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the level jobs rest on: tile sweeps, score cells, popups, hints and lives. */
public class LevelRulesTest
{
	@Before
	public void level()
	{
		// 6 x 6 tiles; column 3 blocks rightward entry, column 0 leftward, row 4 is floor, row 1 ceiling.
		LevelScreen.mapWidth = 6;
		LevelScreen.mapHeight = 6;
		LevelScreen.tileMap = new byte[36];
		for (int y = 0; y < 6; y++)
		{
			LevelScreen.tileMap[y * 6 + 3] |= 1;
			LevelScreen.tileMap[y * 6] |= 2;
		}
		for (int x = 0; x < 6; x++)
		{
			LevelScreen.tileMap[4 * 6 + x] |= 4;
			LevelScreen.tileMap[6 + x] |= 8;
		}
		LevelScreen.wallCount = 0;
		LevelScreen.score = 0;
		LevelScreen.slotTimers = new int[10];
		LevelScreen.slotX = new int[10];
		LevelScreen.slotY = new int[10];
		LevelScreen.slotDigits = new int[10][2];
		// Every slot starts with timer -1, so the first spawns find slots 0 and 1 free.
		java.util.Arrays.fill(LevelScreen.slotTimers, -1);
		LevelScreen.blinkTimer = -1;
	}

	@Test
	public void sweepStopsAtBlockingTilesEachWay()
	{
		// A right move from x 30, width 10, stops at 40 + 25 = 65, one pixel short of column 3 at
		// 66; direction codes are the tile bits 1, 2, 4 and 8.
		assertEquals("right, a 1 px gap", 25, LevelScreen.sweepMove(30, 50, 10, 10, 1, 30, false));
		assertEquals("right, open", 2, LevelScreen.sweepMove(30, 50, 10, 10, 1, 2, false));
		assertEquals("left, to the column edge", 6, LevelScreen.sweepMove(28, 50, 10, 10, 2, 10, false));
		// Down from y 75, height 10: 85 + 2 = 87, one short of the row 4 floor at 88.
		assertEquals("down, a 1 px gap", 2, LevelScreen.sweepMove(30, 75, 10, 10, 4, 5, false));
		assertEquals("up, below the ceiling", 7, LevelScreen.sweepMove(30, 50, 10, 10, 8, 10, false));
		// y 200 is below the 132 px map, so the full 9 is returned, as the full 5 is for direction
		// 3.
		assertEquals("off the map is open", 9, LevelScreen.sweepMove(30, 200, 10, 10, 4, 9, false));
		assertEquals("unknown direction", 5, LevelScreen.sweepMove(30, 50, 10, 10, 3, 5, false));
	}

	@Test
	public void scoreCellsAndBounds()
	{
		LevelScreen.addScore(1234, true);
		assertArrayEquals(new int[] {1, 2, 10, 12, 3, 4, 11, 12}, LevelScreen.scoreDigits);
		// The score clamps to 0..9999, and false subtracts.
		LevelScreen.addScore(20000, true);
		assertEquals(9999, LevelScreen.score);
		LevelScreen.addScore(20000, false);
		assertEquals(0, LevelScreen.score);
		assertArrayEquals(new int[] {14, 14, 14, 14, 14, 14, 14, 14}, LevelScreen.scoreDigits);
		// Scores add up: 5 then 245 gives 250, shown as 2 and 50, with 14 in the empty leading
		// places.
		LevelScreen.addScore(5, true);
		assertArrayEquals(new int[] {14, 14, 14, 14, 14, 5, 11, 12}, LevelScreen.scoreDigits);
		LevelScreen.addScore(245, true);
		assertArrayEquals(new int[] {14, 2, 10, 12, 5, 0, 11, 12}, LevelScreen.scoreDigits);
	}

	@Test
	public void popupsTakeTheFirstFreeSlotOrSlotZero()
	{
		LevelScreen.spawnPopup(10, 20, 125);
		assertEquals(20, LevelScreen.slotTimers[0]);
		assertArrayEquals(new int[] {2, 5}, LevelScreen.slotDigits[0]);
		assertEquals(15, LevelScreen.blinkTimer);
		LevelScreen.spawnPopup(30, 40, 7);
		assertArrayEquals(new int[] {14, 7}, LevelScreen.slotDigits[1]);
		// Once slots 0 to 9 are all busy, the next popup overwrites slot 0.
		for (int i = 2; i < 10; i++)
			LevelScreen.spawnPopup(i, i, 1);
		LevelScreen.spawnPopup(99, 98, 3);
		assertEquals("all busy: slot 0", 99, LevelScreen.slotX[0]);
	}

	@Test
	public void hintQueueHoldsTenAndStartsIdleDisplay()
	{
		LevelScreen.hintQueue = new int[LevelScreen.hintQueueSize];
		LevelScreen.hintQueueCount = 0;
		LevelScreen.hintDelay = -2;
		// Twelve hints go in but only ten are kept, and queueing moves hintDelay from -2 to 0.
		for (int i = 0; i < 12; i++)
			LevelScreen.queueHint(i);
		assertEquals(10, LevelScreen.hintQueueCount);
		assertEquals(9, LevelScreen.hintQueue[9]);
		assertEquals(0, LevelScreen.hintDelay);
	}

	@Test
	public void losingLivesSpendsTheLeftCounter()
	{
		LevelScreen.leftCounter = 9;
		// At 9 the counter cannot rise, and false is returned.
		assertFalse(LevelScreen.adjustLeftCounter(true));
		assertEquals(9, LevelScreen.leftCounter);
		LevelScreen.leftCounter = 2;
		assertTrue(LevelScreen.adjustLeftCounter(true));
		assertEquals(3, LevelScreen.leftCounter);

		// From one life, loseLife goes to 0 without spending a counter; the next call spends one,
		// refills livesLeft to 3, sets pauseTicks to 31 and sets deathPending.
		LevelScreen.hudSpriteStep = 11;
		LevelScreen.livesLeft = 1;
		LevelScreen.loseLife();
		assertEquals(0, LevelScreen.livesLeft);
		assertEquals(36, LevelScreen.livesDrawX);
		assertEquals(0, LevelScreen.flashFrame);
		assertEquals(3, LevelScreen.leftCounter);
		LevelScreen.loseLife();
		assertEquals(2, LevelScreen.leftCounter);
		assertEquals(3, LevelScreen.livesLeft);
		assertEquals(31, Player2.pauseTicks);
		assertTrue(LevelScreen.deathPending);
	}
}
