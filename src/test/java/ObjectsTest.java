import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9 on map 0: a coin, a hint, an enemy fought for points, an overlay text, a hazard. */
public class ObjectsTest extends Emulator
{
	@Test
	public void mapZeroObjectsAct() throws Exception
	{
		newGame(SOFT_RIGHT, SOFT_LEFT);
		assertEquals(0, LevelScreen.score);
		walkTo(110);
		waitFor("the coin's score and popup", () -> LevelScreen.score == 5 && LevelScreen.slotTimers[0] > -1);

		walkTo(160);
		waitFor("the hint shown", () -> LevelScreen.hintLines != null);

		walkTo(205);
		key(FIRE);
		waitFor("the enemy beaten for points", () -> LevelScreen.score == 10);

		holdUntil(RIGHT, "the overlay text", () -> in("LevelScreen.runScrollMenu"));
		key(FIRE);
		waitFor("the overlay closed", () -> !in("LevelScreen.runScrollMenu"));

		int lives = LevelScreen.livesLeft;
		walkTo(316);
		waitFor("the hazard hurts", () -> LevelScreen.livesLeft < lives);
	}
}
