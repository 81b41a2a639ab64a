/*
 * Runs the pickup boxes: hitting a closed box with enough score releases its icon, which hops up,
 * falls under gravity and rests where it lands until the player touches it and gets the effect for
 * its kind. interact opens boxes, collide collects icons, and update moves icons and advances the
 * hop arc, box bob and collect effect. drawFinished paints the boxes and draw paints free icons
 * and effects from that shared state. load creates the arrays and must run first.
 */
import java.io.DataInputStream;

/**
 * Pickup boxes kept as parallel arrays indexed by pickup. states: 0 closed or emptied box, 1 icon
 * released and moving, 2 icon resting. fallSpeeds hold a vertical speed, or -9999 for not moving or
 * lost and -9998 for landed.
 */
public final class Pickups extends GameObject {
    /**
     * Group 5 is the box base, 4 the box top, 0 to 3 the icons per kind, 6 to 9 the labels per
     * kind and 10 the collect effect; origin values serve as sizes.
     */
    public SpriteSet sprites = new SpriteSet(Game.resources, 65, 64);
    public short count;
    public byte[] states;
    /**
     * Step along Tables.hopArc while the icon is released.
     */
    public byte[] frames;
    /**
     * Kind 0 to 3; it indexes the four-entry size and offset arrays.
     */
    public byte[] kinds;
    /**
     * Collect effect frame; a value equal to fadeLimit means the effect is hidden.
     */
    public byte[] fades;
    public int[] xPositions;
    public int[] yPositions;
    public int[] xOffsets;
    public int[] drawXOffsets;
    public int[] yOffsets;
    /**
     * World top-left of the released icon.
     */
    public int[] iconX;
    public int[] iconY;
    public int[] widths;
    public int[] heights;
    public int[] fallSpeeds;
    /**
     * Vertical bob of each closed box top, bounced by update between -4 and 4.
     */
    public int bobPhase;
    public int bobStep;
    /**
     * Shifts the top so it is centred over the base.
     */
    public int sheetOffsetX = (sprites.getOriginX(5) - sprites.getOriginX(4)) / 2;
    public int boxWidth = sprites.getOriginX(5); // size of pickup hit box area
    public int boxHeight = sprites.getOriginY(5); // size of pickup hit box area
    public byte fadeLimit;

    public Pickups() {
        xOffsets = new int[4]; // offset of small sprite X within large sprite of 4 available
        yOffsets = new int[4]; // offset of small sprite Y within large
        drawXOffsets = new int[4];
        widths = new int[4];
        heights = new int[4];
        for (int idx = 0; idx < 4; idx++) {
            widths[idx] = sprites.getOriginX(idx);
            heights[idx] = sprites.getOriginY(idx);

            xOffsets[idx] = (sprites.getOriginX(4) - widths[idx]) / 2;
            // Centres the icon in a 24-pixel band of the top; for example, an icon 16 high gets an
            // offset of 4.
            yOffsets[idx] = (24 - heights[idx]) / 2;

            // Centres each label, from groups 6 to 9, horizontally within the box top.
            drawXOffsets[idx] = (sprites.getOriginX(4) - sprites.getOriginX(6 + idx)) / 2;
        }
        fadeLimit = (byte)sprites.getFrameCount(10);

        bobPhase = 0;
        bobStep = 1;
    }

    /**
     * Frees the sprite set and drops every array reference.
     */
    public final void release() {
        super.release();
        sprites.release();
        sprites = null;
        states = null;
        frames = null;
        xPositions = null;
        yPositions = null;
        kinds = null;
        xOffsets = null;
        drawXOffsets = null;
        yOffsets = null;
        fallSpeeds = null;
        fades = null;
        iconX = null;
        iconY = null;
        widths = null;
        heights = null;
    }

    public final int getType() {
        return 143;
    }

    /**
     * Reads a one-byte count, then for each box an x and y as unsigned 16-bit values and a kind
     * byte; a read error ends loading silently with count already set.
     */
    public final void load(DataInputStream stream) {
        try {
            count = (short)stream.readUnsignedByte();

            if (count > 0) {
                xPositions = new int[count];
                yPositions = new int[count];
                states = new byte[count];
                frames = new byte[count];
                kinds = new byte[count];
                fallSpeeds = new int[count];
                fades = new byte[count];
                iconX = new int[count];
                iconY = new int[count];

                for (int idx = 0; idx < count; ++idx) {
                    xPositions[idx] = stream.readUnsignedShort();
                    yPositions[idx] = stream.readUnsignedShort();
                    kinds[idx] = (byte)stream.readUnsignedByte();
                    states[idx] = 0;
                    // -9999 keeps the icon inside the box and not moving.
                    fallSpeeds[idx] = -9999;
                    fades[idx] = fadeLimit;
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles every closed box that overlaps the rectangle, not just the first, and returns 8 if
     * at least one was released. A box whose price is above the score stays closed, and its speed
     * is reset to -9999.
     */
    public final int interact(int x, int y, int width, int height, int direction) {
        int result = 0;

        // iterate over pickups
        for (int idx = 0; idx < count; ++idx) {
            if (states[idx] == 0 && xPositions[idx] < x + width && x < xPositions[idx] + boxWidth && yPositions[idx] < y + height && y < yPositions[idx] + boxHeight) {
                // The kind's pickupPrices value is both the score needed and the amount passed to
                // addScore.
                if (LevelScreen.score >= Tables.pickupPrices[kinds[idx]]) {
                    states[idx] = 1;
                    frames[idx] = 0;
                    // Launch speed: update adds 2 before each move, so the icon rises
                    // 12+10+8+6+4+2 = 42 pixels before it starts to fall.
                    fallSpeeds[idx] = -14;
                    iconX[idx] = xPositions[idx] + sheetOffsetX + xOffsets[kinds[idx]];
                    // frames was just set to 0, so this uses the first arc offset, 34 pixels above
                    // the base, matching the drawn top.
                    iconY[idx] = yPositions[idx] - 34 + Tables.hopArc[frames[idx]] + yOffsets[kinds[idx]];
                    fades[idx] = fadeLimit;
                    result |= 8;
                    LevelScreen.addScore(Tables.pickupPrices[kinds[idx]], false);
                } else {
                    fallSpeeds[idx] = -9999;
                }
            }
        }

        return result;
    }

    /**
     * Collects each released or resting icon that overlaps the rectangle and applies the effect
     * for its kind; the method always returns 0.
     */
    public final int collide(int x, int y, int width, int height) {
        // iterate over released pickups
        for (int idx = 0; idx < count; ++idx) {
            if ((states[idx] == 1 || states[idx] == 2) && iconX[idx] < x + width && x < iconX[idx] + widths[kinds[idx]] && iconY[idx] < y + height && y < iconY[idx] + heights[kinds[idx]]) {
                states[idx] = 0;
                fades[idx] = 0;
                // Re-centres the position on the collect effect sprite, which draw then shows at
                // iconX and iconY.
                iconX[idx] += (widths[kinds[idx]] - sprites.getOriginX(10)) / 2;
                iconY[idx] += (heights[kinds[idx]] - sprites.getOriginY(10)) / 2;

                switch (kinds[idx]) {
                    case 0:
                        // rightCounter is capped at 9.
                        if (LevelScreen.rightCounter < 9) {
                            ++LevelScreen.rightCounter;
                        }
                        break;
                    case 1:
                        // Sets the life limit to 5 and refills lives up to it.
                        LevelScreen.maxLives = 5;

                        if (LevelScreen.livesLeft < LevelScreen.maxLives) {
                            LevelScreen.livesLeft = LevelScreen.maxLives;
                        }
                        break;
                    case 2:
                        // Refills lives to the current limit without changing the limit.
                        if (LevelScreen.livesLeft < LevelScreen.maxLives) {
                            LevelScreen.livesLeft = LevelScreen.maxLives;
                        }
                        break;
                    case 3:
                        LevelScreen.adjustLeftCounter(true);
                }

                // Marks the icon as not moving, so draw stops showing it.
                fallSpeeds[idx] = -9999;
                states[idx] = 0;
            }
        }

        return 0;
    }

    public final void update() {
        // The check runs before the step, so bobPhase goes 0, 1, 2, 3, 4, 3 and down to -4 before
        // turning again.
        if (bobPhase > 3 || bobPhase < -3) {
            bobStep = -bobStep;
        }

        // just bob around

        bobPhase += bobStep;

        // iterate over pickups
        for (int idx = 0; idx < count; ++idx) {
            // released pickup: falls once its vertical speed turns positive
            if (states[idx] == 1) {
                int deltaY;

                // Only icons that are still moving get gravity; landed (-9998) and lost (-9999)
                // icons are skipped.
                if (fallSpeeds[idx] > -9998) {
                    // Speed grows by 2 per tick, up to 10.
                    if (fallSpeeds[idx] < 10) {
                        fallSpeeds[idx] += 2;
                    }

                    // move only while heading down; landing marks it as resting
                    if ((deltaY = fallSpeeds[idx]) > 0) {
                        // Only downward moves go through sweepMove, whose result is the distance
                        // applied; 0 means the icon is blocked, so it lands.
                        if ((deltaY = LevelScreen.sweepMove(iconX[idx], iconY[idx], widths[kinds[idx]], heights[kinds[idx]], 4, deltaY, false)) == 0) {
                            fallSpeeds[idx] = -9998;
                        }
                    }

                    iconY[idx] += deltaY;

                    // Dropping below the map marks the icon as lost.
                    if (iconY[idx] > LevelScreen.mapPixelHeight) {
                        fallSpeeds[idx] = -9999;
                    }
                }

                // Steps through the hop arc once and stops at its last index, shaking the screen
                // at step 7 and again at the end.
                if (frames[idx] < Tables.hopArcCount - 1) {
                    ++frames[idx];

                    if (frames[idx] == 7) {
                        LevelScreen.shakeTimer += 4;
                    }

                    if (frames[idx] == Tables.hopArcCount - 1) {
                        LevelScreen.shakeTimer += 2;
                    }
                }

                // The state settles only after the arc ends: a lost icon returns the box to state
                // 0 and a landed icon rests; an icon still falling stays in state 1.
                if (frames[idx] == Tables.hopArcCount - 1) {
                    if (fallSpeeds[idx] == -9999) {
                        states[idx] = 0;
                    } else if (fallSpeeds[idx] == -9998) {
                        states[idx] = 2;
                    }
                }
            }

            // advance the pickup effect animation
            if (fades[idx] < fadeLimit) {
                ++fades[idx];
            }
        }
    }

    /**
     * Draws each box whose base overlaps the camera view: the base, the top, the icon while it is
     * still inside, and the label for its kind.
     */
    public final void drawFinished() {
        int cameraX = LevelScreen.cameraX;
        int cameraY = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;

        // iterate over pickup boxes
        for (int idx = 0; idx < count; ++idx) {
            // world y of the box base, raised by the hop arc while released
            int baseY = yPositions[idx] + (states[idx] == 1 ? Tables.hopArc[frames[idx]] : 0);
            // While released, the top follows the hop arc; otherwise it bobs with bobPhase.
            int topY = yPositions[idx] - 34 + (states[idx] == 1 ? Tables.hopArc[frames[idx]] : bobPhase);

            // if the box base fits in camera window
            if (xPositions[idx] < cameraRight && cameraX < xPositions[idx] + boxWidth && baseY < cameraBottom && cameraY < baseY + boxHeight) {
                // draw box base
                sprites.drawFrame(graphics, 5, 0, 0, xPositions[idx] - cameraX, baseY - cameraY);
                // draw box top
                sprites.drawFrame(graphics, 4, 0, 0, xPositions[idx] + sheetOffsetX - cameraX, topY - cameraY);
                // draw pickup icon while it is still inside
                if (fallSpeeds[idx] < -9997 && states[idx] != 2) {
                    // Icon shown inside the box for either sentinel, -9999 or -9998, but not once
                    // it rests outside.
                    sprites.drawFrame(graphics, kinds[idx], 0, 0, xPositions[idx] + sheetOffsetX + xOffsets[kinds[idx]] - cameraX, topY + yOffsets[kinds[idx]] - cameraY);
                }
                // draw label for the pickup kind
                sprites.drawFrame(graphics, 6 + kinds[idx], 0, 0, xPositions[idx] + sheetOffsetX + drawXOffsets[kinds[idx]] - cameraX, topY + 15 - cameraY);
            }
        }
    }

    public final void draw() {
        int cameraX = LevelScreen.cameraX;
        int cameraY = LevelScreen.cameraY;

        // iterate over released pickups
        for (int idx = 0; idx < count; ++idx) {
            // In state 1 after landing, the icon is skipped here and drawn inside the box by
            // drawFinished until update moves it to state 2.
            if (states[idx] == 1 && fallSpeeds[idx] > -9998 || states[idx] == 2) {
                sprites.drawFrame(graphics, kinds[idx], 0, 0, iconX[idx] - cameraX, iconY[idx] - cameraY);
            }

            // The collect effect plays from the position collide re-centred.
            if (fades[idx] < fadeLimit) {
                sprites.drawFrame(graphics, 10, 0, fades[idx], iconX[idx] - cameraX, iconY[idx] - cameraY);
            }
        }
    }
}
