/*
 * Runs two kinds of fixed-position enemies, stored as parallel arrays indexed by monster. Kind 0
 * fires a projectile that travels left when the player is within range on its left. Kind 1 drops a
 * projectile that falls under gravity and may start a flyer where it lands. load creates and fills
 * the arrays, so it must run before the other per-monster methods. update advances each monster,
 * projectile, flyer and hit effect by one tick; collide, interact and touch change the same state
 * from rectangle overlaps, and draw and drawFinished only read it.
 */
import java.io.DataInputStream;

public final class Monsters extends GameObject {
    /**
     * Sprite groups used here: 0 and 1 are the bodies per kind, 2 and 3 the projectiles per kind,
     * 4 the knocked-out body, 5 the hit effect and 6 the flyer; the code uses each group's origin
     * values as its width and height.
     */
    public SpriteSet sprites;
    public short count;
    /**
     * Projectile size per kind, used by every projectile overlap test.
     */
    public int[] hitWidths;
    public int[] hitHeights;
    /**
     * Body size per kind; kinds read by load must be 0 or 1, because these arrays have two
     * entries.
     */
    public int[] kindWidths;
    public int[] kindHeights;
    /**
     * Top-left world position of each body; it changes only while the monster is knocked out.
     */
    public int[] xPositions;
    public int[] yPositions;
    /**
     * Second piece of a knocked-out kind 0 monster; it starts on the body and flies off along a
     * different path.
     */
    public int[] partX;
    public int[] partY;
    /**
     * Top-left world position of the monster's single projectile.
     */
    public int[] subX;
    public int[] subY;
    /**
     * Meaning depends on kind: kind 0 counts pixels travelled while the projectile is active, and
     * kind 1 holds its fall speed; for both, after a hit or landing it counts down the fade.
     */
    public int[] subTimer;
    /**
     * Top-left of the hit effect, fixed at load, so the effect plays at the spawn point even after
     * the body has flown away.
     */
    public int[] effectX;
    public int[] effectY;
    public int[] flyX;
    public int[] flyY;
    public byte[] kindSpeeds;
    public byte[] kinds;
    /**
     * Body state: 0 idle, 1 attacking, 2 knocked out and flying away, 3 gone.
     */
    public byte[] states;
    /**
     * Cooldown ticks while idle; animation step while attacking or knocked out.
     */
    public byte[] stateTimers;
    /**
     * 0 or 1, passed as the sprite row; while knocked out, 0 moves the body left and 1 moves it
     * right.
     */
    public byte[] facings;
    /**
     * Projectile state: 0 active, 1 fading after a hit or landing, 3 absent; draw also uses 0 or 1
     * as the projectile frame.
     */
    public byte[] subStates;
    /**
     * Hit effect frame; a value equal to fadeMax means no effect is shown.
     */
    public byte[] frames;
    /**
     * Flyer legs remaining; 0 means there is no flyer.
     */
    public byte[] flyTimers;
    /**
     * Ticks left in the current flyer leg, also used to choose the flyer's animation frame.
     */
    public byte[] flyPhases;
    /**
     * Flyer direction, 0 left and 1 right; also used as the flyer's sprite row.
     */
    public byte[] flyDirs;
    /**
     * Ticks until a kind 1 monster flips its facing.
     */
    public byte[] turnTimers;
    public int boxWidth;
    public int boxHeight;
    public int flyFrames;
    public int flyWidth;
    public int flyHeight;
    /**
     * Frame count of the hit effect group; because it is static, it holds the value set by the
     * most recently constructed instance.
     */
    public static byte fadeMax;

    /**
     * Caches body, projectile, effect and flyer sizes from the sprite set; load creates the
     * per-monster arrays.
     */
    public Monsters() {
        count = 0;
        sprites = new SpriteSet(Game.resources, 57, 56);
        kindHeights = new int[2];
        kindWidths = new int[2];
        kindSpeeds = new byte[2];
        kindWidths[0] = sprites.getOriginX(0);
        kindHeights[0] = sprites.getOriginY(0);
        kindSpeeds[0] = 6;
        kindWidths[1] = sprites.getOriginX(1);
        kindHeights[1] = sprites.getOriginY(1);
        kindSpeeds[1] = 2;
        hitWidths = new int[2];
        hitHeights = new int[2];
        hitWidths[0] = sprites.getOriginX(2);
        hitHeights[0] = sprites.getOriginY(2);
        hitWidths[1] = sprites.getOriginX(3);
        hitHeights[1] = sprites.getOriginY(3);
        fadeMax = (byte)sprites.getFrameCount(5);
        boxWidth = sprites.getOriginX(5);
        boxHeight = sprites.getOriginY(5);
        flyFrames = sprites.getFrameCount(6);
        flyWidth = sprites.getOriginX(6);
        flyHeight = sprites.getOriginY(6);
    }

    /**
     * Frees the sprite set and drops every array reference.
     */
    public final void release() {
        super.release();
        sprites.release();
        sprites = null;
        kindHeights = null;
        kindWidths = null;
        kindSpeeds = null;
        kinds = null;
        hitWidths = null;
        hitHeights = null;
        xPositions = null;
        yPositions = null;
        partX = null;
        partY = null;
        states = null;
        stateTimers = null;
        facings = null;
        subX = null;
        subY = null;
        subTimer = null;
        subStates = null;
        effectX = null;
        effectY = null;
        frames = null;
        flyX = null;
        flyY = null;
        flyTimers = null;
        flyPhases = null;
        flyDirs = null;
        turnTimers = null;
    }

    public final int getType() {
        return 159;
    }

    /**
     * Reads a one-byte count, then for each monster an x and y as unsigned 16-bit values and a
     * kind byte; a count of 0 creates no arrays.
     */
    public final void load(DataInputStream stream) {
        // A read error ends loading silently; count is already set, so entries after the failure
        // keep zero values.
        try {
            count = (short)stream.readUnsignedByte();

            if (count > 0) {
                xPositions = new int[count];
                yPositions = new int[count];
                partX = new int[count];
                partY = new int[count];
                states = new byte[count];
                stateTimers = new byte[count];
                kinds = new byte[count];
                facings = new byte[count];
                subX = new int[count];
                subY = new int[count];
                subTimer = new int[count];
                subStates = new byte[count];
                effectX = new int[count];
                effectY = new int[count];
                frames = new byte[count];
                flyX = new int[count];
                flyY = new int[count];
                flyTimers = new byte[count];
                flyPhases = new byte[count];
                flyDirs = new byte[count];
                turnTimers = new byte[count];

                for (int idx = 0; idx < count; ++idx) {
                    xPositions[idx] = stream.readUnsignedShort();
                    yPositions[idx] = stream.readUnsignedShort();
                    kinds[idx] = (byte)stream.readUnsignedByte();
                    partX[idx] = xPositions[idx];
                    partY[idx] = yPositions[idx];
                    // Starting facing is random.
                    facings[idx] = (byte)LevelScreen.game.nextRandom(2);
                    states[idx] = 0;
                    stateTimers[idx] = 0;
                    // 3 means no projectile is out, so the monster can attack as soon as its
                    // cooldown is 0.
                    subStates[idx] = 3;
                    // Starting at fadeMax keeps the hit effect hidden until a knock-out resets it
                    // to 0.
                    frames[idx] = fadeMax;
                    // Centres the effect box over the body and aligns their bottoms; for example,
                    // a 20x30 body at (100, 200) with a 40x50 box puts the effect at (90, 180).
                    effectX[idx] = xPositions[idx] - (boxWidth - kindWidths[kinds[idx]]) / 2;
                    effectY[idx] = yPositions[idx] - boxHeight + kindHeights[kinds[idx]];
                    flyTimers[idx] = 0;
                    turnTimers[idx] = (byte)(15 + LevelScreen.game.nextRandom(45));
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tests only active projectiles against the rectangle, using strict overlap on both axes. The
     * first one hit starts fading, costs a life and returns 2, so at most one life is lost per
     * call; 0 means no hit.
     */
    public final int collide(int x, int y, int width, int height) {
        // iterate over monster projectiles
        for (int idx = 0; idx < count; ++idx) {
            // active projectile touches the player
            if (subStates[idx] == 0 && subX[idx] < x + width && x < subX[idx] + hitWidths[kinds[idx]] && subY[idx] < y + height && y < subY[idx] + hitHeights[kinds[idx]]) {
                subStates[idx] = 1;
                // update then counts this down over three ticks before setting the projectile
                // absent.
                subTimer[idx] = 3;
                LevelScreen.loseLife();
                return 2;
            }
        }

        return 0;
    }

    /**
     * Tests each monster's body and then its projectile, stopping at the first hit and returning
     * 8, or 0 for no hit. A body hit starts the hit effect and knocks the monster out, sending it
     * left when direction is 1 and right otherwise.
     */
    public final int interact(int x, int y, int width, int height, int direction) {
        // iterate over monsters
        for (int idx = 0; idx < count; ++idx) {
            // monster body hit
            if (states[idx] != 3 && states[idx] != 2 && xPositions[idx] < x + width && x < xPositions[idx] + kindWidths[kinds[idx]] && yPositions[idx] < y + height && y < yPositions[idx] + kindHeights[kinds[idx]]) {
                frames[idx] = 0;
                states[idx] = 2;
                stateTimers[idx] = 0;
                facings[idx] = (byte)(direction == 1 ? 0 : 1);
                return 8;
            }
            // active projectile hit, using an enlarged area
            if (subStates[idx] == 0 && subX[idx] < x + width && x < subX[idx] + hitWidths[kinds[idx]] * 3 && subY[idx] < y + height && y < subY[idx] + hitHeights[kinds[idx]] * 3) {
                // Destroying a projectile here costs the player no life, unlike collide.
                subStates[idx] = 1;
                subTimer[idx] = 3;
                return 8;
            }
        }

        return 0;
    }

    /**
     * Applies the same body test and knock-out as interact, but ignores projectiles and returns 4
     * on a hit.
     */
    public final int touch(int x, int y, int width, int height, int direction) {
        // iterate over monsters
        for (int idx = 0; idx < count; ++idx) {
            // monster body hit
            if (states[idx] != 3 && states[idx] != 2 && xPositions[idx] < x + width && x < xPositions[idx] + kindWidths[kinds[idx]] && yPositions[idx] < y + height && y < yPositions[idx] + kindHeights[kinds[idx]]) {
                frames[idx] = 0;
                states[idx] = 2;
                stateTimers[idx] = 0;
                facings[idx] = (byte)(direction == 1 ? 0 : 1);
                return 4;
            }
        }

        return 0;
    }

    /**
     * Both kinds share the state codes but differ in trigger range, projectile motion and turning;
     * the hit effect advances for every monster whatever its kind or state.
     */
    public final void update() {
        // iterate over monsters
        for (int idx = 0; idx < count; ++idx) {
            if (kinds[idx] == 0) {
                int distance;
                // projectile: fading after a hit, or moving left
                if (subStates[idx] == 1) {
                    // Fade countdown that collide or interact started.
                    --subTimer[idx];
                    if (subTimer[idx] < 1) {
                        subStates[idx] = 3;
                    }
                } else if (subStates[idx] == 0) {
                    // Moves 8 pixels left per tick while subTimer tracks the distance; it passes
                    // 220 on tick 28, after 224 pixels, and the projectile vanishes.
                    subX[idx] -= 8;
                    subTimer[idx] += 8;
                    if (subTimer[idx] > 220) {
                        subStates[idx] = 3;
                    }
                }
                // idle
                if (states[idx] == 0) {
                    // Kind 0 always uses row 0 while idle or attacking.
                    facings[idx] = 0;
                    // cooldown before the next attack
                    if (stateTimers[idx] > 0) {
                        --stateTimers[idx];
                    } else {
                        // A positive distance means the player's x is left of the monster's x.
                        distance = xPositions[idx] - Player2.x;
                        // player is close enough on the left
                        if (subStates[idx] == 3 && distance > 0 && distance < 120) {
                            states[idx] = 1;
                            stateTimers[idx] = 0;
                            // The sound plays only when the body overlaps the camera view.
                            if (xPositions[idx] < LevelScreen.cameraX + LevelScreen.viewWidth && LevelScreen.cameraX < xPositions[idx] + kindWidths[kinds[idx]] && yPositions[idx] < LevelScreen.cameraY + LevelScreen.viewHeight && LevelScreen.cameraY < yPositions[idx] + kindHeights[kinds[idx]]) {
                                LevelScreen.playSound(2);
                            }
                        }
                    }
                // attack animation
                } else if (states[idx] == 1) {
                    facings[idx] = 0;
                    ++stateTimers[idx];
                    // launch the projectile
                    if (stateTimers[idx] == Tables.climbCount - 1) {
                        subX[idx] = xPositions[idx] + 8;
                        subY[idx] = yPositions[idx] + 18;
                        subTimer[idx] = 0;
                        subStates[idx] = 0;
                    }
                    // back to idle
                    if (stateTimers[idx] > Tables.climbCount - 1) {
                        // Ends the tick after launch, so draw reads climbFrames only with indices 0
                        // to climbCount - 1; then a 45-tick cooldown.
                        states[idx] = 0;
                        stateTimers[idx] = 45;
                    }
                // knocked out, flying off screen
                } else if (states[idx] == 2) {
                    // The body rises 10 and drifts 14 per tick while the second piece rises 14 and
                    // drifts 10, so the two pieces separate.
                    yPositions[idx] -= 10;
                    if (facings[idx] == 0) {
                        xPositions[idx] -= 14;
                    } else {
                        xPositions[idx] += 14;
                    }

                    partY[idx] -= 14;
                    if (facings[idx] == 0) {
                        partX[idx] -= 10;
                    } else {
                        partX[idx] += 10;
                    }
                    // gone once both parts left the top
                    if (yPositions[idx] < -kindHeights[kinds[idx]] && partY[idx] < -kindHeights[kinds[idx]]) {
                        states[idx] = 3;
                    }
                    // Loops stateTimers from 0 to the frame count of group 2 minus 1; draw uses it
                    // as the knocked-out frame.
                    ++stateTimers[idx];
                    if (stateTimers[idx] > sprites.getFrameCount(2) - 1) {
                        stateTimers[idx] = 0;
                    }
                }
            } else if (kinds[idx] == 1) {
                // falling projectile
                if (subStates[idx] == 0) {
                    // subTimer is the fall speed here: it grows by 2 per tick from 0 and stops at
                    // 10.
                    if (subTimer[idx] < 10) {
                        subTimer[idx] += 2;
                    }
                    int deltaY;
                    // landed?
                    if ((deltaY = LevelScreen.sweepMove(subX[idx], subY[idx], hitWidths[1], hitHeights[1], 4, subTimer[idx], false)) < 1) {
                        // sometimes start a flyer where it landed
                        if (flyTimers[idx] == 0 && LevelScreen.game.nextRandom(2) == 0) {
                            // A flyer starts only if none is active and the random draw allows it,
                            // with a random leg count, direction and leg length.
                            flyTimers[idx] = (byte)(2 + LevelScreen.game.nextRandom(3));
                            flyDirs[idx] = (byte)LevelScreen.game.nextRandom(2);
                            flyPhases[idx] = (byte)(20 + LevelScreen.game.nextRandom(30));
                            // Centres the flyer horizontally on the projectile and aligns their
                            // bottoms.
                            flyX[idx] = subX[idx] + (hitWidths[1] - sprites.getOriginX(6)) / 2;
                            flyY[idx] = subY[idx] + hitHeights[1] - sprites.getOriginY(6);
                        }

                        // subTimer still holds the fall speed, so the fade then lasts that many
                        // ticks, for example 10 after a long fall.
                        subStates[idx] = 1;
                    } else {
                        subY[idx] += deltaY;
                        // fell below the map
                        if (subY[idx] > LevelScreen.mapPixelHeight) {
                            subStates[idx] = 3;
                        }
                    }
                }

                if (subStates[idx] == 1) {
                    --subTimer[idx];
                    if (subTimer[idx] < 1) {
                        subStates[idx] = 3;
                    }
                }

                // flyer moves back and forth a few times
                if (flyTimers[idx] > 0) {
                    // Moves the flyer 1 pixel per tick; when a leg ends, the direction flips, a
                    // new leg length is drawn and one leg is used up.
                    if (flyPhases[idx] > 0) {
                        --flyPhases[idx];
                        flyX[idx] += flyDirs[idx] == 0 ? -1 : 1;
                    } else {
                        flyDirs[idx] = (byte)(1 - flyDirs[idx]);
                        flyPhases[idx] = (byte)(20 + LevelScreen.game.nextRandom(30));
                        --flyTimers[idx];
                    }
                }
                // idle, turning around now and then
                if (states[idx] == 0) {
                    // turnTimers runs while idle and while attacking.
                    --turnTimers[idx];
                    // Once the counter drops below 0, a new delay is drawn and the facing flips.
                    if (turnTimers[idx] < 0) {
                        turnTimers[idx] = (byte)(15 + LevelScreen.game.nextRandom(45));
                        facings[idx] = (byte)(1 - facings[idx]);
                    }
                    // cooldown before the next attack
                    if (stateTimers[idx] > 0) {
                        --stateTimers[idx];
                    } else {
                        int distance = xPositions[idx] - Player2.x;
                        // player is close enough on either side
                        if (subStates[idx] == 3 && distance > -40 && distance < 40) {
                            states[idx] = 1;
                            stateTimers[idx] = 0;

                            if (xPositions[idx] < LevelScreen.cameraX + LevelScreen.viewWidth && LevelScreen.cameraX < xPositions[idx] + kindWidths[kinds[idx]] && yPositions[idx] < LevelScreen.cameraY + LevelScreen.viewHeight && LevelScreen.cameraY < yPositions[idx] + kindHeights[kinds[idx]]) {
                                LevelScreen.playSound(2);
                            }
                        }
                    }
                // attack animation
                } else if (states[idx] == 1) {
                    --turnTimers[idx];
                    if (turnTimers[idx] < 0) {
                        turnTimers[idx] = (byte)(15 + LevelScreen.game.nextRandom(45));
                        facings[idx] = (byte)(1 - facings[idx]);
                    }

                    ++stateTimers[idx];
                    // drop the projectile
                    if (stateTimers[idx] == Tables.hopCount - 2) {
                        subX[idx] = xPositions[idx] + (kindWidths[1] - hitWidths[1]) / 2;
                        subY[idx] = yPositions[idx] + kindHeights[1] - hitHeights[1];
                        subTimer[idx] = 0;
                        subStates[idx] = 0;
                    }
                    // back to idle with a random cooldown
                    if (stateTimers[idx] > Tables.hopCount - 1) {
                        // Reached the tick after stateTimers passes hopCount - 1, so hopFrames is
                        // read only with indices 0 to hopCount - 1.
                        states[idx] = 0;
                        stateTimers[idx] = (byte)(15 + LevelScreen.game.nextRandom(30));
                    }
                // knocked out, flying off screen
                } else if (states[idx] == 2) {
                    // Kind 1 has no second piece, so only the body flies off, and the monster is
                    // gone once it is above the map top.
                    yPositions[idx] -= 10;
                    if (facings[idx] == 0) {
                        xPositions[idx] -= 14;
                    } else {
                        xPositions[idx] += 14;
                    }
                    if (yPositions[idx] < -kindHeights[kinds[idx]]) {
                        states[idx] = 3;
                    }

                    ++stateTimers[idx];
                    if (stateTimers[idx] > sprites.getFrameCount(2) - 1) {
                        stateTimers[idx] = 0;
                    }
                }
            }
            // advance the hit effect animation
            if (frames[idx] < fadeMax) {
                ++frames[idx];
            }
        }

    }

    /**
     * Draws each active kind 1 flyer that overlaps the camera view, using flyDirs as the row and
     * flyPhases modulo flyFrames as the frame, so the animation steps as the leg counts down.
     */
    public final void drawFinished() {
        int cameraX = LevelScreen.cameraX;
        int cameraY = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;
        // iterate over flyers
        for (int idx = 0; idx < count; ++idx) {
            if (kinds[idx] == 1 && flyTimers[idx] > 0 && flyX[idx] < cameraRight && cameraX < flyX[idx] + flyWidth && flyY[idx] < cameraBottom && cameraY < flyY[idx] + flyHeight) {
                sprites.drawFrame(graphics, 6, flyDirs[idx], flyPhases[idx] % flyFrames, flyX[idx] - cameraX, flyY[idx] - cameraY);
            }
        }
    }

    /**
     * For each monster, draws the projectile, then the body, then the hit effect, each only when
     * it overlaps the camera view; screen positions are world positions minus the camera origin.
     */
    public final void draw() {
        int cameraX = LevelScreen.cameraX;
        int cameraY = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;

        // iterate over monsters
        for (int idx = 0; idx < count; ++idx) {
            // projectile
            if (subStates[idx] != 3 && subX[idx] < cameraRight && cameraX < subX[idx] + hitWidths[kinds[idx]] && subY[idx] < cameraBottom && cameraY < subY[idx] + hitHeights[kinds[idx]]) {
                // Group 2 plus kind picks the projectile sprite, and subStates 0 or 1 picks the
                // active or fading frame.
                sprites.drawFrame(graphics, 2 + kinds[idx], 0, subStates[idx], subX[idx] - cameraX, subY[idx] - cameraY);
            }
            // monster body
            if (states[idx] != 3 && xPositions[idx] < cameraRight && cameraX < xPositions[idx] + kindWidths[kinds[idx]] && yPositions[idx] < cameraBottom && cameraY < yPositions[idx] + kindHeights[kinds[idx]]) {
                // idle
                if (states[idx] == 0) {
                    sprites.drawFrame(graphics, kinds[idx], facings[idx], 0, xPositions[idx] - cameraX, yPositions[idx] - cameraY);
                } else if (states[idx] == 1) {
                    if (kinds[idx] == 0) {
                        // Kind 0 always uses row 0 and maps the attack step to a frame through
                        // climbFrames; kind 1 keeps its facing and uses hopFrames.
                        sprites.drawFrame(graphics, 0, 0, Tables.climbFrames[stateTimers[idx]], xPositions[idx] - cameraX, yPositions[idx] - cameraY);
                    } else {
                        sprites.drawFrame(graphics, 1, facings[idx], Tables.hopFrames[stateTimers[idx]], xPositions[idx] - cameraX, yPositions[idx] - cameraY);
                    }

                } else if (states[idx] == 2) {
                    // The knocked-out sprite uses stateTimers as its frame; kind 0 also draws its
                    // second piece with the same frame.
                    sprites.drawFrame(graphics, 4, facings[idx], stateTimers[idx], xPositions[idx] - cameraX, yPositions[idx] - cameraY);

                    if (kinds[idx] == 0) {
                        sprites.drawFrame(graphics, 4, facings[idx], stateTimers[idx], partX[idx] - cameraX, partY[idx] - cameraY);
                    }
                }
            }
            // hit effect
            if (frames[idx] < fadeMax && effectX[idx] < cameraRight && cameraX < effectX[idx] + boxWidth && effectY[idx] < cameraBottom && cameraY < effectY[idx] + boxHeight) {
                sprites.drawFrame(graphics, 5, 0, frames[idx], effectX[idx] - cameraX, effectY[idx] - cameraY);
            }
        }
    }
}
