/*
 * Types cheat digits on the main menu: a wrong fourth digit drops Game2.konamiStep from 3 to 0,
 * and the full run sets Game.cheatEnabled and draws its icon.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15, menu half: 0 0 9 6 5 3 sets the cheat and shows its icon; a wrong digit restarts. */
public class CheatMenuTest extends Emulator
{
	@Test
	public void digitsSetTheCheatAndAWrongOneRestarts() throws Exception
	{
		startToMenu(null, SOFT_RIGHT);
		keys("009");
		waitFor("three digits matched", () -> Game2.konamiStep == 3);
		keys("1");
		waitFor("the sequence restarted", () -> Game2.konamiStep == 0);
		assertFalse(Game.cheatEnabled);
		keys("009653");
		waitFor("the cheat", () -> Game.cheatEnabled);
		Thread.sleep(300);
		// Index of an icon pixel at the canvas's 176 px row stride; the placeholder is one flat
		// colour, so any pixel inside it matches.
		int icon = 174 - Game2.spriteAtlasRef.getOriginX(2) + 2 + (220 - 2 - Game2.spriteAtlasRef.getOriginY(2) + 2) * 176;
		assertEquals(colourOf(Game2.spriteAtlasRef.image), screen()[icon]);
		assertEquals(1, Game2.menuSelection);
	}
}
