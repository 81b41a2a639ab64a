/*
 * Runs the animated main menu and its subscreens on a 132 by 176 screen: a one-time intro, the
 * menu itself, scrolling help and about text, a settings editor and a yes/no dialog. The
 * constructor loads every image, font and text into static fields, and unload releases them, so
 * the constructor must run before runMainMenu and again after unload. runMainMenu plays the intro
 * only while Game.showMainMenu is set, then loops reading keys, calling tickBackdrop to advance
 * the clouds, phase sprite and bird flock and drawMenu to paint them. Help, about and settings
 * reuse the same backdrop through tickBackdrop and drawBackdrop, so the animation keeps running
 * behind them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// -----------------------------------------------------------------------
// GameScreens — animated main menu and all subscreens
// (Intro animation, help, about, settings, scrolling text viewer).
// -----------------------------------------------------------------------
public final class GameScreens {
    /**
     * Both are copied from NP.main by the constructor; every screen method draws through them.
     */
    public static Game           main;
    public static Graphics       graphics;

    public static Image background, logo;
    public static SpriteDecoder fontLarge, fontSmall;
    public static DataFile      mainText;

    /**
     * phaseList cycles 0 to 3 and picks the frame of sprite 0 drawn at the bottom of the backdrop;
     * phaseTimer counts the frames left in the current phase.
     */
    public static int      phaseList, phaseTimer;
    public static int      blinkTimer;

    /**
     * Top-left corner of each menu entry: x centres the entry, and y runs 50, 66, 82, 98, 114, 130
     * in steps of 16.
     */
    public static int[]    clusterItemsX, clusterItemsY;
    /**
     * cloudVelX holds each cloud's delay in frames between one-pixel moves, and cloudVelTimer
     * counts that delay down.
     */
    public static int[]    cloudX, cloudY, cloudVelX, cloudVelTimer;

    public static int[]    helpText, aboutText, creditsExtra;
    public static int[]    backLabel, nextLabel;
    public static int[]    noLabel, yesLabel, onLabel, offLabel;
    public static int[]    soundLabel, replicsLabel, hintsLabel;
    public static int[][]  menuItems, songs, longText3;

    /**
     * Index of the highlighted main-menu entry, 0 to 5. Entry 0 is reachable only when a saved
     * game exists, because runMainMenu then sets firstMenuItem to 0.
     */
    public static int mainMenu = 0;
    /**
     * introRestTimer is the number of frames the flock still rests; legsLeft counts the flight
     * legs left; introExtentFrames is the shared index into the path arrays (0 to 99 while
     * drawing, 100 right after the last step); flockSize is the number of birds in use.
     */
    public static int introRestTimer, legsLeft, introExtentFrames, flockSize;

    /**
     * One 100-point path, filled by PathTo, that every bird of the flock follows at the same
     * index.
     */
    public static int[] introPathX, introPathY;
    /**
     * Per-bird state for at most three birds: animation tick 0 to 3, facing stance, jitter offset
     * and direction, and last drawn position. flockSize must never exceed 3.
     */
    public static int[] introMode,   introTick, introStance;
    public static int[] introOffX,   introOffY;
    public static int[] introDirX,   introDirY;
    public static int[] introFromX,  introFromY;
    /**
     * introFlutterTick toggles 0 and 1 so wing frames advance every second step; introMaxOffset
     * bounds the jitter around the path.
     */
    public static int introFlutterTick, introMaxOffset;
    /**
     * Right-aligns nextLabel with a 2-pixel margin from the right screen edge.
     */
    public static int nextLabelX;

    /**
     * Glyphs of the MIDlet-Version property, drawn in place of a [0,0,0] line in screen_text.
     */
    public static int[] versionDigits;

    public static SpriteSheet frames;
    /**
     * Shared by runMainMenu, screen_text and screen_sound; it is created only in runMainMenu, so
     * the two subscreens must be reached through it.
     */
    public static FrameTimer frameTimer;
    /**
     * 0 when a saved game exists, otherwise 1; the menu skips entries below this index both when
     * drawing and when wrapping.
     */
    public static int firstMenuItem;
    /**
     * Number of cheat keys entered correctly in a row, used as the index into Globals.cheatCode.
     */
    public static int cheatProgress;

    // =========================================================================
    // Constructor
    // =========================================================================
    public GameScreens() {
        // All state is static; the instance only serves to run this loading code.
        main     = NP.main;
        graphics = main.graphics;

        background = GameScreen.loadImage("/extobj.001");

        // Raw label arrays read here are passed through fontSmall.convert further down before any
        // of them is drawn.
        DataFile txt = new DataFile(Game.resources, 5, null);
        helpText     = txt.readArray(1);
        aboutText    = txt.readArray(2);
        creditsExtra = txt.readArray(4);
        backLabel    = txt.readArray(5);
        nextLabel    = txt.readArray(6);
        longText3    = new int[1][];
        longText3[0] = txt.readArray(20);
        songs = new int[1][];
        songs[0] = txt.readArray(10);
        onLabel      = txt.readArray(13);
        offLabel     = txt.readArray(14);
        yesLabel     = txt.readArray(11);
        noLabel      = txt.readArray(12);
        soundLabel   = txt.readArray(30);
        replicsLabel = txt.readArray(31);
        hintsLabel   = txt.readArray(32);

        // Closing the reader and collecting garbage between the large loads keeps peak memory
        // lower.
        txt.close();
        System.gc();

        frames    = new SpriteSheet(Game.resources, 7, 8);
        fontLarge = new SpriteDecoder(Game.resources, 11, 10);
        System.gc();

        mainText = new DataFile(Game.resources, 9, fontLarge);
        System.gc();

        fontSmall = new SpriteDecoder(Game.resources, 11, 10);
        System.gc();

        logo      = Game.resources.getImage(2);

        backLabel      = fontSmall.convert(backLabel);
        nextLabel      = fontSmall.convert(nextLabel);
        // With the label width w, the label spans x = 130 - w to 130.
        nextLabelX     = 130 - fontSmall.measure(nextLabel);
        replicsLabel   = fontSmall.convert(replicsLabel);
        hintsLabel     = fontSmall.convert(hintsLabel);
        soundLabel     = fontSmall.convert(soundLabel);

        songs[0]      = fontSmall.convert(songs[0]);
        yesLabel      = fontSmall.convert(yesLabel);
        noLabel       = fontSmall.convert(noLabel);
        offLabel      = fontSmall.convert(offLabel);
        onLabel       = fontSmall.convert(onLabel);
        longText3[0]  = fontSmall.convert(longText3[0]);

        // cloudVelTimer starts at 0, so each cloud moves on the first tickBackdrop call and then reloads
        // its delay from cloudVelX.
        cloudY = new int[4];
        cloudX = new int[4];
        cloudVelX = new int[4];
        cloudVelTimer = new int[4];
        for (int i = 0; i < 4; i++) {
            cloudY[i]    = main.nextRandom(80);
            cloudX[i]    = main.nextRandom(132);
            cloudVelX[i] = 5 + main.nextRandom(20);
        }
        phaseList   = 0;
        // The first phase takes its length from the table; later wraps to phase 0 use a random
        // length in tickBackdrop.
        phaseTimer  = Globals.phaseDurations[phaseList];

        clusterItemsX = new int[6];
        clusterItemsY = new int[6];
        menuItems = new int[6][];
        // Entries are centred horizontally and stacked 16 pixels apart starting at y = 50.
        int freeY = 50;
        for (int j = 0; j < 6; j++) {
            menuItems[j] = mainText.readArray(1 + j);
            clusterItemsX[j] = (132 - fontLarge.measure(menuItems[j])) / 2;
            clusterItemsY[j] = freeY;
            freeY += 16;
        }

        // The flock rests 50 frames before its first flight if the intro is skipped.
        introRestTimer = 50;

        introPathX = new int[100];
        introPathY = new int[100];

        introMode   = new int[3];
        introTick   = new int[3];
        introStance = new int[3];
        introOffX   = new int[3];
        introOffY   = new int[3];
        introDirX   = new int[3];
        introDirY   = new int[3];
        introFromX  = new int[3];
        introFromY  = new int[3];
        introFlutterTick = 0;
        // runIntro lowers this to 8 and updateFlock sets a random value for each flight.
        introMaxOffset = 10;
        blinkTimer = 0;

        // Each character maps through its index in " 0123456789.": space to 0, digit d to d + 1,
        // dot to 11. The version must contain only these characters, since any other gives index
        // -1.
        final String versionStr = ((MIDlet) NP.np).getAppProperty("MIDlet-Version");
        versionDigits = new int[versionStr.length()];
        for (int k = 0; k < versionDigits.length; k++)
            versionDigits[k] = Globals.versionGlyphs[" 0123456789.".indexOf(versionStr.charAt(k))];
        versionDigits = fontSmall.convert(versionDigits);
    }

    // =========================================================================
    // Resource release
    // =========================================================================
    public static final void unload() {
        // After this the screens cannot run until the constructor loads everything again.
        introFromX         = null;
        introFromY         = null;
        introDirY          = null;
        introDirX          = null;
        introOffY          = null;
        introOffX          = null;
        introStance        = null;
        introTick          = null;
        introMode          = null;
        introPathX         = null;
        introPathY         = null;
        logo               = null;
        cloudX             = null;
        cloudY             = null;
        cloudVelTimer      = null;
        cloudVelX          = null;
        // Entries are cleared before the outer array so each read-back text is released.
        for (int i = 0; i < menuItems.length; i++)
            menuItems[i] = null;
        menuItems = null;
        clusterItemsX = null;
        clusterItemsY = null;
        // Fonts, the text file and the sprite sheet get their own release calls before their
        // references are dropped.
        mainText.close();
        mainText      = null;
        fontLarge.done();
        fontLarge = null;
        fontSmall.done();
        fontSmall = null;
        frames.done();
        frames      = null;
        background  = null;
        backLabel   = null;
        nextLabel   = null;
        aboutText   = null;
        helpText    = null;
        creditsExtra = null;
        songs       = null;
        noLabel     = null;
        yesLabel    = null;
        onLabel     = null;
        offLabel    = null;
        longText3   = null;
        soundLabel  = null;
        replicsLabel = null;
        hintsLabel  = null;
        versionDigits = null;
        System.gc();
    }

    // =========================================================================
    // Dialogs
    // =========================================================================
    public static final boolean showChoiceMenu(SpriteDecoder font, int[][] options,
                                        int[] labelRight, int[] labelLeft) {
        // Blocks, redrawing every pause, until one of the two soft-key flags ends it; the vertical
        // position centres the rows. For example with lineHeight 10 and one option, y = (176 - 12)
        // / 2 = 82.
        final Game g = NP.main;
        final Graphics gfx = g.graphics;
        boolean result = false;
        // Waiting for release first keeps the key that opened the dialog from answering it at
        // once.
        g.waitRelease(false);
        int rightX = 0;

        // Places the right label flush right with a 2-pixel margin.
        if (labelRight != null)
            rightX = 132 - font.measure(labelRight) - 2;

        final int numOption = options.length;
        final int y = (176 - (2 + font.lineHeight) * numOption) / 2;
        boolean flag = false;
        while (!flag) {

            // Right soft key answers "no", left soft key answers "yes".
            if (g.as_maniac && labelRight != null) {
                result = false;
                flag   = true;
            }
            else if (g.as_strel && labelLeft != null) {
                result = true;
                flag   = true;
            }

            // The flags are tested before drawing, so one more frame is painted on the pass that
            // ends the loop.
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 176);
            for (int i = 0; i < numOption; i++)
                font.draw(gfx, (132 - font.measure(options[i])) / 2,
                              y + i * (font.lineHeight + 2),
                              0, options[i]);

            if (labelRight != null)
                font.draw(gfx, rightX, 174 - font.lineHeight, 0, labelRight);

            font.draw(gfx, 2, 174 - font.lineHeight, 0, labelLeft);
            g.flushGraphics();
            GameScreen.pause();
        }
        // Waiting again keeps the answering key from reaching the caller's loop.
        g.waitRelease(false);
        return result;
    }

    // =========================================================================
    // Intro animation
    // =========================================================================
    private static void runIntro() {
        // Clearing the flag makes runMainMenu play this intro only once.
        Game.showMainMenu = false;
        // The sound setting is 1 when the dialog returns true and 0 otherwise, asked before
        // anything else in the intro plays.
        NP.np.sound = (byte) (showChoiceMenu(fontSmall, songs, yesLabel, noLabel) ? 1 : 0);

        // Both images are centred on the screen; the bird later lands at fixed offsets from their
        // corners.
        final Image horse = Game.resources.getImage(3);
        final int horseX = (132 - horse.getWidth())  / 2;
        final int horseY = (176 - horse.getHeight()) / 2;
        final Image cow = Game.resources.getImage(4);
        final int cowX  = (132 - cow.getWidth())  / 2;
        final int cowY  = (176 - cow.getHeight()) / 2;

        introMaxOffset = 8;
        flockSize      = 1;
        introMode[0]   = main.nextRandom(3);
        introOffX[0]   = 0;
        introOffY[0]   = 0;
        introDirX[0]   = -2 + main.nextRandom(2);
        introDirY[0]   = -2 + main.nextRandom(2);
        boolean done    = false;
        int stage       = 0;
        int timer       = 5;
        int fadeColor   = 0;
        int backgroundY = 176;
        // State advances on every pass; drawing happens only on passes where the timer reports a
        // frame is due.
        final FrameTimer introFrameTimer = new FrameTimer(20);

        do {
            introFrameTimer.begin();

            final int keys = main.getKeyStates();
            // The 0x100 key bit or either soft-key flag skips the rest of the intro at once.
            if ((keys & 0x100) != 0
                || main.as_strel || main.as_maniac) {
                done = true;
            }

            // Stage 0 waits 5 passes, then lays a path from 30 pixels past the right edge (x =
            // 162) to a perch beside the horse.
            if (stage == 0) {
                if (--timer < 1) {
                    stage++;
                    PathTo(162, 80 + main.nextRandom(66),
                               horseX - 2 - frames.widthOf(1) / 2, horseY + 42 - frames.heightOf(1) / 2);
                    introExtentFrames = 0;
                    timer             = 80;
                }
            } else if (stage == 1) {
                stepFlock();
                if (--timer < 1) {
                    stage++;
                    timer = 10;
                }
            } else if (stage == 2) {
                // Fade the background in.
                stepFlock();
                // Starting at 0, ten additions reach exactly 12508390; the next pass fails the
                // test and moves to stage 3.
                if (fadeColor < 12508390)
                    fadeColor += 1250839;
                else { stage++; timer = 10; }
            } else if (stage == 3) {
                stepFlock();
                if (introExtentFrames > 99) {
                    // stepFlock leaves the index at 100 after the last path point. Stepping back to 99
                    // keeps the drawing below inside the path arrays.
                    introExtentFrames--;
                    stage++;
                    timer        = 90;
                    introOffX[0] = 0;
                    introOffY[0] = 0;
                    // Keeps the horizontal facing and switches to the upward stance: 0 becomes 3
                    // and 2 becomes 1.
                    if (introStance[0] == 0) introStance[0] = 3;
                    else if (introStance[0] == 2) introStance[0] = 1;
                }
            } else if (stage == 4) {
                // With timer starting at 90, the wings flap only at timer 51 to 54, 21 to 24 and
                // below 10, giving three bursts while perched.
                if (--timer < 55 && timer > 50 || timer < 25 && timer > 20 || timer < 10) {
                    introTick[0]++;
                    if (introTick[0] > 3) introTick[0] = 0;
                }
                if (timer < 1) {
                    stage++;
                    timer = 20;
                    // The bird takes off toward (66, 10), but stage 5 only runs 20 steps of this
                    // path before redirecting.
                    PathTo(horseX - 2 - frames.widthOf(1) / 2, horseY + 42 - frames.heightOf(1) / 2, 66, 10);
                    introExtentFrames = 0;
                }
            } else if (stage == 5) {
                stepFlock();
                if (--timer < 1) {
                    stage++;
                    timer = 10;
                    // Arguments are evaluated before PathTo overwrites the arrays, so the new path
                    // starts from the bird's current point on the old one.
                    PathTo(introPathX[introExtentFrames], introPathY[introExtentFrames], cowX + 62 - frames.widthOf(1) / 2, cowY + 58 - frames.heightOf(1) / 2);
                    introExtentFrames = 0;
                }
            } else if (stage == 6) {
                stepFlock();
                if (introExtentFrames > 99) {
                    stage++;
                    introExtentFrames--;
                    timer        = 50;
                    introOffX[0] = 0;
                    introOffY[0] = 0;
                    if (introStance[0] == 0) introStance[0] = 3;
                    else if (introStance[0] == 2) introStance[0] = 1;
                }
            } else if (stage == 7) {
                timer--;
                // Flaps on every third pass of the 50-pass perch.
                if (timer % 3 == 0) {
                    introTick[0]++;
                    if (introTick[0] > 3) introTick[0] = 0;
                }
                if (timer < 1) {
                    stage++;
                    timer = 20;
                    // Leaves toward 30 pixels past the left edge at a random height.
                    PathTo(cowX + 62 - frames.widthOf(1) / 2, cowY + 58 - frames.heightOf(1) / 2, -30, 80 + main.nextRandom(66));
                    introExtentFrames = 0;
                }
            } else if (stage == 8) {
                stepFlock();
                if (--timer < 1) {
                    stage++;
                    // Prepares updateFlock to take over the flock once the menu runs.
                    legsLeft       = 2;
                    flockSize      = 1;
                    // Zero rest lets updateFlock keep stepping this same path once the menu
                    // starts.
                    introRestTimer = 0;
                }
            } else if (stage == 9) {
                // Scroll the menu background up into view.
                if (introExtentFrames < 99) stepFlock();
                else introRestTimer = 50;
                // Starting at 176 and moving 4 pixels per pass, the image reaches the top after 44
                // passes.
                backgroundY -= 4;
                if (backgroundY < 1) {
                    stage++;
                    timer       = 20;
                    backgroundY = 0;
                }
            } else if (stage == 10) {
                if (introExtentFrames < 99) stepFlock();
                else introRestTimer = 50;
                if (--timer < 1) done = true;
            }

            // Fills with fadeColor first so the faded colour shows behind the images.
            if (introFrameTimer.isDue()) {
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(fadeColor);
                graphics.fillRect(0, 0, 132, 176);

                if (stage == 3 || stage == 4)
                    graphics.drawImage(horse, horseX, horseY, 0);
                if (stage == 6 || stage == 7)
                    graphics.drawImage(cow, cowX, cowY, 0);

                if (stage == 9 || stage == 10)
                    graphics.drawImage(background, 0, backgroundY, 0);

                if (stage > 0) {
                    int l_x = introPathX[introExtentFrames] + introOffX[0];
                    int l_y = introPathY[introExtentFrames] + introOffY[0];
                    // Perched stages 4 and 7 skip the vertical bob so the bird sits still on its
                    // perch.
                    if (stage != 4 && stage != 7) l_y += Globals.bobOffsetY[introTick[0]];
                    frames.drawSprite(graphics, 1, introStance[0], Globals.bobFrames[introTick[0]], l_x, l_y);
                }
                main.flushGraphics();
            }
            introFrameTimer.end();
        } while (!done);
        System.gc();
        main.waitRelease(false);
    }

    // =========================================================================
    // Path helpers
    // =========================================================================
    private static void PathTo(int x1, int y1, int x2, int y2) {
        // Linear interpolation with integer division; point k is k/100 of the way, so the end
        // point itself is never stored. Example: x1 = 162, x2 = 66 gives 114 at k = 50 and 162 +
        // (-9504 / 100) = 67 at k = 99, since Java truncates toward zero.
        for (int k = 0; k < 100; k++) {
            introPathX[k] = (x1 + ((x2 - x1) * k / 100));
            introPathY[k] = (y1 + ((y2 - y1) * k / 100));
        }
    }

    // Advances the flock one step along the path, jittering each bird around it.
    private static void stepFlock() {
        // Wing frames advance only on passes where the toggle returns to 0, i.e. every second
        // call.
        introFlutterTick++;
        if (introFlutterTick > 1) introFlutterTick = 0;
        for (int i = 0; i < flockSize; i++) {
            if (introFlutterTick == 0) {
                introTick[i]++;
                if (introTick[i] > 3) introTick[i] = 0;
            }
            // Once an offset passes the bound, its direction is reset to a step of at least 2 back
            // toward the path, so each bird bounces inside the bound plus one step.
            if (introOffX[i] < -introMaxOffset) introDirX[i] = 2 + main.nextRandom(3);
            else if (introOffX[i] > introMaxOffset) introDirX[i] = -(2 + main.nextRandom(3));
            if (introOffY[i] < -introMaxOffset) introDirY[i] = 2 + main.nextRandom(3);
            else if (introOffY[i] > introMaxOffset) introDirY[i] = -(2 + main.nextRandom(3));

            introOffX[i] += introDirX[i];
            introOffY[i] += introDirY[i];

            // Facing follows the movement since the previous step.
            final boolean flag = introFromX[i] > introPathX[introExtentFrames] + introOffX[i];
            // flag is set when the bird moved left, flag1 when it moved up, compared with where it
            // was drawn last time.
            final boolean flag1 = introFromY[i] > introPathY[introExtentFrames] + introOffY[i];

            // Stance 0 covers right-and-down and no movement, 2 left-and-down, 3 right-and-up, 1
            // left-and-up.
            if (!flag && !flag1) introStance[i] = 0;
            else if (flag && !flag1) introStance[i] = 2;
            else if (!flag && flag1) introStance[i] = 3;
            else if (flag && flag1) introStance[i] = 1;

            introFromX[i] = introPathX[introExtentFrames] + introOffX[i];
            introFromY[i] = introPathY[introExtentFrames] + introOffY[i];
        }
        // Callers must stop stepping or reset the index once it passes 99, since the next call
        // would read past the 100-point arrays.
        introExtentFrames++;
    }

    // Idle flock behind the menu: rests, then flies a few random legs and leaves.
    private static void updateFlock() {
        // While this timer is positive the flock rests and drawBackdrop() draws no birds.
        if (introRestTimer > 0) {
            introRestTimer--;
            if (introRestTimer == 0) {
                // Starts a new flight: a random number of legs, birds and jitter range, entering
                // from 30 pixels past the left or right edge.
                legsLeft          = 3 + main.nextRandom(5);
                flockSize         = 1 + main.nextRandom(3);
                introExtentFrames = 0;
                introMaxOffset    = 8 + main.nextRandom(25);
                if (main.nextRandom(2) == 0)
                    PathTo(-30,
                               80 + main.nextRandom(66),
                               main.nextRandom(132),
                               80 + main.nextRandom(66));
                else
                    PathTo(162,
                               80 + main.nextRandom(66),
                               main.nextRandom(132),
                               80 + main.nextRandom(66));
                // Only the birds in use are reset; unused slots keep stale values but are never
                // drawn.
                for (int gaggable = 0; gaggable < flockSize; gaggable++) {
                    introMode[gaggable] = main.nextRandom(3);
                    introTick[gaggable] = main.nextRandom(4);
                    introOffX[gaggable] = 0;
                    introOffY[gaggable] = 0;
                    introDirX[gaggable] = -2 + main.nextRandom(2);
                    introDirY[gaggable] = -2 + main.nextRandom(2);
                }
            }
        } else {
            stepFlock();
            // A leg ends when the index passes 99; the next leg starts from its last point, index
            // 99.
            if (introExtentFrames > 99) {
                legsLeft--;
                // Counting legs: legsLeft 3 gives two random legs (2, 1), then an exit leg at 0,
                // and the rest timer starts when it drops below 0, so a flight has legsLeft + 1
                // legs.
                if (legsLeft < 0) {
                    introRestTimer = 20 + main.nextRandom(200);
                } else if (legsLeft < 1) {
                    if (main.nextRandom(2) == 0)
                        PathTo(introPathX[introExtentFrames - 1],
                                   introPathY[introExtentFrames - 1],
                                   -30,
                                   80 + main.nextRandom(66));
                    else
                        PathTo(introPathX[introExtentFrames - 1],
                                   introPathY[introExtentFrames - 1],
                                   162,
                                   80 + main.nextRandom(66));
                } else {
                    PathTo(introPathX[introExtentFrames - 1],
                               introPathY[introExtentFrames - 1],
                               main.nextRandom(132),
                               80 + main.nextRandom(66));
                }
                // Also runs when resting begins, so drawBackdrop never reads index 100 later.
                introExtentFrames = 0;
            }
        }
    }

    /**
     * Advances everything on the backdrop by one frame; called once per pass by the menu and both
     * subscreens, whether or not a frame is drawn.
     */
    private static void tickBackdrop() {
        updateFlock();
        phaseTimer--;
        if (phaseTimer < 1) {
            phaseList++;
            // Phases 1 to 3 use fixed lengths from the table; returning to phase 0 holds it for 20
            // plus a random number of frames.
            if (phaseList >= 4) {
                phaseList  = 0;
                phaseTimer = 20 + main.nextRandom(60);
            } else {
                phaseTimer = Globals.phaseDurations[phaseList];
            }
        }
        for (int i = 0; i < 4; i++) {
            cloudVelTimer[i]--;
            if (cloudVelTimer[i] < 1) {
                cloudVelTimer[i] = cloudVelX[i];
                cloudX[i]++;
                // A cloud leaving past the right edge re-enters fully hidden left of the screen,
                // on a new row with a new delay.
                if (cloudX[i] > 132) {
                    cloudX[i]    = -frames.widthOf(4 + i);
                    cloudY[i]    = main.nextRandom(80);
                    cloudVelX[i] = 5 + main.nextRandom(20);
                }
            }
        }
        // Wraps so the blinking highlight passed to the fonts stays within one animation cycle.
        blinkTimer = (blinkTimer + 1) % SpriteDecoder.ANIM_DELAY;
    }

    // =========================================================================
    // Screen renderers
    // =========================================================================
    private static void drawBackdrop() {
        // Clouds use sprites 4 to 7 and the birds sprites 1 to 3, one sprite per bird slot.
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 4; i++)
            frames.drawSprite(graphics, 4 + i, 0, 0, cloudX[i], cloudY[i]);
        frames.drawSprite(graphics, 0, 0, phaseList, 64, 149);

        // While resting, the path index may be stale, so no bird is drawn.
        if (introRestTimer < 1) {
            for (int i = 0; i < flockSize; i++) {
                final int l_x = introPathX[introExtentFrames] + introOffX[i];
                int l_y = introPathY[introExtentFrames] + introOffY[i];
                l_y += Globals.bobOffsetY[introTick[i]];
                frames.drawSprite(graphics, 1 + i, introStance[i], Globals.bobFrames[introTick[i]], l_x, l_y);
            }
        }
    }

    /**
     * Entries below firstMenuItem are skipped; the highlighted entry gets blinkTimer so its font
     * can animate it.
     */
    private static void drawMenu() {
        drawBackdrop();
        for (int i = firstMenuItem; i < 6; i++) {
            if (i == mainMenu)
                fontLarge.draw(graphics, clusterItemsX[i], clusterItemsY[i], 0, menuItems[i], blinkTimer);
            else
                fontLarge.draw(graphics, clusterItemsX[i], clusterItemsY[i], 0, menuItems[i]);
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(logo, 27, 4, 0);

        // Once the bonus is unlocked a fixed icon replaces the cheat progress marks.
        if (Game.bonusIgra) {
            frames.drawSprite(graphics, 2, 0, 0,
                130 - frames.heightOf(2), 174 - frames.heightOf(2));
        } else if (cheatProgress > 1) {
            // One mark per correctly entered cheat key.
            int markX = 2;
            final int markY = 174 - frames.heightOf(1);
            for (int i = 0; i < cheatProgress; i++) {
                frames.drawSprite(graphics, 1, 0, 0, markX, markY);
                markX += 1 + frames.widthOf(1);
            }
        }
        main.flushGraphics();
    }

    /**
     * Wraps the text, lets keys scroll it one line per pass and returns when the 0x100 bit or the
     * right soft-key flag is seen.
     */
    private static void screen_text(int[] title, int[] text, boolean centered) {
        final int titleX = (132 - fontLarge.measure(title)) / 2;
        // Text area lies between the title and the bottom label; for example with line heights 12
        // and 10 it runs from 16 to 162, 146 pixels, holding 14 lines.
        final int bottom = 174 - fontSmall.lineHeight;
        int top = 4 + fontLarge.lineHeight;
        final int areaHeight = bottom - 2 - top;
        int visible = areaHeight / fontSmall.lineHeight;
        boolean scrollable = false;
        int[][] texty_dolzny = fontSmall.wrap(text, 128);
        // Text that does not fit is wrapped again to 111 pixels so it clears the arrow column at x
        // = 113; text that fits is centred vertically.
        if (texty_dolzny.length > visible) {
            scrollable = true;
            texty_dolzny = fontSmall.wrap(text, 111);
        } else top += (areaHeight - texty_dolzny.length * fontSmall.lineHeight) / 2;

        // Заменяем отметки [0,0,0] на версию.
        for (int i = 0; i < texty_dolzny.length; i++)
            if (texty_dolzny[i].length > 2 && texty_dolzny[i][0] == 0 && texty_dolzny[i][1] == 0 && texty_dolzny[i][2] == 0)
                texty_dolzny[i] = versionDigits;

        int arrowUpY = top;
        int arrowDownY = top + areaHeight - frames.heightOf(9);
        arrowUpY++;
        arrowDownY--;
        final int view = texty_dolzny.length;
        // Short texts draw only their own lines, so the loop below never indexes past the array.
        if (visible > view) visible = view;

        final int[] x = new int[view];
        for (int x0 = 0; x0 < view; x0++)
            x[x0] = centered ? (132 - fontSmall.measure(texty_dolzny[x0])) / 2 : 2;
        int w = 0;
        boolean done = false;
        final int nextX = 130 - fontSmall.measure(nextLabel);
        main.waitRelease(false);
        do {
            frameTimer.begin();
            final int key = main.getKeyStates();
            // Keys are read every pass without edge detection, so holding a key scrolls
            // continuously; w stays between 0 and lines minus visible.
            if ((key & 2) != 0) { if (w > 0) w--; }
            else if ((key & 0x40) != 0) { if (w + visible < texty_dolzny.length) w++; }
            else if ((key & 0x100) != 0 || main.as_maniac) done = true;
            tickBackdrop();
            if (frameTimer.isDue()) {
                drawBackdrop();
                if (scrollable) {
                    if (w != 0) frames.drawSprite(graphics, 8, 0, 0, 113, arrowUpY);
                    if (w + visible < texty_dolzny.length)
                        frames.drawSprite(graphics, 9, 0, 0, 113, arrowDownY);
                }
                int lineY = top;
                for (int i = 0; i < visible; i++) {
                    fontSmall.draw(graphics, x[i + w], lineY, 0, texty_dolzny[i + w]);
                    lineY += fontSmall.lineHeight;
                }
                fontLarge.draw(graphics, titleX, 2, 0, title);
                fontSmall.draw(graphics, nextX, 176 - fontSmall.lineHeight - 2, 0, nextLabel);
                main.flushGraphics();
            }
            frameTimer.end();
            // While the game is paused the screen stops updating and only pauses.
            if (main.paused) do GameScreen.pause(); while (main.paused);
        } while (!done);
        System.gc();
        main.waitRelease(false);
    }

    private static void screen_txt(int[] chut) {
        // Draws a single frame and returns at once; used after the menu ends on entry 0 or 1.
        final int[][] texty_dolzny = fontSmall.wrap(chut, 128);
        int lineY = (176 - texty_dolzny.length * fontSmall.lineHeight) / 2;
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < texty_dolzny.length; i++) {
            // Centres each line within 128 pixels rather than the full 132.
            fontSmall.draw(graphics, (128 - fontSmall.measure(texty_dolzny[i])) / 2, lineY, 0, texty_dolzny[i]);
            lineY += fontSmall.lineHeight;
        }
        main.flushGraphics();
    }

    private static void screen_sound() {
        final int[] title = menuItems[2];
        final int titleX = (132 - fontLarge.measure(title)) / 2;
        // Centres three rows spaced two line heights apart, six line heights in all.
        final int startY = 2 + (176 - fontSmall.lineHeight * 6 - 2 - 2) / 2;
        final int[][] sound = new int[3][];
        sound[0] = soundLabel;
        sound[1] = replicsLabel;
        sound[2] = hintsLabel;
        // Edits a copy; the real settings change only when the left soft-key flag is seen, and the
        // right one leaves them unchanged.
        final byte[] zk = new byte[3];
        zk[0] = NP.np.sound;
        zk[1] = NP.np.replics;
        zk[2] = NP.np.hints;
        final int[][] ind = new int[2][];
        ind[0] = onLabel;
        ind[1] = offLabel;
        boolean slavno = false;
        int dar = 0;
        int won = 0;
        main.waitRelease(false);
        while (!slavno) {
            frameTimer.begin();
            final int bar = main.getKeyStates();
            if (main.as_maniac)
                slavno = true;
            // Left soft key stores the edited settings.
            if (main.as_strel) {
                NP.np.sound   = zk[0];
                NP.np.replics = zk[1];
                NP.np.hints   = zk[2];
                slavno = true;
            }
            // Comparing with the previous state acts on presses only, so holding a key moves or
            // toggles once.
            if (won != bar) {
                if ((bar & 2) != 0) {
                    if (--dar < 0) dar = 2;
                } else if ((bar & 0x40) != 0) {
                    if (++dar > 2) dar = 0;
                } else if ((bar & 0x100) != 0) {
                    // Each value must stay 0 or 1 because it indexes ind: 0 shows onLabel and 1
                    // shows offLabel.
                    zk[dar] = (byte) (1 - zk[dar]);
                }
            }
            won = bar;
            tickBackdrop();
            if (frameTimer.isDue()) {
                drawBackdrop();
                fontLarge.draw(graphics, titleX, 2, 0, title);
                int rowY = startY;
                for (int i = 0; i < 3; i++) {
                    // The label, a 2-pixel gap and its value are centred as one row.
                    final int rowX = (132 - fontSmall.measure(sound[i]) - 2 - fontSmall.measure(ind[zk[i]])) / 2;
                    if (dar == i) {
                        fontSmall.draw(graphics, rowX, rowY, 0, sound[i], blinkTimer);
                        fontSmall.draw(graphics, rowX + fontSmall.measure(sound[i]) + 2, rowY, 0, ind[zk[i]], blinkTimer);
                    } else {
                        fontSmall.draw(graphics, rowX, rowY, 0, sound[i]);
                        fontSmall.draw(graphics, rowX + fontSmall.measure(sound[i]) + 2, rowY, 0, ind[zk[i]]);
                    }
                    rowY += fontSmall.lineHeight * 2;
                }
                fontSmall.draw(graphics, nextLabelX, 176 - fontSmall.lineHeight - 2, 0, nextLabel);
                fontSmall.draw(graphics, 2, 176 - fontSmall.lineHeight - 2, 0, backLabel);
                main.flushGraphics();
            }
            frameTimer.end();
            if (main.paused) do GameScreen.pause(); while (main.paused);
        }
        main.waitRelease(false);
    }

    // =========================================================================
    // Main entry point
    // =========================================================================
    public static final int runMainMenu() {
        // The intro clears the flag itself, so later returns to the menu skip it.
        if (Game.showMainMenu) runIntro();
        // Without a saved game entry 0 can never be highlighted or drawn.
        mainMenu = Game.isSavedGame ? 0 : 1;
        System.err.println("haveSaveGame = " + Game.isSavedGame);
        firstMenuItem = mainMenu;
        frameTimer = new FrameTimer(20);
        boolean dorogo = false;
        int lastKeys = 0;
        cheatProgress = 0;
        do {
            frameTimer.begin();
            boolean cheatKey = false;
            // Typing the cheat sequence unlocks the bonus.
            if (!Game.bonusIgra && main.lastKeyCode != -1) {
                // Any wrong key restarts the sequence; after the last code matches the bonus is
                // set and the count returns to 0.
                if (main.lastKeyCode == Globals.cheatCode[cheatProgress]) {
                    cheatKey = true;
                    cheatProgress++;
                    if (cheatProgress > Globals.cheatCode.length - 1) {
                        Game.bonusIgra = true;
                        cheatProgress = 0;
                    }
                } else {
                    cheatProgress = 0;
                }
                main.lastKeyCode = -1;
            }
            int key;
            // Navigation is ignored while a cheat sequence is in progress, and acts only when the
            // key state differs from the last handled one.
            if (!cheatKey && cheatProgress == 0 && (key = main.getKeyStates()) != lastKeys) {
                if ((key & 2) != 0) {
                    mainMenu--;
                    // Moving up from the first visible entry wraps to 5, and down from 5 wraps
                    // back to firstMenuItem.
                    if (mainMenu < firstMenuItem) mainMenu = 5;
                    blinkTimer = 0;
                } else if ((key & 0x40) != 0) {
                    mainMenu++;
                    if (mainMenu > 5) mainMenu = firstMenuItem;
                    blinkTimer = 0;
                } else if ((key & 0x100) != 0) {
                    if (mainMenu == 3) {
                        screen_text(menuItems[3], helpText, true);
                    } else if (mainMenu == 4) {
                        screen_text(menuItems[4], aboutText, true);
                    } else if (mainMenu == 2) {
                        screen_sound();
                    } else if (mainMenu != 5 || showChoiceMenu(fontSmall, longText3, yesLabel, noLabel)) {
                        dorogo = true;
                    }
                }
                lastKeys = key;
            }
            tickBackdrop();
            // No menu frame is drawn on the pass that chooses an entry.
            if (frameTimer.isDue() && !dorogo) drawMenu();
            frameTimer.end();
            if (main.paused) do GameScreen.pause(); while (main.paused);
        } while (!dorogo);
        // Entries 0 and 1 show one final text frame before the caller acts on the returned index.
        if (mainMenu == 1 || mainMenu == 0) screen_txt(creditsExtra);
        return mainMenu;
    }
}
