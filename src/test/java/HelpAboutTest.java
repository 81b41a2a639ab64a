/*
 * Scrolls the help text with DOWN and checks, by per-row counts of the font's colour, that it
 * moves and then stops; About must hold the version glyphs as a line centred on the 176 px canvas.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 5: the help text scrolls and stops at its end; About shows the version digits. */
public class HelpAboutTest extends Emulator
{
	@Test
	public void helpScrollsAndAboutShowsTheVersion() throws Exception
	{
		startToMenu(null, SOFT_RIGHT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitIn("Game2.showScrollMenu");
		Thread.sleep(300);
		int text = colourOf(Game2.textFont.image);
		int[] top = rowsOf(text);
		key(DOWN);
		Thread.sleep(300);
		assertFalse("one line down", Arrays.equals(top, rowsOf(text)));
		final int[][] last = { rowsOf(text) };
		// Each poll holds DOWN for half a second, and row counts unchanged since the last poll
		// mean the end is reached.
		waitFor("the text stops at its end", () -> {
			hold(DOWN, 500);
			int[] now = rowsOf(text);
			boolean stopped = Arrays.equals(last[0], now);
			last[0] = now;
			return stopped;
		});
		// Text must remain in rows 110 to 199 once scrolling has stopped.
		assertTrue("the last lines stay drawn", Arrays.stream(last[0], 110, 200).sum() > 0);
		key(FIRE);
		waitFor("the menu", () -> !in("Game2.showScrollMenu"));

		key(DOWN);
		key(FIRE);
		waitIn("Game2.showScrollMenu");
		Thread.sleep(300);
		int[] version = Game2.textFont.toGlyphIndexes(new int[] {'1', '.', '0', '.', '0'});
		assertArrayEquals(version, Game2.versionDigits);
		assertTrue("a centred line as wide as the version", hasLine(text, (176 - Game2.textFont.measureWidth(version)) / 2, Game2.textFont.measureWidth(version)));
		key(SOFT_RIGHT);
		waitFor("the menu", () -> !in("Game2.showScrollMenu"));
	}
}
