/*
 * Runs one level of a tile-based action game on a 132 by 176 pixel screen, and the loop around it,
 * with all world state held in static fields. The constructor loads shared fonts, HUD art and text
 * files. loadLevel parses a binary map resource into a grid of per-side blocking bits, background
 * and foreground image layers, and map objects sorted into lists by flag bits, and unloadLevel
 * tears that down again. runGame turns keys into button bits, calls updateFrame (player, objects,
 * camera, hint messages, score popups) and render each frame, and reads the phase field to handle
 * death, level completion, game over, quitting and the final map. The same code plays a scripted
 * scene on map 39 and shows a modal scrolling text box, and destroy frees the shared assets after
 * the constructor has run.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld
{
	public static GameWorld instance;
	public static FrameTimer	frameTimer;
	public static Game	canvas;
	public static Graphics		graphics;

	public static boolean mapLoaded = false;

	/**
	 * Drives runGame's loop: 0 is normal play, 1 a finished level, 2 a countdown handled in
	 * updateFrame before respawn or game over, 3 game over, 5 leaving through the in-game menu,
	 * and 6 the end after map 54; the loop keeps going only while it is 0 or 2.
	 */
	public static byte phase;

	public static int mapId;
	/**
	 * Row-major map cells at index tx + ty * mapWidth, each 17 pixels square; in each byte, bit 8
	 * stops upward moves, 4 downward, 2 leftward and 1 rightward, as clipMoveX tests them.
	 */
	public static byte[] tiles;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * World size in pixels, 17 per map cell, used to clamp the camera.
	 */
	public static int worldWidth;
	public static int worldHeight;

	/**
	 * Packed 0xRRGGBB colours from the map header, filled above and below the background image
	 * when it does not cover the whole view height.
	 */
	public static int bgColorTop = 0;
	public static int bgColorBottom = 0;
	
	/**
	 * Top-left of the view in world pixels; updateCamera eases it toward targetX and targetY.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Where updateCamera wants the camera this frame, before the spring step moves it.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Per-frame camera speeds on each axis, changed in steps of 3 and kept within -12..12 by
	 * updateCamera.
	 */
	public static int bounceVelocityX;
	public static int bounceVelocity;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * 0 leads the player by facing, 1 and 2 use fixed offsets, 3 freezes the camera.
	 */
	public static byte cameraMode;
	/**
	 * A third of the view width, 44 pixels, used for the horizontal lead.
	 */
	public static int targetSpread;
	/**
	 * Vertical placement of the player in the view: updateCamera subtracts both from the player's
	 * y.
	 */
	public static int originY;
	public static int originOffset;
	/**
	 * Positive means the camera is clamped to the world vertically; otherwise the world is shorter
	 * than the view and this holds a fixed camera y that centres it, e.g. worldHeight 136 gives
	 * -(176 - 136) / 2 = -20.
	 */
	public static int verticalMode = 1;
	/**
	 * shakeTicks is the shake size in pixels and falls by one on each camera update;
	 * shakeDirection -1 shakes randomly, while 0..7 pushes along stepX and stepY.
	 */
	public static int shakeDirection = -1;
	public static int shakeTicks = 0;

	/**
	 * Unit steps for eight directions indexed clockwise from 0 = straight up (0,-1): 2 is (1,0), 4
	 * is (0,1), 6 is (-1,0).
	 */
	public static final int[] stepX = {0,1,1,1,0,-1,-1,-1};
	public static final int[] stepY = {-1,-1,0,1,1,1,0,-1};

	/**
	 * scrollOffset is where the repeated background image starts drawing, moving at half the
	 * camera speed; scrollY centres that image vertically.
	 */
	public static int scrollOffset;
	public static int scrollY;
	/**
	 * Size of the background image, not of a map cell.
	 */
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * World position of the exit sprite, taken from the map's type-254 record.
	 */
	public static int exitX;
	public static int exitY;
	/**
	 * Size of frame 0 of spriteSheet, the exit sprite, used to cull it against the view.
	 */
	public static int spriteWidth;
	public static int spriteHeight;

	public static Image background;
	public static Image hintIcon;
	public static Image arrowImage;

	public static ImageBank imageBank;
	/**
	 * The rectangle arrays hold four ints per layer entry: world x, world y, width, height.
	 */
	public static int bgLayerCount;
	public static int fgLayerCount;
	public static int[] bgRects;
	public static int[] fgRects;
	public static Image[] bgLayerImages;
	public static Image[] fgLayerImages;

	/**
	 * The player, built once in the constructor and reset on every level load.
	 */
	public static Player hud;

	/**
	 * Every object read from the map; the flag arrays below hold the same objects picked out by
	 * flag bits.
	 */
	public static MapObject[] objects;
	public static MapObject[] solidObjects;		// flag 1
	public static MapObject[] touchObjects;		// flag 2
	public static MapObject[] tickObjects;		// flag 4
	public static MapObject[] drawBehind;		// flag 128, drawn behind the player
	public static MapObject[] updatables;		// flag 8
	public static MapObject[] clipObjects;		// flag 16
	public static MapObject[] drawFront;		// flag 32
	public static MapObject[] fixedObjects;	// flag 64
	public static MapObject[] bounceObjects;	// flag 512
	/**
	 * Filled by countSpriteFlags during loadLevel; the draw, update and collision loops run to
	 * these counts.
	 */
	public static int solidCount;
	public static int touchCount;
	public static int tickCount;
	public static int drawBehindCount;
	public static int updateCount;
	public static int clipCount;
	public static int drawFrontCount;
	public static int fixedCount;
	public static int flag256Count;
	public static int flag512Count;
	public static Image hudImage;
	public static Image digitSheet;
	public static Image messageImage;
	/**
	 * digitSheet holds 14 equal cells in a row, and a cell is drawn by clipping to one cell width
	 * and shifting the image left by index * digitWidth; index 14 or more is treated as blank.
	 * digitHalf is the advance for a blank score slot.
	 */
	public static int digitWidth;
	public static int digitHalf;
	public static int digitHeight;

	/**
	 * Kept within 0..9999 by addScore.
	 */
	public static int score;
	/**
	 * Drawn as one digit cell; adjustLives stops it at 9.
	 */
	public static int lives;
	/**
	 * Eight digit-sheet cell indices laid out by updateScoreDigits; 14 leaves a slot blank.
	 */
	public static int[] scoreDigits = {0,0,0,0,0,0,0,0};
	public static int digitSlots = scoreDigits.length;

	/**
	 * Text ids wait in hintQueue, first in first out and at most messageCapacity of them, until
	 * updateMessages wraps one into messageLines for display.
	 */
	public static DataFile hintFile;
	public static DataFile menuFile;
	public static int[] hintQueue;
	public static int messageCapacity = 10;
	public static int messageCount;
	/**
	 * -2 means no message activity; otherwise it counts the frames left for the current message or
	 * for the gap after it.
	 */
	public static int messageTimer = -2;
	public static int[][] messageLines = null;
	public static int messageRows = 0;

	public static SpriteSheet spriteSheet;
	public static SpriteDecoder fontSheet;
	public static SpriteDecoder menuFont;
	/**
	 * Width of one heart, the frame of animation 1; the hearts sit at 35 + heartSpacing * i.
	 */
	public static int heartSpacing;
	/**
	 * remainingLives hearts are shown; tickStartup removes one and, when they run out, costs a
	 * life and refills them to startLives.
	 */
	public static int startLives = 3;
	public static int remainingLives = startLives;
	/**
	 * A one-shot animation drawn at pulseX over the heart just removed; it plays while pulseFrame
	 * is below pulseLength, and loadLevel sets pulseFrame = pulseLength to hide it.
	 */
	public static int pulseX;
	public static int pulseFrame;
	public static int pulseLength;
	/**
	 * Frames left in phase 2 before respawn or game over.
	 */
	public static int hintTimer;

	/**
	 * Bit 1 draws the world and HUD and bit 2 the player; render paints black when bit 1 is clear.
	 */
	public static byte drawFlags;
	/**
	 * Makes runGame open the in-game menu through showIntro after the current frame.
	 */
	public static boolean quitRequested = false;
	/**
	 * While true, render does not flush, so showMenu and pauseGame can draw on top and flush
	 * themselves.
	 */
	public static boolean drawingPaused = false;
	/**
	 * On respawn, updateFrame resets targetObject only when this is 0; every load sets it to -1.
	 */
	public static byte menuSlot = -1;
	public static TargetObject targetObject = null;
	public static ChaseObject chaseObject = null;
	public static boolean fireHeld = false;
	/**
	 * Indices into the sound set that loadLevel loads, or -1; soundIdPlay is played with a count
	 * of 1, and soundIdStop is looped with -1.
	 */
	public static int soundIdPlay = 0;
	public static int soundIdStop = 0;
	/**
	 * Position of the idle hint sprite; animIndex steps through GameData.bobOffsets to move it
	 * sideways.
	 */
	public static int iconBaseX;
	public static int iconY;
	public static int animIndex;

	/**
	 * Time of the last key press or non-idle player state; after 3000 ms without one, the idle
	 * hints appear.
	 */
	public static long lastInputTime;
	/**
	 * Pool of ten floating two-digit score popups; messageLife -1 marks a free slot, and
	 * spawnMessage starts one at 20.
	 */
	public static int[][] messageDigits;
	public static int[] messageX;
	public static int[] messageY;
	public static int[] messageLife;
	/**
	 * Counts 0..60 frames and picks the frame of the icon beside the score.
	 */
	public static int blinkTimer = 0;
	/**
	 * -1 when idle; each popup adds 16, and while it runs the icon beside the score is hidden in
	 * alternate 4-frame spans.
	 */
	public static int flashTimer = -1;
	/**
	 * Centred x of labelRowA and labelRowB, and the y of the level card text.
	 */
	public static int textX1;
	public static int textY;
	public static int textX2;
	/**
	 * From the map header; shown between labelRowA and labelRowB when the level ends. Zero shows
	 * nothing and skips the pause in runGame.
	 */
	public static int bonusValue;
	/**
	 * Frames the level card stays up after loading; set to 45 and counted down by updateFrame.
	 */
	public static int messageDelay;
	/**
	 * Left x of the centred level card digit row and its cell indices, where 14 is blank.
	 */
	public static int digitRowX;
	public static int[] levelDigits;
	public static int[] labelRowA;
	public static int[] labelRowB;
	/**
	 * Set only for maps 50 to 53, which show two text rows instead of the level card.
	 */
	public static boolean choiceMode = false;
	public static int[][] choiceRows;
	public static int[] choiceX;
	/**
	 * Hides the hearts once tickStartup has used the last one.
	 */
	public static boolean outOfLives = false;

	/**
	 * True while pauseGame's scene runs: sounds, popups, the exit sprite and the score icon are
	 * suppressed, and loadLevel loads no sound set.
	 */
	public static boolean menuMode = false;

	/**
	 * Shown as the second lives digit in the HUD.
	 */
	public static int maxLives;

	/**
	 * Loads the assets every level shares and must run before loadLevel, which uses menuFont,
	 * imageBank, arrowImage and hud. canvas.serviceLoading() is called between the steps, and
	 * System.gc() is called after the larger font and text loads.
	 */
	public GameWorld()
	{
		menuMode = false;
		score = 0;
		maxLives = 5;
		lives = 3;
		// Ten popup slots, all free (-1), each holding two digit cells.
		messageDigits = new int[10][];
		messageX = new int[10];
		messageY = new int[10];
		messageLife = new int[10];
		for(int loop=0;loop<10;loop++) {
			messageLife[loop] = -1;
			messageDigits[loop] = new int[2];
		}

		GameWorld.instance=GameWorld.instance;
		GameWorld.canvas=NP.main;
		GameWorld.graphics=((GameScreen)canvas).graphics;

		hudImage = GameScreen.loadImage("/extobj.002");

		canvas.serviceLoading();

		// Digits
		digitSheet=Game.resources.getImage(16);
		// E.g. a 112-pixel-wide sheet gives digitWidth 8 and digitHalf 4.
		digitWidth = digitSheet.getWidth()/14;
		digitHalf = digitWidth/2;
		digitHeight = digitSheet.getHeight();

		canvas.serviceLoading();

		hintIcon = Game.resources.getImage(15);
		spriteSheet=new SpriteSheet(Game.resources,18,17);
		spriteWidth = spriteSheet.frameWidth(0);
		spriteHeight = spriteSheet.frameHeight(0);
		heartSpacing = spriteSheet.frameWidth(1);
		pulseLength = spriteSheet.frameCount(2);

		canvas.serviceLoading();
		messageImage = GameScreen.loadImage("/extobj.003");
		canvas.serviceLoading();

		fontSheet=new SpriteDecoder(Game.resources,20,19);
		fontSheet.spacing = 1;
		System.gc();
		hintFile = new DataFile(Game.resources, 21, null);
		System.gc();

		canvas.serviceLoading();

		menuFont=new SpriteDecoder(Game.resources,11,10);
		System.gc();
		menuFile=new DataFile(Game.resources,12, null);
		System.gc();

		canvas.serviceLoading();

		DataFile dataLoader=new DataFile(Game.resources, 5, menuFont);
		labelRowA=dataLoader.getText(23);
		labelRowB=dataLoader.getText(24);
		dataLoader.release();
		// Centres the level card vertically: two text lines plus one digit row in 176 pixels, e.g.
		// digitHeight 10 and lineHeight 12 give (176 - 10 - 24) / 2 = 71.
		textY = (176 - digitHeight - menuFont.lineHeight*2) / 2;
		textX1=(132-menuFont.textWidth(labelRowA)) / 2;
		textX2=(132-menuFont.textWidth(labelRowB)) / 2;
		canvas.serviceLoading();
		// Right-aligns the idle sprite 3 pixels from the edge and centres it vertically.
		iconBaseX = 132-3-spriteSheet.frameWidth(4);
		iconY = (176 - spriteSheet.frameHeight(4)) / 2;
		animIndex = 0;

		canvas.serviceLoading();

		// Allocate the hint queue
		hintQueue = new int[messageCapacity];
		// Starts the hint queue empty and idle.
		messageCount = 0;
		messageTimer = -2;
		messageLines=null;

		arrowImage=Game.resources.getImage(13);
		imageBank=new ImageBank("mapobjs");

		viewWidth = 132;
		viewHeight = 176;
		targetSpread = viewWidth/3;
		// The HUD strip height, so the player is placed below the strip.
		originOffset = 0 + hudImage.getHeight();
		// Centres a band GameData.heights[0] tall in the view.
		originY = (viewHeight - GameData.heights[0])/2;

		hud = new Player(this);

		bgRects=null;
		fgRects=null;
		bgLayerImages=null;
		fgLayerImages=null;
		tiles=null;

		mapLoaded=false;

		canvas.serviceLoading();
		choiceMode = false;
		choiceRows = null;
		System.gc();
	}

	/**
	 * Frees everything the constructor loaded. A loaded level is unloaded first, because
	 * unloadLevel writes messageLife and messageDigits, which are nulled further down.
	 */
	public static final void destroy()
	{
		if(mapLoaded==true)
			unloadLevel();

		Player.release();
		hud = null;
		fontSheet.release();
		fontSheet = null;
		hintFile.release();
		hintFile=null;
		menuFont.release();
		menuFont = null;
		menuFile.release();
		menuFile=null;
		imageBank.release();
		imageBank=null;
		spriteSheet.release();
		spriteSheet=null;
		hintQueue = null;
		messageLines=null;
		messageImage=null;

		arrowImage = null;
		hudImage = null;
		digitSheet = null;
		targetObject = null;
		chaseObject = null;
		messageDigits = null;
		messageX = null;
		messageY = null;
		messageLife = null;
		levelDigits = null;
		hintIcon = null;
		choiceMode = false;

		choiceRows = null;
		labelRowA=null;
		labelRowB=null;
		System.gc();
	}

	/**
	 * Returns the bank image for an index and loads it once per cache. The key is the index as a
	 * decimal string, so layers that reuse an index share one Image; loadLevel passes a fresh
	 * Hashtable and clears it afterwards.
	 */
	private static Image loadCachedImage(Hashtable cache, ImageBank bank, int index)
	{
		Image img=null;

		if(cache.containsKey(new StringBuffer().append("").append(index).toString())==false)
		{
			img=bank.imageAt(index);
			cache.put(new StringBuffer().append("").append(index).toString(),img);
		}
		else
			img=(Image)cache.get(new StringBuffer().append("").append(index).toString());

		return img;
	}

	/**
	 * Absolute value, used by updateCamera's snap tests.
	 */
	public static final int absValue(int i)
	{
		if(i<0)
			return -i;
		else
			return i;
	}

	/**
	 * Returns the blocking bits of a cell, or 0 for any cell outside the map or on any exception,
	 * so the area past the map's edges never blocks.
	 */
	private static int tileAt(int tx,int ty)
	{
		try
		{
			if(tx<=-1||tx>=mapWidth)
				return 0;

			if(ty<=-1||ty>=mapHeight)
				return 0;

			return (int)tiles[tx+ty*mapWidth];
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	// Limits a move of the given speed in a direction (8 up, 4 down, 2 left, 1 right) by the tile map.
	public static final int clipMoveX(int px,int py,int width,int height,int direction,int speed,boolean exclude512)
	{
		// When exclude512 is true, each flag-512 object may shorten the move through limitMove,
		// each one seeing the speed left by the one before it, and the first to return 0 ends the
		// scan. An exception from these objects leaves the speed as it stood.
		int newSpeed=speed;
		try
		{
			if(exclude512==true&&flag512Count>0&&bounceObjects!=null)
				for(int loop=0;loop<flag512Count;loop++)
					if((newSpeed=bounceObjects[loop].limitMove(px,py,width,height,direction,newSpeed))==0)
						break;
		}
		catch(Exception e)
		{
			// Errors from objects are ignored.
		}

		// A zero speed needs no tile test.
		if(newSpeed==0)
			return newSpeed;

		try
		{
			// Upward: ky is the row the top edge reaches after the move, and sx..ex are the
			// columns under the box's width. A blocking cell limits the move to py - (ky+1)*17 +
			// 1, and a limit above the speed leaves the speed; e.g. py 40, speed 8: ky = 32/17 =
			// 1, limit = 40 - 34 + 1 = 7, so 7 is returned.
			if(direction==8)
			{
				int ky=(py-newSpeed)/17;
				int sx=px/17;
				int ex=(px+width)/17;

				// A target row outside the map never blocks.
				if(ky<=-1||ky>=mapHeight)
					return newSpeed;

				// With one column the loop below would test the same cell, so this checks it
				// directly.
				if(sx==ex&&(tileAt(sx,ky)&0x8)!=0)// Only one tile.
				{
					int limit=py-(ky+1)*17+1;

					if(limit>newSpeed)
						return newSpeed;

					return limit;
				}

				for(int c=sx;c<ex+1;c++)
				{
					// Columns outside the map are skipped, so a box partly off the map tests only
					// its in-map columns.
					if(c<=-1||c>=mapWidth)
						continue;

					if((tileAt(c,ky)&0x8)!=0)
					{
						int limit=py-(ky+1)*17+1;

						if(limit>newSpeed)
							return newSpeed;

						return limit;
					}
				}

				return newSpeed;
			}
			else if(direction==4)
			{
				// Downward: ky is the row the bottom edge reaches, and the limit is the gap to
				// that row's top less one; e.g. py 10, height 20, speed 6: ky = 36/17 = 2, limit =
				// 34 - 30 - 1 = 3.
				int ky=(py+height+newSpeed)/17;
				int sx=px/17;
				int ex=(px+width)/17;

				if(ky<=-1||ky>=mapHeight)
					return newSpeed;

				// Solid Test.
				if(sx==ex&&(tileAt(sx,ky)&0x4)!=0)// Only one tile.
				{
					int limit=(ky)*17-(py+height)-1;

					if(limit>newSpeed)
						return newSpeed;

					return limit;
				}

				for(int c=sx;c<ex+1;c++)
				{
					if(c<=-1||c>=mapWidth)
						continue;

					if((tileAt(c,ky)&0x4)!=0)
					{
						int limit=(ky)*17-(py+height)-1;

						if(limit>newSpeed)
							return newSpeed;

						return limit;
					}
				}

				return newSpeed;
			}
			else if(direction==2)
			{
				// Leftward: kx is the column the left edge reaches, and the limit is px % 17, the
				// distance into the current column, floored at 0; e.g. px 36, speed 5: kx = 31/17
				// = 1, limit = 2.
				int kx=(px-newSpeed)/17;
				int sy=py/17;
				int ey=(py+height)/17;

				if(kx<=-1||kx>=mapWidth)
					return newSpeed;

				// Solid Test.
				if(sy==ey&&(tileAt(kx,sy)&0x2)!=0)// Only one tile.
				{
					int limit=px%17;
					if(limit<0)
						limit=0;
					if(limit>newSpeed)
						return newSpeed;

					return limit;
				}

				for(int c=sy;c<ey+1;c++)
				{
					if(c<=-1||c>=mapHeight)
						continue;

					if((tileAt(kx,c)&0x2)!=0)
					{
						int limit=px%17;
						if(limit<0)
							limit=0;
						if(limit>newSpeed)
							return newSpeed;

						return limit;
					}
				}

				return newSpeed;
			}
			else if(direction==1)
			{
				// Rightward: kx is the column the right edge reaches, and the limit is kx*17 -
				// (px+width) - 1, floored at 0; e.g. px 10, width 20, speed 5: kx = 35/17 = 2,
				// limit = 3.
				int kx=(px+width+newSpeed)/17;
				int sy=py/17;
				int ey=(py+height)/17;

				if(kx<=-1||kx>=mapWidth)
					return newSpeed;

				// Solid Test.
				if(sy==ey&&(tileAt(kx,sy)&0x1)!=0)// Only one tile.
				{
					int limit=(kx)*17-(px+width)-1;
					if(limit<0)
						limit=0;
					if(limit>newSpeed)
						return newSpeed;

					return limit;
				}

				for(int c=sy;c<ey+1;c++)
				{
					if(c<=-1||c>=mapHeight)
						continue;

					if((tileAt(kx,c)&0x1)!=0)
					{
						int limit=(kx)*17-(px+width)-1;
						if(limit<0)
							limit=0;
						if(limit>newSpeed)
							return newSpeed;

						return limit;
					}
				}

				return newSpeed;
			}
		}
		catch(Exception e)
		{
			return newSpeed;
		}

		// Directions other than 8, 4, 2 and 1 are not checked against tiles.
		return newSpeed;
	}

	/**
	 * Empties the hint queue, hides any message and returns the timer to idle.
	 */
	private static void resetMessages()
	{
		messageCount=0;
		messageLines=null;
		messageTimer=-2;
	}

	/**
	 * Appends a hint text id; once messageCapacity ids are waiting, further ids are dropped. An
	 * idle timer is set to 0, so the next updateMessages shows the message at once.
	 */
	public static final void queueMessage(int messageID)
	{
		if(messageCount<messageCapacity)
		{
			hintQueue[messageCount]=messageID;
			messageCount++;
		}
		if(messageTimer==-2)
			messageTimer=0;
	}

	/**
	 * Shows a menuFile text in a framed box over the frozen game view and blocks until fire is
	 * pressed, or until the canvas pauses, which also sets quitRequested. The text is wrapped to
	 * 124 pixels, and if it needs more than 117 pixels, only the lines that fit are shown and up
	 * and down scroll one line at a time.
	 */
	public static final void showMenu(int index)
	{
		int noItems,count;
		int items[][]=menuFont.wrap(menuFile.getText(index), 124);
		count=noItems=items.length;
		int skipItems=0;
		int arrowWidth = arrowImage.getWidth()/2;
		int arrowX = (132-arrowWidth)/2;
		int arrowHeight = arrowImage.getHeight();
		int arrowY = 174-arrowHeight;
		int arrowAnim = 0;
		int len;

		// Show only as many lines as fit and allow scrolling through the rest.
		if((len=count*menuFont.lineHeight)>117)
		{
			// E.g. lineHeight 12 and 10 lines: 120 > 117, so count = 117/12 = 9 lines, and the box
			// is 9*12 + 4 = 112 tall, centred in the space above the arrow.
			skipItems=1;
			count=117/menuFont.lineHeight;
			len = count*menuFont.lineHeight;
		}
		len = len + 4;
		int y = (arrowY - len) / 2;
		int x = 2;
		int index2 = 0;

		((GameScreen)canvas).waitForKeys(false);
		boolean quit=false;
		// drawingPaused keeps render from flushing, so the game view, the box and the text reach
		// the screen together in the flush below.
		drawingPaused = true;
		while(quit!=true)
		{
			int keys=((GameScreen)canvas).getKeyStates();
			if( (keys & GameCanvas.FIRE_PRESSED)!=0)
				quit=true;

			if(skipItems!=0)
			{
				if((keys & GameCanvas.UP_PRESSED)!=0&&index2>0)
				{
					index2--;
				}
				if((keys & GameCanvas.DOWN_PRESSED)!=0&&index2+count<noItems)
				{
					index2++;
				}
			}

			render();
			graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
			graphics.setColor(0);
			graphics.fillRect(x, y, 124, len);
			graphics.setColor(0xa0a0a0);
			graphics.drawRect(x, y, 124, len);

			// arrowImage has two frames side by side, each shown for 10 frames as arrowAnim runs
			// 0..19.
			int frame = arrowAnim/10%2;
			graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
			graphics.drawImage(arrowImage, arrowX - arrowWidth * frame, arrowY, 0);
			arrowAnim = (arrowAnim+1)%20;
			int scrollX = (132-Game.arrowWidth)/2;

			// The up and down scroll marks use the left and right cells of Game.arrowImage and
			// appear only when lines lie above or below the window.
			if(index2 > 0) {
				int scrollTop = y - 2 - Game.arrowHeight;
				graphics.setClip(scrollX, scrollTop, Game.arrowWidth, Game.arrowHeight);
				graphics.drawImage(Game.arrowImage, scrollX, scrollTop, 0);
			}
			if(index2+count < noItems) {
				int scrollTop = y + len + 2;
				graphics.setClip(scrollX, scrollTop, Game.arrowWidth, Game.arrowHeight);
				graphics.drawImage(Game.arrowImage, scrollX - Game.arrowWidth, scrollTop, 0);
			}

			int yPos = y+2;
			for(int line=0;line<count;line++)
			{
				int l=menuFont.textWidth(items[line+index2]);
				int xPos = (132-l)/2;
				menuFont.drawText(graphics, xPos, yPos, 0, items[line+index2]);
				yPos = yPos+menuFont.lineHeight;
			}

			((GameCanvas)canvas).flushGraphics();
			GameScreen.pauseBriefly();
			if(((GameScreen)canvas).paused==true)
			{
				quitRequested = true;
				quit = true;
			}
		}
		drawingPaused = false;
		((GameScreen)canvas).waitForKeys(false);
		// Sets the frame timer's last time to now, so the next frame is measured from when the box
		// closed.
		GameWorld.frameTimer.lastTime = System.currentTimeMillis();
	}

	/**
	 * Adds one to the counter of every flag bit the object carries; loadLevel zeroes the counters
	 * first and later sizes each filtered list from them.
	 */
	private static void countSpriteFlags(MapObject sprite)
	{
		int flags=sprite.getFlags();

		if((flags&2)!=0) touchCount++;
		if((flags&1)!=0) solidCount++;
		if((flags&128)!=0) drawBehindCount++;
		if((flags&8)!=0) updateCount++;
		if((flags&4)!=0) tickCount++;
		if((flags&16)!=0) clipCount++;
		if((flags&32)!=0) drawFrontCount++;
		if((flags&64)!=0) fixedCount++;
		if((flags&256)!=0) flag256Count++;
		if((flags&512)!=0) flag512Count++;
	}

	/**
	 * Copies, in load order, the objects whose flags share a bit with flagMask into a new array of
	 * size count; count comes from countSpriteFlags. It returns null when count is 0, which is why
	 * every user checks for null.
	 */
	private static MapObject[] filterSprites(int flagMask,int count)
	{
		int index=objects.length;
		int entryCount=0;
		MapObject filteredList[]=null;

		if(count>0)
		{
			filteredList=new MapObject[count];

			try
			{
				for(int j=0;j<index;j++)
					if(objects[j]!=null&&(objects[j].getFlags()&flagMask)!=0)
					{
						filteredList[entryCount]=objects[j];
						entryCount++;
					}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return filteredList;
	}

	/**
	 * Replaces any loaded level with map mapIndex, read from the resource /map<N>.bin, then resets
	 * the player, score digits and camera. The header gives a first byte that is read but not
	 * checked, the width and height in cells, the background image index, the top and bottom
	 * colours, two numbers for the level card, and the bonus. Then come the cells, the background
	 * and foreground layers as image index plus x and y, and the objects, each a type byte
	 * followed by its own data.
	 */
	public static final void loadLevel(int mapIndex)
	{
		mapId=mapIndex;

		if(mapLoaded==true)
			unloadLevel();

		cameraMode = 0;

		// Load menu blocks
		canvas.serviceLoading();
		choiceMode = false;
		// Maps 50 to 53 show two text rows from text file 5 instead of the level card; 50 and 51
		// use the same pair.
		if(mapId==50 || mapId==51 || mapId==52 || mapId==53) {
			choiceMode = true;
			choiceRows = new int[2][];
			choiceX = new int[2];
			int ind[] = new int[2];
			switch(mapId) {
				case 50:
				case 51: ind[0] = 510;ind[1] = 511; break;
				case 52: ind[0] = 530;ind[1] = 531; break;
				case 53: ind[0] = 520;ind[1] = 521; break;
			}

			DataFile df=new DataFile(Game.resources,5,menuFont);

			for(int index=0;index<2;index++) {
				choiceRows[index]=df.getText(ind[index]);
				choiceX[index] = (132-menuFont.textWidth(choiceRows[index]))/2;
			}
			df.release();
			canvas.serviceLoading();
		}

		// Normal loader
		DataInputStream inputStream=new DataInputStream(NP.np.getClass().getResourceAsStream(new StringBuffer().append("/map").append(mapIndex).append(".bin").toString()));
		// Read header
		try
		{
			int magic=inputStream.readUnsignedByte();
			mapWidth=inputStream.readUnsignedByte();
			mapHeight=inputStream.readUnsignedByte();
			background=imageBank.imageAt(inputStream.readUnsignedShort());
			tileWidth = background.getWidth();
			tileHeight = background.getHeight();
			// Centres the background image vertically; a negative value means the image is taller
			// than the view.
			scrollY=(viewHeight-background.getHeight())/2;
			// Three bytes each, packed as 0xRRGGBB for Graphics.setColor.
			bgColorTop = inputStream.readUnsignedByte()*0x10000+inputStream.readUnsignedByte()*0x100+inputStream.readUnsignedByte();
			bgColorBottom = inputStream.readUnsignedByte()*0x10000+inputStream.readUnsignedByte()*0x100+inputStream.readUnsignedByte();			
			// h and t each become one or two digit cells, with cells 14, 13, 14 between them; e.g.
			// h 3 and t 12 give six cells [3, 14, 13, 14, 1, 2], centred from digitRowX = (132 -
			// 6*digitWidth)/2.
			int h = inputStream.readUnsignedByte(); int t = inputStream.readUnsignedByte();
			// create digits array
			int digitCount = 5;
			if(h>9)
				digitCount++;

			if(t>9)
				digitCount++;

			levelDigits = new int[digitCount];
			digitRowX = (132-digitCount*digitWidth)/2; int flag = 0;
			if(h>9) {
				levelDigits[flag] = h/10;
				flag++;
			}
			levelDigits[flag] = h%10;
			flag++;
			levelDigits[flag] = 14;
			flag++;
			levelDigits[flag] = 13;
			flag++;
			levelDigits[flag] = 14;
			flag++;
			if(t>9) {
				levelDigits[flag]  = t/10;
				flag++;
			}
			levelDigits[flag] = t%10;
			messageDelay = 45;
			bonusValue = inputStream.readUnsignedByte();
			worldWidth=mapWidth*17;
			worldHeight=mapHeight*17;
			if(worldHeight<viewHeight)
				verticalMode = -((viewHeight-worldHeight)/2);
			else
				verticalMode = 1;

			canvas.serviceLoading();

			// The cells are read in one block straight after the header.
			tiles=new byte[mapWidth*mapHeight];
			inputStream.readFully(tiles,0,mapWidth*mapHeight);

			canvas.serviceLoading();

			// Create image list+rectangles
			Hashtable imageCache=new Hashtable();
			int index;
			bgLayerCount=inputStream.readUnsignedByte();

			if(bgLayerCount>0)
			{
				bgRects=new int[bgLayerCount*4];
				bgLayerImages=new Image[bgLayerCount];

				for(index=0;index<bgLayerCount;index++)
				{
					bgLayerImages[index]=loadCachedImage(imageCache,imageBank,inputStream.readUnsignedShort());
					bgRects[index*4]=inputStream.readUnsignedShort();
					bgRects[index*4+1]=inputStream.readUnsignedShort();
					bgRects[index*4+2]=bgLayerImages[index].getWidth();
					bgRects[index*4+3]=bgLayerImages[index].getHeight();

					canvas.serviceLoading();
				}
			}

			fgLayerCount=inputStream.readUnsignedByte();

			if(fgLayerCount>0)
			{
				index=0;
				fgRects=new int[fgLayerCount*4];
				fgLayerImages=new Image[fgLayerCount];

				for(index=0;index<fgLayerCount;index++)
				{
					fgLayerImages[index]=loadCachedImage(imageCache,imageBank,inputStream.readUnsignedShort());
					fgRects[index*4]=inputStream.readUnsignedShort();
					fgRects[index*4+1]=inputStream.readUnsignedShort();
					fgRects[index*4+2]=fgLayerImages[index].getWidth();
					fgRects[index*4+3]=fgLayerImages[index].getHeight();

					canvas.serviceLoading();
				}
			}

			imageCache.clear();
			System.gc();

			touchCount=0;
			solidCount=0;
			drawBehindCount=0;
			updateCount=0;
			tickCount=0;
			clipCount=0;
			drawFrontCount=0;
			fixedCount=0;
			flag256Count=0;
			flag512Count=0;
			int count;

			count=inputStream.readUnsignedByte();

			objects=new MapObject[count-1];

			// Each listed type reads its own data through load(); a type byte not listed here
			// reads nothing more, so the file must hold only these types.
			for(index=0;index<count;index++)
			{
				magic=inputStream.readUnsignedByte();

				if(magic==1)
				{
					MovableWall wall=new MovableWall();

					wall.load(inputStream);
					objects[index]=wall;
					countSpriteFlags(wall);
				}
				else if(magic==11)
				{
					TimerObject timer=new TimerObject();

					timer.load(inputStream);
					objects[index]=timer;
					countSpriteFlags(timer);
				}
				else if(magic==14)
				{
					Weapon q = new Weapon();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==15)
				{
					Wizard q = new Wizard();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==25)
				{
					BombPaddle q = new BombPaddle();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==26)
				{
					MoveBlock q = new MoveBlock();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==27)
				{
					SlideBlock q = new SlideBlock();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==28)
				{
					WizardBall q = new WizardBall();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==29)
				{
					Glibber q = new Glibber();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==30)
				{
					Warp q = new Warp();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==31)
				{
					HammerMan q = new HammerMan();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==32)
				{
					Hammer q = new Hammer();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==33)
				{
					Gorgun q = new Gorgun();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==34)
				{
					GorgunBall q = new GorgunBall();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==36)
				{
					Sweeper q = new Sweeper();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==37)
				{
					Spikeball q = new Spikeball();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==38)
				{
					FrameBlock q = new FrameBlock();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==40)
				{
					Bolt q = new Bolt();
					q.load(inputStream);
					objects[index]=q;
					countSpriteFlags(q);
				}
				else if(magic==51)
				{ // only need one
					// targetObject and chaseObject keep the last such object read; their presence
					// changes the sound set, playSound and respawn handling.
					targetObject = new TargetObject();
					targetObject.load(inputStream);
					objects[index]=targetObject;
					countSpriteFlags(targetObject);
				}
				else if(magic==54)
				{ // only need one
					chaseObject = new ChaseObject();
					chaseObject.load(inputStream);
					objects[index]=chaseObject;
					countSpriteFlags(chaseObject);
				}
				else if(magic==254)// Exit position
				{
					// The exit record fills no object slot and leaves that entry null, which
					// filterSprites and unloadLevel skip.
					inputStream.readUnsignedByte();
					exitX=inputStream.readUnsignedShort();
					exitY=inputStream.readUnsignedShort();
				}

				canvas.serviceLoading();
			}

			// Sort the objects into lists by flag.
			solidObjects=filterSprites(0x1,solidCount);
			touchObjects=filterSprites(0x2,touchCount);
			drawBehind=filterSprites(0x80,drawBehindCount);
			updatables=filterSprites(0x8,updateCount);
			tickObjects=filterSprites(0x4,tickCount);
			clipObjects=filterSprites(0x10,clipCount);
			drawFront=filterSprites(0x20,drawFrontCount);
			fixedObjects=filterSprites(0x40,fixedCount);
			filterSprites(0x100,flag256Count);
			bounceObjects=filterSprites(0x200,flag512Count);
			hud.reset();

			pulseFrame = pulseLength;

			canvas.serviceLoading();

			// Sound
			soundIdStop = -1;
			soundIdPlay = -1;
			// Levels with neither a target nor a chase object load ids 77, 78, 79, 80 and 73, with
			// soundIdPlay = 4 (id 73). Levels with one load a single id, 82 for a chase object or
			// 81 for a target object (81 if both), as soundIdStop = 0. Menu mode loads nothing and
			// leaves both at -1.
			if(!menuMode) {
				int s = 0;
				if(chaseObject == null && targetObject==null)
					s = 4;
				int[] ids = new int[s + 1];

				if(chaseObject == null && targetObject==null) {
					ids[0] = 77;
					ids[1] = 78;
					ids[2] = 79;
					ids[3] = 80;
				}
				if(chaseObject == null && targetObject==null) {
					soundIdPlay = ids.length-1;
					ids[soundIdPlay] = 73;
				} else {
					soundIdStop = ids.length-1;
					if(chaseObject != null)
						ids[soundIdStop] = 82;
					if(targetObject != null)
						ids[soundIdStop] = 81;
				}
				Game.soundPlayer.loadSet(Game.resources, ids);
			}

			mapLoaded = true;
		}
		catch(Exception ex)
		{
			// A failed read leaves mapLoaded false, with the fields set from the part already
			// read.
			ex.printStackTrace();
		}
		finally
		{
			try { inputStream.close(); } catch(Exception e) {}
		}

		quitRequested = false;

		drawFlags = 3;
		fireHeld = false;
		updateScoreDigits();
		menuSlot = -1;

		hud.state = 0;
		hud.stateTimer = 0;
		hud.reset();
		hud.dyingTicks = 0;
		// Snaps the camera: the first call computes targetX and targetY, the copy places the
		// camera there, and the second call recomputes scrollOffset for the new position.
		updateCamera();
		cameraX = targetX;
		cameraY = targetY;
		updateCamera();
		drawFlags = 3;
	}

	/**
	 * Stops sound, clears popups and hints, drops the level's images and tiles, releases every
	 * object, and clears the filtered lists and choice text; the shared assets stay loaded.
	 */
	public static final void unloadLevel()
	{
		Game.soundPlayer.stop();
		for(int i=0;i<10;i++) {
			messageLife[i] = -1;
			messageDigits[i][0] = 0;
			messageDigits[i][1] = 0;
		}
		resetMessages();

		// Dereference & unload images
		if(bgLayerImages!=null&&bgLayerImages.length>0)
			for(int index=0;index<bgLayerImages.length;index++)
				bgLayerImages[index]=null;

		if(fgLayerImages!=null&&fgLayerImages.length>0)
			for(int index=0;index<fgLayerImages.length;index++)
				fgLayerImages[index]=null;

		bgRects=null;
		fgRects=null;
		bgLayerImages=null;
		fgLayerImages=null;
		tiles=null;
		background=null;
		mapLoaded=false;

		int i;

		for(i=0;i<objects.length;i++)
			if(objects[i]!=null)
			{
				objects[i].release();
				objects[i]=null;
			}

		objects=null;
		touchObjects=null;
		solidObjects=null;
		drawBehind=null;
		updatables=null;
		tickObjects=null;
		clipObjects=null;
		drawFront=null;
		fixedObjects=null;
		bounceObjects=null;
		menuSlot = -1;
		targetObject = null;
		chaseObject = null;

		choiceMode=false;
		if(choiceRows!=null && choiceRows.length>1)
			for(int index=0;index<choiceRows.length;index++)
				choiceRows[index]=null;
		choiceRows=null;
		choiceX = null;
	}

	/**
	 * Lays the score out in eight cells. Above 99, thousands, hundreds, cell 10 and cell 12 go in
	 * slots 0..3; then tens, ones, cell 11 and cell 12 go in slots 4..7, with a leading zero in
	 * slot 0 or 4 left blank (14). E.g. 1234 gives [1,2,10,12,3,4,11,12], 305 gives
	 * [14,3,10,12,14,5,11,12], and 57 gives [14,14,14,14,5,7,11,12]; a score of 0 leaves all eight
	 * blank.
	 */
	private static void updateScoreDigits()
	{
		int i;
		for(i=0;i<digitSlots;i++)
			scoreDigits[i] = 14;

		if (score > 0) {
			i=score;

			// i/1000 stays one digit because addScore caps the score at 9999.
			if(i>99) {
				scoreDigits[3] = 12;
				scoreDigits[2] = 10;
				scoreDigits[1] = (i/100)%10;
				scoreDigits[0] = i/1000;
				i = i%100;
				if(scoreDigits[0] == 0)
					scoreDigits[0] = 14;
			}
			scoreDigits[7] = 12;
			scoreDigits[6] = 11;
			scoreDigits[5] = i%10;
			scoreDigits[4] = i/10;
			if(scoreDigits[4] == 0)
				scoreDigits[4] = 14;
		}
	}

	/**
	 * Adds or subtracts n, clamps the score to 0..9999 and rebuilds the HUD digits.
	 */
	public static final void addScore(int n,boolean inc)
	{
		if(inc)
			score+=n;
		else
			score-=n;

		if(score<0)
			score=0;

		if(score>9999)
			score=9999;

		updateScoreDigits();
	}

	/**
	 * Starts a popup of n's last two decimal digits at world position x, y, living 20 updates;
	 * e.g. 125 shows 2 and 5, and 7 shows a blank and then 7. With all ten slots busy, slot 0 is
	 * reused. Every call also adds 16 to flashTimer, which turns the idle -1 into 15.
	 */
	public static final void spawnMessage(int x, int y, int n)
	{
		int i = 0;
		for(int loop=0;loop<10;loop++)
			if(messageLife[loop]==-1) {
				i = loop;
				break;
			}

		int tens=(n%100)/10;
		int ones=(n%10);

		if(tens==0)
			tens=14;

		if(tens+ones>0)
		{
			messageLife[i]=20;
			messageX[i]=x;
			messageY[i]=y;

			messageDigits[i][0]=tens;
			messageDigits[i][1]=ones;
		}

		flashTimer = flashTimer + 16;
	}

	/**
	 * With inc, adds a life, but above 9 it holds at 9 and returns false. Without inc, removes a
	 * life and refills the hearts to 3. Returns true otherwise.
	 */
	public static final boolean adjustLives(boolean inc)
	{
		if(inc) {
			lives++;
			if(lives>9) {
				lives = 9;
				return false;
			}
		} else {
			lives--;
			startLives = 3;
			remainingLives = startLives;
		}
		return true;
	}

	/**
	 * Removes one heart and starts the pulse on it: with 3 hearts at x 35, 35+s and 35+2s,
	 * remainingLives drops to 2 and pulseX = 35 + 2s, the rightmost heart. Going below 0 costs a
	 * life through adjustLives, which refills the hearts, and sets dyingTicks 31 and hintTimer 20,
	 * which updateFrame's phase-2 check reads.
	 */
	public static final void tickStartup()
	{
		remainingLives--;
		if(remainingLives>-1) {
			pulseX = 35+heartSpacing*remainingLives;
			pulseFrame = 0;
		}

		if(remainingLives < 0) {
			adjustLives(false);

			hud.dyingTicks = 31;
			hintTimer = 20;
			outOfLives = true;
		}
	}

	/**
	 * Plays a one-shot effect from the loaded set, only in levels with neither a target nor a
	 * chase object and outside menu mode.
	 */
	public static final void playSound(int id)
	{
		if(chaseObject==null&&targetObject==null && !menuMode) {
			Game.soundPlayer.play(id, 1, NP.np.sound);
		}
	}

	/**
	 * Draws layer images at their world rectangles minus the camera, skipping any that lie wholly
	 * outside the view.
	 */
	public static final void drawSprites(int entryCount,int rectArray[],Image imageArray[])
	{
		for(int c=0;c<entryCount;c++)
		{
			int px=rectArray[c*4]-cameraX;
			int py=rectArray[c*4+1]-cameraY;
			int w=rectArray[c*4+2];
			int h=rectArray[c*4+3];

			// General clipping.
			if(!(px<viewWidth&&0<px+w&&py<viewHeight&&0<py+h))
				continue;

			graphics.drawImage(imageArray[c],px,py,0);
		}
	}

	/**
	 * Paints one frame back to front: the background colours and tiled background image,
	 * background layers and flag-128 objects; the player; the exit sprite, flag-8 objects,
	 * foreground layers and flag-32 objects; popups; then the HUD with score, hearts, lives, the
	 * hint box, idle hints and the level card, bonus or choice text. drawFlags bit 1 gates the
	 * world and HUD and bit 2 the player, and the clip is reset before each full-screen part.
	 */
	public static final void render()
	{
		int x,y,loop;
		int msX, msY;

		graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
		if ((drawFlags & 1) != 0)
		{
			if(scrollY>0) {
				graphics.setColor(bgColorTop);
				graphics.fillRect(0, 0, 132, scrollY);
			}

			// scrollOffset lies in -tileWidth..0, and a positive start is moved back one image
			// width so the left edge is covered; the images repeat until the view's right edge.
			x=scrollOffset;
			if(x>0)
				x = x-tileWidth;

			while (x<viewWidth)
			{
				graphics.drawImage(background, x, scrollY, 0);
				x+=tileWidth;
			}

			if(viewHeight-scrollY-tileHeight>0) {
				graphics.setColor(bgColorBottom);
				graphics.fillRect(0, scrollY + tileHeight, 132, viewHeight - scrollY - tileHeight);
			}

			// Scrolling bg
			drawSprites(bgLayerCount,bgRects,bgLayerImages);

			if(drawBehind!=null&&drawBehind.length>0)
				for(loop=0;loop<drawBehindCount;loop++)
				{
					drawBehind[loop].drawBack();
				}
		}
		else
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
		}

		if ((drawFlags & 2) != 0) hud.draw();
		if ((drawFlags & 1) != 0)
		{
			// The exit sprite is culled against the view using frame 0's size.
			if (!menuMode && exitX < (cameraX+viewWidth) && cameraX < (exitX+spriteWidth) &&
					exitY < (cameraY+viewHeight) && cameraY < (exitY+spriteHeight))
				spriteSheet.draw(graphics, 0, 0, 0, exitX - cameraX, exitY - cameraY);

			if(updatables!=null&&updatables.length>0)
				for(loop=0;loop<updateCount;loop++)
				{
					updatables[loop].drawMid();
				}

			graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
			// Foreground layers
			drawSprites(fgLayerCount,fgRects,fgLayerImages);

			if(drawFront!=null&&drawFront.length>0)
				for(loop=0;loop<drawFrontCount;loop++)
				{
					drawFront[loop].drawFront();
				}

			if(!menuMode) {
				for(loop=0;loop<10;loop++) {
					if(messageLife[loop]>-1) {
						msX = messageX[loop] - cameraX;
						msY = messageY[loop] - cameraY;

						// A tens cell of 14 (blank) is not drawn.
						if(messageDigits[loop][0]<14) {
							graphics.setClip(msX, msY, digitWidth, digitHeight);
							graphics.drawImage(digitSheet, msX-messageDigits[loop][0]*digitWidth, msY, 0);
						}
						if(messageDigits[loop][1]<13) {
							graphics.setClip(msX+digitWidth, msY, digitWidth, digitHeight);
							graphics.drawImage(digitSheet, msX+digitWidth-messageDigits[loop][1]*digitWidth, msY, 0);
						}
					}
				}
			}

			graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);

			graphics.drawImage(hudImage, 0, 0, 0);

			// Draw score
			x = 64+(digitSlots-1)*digitWidth;

			// The score is drawn right to left from x = 64 + 7*digitWidth, and a blank slot
			// advances only digitHalf, so spaces are narrower than digits. hit ends as the x of
			// the leftmost drawn cell, or -1 when all cells are blank.
			int hit = -1;
			for(loop=digitSlots-1;loop>-1;loop--)
				if(scoreDigits[loop]<14) {
					graphics.setClip(x, 3, digitWidth, digitHeight);
					graphics.drawImage(digitSheet, x-scoreDigits[loop]*digitWidth, 3, 0);
					hit = x;
					x-=digitWidth;
				} else
					x-=digitHalf;

			// The icon sits left of the score and is hidden while flashTimer is in its odd 4-frame
			// spans; its frame is blinkTimer while that is below the frame count of animation 2,
			// otherwise 0.
			if(!menuMode && ((flashTimer==-1 || (flashTimer/4)%2==0) && hit>-1)) {
				x = hit - (spriteSheet.frameWidth(3)+digitHalf);
				loop = 0;
				if(blinkTimer < spriteSheet.frameCount(2))
					loop = blinkTimer;
				spriteSheet.draw(graphics, 3, 0, loop, x, 1);
			}

			// Remaining lives
			x = 35;
			if(!outOfLives)
				for(loop=0;loop<remainingLives;loop++) {
					spriteSheet.draw(graphics, 1, 0, 0, x, 3);
					x = x + heartSpacing;
				}

			if(pulseFrame < pulseLength) {
				spriteSheet.draw(graphics, 2, 0, pulseFrame, pulseX, 3);
			}

			// Draw lives & max lives
			graphics.setClip(41, 16, digitWidth, digitHeight);
			// lives and maxLives are each drawn as a single cell at fixed HUD positions.
			graphics.drawImage(digitSheet, 41 - lives * digitWidth, 16, 0);

			graphics.setClip(79, 16, digitWidth, digitHeight);
			graphics.drawImage(digitSheet, 79 - maxLives * digitWidth, 16, 0);
			// The hint box is drawn over the HUD, with messageRows lines starting at x 31.
			if(messageLines!=null) {
				graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
				graphics.drawImage(messageImage, 0, 0, 0);
				for(loop=0;loop<messageRows;loop++)
					fontSheet.drawText(graphics,31,5+loop*(fontSheet.lineHeight+1),0,messageLines[loop]);
			}

			// Idle hints appear after 3000 ms without input, in play and outside chase levels.
			if(frameTimer.lastTime - lastInputTime > 3000 && !menuMode && chaseObject == null) {
				spriteSheet.draw(graphics, 4, 0, 0, iconBaseX+GameData.bobOffsets[animIndex], iconY);
				graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
				graphics.drawImage(hintIcon, 2, 174-hintIcon.getHeight(), 0);
			}

			// The card shows the bonus and its labels when a level ends with a bonus, the two
			// choice rows on maps 50 to 53, or the level digits otherwise.
			if(messageDelay>-1 || phase==1) {
				if(phase == 1) {
					if(bonusValue>0) {
						int yPos = menuFont.lineHeight;
						y = (176-digitHeight - (yPos * 4))/2;
						menuFont.drawText(graphics, textX1,y,0,labelRowA);
						y = y + yPos*2;
						// A bonus of one or two digits is centred: e.g. 12 with digitWidth 8
						// starts at (132 - 16)/2 = 58.
						x = (132-digitWidth * (bonusValue>9 ? 2 : 1))/2;
						if(bonusValue > 9) {
							graphics.setClip(x, y, digitWidth, digitHeight);
							graphics.drawImage(digitSheet, x-digitWidth*(bonusValue/10), y, 0);
							x = x+digitWidth;
						}
						graphics.setClip(x, y, digitWidth, digitHeight);
						graphics.drawImage(digitSheet, x-digitWidth*(bonusValue%10), y, 0);
						y = y+digitHeight+yPos;
						menuFont.drawText(graphics, textX2,y,0,labelRowB);
					}
				} else if(choiceMode) {
					graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
					menuFont.drawText(graphics, choiceX[0],textY,0,choiceRows[0]);
					menuFont.drawText(graphics, choiceX[1],textY+digitHeight*2,0,choiceRows[1]);
				} else {
					menuFont.drawText(graphics, textX1,textY,0,labelRowA);
					// draw level digits label
					int yPos = levelDigits.length;
					// The level digits sit at fixed steps from digitRowX, so a blank cell (14)
					// keeps its space, unlike in the score.
					y = textY+digitHeight*2;
					int xPos = 0;
					for(loop=0;loop<yPos;loop++) {
						if(levelDigits[loop]<14) {
							xPos = digitRowX+loop*digitWidth;
							graphics.setClip(xPos, y, digitWidth, digitHeight);
							graphics.drawImage(digitSheet, xPos-levelDigits[loop]*digitWidth, y, 0);
						}
					}
				}
			}
		}
		if (!drawingPaused) ((GameCanvas)canvas).flushGraphics();
	}

	/**
	 * Moves the camera one step toward the player and sets the background scroll; mode 3 leaves
	 * everything untouched. Mode 0 keeps the last target x unless hud.direction is 1, which places
	 * the player 88 pixels from the left edge, or 2, which uses x + 14 - 44, about 30 in. Mode 1
	 * always uses 88, and mode 2 uses 59.
	 */
	public static final void updateCamera()
	{
		if(cameraMode==3)
			return;

		if (cameraMode == 0) {
			if (hud.direction == 1) targetX = hud.x - targetSpread*2;
			else if (hud.direction == 2) targetX = hud.x + 14 - targetSpread;
		} else if (cameraMode == 1) {
			targetX = hud.x-targetSpread*2;
		} else if (cameraMode == 2) {
			targetX = hud.x-59;
		}
		targetY = hud.y-originY-originOffset;

		// A spring step: each axis speed changes by 3 toward twice the remaining distance and
		// stays within -12..12. E.g. from rest toward a target 40 away, the camera moves 3, 6, 9,
		// 12 and slows as the gap shrinks; within 3 pixels at speed 3, it snaps onto the target
		// and stops.
		if(cameraX!=targetX||cameraY!=targetY)
		{
			// Enforce boundaries.
			if(targetX < 0)
				targetX=0;
			else if(targetX + viewWidth > worldWidth)
				targetX = worldWidth-viewWidth;

			if (absValue(targetX-cameraX) < 3 && absValue(bounceVelocityX)==3) {
				cameraX = targetX;
				bounceVelocityX = 0;
			}
			// Short worlds use the fixed verticalMode value as the camera y instead of clamping.
			if(verticalMode > 0) {
				if(targetY < 0)
					targetY=0;
				else if(targetY + viewHeight > worldHeight)
					targetY = worldHeight-viewHeight;
			} else
				targetY = verticalMode;

			if((targetY - cameraY) < bounceVelocity*2 && bounceVelocity > -12)
				bounceVelocity= bounceVelocity-3;
			else if((targetY - cameraY) > bounceVelocity*2 && bounceVelocity < 12)
				bounceVelocity= bounceVelocity+3;

			if((targetX - cameraX) < bounceVelocityX*2 && bounceVelocityX > -12)
				bounceVelocityX = bounceVelocityX-3;
			else if((targetX - cameraX) > bounceVelocityX*2 && bounceVelocityX < 12)
				bounceVelocityX= bounceVelocityX+3;

			if (absValue(targetY-cameraY) < 3 && absValue(bounceVelocity)==3) {
				cameraY = targetY;
				bounceVelocity = 0;
			}
			cameraX = cameraX + bounceVelocityX;
			cameraY = cameraY + bounceVelocity;
			// Clamp the camera.
			if(cameraX < 0)
				cameraX=0;
			else if(cameraX + viewWidth > worldWidth)
				cameraX = worldWidth-viewWidth;

			if(verticalMode > 0) {
			if(cameraY < 0)
				cameraY=0;
			else if(cameraY + viewHeight > worldHeight)
				cameraY = worldHeight-viewHeight;
			}
		}

		// The shake is added after clamping. Random mode takes each axis' sign from the two low
		// bits of a random 0..3, pushing up only when verticalMode > 0, and directed mode moves
		// along stepX and stepY; either way the move is shakeTicks pixels, which then falls by 1.
		if (shakeTicks > 0) {
			if (shakeDirection == -1) {
				int r = ((GameScreen)canvas).nextRandom(4);
				if ((r&1) == 0) cameraX -= shakeTicks;
				else cameraX += shakeTicks;
				if ((r&2) == 0 && verticalMode>0) cameraY -= shakeTicks;
				else cameraY += shakeTicks;
			} else {
				cameraX = cameraX + stepX[shakeDirection] * shakeTicks;
				cameraY = cameraY + stepY[shakeDirection] * shakeTicks;
			}
			shakeTicks--;
		}

		// Half-speed parallax wrapped into -tileWidth..0: e.g. tileWidth 100 and cameraX 450 give
		// -225, then -125, then -25.
		scrollOffset=-(cameraX/2);

		while(scrollOffset<-tileWidth)
			scrollOffset=scrollOffset+tileWidth;
	}

	/**
	 * Returns the first non-zero collideSolid result among flag-1 objects in load order, or 0.
	 */
	public static final int checkBlockY(int px,int py,int w,int h,int speed)
	{
		int result=0;

		if(solidObjects!=null&&solidObjects.length>0)
			for(int loop=0;loop<solidCount;loop++)
				if((result=solidObjects[loop].collideSolid(px,py,w,h,speed))!=0)
					break;

		return result;
	}

	/**
	 * ORs together the collideTouch bits of every flag-2 object, so several hits add up.
	 */
	public static final int checkHazard(int px,int py,int w,int h,int speed)// speed not used
	{
		int result=0;

		if(touchObjects!=null&&touchObjects.length>0)
			for(int loop=0;loop<touchCount;loop++)
				result=result|touchObjects[loop].collideTouch(px,py,w,h);

		return result;
	}

	/**
	 * Returns the first non-zero collideTrigger result among flag-16 objects in load order, or 0.
	 */
	public static final int checkTrigger(int px,int py,int w,int h,int speed)
	{
		int result=0;

		if(clipObjects!=null&&clipObjects.length>0)
			for(int loop=0;loop<clipCount;loop++)
				if((result=clipObjects[loop].collideTrigger(px,py,w,h,speed))!=0)
					break;

		return result;
	}

	/**
	 * Steps the hint display once per frame. When the timer reaches 0, a shown message is hidden
	 * with an 8-frame timer for a gap; otherwise the next queued id is wrapped to 90 pixels and
	 * shown with timer 30, and with nothing queued the timer returns to idle (-2). E.g. with 5 and
	 * 9 queued: 5, a gap, 9, a gap, then idle.
	 */
	private static void updateMessages()
	{
		if(messageTimer>-2) {
			if(messageTimer>0)
				messageTimer--;
			else {
				if(messageLines!=null) {
					messageLines=null;
					messageTimer = 8;
				}
				else {

					if(messageCount>0)
					{
						messageTimer=30;
						messageLines=fontSheet.wrap(hintFile.getText(hintQueue[0]),90);
						messageRows=messageLines.length;
						messageCount--;
						if(messageCount>0)
						{
							// Shifts the remaining ids down, so the head of the queue stays at
							// index 0.
							for(int c=0;c<messageCount;c++)
								hintQueue[c]=hintQueue[c+1];
						}
					}
					else {
						messageLines=null;
						messageTimer = -2;
					}
				}
			}
		}
	}

	/**
	 * Blocks on a black screen with a centred message and a prompt line until fire is pressed or
	 * the keyUp flag is set. It uses text 42 after game over, text 41 with fewer than 2 lives, and
	 * otherwise text 40 with its last character replaced by the lives digit (48 is '0' in
	 * Unicode). Its font and text file are loaded here and released afterwards.
	 */
	private static void showResultScreen(boolean gameOver)
	{
			/* Show result page */
			SpriteDecoder blockFont=new SpriteDecoder(Game.resources,11,10);
			DataFile df=new DataFile(Game.resources,85, null);
			int lines[][];
			if(gameOver!=false) {
				lines=blockFont.wrap(df.getText(42),132);
			} else if(lives<2) {
				lines=blockFont.wrap(df.getText(41),132);
			}
			else {
				int values[]=df.getText(40);
				values[values.length-1]=48+lives;
				lines=blockFont.wrap(values,132);
			}

			int resultHeight=lines.length;
			int pressAnyKey[]=blockFont.toGlyphs(df.getText(2));
			int sy=(176-(blockFont.lineHeight*resultHeight))/2;

			((GameScreen)canvas).waitForKeys(false);

			boolean quit=false;
			while(quit==false)
			{
				int keys=((GameScreen)canvas).getKeyStates();

				if((keys&GameCanvas.FIRE_PRESSED)!=0)
					quit=true;

				if(((GameScreen)canvas).keyUp==true)
					quit=true;

				graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 132, 176);

				int y=sy;
				for(int loop=0;loop<resultHeight;loop++)
				{
					int sx=(132-blockFont.textWidth(lines[loop]))/2;
					blockFont.drawText(graphics,sx,y,0,lines[loop]);
					y=y+blockFont.lineHeight;
				}

				blockFont.drawText(graphics,2,174-blockFont.lineHeight,0,pressAnyKey);
				((GameCanvas)canvas).flushGraphics();

				GameScreen.pauseBriefly();
			}

			blockFont.release();
			df.release();

			((GameScreen)canvas).waitForKeys(false);
	}

	/**
	 * Moves each live popup up 2 pixels and sideways by GameData.driftTable at its life index
	 * times 4, for 21 updates from life 20 down to -1; also counts flashTimer down to -1.
	 */
	private static void updateParticles()
	{
		for(int loop=0;loop<10;loop++) {
			if(messageLife[loop]>-1) {
				messageY[loop] = messageY[loop]-2;
				messageX[loop] += GameData.driftTable[messageLife[loop]%GameData.driftLength]*4;
				messageLife[loop]--;
			}
		}
		if(flashTimer>-1)
			flashTimer--;
	}

	/**
	 * One game update. In phase 2 it waits until hintTimer drops below 0 and hud.dyingTicks
	 * exceeds 30, then moves to phase 3 when no lives remain, or respawns: player reset, camera
	 * snapped, result screen shown and the frame timer begun again. Otherwise it updates the
	 * player, flag-4 objects, camera, hints, popups and HUD timers.
	 */
	public static final void updateFrame(int buttons)
	{
		if(phase==2) {
			hintTimer--;
			if(hintTimer<0 && hud.dyingTicks > 30) {
				if(lives<1) {
					phase = 3;
					return;
				}
				phase = 0;
				if (menuSlot == 0 && targetObject!=null) targetObject.reset();
				menuSlot = -1;

				hud.state = 0;
				hud.stateTimer = 0;
				hud.reset();
				hud.dyingTicks = 0;
				updateCamera();
				cameraX = targetX;
				cameraY = targetY;
				updateCamera();
				drawFlags = 3;

				showResultScreen(false);
				frameTimer.beginFrame();
				return;
			}
		}

		// The player and objects move before the camera, so the camera follows this frame's
		// positions.
		hud.update(buttons);
		if(tickObjects!=null&&tickObjects.length>0)
			for(int i=0;i<tickCount;i++)
				tickObjects[i].update();
		updateCamera();
		updateMessages();
		updateParticles();

		blinkTimer++;
		if(blinkTimer>60) {
			blinkTimer = 0;
		}

		// pulseFrame stops at pulseLength, which ends the heart pulse.
		if(pulseFrame<pulseLength)
			pulseFrame++;

		if(messageDelay>-1)
			messageDelay--;
	}

	/**
	 * Opens the in-game menu with sound paused. Choices 3 and 4 end runGame's loop through phase
	 * 5, and 4 also sets Game.exitFlag; choice 0 shows the level card again. Levels with a target
	 * or chase object restart their looping track, and quitRequested is cleared so the menu opens
	 * once per request.
	 */
	private static void showIntro()
	{
		Game.soundPlayer.pause();
		SelectMenu menu=new SelectMenu();
		int choice=menu.runMenu();
		menu.release();

		if(choice==3||choice==4) {
			phase=5;
			Game.exitFlag = choice==4;
		}
		if(choice==0) {
			messageDelay = 45;
		}

		if(chaseObject!=null||targetObject!=null) {
			Game.soundPlayer.play(soundIdStop, -1, NP.np.sound);
		}
		quitRequested=false;
	}

	/**
	 * Plays a scripted scene on map 39 with menuMode set, then frees its images and restores
	 * normal mode. mode steps through 0..20 on frame counts held in timer; 21 ends the scene, and
	 * keyUp skips straight there. Each step sets msg (the paragraph in the lower bar, or -1 for
	 * the key image) and scene (0 live world, 1 and 2 a blue backdrop with speed lines, 3 a
	 * shaking still, 4 and 5 a growing fill and the title). updateFrame(16) and updateFrame(2)
	 * feed the player single button presses.
	 */
	private static void pauseGame()
	{
		menuMode = true;
		drawingPaused = true;
		cameraMode =0;
		Game.soundPlayer.stop();

		System.gc();
		Game.soundPlayer.loadTrack(Game.resources, 6);

		Image keyImage;
		SpriteSheet ss;
		SpriteSheet wr;
		SpriteSheet spark;
		SpriteSheet wizardBall;

		keyImage = Game.resources.getImage(14);
		wr = new SpriteSheet(Game.resources,49,48);
		spark = new SpriteSheet(Game.resources,46,45);
		ss = new SpriteSheet(Game.resources,42,41);
		wizardBall = new SpriteSheet(Game.resources,72,71);
		
		Image monsters[] = new Image[4];

		monsters[0]=Game.resources.getImage(86);
		monsters[1]=Game.resources.getImage(87);
		monsters[2]=Game.resources.getImage(88);
		monsters[3]=Game.resources.getImage(89);

		Image pressedImage = Game.resources.getImage(90);
		Image titleImage=Game.resources.getImage(2);
		Image[] headImages=new Image[2];
		headImages[0]=Game.resources.getImage(91);
		headImages[1]=Game.resources.getImage(92);

		int pressedX = (132 - pressedImage.getWidth())/2;
		int pressedY = 25+(176-2*(25) - pressedImage.getHeight())/2;
		int eatX = 33+((GameScreen)canvas).nextRandom(66);
		int eatY = 44+((GameScreen)canvas).nextRandom(88);
		int eatCount = 0;
		int eatType = ((GameScreen)canvas).nextRandom(4);
		int pumpY = (132-titleImage.getWidth())/2;
		// The title is drawn at y = size - pumpX, so at size 176 it lands at (176 - h)/2, centred
		// vertically.
		int pumpX = (176-titleImage.getHeight())/2+titleImage.getHeight();

		int[] fx = new int[5];
		int[] fy = new int[5];
		for(int loop=0;loop<5;loop++) {
			fx[loop] = ((GameScreen)canvas).nextRandom(132);
			fy[loop] = ((GameScreen)canvas).nextRandom(176);
		}
		byte pandaPumpIndex=0;
		byte imageIndex=0;
		byte imageIndex2=0;
		byte imageIndex3=0;
		byte wImageIndex=2;
		byte playerPumpIndex=2;
		int val = 282;
		int spriteY = 0;
		int size = 0;

		// Small offsets that rise 0..3 and fall back, used to bob the scene's sprites.
		int[] wheelFrames = {0,1,2,3,2,1};
		int wCount = wheelFrames.length;

		DataFile df=new DataFile(Game.resources,5, null);
		// Paragraphs 0..8 come from texts 40..48 wrapped to 128 pixels; paragraph 8 is shown under
		// the title.
		int[][][] paragraphs = new int[9][][];
		for(int loop=0;loop<9;loop++)
			paragraphs[loop] = menuFont.wrap(df.getText(40+loop),128);

		int keyY = 174 - keyImage.getHeight();

		df.release();

		phase=0;
		// With menuMode set, loadLevel loads no sound set for this map.
		loadLevel(39);
		messageDelay = -1;
		hud.direction = 2;

		updateCamera();
		cameraX = targetX;
		cameraY = targetY;
		bounceVelocityX=0;
		bounceVelocity=0;
		int msg = -1;

		int mode = 0;
		int timer = 0;
		int scene = 0;
		int loop;
		Game.soundPlayer.play(0, 1, NP.np.sound);
		while(mode < 21){
			frameTimer.beginFrame();

			if(((GameScreen)canvas).keyUp==true)
				mode = 21;
				
			timer++;
			if(mode == 0) {
				if(timer > 30) {
					mode++;
					timer = 0;
					msg = 0;
				}
			} else if(mode == 1) {
				if(timer == 40)
					msg = -1;
				if(timer > 45) {
					mode++;
					timer = 0;
					msg = 1;
				}
			} else if(mode == 2) {
				if(timer > 30) {
					mode++;
					timer = 0;
					updateFrame(16);
				}
			} else if(mode == 3) {
				if(timer == 5)
					msg = -1;
				if(timer > 15) {
					mode++;
					timer = 0;
					msg = 2;
				}
			} else if(mode == 4) {
				if(timer == 40)
					msg = -1;
				if(timer > 45) {
					mode++;
					timer = 0;
					msg = 3;
				}
			} else if(mode == 5) {
				if(timer == 40)
					msg = -1;
				if(timer > 45) {
					mode++;
					timer = 0;
					scene = 1;
					msg = -1;
				}
			} else if(mode == 6) {
				if(timer > 30) {
					mode++;
					timer = 0;
					scene = 0;
				}
			} else if(mode == 7) {
				if(timer > 7) {
					mode++;
					timer = 0;
					msg = 4;
				}
			} else if(mode == 8) {
				if(timer > 5) {
					mode++;
					timer = 0;
					updateFrame(2);
				}
			} else if(mode == 9) {
				if(timer > 20) {
					mode++;
					timer = 0;
					scene = 1;
				}
			} else if(mode == 10) {
				if(timer > 15) {
					mode++;
					timer = 0;
					scene = 0;
					msg = -1;
				}
			} else if(mode == 11) {
				if(timer > 7) {
					mode++;
					timer = 0;
					msg = 5;
				}
			} else if(mode == 12) {
				if(timer > 15) {
					mode++;
					timer = 0;
					msg = -1;
					scene = 1;
				}
			} else if(mode == 13) {
				if(timer > 15) {
					mode++;
					timer = 0;
					scene = 0;
					msg = 6;
				}
			} else if(mode == 14) {
				if(timer > 15) {
					mode++;
					timer = 0;
					scene = 2;
					spriteY = hud.y - cameraY - (hud.sprites[0].frameHeight(0)-38)/2;
				}
			} else if(mode == 15) {
				// val slides the player sprite left 15 pixels a frame from 282 until val + 14 <
				// 53, which takes 17 frames and ends at 27.
				val = val - 15;
				if(val+14 < 53) {
					mode++;
					timer = 0;
					scene=3;
					msg = -1;
					drawFlags=1;
				}
			} else if(mode == 16) {
				eatCount++;
				if(eatCount > 7) {
					eatType = ((GameScreen)canvas).nextRandom(4);
					eatX = 33+((GameScreen)canvas).nextRandom(66);
					eatY = 25+((GameScreen)canvas).nextRandom(176-2*(25)-monsters[eatType].getHeight());
					eatCount = 0;
				}
				// Re-arms a 4-pixel random shake every frame.
				shakeTicks = 4;
				updateCamera();
				if(timer > 45) {
					mode++;
					timer = 0;
					scene = 0;
					drawFlags=3;
					hud.resetPose();
					msg = 7;
					cameraMode = 2;
					updateCamera();
					cameraX = targetX;
				}
			} else if(mode == 17) {
				if(hud.state != 5) {
					hud.direction=2;
					hud.resetPose();
				}
				if(timer > 30) {
					mode++;
					timer = 0;
				}
			} else if(mode == 18) {
				if(timer > 15) {
					mode++;
					cameraMode = 3;
					size = 0;
					scene = 4;
				}
			} else if(mode == 19) {
				// The fill grows 6 pixels a frame while the camera and background move with it; 29
				// frames reach 174, and size is then set to 176, the full height.
				size = size+6;
				cameraY = cameraY-6;
				scrollY = scrollY+6;
				if(size >= 170) {
					mode++;
					size = 176;
					timer = 0;
					scene = 5;
					msg = -1;
				}
			} else if(mode == 20) {
				if(timer>100)
					mode++;
			}

			// Speed lines move 36 pixels left a frame, and once past -58 they wrap 190 to the
			// right with a new y.
			for(int loop2=0;loop2<5;loop2++) {
				fx[loop2] = fx[loop2]-36;
				if(fx[loop2]<-58) {
					fx[loop2] = fx[loop2]+190;
					fy[loop2] = ((GameScreen)canvas).nextRandom(176);
				}
			}
			pandaPumpIndex = (byte)(1-pandaPumpIndex);
			imageIndex = (byte)((imageIndex+1)%wr.frameCount(1));
			imageIndex2 = (byte)((imageIndex2+1)%wCount);
			playerPumpIndex = (byte)((playerPumpIndex+1)%wCount);
			imageIndex3 = (byte)((imageIndex3+1)%wizardBall.frameCount(3));
			wImageIndex = (byte)((wImageIndex+1)%wizardBall.frameCount(3));
			// Only scene 0 advances the world.
			if(scene==0) updateFrame(0);

			if(frameTimer.shouldDraw()) {
				if(scene==0 || scene==3 || scene==4) 
					render();

				if(scene==1 || scene==2) {
					graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
					graphics.setColor(0x333399);
					graphics.fillRect(0, 0, 132, 176);
					graphics.setColor(0xffffff);
				}
				if(scene==1 || scene==2) {
					for(loop=0;loop<5;loop++)
						graphics.drawLine(fx[loop], fy[loop], fx[loop]+58, fy[loop]);
				}
				if(scene==2)
					hud.sprites[0].draw(graphics, 0, 0, 0, val, spriteY);
				if(scene==1 || scene==2) {
					graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
					graphics.drawImage(headImages[pandaPumpIndex], 0, 95, 0);
					wr.draw(graphics, 1, 1, imageIndex, 53, 105);
					ss.draw(graphics, 3, 1, imageIndex2%2, 12+wheelFrames[imageIndex2], 100-wheelFrames[imageIndex2]);
					ss.draw(graphics, 3, 1, playerPumpIndex%2, 50+wheelFrames[playerPumpIndex], 112-wheelFrames[playerPumpIndex]);
					wizardBall.draw(graphics, 3, 1, wImageIndex, -8, 81);
					wizardBall.draw(graphics, 3, 1, imageIndex3, 8, 103);
					spark.draw(graphics, 0, 1, 0, 50+wheelFrames[imageIndex2], 116-wheelFrames[imageIndex2]);
					spark.draw(graphics, 0, 1, 0, 30+wheelFrames[playerPumpIndex], 105+wheelFrames[playerPumpIndex]);
					graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
					graphics.drawImage(headImages[1-pandaPumpIndex], -3, 101, 0);
				}

				if(scene==4 || scene==5) {
					graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
					graphics.setColor(0xc7e3e7);
					graphics.fillRect(0, 0, 132, size);
				}

				if(scene==5) {
					graphics.drawImage(titleImage, pumpY, size-pumpX, 0);
					for(loop=0;loop<paragraphs[8].length;loop++) {
						menuFont.drawText(graphics, (132-menuFont.textWidth(paragraphs[8][loop]))/2, size-pumpX+titleImage.getHeight()+2+loop*menuFont.lineHeight, 0, paragraphs[8][loop]);
					}
				}

				// Black bars 25 pixels high frame the scene top and bottom; the lower bar holds
				// the msg text.
				graphics.setClip(0,0, GameWorld.viewWidth, GameWorld.viewHeight);
				graphics.setColor(0);
				graphics.fillRect(0,0, 132, 25);
				graphics.fillRect(0, 151, 132, 25);

				if(scene==3) {
					graphics.setClip(0, 0, GameWorld.viewWidth, GameWorld.viewHeight);
					int exX = -3+((GameScreen)canvas).nextRandom(7);
					int exY = -3+((GameScreen)canvas).nextRandom(7);
					graphics.drawImage(pressedImage, pressedX+exX, pressedY+exY, 0);
					graphics.drawImage(monsters[eatType], eatX+exX, eatY+exY, 0);
				}

				if(msg>-1) {
					int realMsCount = paragraphs[msg].length;
					int lineY = 151+(25-menuFont.lineHeight * realMsCount)/2;
					for(loop=0;loop<realMsCount;loop++) {
						menuFont.drawText(graphics, (132-menuFont.textWidth(paragraphs[msg][loop]))/2, lineY, 0, paragraphs[msg][loop]);
						lineY = lineY + menuFont.lineHeight;
					}
				} else
					graphics.drawImage(keyImage, 2, keyY, 0);
				((GameCanvas)canvas).flushGraphics();
				// While the canvas is paused, the loop sleeps in 1-second steps, then sets the
				// frame timer's last time to now.
				if(((GameScreen)canvas).paused==true) {
					Game.soundPlayer.pause();
					while(((GameScreen)canvas).paused)
						try{Thread.sleep(1000);}catch(Exception ex){}
					frameTimer.lastTime = System.currentTimeMillis();
				}
			}

			frameTimer.endFrame();
		}

		unloadLevel();
		headImages[0]=null;
		headImages[1]=null;
		
		monsters[0] = null;
		monsters[1] = null;
		monsters[2] = null;
		monsters[3] = null;
		
		wr.release();
		spark.release();
		ss.release();
		wizardBall.release();

		drawingPaused = false;
		menuMode = false;
		cameraMode = 0;
		Game.soundPlayer.stop();
		System.gc();
	}

	/**
	 * Plays from the saved map until game over, leaving through the menu, or the end. passType 1
	 * starts a new game: a first choice (text 22, asked only with a saved map) can cancel, a
	 * second (text 21) sets NP.np.hints, and then the scene in pauseGame runs and progress is
	 * reset and saved. The saved lives, hearts, score and map are then loaded, and frames run
	 * until phase leaves 0 and 2; the final phase decides what is saved.
	 */
	public static final void runGame(int passType)
	{
		GameWorld.frameTimer=new FrameTimer(15);

		boolean cancel = false;
		if(passType==1) {
			DataFile df=new DataFile(Game.resources,5, null);
			int[] choiceLines=menuFont.toGlyphs(df.getText(11));
			int[] yesNoLines=menuFont.toGlyphs(df.getText(12));
			if(Game.savedMap>0) {
				int[][] paragraphs=menuFont.wrap(df.getText(22),128);
				cancel = GameScreens.showChoiceMenu(menuFont,paragraphs,choiceLines,yesNoLines)==false;
			}
			if(cancel==false) {
				int[][] paragraphs=menuFont.wrap(df.getText(21),128);

				if(GameScreens.showChoiceMenu(menuFont,paragraphs,choiceLines,yesNoLines)==true)
					NP.np.hints=(byte)1;
				else
					NP.np.hints=(byte)0;
			}
			df.release();
			System.gc();
	
			if(cancel==false) {
				pauseGame();
				Game.resetProgress();
				Game.saveProgress();
			}
		}

		if(cancel)
			return;

		startLives=Game.savedStartLives;
		remainingLives=Game.savedRemainingLives;
		score=Game.savedScore;
		lives=Game.savedLives;
		maxLives=Game.savedMaxLives;

		loadLevel(Game.savedMap);

		for(int loop=0;loop<10;loop++)
			hud.update(0);

		render();
		if(chaseObject==null&&targetObject==null)
			Game.soundPlayer.play(soundIdPlay, 1, NP.np.sound);
		else
			Game.soundPlayer.play(soundIdStop, -1, NP.np.sound);
		lastInputTime = System.currentTimeMillis();
		phase = 0;
		do {
			GameWorld.frameTimer.beginFrame();

			// Only one button bit is set per frame, by priority: up 8, down 4, left 2, right 1,
			// fire 16, key1 32, key3 64. The star key sets fireHeld instead, when
			// Game.starEnabled.
			int n=((GameScreen)canvas).getKeyStates();
			int buttons = 0;
			if((n&GameCanvas.UP_PRESSED)!=0) buttons += 8;
			else if((n&GameCanvas.DOWN_PRESSED)!=0) buttons += 4;
			else if((n&GameCanvas.LEFT_PRESSED)!=0) buttons += 2;
			else if((n&GameCanvas.RIGHT_PRESSED)!=0) buttons += 1;
			else if((n&GameCanvas.FIRE_PRESSED)!=0) buttons += 16;
			else if(((GameScreen)canvas).key1) buttons += 32;
			else if(((GameScreen)canvas).key3) buttons += 64;
			else if(((GameScreen)canvas).keyStar && Game.starEnabled)
				fireHeld = true;
			if(((GameScreen)canvas).keyUp) quitRequested = true;
			// A non-zero hud.state also counts as activity, so the idle hints stay hidden while it
			// lasts.
			if(buttons != 0 || hud.state != 0) {
				lastInputTime = GameWorld.frameTimer.lastTime;
			}
			animIndex = (animIndex + 1)%GameData.bobLength;
			try {
				updateFrame(buttons);
			} catch(Exception ex) {
				// A failed frame is skipped.
			}
			if(GameWorld.frameTimer.shouldDraw()) {
				render();
			}

			GameWorld.frameTimer.endFrame();
			if(((GameScreen)canvas).paused)
				quitRequested = true;

			if(quitRequested)
				showIntro();

			// On map 54 a completed level ends the game (phase 6). Otherwise, with a bonus, track
			// 75 plays and the loop waits 2.5 s with sound on or 1 s without; then progress is
			// saved with the current mapId, that map is loaded afresh and its music restarted.
			if(phase == 1) {// Level completed
				if(mapId==54) {
					phase = 6;
				} else {
					if(bonusValue > 0) {
						render();
						Game.soundPlayer.loadTrack(Game.resources, 75);

						Game.soundPlayer.play(0, 1, NP.np.sound);
						try {if(NP.np.sound!=0) {Thread.sleep(2500);} else Thread.sleep(1000);} catch(Exception ex) {}
					}

					unloadLevel();
					Game.savedMaxLives = maxLives;
					Game.savedMap = mapId;
					Game.savedLives = lives;
					Game.savedStartLives = startLives;
					Game.savedRemainingLives = remainingLives;
					Game.savedScore = score;
					Game.saveProgress();
					loadLevel(mapId);
					for(int loop=0;loop<10;loop++)
						hud.update(0);
					lastInputTime = System.currentTimeMillis();
					phase = 0;
					updateCamera();
					cameraX = targetX;
					hud.finished = false;
					if(chaseObject==null&&targetObject==null)
						Game.soundPlayer.play(soundIdPlay, 1, NP.np.sound);
					else
						Game.soundPlayer.play(soundIdStop, -1, NP.np.sound);
					render();
				}
			}
		} while (phase == 0 || phase == 2);

		unloadLevel();

		// Phase 3 shows the game over screen and wipes the save, phase 5 saves the current state,
		// and phase 6 wipes the save and shows EndScreen; Game.canContinue is cleared in phases 3
		// and 6.
		if(phase == 3) {
			showResultScreen(true);
			Game.resetProgress();
			Game.saveProgress();
			Game.canContinue = false;
		} else if(phase == 5) {
			Game.savedMaxLives = maxLives;
			Game.savedMap = mapId;
			Game.savedLives = lives;
			Game.savedStartLives = startLives;
			Game.savedRemainingLives = remainingLives;
			Game.savedScore = score;
			Game.saveProgress();
		} else if(phase == 6) {
			Game.resetProgress();
			Game.saveProgress();
			Game.canContinue = false;
			EndScreen.show();
		}

		frameTimer=null;
		Game.soundPlayer.stop();
	}
}
