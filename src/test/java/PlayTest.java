/*
 * Checks walking, facing, the left wall and the floor, a jump, attacks, a special shot that costs
 * one right-counter unit, camera follow and the idle key help. It does this by watching Player2
 * and LevelScreen fields and sampling screen pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: walk, jump, attack, special shot, walls and floor, camera, HUD and the idle key help. */
public class PlayTest extends Emulator
{
	@Test
	public void playerMovesFightsAndIsStoppedByTiles() throws Exception
	{
		newGame(SOFT_RIGHT, SOFT_RIGHT);
		int floorY = Player2.y;
		// The walk ends right of the exit, so facing must read 2, and walking left then makes it
		// 1.
		walkTo(LevelScreen.exitX + 36 + 40);
		assertEquals(2, Player2.facing);
		hold(LEFT, 1500);
		waitFor("the left wall stops the player", () -> Player2.x == 22);
		assertEquals(1, Player2.facing);
		assertEquals("the floor holds", floorY, Player2.y);

		// One colour per animation mode lets count tell whether the player appears in the current
		// frame.
		final int[] player = new int[8];
		for (int mode = 0; mode < 8; mode++)
			player[mode] = colourOf(Player2.animations[mode].image);
		press(UP);
		waitFor("a jump", () -> Player2.mode == 2 && Player2.y < floorY);
		release(UP);
		// The screen is sampled repeatedly for as long as the jump lasts, so any frame without the
		// player fails.
		while (Player2.mode == 2)
			assertTrue("the player drawn mid-jump", count(player) > 0);
		waitFor("landed", () -> Player2.y == floorY && Player2.mode == 0);

		key(FIRE);
		waitFor("an attack", () -> Player2.mode == 4 || Player2.frame > 0);
		waitFor("idle", () -> Player2.mode == 0);
		int shots = LevelScreen.rightCounter;
		key(DOWN);
		waitFor("the special shot", () -> Player2.phase > 0);
		assertEquals(shots - 1, LevelScreen.rightCounter);

		walkTo(300);
		waitFor("the camera follows", () -> LevelScreen.cameraX > 150);
		// 3.5 s idle is past the 3 s the help waits for.
		Thread.sleep(3500);
		final int help = colourOf(LevelScreen.warningIcon);
		// Row 218 minus icon height plus 1, column 3, on a 176-wide screen; a 16-high icon gives
		// row 203 and index 203*176+3 = 35731.
		waitFor("the key help after 3 s idle", () -> screen()[(218 - LevelScreen.warningIcon.getHeight() + 1) * 176 + 3] == help);
	}

	/**
	 * Counts matches over every pixel and colour, so a pixel equal to two listed colours counts
	 * twice.
	 */
	private static int count(int[] colours) throws Exception
	{
		int n = 0;
		int[] rgb = screen();
		for (int i = 0; i < rgb.length; i++)
			for (int c = 0; c < colours.length; c++)
				if (rgb[i] == colours[c])
					n++;
		return n;
	}
}
