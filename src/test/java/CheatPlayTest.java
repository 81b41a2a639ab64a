import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Jobs 9, 14 and 15: with the cheat, '*' ends each level through its first exit zone, so the
 * chain from map 0 loads and draws every object kind; the hero then has one life, and beating it
 * plays the closing scene on map 40 and returns to the menu with the save cleared.
 */
public class CheatPlayTest extends Emulator
{
	@Test
	public void starWalksTheChainToTheHeroAndTheEnding() throws Exception
	{
		startToMenu(null, SOFT_RIGHT);
		keys("009653");
		waitFor("the cheat", () -> Game.cheatEnabled);
		key(FIRE);
		waitIn("Game2.showMenu");
		key(SOFT_RIGHT);
		waitScene();
		key(SOFT_LEFT);
		waitPlaying(0);

		Set kinds = new HashSet();
		int[] chain = {1, 2, 50, 3, 4};
		for (int i = 0; i < chain.length; i++)
		{
			collect(kinds);
			key('*');
			waitPlaying(chain[i]);
			assertEquals("two text lines on map 50", chain[i] == 50, LevelScreen.hasOverlay);
			if (chain[i] == 50)
			{
				final ChaserEnemies chaser = (ChaserEnemies) LevelScreen.objects[1];
				walkTo(chaser.xs[0]);
				waitFor("the lone chaser touched", () -> chaser.active[0]);
			}
			Thread.sleep(300);
		}
		collect(kinds);
		String[] all = {"TimedHazard", "Enemies", "BrickBlock", "WalkerEnemies", "TriggerZones", "MovingHazard", "ChaserEnemies",
				"AnimatedHazard", "DialogTriggers", "Monsters", "EnemyGroup2", "EnemyGroup", "Crawler", "Pickups", "Trampoline",
				"SpikeGroup", "SlidingEnemies", "SpikeEnemies", "BossShip", "Hero"};
		for (int i = 0; i < all.length; i++)
			assertTrue(all[i], kinds.contains(all[i]));

		final Hero hero = LevelScreen.specialObject;
		assertEquals(1, hero.lives);
		hitHero(hero);
		waitIn("BonusScene.playScene");
		waitFor("the closing scene to end", 180000, () -> in("Game2.runMainMenu") && !in("BonusScene.playScene"));
		assertFalse(Game.hasSave);
		assertEquals(0, storedParams()[10]);
	}

	private static void collect(Set kinds)
	{
		for (int i = 0; i < LevelScreen.objects.length; i++)
			if (LevelScreen.objects[i] != null)
				kinds.add(LevelScreen.objects[i].getClass().getName());
	}
}
