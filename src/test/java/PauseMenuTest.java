import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: hiding the canvas or the left soft key opens the pause menu; left and right slide
 * between items; sound flips with up, down or fire; the help scrolls to its end; resume by item 0
 * or the right soft key shows the title and countdown again.
 */
public class PauseMenuTest extends Emulator
{
	@Test
	public void pauseMenuItemsWork() throws Exception
	{
		newGame(SOFT_LEFT, SOFT_RIGHT);
		org.microemu.MIDletBridge.getMIDletAccess(NP.np).pauseApp();
		waitIn("SelectMenu.runMenu");
		org.microemu.MIDletBridge.getMIDletAccess(NP.np).startApp();
		waitFor("the menu idle", () -> SelectMenu.state == 4);
		final int marker = SelectMenu.markerX[0];
		waitFor("the markers wobble", () -> SelectMenu.markerX[0] != marker);

		key(RIGHT);
		waitFor("item 1", () -> SelectMenu.selected == 1 && SelectMenu.state == 4);
		int label = colourOf(SelectMenu.font.image);
		assertEquals(1, NP.np.sound);
		key(UP);
		waitFor("sound off", () -> NP.np.sound == 0);
		Thread.sleep(700);
		int width = SelectMenu.font.measureWidth(SelectMenu.soundLabels[0]);
		assertTrue("the label shows off", hasLine(label, (132 - width) / 2, width));
		key(DOWN);
		waitFor("sound on", () -> NP.np.sound == 1);
		Thread.sleep(700);
		key(FIRE);
		waitFor("sound off", () -> NP.np.sound == 0);
		Thread.sleep(700);

		key(RIGHT);
		waitFor("item 2", () -> SelectMenu.selected == 2 && SelectMenu.state == 4);
		key(DOWN);
		waitFor("the help scrolls", () -> SelectMenu.scroll > 0);
		holdUntil(DOWN, "the end of the help", () -> SelectMenu.scroll == SelectMenu.lineCount - SelectMenu.visibleLines);
		hold(DOWN, 500);
		assertEquals("never past the end", SelectMenu.lineCount - SelectMenu.visibleLines, SelectMenu.scroll);
		key(UP);
		waitFor("back up", () -> SelectMenu.scroll < SelectMenu.lineCount - SelectMenu.visibleLines);

		key(LEFT);
		waitFor("item 1", () -> SelectMenu.selected == 1 && SelectMenu.state == 4);
		key(LEFT);
		waitFor("item 0", () -> SelectMenu.selected == 0 && SelectMenu.state == 4);
		LevelScreen.messageTimer = -1;
		key(FIRE);
		waitPlaying(0);
		assertTrue("title and countdown again", LevelScreen.messageTimer > 30);

		key(SOFT_LEFT);
		waitIn("SelectMenu.runMenu");
		LevelScreen.messageTimer = -1;
		key(SOFT_RIGHT);
		waitPlaying(0);
		assertTrue(LevelScreen.messageTimer > 30);
	}
}
