/*
 * Drives the options menu by key presses in three rounds, each relying on the state left by the
 * one before. The first round flips sound, checks its drawn value changing from ON to OFF, flips
 * the third row and keeps both. The second round flips rows and then drops them. The last round
 * leaves through the exit question and reads the first three stored bytes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: fire flips the selected option; left soft key keeps, right drops; exit stores them. */
public class OptionsTest extends Emulator
{
	@Test
	public void keptOptionsReachTheRecordStore() throws Exception
	{
		startToMenu(null, SOFT_LEFT);
		key(DOWN);
		key(FIRE);
		waitIn("Game2.runOptionsMenu");
		// The pause gives the menu time to redraw before its pixels are sampled.
		Thread.sleep(300);
		assertTrue("sound shows ON", shows(Game2.soundLabel, Game2.onLabel));
		key(FIRE);
		Thread.sleep(300);
		assertTrue("then OFF", shows(Game2.soundLabel, Game2.offLabel));
		key(DOWN);
		key(DOWN);
		// Two DOWN presses move to the third row, which the hints assert below checks.
		key(FIRE);
		key(SOFT_LEFT);
		waitFor("the menu", () -> !in("Game2.runOptionsMenu"));
		assertEquals(0, NP.np.sound);
		assertEquals(1, NP.np.replics);
		assertEquals(0, NP.np.hints);

		key(FIRE);
		waitIn("Game2.runOptionsMenu");
		key(FIRE);
		key(UP);
		key(FIRE);
		key(SOFT_RIGHT);
		waitFor("the menu", () -> !in("Game2.runOptionsMenu"));
		// Right soft key drops the flips, so the values kept in the first round stay.
		assertEquals("dropped", 0, NP.np.sound);
		assertEquals("dropped", 0, NP.np.hints);

		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_LEFT);
		waitFor("the MIDlet to end", () -> gameThread() == null);
		byte[] stored = storedParams();
		assertEquals(0, stored[0]);
		assertEquals(1, stored[1]);
		assertEquals(0, stored[2]);
	}

	/** The label and its value drawn as one centred row, as runOptionsMenu lays them out. */
	private static boolean shows(int[] label, int[] value) throws Exception
	{
		BitmapFont font = Game2.textFont;
		// The label, a 2-pixel gap and the value are centred on a 176-wide row; with label 40 and
		// value 20 wide, (176 - 40 - 2 - 20) / 2 + 40 + 2 = 99 is where the value starts.
		int x = (176 - font.measureWidth(label) - 2 - font.measureWidth(value)) / 2 + font.measureWidth(label) + 2;
		return hasLine(colourOf(font.image), x, font.measureWidth(value));
	}
}
