/*
 * Builds and runs the menu screens: an optional intro animation, a main menu over an animated
 * background, two scrolling text pages, an options screen, a yes/no dialog and a final text page.
 * The constructor loads every image, font and string into static fields and converts labels to
 * glyph indexes, and releaseResources drops them again, so every other method assumes the
 * constructor has run since the last release. runMainMenu is the entry point: it may play runIntro
 * once, then loops one frame at a time, reading keys, calling tickFrame to advance the animation
 * state and drawMenuFrame to paint it. The sub-screens it opens keep calling tickFrame and
 * drawScene, so the background keeps moving behind them. The flying sprite group is shared state:
 * setPath fills pathX and pathY with 100 points, updateSprites advances pathIndex and each
 * sprite's wobble, and updateSpawn chains legs and pauses between groups.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** 
 * показ всяческих менюшек
 */
 public final class Game2 {
     
     /** 
      * главный canvas
      */
     public static Game mainCanvas;
     
     /** 
      * графический контекстс Canvas'а
      */
     public static Graphics graphics;
     
     /** 
      * основное фоновое изображение
      */
     public static Image backgroundImage;
     
     /** 
      * необходимое для менюшки лого создаётся 1 раз
      */
     public static Image logoImage;
     
     /** 
      * шрифт используемый менюшкой
      */
     public static BitmapFont menuFont;
     
     /** 
      * шрифт используемый менюшкой
      */
     public static BitmapFont textFont;
     
     /**
      * Strings for the six main menu items, built with menuFont; the constructor reads ids 1 to 6
      * from it.
      */
     public static ResourceTable menuTexts;
     
     /** 
      * индекс показываемой части заставки
      */
     public static int phaseIndex;
     
     /** 
      * через сколько времени будет показана следующая часть заставки
      */
     public static int phaseTimer;
     
     /**
      * Phase of the wave passed to drawWavyString for the highlighted entry. tickFrame advances it
      * modulo BitmapFont.WAVE_LENGTH, and a change of selection resets it to 0 so the wave
      * restarts.
      */
     public static int animFrame;
     
     /** 
      * координаты пунктов менюшки
      */
     public static int[] menuX;
     
     /** 
      * координаты пунктов менюшки
      */
     public static int[] menuY;
     
     /** 
      * координаты анимированных элементов заставки
      */
     public static int[] spriteX;
     
     /** 
      * координаты анимированных элементов заставки
      */
     public static int[] spriteY;
     
     /**
      * Number of frames between one-pixel steps of each drifting sprite. It is re-randomised each
      * time that sprite wraps around.
      */
     public static int[] spriteDuration;
     
     /**
      * Countdown to each drifting sprite's next step. It starts at 0, so every sprite moves on the
      * first tickFrame.
      */
     public static int[] spriteTimers;
     
     /**
      * Body text of the page opened from menu entry 3; pageTextB is the text for entry 4.
      */
     public static int[] pageTextA;
     public static int[] pageTextB;
     /**
      * Shown by showTextPage when the menu closes on entry 0 or 1.
      */
     public static int[] endText;
     /**
      * Bottom-corner labels of the options screen and scroll pages, converted to glyph indexes in
      * the constructor.
      */
     public static int[] backLabel;
     public static int[] okLabel;
     /**
      * Answers passed to showMenu: cancelLabel is the right-hand answer that returns false, and
      * confirmLabel is the left-hand answer that returns true.
      */
     public static int[] cancelLabel;
     public static int[] confirmLabel;
     /**
      * Values shown after each options row: onLabel for a stored 1 and offLabel for a stored 0.
      */
     public static int[] onLabel;
     public static int[] offLabel;
     /**
      * Row labels of the options screen, in the order of the sound, replics and hints flags.
      */
     public static int[] soundLabel;
     public static int[] replicsLabel;
     public static int[] hintsLabel;
     /**
      * Main menu strings, indexed by the same number runMainMenu returns.
      */
     public static int[][] menuItems;
     /**
      * optionLabels is the one-line question runIntro asks to set sound. titleLabels is the
      * question asked before entry 5 is accepted.
      */
     public static int[][] optionLabels;
     public static int[][] titleLabels;
     /**
      * Highlighted main menu entry, kept between firstMenuIndex and 5.
      */
     public static int menuSelection = 0;
     /**
      * Frames left before the next flying group spawns. While it is at least 1, drawScene hides
      * the group.
      */
     public static int pauseTimer;
     /**
      * Path legs the current group still has to fly; updateSpawn counts it down.
      */
     public static int legsLeft;
     /**
      * Current point on pathX and pathY. updateSprites moves it on by one, and callers reset it or
      * step it back once it reaches 100.
      */
     public static int pathIndex;
     /**
      * Number of sprites in the flying group. Only slots 0 to activeCount - 1 of the per-sprite
      * arrays below are used, and those arrays hold 3 entries.
      */
     public static int activeCount;
     /**
      * The 100 precomputed points of the current leg, written by setPath. Every sprite of the
      * group shares these points and is drawn at its own offset from them.
      */
     public static int[] pathX;
     public static int[] pathY;
     public static int[] spriteType;
     /**
      * Animation step from 0 to 3. Tables.cycleFrames maps it to an atlas frame, and
      * Tables.swayOffsets maps it to a vertical bob.
      */
     public static int[] spriteFrame;
     /**
      * Facing chosen by updateSprites from the last move: 0 for right and down, 1 for left and up,
      * 2 for left and down, 3 for right and up. Here right and down also cover no movement.
      */
     public static int[] spriteState;
     /**
      * Each sprite's wobble around the shared path point, turned back near plus or minus
      * offsetLimit.
      */
     public static int[] spriteOffsetX;
     public static int[] spriteOffsetY;
     /**
      * Per-call change of that wobble.
      */
     public static int[] spriteVelX;
     public static int[] spriteVelY;
     /**
      * Screen position each sprite had after the previous updateSprites call, used only to pick
      * spriteState.
      */
     public static int[] prevX;
     public static int[] prevY;
     /**
      * Flips between 0 and 1 on each updateSprites call, so flying sprites change frame on every
      * second call.
      */
     public static int animToggle;
     /**
      * Wobble bound in pixels: 10 at construction, 8 in the intro, and 8 plus a random amount for
      * each spawned group.
      */
     public static int offsetLimit;
     /**
      * x of okLabel, right-aligned with a 2-pixel margin; for example, a 30-pixel label gives 174
      * - 30 = 144.
      */
     public static int optionsX;
     /**
      * The MIDlet-Version property as glyph indexes, swapped in for marker lines on the scroll
      * pages.
      */
     public static int[] versionDigits;
     /**
      * Source of every sprite the menus draw. Entry 0 is the phase animation, 1 to 3 the flying
      * group, 4 to 7 the drifting sprites and 8 and 9 the scroll arrows. Entries 1 and 2 also
      * serve as the sequence icons in drawMenuFrame.
      */
     public static SpriteSet spriteAtlasRef;
     /**
      * Created by runMainMenu and reused by the sub-screens it opens, so those screens must run
      * only from inside it.
      */
     public static FrameTimer frameTimerRef;
     /**
      * Lowest selectable entry: 0 when a save exists, otherwise 1. Entries below it are neither
      * drawn nor reachable.
      */
     public static int firstMenuIndex;
     /**
      * How many items of Tables.digits have been matched in a row.
      */
     public static int konamiStep;

    /** 
     * Создаёт все необходимые ресурсы для работы менюшки
     */
    public Game2() {

        // mainCanvas and graphics are set first because the rest of the constructor randomises
        // through mainCanvas.
        mainCanvas = NP.main;
        graphics = mainCanvas.graphics;
        backgroundImage = GameView.loadImage("/extobj.001");

        // Строкти используемые в менюшке
        ResourceTable lang = new ResourceTable(Game.resources, 5, null);
        // Every label is looked up by id in table 5 before lang.clear() below, so any new lookup
        // has to go above that call.
        pageTextA = lang.findById(1);
        pageTextB = lang.findById(2);
        endText = lang.findById(4);
        backLabel = lang.findById(5);
        okLabel = lang.findById(6);
        titleLabels = new int[1][];
        titleLabels[0] = lang.findById(20);
        optionLabels = new int[1][];
        optionLabels[0] = lang.findById(10);
        onLabel = lang.findById(13);
        offLabel = lang.findById(14);
        cancelLabel = lang.findById(11);
        confirmLabel = lang.findById(12);
        soundLabel = lang.findById(30);
        replicsLabel = lang.findById(31);
        hintsLabel = lang.findById(32);
        lang.clear();
        System.gc();

        // Набор спрайтов
        spriteAtlasRef = new SpriteSet(Game.resources, 7, 8);

        // загрузка шрифтов
        menuFont = new BitmapFont(Game.resources, 10, 9);
        System.gc();
        
        // This table is built with menuFont, so it has to follow the menuFont load.
        menuTexts = new ResourceTable(Game.resources, 11, menuFont);
        System.gc();
        
        textFont = new BitmapFont(Game.resources, 13, 12);
        System.gc();
        logoImage = Game.resources.loadImage(2);

        // Conversion to glyph indexes needs textFont, so it must come after textFont is loaded.
        // optionsX uses the converted okLabel.
        backLabel = textFont.toGlyphIndexes(backLabel);
        okLabel = textFont.toGlyphIndexes(okLabel);
        
        optionsX = 174 - textFont.measureWidth(okLabel);
        replicsLabel = textFont.toGlyphIndexes(replicsLabel);
        hintsLabel = textFont.toGlyphIndexes(hintsLabel);
        soundLabel = textFont.toGlyphIndexes(soundLabel);
        
        optionLabels[0] = textFont.toGlyphIndexes(optionLabels[0]);
        cancelLabel = textFont.toGlyphIndexes(cancelLabel);
        confirmLabel = textFont.toGlyphIndexes(confirmLabel);
        offLabel = textFont.toGlyphIndexes(offLabel);
        onLabel = textFont.toGlyphIndexes(onLabel);
        
        titleLabels[0] = textFont.toGlyphIndexes(titleLabels[0]);

        // Each of the four drifting sprites gets a random start x with bound 176, a random y with
        // bound 112, and a step period of 5 plus a random amount.
        spriteY = new int[4];
        spriteX = new int[4];
        spriteDuration = new int[4];
        spriteTimers = new int[4];
        for (int i = 0; i < 4; i++) {
            spriteY[i] = mainCanvas.nextRandom(112);
            spriteX[i] = mainCanvas.nextRandom(176);
            spriteDuration[i] = 5 + mainCanvas.nextRandom(20);
        }

        // The phase animation starts at frame 0 with the delay Tables.delays lists for it.
        phaseIndex = 0;
        phaseTimer = Tables.delays[phaseIndex];

        menuX = new int[6];
        menuY = new int[6];
        menuItems = new int[6][];

        // Items are centred horizontally and stacked 17 pixels apart from y = 60, giving rows at
        // 60, 77, 94, 111, 128 and 145. For example, a 70-pixel item starts at x = (176 - 70) / 2
        // = 53.
        int menuYOffset = 60;
        for (int i = 0; i < 6; i++) {           
            menuItems[i] = menuTexts.findById(i + 1);
            menuX[i] = (176 - menuFont.measureWidth(menuItems[i])) / 2;
            menuY[i] = menuYOffset;
            menuYOffset += 17;
        }

        // The first group appears after 50 updateSpawn calls unless runIntro hands over its sprite
        // first.
        pauseTimer = 50;
        // 100 matches the number of points setPath writes.
        pathX = new int[100];
        pathY = new int[100];
        spriteType = new int[3];
        spriteFrame = new int[3];
        spriteState = new int[3];
        spriteOffsetX = new int[3];
        spriteOffsetY = new int[3];
        spriteVelX = new int[3];
        spriteVelY = new int[3];
        prevX = new int[3];
        prevY = new int[3];
        animToggle = 0;
        offsetLimit = 10;
        animFrame = 0;

        // Each character's position in " 0123456789." selects an entry of Tables.glyphCodes, and
        // the result is then converted like the other labels. For example, "1.2" uses positions 2,
        // 11 and 3.
        String ver = NP.np.getAppProperty("MIDlet-Version");
        versionDigits = new int[ver.length()];
        for (int i = 0; i < versionDigits.length; i++) {
            versionDigits[i] = Tables.glyphCodes[" 0123456789.".indexOf(ver.charAt(i))];
        }

        versionDigits = textFont.toGlyphIndexes(versionDigits);
    }

    /** 
     * Освобождает ресурсы для работы менюшки
     */
    public static final void releaseResources() {
        // Drops everything the constructor created and tells the fonts and the sprite set to
        // release. It must be called only after the constructor, since the loop below walks
        // menuItems. mainCanvas, graphics and frameTimerRef stay set.
        prevY = null;
        prevX = null;
        spriteVelY = null;
        spriteVelX = null;
        spriteOffsetY = null;
        spriteOffsetX = null;
        spriteState = null;
        spriteFrame = null;
        spriteType = null;
        pathX = null;
        pathY = null;
        logoImage = null;
        spriteX = null;
        spriteY = null;
        spriteTimers = null;
        spriteDuration = null;

        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = null;
        }

        menuItems = null;
        menuX = null;
        menuY = null;
        menuTexts = null;
        menuFont.release();
        menuFont = null;
        textFont.release();
        textFont = null;
        spriteAtlasRef.release();
        spriteAtlasRef = null;
        backgroundImage = null;
        backLabel = null;
        okLabel = null;
        pageTextB = null;
        pageTextA = null;
        endText = null;
        optionLabels = null;
        confirmLabel = null;
        cancelLabel = null;
        onLabel = null;
        offLabel = null;
        titleLabels = null;
        soundLabel = null;
        replicsLabel = null;
        hintsLabel = null;
        versionDigits = null;
        System.gc();
    }

    /**
     * Показывает менюшку с вопросом
     * @param font шрифт
     * @param msg сообщение вопрос
     * @param no фраза отрицательного ответа
     * @param yes фраза утвердительного ответа
     */
    public static final boolean showMenu(BitmapFont font, int[][] msg, int[] no, int[] yes) {

        // Draws msg centred on a black screen, with the yes answer at bottom left and the optional
        // no answer at bottom right. It repeats until left (yes) or right (no) is pressed, and a
        // key whose answer is null is ignored. Returns true for yes.
        Game game = NP.main;
        Graphics gfx = game.graphics;

        boolean retVal = false;

        game.waitForKey(false);    

        int noX = 0;
        if (no != null) {
            // Right-aligned with a 2-pixel margin; for example, a 40-pixel answer starts at 176 -
            // 40 - 2 = 134.
            noX = 176 - font.measureWidth(no) - 2;
        }

        int textLines = msg.length;
        // Lines sit glyphHeight + 2 apart and the block is centred vertically; for example,
        // glyphHeight 10 and 2 lines give (220 - 24) / 2 = 98.
        int startY = (220 - (2 + font.glyphHeight) * textLines) / 2;

        boolean finished = false;
        while (!finished) {
            // Keys are checked before drawing, so the frame in which an answer is picked is still
            // drawn once before the loop ends.
            if (game.keyRight && no != null) {
                retVal = false;
                finished = true;
            } else if (game.keyLeft && yes != null) {
                retVal = true;
                finished = true;
            }

            gfx.setClip(0, 0, 176, 220);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 176, 220);
            for (int line = 0; line < textLines; line++) {
                font.drawString(gfx, (176 - font.measureWidth(msg[line])) / 2, startY + line * (font.glyphHeight + 2), 0, msg[line]);
            }

            if (no != null) {
                // Both answers end 2 pixels above the bottom edge.
                font.drawString(gfx, noX, 218 - font.glyphHeight, 0, no);
            }

            font.drawString(gfx, 2, 218 - font.glyphHeight, 0, yes);
            game.flushGraphics();
            GameView.pause();
        }

        game.waitForKey(false);
        return retVal;
    }

    /**
     * вступительный ролик.
     */
    private static void runIntro() {

        // Cleared first so the intro is not replayed. The sound question is asked before any intro
        // frame: yes stores 1 and no stores 0.
        Game.playIntro = false;
        NP.np.sound = (byte) (showMenu(textFont, optionLabels, cancelLabel, confirmLabel) ? 1 : 0);
        Image v = Game.resources.loadImage(3);

        // Both intro images are centred. The sprite's waypoints below are fixed offsets inside
        // them, less half of atlas entry 1's origin.
        int vX = (176 - v.getWidth()) / 2;
        int vY = (220 - v.getHeight()) / 2;
        
        Image e = Game.resources.loadImage(4);

        int eX = (176 - e.getWidth()) / 2;
        int eY = (220 - e.getHeight()) / 2;
        
        // Only sprite 0 flies in the intro, with a tighter wobble than the default of 10.
        offsetLimit = 8;
        activeCount = 1;
        spriteType[0] = mainCanvas.nextRandom(3);
        spriteOffsetX[0] = 0;
        spriteOffsetY[0] = 0;
        spriteVelX[0] = -2 + mainCanvas.nextRandom(2);
        spriteVelY[0] = -2 + mainCanvas.nextRandom(2);

        boolean finished = false;
        // introState runs from 0 to 10 in order. Each state counts down introTime or waits for the
        // path to end, then sets up the next one. FIRE, left or right ends the loop after the
        // current frame.
        int introState = 0;
        int introTime = 5;
        int fade = 0;
        int logoY = 220;
        // Updates run on every pass, but drawing happens only when the timer reports isReady.
        FrameTimer ft = new FrameTimer(20);
        while (true) {
            ft.begin();

            int keyState = mainCanvas.getKeyStates();
            if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || mainCanvas.keyLeft || mainCanvas.keyRight) {
                finished = true;
            }

            if (introState == 0) {
                introTime--;
                // After 5 frames the sprite starts a leg from x = 206, off the right edge, to a
                // point on the first image.
                if (introTime < 1) {

                    introState++;

                    setPath(206, 112 + mainCanvas.nextRandom(78), vX - 2 - spriteAtlasRef.getOriginX(1) / 2, vY + 54 - spriteAtlasRef.getOriginY(1) / 2);
                    pathIndex = 0;
                    // State 1 uses 80 points of this leg, and states 2 and 3 continue along the
                    // same path.
                    introTime = 80;
                }
            } else if (introState == 1) {

                updateSprites();
                introTime--;

                if (introTime < 1) {
                    introState++;
                    introTime = 10;
                }

            } else if (introState == 2) {

                updateSprites();
                // The clear colour rises from 0 by 1250839 per frame for 10 frames, reaching
                // 12508390, while the sprite keeps moving.
                if (fade < 12508390) {
                    fade += 1250839;

                } else {

                    introState++;
                    introTime = 10;
                }

            } else if (introState == 3) {

                updateSprites();
                // updateSprites leaves pathIndex at 100 after the last point, so it is stepped
                // back to 99 to keep the drawing below inside the 100-entry arrays.
                if (pathIndex > 99) {
                    pathIndex--;
                    introState++;
                    introTime = 90;

                    spriteOffsetX[0] = 0;
                    spriteOffsetY[0] = 0;
                    // A downward facing is swapped for the upward one with the same horizontal
                    // direction, so the sprite faces up while it hovers: 0 becomes 3 and 2 becomes
                    // 1.
                    if (spriteState[0] == 0) {
                        spriteState[0] = 3;
                    } else if (spriteState[0] == 2) {
                        spriteState[0] = 1;
                    }
                }
            } else if (introState == 4) {

                introTime--;
                // While hovering, the animation advances only when introTime is 51 to 54, 21 to
                // 24, or 9 down to 0. This gives short flutters between still spells.
                if ((introTime < 55 && introTime > 50) || (introTime < 25 && introTime > 20) || (introTime < 10)) {

                    spriteFrame[0]++;
                    if (spriteFrame[0] > 3) {
                        spriteFrame[0] = 0;
                    }
                }

                if (introTime < 1) {

                    introState++;
                    introTime = 20;

                    // The next leg heads toward (88, 10) but runs for only 20 frames before state
                    // 5 replaces it.
                    setPath(vX - 2 - spriteAtlasRef.getOriginX(1) / 2, vY + 54 - spriteAtlasRef.getOriginY(1) / 2, 88, 10);
                    pathIndex = 0;
                }
            } else if (introState == 5) {

                updateSprites();
                introTime--;

                if (introTime < 1) {

                    introState++;
                    introTime = 10;

                    // Starts from the current point of the unfinished leg, so the turn toward the
                    // second image does not jump.
                    setPath(pathX[pathIndex], pathY[pathIndex], eX + 79 - spriteAtlasRef.getOriginX(1) / 2, eY + 75 - spriteAtlasRef.getOriginY(1) / 2);
                    pathIndex = 0;

                }
            } else if (introState == 6) {

                updateSprites();
                if (pathIndex > 99) {
                    introState++;
                    pathIndex--;
                    introTime = 50;

                    spriteOffsetX[0] = 0;
                    spriteOffsetY[0] = 0;
                    if (spriteState[0] == 0) {
                        spriteState[0] = 3;
                    } else if (spriteState[0] == 2) {
                        spriteState[0] = 1;
                    }
                }
            } else if (introState == 7) {

                introTime--;
                // Flutters on every third frame, at introTime 48, 45, ... 0, which is 17 steps in
                // all.
                if (introTime % 3 == 0) {
                    spriteFrame[0]++;
                    if (spriteFrame[0] > 3) {
                        spriteFrame[0] = 0;
                    }
                }

                if (introTime < 1) {

                    introState++;
                    introTime = 20;
                    // Leaves the second image toward x = -30, off the left edge, at a random
                    // height.
                    setPath(eX + 79 - spriteAtlasRef.getOriginX(1) / 2, eY + 75 - spriteAtlasRef.getOriginY(1) / 2, -30, 112 + mainCanvas.nextRandom(78));
                    pathIndex = 0;
                }
            } else if (introState == 8) {

                updateSprites();
                introTime--;

                // This hands the intro's flying sprite to updateSpawn. pauseTimer is 0 and
                // legsLeft is 2, so after the intro the menu keeps moving it along the same path
                // instead of spawning a new group.
                if (introTime < 1) {
                    introState++;
                    legsLeft = 2;
                    activeCount = 1;
                    pauseTimer = 0;
                }
            } else if (introState == 9) {

                // The sprite flies only up to point 99. If the leg ends while the logo slides in,
                // pauseTimer = 50 makes the menu wait 50 frames before spawning a group.
                if (pathIndex < 99) {
                    updateSprites();
                } else {
                    pauseTimer = 50;
                }
                // The background slides up from y = 220 by 4 per frame and reaches 0 after 55
                // frames.
                logoY -= 4;

                if (logoY < 1) {
                    introState++;
                    introTime = 20;
                    logoY = 0;
                }
            } else if (introState == 10) {

                if (pathIndex < 99) {
                    updateSprites();
                } else {
                    pauseTimer = 50;
                }
                introTime--;
                if (introTime < 1) {
                    finished = true;
                }
            }

            if (ft.isReady()) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(fade);
                graphics.fillRect(0, 0, 176, 220);

                // Each intro image is shown only while the sprite flies to or hovers over it.
                if (introState == 3 || introState == 4) {
                    graphics.drawImage(v, vX, vY, 0);
                }

                if (introState == 6 || introState == 7) {
                    graphics.drawImage(e, eX, eY, 0);
                }

                if (introState == 9 || introState == 10) {
                    graphics.drawImage(backgroundImage, 0, logoY, 0);
                }

                // The sprite is drawn from state 1 on. In the hover states 4 and 7 it is drawn
                // without the vertical sway.
                if (introState > 0) {
                    int x = pathX[pathIndex] + spriteOffsetX[0];
                    int y = pathY[pathIndex] + spriteOffsetY[0];
                    if (introState != 4 && introState != 7) {
                        y += Tables.swayOffsets[spriteFrame[0]];
                    }

                    spriteAtlasRef.drawFrame(graphics, 1, spriteState[0], Tables.cycleFrames[spriteFrame[0]], x, y);
                }
                mainCanvas.flushGraphics();
            }

            ft.end();
            if (finished) {
                break;
            }

        }

        System.gc();
        mainCanvas.waitForKey(false);
    }

    /**
     * устанавливает направление, по которому будет двигаться новлянка
     * @param fromX  в каком месте новлянка будет быть в начальный момент времени
     */
    private static void setPath(int fromX, int fromY, int toX, int toY) {

        // Fills the 100 points by linear interpolation with integer division: point i is from +
        // (to - from) * i / 100. Point 0 is the start and point 99 stops 1% short of the target.
        // For example, from 206 to 100, point 50 is 206 + (-106 * 50) / 100 = 153.
        int xInc, yInc;
        for (int i = 0; i < 100; i++) {
            xInc = ((toX - fromX) * i) / 100;
            yInc = ((toY - fromY) * i / 100);

            pathX[i] = fromX + xInc;
            pathY[i] = fromY + yInc;
        }
    }

    /**
     * Анимирует
     */
    private static void updateSprites() {

        animToggle++;
        if (animToggle > 1) {
            animToggle = 0;
        }

        // All sprites share pathIndex, so they travel together and differ only by their offsets.
        for (int i = 0; i < activeCount; i++) {

            if (animToggle == 0) {
                spriteFrame[i]++;

                if (spriteFrame[i] > 3) {
                    spriteFrame[i] = 0;
                }
            }

            // Each offset wobbles around the shared path point. Once it passes plus or minus
            // offsetLimit, its velocity is turned back toward zero with a new random speed.
            if (spriteOffsetX[i] < -offsetLimit) {
                spriteVelX[i] = 2 + mainCanvas.nextRandom(3);
            } else if (spriteOffsetX[i] > offsetLimit) {
                spriteVelX[i] = -(2 + mainCanvas.nextRandom(3));
            }

            if (spriteOffsetY[i] < -offsetLimit) {
                spriteVelY[i] = 2 + mainCanvas.nextRandom(3);
            } else if (spriteOffsetY[i] > offsetLimit) {
                spriteVelY[i] = -(2 + mainCanvas.nextRandom(3));
            }

            spriteOffsetX[i] += spriteVelX[i];
            spriteOffsetY[i] += spriteVelY[i];
            // Direction is compared with the last drawn position, not the path alone, so wobble by
            // itself can flip the facing.
            boolean goingLeft = prevX[i] > pathX[pathIndex] + spriteOffsetX[i];
            boolean goingUp = prevY[i] > pathY[pathIndex] + spriteOffsetY[i];

            if (!goingLeft && !goingUp) {
                spriteState[i] = 0;

            } else if (goingLeft && !goingUp) {
                spriteState[i] = 2;

            } else if (!goingLeft && goingUp) {
                spriteState[i] = 3;

            } else if (goingLeft && goingUp) {
                spriteState[i] = 1;
            }

            prevX[i] = pathX[pathIndex] + spriteOffsetX[i];
            prevY[i] = pathY[pathIndex] + spriteOffsetY[i];
        }

        // Incremented once per call after every sprite is handled, so callers must deal with the
        // value 100 before drawing.
        pathIndex++;
    }

    /**
     * Runs once per menu frame. It counts down the pause between groups and spawns a new group
     * when the count hits 0; otherwise it flies the current group and starts the next leg at each
     * path end.
     */
    private static void updateSpawn() {

        boolean spawnGroup = false;

        if (pauseTimer > 0) {
            pauseTimer--;
            if (pauseTimer == 0) {
                spawnGroup = true;
            }
        } else {
            updateSprites();

            // legsLeft counts the path legs left. When it reaches 0 the group flies off the left
            // or right edge, at -30 or 206, outside the 176 width. The arrival after that makes it
            // negative and starts a random pause.
            if (pathIndex > 99) {
                // For example, after the intro legsLeft is 2. The first arrival gives 1 and a leg
                // to a random point, the next gives 0 and a leg off screen, and the next gives -1
                // and a pause of 20 plus a random number of frames.
                legsLeft--;

                if (legsLeft < 0) {
                    pauseTimer = 20 + mainCanvas.nextRandom(200);
                } else if (legsLeft < 1) {
                    if (mainCanvas.nextRandom(2) == 0) {
                        // New legs start from point 99, the last one reached, because pathIndex is
                        // 100 here.
                        setPath(pathX[pathIndex - 1], pathY[pathIndex - 1], -30, 112 + mainCanvas.nextRandom(78));
                    } else {
                        setPath(pathX[pathIndex - 1], pathY[pathIndex - 1], 206, 112 + mainCanvas.nextRandom(78));
                    }

                } else {
                    setPath(pathX[pathIndex - 1], pathY[pathIndex - 1], mainCanvas.nextRandom(176), 112 + mainCanvas.nextRandom(78));
                }

                pathIndex = 0;
            }
        }

        if (!spawnGroup) {
            return;
        }

        // A new group flies 3 plus a random number of legs. It starts off screen at x = -30 or 206
        // and enters toward a random point.
        legsLeft = 3 + mainCanvas.nextRandom(5);
        activeCount = 1 + mainCanvas.nextRandom(3); // 1 2 или 3
        pathIndex = 0;
        offsetLimit = 8 + mainCanvas.nextRandom(25);

        if (mainCanvas.nextRandom(2) == 0) {
            setPath(-30, 112 + mainCanvas.nextRandom(78), mainCanvas.nextRandom(176), 112 + mainCanvas.nextRandom(78));
        } else {
            setPath(206, 112 + mainCanvas.nextRandom(78), mainCanvas.nextRandom(176), 112 + mainCanvas.nextRandom(78));
        }

        for (int i = 0; i < activeCount; i++) {

            spriteType[i] = mainCanvas.nextRandom(3);
            // Each sprite starts on a random frame, so the group's wing beats are out of step.
            spriteFrame[i] = mainCanvas.nextRandom(4);
            spriteOffsetX[i] = 0;
            spriteOffsetY[i] = 0;
            spriteVelX[i] = -2 + mainCanvas.nextRandom(2);
            spriteVelY[i] = -2 + mainCanvas.nextRandom(2);
        }

    }

    /**
     * обновить
     */
    private static void tickFrame() {

        // One animation step shared by every menu screen: the flying group, the phase sprite, the
        // drifting sprites and the text wave.
        updateSpawn();

        phaseTimer--;
        // Phases 1 to 3 last Tables.delays[phaseIndex] frames. After phase 3 it returns to 0 and
        // holds for 20 plus a random number of frames instead of Tables.delays[0].
        if (phaseTimer < 1) {

            phaseIndex++;

            if (phaseIndex >= 4) {
                phaseIndex = 0;
                phaseTimer = 20 + mainCanvas.nextRandom(60);
            } else {
                phaseTimer = Tables.delays[phaseIndex];
            }
        }

        for (int i = 0; i < 4; i++) {
            spriteTimers[i]--;
            if (spriteTimers[i] < 1) {

                spriteTimers[i] = spriteDuration[i];
                spriteX[i]++;
                // Past the right edge, a sprite re-enters just off the left edge, shifted left by
                // its atlas origin x, with a new height and period.
                if (spriteX[i] > 176) {
                    spriteX[i] = -spriteAtlasRef.getOriginX(4 + i);
                    spriteY[i] = mainCanvas.nextRandom(112);
                    spriteDuration[i] = 5 + mainCanvas.nextRandom(20);
                }
            }
        }

        animFrame = (animFrame + 1) % BitmapFont.WAVE_LENGTH;
    }

    /**
     * вывести
     */
    private static void drawScene() {

        // Paints the animated background without flushing; callers draw their own text on top and
        // then flush.
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        for (int i = 0; i < 4; i++) {
            spriteAtlasRef.drawFrame(graphics, 4 + i, 0, 0, spriteX[i], spriteY[i]);
        }

        // Frame phaseIndex of atlas entry 0 is drawn at the fixed spot (91, 192).
        spriteAtlasRef.drawFrame(graphics, 0, 0, phaseIndex, 91, 192);
        if (pauseTimer < 1) {

            for (int i = 0; i < activeCount; i++) {
                int x = pathX[pathIndex] + spriteOffsetX[i];
                int y = pathY[pathIndex] + spriteOffsetY[i] + Tables.swayOffsets[spriteFrame[i]];

                // Sprite i uses atlas entry 1 + i with its facing row and cycle frame.
                spriteAtlasRef.drawFrame(graphics, 1 + i, spriteState[i], Tables.cycleFrames[spriteFrame[i]], x, y);
            }
        }
    }

    /**
     * вывести менюшку
     */
    private static void drawMenuFrame() {

        drawScene();

        // Entries below firstMenuIndex are skipped, so without a save entry 0 never appears and
        // the other rows keep their fixed y.
        for (int i = firstMenuIndex; i < 6; i++) {
            if (i == menuSelection) {
                menuFont.drawWavyString(graphics, menuX[i], menuY[i], 0, menuItems[i], animFrame);
            } else {
                menuFont.drawString(graphics, menuX[i], menuY[i], 0, menuItems[i]);
            }
        }

        // The clip is reset to the full screen before the logo is drawn over the items.
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(logoImage, 16, 10, 0);

        // Once Game.cheatEnabled is set, atlas entry 2 is drawn at bottom right. Otherwise, from
        // two matched keys on, one entry 1 icon per matched key is drawn from the bottom left,
        // spaced by that entry's origin x plus 1.
        if (Game.cheatEnabled) {
            spriteAtlasRef.drawFrame(graphics, 2, 0, 0, 174 - spriteAtlasRef.getOriginX(2), 220 - 2 - spriteAtlasRef.getOriginY(2));
        } else if (konamiStep > 1) {
            int iconX = 2;
            int iconY = 220 - 2 - spriteAtlasRef.getOriginY(1);
            for (int i = 0; i < konamiStep; i++) {
                spriteAtlasRef.drawFrame(graphics, 1, 0, 0, iconX, iconY);
                iconX += spriteAtlasRef.getOriginX(1) + 1;
            }
        }

        mainCanvas.flushGraphics();
    }

    /**
     * показать меню прокручиваемое
     * @param title  заголовок
     * @param txtLines текст выводимого сообщения
     * @param centered  true to center each line
     */
    private static void showScrollMenu(int[] title, int[] txtLines, boolean centered) {

        int titleX = (176 - menuFont.measureWidth(title)) / 2;
        int labelY = 218 - textFont.glyphHeight;
        // Text starts below the title: 2 pixels, the title height, then 2 more.
        int startY = 2 + menuFont.glyphHeight + 2;
        // максимальная высота
        int textH = labelY - 2 - startY;
        // For example, a menuFont height of 12 and a textFont height of 10 give labelY 208, startY
        // 16, textH 190 and maxLines 19.
        int maxLines = textH / textFont.glyphHeight;
        boolean scrolling = false;
        // переносим строки с учётом места для скроллбара
        int lines[][] = textFont.splitLines(txtLines, 172);

        // Text that does not fit is rewrapped at 155 pixels to clear the arrows at x = 157. Text
        // that fits is centred vertically instead; for example, 5 lines in 190 pixels move startY
        // down by 70.
        if (lines.length > maxLines) {
            scrolling = true;
            lines = textFont.splitLines(txtLines, 155);
        } else {
            startY += (textH - lines.length * textFont.glyphHeight) / 2;
        }

        // версия
        for (int i = 0; i < lines.length; i++) {
            // A wrapped line whose first three glyphs are index 0 is replaced by the version
            // digits.
            if (lines[i].length > 2 && lines[i][0] == 0 && lines[i][1] == 0 && lines[i][2] == 0) {
                lines[i] = versionDigits;
            }
        }

        int iconArrowUpY = startY;
        int iconArrowDownY = startY + textH - spriteAtlasRef.getOriginY(9);
        iconArrowUpY++;
        iconArrowDownY--;
        final int n = lines.length;
        // Clamped so the draw loop never reads past the last line when the text is shorter than
        // the window.
        if (maxLines > n) {
            maxLines = n;
        }

        int firstLine = 0;
        int lineX[] = new int[n];
        for (int i = 0; i < n; i++) {
            lineX[i] = centered ? (176 - textFont.measureWidth(lines[i])) / 2 : 2;
        }

        boolean finished = false;
        int okLabelX = 174 - textFont.measureWidth(okLabel);

        mainCanvas.waitForKey(false);
        while (!finished) {
            frameTimerRef.begin();

            int keyState = mainCanvas.getKeyStates();
            // There is no comparison with the previous key state here, so a held key scrolls one
            // line per frame.
            if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                if (firstLine > 0) {
                    firstLine--;
                }
            } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                if (firstLine + maxLines < lines.length) {
                    firstLine++;
                }
            } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || mainCanvas.keyRight) {
                finished = true;
            }

            // The background keeps animating while the page is open.
            tickFrame();

            if (frameTimerRef.isReady()) {
                drawScene();
                if (scrolling) {
                    // Each arrow appears only while there is more text in its direction.
                    if (firstLine != 0) {
                        spriteAtlasRef.drawFrame(graphics, 8, 0, 0, 157, iconArrowUpY);
                    }

                    if (firstLine + maxLines < lines.length) {
                        spriteAtlasRef.drawFrame(graphics, 9, 0, 0, 157, iconArrowDownY);
                    }
                }

                int lineY = startY;
                for (int i = 0; i < maxLines; i++) {
                    textFont.drawString(graphics, lineX[i + firstLine], lineY, 0, lines[i + firstLine]);
                    lineY += textFont.glyphHeight;
                }

                menuFont.drawString(graphics, titleX, 2, 0, title);
                textFont.drawString(graphics, okLabelX, 220 - textFont.glyphHeight - 2, 0, okLabel);
                mainCanvas.flushGraphics();
            }

            frameTimerRef.end();
            // While the canvas is paused, the loop idles in GameView.pause until the pause ends.
            if (mainCanvas.paused) {
                do {
                    GameView.pause();
                } while (mainCanvas.paused);
            }
        }

        System.gc();
        mainCanvas.waitForKey(false);
    }

    /** 
     * показать текст по центру экрана
     * @param txtLines  текст выводимого сообщения
     */
    private static void showTextPage(int[] txtLines) {

        // Draws one frame and returns without waiting. The text is wrapped and centred within 172
        // pixels over the still background, without the animated sprites.
        int lines[][] = textFont.splitLines(txtLines, 172);
        int startY = (220 - lines.length * textFont.glyphHeight) / 2;

        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        // показать строки
        for (int i = 0; i < lines.length; i++) {
            textFont.drawString(graphics, (172 - textFont.measureWidth(lines[i])) / 2, startY, 0, lines[i]);
            startY += textFont.glyphHeight;
        }

        mainCanvas.flushGraphics();
    }

    /** 
     * Функция показывает меню со звуком и подсказками
     */
    private static void runOptionsMenu() {

        int[] title = menuItems[2];
        int titlePosX = (176 - menuFont.measureWidth(title)) / 2;
        // Three rows two text lines apart are centred as a six-line block. For example,
        // glyphHeight 10 gives startY = 2 + (220 - 64) / 2 = 80, with rows at 80, 100 and 120.
        int startY = 2 + (220 - textFont.glyphHeight * 6 - 2 - 2) / 2;

        int labels[][] = {soundLabel, replicsLabel, hintsLabel};
        // Edits go to this local copy: left writes it back to NP.np and closes, and right closes
        // without writing.
        byte states[] = new byte[3];
        states[0] = NP.np.sound;
        states[1] = NP.np.replics;
        states[2] = NP.np.hints;

        int[][] options = new int[2][];
        // A stored 0 is shown with offLabel and a 1 with onLabel, so the flags must stay 0 or 1.
        // FIRE flips between them.
        options[0] = offLabel;
        options[1] = onLabel;

        boolean finished = false;
        int selected = 0;
        int oldKeyState = 0;
        mainCanvas.waitForKey(false);

        while (!finished) {
            frameTimerRef.begin();
            int keyState = mainCanvas.getKeyStates();

            // Both keys are checked in the same frame, so if both are down the changes are still
            // written back.
            if (mainCanvas.keyRight) {
                finished = true;

            }
            if (mainCanvas.keyLeft) {
                NP.np.sound = states[0];
                NP.np.replics = states[1];
                NP.np.hints = states[2];

                finished = true;
            }

            // Acting only when the key state changes makes each press move or toggle exactly once.
            // The selection wraps between rows 0 and 2.
            if (oldKeyState != keyState) {
                if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = 2;
                    }
                } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {

                    selected++;
                    if (selected > 2) {
                        selected = 0;
                    }
                } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {
                    states[selected] = (byte) (1 - states[selected]);

                }
            }
            oldKeyState = keyState;

            tickFrame();
            if (frameTimerRef.isReady()) {
                drawScene();

                menuFont.drawString(graphics, titlePosX, 2, 0, title);
                int y = startY;

                for (int i = 0; i < 3; i++) {
                    // The label, a 2-pixel gap and the current value are centred together as one
                    // line.
                    int startX = (176 - textFont.measureWidth(labels[i]) - 2 - textFont.measureWidth(options[states[i]])) / 2;

                    if (selected == i) {
                        textFont.drawWavyString(graphics, startX, y, 0, labels[i], animFrame);
                        textFont.drawWavyString(graphics, startX + textFont.measureWidth(labels[i]) + 2, y, 0, options[states[i]], animFrame);
                    } else {
                        textFont.drawString(graphics, startX, y, 0, labels[i]);
                        textFont.drawString(graphics, startX + textFont.measureWidth(labels[i]) + 2, y, 0, options[states[i]]);
                    }

                    y += textFont.glyphHeight * 2;
                }

                // okLabel sits at bottom right and backLabel at bottom left, each 2 pixels from
                // the bottom.
                textFont.drawString(graphics, optionsX, 220 - textFont.glyphHeight - 2, 0, okLabel);
                textFont.drawString(graphics, 2, 220 - textFont.glyphHeight - 2, 0, backLabel);
                mainCanvas.flushGraphics();
            }

            frameTimerRef.end();

            if (mainCanvas.paused) {
                do {
                    GameView.pause();
                } while (mainCanvas.paused);

            }
        }

        mainCanvas.waitForKey(false);
    }
    
    /** 
     * @return какой пункт выбран
     */
    public static final int runMainMenu() {

        // runIntro clears Game.playIntro, so the intro plays only once.
        if (Game.playIntro) {
            runIntro();
        }

        // With a save, entry 0 is selectable and starts highlighted; without one, entry 1 is
        // first.
        if (Game.hasSave) {
            menuSelection = 0;
        } else {
            menuSelection = 1;
        }

        System.err.println("haveSaveGame = " + Game.hasSave);
        firstMenuIndex = menuSelection;

        frameTimerRef = new FrameTimer(20);

        boolean finished = false;
        int oldKeysState = 0;

        konamiStep = 0;
        do {
            frameTimerRef.begin();
            // keyDown marks a frame whose key matched the sequence, so that key does not also move
            // the menu.
            boolean keyDown = false;

            // lastKey is checked against Tables.digits one key at a time. A wrong key restarts the
            // sequence, and setting lastKey to -1 consumes the key. When the whole sequence
            // matches, Game.cheatEnabled is set and checking stops.
            if (!Game.cheatEnabled && mainCanvas.lastKey != -1) {

                if (mainCanvas.lastKey == Tables.digits[konamiStep]) {
                    keyDown = true;
                    konamiStep++;

                    if (konamiStep > Tables.digits.length - 1) {
                        Game.cheatEnabled = true;
                        konamiStep = 0;
                    }
                } else {
                    konamiStep = 0;
                }

                mainCanvas.lastKey = -1;
            }

            // Navigation is ignored while a sequence is in progress, that is while konamiStep is
            // above 0.
            if (!keyDown && konamiStep == 0) {
                int keyStates = mainCanvas.getKeyStates();
                if (keyStates != oldKeysState) {
                    if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                        menuSelection--;
                        // Moving up from firstMenuIndex wraps to 5, and moving down from 5 wraps
                        // to firstMenuIndex.
                        if (menuSelection < firstMenuIndex) {
                            menuSelection = 5;
                        }

                        animFrame = 0;
                    } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {

                        menuSelection++;
                        if (menuSelection > 5) {
                            menuSelection = firstMenuIndex;
                        }

                        animFrame = 0;
                    } else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {

                        // Entries 2, 3 and 4 open sub-screens and return to the menu. Entry 5 asks
                        // for confirmation, and only a yes ends the menu. Entries 0 and 1 end it
                        // at once.
                        if (menuSelection == 3) {
                            showScrollMenu(menuItems[3], pageTextA, true);

                        } else if (menuSelection == 4) {
                            showScrollMenu(menuItems[4], pageTextB, true);
                        } else if (menuSelection == 2) {
                            runOptionsMenu();
                        } else if (menuSelection == 5 && !showMenu(textFont, titleLabels, cancelLabel, confirmLabel)) {

                        } else {
                            finished = true;
                        }
                    }
                }

                oldKeysState = keyStates;
            }

            tickFrame();
            // No menu frame is drawn once finished, so the last screen shown is the one left by a
            // sub-screen or by showTextPage.
            if (frameTimerRef.isReady() && !finished) {
                drawMenuFrame();
            }

            frameTimerRef.end();
            if (mainCanvas.paused) {
                do {
                    GameView.pause();
                } while (mainCanvas.paused);
            }
        } while (!finished);

        // Entries 0 and 1 leave endText on screen before the selection is returned.
        if (menuSelection == 1 || menuSelection == 0) {
            showTextPage(endText);
        }
        
        return menuSelection;
    }
}
