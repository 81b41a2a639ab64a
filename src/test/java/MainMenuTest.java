import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: without a save, up and down wrap over items 1 to 5; the ambient sprites move. */
public class MainMenuTest extends Emulator
{
	@Test
	public void selectionWrapsOverItemsOneToFive() throws Exception
	{
		startToMenu(null, SOFT_RIGHT);
		waitFor("item 1", () -> Game2.menuSelection == 1);
		final int firstX = Game2.spriteX[0] + Game2.spriteX[1] + Game2.spriteX[2] + Game2.spriteX[3];
		key(UP);
		waitFor("item 5", () -> Game2.menuSelection == 5);
		key(DOWN);
		waitFor("item 1", () -> Game2.menuSelection == 1);
		key(DOWN);
		waitFor("item 2", () -> Game2.menuSelection == 2);
		waitFor("the ambient sprites to move", () -> Game2.spriteX[0] + Game2.spriteX[1] + Game2.spriteX[2] + Game2.spriteX[3] != firstX);
	}
}
