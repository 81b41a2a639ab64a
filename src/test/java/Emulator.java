import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;

/**
 * Runs NP in MicroEmulator's headless host, as the README starts it, and drives it with the
 * device's key codes. Each test class gets its own JVM (see pom.xml), so one MIDlet a class.
 */
public abstract class Emulator
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Presses a key through the route the device's keypad takes into the display. */
	public static void press(int code)
	{
		MIDletBridge.getMIDletAccess(NP.np).getDisplayAccess().keyPressed(code);
	}

	public static void release(int code)
	{
		MIDletBridge.getMIDletAccess(NP.np).getDisplayAccess().keyReleased(code);
	}

	public interface Check { boolean holds() throws Exception; }

	/** Starts the host; params, when given, is stored as the NP.Params record before NP starts. */
	public static void start(byte[] params) throws Exception
	{
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--propertiesjad", "NP.jad", "--appclassloader", "system", "NP"})),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		if (params != null)
		{
			RecordStore rs = RecordStore.openRecordStore("NP.Params", true);
			rs.addRecord(params, 0, params.length);
			rs.closeRecordStore();
		}
		emulator.initMIDlet(true);
		waitFor("the game thread runs", () -> gameThread() != null);
	}

	/** Starts and answers the sound question with the given soft key, then skips the intro. */
	public static void startToMenu(byte[] params, int soundAnswer) throws Exception
	{
		start(params);
		waitIn("Game2.showMenu");
		key(soundAnswer);
		waitIn("Game2.runIntro");
		key(FIRE);
		waitFor("the main menu", () -> in("Game2.runMainMenu") && !in("Game2.runIntro"));
	}

	/** From a fresh start: new game, the hints answer, the scene skipped, map 0 playing. */
	public static void newGame(int soundAnswer, int hintsAnswer) throws Exception
	{
		startToMenu(null, soundAnswer);
		key(FIRE);
		waitIn("Game2.showMenu");
		key(hintsAnswer);
		waitScene();
		key(SOFT_LEFT);
		waitPlaying(0);
	}

	/** Waits until the map 39 scene runs its frames. */
	public static void waitScene() throws Exception
	{
		waitFor("the map 39 scene", () -> in("LevelScreen.runOpeningScene") && !in("LevelScreen.loadLevel") && LevelScreen.mapLoaded && LevelScreen.mapId == 39);
		Thread.sleep(200);
	}

	/** Waits until the level loop plays the given map. */
	public static void waitPlaying(final int map) throws Exception
	{
		waitFor("map " + map + " playing", () -> in("LevelScreen.runLevel") && !in("LevelScreen.runOpeningScene") && !in("LevelScreen.loadLevel")
				&& LevelScreen.mapLoaded && LevelScreen.mapId == map && LevelScreen.screenMode == 0);
	}

	/** Holds a direction until the player's x passes the given value, then lets go. */
	public static void walkTo(final int x) throws Exception
	{
		final int code = x > Player2.x ? RIGHT : LEFT;
		holdUntil(code, "the player at x " + x, () -> code == RIGHT ? Player2.x >= x : Player2.x <= x);
	}

	/** Holds a key until the check holds, then lets go. */
	public static void holdUntil(int code, String what, Check check) throws Exception
	{
		press(code);
		waitFor(what, check);
		release(code);
		Thread.sleep(150);
	}

	/**
	 * Waits until the lives-left text loops for a key, past its loading, then holds fire until the
	 * text has closed: a press during the loading would be lost.
	 */
	public static void closeLivesText() throws Exception
	{
		waitFor("the lives-left text", () -> {
			Thread t = gameThread();
			StackTraceElement[] stack = t == null ? new StackTraceElement[0] : t.getStackTrace();
			for (int i = 2; i < stack.length; i++)
				if (stack[i - 1].getMethodName().equals("pause") && stack[i].getMethodName().equals("showLivesText"))
					return true;
			return false;
		});
		holdUntil(FIRE, "the lives-left text closed", () -> in("GameView.waitForKey") || !in("LevelScreen.showLivesText"));
	}

	/** Sets the player beside the hero, facing it, and attacks until the hero has lost a life. */
	public static void hitHero(final Hero hero) throws Exception
	{
		final int lives = hero.lives;
		waitFor("a hit on the hero", () -> {
			if (in("LevelScreen.showLivesText"))
				key(FIRE);
			else if (hero.state == 1 || hero.state == 8 || hero.state == 16 || hero.state == 32)
			{
				Player2.x = hero.posX - 20;
				Player2.facing = 2;
				key(FIRE);
			}
			return hero.lives < lives;
		});
	}

	/** The NP.Params layout Game.saveParams writes: 3 bytes, then 6 ints. */
	public static byte[] params(int sound, int replics, int hints, int level, int progress, int lives, int health, int energy, int best) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(sound);
		out.writeByte(replics);
		out.writeByte(hints);
		int[] ints = {level, progress, lives, health, energy, best};
		for (int i = 0; i < ints.length; i++)
			out.writeInt(ints[i]);
		return bytes.toByteArray();
	}

	/** The stored NP.Params record, or null when there is none. */
	public static byte[] storedParams() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("NP.Params", true);
		try
		{
			return rs.getNumRecords() > 0 ? rs.getRecord(rs.getNextRecordID() - 1) : null;
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** Presses and releases a key the way the device does. */
	public static void key(int code) throws Exception
	{
		hold(code, 150);
	}

	public static void hold(int code, int millis) throws Exception
	{
		press(code);
		Thread.sleep(millis);
		release(code);
		Thread.sleep(150);
	}

	public static void keys(String digits) throws Exception
	{
		for (int i = 0; i < digits.length(); i++)
			key(digits.charAt(i));
	}

	/**
	 * The canvas as the game last drew it, 176 x 220 RGB values: read until two reads agree, so
	 * that a frame half drawn is not taken.
	 */
	public static int[] screen() throws Exception
	{
		Field field = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		field.setAccessible(true);
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) field.get(NP.main);
		int[] rgb = new int[176 * 220];
		int[] last = null;
		for (int tries = 0; tries < 10 && !Arrays.equals(rgb, last); tries++)
		{
			last = rgb.clone();
			Thread.sleep(30);
			image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
			for (int i = 0; i < rgb.length; i++)
				rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** The colour of an image's top-left pixel: the placeholders are one flat colour. */
	public static int colourOf(javax.microedition.lcdui.Image image)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Per screen row, how many pixels have the given colour. */
	public static int[] rowsOf(int colour) throws Exception
	{
		int[] rgb = screen();
		int[] rows = new int[220];
		for (int i = 0; i < rgb.length; i++)
			if (rgb[i] == colour)
				rows[i / 176]++;
		return rows;
	}

	/** True when some row holds a run of the colour exactly from x to x + width - 1. */
	public static boolean hasLine(int colour, int x, int width) throws Exception
	{
		int[] rgb = screen();
		for (int y = 0; y < 220; y++)
			if (rgb[y * 176 + x - 1] != colour && rgb[y * 176 + x] == colour && rgb[y * 176 + x + width - 1] == colour && rgb[y * 176 + x + width] != colour)
				return true;
		return false;
	}

	public static Thread gameThread()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (isIn(t, "Game.run"))
				return t;
		return null;
	}

	private static boolean isIn(Thread t, String method)
	{
		StackTraceElement[] stack = t.getStackTrace();
		for (int i = 0; i < stack.length; i++)
			if ((stack[i].getClassName() + "." + stack[i].getMethodName()).equals(method))
				return true;
		return false;
	}

	/** True while the game thread runs inside the given Class.method. */
	public static boolean in(String method)
	{
		Thread t = gameThread();
		return t != null && isIn(t, method);
	}

	public static void waitIn(final String method) throws Exception
	{
		waitFor("the game in " + method, () -> in(method));
	}

	public static void waitFor(String what, Check check) throws Exception
	{
		waitFor(what, 30000, check);
	}

	public static void waitFor(String what, long millis, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			if (check.holds())
				return;
			Thread.sleep(50);
		}
		Thread t = gameThread();
		assertTrue("timed out waiting for " + what + (t == null ? "" : ", game at " + Arrays.asList(t.getStackTrace()).subList(0, Math.min(6, t.getStackTrace().length))), check.holds());
	}
}
