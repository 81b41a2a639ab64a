/*
 * Plays a scripted cutscene on a freshly loaded level. playScene frees the game's loaded
 * resources, loads level 40 and the scene's sprite sets, font and wrapped captions, then runs a
 * per-frame loop in which the phase counter selects one step of a state machine. Each step moves
 * the lone enemy, the six slot sprites, the falling projectile or the camera, and sets stage and
 * textIndex. drawFrame reads all of this shared static state to compose the frame, while
 * updateThrow and updateSprites advance the projectile and the slots between frames. After the
 * loop, every buffer is released and the LevelScreen flags set at the start are restored.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scripted bonus cutscene held in static state. playScene runs a blocking loop through phases 0 to
 * 28 and releases everything once phase reaches 29.
 */
public final class BonusScene {
    // ---- Horizontal scrolling text strip colors ----
    static final int TEXT_BG_COLOR  = 13100007; // Light blue-gray background fill for the slide panel
    static final int BOX_BG_COLOR     = 0; // Black fill for the top and bottom bars

    // ---- Scrolling text strip metrics ----
    static final int TEXT_STRIP_Y = 175; // Screen Y of the black text box
    static final int TEXT_STRIP_H = 45;  // Height of the black text box in pixels

    /**
     * Only used to present each finished frame at the end of drawFrame; assigned from NP.main when
     * playScene starts.
     */
    public static Game         gameCanvas;
    public static LevelScreen  state;
    /**
     * Shared with LevelScreen, so the scene's overlays land on the same surface the level was
     * rendered to.
     */
    public static Graphics     graphics;
    public static SpriteSet    enemySprite; // Enemy spritesheet
    public static SpriteSet    effectSprite; // Projectile + effect spritesheet
    public static BitmapFont   textSprite; // Bitmap font for bonus scene text
    /**
     * begin and end bracket each loop pass, and isReady decides whether that pass is drawn.
     */
    public static FrameTimer   frameLoop;
    /**
     * Index into textLines of the caption drawn in the bottom strip; -1 hides the caption.
     */
    public static int          textIndex      = -1;
    /**
     * textLines[i] holds the wrapped lines of text resource 50 + i. textLines[11][0] is the line
     * drawn on the sliding panel.
     */
    public static int[][][]    textLines;

    // ---- State vars ----
    public static int phase;
    /**
     * Incremented at the top of each loop pass before the phase runs, so the first value a phase
     * sees is 1; updateSprites also reads it to pace idle slots.
     */
    public static int ph_ticks;
    /**
     * Selects what drawFrame overlays: 1 and 4 draw one enemy at enemyX, 5 draws the six slots
     * plus the throw, 7 adds the sliding panel.
     */
    public static int stage;

    /**
     * Player2.x captured once after the level loads; later phases put the player back here and
     * place the enemy relative to it.
     */
    public static int baseX;
    /**
     * Ground line for enemy sprites: the player's y plus the player's frame height minus the enemy
     * height, so both bottoms line up.
     */
    public static int baseY;
    public static int enemyX;
    public static int enemyFrame;

    public static int[] sprX;
    public static int[] sprY;
    /**
     * Per-slot state: 0 hidden, 1 flying upward, 2 sliding left, 3 idle on the ground.
     */
    public static int[] sprState;
    public static int[] sprFrame;
    public static int[] sprVX;
    /**
     * Subtracted from sprY each tick, so a positive value moves the slot up the screen.
     */
    public static int[] sprVY;

    /**
     * Pixels per tick the panel advances in phase 27; 176 / 22 gives 8 full steps before the edge
     * reaches 0.
     */
    public static int slideStep;
    /**
     * Left edge of the sliding panel: it starts at 176, just off the right side, and is clamped to
     * 0 when phase 27 ends.
     */
    public static int slideX;
    /**
     * Temporary table used only while playScene reads the caption texts, then cleared and dropped.
     */
    public static ResourceTable loader;
    /**
     * Offset that centers textLines[11][0] in the 176 px panel.
     */
    public static int textX;

    public static int throwX; // Throw projectile world X
    public static int throwY; // Throw projectile world Y
    public static int  throwVy; // Throw projectile vertical velocity (pixels/frame, gravity)

    // Redraw all layers: tile background → enemies → bonus UI
    private static void drawFrame() {
        // The level is rendered first so every overlay sits on top; all sprite positions below are
        // world coordinates minus the camera.
        LevelScreen.render();
        // Stages 1 and 4 draw the same enemy at enemyX on the baseY line, but from animation 1 and
        // animation 0 of enemySprite respectively.
        if (stage == 1) enemySprite.drawFrame(graphics, 1, 1, enemyFrame, enemyX - LevelScreen.cameraX, baseY - LevelScreen.cameraY);
        if (stage == 4) enemySprite.drawFrame(graphics, 0, 0, enemyFrame, enemyX - LevelScreen.cameraX, baseY - LevelScreen.cameraY);
        if (stage == 5) {
            // Flying slots are drawn before the projectile and ground slots after it, so the
            // projectile covers the flying ones but passes behind the others.
            for (int i = 0; i < 6; i++) if (sprState[i] == 1) enemySprite.drawFrame(graphics, 1, 1, sprFrame[i], sprX[i] - LevelScreen.cameraX, sprY[i] - LevelScreen.cameraY);
            effectSprite.drawFrame(graphics, 5, 0, 0, throwX - LevelScreen.cameraX, throwY - LevelScreen.cameraY);
            for (int i = 0; i < 6; i++) {
                if (sprState[i] == 2) enemySprite.drawFrame(graphics, 1, 0, sprFrame[i], sprX[i] - LevelScreen.cameraX, sprY[i] - LevelScreen.cameraY);
                else if (sprState[i] == 3) enemySprite.drawFrame(graphics, 0, 0, sprFrame[i], sprX[i] - LevelScreen.cameraX, sprY[i] - LevelScreen.cameraY);
            }
        }
        // The clip is reset to the full 176 x 220 screen before each later layer, so whatever clip
        // earlier drawing left cannot cut it off.
        graphics.setClip(0, 0, 176, 220);
        // Foreground images are drawn after the sprites so they overlap them.
        LevelScreen.drawSpriteSet(LevelScreen.fgImageCount, LevelScreen.fgImageRects, LevelScreen.fgImages);
        if (stage == 7) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(TEXT_BG_COLOR);
            // The fill runs from slideX to the right edge: it is 0 px wide at slideX 176 and
            // covers the whole screen at slideX 0.
            graphics.fillRect(slideX, 0, 176 - slideX, 220);
            // The caption rides on the panel at slideX + textX and is centred vertically on the
            // 220 px screen.
            textSprite.drawString(graphics, slideX + textX, (220 - textSprite.glyphHeight) / 2, 0, textLines[11][0]);
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(BOX_BG_COLOR);
        // The top bar (0 to 50) and bottom strip (175 to 220) are painted after every scene layer,
        // so nothing shows through behind the captions.
        graphics.fillRect(0, 0, 176, 50);
        graphics.fillRect(0, TEXT_STRIP_Y, 176, TEXT_STRIP_H);
        if (textIndex > -1) {
            int lineCount = textLines[textIndex].length;
            // Centres the block of lines in the strip; for example, a 12 px glyph height and 2
            // lines gives 175 + (45 - 24) / 2 = 185.
            int textY = TEXT_STRIP_Y + (TEXT_STRIP_H - textSprite.glyphHeight * lineCount) / 2;
            for (int i = 0; i < lineCount; i++) {
                // Each line is centred on its own measured width, not on the widest line.
                textSprite.drawString(graphics, (176 - textSprite.measureWidth(textLines[textIndex][i])) / 2, textY, 0, textLines[textIndex][i]);
                textY += textSprite.glyphHeight;
            }
        }
        gameCanvas.flushGraphics();
    }

    /**
     * Advances the projectile one tick and returns false once it lands. Gravity adds 2 per tick
     * until throwVy reaches 10. From the launch speed of -14 the sequence is -12, -10, ... 0, then
     * 2, 4, ... 10, and it holds at 10.
     */
    private static boolean updateThrow() {
        boolean inFlight = true;
        if (throwVy < 10) {
            throwVy += 2;
        }

        // Upward and zero moves are applied directly, with no collision test, so only the descent
        // can end the flight.
        if (throwVy < 1) {
            throwY += throwVy;
        } else {
            int dy = 0;
            // The descent goes through LevelScreen.sweepMove with the size values effectSprite
            // reports for animation 5; the distance it returns is what is actually added.
            throwY += (dy = LevelScreen.sweepMove(throwX, throwY, effectSprite.getOriginX(5), effectSprite.getOriginY(5), 4, throwVy, false));
            // A move shorter than requested means the sweep stopped on something, and the throw
            // counts as landed.
            if (dy < throwVy) {
                inFlight = false;
            }
        }
        return inFlight;
    }

    /**
     * Advances every slot one tick. State 1 flies up until it passes behind the top bar and is
     * then re-placed on the ground as state 2. State 2 slides left for six ticks and then becomes
     * state 3, which loops an idle animation.
     */
    private static void updateSprites() {
        for (int i = 0; i < 6; i++) {
            if (sprState[i] == 1) {
                // Flying slots cycle frames 0 to 5 of animation 1.
                sprFrame[i] = (sprFrame[i] + 1) % 6;
                sprX[i] += sprVX[i];
                sprY[i] -= sprVY[i];

                // Tests whether the slot's lower edge, in screen space, has risen above the 50 px
                // top bar, so the jump to the ground happens out of sight.
                if (sprY[i] + enemySprite.getOriginY(0) - LevelScreen.cameraY < 50) {
                    int dx = 0;
                    int dy = 0;
                    // Ground layout: slots 0 and 3 are at column 0, slots 1 and 4 one enemy width
                    // right, and slots 2 and 5 two widths right. Slots 3 to 5 also shift down by
                    // an eighth of animation 1's height and right by a quarter of animation 0's
                    // height, forming a staggered second row.
                    if (i == 1 || i == 4) dx += enemySprite.getOriginX(0);
                    if (i == 2 || i == 5) dx += enemySprite.getOriginX(0) * 2;
                    if (i == 3 || i == 4 || i == 5) {
                        dy = enemySprite.getOriginY(1) / 8;
                        dx += enemySprite.getOriginY(0) / 4;
                    }
                    // Placed 72 px right so the six 12 px slide steps of state 2 end at enemyX +
                    // dx.
                    sprX[i] = enemyX + dx + 72;
                    sprY[i] = baseY + dy;
                    sprFrame[i] = 0;
                    sprState[i] = 2;
                }
            } else if (sprState[i] == 2) {
                sprX[i] -= 12;
                sprFrame[i]++;
                // Entered with frame 0, the frame reaches 6 on the sixth tick, so exactly six 12
                // px steps happen before the slot turns idle.
                if (sprFrame[i] > 5) {
                    sprState[i] = 3;
                    sprFrame[i] = 0;
                }
            } else if (sprState[i] == 3) {
                // The idle animation advances on every third ph_ticks and wraps at the frame count
                // of animation 0.
                if (ph_ticks % 3 == 0) sprFrame[i] = (sprFrame[i] + 1) % enemySprite.getFrameCount(0);
            }
        }
    }

    public static final void playScene() {
        state = LevelScreen.instance;
        graphics = LevelScreen.graphics;
        frameLoop = LevelScreen.frameTimer;
        gameCanvas = NP.main;
        // Everything loaded is released and collected before set 6 is loaded, so the scene's
        // assets replace the game's rather than adding to them.
        Game.loader.releaseAll();
        System.gc();
        Game.loader.load(Game.resources, 6);
        // Both flags are cleared again after the loop.
        LevelScreen.attractMode = true;
        LevelScreen.suppressFlush = true;

        slideStep = 22;
        slideX = 176;

        enemySprite = new SpriteSet(Game.resources, 51, 50);
        effectSprite= new SpriteSet(Game.resources, 65, 64);
        textSprite = new BitmapFont(Game.resources, 13, 12);

        sprX = new int[6];
        sprY = new int[6];
        sprState = new int[6];
        sprFrame = new int[6];
        sprVX = new int[6];
        sprVY = new int[6];

        for (int i = 0; i < 6; i++) {
            sprState[i] = 0;
            sprFrame[i] = 0;
        }

        LevelScreen.screenMode = 0;
        LevelScreen.loadLevel(40);

        LevelScreen.cameraMode = 2;
        LevelScreen.messageTimer = -1;
        Player2.facing = 2;

        // One frame update and a camera update set the target; copying it straight into cameraX,
        // with both velocities zeroed, puts the first frame at the target instead of at the
        // previous camera position.
        LevelScreen.updateFrame(1);
        LevelScreen.updateCamera();

        LevelScreen.cameraX = LevelScreen.targetCameraX;
        LevelScreen.cameraY = LevelScreen.targetCameraY;

        LevelScreen.cameraVelX = 0;
        LevelScreen.cameraVelY = 0;

        baseX = Player2.x;
        // Example: player y 100, player height 30 and enemy height 20 give baseY 110.
        baseY = Player2.y + Player2.animations[Player2.mode].getOriginY(0) - enemySprite.getOriginY(1);
        // The enemy starts one screen width to the right of the player.
        enemyX = baseX + 176;
        enemyFrame = 0;

        textLines = new int[12][][];

        loader = new ResourceTable(Game.resources, 5, null);
        for (int i = 0; i < 12; i++) {
            // Resources 50 to 61 are wrapped into textLines[0] to textLines[11]; the 172 px limit
            // leaves 2 px either side of the 176 px screen.
            textLines[i] = textSprite.splitLines(loader.findById(50 + i), 172);
        }
        loader.clear();
        loader = null;

        // Example: a 100 px line gives textX = (176 - 100) / 2 = 38.
        textX = (176 - textSprite.measureWidth(textLines[11][0])) / 2;

        phase = 0;
        ph_ticks = 0;
        stage = 0;

        Game.loader.play(0, 1, NP.np.sound);

        while(phase < 29) {

            // Logic runs on every pass, but drawing happens only when frameLoop.isReady, so a
            // skipped frame does not slow the script.
            frameLoop.begin();
            ph_ticks++;

            if(phase == 0) {
                LevelScreen.updateFrame(1);
                LevelScreen.updateCamera();
                // Caption 0 appears at tick 10; the phase ends at tick 31, the first tick where
                // ph_ticks > 30.
                if(ph_ticks == 10) textIndex = 0;
                if(ph_ticks > 30) {
                    phase++;
                    ph_ticks = 0;
                    stage = 1;
                    Player2.x = baseX;
                    // Camera centered on the enemy: enemyX - (176 - width) / 2.
                    LevelScreen.cameraX = enemyX - (176 - enemySprite.getOriginX(1)) / 2;
                }
            } else if(phase == 1) {
                // The run cycle wraps frames 0 to 5; phases 1 to 6 repeat this.
                enemyFrame++;
                if(enemyFrame > 5) enemyFrame = 0;
                // In phase 1 the camera is set from enemyX each tick rather than through
                // updateCamera, so it stays locked on the enemy; 21 ticks at 12 px move it 252 px.
                enemyX += 12;
                LevelScreen.cameraX = enemyX - (176 - enemySprite.getOriginX(1)) / 2;
                if(ph_ticks > 20) {
                    phase++;
                    ph_ticks = 0;
                    // The enemy is moved to half a screen plus its own width past baseX, and the
                    // camera snaps to the level's target for the next phase.
                    enemyX = baseX + 88 + enemySprite.getOriginX(1);
                    stage = 1;
                    LevelScreen.updateCamera();
                    LevelScreen.cameraX = LevelScreen.targetCameraX;
                    textIndex = -1;
                }
            } else if(phase == 2) {
                enemyFrame++;
                if(enemyFrame > 5) enemyFrame = 0;
                // A slower 4 px per tick than the 12 px runs in phases 1 and 3.
                enemyX += 4;
                LevelScreen.updateFrame(1);
                LevelScreen.updateCamera();
                if(ph_ticks > 25) {
                    phase++;
                    ph_ticks = 0;
                    LevelScreen.updateFrame(8);
                    textIndex = 1;
                }
            } else if(phase == 3) {
                enemyFrame++;
                if(enemyFrame > 5) enemyFrame = 0;
                enemyX += 12;
                LevelScreen.updateFrame(1);
                LevelScreen.updateCamera();
                if(ph_ticks > 30) {
                    phase++;
                    ph_ticks = 0;
                    Player2.x = baseX;
                    enemyX = baseX + 88 + enemySprite.getOriginX(1);
                    LevelScreen.updateCamera();
                    LevelScreen.cameraX = LevelScreen.targetCameraX;
                    textIndex = -1;
                }
            } else if(phase == 4) {
                if(ph_ticks == 10) textIndex = 2;
                LevelScreen.updateFrame(1);
                enemyFrame++;
                if(enemyFrame > 5) enemyFrame = 0;
                enemyX += 4;
                // Setting targetCameraX as well keeps the target in step with the view forced onto
                // the enemy.
                LevelScreen.targetCameraX = LevelScreen.cameraX = enemyX - (176 - enemySprite.getOriginX(1)) / 2;
                if(ph_ticks > 20) {
                    phase++;
                    ph_ticks = 0;
                }
            } else if(phase == 5) {
                LevelScreen.updateFrame(1);
                enemyFrame++;
                if(enemyFrame > 5) enemyFrame = 0;
                enemyX += 12;
                // Subtracting ph_ticks makes the view lag the enemy by 1 more px each tick,
                // reaching 31 px at the last tick.
                LevelScreen.cameraX = (enemyX - (176 - enemySprite.getOriginX(1)) / 2) - ph_ticks;
                if(ph_ticks > 30) {
                    phase++;
                    ph_ticks = 0;
                    Player2.x = baseX;
                    // Example: an enemy width of 20 places it at baseX + 117 - 15 = baseX + 102.
                    enemyX = baseX + 117 - enemySprite.getOriginX(1) * 3 / 4;
                    LevelScreen.cameraMode = 2;
                    LevelScreen.updateCamera();
                    LevelScreen.cameraVelX = 0;
                    LevelScreen.cameraVelY = 0;
                    LevelScreen.cameraX = LevelScreen.targetCameraX;
                    textIndex = -1;
                }
            } else if(phase == 6) {
                LevelScreen.updateFrame(1);
                LevelScreen.updateCamera();
                enemyFrame++;
                if(enemyFrame > 5) enemyFrame = 0;
                enemyX += 12;
                // This phase ends on position, not time: once the enemy is more than a screen
                // width right of the player.
                if(enemyX > Player2.x + 176) {
                    phase++;
                    ph_ticks = 0;
                    // Stage 4 switches to animation 0 from frame 0, and the enemy no longer moves.
                    stage = 4;
                    enemyFrame = 0;
                }
            } else if(phase == 7) {
                LevelScreen.updateFrame(1);
                LevelScreen.updateCamera();
                // Animation 0 advances on every third tick and wraps at its frame count; phases 8
                // and 9 do the same.
                if(ph_ticks % 3 == 0) {
                    enemyFrame++;
                    if (enemyFrame > enemySprite.getFrameCount(0) - 1) enemyFrame = 0;
                }

                // Waits until the player's x passes 88 px (half a screen) short of the enemy.
                if(Player2.x > enemyX - 88) {
                    phase++;
                    ph_ticks = 0;
                    stage = 4;
                    LevelScreen.cameraMode = 4;
                    // Camera target centres the span from the player to the enemy's right edge:
                    // (enemyX + Player2.x + width - 176) / 2.
                    LevelScreen.targetCameraX = (enemyX + Player2.x + enemySprite.getOriginX(0) - 176) / 2;
                    textIndex = 3;
                }

            } else if(phase == 8) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                if(ph_ticks % 3 == 0) {
                    enemyFrame++;
                    if (enemyFrame > enemySprite.getFrameCount(0) - 1) enemyFrame = 0;
                }
                // ph_ticks is not reset here; phase 9 reads it only for animation pacing.
                if(ph_ticks > 30) {
                    phase++;
                    LevelScreen.updateFrame(8);
                    textIndex = -1;
                }
            } else if(phase == 9) {
                LevelScreen.updateFrame(0);
                if(ph_ticks % 3 == 0) {
                    enemyFrame++;
                    if (enemyFrame > enemySprite.getFrameCount(0) - 1) enemyFrame = 0;
                }
                // Phase 9 ends only when Player2.mode returns to 0, however many ticks that takes.
                if(Player2.mode == 0) {
                    phase++;
                    ph_ticks = 0;
                    LevelScreen.targetCameraX = (enemyX + Player2.x + enemySprite.getOriginX(0) - 176) / 2;
                    enemyFrame = 0;
                    stage = 1;
                    textIndex = -1;
                }
            } else if(phase == 10) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                enemyX += 12;
                enemyFrame++;
                // Ends after four frame steps or once the enemy is more than 60 px ahead,
                // whichever comes first, at 12 px per tick.
                if(enemyFrame > 3 || enemyX - Player2.x > 60) {
                    phase++;
                    ph_ticks = 0;
                    stage = 5;
                    enemyFrame = 0;
                    LevelScreen.targetCameraX = (enemyX + Player2.x + enemySprite.getOriginX(0) - 176) / 2;
                    // The projectile starts 18 px right of the player, exactly its own height
                    // above world y 0, at rest.
                    throwX = Player2.x + 18;
                    throwY = -effectSprite.getOriginY(5);
                    throwVy = 0;
                    // The enemy becomes slot 0, already idle at its current spot, so stage 5 keeps
                    // showing it.
                    sprState[0] = 3;
                    sprFrame[0] = 0;
                    sprX[0] = enemyX;
                    sprY[0] = baseY;
                }
            } else if(phase == 11) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                int dy = 0;
                // Two gravity steps per tick make this first drop fall twice as fast as
                // updateThrow; only the second step's result decides landing.
                for(int i = 0; i < 2; i++) {
                    if(throwVy < 10) throwVy += 2;
                    dy = LevelScreen.sweepMove(throwX, throwY, effectSprite.getOriginX(5), effectSprite.getOriginY(5), 4, throwVy, false);
                    throwY += dy;
                }
                if(dy < throwVy) {
                    phase += 1;
                    // ph_ticks is decremented, not reset; phase 12 ends on Player2.mode, not on a
                    // tick count.
                    ph_ticks--;
                    LevelScreen.shakeTimer = 5;
                    Player2.mode = 3;
                    Player2.frame = 0;
                    Player2.vertSpeed = -10;
                    // The player is sent up at -10 with half of ±10 sideways by facing; with
                    // facing 2, as set at the start, jumpVx is -5.
                    Player2.jumpVx = ((Player2.facing == 1 ? 10 : -10) / 2);
                    Player2.pendingAttack = true;
                    LevelScreen.cameraMode = 0;
                    textIndex = 4;
                }
            } else if(phase == 12) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                if(Player2.mode == 0) {
                    phase++;
                    ph_ticks = 0;
                    textIndex = -1;
                }
            } else if(phase == 13) {
                LevelScreen.updateFrame(1);
                LevelScreen.updateCamera();
                updateSprites();
                // Holds for 6 ticks before the first relaunch.
                if(ph_ticks > 5) {
                    phase++;
                    ph_ticks = 0;
                    LevelScreen.updateFrame(16);
                    textIndex = 5;
                }
            } else if(phase == 14 || phase == 17 || phase == 20) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                if(ph_ticks > 3) {
                    ph_ticks = 0;
                    throwVy = -14;
                    if(phase == 14) {
                        sprX[3] = throwX;
                        sprY[3] = throwY;
                        sprState[3] = 1;
                        sprFrame[3] = 0;
                        // All spawned slots rise 6 px per tick; drifting right at 3 or 6 px
                        // spreads the pairs apart.
                        sprVX[3] = 3;
                        sprVY[3] = 6;
                    }

                    if(phase == 17) {
                        sprX[1] = throwX;
                        sprY[1] = throwY;
                        sprState[1] = 1;
                        sprFrame[1] = 0;
                        sprVX[1] = 3;
                        sprVY[1] = 6;

                        sprX[4] = throwX;
                        sprY[4] = throwY;
                        sprState[4] = 1;
                        sprFrame[4] = 0;
                        sprVX[4] = 6;
                        sprVY[4] = 6;
                    }

                    if(phase == 20) {
                        sprX[2] = throwX;
                        sprY[2] = throwY;
                        sprState[2] = 1;
                        sprFrame[2] = 0;
                        sprVX[2] = 3;
                        sprVY[2] = 6;

                        sprX[5] = throwX;
                        sprY[5] = throwY;
                        sprState[5] = 1;
                        sprFrame[5] = 0;
                        sprVX[5] = 6;
                        sprVY[5] = 6;
                    }
                    phase++;
                }
            } else if(phase == 15 || phase == 18 || phase == 21) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                // Follows the thrown projectile until updateThrow reports a landing, then shakes
                // for 4 ticks.
                if(!updateThrow()) {
                    phase++;
                    ph_ticks = 0;
                    LevelScreen.shakeTimer = 4;
                    textIndex = -1;
                    // phase has already been incremented, so 16 here means the landing ended phase
                    // 15, and only that one shows caption 6.
                    if(phase == 16) textIndex = 6;
                }
            } else if(phase == 16 || phase == 19 || phase == 22) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                // Phase 16 always waits 46 ticks; phases 19 and 22 also end as soon as
                // Player2.mode is 0.
                if(ph_ticks > 45 || (phase != 16 && Player2.mode == 0)) {
                    // Skipped for phase 22, the last wait before phase 23.
                    if(phase != 22) LevelScreen.updateFrame(16);
                    phase++;
                    ph_ticks = 0;
                    textIndex = -1;
                    // After the increment, 20 means phase 19 just ended, so caption 7 accompanies
                    // the last launch.
                    if(phase == 20) textIndex = 7;
                }
            } else if(phase == 23) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                boolean exit = true;
                for(int i = 0; i < 6; i++){
                    // Waits until all six slots are idle, which needs every launched slot to have
                    // flown, been re-placed and slid in.
                    if(sprState[i] != 3) exit = false;
                }
                if(exit) {
                    phase++;
                    ph_ticks = 0;
                    // The slots are set to state 2 for drawing, but phase 24 moves them itself
                    // without updateSprites.
                    for(int i = 0; i < 6; i++) {
                        sprFrame[i] = 0;
                        sprState[i] = 2;
                    }
                }
            } else if(phase == 24) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                for(int i = 0; i < 6; i++) {
                    sprFrame[i]++;
                    sprX[i] -= 12;
                }
                // With six steps from frame 0, slot 0's frame first exceeds 5 on the sixth tick,
                // so every slot moves 72 px left.
                if(sprFrame[0] > 5) {
                    phase++;
                    for(int i = 0; i < 6; i++) {
                        sprFrame[i] = 0;
                        sprState[i] = 3;
                    }

                    // Repeats the player jump from phase 11.
                    Player2.mode = 3;
                    Player2.frame = 0;
                    Player2.vertSpeed = -10;
                    Player2.jumpVx = (Player2.facing == 1 ? 10 : -10) / 2;
                    textIndex = 8;
                }
            } else if(phase == 25) {
                LevelScreen.updateFrame(0);
                LevelScreen.updateCamera();
                updateSprites();
                if(Player2.mode == 0) {
                    phase++;
                    for(int i = 0; i < 6; i++) {
                        sprFrame[i] = 0;
                        sprState[i] = 2;
                    }
                    LevelScreen.cameraMode = 3;
                    textIndex = 10;
                }
            } else if(phase == 26) {
                // The camera scrolls left 4 px per tick by hand while the slots run left 8 px per
                // tick.
                LevelScreen.updateFrame(2);
                LevelScreen.cameraX -= 4;
                boolean exit = true;
                for(int i = 0; i < 6; i++) {
                    sprFrame[i] = (sprFrame[i] + 1) % 6;
                    sprX[i] -= 8;
                    // The phase ends only when every slot's right edge (x plus animation 1's
                    // width) is at or left of the view's left edge.
                    if((sprX[i] + enemySprite.getOriginX(1)) - LevelScreen.cameraX > 0) exit = false;
                }
                if(exit) {
                    phase++;
                    ph_ticks = 0;
                    stage = 7;
                    textIndex = -1;
                }
            } else if(phase == 27) {
                LevelScreen.updateFrame(2);
                LevelScreen.updateCamera();
                for(int i = 0; i < 6; i++) {
                    sprFrame[i] = (sprFrame[i] + 1) % 6;
                    sprX[i] -= 12;
                }
                // The panel moves in 22 px per tick while the camera moves right by the same
                // amount.
                slideX -= slideStep;
                LevelScreen.cameraX += slideStep;
                // 176 reaches exactly 0 after 8 steps, which is not below 0; the ninth step gives
                // -22, which is clamped to 0 and ends the phase.
                if(slideX < 0) {
                    slideX = 0;
                    phase++;
                    ph_ticks = 0;
                }
            } else if(phase == 28) {
                // Holds the full panel for 46 ticks; phase 29 then ends the loop.
                if(ph_ticks > 45) {
                    phase++;
                }
            }

            if(frameLoop.isReady()) drawFrame();
            frameLoop.end();

        }

        // Releases the level, both sprite sets and the font, and drops the arrays so they can be
        // collected.
        LevelScreen.releaseLevel();
        enemySprite.release();
        enemySprite = null;
        effectSprite.release();
        effectSprite = null;
        textSprite.release();
        textSprite = null;
        textLines = null;

        sprX = null;
        sprY = null;
        sprState = null;
        sprFrame = null;
        sprVX = null;
        sprVY = null;
        LevelScreen.suppressFlush = false;
        LevelScreen.attractMode = false;
        LevelScreen.cameraMode = 0;
        // The scene's resource set is freed and collected before control returns.
        Game.loader.releaseAll();
        System.gc();
        Game.hasSave = false;
    }
}
