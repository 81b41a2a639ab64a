/*
 * Runs a tile-based level on a fixed 176 by 220 screen, keeping all level, camera and HUD state in
 * static fields that every method shares. The constructor must run first to load fonts, HUD images
 * and text tables. runLevel then drives the frame loop: updateFrame steps the player, hazard
 * handlers, camera, hints and score popups, and render draws scenery, objects, player and HUD.
 * loadLevel parses a map resource into the tile grid, picture lists and typed object lists, and
 * releaseLevel frees it. Modal loops such as runScrollMenu, showLivesText, the pause menu and
 * runOpeningScene take over input and drawing while they run.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final public class LevelScreen
{
    /**
     * Set by the constructor; every other member here is static.
     */
    public static LevelScreen instance;
    
    
    /**
     * game is taken from NP.main by the constructor and graphics from that game; render flushes
     * through game.flushGraphics unless suppressFlush is set.
     */
    public static Game game;
    public static Graphics graphics;

    /**
     * Created with 15 by runLevel and set to null when it returns; updateFrame, render,
     * runScrollMenu and runOpeningScene all read it, so they need it to be non-null.
     */
    public static FrameTimer frameTimer;
    /**
     * True only once loadLevel has read a whole map without an exception; unload checks it before
     * calling releaseLevel.
     */
    public static boolean mapLoaded = false;
    /**
     * runLevel keeps looping while this is 0 or 2. Value 2 is handled by updateFrame's respawn
     * wait. 3 ends in the game-over text, 5 in a save and 6 in the bonus scene. 1 makes runLevel
     * save and load mapId again.
     */
    public static byte screenMode;
    
    /**
     * Number of the loaded map, as in the resource name /map<mapId>.bin; saveProgress stores it as
     * the saved progress.
     */
    public static int mapId;
    
    /**
     * One byte per 22-pixel tile, row-major, mapWidth by mapHeight. sweepMove reads bit 8 to block
     * upward moves, bit 4 for downward, bit 2 for leftward and bit 1 for rightward.
     */
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * mapWidth and mapHeight times 22; updateCamera keeps the view inside these bounds.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    
    /**
     * Packed 0xRRGGBB colours that render fills above and below the background strip; loadLevel
     * reads each as three bytes.
     */
    public static int bgColorTop = 0;
    public static int bgColorBottom = 0;
    
    /**
     * cameraX and cameraY are the map-pixel position of the view's top-left corner. updateCamera
     * moves them toward targetCameraX and targetCameraY using cameraVelX and cameraVelY, which
     * change in steps of 3 up to 15 either way.
     */
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Set to 176 by 220 by the constructor, the same size the draw code uses for the screen.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * 0 leads the player according to facing, 1 keeps a fixed lead, 2 puts the player 79 pixels
     * from the left edge, and 3 freezes the camera, which also stops shake and background
     * scrolling; see updateCamera.
     */
    public static byte cameraMode;
    
    /**
     * A third of the view width, 58 pixels. Facing 1 puts the player 116 pixels from the left
     * edge; facing 2 puts x + 18 at 58.
     */
    public static int cameraSlack;
    
    /**
     * centredSpriteY is the y that centres a sprite of height Tables.spriteHeights[0] in the view.
     * hudTopOffset is the HUD panel height plus its 4-pixel top margin. updateCamera subtracts
     * both from the player's y.
     */
    public static int centredSpriteY;
    public static int hudTopOffset;
    
    /**
     * Positive when the map is at least as tall as the view, in which case camera y is clamped
     * into the map. Otherwise it holds the fixed negative camera y that centres the short map: a
     * map 8 tiles (176 pixels) tall gives -(44 / 2) = -22.
     */
    public static int verticalScrollDir = 1;
    
    /**
     * shakeTimer is the shake offset in pixels for the next updateCamera call and drops by one per
     * call. shakeDirection -1 picks a random sign on each axis; values 0 to 7 index dirDx and
     * dirDy.
     */
    public static int shakeDirection = -1;
    public static int shakeTimer = 0;
    
    /**
     * Eight unit steps clockwise from up: index 0 is (0, -1), 2 is right, 4 is down and 6 is left,
     * with the diagonals in between.
     */
    public static final int[] dirDx = {0, 1, 1, 1, 0, -1, -1, -1};
    public static final int[] dirDy = {-1, -1, 0, 1, 1, 1, 0, -1};
    
    /**
     * Left edge of the first background tile. It is set to minus half of cameraX and wrapped by
     * whole tile widths: with cameraX 300 and a 100-pixel tile it becomes -150 + 100 = -50.
     */
    public static int bgScrollX;
    
    /**
     * Screen y of the background strip, centred vertically by loadLevel; runOpeningScene pushes it
     * down during its final fill.
     */
    public static int mapOffsetY;
    
    /**
     * Size of backgroundTile, the strip that render repeats horizontally.
     */
    public static int bgTileWidth;
    public static int bgTileHeight;
    
    /**
     * exitX and exitY come from the map's record 254. exitWidth and exitHeight are the origin of
     * HUD sprite 0, which render uses as the exit marker's box when it tests for overlap with the
     * view.
     */
    public static int exitX;
    public static int exitY;
    public static int exitWidth;
    public static int exitHeight;
    
    public static Image backgroundTile;
    public static Image warningIcon;
    public static Image scrollArrow;
    /**
     * ResourcePack named mapobjs; loadLevel takes the background tile and the per-map pictures
     * from it, and unload releases it.
     */
    public static ResourcePack mapObjectCache;

    /**
     * Counts and images of the map's background and foreground picture lists. Each rects array
     * holds four ints per image (map x, map y, width, height), which drawSpriteSet reads.
     */
    public static int bgImageCount;
    public static int fgImageCount;
    public static int[] bgImageRects;
    public static int[] fgImageRects;
    public static Image[] bgImages;
    public static Image[] fgImages;
    
    /**
     * Created by the constructor with this screen; updateCamera reads the player's position and
     * facing from static Player2 fields.
     */
    public static Player2 player;
    
    /**
     * Every object the map file created, indexed by record order, with null for records that
     * create none. Each handler array below holds, in the same order, the objects whose getType
     * has one bit set: collision 1, touch 2, hazard 4, anim 8, block 16, overlay 32, item 64,
     * sprite 128 and wall 512.
     */
    public static GameObject[] objects;
    public static GameObject[] collisionHandlers;
    public static GameObject[] touchHandlers;
    public static GameObject[] hazardHandlers;
    public static GameObject[] spriteHandlers;
    public static GameObject[] animHandlers;
    public static GameObject[] blockHandlers;
    public static GameObject[] overlayHandlers;
    public static GameObject[] itemHandlers;
    public static GameObject[] wallHandlers;
    
    /**
     * Lengths of the handler arrays. countHandlerFlags counts them while a map loads, and
     * loadLevel resets them to 0 before each load.
     */
    public static int collisionCount;
    public static int touchCount;
    public static int hazardCount;
    public static int spriteCount;
    public static int animCount;
    public static int blockCount;
    public static int overlayCount;
    public static int itemCount;
    public static int triggerCount;
    public static int wallCount;
    
    /**
     * hudPanel is drawn at (0, 4), and mapFrame sits behind hint text. digitSheet is 14 equal
     * cells side by side. A cell is drawn by clipping one digitWidth and shifting the sheet left
     * by code times digitWidth, so code 3 shows the cell that starts 3 widths in.
     */
    public static Image hudPanel;
    public static Image digitSheet;
    public static Image mapFrame;
    public static int digitWidth;
    public static int digitHalfWidth;
    public static int digitHeight;
    
    /**
     * addScore keeps score within 0..9999. leftCounter and rightCounter are each drawn as one
     * digit cell, at x 46 and x 84. leftCounter drops when a full set of lives is lost and rises
     * through adjustLeftCounter(true), capped at 9.
     */
    public static int score;
    public static int leftCounter;
    public static int rightCounter;
    /**
     * Eight digit codes for the HUD score, rebuilt by updateScoreDigits. Code 14 marks an empty
     * cell, which render skips while stepping only half a digit width.
     */
    public static int[] scoreDigits = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int scoreDigitCount = scoreDigits.length;
    
    /**
     * mapTextSet supplies hint text to updateHints; overlayTextSet supplies the text for
     * runScrollMenu.
     */
    public static ResourceTable mapTextSet;
    public static ResourceTable overlayTextSet;
    
    /**
     * Hint ids wait in hintQueue, first in first out, up to hintQueueSize; ids beyond that are
     * dropped. hintDelay is -2 when idle, otherwise the number of frames before updateHints takes
     * its next step. hintLines is the shown hint, wrapped into hintLineCount lines.
     */
    public static int[] hintQueue;
    public static int hintQueueSize = 10;
    public static int hintQueueCount;
    public static int hintDelay = -2;
    public static int[][] hintLines = null;
    public static int hintLineCount = 0;
    
    /**
     * HUD sprites used by render: 0 is the exit marker, 1 a life icon, 2 the loss flash, 3 the
     * icon beside the score and 4 the key help.
     */
    public static SpriteSet hudSprites;
    
    /**
     * hintFont draws hint text with spacing 1; font draws menus, messages and captions.
     */
    public static BitmapFont hintFont;
    public static BitmapFont font;
    
    /**
     * Origin x of HUD sprite 1; loseLife uses it to place the loss flash over the icon just lost.
     */
    public static int hudSpriteStep;
    
    /**
     * render draws livesLeft life icons. loseLife takes one, and when the count goes below zero,
     * adjustLeftCounter(false) sets maxLives to 3 and refills livesLeft from it.
     */
    public static int maxLives = 3;
    public static int livesLeft = maxLives;
    public static int livesDrawX;
    
    /**
     * flashFrame is the current frame of HUD sprite 2's animation at livesDrawX. It stops
     * advancing at flashLength, the sprite's frame count, and render does not draw the flash at
     * that value.
     */
    public static int flashFrame;
    public static int flashLength;
    
    /**
     * Frames left in the death wait, counted down by updateFrame's screenMode 2 branch; loseLife
     * sets it to 20.
     */
    public static int deathTimer;
    /**
     * Bit 1 draws scenery, objects and HUD (without it the screen is cleared to black); bit 2
     * draws the player. loadLevel sets both bits.
     */
    public static byte renderFlags;
    
    /**
     * quitRequested makes runLevel open the pause menu after the current frame. suppressFlush
     * stops render from flushing, so a caller can draw over the level first. pendingAction is -1
     * when empty; a value of 0 makes the respawn restart the bonus object's chase.
     */
    public static boolean quitRequested = false;
    public static boolean suppressFlush = false;
    public static byte pendingAction = -1;
    
    public static BossShip bonusObject = null;
    public static Hero specialObject = null;
    
    /**
     * Set by the star key when Game.cheatEnabled is set, and cleared by each loadLevel.
     */
    public static boolean fireHeld = false;
    /**
     * Indices into the id set that loadLevel passes to Game.loader.loadAll, or -1 when that track
     * is not loaded.
     */
    public static int specialMusicIndex = 0;
    public static int levelMusicIndex = 0;
    /**
     * Position of the key help: it ends 3 pixels from the right edge and is centred vertically,
     * using HUD sprite 4's origin as its size. render adds Tables.waveOffsets[frameCounter] to x,
     * and frameCounter cycles through 0..Tables.waveLength - 1, advancing once per runLevel frame.
     */
    public static int statusX ;
    public static int statusY ;
    public static int frameCounter;
    /**
     * Time of the last frame that had a player action or a non-zero player mode. render shows the
     * key help once frameTimer.lastFrameTime is more than 3000 ms past it.
     */
    public static long lastInputTime;

    
    
    
    /**
     * Ten score popups. slotTimers[i] is -1 for a free slot and otherwise the frames left.
     * slotDigits holds two digit codes per slot, and slotX and slotY hold a position in map
     * pixels.
     */
    public static int[][] slotDigits;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotTimers;
    /**
     * blinkTick cycles through 0..60 and picks the frame of the score icon. blinkTimer is -1 when
     * idle; each popup adds 16, and while the timer runs the icon is hidden on frames where
     * blinkTimer / 4 is odd.
     */
    public static int blinkTick = 0;
    public static int blinkTimer = -1;
    /**
     * countdownDigits are the codes for the level time shown at the start. pickupCount comes from
     * the map and is shown when screenMode is 1. messageTimer counts the start message's frames
     * down to -1. textY, titleX, subtitleX and countdownX are precomputed draw positions.
     */
    public static int[] countdownDigits;
    public static int pickupCount;
    public static int textY;
    public static int messageTimer;
    public static int titleX;
    public static int countdownX;
    public static int subtitleX;
    public static int[] titleText;
    public static int[] subtitleText;
    /**
     * loadLevel sets this for maps 50 to 53, which show overlayTexts at overlayX in place of the
     * title and countdown.
     */
    public static boolean hasOverlay = false;
    
    public static int[][] overlayTexts;
    public static int[] overlayX;
    
    /**
     * While true, render leaves out the row of life icons; loseLife sets it when the lives run
     * out.
     */
    public static boolean deathPending = false;
    
    /**
     * True during runOpeningScene. render then leaves out the exit marker, popups, score icon and
     * key help, playSound stays silent, and loadLevel loads no music.
     */
    public static boolean attractMode = false;
    
    /**
     * Loads everything the level screen keeps between maps and resets the score and counters. It
     * must run before any other method, and unload undoes it. game.drawTitle is called between the
     * loads.
     */
    public LevelScreen() {
        LevelScreen.attractMode = false;
        LevelScreen.score = 0;
        LevelScreen.rightCounter = 5;
        LevelScreen.leftCounter = 3;
        
        // All ten popup slots start free, each with room for two digit codes.
        LevelScreen.slotDigits = new int[10][];
        LevelScreen.slotX = new int[10];
        LevelScreen.slotY = new int[10];
        LevelScreen.slotTimers = new int[10];
        for (int i = 0; i < 10; i++) {
            LevelScreen.slotTimers[i] = -1;
            LevelScreen.slotDigits[i] = new int[2];
        }
        instance = this;
        
        LevelScreen.game = NP.main;
        LevelScreen.graphics = game.graphics;
        LevelScreen.hudPanel = GameView.loadImage("/extobj.002");
        game.drawTitle();
        
        LevelScreen.digitSheet = game.resources.loadImage(18);
        // The sheet holds 14 equal cells, so a sheet 140 pixels wide gives 10-pixel digits and a
        // 5-pixel half step.
        LevelScreen.digitWidth = digitSheet.getWidth() / 14;
        LevelScreen.digitHalfWidth = digitWidth / 2;
        LevelScreen.digitHeight = digitSheet.getHeight();
        game.drawTitle();
        
        LevelScreen.warningIcon = game.resources.loadImage(17);
        LevelScreen.hudSprites = new SpriteSet(game.resources, 20, 19);
        
        // The exit marker's size comes from HUD sprite 0's origin and hudSpriteStep from sprite
        // 1's origin; flashLength is the frame count of sprite 2.
        LevelScreen.exitWidth = hudSprites.getOriginX(0);
        LevelScreen.exitHeight = hudSprites.getOriginY(0);
        LevelScreen.hudSpriteStep = hudSprites.getOriginX(1);
        LevelScreen.flashLength = hudSprites.getFrameCount(2);
        game.drawTitle();
        
        LevelScreen.mapFrame = GameView.loadImage("/extobj.003");
        game.drawTitle();
        
        // hintFont draws with one pixel between glyphs.
        LevelScreen.hintFont = new BitmapFont(game.resources, 22, 21);
        LevelScreen.hintFont.spacing = 1;
        System.gc();
        LevelScreen.mapTextSet = new ResourceTable(game.resources, 23, null);
        
        System.gc();
        
        game.drawTitle();
        
        LevelScreen.font = new BitmapFont(game.resources, 13, 12);
        System.gc();
        LevelScreen.overlayTextSet = new ResourceTable(game.resources, 14, null);
        
        System.gc();
        game.drawTitle();
        // A temporary table bound to font supplies the title (id 23) and subtitle (id 24); only
        // those two are kept, and the table is then cleared.
        ResourceTable resourceTable = new ResourceTable(game.resources, 5, LevelScreen.font);
        LevelScreen.titleText = resourceTable.findById(23);
        LevelScreen.subtitleText = resourceTable.findById(24);
        resourceTable.clear();
        
        // Top of a block one digit row plus two font lines tall, centred in 220: digitHeight 16
        // and glyphHeight 12 give (220 - 16 - 24) / 2 = 90. titleX and subtitleX centre each text
        // in 176.
        LevelScreen.textY = (220 - LevelScreen.digitHeight - LevelScreen.font.glyphHeight * 2) / 2;
        LevelScreen.titleX = (176 - LevelScreen.font.measureWidth(LevelScreen.titleText)) / 2;
        LevelScreen.subtitleX = (176 - LevelScreen.font.measureWidth(LevelScreen.subtitleText)) / 2;
        game.drawTitle();
        
        // The key help, using its origin x as its width, ends at x 173 and is centred vertically.
        LevelScreen.statusX = 173 - LevelScreen.hudSprites.getOriginX(4);
        LevelScreen.statusY = (220 - LevelScreen.hudSprites.getOriginY(4)) / 2;
        LevelScreen.frameCounter = 0;
        game.drawTitle();
        // The hint queue starts empty with the timer idle (-2).
        LevelScreen.hintQueue = new int[LevelScreen.hintQueueSize];
        LevelScreen.hintQueueCount = 0;
        LevelScreen.hintDelay = -2;
        LevelScreen.hintLines = null;
        
        LevelScreen.scrollArrow = game.resources.loadImage(15);
        LevelScreen.mapObjectCache = new ResourcePack("mapobjs");
        LevelScreen.viewWidth = 176;
        LevelScreen.viewHeight = 220;
        // Camera lead used by updateCamera: 176 / 3 = 58.
        LevelScreen.cameraSlack = LevelScreen.viewWidth / 3;
        // hudPanel is drawn at y 4, so this value is the panel's bottom edge; together with
        // centredSpriteY it sets how far below the view top updateCamera keeps the player.
        LevelScreen.hudTopOffset = 4 + LevelScreen.hudPanel.getHeight();
        LevelScreen.centredSpriteY = (LevelScreen.viewHeight - Tables.spriteHeights[0]) / 2;
        // Player2 is built with this screen once the fields above are set.
        LevelScreen.player = new Player2(this);
        
        // No map is loaded yet: the level arrays are null and mapLoaded is false, so unload will
        // not call releaseLevel.
        LevelScreen.bgImageRects = null;
        LevelScreen.fgImageRects = null;
        LevelScreen.bgImages = null;
        LevelScreen.fgImages = null;
        LevelScreen.tileMap = null;
        LevelScreen.mapLoaded = false;
        game.drawTitle();
        LevelScreen.hasOverlay = false;
        LevelScreen.overlayTexts = null;
        System.gc();
    }
    
    /**
     * Frees what the constructor and any loaded map hold and nulls the fields, so the constructor
     * must run again before further use. releaseLevel runs first because it clears slotTimers and
     * slotDigits, which are nulled further down.
     */
    public static final void unload() {
        if (mapLoaded) {
            LevelScreen.releaseLevel();
        }
        
        Player2.releaseAll();
        LevelScreen.player = null;
        LevelScreen.hintFont.release();
        LevelScreen.hintFont = null;
        LevelScreen.mapTextSet.clear();
        LevelScreen.mapTextSet = null;
        LevelScreen.font.release();
        LevelScreen.font = null;
        LevelScreen.overlayTextSet.clear();
        LevelScreen.overlayTextSet = null;
        
        LevelScreen.mapObjectCache.release();
        LevelScreen.mapObjectCache = null;
        LevelScreen.hudSprites.release();
        LevelScreen.hudSprites = null;
        
        LevelScreen.hintQueue = null;
        LevelScreen.hintLines = null;
        
        LevelScreen.mapFrame = null;
        LevelScreen.scrollArrow = null;
        LevelScreen.hudPanel = null;
        LevelScreen.digitSheet = null;
        LevelScreen.bonusObject = null;
        LevelScreen.specialObject = null;
        LevelScreen.slotDigits = null;
        LevelScreen.slotX = null;
        LevelScreen.slotY = null;
        LevelScreen.slotTimers = null;
        LevelScreen.countdownDigits = null;
        LevelScreen.warningIcon = null;
        LevelScreen.hasOverlay = false;
        LevelScreen.overlayTexts = null;
        LevelScreen.titleText = null;
        LevelScreen.subtitleText = null;
        System.gc();
    }
    
    /**
     * Returns one Image per id within a load, keyed by the id's decimal string. An id that appears
     * several times, or in both picture lists, therefore shares one Image; loadLevel clears the
     * table after the lists are read.
     */
    private static Image loadCachedImage(Hashtable imageCache, ResourcePack resourcePack, int imageId) {
        Image image;
        if (!imageCache.containsKey("" + imageId)) {
            image = resourcePack.loadImage(imageId);
            imageCache.put("" + imageId, image);
        } else {
            image = (Image) imageCache.get("" + imageId);
        }
        return image;
    }
    
    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
    
    /**
     * Returns the tile byte, or 0 (no blocking bits) for any cell outside the map or when an
     * exception occurs, such as with a null tileMap. The byte is sign-extended, but callers only
     * test its low four bits.
     */
    private static int tileAt(int tileX, int tileY) {
        try {
            if (tileX <= -1 || tileX >= mapWidth || tileY <= -1 || tileY >= mapHeight) {
                return 0;
            }
            
            return (tileMap[tileX + tileY * mapWidth]);
        } catch (Exception e) {
            return 0;
        }
    }
    
    // Shortens a move of the given box in one direction (8 up, 4 down, 2 left, 1 right)
    // so that it stops before a tile whose flags block that direction.
    public static final int sweepMove(int x, int y, int width, int height, int direction, int moveDistance, boolean checkWalls) {
        // Wall handlers shrink the distance first, each receiving the value left by the one
        // before. The loop stops at 0, and an exception from a handler keeps the distance reached
        // so far.
        int safeDistance = moveDistance;
        try {
            if (checkWalls && wallCount > 0 && wallHandlers != null) {
                for (int i = 0; i < wallCount; i++) {
                    safeDistance = wallHandlers[i].adjust(x, y, width, height, direction, safeDistance);
                    if (safeDistance == 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        
        // Once a wall handler has blocked the move completely, the tile map is not checked.
        if (safeDistance == 0) {
            return safeDistance;
        }
        
        try {
            // Up: only the tile row holding the box's new top edge is tested, across every column
            // the box spans from x / 22 to (x + width) / 22, skipping columns off the map. A
            // destination row off the map leaves the move unchanged.
            if (direction == 8) {
                int tileY = (y - safeDistance) / 22;
                int tileStart = x / 22;
                int tileEnd = (x + width) / 22;
                if (tileY <= -1 || tileY >= mapHeight) {
                    return safeDistance;
                }
                
                boolean blocked = (tileStart == tileEnd && (tileAt(tileStart, tileY) & 8) != 0);
                if (!blocked) {
                    for (int col = tileStart; col < tileEnd + 1; col++) {
                        if (col > -1 && col < mapWidth && (tileAt(col, tileY) & 8) != 0) {
                            blocked = true;
                            break;
                        }
                    }
                }
                
                if (blocked) {
                    // Distance to the bottom pixel of the blocking row. With y 50 and a move of
                    // 10, tileY is 40 / 22 = 1 and that row ends at 43, so 7 is returned, leaving
                    // the top at 43. A result longer than the request returns the request instead.
                    int distToTile = y - (((tileY + 1) * 22) - 1);
                    if (distToTile > safeDistance) {
                        return safeDistance;
                    }
                    return distToTile;
                }
                return safeDistance;
            }
            
            if (direction == 4) {
                // Down tests the row holding the new bottom edge, y + height + distance, in the
                // same way.
                int tileY = (y + height + safeDistance) / 22;
                int tileStart = x / 22;
                int tileEnd = (x + width) / 22;
                if (tileY <= -1 || tileY >= mapHeight) {
                    return safeDistance;
                }
                
                boolean blocked = (tileStart == tileEnd && (tileAt(tileStart, tileY) & 4) != 0);
                if (!blocked) {
                    for (int col = tileStart; col < tileEnd + 1; col++) {
                        if (col > -1 && col < mapWidth && (tileAt(col, tileY) & 4) != 0) {
                            blocked = true;
                            break;
                        }
                    }
                }
                
                if (blocked) {
                    // Stops one pixel above the blocking row. With y 20, height 20 and a move of
                    // 6, tileY is 46 / 22 = 2 and that row's top is 44, so 44 - 40 - 1 = 3 is
                    // returned, leaving the bottom at 43.
                    int distToTile = (tileY * 22) - (y + height) - 1;
                    if (distToTile > safeDistance) {
                        return safeDistance;
                    }
                    return distToTile;
                }
                return safeDistance;
            }
            
            if (direction == 2) {
                // Left tests the column holding the new left edge, across rows y / 22 to (y +
                // height) / 22.
                int tileX = (x - safeDistance) / 22;
                int tileStart = y / 22;
                int tileEnd = (y + height) / 22;
                if (tileX <= -1 || tileX >= mapWidth) {
                    return safeDistance;
                }
                
                boolean blocked = (tileStart == tileEnd && (tileAt(tileX, tileStart) & 2) != 0);
                if (!blocked) {
                    for (int row = tileStart; row < tileEnd + 1; row++) {
                        if (row > -1 && row < mapHeight && (tileAt(tileX, row) & 2) != 0) {
                            blocked = true;
                            break;
                        }
                    }
                }
                
                if (blocked) {
                    // x % 22 is how far x lies into its own column, so the box stops at that
                    // column's left edge. With x 50 and a move of 8, tileX is 42 / 22 = 1, and 50
                    // % 22 = 6 moves x to 44, just right of column 1. A negative remainder from a
                    // negative x becomes 0.
                    int distToTile = x % 22;
                    if (distToTile < 0) {
                        distToTile = 0;
                    }
                    if (distToTile > safeDistance) {
                        return safeDistance;
                    }
                    return distToTile;
                }
                return safeDistance;
            }
            
            if (direction == 1) {
                // Right tests the column holding the new right edge, x + width + distance.
                int tileX = (x + width + safeDistance) / 22;
                int tileStart = y / 22;
                int tileEnd = (y + height) / 22;
                
                if (tileX <= -1 || tileX >= mapWidth) {
                    return safeDistance;
                }
                
                boolean blocked = (tileStart == tileEnd && (tileAt(tileX, tileStart) & 1) != 0);
                if (!blocked) {
                    for (int row = tileStart; row < tileEnd + 1; row++) {
                        if (row > -1 && row < mapHeight && (tileAt(tileX, row) & 1) != 0) {
                            blocked = true;
                            break;
                        }
                    }
                }
                
                if (blocked) {
                    // Stops one pixel left of the blocking column. With x 30, width 10 and a move
                    // of 8, tileX is 48 / 22 = 2, and 44 - 40 - 1 = 3 leaves the right edge at 43.
                    // Negative results become 0.
                    int distToTile = (tileX * 22) - (x + width) - 1;
                    if (distToTile < 0) {
                        distToTile = 0;
                    }
                    if (distToTile > safeDistance) {
                        return safeDistance;
                    }
                    return distToTile;
                }
                return safeDistance;
            }
        } catch (Exception e) {
        }
        // Any other direction, or an exception in the tile checks, returns the distance left after
        // the wall handlers.
        return safeDistance;
    }
    
    /**
     * Empties the queue, hides the shown hint and puts the hint timer back to idle (-2).
     */
    private static void resetHints() {
        hintQueueCount = 0;
        hintLines = null;
        hintDelay = -2;
    }
    
    /**
     * Appends a hint id unless the queue is full. An idle timer is woken with 0, so the next
     * updateHints shows the hint at once; a running timer is left alone.
     */
    public static final void queueHint(int hintId) {
        if (hintQueueCount < hintQueueSize) {
            hintQueue[hintQueueCount] = hintId;
            hintQueueCount++;
        }
        if (hintDelay == -2) {
            hintDelay = 0;
        }
    }
    
    /**
     * Modal text box. It wraps overlay text overlayId to 168 pixels, draws it each frame over a
     * fresh render of the level, scrolls with up and down when the text is too tall, and returns
     * on fire. A pause also ends the box and sets quitRequested, so runLevel opens the pause menu
     * next.
     */
    public static final void runScrollMenu(int overlayId) {
        int[][] lines = font.splitLines(overlayTextSet.findById(overlayId), 168);
        int lineCount = lines.length;
        int visibleCount = lineCount;
        boolean canScroll = false;
        
        // scrollArrow holds two frames side by side, so half its width is one frame. The arrow is
        // centred at the bottom, 2 pixels above the screen edge.
        int arrowSpriteWidth = scrollArrow.getWidth() / 2;
        int arrowX = (176 - arrowSpriteWidth) / 2;
        int arrowHeight = scrollArrow.getHeight();
        int arrowY = 218 - arrowHeight;
        
        int visibleHeight = lineCount * font.glyphHeight;
        
        // At most 146 pixels of text are shown. With 12-pixel glyphs and 20 lines, 146 / 12 = 12
        // lines (144 pixels) are visible, and 4 pixels of padding make the box 148 tall.
        if (visibleHeight > 146) {
            canScroll = true;
            visibleCount = 146 / font.glyphHeight;
            visibleHeight = visibleCount * font.glyphHeight;
        }
        visibleHeight += 4;
        
        // The box is centred in the space above the fire arrow.
        int boxY = (arrowY - visibleHeight) / 2;
        int scrollOffset = 0;
        int frameTick = 0;
        boolean exit = false;
        
        game.waitForKey(false);
        // render must not flush here, so the box and arrows drawn after it reach the screen in the
        // single flush at the end of the frame.
        LevelScreen.suppressFlush = true;
        while (!exit) {
            int keyState = game.getKeyStates();
            if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {
                exit = true;
            }
            
            if (canScroll) {
                // Moves one line per frame while a key is held, never past the first or the last
                // full window.
                if ((keyState & GameCanvas.UP_PRESSED) != 0 && scrollOffset > 0) {
                    scrollOffset--;
                }
                if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && scrollOffset + visibleCount < lineCount) {
                    scrollOffset++;
                }
            }
            LevelScreen.render();
            LevelScreen.graphics.setClip(0, 0, 176, 220);
            LevelScreen.graphics.setColor(0);
            LevelScreen.graphics.fillRect(2, boxY, 168, visibleHeight);
            LevelScreen.graphics.setColor(10526880);
            LevelScreen.graphics.drawRect(2, boxY, 168, visibleHeight);
            // frameTick runs through 0..19, so the arrow shows frame 0 for 10 frames and frame 1
            // for the next 10. Shifting the image left by one frame width brings the second frame
            // into the clip.
            int arrowFrame = frameTick / 10 % 2;
            LevelScreen.graphics.setClip(arrowX, arrowY, arrowSpriteWidth, arrowHeight);
            LevelScreen.graphics.drawImage(LevelScreen.scrollArrow, arrowX - arrowSpriteWidth * arrowFrame, arrowY, 0);
            
            frameTick = (frameTick + 1) % 20;
            
            
            // Game.arrowsImage holds the up marker, then the down marker, each arrowWidth
            // wide. The offsets pick one of them through the clip.
            int scrollArrowX = (176 - Game.arrowWidth) / 2;
            if (scrollOffset > 0) {
                int arrowYPos = boxY - 2 - Game.arrowHeight;
                LevelScreen.graphics.setClip(scrollArrowX, arrowYPos, Game.arrowWidth, Game.arrowHeight);
                LevelScreen.graphics.drawImage(Game.arrowsImage, scrollArrowX, arrowYPos, 0);
            }
            if (scrollOffset + visibleCount < lineCount) {
                int arrowYPos = boxY + visibleHeight + 2;
                LevelScreen.graphics.setClip(scrollArrowX, arrowYPos, Game.arrowWidth, Game.arrowHeight);
                LevelScreen.graphics.drawImage(Game.arrowsImage, scrollArrowX - Game.arrowWidth, arrowYPos, 0);
            }
            
            // Visible lines are centred one by one, starting 2 pixels inside the box.
            int lineY = boxY + 2;
            for (int i = 0; i < visibleCount; i++) {
                int lineWidth = LevelScreen.font.measureWidth(lines[scrollOffset + i]);
                LevelScreen.font.drawString(LevelScreen.graphics, (176 - lineWidth) / 2, lineY, 0, lines[scrollOffset + i]);
                lineY += LevelScreen.font.glyphHeight;
            }
            game.flushGraphics();
            GameView.pause();
            
            // A pause becomes a pause-menu request for runLevel.
            if (game.paused) {
                LevelScreen.quitRequested = true;
                exit = true;
            }
        }
        LevelScreen.suppressFlush = false;
        
        game.waitForKey(false);
        // Restarts frameTimer's clock from now, after the time spent in this loop.
        LevelScreen.frameTimer.lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Adds the object to the count of each handler list whose bit its getType has, so one object
     * may be counted in several lists. loadLevel's collectHandlers calls must use the same bits,
     * because each array is sized from these counts.
     */
    private static void countHandlerFlags(GameObject gameObject) {
        int objectTypes = gameObject.getType();
        if ((objectTypes & 2) != 0) {
            touchCount++;
        }
        if ((objectTypes & 1) != 0) {
            collisionCount++;
        }
        if ((objectTypes & 128) != 0) {
            spriteCount++;
        }
        if ((objectTypes & 8) != 0) {
            animCount++;
        }
        if ((objectTypes & 4) != 0) {
            hazardCount++;
        }
        if ((objectTypes & 16) != 0) {
            blockCount++;
        }
        if ((objectTypes & 32) != 0) {
            overlayCount++;
        }
        if ((objectTypes & 64) != 0) {
            itemCount++;
        }
        if ((objectTypes & 256) != 0) {
            triggerCount++;
        }
        if ((objectTypes & 512) != 0) {
            wallCount++;
        }
    }
    
    /**
     * Returns the objects whose getType shares a bit with types, in record order, in an array of
     * exactly handlerCount slots, or null when the count is 0; render and the collide methods
     * check for null. An exception is printed and leaves the rest of the array null.
     */
    private static GameObject[] collectHandlers(int types, int handlerCount) {
        int objectCount = objects.length;
        int matchIndex = 0;
        GameObject[] handlers = null;
        
        if (handlerCount > 0) {
            handlers = new GameObject[handlerCount];
            
            try {
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i] != null) {
                        if ((objects[i].getType() & types) != 0) {
                            handlers[matchIndex] = objects[i];
                            matchIndex++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handlers;
    }
    
    /**
     * Loads map mapNumber from /map<mapNumber>.bin, releasing any loaded map first, then resets
     * per-level flags, the player and the camera. The constructor must have run. If reading fails,
     * the exception is printed, mapLoaded stays false, and the steps after the read still run.
     */
    public static final void loadLevel(int mapNumber) {
        LevelScreen.mapId = mapNumber;
        if (LevelScreen.mapLoaded) {
            LevelScreen.releaseLevel();
        }
        
        LevelScreen.cameraMode = 0;
        game.drawTitle();
        
        LevelScreen.hasOverlay = false;
        // Maps 50 to 53 show two texts from table 5 instead of the title and countdown: ids 510
        // and 511 for maps 50 and 51, 530 and 531 for 52, and 520 and 521 for 53.
        if (mapNumber == 50 || mapNumber == 51 || mapNumber == 52 || mapNumber == 53) {
            LevelScreen.hasOverlay = true;
            LevelScreen.overlayTexts = new int[2][];
            LevelScreen.overlayX = new int[2];
            int[] overlayTextIds = new int[2];
            int textId;
            switch (mapNumber) {
                case 50:
                case 51: {
                    overlayTextIds[0] = (textId = 510);
                    overlayTextIds[1] = ++textId;
                    break;
                }
                case 52: {
                    overlayTextIds[0] = (textId = 530);
                    overlayTextIds[1] = ++textId;
                    break;
                }
                case 53: {
                    overlayTextIds[0] = (textId = 520);
                    overlayTextIds[1] = ++textId;
                    break;
                }
            }
            ResourceTable resourceTable = new ResourceTable(game.resources, 5, LevelScreen.font);
            for (int i = 0; i < 2; i++) {
                LevelScreen.overlayTexts[i] = resourceTable.findById(overlayTextIds[i]);
                // Each overlay text is centred in 176 pixels.
                LevelScreen.overlayX[i] = (176 - LevelScreen.font.measureWidth(LevelScreen.overlayTexts[i])) / 2;
            }
            resourceTable.clear();
            game.drawTitle();
        }
        
        DataInputStream level;
        
        level = new DataInputStream(NP.np.getClass().getResourceAsStream("/map" + mapNumber + ".bin"));
        try {
            // File layout read below: one skipped byte, width and height bytes, the background
            // image id (unsigned short), two RGB byte triples, countdown minutes and seconds,
            // pickupCount, width * height tile bytes, then the background and foreground picture
            // lists and the object records.
            level.readUnsignedByte();
            
            LevelScreen.mapWidth = level.readUnsignedByte();
            
            LevelScreen.mapHeight = level.readUnsignedByte();
            
            LevelScreen.backgroundTile = mapObjectCache.loadImage(level.readUnsignedShort());
            LevelScreen.bgTileWidth = LevelScreen.backgroundTile.getWidth();
            LevelScreen.bgTileHeight = LevelScreen.backgroundTile.getHeight();
            
            // The strip is centred vertically: a tile 120 pixels tall gives (220 - 120) / 2 = 50.
            LevelScreen.mapOffsetY = (220 - LevelScreen.backgroundTile.getHeight()) / 2;
            
            // Each colour is red * 65536 + green * 256 + blue; red 1, green 2 and blue 3 give
            // 65536 + 512 + 3 = 66051. The > 0 tests do not change the result, since 0 times
            // anything is 0.
            int bgRed = level.readUnsignedByte();
            if (bgRed > 0) {
                bgRed *= 65536;
            }
            int bgGreen = level.readUnsignedByte();
            if (bgGreen > 0) {
                bgGreen *= 256;
            }
            int bgBlue = level.readUnsignedByte();
            LevelScreen.bgColorTop = (bgRed + bgGreen + bgBlue);
            
            bgRed = level.readUnsignedByte();
            if (bgRed > 0) {
                bgRed *= 65536;
            }
            bgGreen = level.readUnsignedByte();
            if (bgGreen > 0) {
                bgGreen *= 256;
            }
            bgBlue = level.readUnsignedByte();
            LevelScreen.bgColorBottom = (bgRed + bgGreen + bgBlue);
            
            int countdownMinutes = level.readUnsignedByte();
            int countdownSeconds = level.readUnsignedByte();
            // Three separator cells, plus one or two cells each for minutes and seconds. For 5
            // minutes 30 seconds the codes are 5, 14, 13, 14, 3, 0. These six cells are centred at
            // (176 - 6 * digitWidth) / 2, and the two 14s are blank cells on either side of the
            // code-13 glyph.
            int digitCount = 3 + ((countdownMinutes > 9) ? 2 : 1) + ((countdownSeconds > 9) ? 2 : 1);
            LevelScreen.countdownDigits = new int[digitCount];
            LevelScreen.countdownX = (176 - digitCount * LevelScreen.digitWidth) / 2;
            
            int digitIndex = 0;
            if (countdownMinutes > 9) {
                LevelScreen.countdownDigits[digitIndex++] = countdownMinutes / 10;
            }
            LevelScreen.countdownDigits[digitIndex++] = countdownMinutes % 10;
            LevelScreen.countdownDigits[digitIndex++] = 14;
            LevelScreen.countdownDigits[digitIndex++] = 13;
            LevelScreen.countdownDigits[digitIndex++] = 14;
            
            if (countdownSeconds > 9) {
                LevelScreen.countdownDigits[digitIndex++] = countdownSeconds / 10;
            }
            LevelScreen.countdownDigits[digitIndex] = countdownSeconds % 10;
            // The start message lasts 45 frames; render shows the title and countdown while
            // messageTimer is above -1.
            LevelScreen.messageTimer = 45;
            
            LevelScreen.pickupCount = level.readUnsignedByte();
            
            LevelScreen.mapPixelWidth = LevelScreen.mapWidth * 22;
            LevelScreen.mapPixelHeight = LevelScreen.mapHeight * 22;
            
            // Short maps get a fixed negative camera y that centres them; see verticalScrollDir.
            if (LevelScreen.mapPixelHeight < LevelScreen.viewHeight) {
                LevelScreen.verticalScrollDir = -((LevelScreen.viewHeight - LevelScreen.mapPixelHeight) / 2);
            } else {
                LevelScreen.verticalScrollDir = 1;
            }
            game.drawTitle();
            LevelScreen.tileMap = new byte[LevelScreen.mapWidth * LevelScreen.mapHeight];
            // readFully throws if the file ends early, which leaves mapLoaded false.
            level.readFully(LevelScreen.tileMap, 0, LevelScreen.mapWidth * LevelScreen.mapHeight);
            game.drawTitle();
            Hashtable imageCache = new Hashtable();
            
            int mapSpriteIndex;
            // Background pictures: each entry is an image id followed by map x and y as unsigned
            // shorts; width and height come from the image.
            LevelScreen.bgImageCount = level.readUnsignedByte();
            if (LevelScreen.bgImageCount > 0) {
                LevelScreen.bgImageRects = new int[LevelScreen.bgImageCount * 4];
                LevelScreen.bgImages = new Image[LevelScreen.bgImageCount];
                for (mapSpriteIndex = 0; mapSpriteIndex < LevelScreen.bgImageCount; mapSpriteIndex++) {
                    LevelScreen.bgImages[mapSpriteIndex] = loadCachedImage(imageCache, LevelScreen.mapObjectCache, level.readUnsignedShort());
                    LevelScreen.bgImageRects[mapSpriteIndex * 4] = level.readUnsignedShort();
                    LevelScreen.bgImageRects[mapSpriteIndex * 4 + 1] = level.readUnsignedShort();
                    LevelScreen.bgImageRects[mapSpriteIndex * 4 + 2] = LevelScreen.bgImages[mapSpriteIndex].getWidth();
                    LevelScreen.bgImageRects[mapSpriteIndex * 4 + 3] = LevelScreen.bgImages[mapSpriteIndex].getHeight();
                    game.drawTitle();
                }
            }
            
            // Foreground pictures use the same layout and are drawn after the player and the
            // animated objects.
            LevelScreen.fgImageCount = level.readUnsignedByte();
            if (LevelScreen.fgImageCount > 0) {
                LevelScreen.fgImageRects = new int[LevelScreen.fgImageCount * 4];
                LevelScreen.fgImages = new Image[LevelScreen.fgImageCount];
                for (mapSpriteIndex = 0; mapSpriteIndex < LevelScreen.fgImageCount; mapSpriteIndex++) {
                    LevelScreen.fgImages[mapSpriteIndex] = loadCachedImage(imageCache, LevelScreen.mapObjectCache, level.readUnsignedShort());
                    LevelScreen.fgImageRects[mapSpriteIndex * 4] = level.readUnsignedShort();
                    LevelScreen.fgImageRects[mapSpriteIndex * 4 + 1] = level.readUnsignedShort();
                    LevelScreen.fgImageRects[mapSpriteIndex * 4 + 2] = LevelScreen.fgImages[mapSpriteIndex].getWidth();
                    LevelScreen.fgImageRects[mapSpriteIndex * 4 + 3] = LevelScreen.fgImages[mapSpriteIndex].getHeight();
                    game.drawTitle();
                }
            }
            // Clearing the table does not free the images, which the picture arrays still hold.
            imageCache.clear();
            System.gc();
            
            // countHandlerFlags only ever increments, so every count starts from 0 for each map.
            LevelScreen.touchCount = 0;
            LevelScreen.collisionCount = 0;
            LevelScreen.spriteCount = 0;
            LevelScreen.animCount = 0;
            LevelScreen.hazardCount = 0;
            LevelScreen.blockCount = 0;
            LevelScreen.overlayCount = 0;
            LevelScreen.itemCount = 0;
            LevelScreen.triggerCount = 0;
            LevelScreen.wallCount = 0;
            
            int objectCount = level.readUnsignedByte();
            // One slot fewer than the record count, while each record is stored at its own index.
            // The last record must therefore be one that stores nothing, such as the exit marker
            // 254; earlier records of that kind leave null slots.
            LevelScreen.objects = new GameObject[objectCount - 1];
            for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
                // Each record starts with a type byte, and the created object reads its own
                // payload from the stream. A type not listed here reads no payload, so its bytes
                // would be taken as the next record.
                int recordType = level.readUnsignedByte();
                if (recordType == 1) {
                    TimedHazard timedHazard = new TimedHazard();
                    timedHazard.load(level);
                    LevelScreen.objects[objectIndex] = timedHazard;
                    countHandlerFlags(timedHazard);
                } else if (recordType == 11) {
                    Enemies enemies = new Enemies();
                    enemies.load(level);
                    LevelScreen.objects[objectIndex] = enemies;
                    countHandlerFlags(enemies);
                } else if (recordType == 14) {
                    BrickBlock brickBlock = new BrickBlock();
                    brickBlock.load(level);
                    LevelScreen.objects[objectIndex] = brickBlock;
                    countHandlerFlags(brickBlock);
                } else if (recordType == 15) {
                    WalkerEnemies walkerEnemies = new WalkerEnemies();
                    walkerEnemies.load(level);
                    LevelScreen.objects[objectIndex] = walkerEnemies;
                    countHandlerFlags(walkerEnemies);
                } else if (recordType == 25) {
                    TriggerZones triggerZones = new TriggerZones();
                    triggerZones.load(level);
                    LevelScreen.objects[objectIndex] = triggerZones;
                    countHandlerFlags(triggerZones);
                } else if (recordType == 26) {
                    MovingHazard movingHazard = new MovingHazard();
                    movingHazard.load(level);
                    LevelScreen.objects[objectIndex] = movingHazard;
                    countHandlerFlags(movingHazard);
                } else if (recordType == 27) {
                    ChaserEnemies chaserEnemies = new ChaserEnemies();
                    chaserEnemies.load(level);
                    LevelScreen.objects[objectIndex] = chaserEnemies;
                    countHandlerFlags(chaserEnemies);
                } else if (recordType == 28) {
                    AnimatedHazard animatedHazard = new AnimatedHazard();
                    animatedHazard.load(level);
                    LevelScreen.objects[objectIndex] = animatedHazard;
                    countHandlerFlags(animatedHazard);
                } else if (recordType == 29) {
                    DialogTriggers dialogTriggers = new DialogTriggers();
                    dialogTriggers.load(level);
                    LevelScreen.objects[objectIndex] = dialogTriggers;
                    countHandlerFlags(dialogTriggers);
                } else if (recordType == 30) {
                    Monsters monsters = new Monsters();
                    monsters.load(level);
                    LevelScreen.objects[objectIndex] = monsters;
                    countHandlerFlags(monsters);
                } else if (recordType == 31) {
                    EnemyGroup2 enemyGroup2 = new EnemyGroup2();
                    enemyGroup2.load(level);
                    LevelScreen.objects[objectIndex] = enemyGroup2;
                    countHandlerFlags(enemyGroup2);
                } else if (recordType == 32) {
                    EnemyGroup enemyGroup = new EnemyGroup();
                    enemyGroup.load(level);
                    LevelScreen.objects[objectIndex] = enemyGroup;
                    countHandlerFlags(enemyGroup);
                } else if (recordType == 33) {
                    Crawler crawler = new Crawler();
                    crawler.load(level);
                    LevelScreen.objects[objectIndex] = crawler;
                    countHandlerFlags(crawler);
                } else if (recordType == 34) {
                    Pickups pickups = new Pickups();
                    pickups.load(level);
                    LevelScreen.objects[objectIndex] = pickups;
                    countHandlerFlags(pickups);
                } else if (recordType == 36) {
                    Trampoline trampoline = new Trampoline();
                    trampoline.load(level);
                    LevelScreen.objects[objectIndex] = trampoline;
                    countHandlerFlags(trampoline);
                } else if (recordType == 37) {
                    SpikeGroup spikeGroup = new SpikeGroup();
                    spikeGroup.load(level);
                    LevelScreen.objects[objectIndex] = spikeGroup;
                    countHandlerFlags(spikeGroup);
                } else if (recordType == 38) {
                    SlidingEnemies slidingEnemies = new SlidingEnemies();
                    slidingEnemies.load(level);
                    LevelScreen.objects[objectIndex] = slidingEnemies;
                    countHandlerFlags(slidingEnemies);
                } else if (recordType == 40) {
                    SpikeEnemies spikeEnemies = new SpikeEnemies();
                    spikeEnemies.load(level);
                    LevelScreen.objects[objectIndex] = spikeEnemies;
                    countHandlerFlags(spikeEnemies);
                } else if (recordType == 51) {
                    // Type 51 is also kept as bonusObject and type 54 as specialObject. Either one
                    // switches loadLevel to the single-track music set and silences playSound;
                    // specialObject also hides the key help.
                    LevelScreen.bonusObject = new BossShip();
                    LevelScreen.bonusObject.load(level);
                    LevelScreen.objects[objectIndex] = LevelScreen.bonusObject;
                    countHandlerFlags(LevelScreen.bonusObject);
                } else if (recordType == 54) {
                    LevelScreen.specialObject = new Hero();
                    LevelScreen.specialObject.load(level);
                    LevelScreen.objects[objectIndex] = LevelScreen.specialObject;
                    countHandlerFlags(LevelScreen.specialObject);
                } else if (recordType == 254) {
                    // Exit marker record: one skipped byte, then the exit position
                    level.readUnsignedByte();
                    LevelScreen.exitX = level.readUnsignedShort();
                    LevelScreen.exitY = level.readUnsignedShort();
                }
                game.drawTitle();
            }
            // Handler lists are built only after all records are read, because each array is sized
            // from the finished counts.
            LevelScreen.collisionHandlers = collectHandlers(1, LevelScreen.collisionCount);
            LevelScreen.touchHandlers = collectHandlers(2, LevelScreen.touchCount);
            LevelScreen.spriteHandlers = collectHandlers(128, LevelScreen.spriteCount);
            LevelScreen.animHandlers = collectHandlers(8, LevelScreen.animCount);
            LevelScreen.hazardHandlers = collectHandlers(4, LevelScreen.hazardCount);
            LevelScreen.blockHandlers = collectHandlers(16, LevelScreen.blockCount);
            LevelScreen.overlayHandlers = collectHandlers(32, LevelScreen.overlayCount);
            LevelScreen.itemHandlers = collectHandlers(64, LevelScreen.itemCount);
            collectHandlers(256, LevelScreen.triggerCount);
            LevelScreen.wallHandlers = collectHandlers(512, LevelScreen.wallCount);
            
            // flashFrame equal to flashLength means no loss flash is playing on the new map.
            LevelScreen.player.reset();
            LevelScreen.flashFrame = LevelScreen.flashLength;
            game.drawTitle();
            
            LevelScreen.specialMusicIndex = -1;
            LevelScreen.levelMusicIndex = -1;
            // Music ids for the level. A plain level loads 79 to 82 and 75, and levelMusicIndex
            // becomes 4, the index of 75. A level with a special or bonus object loads a single id,
            // 84 or 83 (83 when both are present), and specialMusicIndex becomes 0. runLevel passes
            // the chosen index to Game.loader.play. In attract mode nothing is loaded and both
            // stay -1.
            if (!LevelScreen.attractMode) {
                // resourceCount is 5 for a plain level (four ids plus the music) and 1 when a
                // special or bonus object is present.
                int resourceCount = 0;
                if (LevelScreen.specialObject == null && LevelScreen.bonusObject == null) {
                    resourceCount = 4;
                }
                resourceCount++;
                
                int resourceIndex = 0;
                int[] resourceIds = new int[resourceCount];
                if (LevelScreen.specialObject == null && LevelScreen.bonusObject == null) {
                    resourceIds[resourceIndex++] = 79;
                    resourceIds[resourceIndex++] = 80;
                    resourceIds[resourceIndex++] = 81;
                    resourceIds[resourceIndex++] = 82;
                }
                if (LevelScreen.specialObject == null && LevelScreen.bonusObject == null) {
                    resourceIds[(LevelScreen.levelMusicIndex = resourceCount - 1)] = 75;
                } else {
                    LevelScreen.specialMusicIndex = resourceCount - 1;
                    if (LevelScreen.specialObject != null) {
                        resourceIds[LevelScreen.specialMusicIndex] = 84;
                    }
                    if (LevelScreen.bonusObject != null) {
                        resourceIds[LevelScreen.specialMusicIndex] = 83;
                    }
                }
                Game.loader.loadAll(game.resources, resourceIds);
            }
            LevelScreen.mapLoaded = true;
        } catch (Exception e) {
            // A failed read is only printed; the resets below still run on whatever was loaded.
            e.printStackTrace();
        } finally {
            try {
                level.close();
            } catch (Exception e) {
            }
        }
        
        // Per-level state is reset after every load, successful or not. The score digits are
        // rebuilt from score, which runLevel may have set from the save.
        LevelScreen.quitRequested = false;
        LevelScreen.renderFlags = 3;
        LevelScreen.fireHeld = false;
        LevelScreen.updateScoreDigits();
        
        LevelScreen.pendingAction = -1;
        
        LevelScreen.player.mode = 0;
        LevelScreen.player.frame = 0;
        
        LevelScreen.player.reset();
        LevelScreen.player.pauseTicks = 0;
        
        // Snaps the camera: the first call computes the targets from the reset player, the copy
        // jumps there, and the second call updates bgScrollX from the snapped position.
        LevelScreen.updateCamera();
        LevelScreen.cameraX = LevelScreen.targetCameraX;
        LevelScreen.cameraY = LevelScreen.targetCameraY;
        LevelScreen.updateCamera();
        
        LevelScreen.renderFlags = 3;
    }
    
    /**
     * Frees the current map. It calls Game.loader.releaseAll, clears popups and hints, drops the
     * images and tile data, releases every object and nulls the handler lists. objects must be
     * non-null, as it is after a loadLevel that reached the object records; unload checks
     * mapLoaded before calling this.
     */
    public static final void releaseLevel() {
        Game.loader.releaseAll();
        
        for (int i = 0; i < 10; i++) {
            LevelScreen.slotTimers[i] = -1;
            LevelScreen.slotDigits[i][0] = 0;
            LevelScreen.slotDigits[i][1] = 0;
        }
        
        LevelScreen.resetHints();
        if (LevelScreen.bgImages != null && LevelScreen.bgImages.length > 0) {
            for (int i = 0; i < LevelScreen.bgImages.length; i++) {
                LevelScreen.bgImages[i] = null;
            }
        }
        if (LevelScreen.fgImages != null && LevelScreen.fgImages.length > 0) {
            for (int i = 0; i < LevelScreen.fgImages.length; i++) {
                LevelScreen.fgImages[i] = null;
            }
        }
        LevelScreen.bgImageRects = null;
        LevelScreen.fgImageRects = null;
        LevelScreen.bgImages = null;
        LevelScreen.fgImages = null;
        
        LevelScreen.tileMap = null;
        LevelScreen.backgroundTile = null;
        LevelScreen.mapLoaded = false;
        
        // Each object gets release before its slot is cleared. The handler arrays only share these
        // same objects, so they are just nulled.
        for (int i = 0; i < LevelScreen.objects.length; i++) {
            if (LevelScreen.objects[i] != null) {
                LevelScreen.objects[i].release();
                LevelScreen.objects[i] = null;
            }
        }
        LevelScreen.objects = null;
        LevelScreen.touchHandlers = null;
        LevelScreen.collisionHandlers = null;
        LevelScreen.spriteHandlers = null;
        LevelScreen.animHandlers = null;
        LevelScreen.hazardHandlers = null;
        LevelScreen.blockHandlers = null;
        LevelScreen.overlayHandlers = null;
        LevelScreen.itemHandlers = null;
        LevelScreen.wallHandlers = null;
        LevelScreen.pendingAction = -1;
        LevelScreen.bonusObject = null;
        LevelScreen.specialObject = null;
        LevelScreen.hasOverlay = false;
        if (LevelScreen.overlayTexts != null && LevelScreen.overlayTexts.length > 1) {
            for (int i = 0; i < LevelScreen.overlayTexts.length; i++) {
                LevelScreen.overlayTexts[i] = null;
            }
        }
        LevelScreen.overlayTexts = null;
        
        LevelScreen.overlayX = null;
    }
    
    /**
     * Rebuilds scoreDigits from score, with 14 marking empty cells. Scores above 99 fill cells 0
     * to 3 with thousands, hundreds, code 10 and code 12. Cells 4 to 7 get tens, ones, code 11 and
     * code 12 for any score above 0. 1234 gives 1, 2, 10, 12, 3, 4, 11, 12; 57 gives four blanks
     * then 5, 7, 11, 12; 0 leaves all eight cells blank.
     */
    private static void updateScoreDigits() {
        for (int i = 0; i < LevelScreen.scoreDigitCount; i++) {
            LevelScreen.scoreDigits[i] = 14;
        }
        
        if (LevelScreen.score > 0) {
            int tempScore = LevelScreen.score;
            int lastTwoDigits;
            if ((lastTwoDigits = LevelScreen.score) > 99) {
                LevelScreen.scoreDigits[3] = 12;
                LevelScreen.scoreDigits[2] = 10;
                LevelScreen.scoreDigits[1] = tempScore / 100 % 10;
                LevelScreen.scoreDigits[0] = tempScore / 1000;
                
                lastTwoDigits %= 100;
                // A zero thousands digit, as in 234, becomes blank.
                if (LevelScreen.scoreDigits[0] == 0) {
                    LevelScreen.scoreDigits[0] = 14;
                }
            }
            LevelScreen.scoreDigits[7] = 12;
            LevelScreen.scoreDigits[6] = 11;
            LevelScreen.scoreDigits[5] = lastTwoDigits % 10;
            LevelScreen.scoreDigits[4] = lastTwoDigits / 10;
            // A zero tens digit becomes blank, so a score of 5 shows a blank followed by 5.
            if (LevelScreen.scoreDigits[4] == 0) {
                LevelScreen.scoreDigits[4] = 14;
            }
        }
    }
    
    /**
     * Adds or subtracts points, clamps the score to 0..9999 so it fits the digit cells
     * updateScoreDigits fills, and rebuilds the digits.
     */
    public static final void addScore(int points, boolean addPoints) {
        if (addPoints) {
            LevelScreen.score += points;
        } else {
            LevelScreen.score -= points;
        }
        
        if (LevelScreen.score < 0) {
            LevelScreen.score = 0;
        }
        
        if (LevelScreen.score > 9999) {
            LevelScreen.score = 9999;
        }
        
        LevelScreen.updateScoreDigits();
    }
    
    /**
     * Starts a popup at map position (x, y) showing the last two digits of points, in the first
     * free slot, or in slot 0 when all ten are busy. 25 shows 2 and 5; 150 shows 5 and 0; 7 shows
     * a blank tens cell (code 14) and 7. Each call also starts or extends the score icon's blink
     * by 16 frames.
     */
    public static final void spawnPopup(int x, int y, int points) {
        int slotIndex = 0;
        for (int i = 0; i < 10; i++) {
            if (LevelScreen.slotTimers[i] == -1) {
                slotIndex = i;
                break;
            }
        }
        
        int tens = (points % 100) / 10;
        int ones = points % 10;
        if (tens == 0) {
            tens = 14;
        }
        
        if (tens + ones > 0) {
            LevelScreen.slotTimers[slotIndex] = 20;
            LevelScreen.slotX[slotIndex] = x;
            LevelScreen.slotY[slotIndex] = y;
            LevelScreen.slotDigits[slotIndex][0] = tens;
            LevelScreen.slotDigits[slotIndex][1] = ones;
        }
        
        LevelScreen.blinkTimer += 16;
    }
    
    /**
     * With true, adds one to leftCounter, capped at 9, and returns false only when the counter was
     * already at 9. With false, subtracts one, resets maxLives to 3 and refills livesLeft from it.
     * Returns true in every other case.
     */
    public static final boolean adjustLeftCounter(boolean isExtraLife) {
        if (isExtraLife) {
            LevelScreen.leftCounter++;
            if (LevelScreen.leftCounter > 9) {
                LevelScreen.leftCounter = 9;
                return false;
            }
        } else {
            LevelScreen.leftCounter--;
            LevelScreen.maxLives = 3;
            LevelScreen.livesLeft = LevelScreen.maxLives;
        }
        return true;
    }
    
    /**
     * Takes one life. While any remain, the flash animation plays at the lost icon's HUD position.
     * Below zero, one leftCounter is used up (refilling the lives), and pauseTicks is set to 31 and
     * deathTimer to 20; updateFrame's screenMode 2 branch waits on both.
     */
    public static final void loseLife() {
        LevelScreen.livesLeft--;
        
        if (LevelScreen.livesLeft > -1) {
            // x of the icon just lost, since life icons are drawn from x 36 onward: losing the
            // third icon with a step of 11 gives 36 + 11 * 2 = 58.
            LevelScreen.livesDrawX = 36 + LevelScreen.hudSpriteStep * LevelScreen.livesLeft;
            LevelScreen.flashFrame = 0;
        }
        
        if (LevelScreen.livesLeft < 0) {
            LevelScreen.adjustLeftCounter(false);
            LevelScreen.player.pauseTicks = 31;
            LevelScreen.deathTimer = 20;
            LevelScreen.deathPending = true;
        }
    }
    
    /**
     * Plays sound soundNumber through Game.loader only on plain levels outside the opening scene;
     * on levels with a special or bonus object, loadLevel loads only the music track.
     */
    public static final void playSound(int soundNumber) {
        if (LevelScreen.specialObject == null && LevelScreen.bonusObject == null && !LevelScreen.attractMode) {
            Game.loader.play(soundNumber, 1, NP.np.sound);
        }
    }
    
    /**
     * Draws each picture whose rectangle overlaps the 176 by 220 view, converting map coordinates
     * to screen coordinates by subtracting the camera position.
     */
    public static final void drawSpriteSet(int spriteCount, int[] spriteRects, Image[] spriteImages) {
        int spriteIndex;
        int screenX;
        int screenY;
        int spriteWidth;
        int spriteHeight;
        for (spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            screenX = spriteRects[spriteIndex * 4] - LevelScreen.cameraX;
            screenY = spriteRects[spriteIndex * 4 + 1] - LevelScreen.cameraY;
            spriteWidth = spriteRects[spriteIndex * 4 + 2];
            spriteHeight = spriteRects[spriteIndex * 4 + 3];
            if (screenX < 176) {
                if (0 < screenX + spriteWidth) {
                    if (screenY < 220) {
                        if (0 < screenY + spriteHeight) {
                            LevelScreen.graphics.drawImage(spriteImages[spriteIndex], screenX, screenY, 0);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws one frame in layers, each covering the ones before: background colours and strip,
     * background pictures, sprite handlers, the player, the exit marker, animated objects,
     * foreground pictures, overlay handlers and popups, then the HUD, hint box, key help and any
     * message. Flushes unless suppressFlush is set.
     */
    public static final void render() {
        LevelScreen.graphics.setClip(0, 0, 176, 220);
        
        if ((LevelScreen.renderFlags & 1) != 0) {
            if (LevelScreen.mapOffsetY > 0) {
                LevelScreen.graphics.setColor(LevelScreen.bgColorTop);
                LevelScreen.graphics.fillRect(0, 0, 176, LevelScreen.mapOffsetY);
            }
            
            // bgScrollX can be positive when a shake pushes cameraX below 0, so the first tile
            // then starts one width further left to cover x 0.
            int tileX = LevelScreen.bgScrollX;
            if (tileX > 0) {
                tileX -= LevelScreen.bgTileWidth;
            }
            while (tileX < 176) {
                LevelScreen.graphics.drawImage(LevelScreen.backgroundTile, tileX, LevelScreen.mapOffsetY, 0);
                tileX += LevelScreen.bgTileWidth;
            }
            
            // The bottom colour fills whatever lies below the strip.
            if (220 - LevelScreen.mapOffsetY - LevelScreen.bgTileHeight > 0) {
                LevelScreen.graphics.setColor(LevelScreen.bgColorBottom);
                LevelScreen.graphics.fillRect(0, LevelScreen.mapOffsetY + LevelScreen.bgTileHeight, 176, 220 - LevelScreen.mapOffsetY - LevelScreen.bgTileHeight);
            }
            
            LevelScreen.drawSpriteSet(LevelScreen.bgImageCount, LevelScreen.bgImageRects, LevelScreen.bgImages);
            
            if (LevelScreen.spriteHandlers != null && LevelScreen.spriteHandlers.length > 0) {
                for (int i = 0; i < LevelScreen.spriteCount; i++) {
                    LevelScreen.spriteHandlers[i].drawFinished();
                }
            }
        } else {
            LevelScreen.graphics.setColor(0);
            LevelScreen.graphics.fillRect(0, 0, 176, 220);
        }
        
        if ((LevelScreen.renderFlags & 2) != 0) {
            LevelScreen.player.draw();
        }
        
        if ((LevelScreen.renderFlags & 1) != 0) {
            // The exit marker is drawn only when its box overlaps the view.
            if (!LevelScreen.attractMode && LevelScreen.exitX < LevelScreen.cameraX + LevelScreen.viewWidth && LevelScreen.cameraX < LevelScreen.exitX + LevelScreen.exitWidth && LevelScreen.exitY < LevelScreen.cameraY + LevelScreen.viewHeight && LevelScreen.cameraY < LevelScreen.exitY + LevelScreen.exitHeight) {
                LevelScreen.hudSprites.drawFrame(LevelScreen.graphics, 0, 0, 0, LevelScreen.exitX - LevelScreen.cameraX, LevelScreen.exitY - LevelScreen.cameraY);
            }
            
            if (LevelScreen.animHandlers != null && LevelScreen.animHandlers.length > 0) {
                for (int i = 0; i < LevelScreen.animCount; i++) {
                    LevelScreen.animHandlers[i].draw();
                }
            }
            
            LevelScreen.graphics.setClip(0, 0, 176, 220);
            
            LevelScreen.drawSpriteSet(LevelScreen.fgImageCount, LevelScreen.fgImageRects, LevelScreen.fgImages);
            
            if (LevelScreen.overlayHandlers != null && LevelScreen.overlayHandlers.length > 0) {
                for (int i = 0; i < LevelScreen.overlayCount; i++) {
                    // Overlay handlers are called from render, so they run only on frames that are
                    // actually drawn.
                    LevelScreen.overlayHandlers[i].drawOverlay();
                }
            }
            
            if (!LevelScreen.attractMode) {
                for (int slotIndex = 0; slotIndex < 10; slotIndex++) {
                    if (LevelScreen.slotTimers[slotIndex] > -1) {
                        int drawX = LevelScreen.slotX[slotIndex] - LevelScreen.cameraX;
                        int drawY = LevelScreen.slotY[slotIndex] - LevelScreen.cameraY;
                        
                        // The tens cell is skipped when blank (14); the ones cell, one digit width
                        // to the right, is drawn for codes below 13.
                        if (LevelScreen.slotDigits[slotIndex][0] < 14) {
                            LevelScreen.graphics.setClip(drawX, drawY, LevelScreen.digitWidth, LevelScreen.digitHeight);
                            LevelScreen.graphics.drawImage(LevelScreen.digitSheet, drawX - LevelScreen.slotDigits[slotIndex][0] * LevelScreen.digitWidth, drawY, 0);
                        }
                        
                        if (LevelScreen.slotDigits[slotIndex][1] < 13) {
                            LevelScreen.graphics.setClip(drawX + LevelScreen.digitWidth, drawY, LevelScreen.digitWidth, LevelScreen.digitHeight);
                            LevelScreen.graphics.drawImage(LevelScreen.digitSheet, drawX + LevelScreen.digitWidth - LevelScreen.slotDigits[slotIndex][1] * LevelScreen.digitWidth, drawY, 0);
                        }
                    }
                }
            }
            
            LevelScreen.graphics.setClip(0, 0, 176, 220);
            LevelScreen.graphics.drawImage(LevelScreen.hudPanel, 0, 4, 0);
            
            // The score is drawn right to left, starting from the cell at 101 + 7 * digitWidth. A
            // drawn code steps one full width left and a blank steps only half, so a short score
            // sits nearer the right. stopX ends as the x of the leftmost drawn cell, or -1 when
            // nothing was drawn.
            int drawX = 101 + (LevelScreen.scoreDigitCount - 1) * LevelScreen.digitWidth;
            int stopX = -1;
            for (int digitIndex = LevelScreen.scoreDigitCount - 1; digitIndex > -1; digitIndex--) {
                if (LevelScreen.scoreDigits[digitIndex] < 14) {
                    LevelScreen.graphics.setClip(drawX, 20, LevelScreen.digitWidth, LevelScreen.digitHeight);
                    LevelScreen.graphics.drawImage(LevelScreen.digitSheet, drawX - LevelScreen.scoreDigits[digitIndex] * LevelScreen.digitWidth, 20, 0);
                    
                    stopX = drawX;
                    drawX -= LevelScreen.digitWidth;
                } else {
                    drawX -= LevelScreen.digitHalfWidth;
                }
            }
            
            // The score icon sits left of the leftmost score cell, offset by HUD sprite 3's origin
            // plus half a digit. It is drawn only when a score is shown and blinkTimer is not in a
            // hidden phase. iconFrame is blinkTick while that is below sprite 2's frame count, and
            // 0 otherwise.
            if (!LevelScreen.attractMode && (LevelScreen.blinkTimer == -1 || (LevelScreen.blinkTimer / 4) % 2 == 0) && stopX > -1) {
                int iconX = stopX - (LevelScreen.hudSprites.getOriginX(3) + LevelScreen.digitHalfWidth);
                int iconFrame = LevelScreen.blinkTick < LevelScreen.hudSprites.getFrameCount(2) ? LevelScreen.blinkTick : 0;
                
                LevelScreen.hudSprites.drawFrame(LevelScreen.graphics, 3, 0, iconFrame, iconX, 16);
            }
            
            if (!LevelScreen.deathPending) {
                drawX = 36;
                
                // One life icon per remaining life, 11 pixels apart, starting at x 36 and y 6.
                for (int i = 0; i < LevelScreen.livesLeft; i++) {
                    LevelScreen.hudSprites.drawFrame(LevelScreen.graphics, 1, 0, 0, drawX, 6);
                    drawX += 11;
                }
            }
            
            // The loss flash plays while flashFrame is below flashLength; updateFrame advances it
            // one frame per frame.
            if (LevelScreen.flashFrame < LevelScreen.flashLength) {
                LevelScreen.hudSprites.drawFrame(LevelScreen.graphics, 2, 0, LevelScreen.flashFrame, LevelScreen.livesDrawX, 6);
            }
            
            // leftCounter and rightCounter each take a single digit cell, at x 46 and x 84.
            LevelScreen.graphics.setClip(46, 20, LevelScreen.digitWidth, LevelScreen.digitHeight);
            LevelScreen.graphics.drawImage(LevelScreen.digitSheet, 46 - LevelScreen.leftCounter * LevelScreen.digitWidth, 20, 0);
            LevelScreen.graphics.setClip(84, 20, LevelScreen.digitWidth, LevelScreen.digitHeight);
            LevelScreen.graphics.drawImage(LevelScreen.digitSheet, 84 - LevelScreen.rightCounter * LevelScreen.digitWidth, 20, 0);
            
            // A shown hint is drawn inside mapFrame at (20, 26), with lines starting at y 40 and
            // spaced one pixel more than the glyph height.
            if (LevelScreen.hintLines != null) {
                LevelScreen.graphics.setClip(0, 0, 176, 220);
                LevelScreen.graphics.drawImage(LevelScreen.mapFrame, 20, 26, 0);
                
                for (int i = 0; i < LevelScreen.hintLineCount; i++) {
                    LevelScreen.hintFont.drawString(LevelScreen.graphics, 25, 40 + i * (LevelScreen.hintFont.glyphHeight + 1), 0, LevelScreen.hintLines[i]);
                }
            }
            
            // Idle for over three seconds: show the key help
            if (LevelScreen.frameTimer.lastFrameTime - LevelScreen.lastInputTime > 3000 && !LevelScreen.attractMode && LevelScreen.specialObject == null) {
                LevelScreen.hudSprites.drawFrame(LevelScreen.graphics, 4, 0, 0, LevelScreen.statusX + Tables.waveOffsets[LevelScreen.frameCounter], LevelScreen.statusY);
                
                LevelScreen.graphics.setClip(0, 0, 176, 220);
                LevelScreen.graphics.drawImage(LevelScreen.warningIcon, 2, 218 - LevelScreen.warningIcon.getHeight(), 0);
            }
            
            // Message area: screenMode 1 shows the title, pickupCount and subtitle when there are
            // pickups. Otherwise, while messageTimer runs, maps 50 to 53 show their two overlay
            // texts and all other maps show the title and countdown.
            if (LevelScreen.messageTimer > -1 || LevelScreen.screenMode == 1) {
                if (LevelScreen.screenMode == 1) {
                    if (LevelScreen.pickupCount > 0) {
                        int interval = LevelScreen.font.glyphHeight;
                        // Centres a block of two font lines, the digit row, one gap line and one
                        // more line. With digitHeight 16 and glyphHeight 12, (220 - 16 - 48) / 2 =
                        // 78 for the title, 102 for the digits and 130 for the subtitle.
                        int y1 = 220 - LevelScreen.digitHeight - interval * 4;
                        
                        y1 /= 2;
                        LevelScreen.font.drawString(LevelScreen.graphics, LevelScreen.titleX, y1, 0, LevelScreen.titleText);
                        
                        y1 += interval * 2;
                        
                        // One cell below 10 and two from 10 upward, centred in 176.
                        int digitX = (176 - LevelScreen.digitWidth * (LevelScreen.pickupCount > 9 ? 2 : 1)) / 2;
                        
                        if (LevelScreen.pickupCount > 9) {
                            LevelScreen.graphics.setClip(digitX, y1, LevelScreen.digitWidth, LevelScreen.digitHeight);
                            LevelScreen.graphics.drawImage(LevelScreen.digitSheet, digitX - LevelScreen.digitWidth * (LevelScreen.pickupCount / 10), y1, 0);
                            digitX += LevelScreen.digitWidth;
                        }
                        
                        LevelScreen.graphics.setClip(digitX, y1, LevelScreen.digitWidth, LevelScreen.digitHeight);
                        LevelScreen.graphics.drawImage(LevelScreen.digitSheet, digitX - LevelScreen.digitWidth * (LevelScreen.pickupCount % 10), y1, 0);
                        y1 += LevelScreen.digitHeight + interval;
                        LevelScreen.font.drawString(LevelScreen.graphics, LevelScreen.subtitleX, y1, 0, LevelScreen.subtitleText);
                    }
                } else if (LevelScreen.hasOverlay) {
                    LevelScreen.graphics.setClip(0, 0, 176, 220);
                    LevelScreen.font.drawString(LevelScreen.graphics, LevelScreen.overlayX[0], LevelScreen.textY, 0, LevelScreen.overlayTexts[0]);
                    LevelScreen.font.drawString(LevelScreen.graphics, LevelScreen.overlayX[1], LevelScreen.textY + LevelScreen.digitHeight * 2, 0, LevelScreen.overlayTexts[1]);
                } else {
                    LevelScreen.font.drawString(LevelScreen.graphics, LevelScreen.titleX, LevelScreen.textY, 0, LevelScreen.titleText);
                    int length = LevelScreen.countdownDigits.length;
                    
                    int y1 = LevelScreen.textY + LevelScreen.digitHeight * 2;
                    int digitIndex;
                    for (digitIndex = 0; digitIndex < length; digitIndex++) {
                        // Blank codes are skipped but still take up their cell, so the separator
                        // stays in place.
                        if (LevelScreen.countdownDigits[digitIndex] < 14) {
                            int cellX = LevelScreen.countdownX + digitIndex * LevelScreen.digitWidth;
                            LevelScreen.graphics.setClip(cellX, y1, LevelScreen.digitWidth, LevelScreen.digitHeight);
                            LevelScreen.graphics.drawImage(LevelScreen.digitSheet, cellX - LevelScreen.countdownDigits[digitIndex] * LevelScreen.digitWidth, y1, 0);
                        }
                    }
                }
            }
        }
        if (!LevelScreen.suppressFlush) {
            game.flushGraphics();
        }
    }
    
    /**
     * Moves the camera one frame toward a target worked out from the static Player2 position and
     * facing, then applies shake and recomputes bgScrollX. Mode 3 returns at once, leaving the
     * camera, shake and bgScrollX to the caller.
     */
    public static final void updateCamera() {
        if (LevelScreen.cameraMode == 3) {
            return;
        }
        
        // Mode 0 leads according to facing: facing 1 puts the player 116 pixels from the left
        // edge, and facing 2 puts the player at 40, so that x + 18 sits at 58. Any other facing
        // keeps the previous target.
        if (LevelScreen.cameraMode == 0) {
            if (Player2.facing == 1) {
                LevelScreen.targetCameraX = Player2.x - LevelScreen.cameraSlack * 2;
            } else if (Player2.facing == 2) {
                LevelScreen.targetCameraX = Player2.x + 18 - LevelScreen.cameraSlack;
            }
        } else if (LevelScreen.cameraMode == 1) {
            LevelScreen.targetCameraX = Player2.x - LevelScreen.cameraSlack * 2;
        } else if (LevelScreen.cameraMode == 2) {
            LevelScreen.targetCameraX = Player2.x - 79;
        }
        
        // This keeps the player centredSpriteY + hudTopOffset pixels below the top of the view.
        LevelScreen.targetCameraY = Player2.y - LevelScreen.centredSpriteY - LevelScreen.hudTopOffset;
        
        // Nothing moves while the camera already sits on both targets.
        if (LevelScreen.cameraX != LevelScreen.targetCameraX || LevelScreen.cameraY != LevelScreen.targetCameraY) {
            // Targets are clamped so that the view stays inside the map horizontally.
            if (LevelScreen.targetCameraX < 0) {
                LevelScreen.targetCameraX = 0;
            } else if (LevelScreen.targetCameraX + LevelScreen.viewWidth > LevelScreen.mapPixelWidth) {
                LevelScreen.targetCameraX = LevelScreen.mapPixelWidth - LevelScreen.viewWidth;
            }
            
            // Horizontal snap: within 3 pixels of the target at the slowest speed, the camera
            // jumps there and stops.
            if (LevelScreen.abs(LevelScreen.targetCameraX - LevelScreen.cameraX) < 3 && LevelScreen.abs(LevelScreen.cameraVelX) == 3) {
                LevelScreen.cameraX = LevelScreen.targetCameraX;
                LevelScreen.cameraVelX = 0;
            }
            
            if (LevelScreen.verticalScrollDir > 0) {
                if (LevelScreen.targetCameraY < 0) {
                    LevelScreen.targetCameraY = 0;
                } else if (LevelScreen.targetCameraY + LevelScreen.viewHeight > LevelScreen.mapPixelHeight) {
                    LevelScreen.targetCameraY = LevelScreen.mapPixelHeight - LevelScreen.viewHeight;
                }
            } else {
                LevelScreen.targetCameraY = LevelScreen.verticalScrollDir;
            }
            
            // Speed changes by 3 per frame, up to 15 either way. The distance is compared with
            // twice the speed, so the camera starts slowing before it arrives. From rest 100
            // pixels behind, the speed goes 3, 6, 9, 12, 15, then drops once the remaining
            // distance falls below 30.
            if (LevelScreen.targetCameraY - LevelScreen.cameraY < LevelScreen.cameraVelY * 2 && LevelScreen.cameraVelY > -15) {
                LevelScreen.cameraVelY -= 3;
                
            } else if (LevelScreen.targetCameraY - LevelScreen.cameraY > LevelScreen.cameraVelY * 2 && LevelScreen.cameraVelY < 15) {
                LevelScreen.cameraVelY += 3;
            }
            
            if (LevelScreen.targetCameraX - LevelScreen.cameraX < LevelScreen.cameraVelX * 2 && LevelScreen.cameraVelX > -15) {
                LevelScreen.cameraVelX -= 3;
            } else if (LevelScreen.targetCameraX - LevelScreen.cameraX > LevelScreen.cameraVelX * 2 && LevelScreen.cameraVelX < 15) {
                LevelScreen.cameraVelX += 3;
            }
            
            // Vertical snap, using the same rule as the horizontal one but checked after the speed
            // update.
            if (LevelScreen.abs(LevelScreen.targetCameraY - LevelScreen.cameraY) < 3 && LevelScreen.abs(LevelScreen.cameraVelY) == 3) {
                LevelScreen.cameraY = LevelScreen.targetCameraY;
                LevelScreen.cameraVelY = 0;
            }
            
            LevelScreen.cameraX += LevelScreen.cameraVelX;
            LevelScreen.cameraY += LevelScreen.cameraVelY;
            
            // The moved camera is clamped again, vertically only on maps taller than the view.
            if (LevelScreen.cameraX < 0) {
                LevelScreen.cameraX = 0;
            } else if (LevelScreen.cameraX + LevelScreen.viewWidth > LevelScreen.mapPixelWidth) {
                LevelScreen.cameraX = LevelScreen.mapPixelWidth - LevelScreen.viewWidth;
            }
            
            if (LevelScreen.verticalScrollDir > 0) {
                if (LevelScreen.cameraY < 0) {
                    LevelScreen.cameraY = 0;
                } else if (LevelScreen.cameraY + LevelScreen.viewHeight > LevelScreen.mapPixelHeight) {
                    LevelScreen.cameraY = LevelScreen.mapPixelHeight - LevelScreen.viewHeight;
                }
            }
        }
        
        int rand;
        // Shake is added after clamping, so it can push the view past the map edge for a frame.
        // Random shake picks a sign per axis from game.nextRandom(4); on short maps the vertical
        // part is always added. Directional shake moves along dirDx and dirDy. The offset shrinks
        // by one per call, so shakeTimer 4 gives offsets of 4, 3, 2 and 1.
        if (LevelScreen.shakeTimer > 0) {
            if (LevelScreen.shakeDirection == -1) {
                rand = game.nextRandom(4);
                if ((rand & 1) == 0) {
                    LevelScreen.cameraX -= LevelScreen.shakeTimer;
                } else {
                    LevelScreen.cameraX += LevelScreen.shakeTimer;
                }
                if ((rand & 2) == 0 && LevelScreen.verticalScrollDir > 0) {
                    LevelScreen.cameraY -= LevelScreen.shakeTimer;
                } else {
                    LevelScreen.cameraY += LevelScreen.shakeTimer;
                }
            } else {
                LevelScreen.cameraX += LevelScreen.dirDx[LevelScreen.shakeDirection] * LevelScreen.shakeTimer;
                LevelScreen.cameraY += LevelScreen.dirDy[LevelScreen.shakeDirection] * LevelScreen.shakeTimer;
            }
            LevelScreen.shakeTimer--;
        }
        
        // The background moves at half the camera speed and is wrapped to within one tile width.
        LevelScreen.bgScrollX = -(LevelScreen.cameraX / 2);
        while (LevelScreen.bgScrollX < -LevelScreen.bgTileWidth) {
            LevelScreen.bgScrollX += LevelScreen.bgTileWidth;
        }
    }
    
    /**
     * Asks each collision handler in turn and returns the first non-zero interact result, or 0
     * when none reacts; record order decides which handler wins.
     */
    public static final int collideFirst(int x, int y, int w, int h, int facing) {
        int collisionResult = 0;
        
        if (LevelScreen.collisionHandlers != null && LevelScreen.collisionHandlers.length > 0) {
            for (int i = 0; i < LevelScreen.collisionCount; i++) {
                collisionResult = LevelScreen.collisionHandlers[i].interact(x, y, w, h, facing);
                if (collisionResult != 0) {
                    break;
                }
            }
        }
        return collisionResult;
    }
    
    /**
     * ORs together the collide results of every touch handler, so all of them run and every
     * reported bit is kept.
     */
    public static final int collideAll(int x, int y, int w, int h, int facing) {
        int collisionResult = 0;
        
        if (LevelScreen.touchHandlers != null && LevelScreen.touchHandlers.length > 0) {
            for (int i = 0; i < LevelScreen.touchCount; i++) {
                collisionResult |= LevelScreen.touchHandlers[i].collide(x, y, w, h);
            }
        }
        return collisionResult;
    }
    
    /**
     * Returns the first non-zero touch result among the block handlers, or 0 when none reports
     * one.
     */
    public static final int collideUntilHit(int x, int y, int w, int h, int facing) {
        int collisionResult = 0;
        
        if (LevelScreen.blockHandlers != null && LevelScreen.blockHandlers.length > 0) {
            for (int i = 0; i < LevelScreen.blockCount; i++) {
                collisionResult = LevelScreen.blockHandlers[i].touch(x, y, w, h, facing);
                if (collisionResult != 0) {
                    break;
                }
            }
        }
        return collisionResult;
    }
    
    /**
     * Steps the hint state once per frame. At -2 it is idle, and a positive delay counts down. At
     * 0, a shown hint is hidden for an 8-frame gap, or else the next queued hint is shown for 30
     * frames and the queue shifts forward, or else the timer goes idle. So queueHint(5) on an idle
     * queue shows hint 5 on the next frame, hides it after 30 more frames, and goes idle after
     * another 8.
     */
    private static void updateHints() {
        if (LevelScreen.hintDelay > -2) {
            if (LevelScreen.hintDelay > 0) {
                LevelScreen.hintDelay--;
                return;
            }
            
            if (LevelScreen.hintLines != null) {
                LevelScreen.hintLines = null;
                LevelScreen.hintDelay = 8;
            } else if (LevelScreen.hintQueueCount > 0) {
                LevelScreen.hintDelay = 30;
                
                // Wrapped to 142 pixels to fit inside mapFrame, where lines start at x 25.
                LevelScreen.hintLines = LevelScreen.hintFont.splitLines(LevelScreen.mapTextSet.findById(LevelScreen.hintQueue[0]), 142);
                LevelScreen.hintLineCount = LevelScreen.hintLines.length;
                LevelScreen.hintQueueCount--;
                if (LevelScreen.hintQueueCount > 0) {
                    for (int i = 0; i < LevelScreen.hintQueueCount; i++) {
                        LevelScreen.hintQueue[i] = LevelScreen.hintQueue[i + 1];
                    }
                }
                
            } else {
                LevelScreen.hintLines = null;
                LevelScreen.hintDelay = -2;
            }
        }
    }
    
    /**
     * Shows full-screen text until fire or keyLeft is pressed. With gameOver, text 42 is shown
     * (runLevel does this after screenMode 3). Otherwise it shows text 41 when leftCounter is
     * below 2, or text 40 with its last character replaced by the count.
     */
    private static void showLivesText(boolean gameOver) {
        // This screen uses its own font and text table 87, and releases both at the end.
        BitmapFont font = new BitmapFont(game.resources, 13, 12);
        ResourceTable resourceTable = new ResourceTable(game.resources, 87, null);
        int[][] menuLines;
        if (gameOver) {
            menuLines = font.splitLines(resourceTable.findById(42), 176);
        } else {
            if (LevelScreen.leftCounter < 2) {
                menuLines = font.splitLines(resourceTable.findById(41), 176);
            } else {
                int[] menuLineText = resourceTable.findById(40);
                // 48 is the character code of '0', so leftCounter 3 writes '3' into the last
                // character. adjustLeftCounter caps leftCounter at 9, so one character is enough.
                menuLineText[menuLineText.length - 1] = 48 + LevelScreen.leftCounter;
                
                menuLines = font.splitLines(menuLineText, 176);
            }
        }
        
        int lineCount = menuLines.length;
        // Label text 2 is drawn in the bottom-left corner.
        int[] leftKeyLabelIndexes = font.toGlyphIndexes(resourceTable.findById(2));
        
        // The lines are centred vertically as a block.
        int startY = (220 - font.glyphHeight * lineCount) / 2;
        
        boolean exitLoop = false;
        game.waitForKey(false);
        while (!exitLoop) {
            int keyState = game.getKeyStates();
            if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {
                exitLoop = true;
            }
            if (game.keyLeft) {
                exitLoop = true;
            }
            
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            int y = startY;
            
            for (int i = 0; i < lineCount; i++) {
                int x = (176 - font.measureWidth(menuLines[i])) / 2;
                font.drawString(graphics, x, y, 0, menuLines[i]);
                y += font.glyphHeight;
            }
            
            font.drawString(graphics, 2, 218 - font.glyphHeight, 0, leftKeyLabelIndexes);
            game.flushGraphics();
            GameView.pause();
        }
        
        font.release();
        resourceTable.clear();
        game.waitForKey(false);
    }
    
    /**
     * Each frame, popups rise 2 pixels and sway by 4 * Tables.circleX[timer % Tables.circleCount].
     * A slot spawned at 20 becomes free after 21 frames, when its timer reaches -1. blinkTimer
     * also counts down to -1.
     */
    private static void updateSlots() {
        int slotIndex;
        for (slotIndex = 0; slotIndex < 10; slotIndex++) {
            if (LevelScreen.slotTimers[slotIndex] > -1) {
                LevelScreen.slotY[slotIndex] -= 2;
                LevelScreen.slotX[slotIndex] += 4 * Tables.circleX[LevelScreen.slotTimers[slotIndex] % Tables.circleCount];
                
                LevelScreen.slotTimers[slotIndex]--;
            }
        }
        
        if (LevelScreen.blinkTimer > -1) {
            LevelScreen.blinkTimer--;
        }
    }
    
    /**
     * One game frame, in this order: the player acts, hazard handlers update, the camera follows
     * the new position, and then hints, popups, the score icon blink, the loss flash and the start
     * message advance.
     */
    public static final void updateFrame(int action) {
        // screenMode 2 waits until deathTimer is below 0 and pauseTicks is above 30. Then, with no
        // leftCounter left, it sets screenMode 3, which ends runLevel's loop. Otherwise it
        // respawns the player, snaps the camera and shows the select text.
        if (LevelScreen.screenMode == 2) {
            LevelScreen.deathTimer--;
            
            if (LevelScreen.deathTimer < 0 && LevelScreen.player.pauseTicks > 30) {
                if (LevelScreen.leftCounter < 1) {
                    LevelScreen.screenMode = 3;
                    return;
                }
                
                LevelScreen.screenMode = 0;
                
                // pendingAction 0 makes the bonus object restart its chase on respawn.
                if (LevelScreen.pendingAction == 0 && LevelScreen.bonusObject != null) {
                    LevelScreen.bonusObject.restartChase();
                }
                
                LevelScreen.pendingAction = -1;
                LevelScreen.player.mode = 0;
                LevelScreen.player.frame = 0;
                
                // The same reset and camera snap as at the end of loadLevel.
                LevelScreen.player.reset();
                LevelScreen.player.pauseTicks = 0;
                
                LevelScreen.updateCamera();
                LevelScreen.cameraX = LevelScreen.targetCameraX;
                LevelScreen.cameraY = LevelScreen.targetCameraY;
                LevelScreen.updateCamera();
                
                LevelScreen.renderFlags = 3;
                // showLivesText blocks until a key is pressed, so frameTimer.begin then starts a
                // fresh frame.
                LevelScreen.showLivesText(false);
                LevelScreen.frameTimer.begin();
                return;
            }
        }
        
        // During the mode 2 wait the frame still runs from here on, so the player and hazards keep
        // updating.
        LevelScreen.player.update(action);
        
        if (LevelScreen.hazardHandlers != null && LevelScreen.hazardHandlers.length > 0) {
            for (int i = 0; i < LevelScreen.hazardCount; i++) {
                LevelScreen.hazardHandlers[i].update();
            }
        }
        
        LevelScreen.updateCamera();
        
        LevelScreen.updateHints();
        
        LevelScreen.updateSlots();
        
        LevelScreen.blinkTick++;
        if (LevelScreen.blinkTick > 60) {
            LevelScreen.blinkTick = 0;
        }
        
        if (LevelScreen.flashFrame < LevelScreen.flashLength) {
            LevelScreen.flashFrame++;
        }
        
        if (LevelScreen.messageTimer > -1) {
            LevelScreen.messageTimer--;
        }
    }
    
    /**
     * Shows the pause menu. Results 3 and 4 end runLevel's loop through screenMode 5, which saves
     * the game; 4 also sets Game.exit. Result 0 shows the level title and countdown
     * again. Levels with a special or bonus object restart their music with the same call runLevel
     * uses.
     */
    private static void showPauseMenu() {
        // The music stops while the menu is open; only special or bonus levels restart their track
        // afterwards.
        Game.loader.stopCurrent();
        new SelectMenu();
        int menuResult = SelectMenu.runMenu();
        SelectMenu.release();
        if (menuResult == 3 || menuResult == 4) {
            LevelScreen.screenMode = 5;
            Game.exit = (menuResult == 4);
        }
        if (menuResult == 0) {
            LevelScreen.messageTimer = 45;
        }
        if (LevelScreen.specialObject != null || LevelScreen.bonusObject != null) {
            Game.loader.play(LevelScreen.specialMusicIndex, -1, NP.np.sound);
        }
        
        LevelScreen.quitRequested = false;
    }
    
    /**
     * Plays the opening scene on map 39 in attract mode. A step counter walks through 21 timed
     * steps that switch captions, draw modes and player actions, until the last step ends or
     * keyLeft skips the scene. The scene loads its own images and sprite sets, and at the end
     * frees them along with the map and the loader.
     */
    private static void runOpeningScene() {
        LevelScreen.attractMode = true;
        LevelScreen.suppressFlush = true;
        
        LevelScreen.cameraMode = 0;
        Game.loader.releaseAll();
        
        System.gc();
        Game.loader.load(game.resources, 6);
        Image birdBottum = game.resources.loadImage(16);
        SpriteSet childBirdBody = new SpriteSet(game.resources, 51, 50);
        SpriteSet childBirdHead = new SpriteSet(game.resources, 48, 47);
        SpriteSet childBirdFeet = new SpriteSet(game.resources, 44, 43);
        SpriteSet childBirdButt = new SpriteSet(game.resources, 74, 73);
        
        Image boyBelow1 = game.resources.loadImage(88);
        Image boyBelow2 = game.resources.loadImage(89);
        Image boyBelow3 = game.resources.loadImage(90);
        Image boyBelow4 = game.resources.loadImage(91);
        Image[] boyBelow = new Image[4];
        boyBelow[0] = boyBelow1;
        boyBelow[1] = boyBelow2;
        boyBelow[2] = boyBelow3;
        boyBelow[3] = boyBelow4;
        
        Image pleaseLove = game.resources.loadImage(92);
        Image endingImage = game.resources.loadImage(2);
        Image parentBird1 = game.resources.loadImage(93);
        Image parentBird2 = game.resources.loadImage(94);
        Image[] parentBird = new Image[2];
        parentBird[0] = parentBird1;
        parentBird[1] = parentBird2;
        
        // Centred horizontally and within the 125-pixel band between the black bars at the top (50
        // pixels) and the bottom (from y 175).
        int posPleaseLoveX = (176 - pleaseLove.getWidth()) / 2;
        int posPleaseLoveY = 50 + ((125 - pleaseLove.getHeight()) / 2);
        
        // A random picture from boyBelow at a random spot; step 16 replaces it every 8 frames.
        int posFallingX = 44 + game.nextRandom(88);
        int posFallingY = 55 + game.nextRandom(110);
        int fallingTicks = 0;
        int fallingImage = game.nextRandom(4);
        
        int posEndingX = (176 - endingImage.getWidth()) / 2;
        // The final image's top sits at endY - posEndingY, which is centred once endY reaches
        // 220: 220 - posEndingY = (220 - height) / 2.
        int posEndingY = ((220 - endingImage.getHeight()) / 2) + endingImage.getHeight();
        
        // Five horizontal speed lines at random positions, each drawn 80 pixels long.
        int[] speedLineX = new int[5];
        int[] speedLineY = new int[5];
        
        for (int i = 0; i < 5; i++) {
            speedLineX[i] = game.nextRandom(176);
            speedLineY[i] = game.nextRandom(220);
        }
        
        // Animation counters: parentBirdFrame toggles every frame, the feet and head counters run
        // through the six bobOffsets, and the others run through their sprite frame counts. The
        // second counter of each pair starts two steps ahead of the first.
        byte childBodyFrame = 0;
        byte parentBirdFrame = 0;
        byte imageChildBirdFeet1 = 0;
        byte imageChildBirdFeet2 = 2;
        byte imageChildBirdButt1 = 0;
        byte imageChildBirdButt2 = 2;
        
        // dropX is the x of the player sprite in drawMode 2. It starts off-screen at 376 and
        // moves 20 pixels left per frame in step 15.
        int dropX = 376;
        int dropY = 0;
        int endY = 0;
        
        int[] bobOffsets = {0, 1, 2, 3, 2, 1};
        int length = bobOffsets.length;
        
        ResourceTable resourceTable = new ResourceTable(game.resources, 5, null);
        // Captions 0 to 8 are texts 40 to 48 of table 5, wrapped to 172 pixels with font; caption
        // 8 is drawn under the ending image.
        int[][][] captionLines = new int[9][][];
        
        for (int i = 0; i < 9; i++) {
            captionLines[i] = font.splitLines(resourceTable.findById(40 + i), 172);
        }
        
        // y of birdBottum, which is drawn at the bottom left whenever no caption is shown.
        int textEndY = 218 - birdBottum.getHeight();
        
        resourceTable.clear();
        
        // This sets the class field; the loop below tracks its own step in sceneStep.
        LevelScreen.screenMode = 0;
        // attractMode is already set, so loadLevel loads no music; the start message is then
        // switched off.
        LevelScreen.loadLevel(39);
        LevelScreen.messageTimer = -1;
        
        // captionIndex: index into captionLines (-1 for none), drawMode: what is drawn
        int sceneStep = 0;
        int keepFrameCnt = 0;
        int captionIndex = -1;
        int drawMode = 0;
        
        LevelScreen.player.facing = 2;
        LevelScreen.updateCamera();
        
        LevelScreen.cameraX = LevelScreen.targetCameraX;
        LevelScreen.cameraY = LevelScreen.targetCameraY;
        LevelScreen.cameraVelX = 0;
        LevelScreen.cameraVelY = 0;
        
        Game.loader.play(0, 1, NP.np.sound);
        while (sceneStep < 21) {
            // Each pass is one frame between frameTimer.begin and end. keepFrameCnt is bumped
            // before the step checks, so a step tested with > 30 lasts 31 frames.
            LevelScreen.frameTimer.begin();
            
            if (game.keyLeft) {
                sceneStep = 21;
            }
            keepFrameCnt++;
            if (sceneStep == 0) {
                if (keepFrameCnt > 30) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = 0;
                }
            } else if (sceneStep == 1) {
                if (keepFrameCnt == 40) {
                    captionIndex = -1;
                }
                if (keepFrameCnt > 45) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = 1;
                }
            } else if (sceneStep == 2) {
                if (keepFrameCnt > 30) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    // Action 16 is the value runLevel sends for fire.
                    updateFrame(16);
                }
            } else if (sceneStep == 3) {
                if (keepFrameCnt == 5) {
                    captionIndex = -1;
                }
                if (keepFrameCnt > 15) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = 2;
                }
            } else if (sceneStep == 4) {
                if (keepFrameCnt == 40) {
                    captionIndex = -1;
                }
                if (keepFrameCnt > 45) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = 3;
                }
            } else if (sceneStep == 5) {
                if (keepFrameCnt == 40) {
                    captionIndex = -1;
                }
                if (keepFrameCnt > 45) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 1;
                    captionIndex = -1;
                }
            } else if (sceneStep == 6) {
                if (keepFrameCnt > 30) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 0;
                }
            } else if (sceneStep == 7) {
                if (keepFrameCnt > 7) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = 4;
                }
            } else if (sceneStep == 8) {
                if (keepFrameCnt > 5) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    // Action 2 is the value runLevel sends for left.
                    LevelScreen.updateFrame(2);
                }
            } else if (sceneStep == 9) {
                if (keepFrameCnt > 20) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 1;
                }
            } else if (sceneStep == 10) {
                if (keepFrameCnt > 15) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 0;
                    captionIndex = -1;
                }
            } else if (sceneStep == 11) {
                if (keepFrameCnt > 7) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = 5;
                }
            } else if (sceneStep == 12) {
                if (keepFrameCnt > 15) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    captionIndex = -1;
                    drawMode = 1;
                }
            } else if (sceneStep == 13) {
                if (keepFrameCnt > 15) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 0;
                    captionIndex = 6;
                }
            } else if (sceneStep == 14) {
                if (keepFrameCnt > 15) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 2;
                    // dropY is the screen y at which drawMode 2 draws the player
                    // sprite.
                    dropY = Player2.y - LevelScreen.cameraY - (Player2.animations[0].getOriginY(0) - 49) / 2;
                }
            } else if (sceneStep == 15) {
                dropX -= 20;
                // Starting from 376 in steps of 20, this step ends after 16 frames, at dropX =
                // 56.
                if (dropX + 18 < 79) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 3;
                    captionIndex = -1;
                    // renderFlags 1 draws the level without the player.
                    LevelScreen.renderFlags = 1;
                }
            } else if (sceneStep == 16) {
                if (++fallingTicks > 7) {
                    fallingImage = game.nextRandom(4);
                    posFallingX = 44 + game.nextRandom(88);
                    posFallingY = 50 + game.nextRandom(125 - boyBelow[fallingImage].getHeight());
                    fallingTicks = 0;
                }
                // The shake is renewed every frame, so it stays at 4 for the whole step.
                LevelScreen.shakeTimer = 4;
                LevelScreen.updateCamera();
                if (keepFrameCnt > 45) {
                    sceneStep++;
                    keepFrameCnt = 0;
                    drawMode = 0;
                    LevelScreen.renderFlags = 3;
                    
                    
                    LevelScreen.player.beginBurst();
                    captionIndex = 7;
                    // Camera mode 2 keeps the player at x 79 on screen, and the camera jumps there
                    // at once.
                    LevelScreen.cameraMode = 2;
                    LevelScreen.updateCamera();
                    LevelScreen.cameraX = LevelScreen.targetCameraX;
                }
            } else if (sceneStep == 17) {
                // The player is kept bursting to the right for the whole step.
                if (LevelScreen.player.mode != 5) {
                    LevelScreen.player.facing = 2;
                    LevelScreen.player.beginBurst();
                }
                if (keepFrameCnt > 30) {
                    sceneStep++;
                    keepFrameCnt = 0;
                }
            } else if (sceneStep == 18) {
                if (keepFrameCnt > 15) {
                    sceneStep++;
                    // Mode 3 freezes updateCamera, so it cannot undo the scroll in the next step.
                    LevelScreen.cameraMode = 3;
                    endY = 0;
                    drawMode = 4;
                }
            } else if (sceneStep == 19) {
                // The fill grows 8 pixels per frame while the level scrolls down with it. After 27
                // frames it reaches 216, and endY is then set to the full 220.
                endY += 8;
                LevelScreen.cameraY -= 8;
                LevelScreen.mapOffsetY += 8;
                if (endY >= 212) {
                    sceneStep++;
                    endY = 220;
                    keepFrameCnt = 0;
                    drawMode = 5;
                    captionIndex = -1;
                }
            } else if (sceneStep == 20) {
                if (keepFrameCnt > 100) {
                    sceneStep++;
                }
            }
            
            // Speed lines move 50 pixels left per frame and re-enter from the right with a new y
            // once they are fully off screen.
            for (int i = 0; i < 5; i++) {
                speedLineX[i] -= 50;
                if (speedLineX[i] < -80) {
                    speedLineX[i] += 256;
                    speedLineY[i] = game.nextRandom(220);
                }
            }
            
            parentBirdFrame = (byte) (1 - parentBirdFrame);
            childBodyFrame = (byte) ((childBodyFrame + 1) % childBirdBody.getFrameCount(1));
            imageChildBirdFeet1 = (byte) ((imageChildBirdFeet1 + 1) % length);
            imageChildBirdFeet2 = (byte) ((imageChildBirdFeet2 + 1) % length);
            imageChildBirdButt1 = (byte) ((imageChildBirdButt1 + 1) % childBirdButt.getFrameCount(3));
            imageChildBirdButt2 = (byte) ((imageChildBirdButt2 + 1) % childBirdButt.getFrameCount(3));
            
            // Only drawMode 0 steps the level; the other modes leave it frozen.
            if (drawMode == 0) {
                LevelScreen.updateFrame(0);
            }
            
            // Drawing happens only on frames frameTimer allows, while the state above advances
            // every frame.
            if (LevelScreen.frameTimer.isReady()) {
                if (drawMode == 0 || drawMode == 3 || drawMode == 4) {
                    LevelScreen.render();
                }
                
                if (drawMode == 1 || drawMode == 2) {
                    LevelScreen.graphics.setClip(0, 0, 176, 220);
                    LevelScreen.graphics.setColor(3355545);
                    LevelScreen.graphics.fillRect(0, 0, 176, 220);
                    LevelScreen.graphics.setColor(16777215);
                }
                
                
                if (drawMode == 1 || drawMode == 2) {
                    for (int i = 0; i < 5; i++) {
                        LevelScreen.graphics.drawLine(speedLineX[i], speedLineY[i], speedLineX[i] + 80, speedLineY[i]);
                    }
                }
                
                if (drawMode == 2) {
                    Player2.animations[0].drawFrame(LevelScreen.graphics, 0, 0, 0, dropX, dropY);
                }
                
                if (drawMode == 1 || drawMode == 2) {
                    LevelScreen.graphics.setClip(0, 0, 176, 220);
                    LevelScreen.graphics.drawImage(parentBird[parentBirdFrame], 0, 97, 0);
                    
                    childBirdBody.drawFrame(LevelScreen.graphics, 1, 1, childBodyFrame, 79, 111);
                    
                    childBirdFeet.drawFrame(LevelScreen.graphics, 3, 1, imageChildBirdFeet1 % 2, 16 + bobOffsets[imageChildBirdFeet1], 92 - bobOffsets[imageChildBirdFeet1]);
                    childBirdFeet.drawFrame(LevelScreen.graphics, 3, 1, imageChildBirdFeet2 % 2, 69 + bobOffsets[imageChildBirdFeet2], 108 - bobOffsets[imageChildBirdFeet2]);
                    childBirdButt.drawFrame(LevelScreen.graphics, 3, 1, imageChildBirdButt2, -11, 88);
                    childBirdButt.drawFrame(LevelScreen.graphics, 3, 1, imageChildBirdButt1, 11, 96);
                    childBirdHead.drawFrame(LevelScreen.graphics, 0, 1, 0, 69 + bobOffsets[imageChildBirdFeet1], 114 - bobOffsets[imageChildBirdFeet1]);
                    childBirdHead.drawFrame(LevelScreen.graphics, 0, 1, 0, 41 + bobOffsets[imageChildBirdFeet2], 99 + bobOffsets[imageChildBirdFeet2]);
                    
                    LevelScreen.graphics.setClip(0, 0, 176, 220);
                    LevelScreen.graphics.drawImage(parentBird[1 - parentBirdFrame], -3, 104, 0);
                }
                
                if (drawMode == 4 || drawMode == 5) {
                    LevelScreen.graphics.setClip(0, 0, 176, 220);
                    LevelScreen.graphics.setColor(13100007);
                    LevelScreen.graphics.fillRect(0, 0, 176, endY);
                }
                
                if (drawMode == 5) {
                    LevelScreen.graphics.drawImage(endingImage, posEndingX, endY - posEndingY, 0);
                    
                    for (int i = 0; i < captionLines[8].length; i++) {
                        font.drawString(LevelScreen.graphics, (176 - font.measureWidth(captionLines[8][i])) / 2, endY - posEndingY + endingImage.getHeight() + 2 + i * font.glyphHeight, 0, captionLines[8][i]);
                    }
                }
                
                LevelScreen.graphics.setClip(0, 0, 176, 220);
                LevelScreen.graphics.setColor(0);
                
                // Black bars above y 50 and from y 175 down are drawn over every mode; captions go
                // in the bottom bar.
                LevelScreen.graphics.fillRect(0, 0, 176, 50);
                LevelScreen.graphics.fillRect(0, 175, 176, 45);
                
                // Both pictures jitter together by up to 3 pixels each way.
                if (drawMode == 3) {
                    LevelScreen.graphics.setClip(0, 0, 176, 220);
                    int randX = -3 + game.nextRandom(7);
                    int randY = -3 + game.nextRandom(7);
                    
                    LevelScreen.graphics.drawImage(pleaseLove, posPleaseLoveX + randX, posPleaseLoveY + randY, 0);
                    LevelScreen.graphics.drawImage(boyBelow[fallingImage], posFallingX + randX, posFallingY + randY, 0);
                    
                }
                
                if (captionIndex > -1) {
                    int lines = captionLines[captionIndex].length;
                    // The caption block is centred in the 45-pixel bottom bar.
                    int captionY = 175 + (45 - (font.glyphHeight * lines)) / 2;
                    for (int i = 0; i < lines; i++) {
                        font.drawString(LevelScreen.graphics, (176 - font.measureWidth(captionLines[captionIndex][i])) / 2, captionY, 0, captionLines[captionIndex][i]);
                        captionY += font.glyphHeight;
                    }
                } else {
                    LevelScreen.graphics.drawImage(birdBottum, 2, textEndY, 0);
                }
                
                game.flushGraphics();
                
                // While paused, the music stops and the loop sleeps in one-second steps; the frame
                // clock is restarted afterwards.
                if (game.paused) {
                    Game.loader.stopCurrent();
                    while (game.paused) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    }
                    LevelScreen.frameTimer.lastFrameTime = System.currentTimeMillis();
                }
            }
            LevelScreen.frameTimer.end();
        }
        
        // The map is freed before the scene's own images and sprite sets, and the flags are then
        // restored for normal play.
        LevelScreen.releaseLevel();
        
        parentBird[0] = null;
        parentBird[1] = null;
        
        boyBelow[0] = null;
        boyBelow[1] = null;
        boyBelow[2] = null;
        boyBelow[3] = null;
        
        childBirdBody.release();
        childBirdHead.release();
        childBirdFeet.release();
        childBirdButt.release();
        LevelScreen.suppressFlush = false;
        LevelScreen.attractMode = false;
        
        LevelScreen.cameraMode = 0;
        Game.loader.releaseAll();
        
        System.gc();
    }
    
    /**
     * Stores mapId and the counters as the save and writes it to NP.Params.
     */
    private static void saveProgress() {
        Game.SAVE_LEVEL = LevelScreen.rightCounter;
        Game.SAVE_PROGRESS = LevelScreen.mapId;
        Game.SAVE_LIVES = LevelScreen.leftCounter;
        Game.SAVE_LIVE_HEALTH = LevelScreen.maxLives;
        Game.SAVE_LIVE_ENERGY = LevelScreen.livesLeft;
        Game.MAXIMUM_SAVE_PROGRESS = LevelScreen.score;
        
        Game.saveParams();
    }
    
    /**
     * Entry point for play. With startingLevel 1 it first asks the save and hint questions and may
     * play the opening scene. It then restores the counters from the saved fields, loads the saved
     * map and runs frames until screenMode leaves 0 and 2, finishing with the game-over text, a
     * save or the bonus scene.
     */
    public static final void runLevel(int startingLevel) {
        // The frame timer exists only while this method runs.
        LevelScreen.frameTimer = new FrameTimer(15);
        boolean stopIntro = false;
        if (startingLevel == 1) {
            ResourceTable resourceTable = new ResourceTable(game.resources, 5, null);
            int[] noLabelIndexes = font.toGlyphIndexes(resourceTable.findById(11));
            int[] yesLabelIndexes = font.toGlyphIndexes(resourceTable.findById(12));
            
            // When a save is present and showMenu returns false, runLevel ends at once, before any
            // map is loaded.
            if (Game.SAVE_PROGRESS > 0) {
                int[][] saveQuestionLines = font.splitLines(resourceTable.findById(22), 172);
                stopIntro = !Game2.showMenu(font, saveQuestionLines, noLabelIndexes, yesLabelIndexes);
            }
            
            // The hint question is asked whenever runLevel goes on.
            if (!stopIntro) {
                int[][] hintQuestionLines = font.splitLines(resourceTable.findById(21), 172);
                if (Game2.showMenu(font, hintQuestionLines, noLabelIndexes, yesLabelIndexes)) {
                    NP.np.hints = 1;
                } else {
                    NP.np.hints = 0;
                }
            }
            resourceTable.clear();
            System.gc();
            // The opening scene runs first; then the save fields are reset and written.
            if (!stopIntro) {
                runOpeningScene();
                Game.resetSaveParams();
                Game.saveParams();
            }
        }
        
        if (stopIntro) {
            return;
        }
        
        // The saved fields map onto the counters: SAVE_LIVE_HEALTH to maxLives, SAVE_LIVE_ENERGY
        // to livesLeft, MAXIMUM_SAVE_PROGRESS to score, SAVE_LIVES to leftCounter, SAVE_LEVEL to
        // rightCounter.
        LevelScreen.maxLives = Game.SAVE_LIVE_HEALTH;
        LevelScreen.livesLeft = Game.SAVE_LIVE_ENERGY;
        LevelScreen.score = Game.MAXIMUM_SAVE_PROGRESS;
        LevelScreen.leftCounter = Game.SAVE_LIVES;
        LevelScreen.rightCounter = Game.SAVE_LEVEL;
        LevelScreen.loadLevel(Game.SAVE_PROGRESS);
        // Ten player updates with no action run before the first frame is drawn.
        for (int i = 0; i < 10; i++) {
            LevelScreen.player.update(0);
        }
        LevelScreen.render();
        // Plain levels play track levelMusicIndex with 1, and special or bonus levels play their
        // track with -1, the same pairing used by showPauseMenu and by the reload below.
        if (LevelScreen.specialObject == null && LevelScreen.bonusObject == null) {
            Game.loader.play(LevelScreen.levelMusicIndex, 1, NP.np.sound);
        } else {
            Game.loader.play(LevelScreen.specialMusicIndex, -1, NP.np.sound);
        }
        
        LevelScreen.lastInputTime = System.currentTimeMillis();
        LevelScreen.screenMode = 0;
        do {
            LevelScreen.frameTimer.begin();
            int keyStates = game.getKeyStates();
            int playerAction = 0;
            
            // Only one action is taken per frame, checked in this order: up, down, left, right,
            // fire, key 1, key 3. The star key only sets fireHeld, and only once Game.cheatEnabled is
            // set.
            if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                playerAction += 8;
            } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                playerAction += 4;
            } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                playerAction += 2;
            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                playerAction += 1;
            } else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                playerAction += 16;
            } else if (game.key1) {
                playerAction += 32;
            } else if (game.key3) {
                playerAction += 64;
            } else if (game.keyStar && Game.cheatEnabled) {
                LevelScreen.fireHeld = true;
            }
            
            if (game.keyLeft) {
                LevelScreen.quitRequested = true;
            }
            
            // Holding still while the player is in mode 0 lets the key help appear after 3
            // seconds.
            if (playerAction != 0 || LevelScreen.player.mode != 0) {
                LevelScreen.lastInputTime = LevelScreen.frameTimer.lastFrameTime;
            }
            
            
            LevelScreen.frameCounter = (LevelScreen.frameCounter + 1) % Tables.waveLength;
            
            try {
                // Exceptions from a frame's update are dropped, so the loop keeps running.
                LevelScreen.updateFrame(playerAction);
            } catch (Exception e) {
            }
            
            // render runs only when frameTimer allows, but the update above runs on every pass.
            if (LevelScreen.frameTimer.isReady()) {
                LevelScreen.render();
            }
            
            LevelScreen.frameTimer.end();
            
            // A pause opens the pause menu through quitRequested.
            if (game.paused) {
                LevelScreen.quitRequested = true;
            }
            
            if (LevelScreen.quitRequested) {
                LevelScreen.showPauseMenu();
            }
            
            // screenMode 1 on map 54 ends the loop and leads to the bonus scene. On any other map,
            // when there are pickups, it plays loader resource 77 and waits 2.5 seconds with sound
            // on or 1 second otherwise. It then frees the map, saves, loads mapId again and
            // resumes play.
            if (LevelScreen.screenMode == 1) {
                if (LevelScreen.mapId == 54) {
                    LevelScreen.screenMode = 6;
                } else {
                    
                    if (LevelScreen.pickupCount > 0) {
                        LevelScreen.render();
                        
                        Game.loader.load(game.resources, 77);
                        Game.loader.play(0, 1, NP.np.sound);
                        
                        try {
                            Thread.sleep(NP.np.sound != 0 ? 2500 : 1000);
                        } catch (Exception e) {
                        }
                    }
                    
                    // The map is released before saving, so saveProgress runs with no map loaded;
                    // it reads only mapId and the counters.
                    LevelScreen.releaseLevel();
                    LevelScreen.saveProgress();
                    
                    LevelScreen.loadLevel(LevelScreen.mapId);
                    for (int i = 0; i < 10; i++) {
                        LevelScreen.player.update(0);
                    }
                    LevelScreen.lastInputTime = System.currentTimeMillis();
                    LevelScreen.screenMode = 0;
                    LevelScreen.updateCamera();
                    LevelScreen.cameraX = LevelScreen.targetCameraX;
                    LevelScreen.player.pendingAttack = false;
                    
                    if (LevelScreen.specialObject == null && LevelScreen.bonusObject == null) {
                        Game.loader.play(LevelScreen.levelMusicIndex, 1, NP.np.sound);
                    } else {
                        Game.loader.play(LevelScreen.specialMusicIndex, -1, NP.np.sound);
                    }
                    
                    LevelScreen.render();
                }
            }
            
        } while (LevelScreen.screenMode == 0 || LevelScreen.screenMode == 2);
        
        // After the loop, screenMode 3 shows the game-over text and clears the save, 5 saves, and
        // 6 clears the save and plays BonusScene.
        LevelScreen.releaseLevel();
        if (LevelScreen.screenMode == 3) {
            LevelScreen.showLivesText(true);
            Game.resetSaveParams();
            Game.saveParams();
            Game.hasSave = false;
        } else if (LevelScreen.screenMode == 5) {
            LevelScreen.saveProgress();
        } else if (screenMode == 6) {
            Game.resetSaveParams();
            Game.saveParams();
            Game.hasSave = false;
            
            BonusScene.playScene();
        }
        
        // The frame timer is dropped and the loader emptied before returning.
        LevelScreen.frameTimer = null;
        Game.loader.releaseAll();
    }
}
