/*
 * Runs the game thread and the title screen. run loads saved settings and progress from the record
 * store, then repeats main menu and level until the menu returns 5. After that it frees the shared
 * resources, saves and destroys the application. The static SAVE_ fields and the NP.np settings
 * are shared with other screens. saveParams and loadParams move them as a single record in one
 * fixed order. The constructor loads the resource pack and images that drawTitle and other code
 * reach through static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends GameView implements Runnable
{
	public static final void resetSaveParams()
	{
		// Used when no record exists or reading it fails.
		System.err.println("initSaveParams");
		SAVE_PROGRESS = 0;
		MAXIMUM_SAVE_PROGRESS = 0;
		SAVE_LIVES = 3;
		SAVE_LIVE_HEALTH = 3;
		SAVE_LIVE_ENERGY = 3;
		SAVE_LEVEL = 3;
	}
	
	public static int SAVE_PROGRESS,
		MAXIMUM_SAVE_PROGRESS,
		SAVE_LIVE_HEALTH,
		SAVE_LIVE_ENERGY,
		SAVE_LEVEL,
		SAVE_LIVES;

	public static boolean hasSave = false;
	public static boolean playIntro;
	
	public static ResourcePack resources;
	public static MidiPlayer loader;
	
	public static boolean exit = false;
	public static boolean cheatEnabled = false;
	
	public Game()
	{
		hasSave = false;
		playIntro = true;
		
		resources = new ResourcePack("objs");
		
		titleText = resources.loadImage(0);
		subTitle = resources.loadImage(1);
		
		arrowsImage = resources.loadImage(86);
		
		// Each arrow is taken as half the image width and the full image height.
		arrowWidth = arrowsImage.getWidth() / 2;
		arrowHeight = arrowsImage.getHeight();
		
		System.gc();
		{
			loader = new MidiPlayer();
			loader.start();
		}
		System.gc();
		
		new FrameTimer(20);
		
		System.gc();
	}
	
	public static final void saveParams()
	{
		RecordStore rs = null;
		
		try
		{
			// The store is removed first so it holds only this one record, which loadParams then
			// reads as record 1.
			RecordStore.deleteRecordStore("NP.Params");
		} catch(Exception e) { }
		
		try
		{
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteArray);
			
			// Layout is three bytes followed by six ints; loadParams must read them in this exact
			// order.
			stream.writeByte(NP.np.sound);
			stream.writeByte(NP.np.replics);
			stream.writeByte(NP.np.hints);
			stream.writeInt(SAVE_LEVEL);
			stream.writeInt(SAVE_PROGRESS);
			stream.writeInt(SAVE_LIVES);
			stream.writeInt(SAVE_LIVE_HEALTH);
			stream.writeInt(SAVE_LIVE_ENERGY);
			stream.writeInt(MAXIMUM_SAVE_PROGRESS);
			stream.flush();
			
			rs = RecordStore.openRecordStore("NP.Params", true);
			byte[] data = byteArray.toByteArray();
			rs.addRecord(data, 0, data.length);
			// hasSave is set only when the record was written without an exception.
			hasSave = true;
		}
		catch(Exception e)
		{
		}
		
		if(rs != null)
		{
			try { rs.closeRecordStore(); }
			catch(Exception e) { }
		}
	}
	
	private static void loadParams()
	{
		RecordStore rs = null;
		DataInputStream stream;
		
		try
		{
			rs = RecordStore.openRecordStore("NP.Params", true);
			// An empty store falls back to defaults, and so does any read error below.
			if(rs.getNumRecords() > 0)
			{
				stream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				
				NP.np.sound = stream.readByte();
				NP.np.replics = stream.readByte();
				NP.np.hints = stream.readByte();
				SAVE_LEVEL = stream.readInt();
				SAVE_PROGRESS = stream.readInt();
				SAVE_LIVES = stream.readInt();
				SAVE_LIVE_HEALTH = stream.readInt();
				SAVE_LIVE_ENERGY = stream.readInt();
				MAXIMUM_SAVE_PROGRESS = stream.readInt();
			}
			else
			{
				// Set default save params
				resetSaveParams();
				NP.np.sound = 1;
				NP.np.replics = 1;
				NP.np.hints = 1;
			}
		}
		catch(Exception e)
		{
			resetSaveParams();
			NP.np.sound = 1;
			NP.np.replics = 1;
			NP.np.hints = 1;
		}
		
		if(rs != null)
		{
			try { rs.closeRecordStore(); }
			catch(Exception e) { }
		}

		// A save counts only when progress is above 0, whatever the record held.
		hasSave = SAVE_PROGRESS > 0;
	}
	
	public final void run()
	{
		// загрузка параметров сохранения
		loadParams();
		initScreen();
		
		int state;
		for(int count = 0;;)
		{
			// A fresh Game2 is built on each pass, and its resources are freed before any level
			// loads.
			new Game2();
			state = Game2.runMainMenu();
			Game2.releaseResources();
			
			// menu result 5 leaves the game, 0 and 1 start a level
			if(state == 5)
				exit = true;
			
			if((state == 1) || (state == 0))
			{
				new LevelScreen();
				
				LevelScreen.runLevel(state);
				LevelScreen.unload();
			}
			
			if(exit)
				break;
		}
		
		releaseResources();
		// saveParams only reads NP.np and the static fields, so it can run after the resource pack
		// is released.
		saveParams();
		NP.np.destroyApp(false);
	}
	
	private static void releaseResources()
	{
		loader.requestStop();
		loader = null;
		resources.release();
		resources = null;
		
		titleText = null;
		subTitle = null;
		arrowsImage = null;
	}
	
	public static int arrowWidth;
	public static int arrowHeight;
	public static byte titleAnimTick;
	
	public final void drawTitle()
	{
		super.graphics.setClip(0, 0, 176, 220);
		super.graphics.setColor(0x000000);
		super.graphics.fillRect(0, 0, 176, 220);
		
		int x, y;
		
		// Example: a title 40 high and a subtitle 20 high give fh 80 and y = (220 - 80) / 2 = 70.
		// The subtitle then sits one subtitle height below the title.
		int fh = titleText.getHeight() + subTitle.getHeight() * 2;
		y = (220 - fh) / 2;
		
		// the title image holds 4 frames side by side
		int frameW = (titleText.getWidth() / 4);
		x = (176 - frameW) / 2;
		
		super.graphics.setClip(x, y, frameW, titleText.getHeight());
		// The clip shows one quarter of the image. Shifting the image left by frameW times the
		// frame index brings that frame into the clip.
		super.graphics.drawImage(titleText, x - (frameW * (titleAnimTick / 5)), y, 0);
		super.graphics.setClip(0, 0, 176, 220);
		
		x = (176 - subTitle.getWidth()) / 2;
		
		y += titleText.getHeight() + subTitle.getHeight();
		super.graphics.drawImage(subTitle, x, y, 0);
		
		super.flushGraphics();

		// titleAnimTick steps 0, 2 .. 18, so titleAnimTick/5 picks title frame 0..3, each shown for
		// 2 or 3 draws.
		titleAnimTick = (byte)((titleAnimTick + 2) % 20);
	}
	
	public static Image titleText;
	public static Image subTitle;
	public static Image arrowsImage;
}
