/*
 * A boss that chases the player to the right through the phase machine described below. load reads
 * its base y, its jump points and the end trigger x, and restartChase returns it to the start of
 * the chase. Each update advances the phase, moves x, keeps LevelScreen's shake timer and camera
 * mode in step, and spawns shots into a fixed pool of 20 slots that rise each tick. collide sets
 * LevelScreen's death state when the x ranges overlap, and drawFinished builds the body from
 * several sprite parts according to the phase. All shared state it touches is in static
 * LevelScreen fields.
 */
import java.io.DataInputStream;

/**
 * Phases: 0 shakes in place for 30 ticks, 1 chases right accelerating to 6 px per tick, 2 jumps at
 * a jump point, 3 drifts back 1 px per tick, 4 stands still. The body is treated as 137 px wide.
 */
public final class BossShip extends GameObject
{
    /**
     * Animation ids for the part drawn on the body. FRAME_SEQUENCE maps an 8-tick counter onto
     * them, so ticks 0-3 use animation 4 and ticks 4-7 use animation 5.
     */
    public static final int[] ATTACK_FRAMES = new int[]{ 4, 5 };
    public static final byte[] FRAME_SEQUENCE = new byte[]{ 0, 0, 0, 0, 1, 1, 1, 1 };
    public SpriteSet sprite = new SpriteSet(Game.resources, 72, 71);
    public int jumpPointCount;
    public int triggerX;
    /**
     * Left edge of the body in level pixels; the body spans x to x + 137.
     */
    public int x;
    public int baseY;
    public int phase;
    public int phaseTimer;
    public int speed;
    public int shotWidth;
    /**
     * Parallel with jumpPointUsed, and both are null when the level has no jump points.
     * jumpPointUsed holds 1 once a point has started a jump during this chase.
     */
    public int[] jumpPointXs;
    /**
     * shotStates holds both the animation frame and the age in ticks of each shot.
     */
    public int[] shotXs;
    public int[] shotYs;
    public byte[] jumpPointUsed;
    public byte[] shotStates;
    // A shot whose state reaches the frame count is free for reuse
    public static byte INACTIVE_SHOT;

    public BossShip()
    {
        // The field is static, so every instance shares the value set by the last one built.
        INACTIVE_SHOT = (byte)sprite.getFrameCount(6);
        shotXs = new int[20];
        shotYs = new int[20];
        shotStates = new byte[20];

        for (int k = 0; k < 20; ++k)
            shotStates[k] = INACTIVE_SHOT;

        // The origin x of animation 6 serves as the shot width for culling.
        shotWidth = sprite.getOriginX(6);
    }

    public final void release()
    {
        super.release();
        sprite.release();
        sprite = null;
        jumpPointXs = null;
        jumpPointUsed = null;
        shotXs = null;
        shotYs = null;
        shotStates = null;
    }

    /**
     * Returns the boss to phase 0 with a 30-tick countdown and clears the used flag of every jump
     * point so each can trigger again. The starting x is minus the origin x of animation 1. Sets
     * LevelScreen.cameraMode to 1, and the end of phase 3 sets it back to 0.
     */
    public final void restartChase()
    {
        speed = 0;
        x = -sprite.getOriginX(1);
        phase = 0;
        phaseTimer = 30;
        LevelScreen.cameraMode = 1;

        for (int k = 0; k < jumpPointCount; ++k)
            jumpPointUsed[k] = 0;
    }

    public final int getType()
    {
        return 134;
    }

    public final void load(DataInputStream stream)
    {
        // Runs before the new counts are read, so it only clears flags from earlier data. On a new
        // object jumpPointCount is 0 and its loop is skipped.
        restartChase();

        try
        {
            // Layout: base y (2 bytes), jump point count (1 byte), each jump point x (2 bytes),
            // then trigger x (2 bytes). A failed read keeps the values read before it.
            baseY = stream.readUnsignedShort();
            jumpPointCount = stream.readUnsignedByte();

            if (jumpPointCount > 0)
            {
                jumpPointXs = new int[jumpPointCount];
                jumpPointUsed = new byte[jumpPointCount];

                for (int k = 0; k < jumpPointCount; ++k)
                {
                    jumpPointXs[k] = stream.readUnsignedShort();
                    jumpPointUsed[k] = 0;
                }
            }
            else
            {
                jumpPointXs = null;
                jumpPointUsed = null;
            }

            triggerX = stream.readUnsignedShort();
            return;
        }
        catch (java.lang.Exception e)
        {
            return;
        }
    }

    /**
     * Claims free slots in index order until count shots are placed or the pool runs out, so fewer
     * than count may fire. A count below 1 still fires one shot when a slot is free. Mode 1 always
     * uses offset entry 0; other modes use entry 1 plus nextRandom(Tables.shotOffsetCount - 1).
     * During phases 2 and 3 the shot base follows the jump arc.
     */
    private void fireShots(int count, int mode)
    {
        int remaining = count;
        int shotBaseY = baseY;

        if (phase == 2 || phase == 3)
            shotBaseY += Tables.jumpArc[phaseTimer % Tables.jumpArcCount];

        for (int k = 0; k < 20; ++k)
            if (shotStates[k] == INACTIVE_SHOT)
            {
                int slot;

                if (mode == 1)
                    slot = 0;
                else
                    slot = 1 + LevelScreen.game.nextRandom(Tables.shotOffsetCount - 1);

                shotXs[k] = x + Tables.shotOffsetX[slot];
                shotYs[k] = shotBaseY + Tables.shotOffsetY[slot];
                shotStates[k] = 0;

                if (--remaining < 1)
                    return;
            }
    }

    /**
     * Compares only the x ranges. On overlap during phases 0-2 it resets lives to 3, sets
     * deathPending, switches screenMode to 2 with a 20-tick deathTimer and returns 2. The
     * screenMode != 2 check stops later ticks from triggering it again while that mode lasts.
     */
    public final int collide(int hitX, int hitY, int hitWidth, int hitHeight)
    {
        int result = 0;

        if (phase < 3 && LevelScreen.screenMode != 2 && x < hitX + hitWidth && hitX < x + 137)
        {
            result = 2;
            LevelScreen.maxLives = 3;
            LevelScreen.livesLeft = LevelScreen.maxLives;
            LevelScreen.deathPending = true;
            LevelScreen.adjustLeftCounter(false);
            LevelScreen.screenMode = 2;
            LevelScreen.deathTimer = 20;
            LevelScreen.pendingAction = 0;
        }

        return result;
    }

    public final void update()
    {
        if (phase == 0)
        {
            // Holding shakeTimer at 1 or more keeps the screen shaking for as long as this phase
            // runs.
            if (LevelScreen.shakeTimer < 1)
                LevelScreen.shakeTimer = 1;

            --phaseTimer;

            if (phaseTimer < 1)
            {
                phase = 1;
                phaseTimer = 0;
            }
        }
        else if (phase == 1)
        {
            // Speed rises by 1 each tick, so x moves 1, 2, 3, 4, 5, 6 px and then 6 px every tick.
            if (speed < 6)
                speed++;

            x += speed;

            if (LevelScreen.shakeTimer < 1)
                LevelScreen.shakeTimer = 1;

            // phaseTimer cycles 0-7 here, so shots fire at 0 and 4, once every 4 ticks.
            // drawFinished uses the same counter for the bob and the part animation.
            phaseTimer = (phaseTimer + 1) % 8;

            if (phaseTimer % 4 == 0)
                fireShots(1, 1);

            // The end trigger is checked first. Otherwise the first unused jump point inside the
            // body starts a jump, and each point is used once.
            if (x < triggerX && triggerX < x + 137)
            {
                phase = 3;
                phaseTimer = 0;
                speed = -1;
            }
            else
                for (int k = 0; k < jumpPointCount; ++k)
                    if (jumpPointUsed[k] == 0 && x < jumpPointXs[k] && jumpPointXs[k] < x + 137)
                    {
                        jumpPointUsed[k] = 1;
                        phase = 2;
                        phaseTimer = 0;
                        // During a jump the body moves back 2 px per tick.
                        speed = -2;
                        break;
                    }
        }
        else if (phase == 2)
        {
            ++phaseTimer;
            x += speed;

            // Fires a volley of shotOffsetCount - 1 shots on every 4th tick, except while
            // phaseTimer is 12 through 31.
            if ((phaseTimer > 31 || phaseTimer < 12) && phaseTimer % 4 == 0)
                fireShots(Tables.shotOffsetCount - 1, 2);

            if (phaseTimer == 31)
                LevelScreen.shakeTimer = 5;

            // Once the timer passes the last jump arc entry, the chase resumes from speed 0, so
            // the acceleration starts over.
            if (phaseTimer > Tables.jumpArcCount - 1)
            {
                phase = 1;
                phaseTimer = 0;
                speed = 0;
            }
        }
        else if (phase == 3)
        {
            ++phaseTimer;
            x += speed;

            // Phase 3 lasts 33 ticks at speed -1, moving the body 33 px back, and then sets
            // cameraMode to 0.
            if (phaseTimer > 32)
            {
                phase = 4;
                phaseTimer = 0;
                LevelScreen.cameraMode = 0;
            }
        }
        else if (phase == 4)
        {
            // Every 4 ticks fires 1 plus nextRandom(shotOffsetCount - 1) shots, each at a random
            // offset entry.
            phaseTimer = (phaseTimer + 1) % 8;

            if (phaseTimer % 4 == 0)
                fireShots(1 + LevelScreen.game.nextRandom(Tables.shotOffsetCount - 1), 2);
        }

        // Each live shot rises 4 px and advances one frame per tick. Once its state reaches
        // INACTIVE_SHOT the slot is free again, so with 8 frames a shot lives 8 ticks and rises 32
        // px.
        for (int k = 0; k < 20; ++k)
            if (shotStates[k] < INACTIVE_SHOT)
            {
                ++shotStates[k];
                shotYs[k] -= 4;
            }
    }

    public final void drawFinished()
    {
        int cameraLeft = LevelScreen.cameraX;
        int cameraTop = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;

        // Culls the body against the camera using the fixed 137 px width.
        if (x < cameraRight && cameraLeft < x + 137)
        {
            int screenX = x - cameraLeft;

            if (phase == 0)
            {
                // Adds 2 px while phaseTimer / 4 is 0. In phase 0 the timer counts down, so this
                // dip shows only for timer values 3 to 1, just before the chase starts.
                int screenY = baseY + (phaseTimer / 4 != 0 ? 0 : 2) - cameraTop;
                sprite.drawFrame(graphics, 1, 0, 0, screenX, screenY);
                int animFrame = phaseTimer % 8;
                sprite.drawFrame(graphics, ATTACK_FRAMES[FRAME_SEQUENCE[animFrame]], 0, 0, screenX + Tables.shipAttackOffsetX[FRAME_SEQUENCE[animFrame]], screenY + Tables.shipAttackOffsetY[FRAME_SEQUENCE[animFrame]]);
                sprite.drawFrame(graphics, 3, 0, 0, screenX + 89, screenY + 79);
                sprite.drawFrame(graphics, 2, 0, 0, screenX + 28, screenY + 86);
                sprite.drawFrame(graphics, 2, 0, 0, screenX + 66, screenY + 86);
            }
            else if (phase == 1)
            {
                // In phase 1 the timer cycles 0-7, so the body dips 2 px for ticks 0-3 and sits
                // level for ticks 4-7.
                int screenY = baseY + (phaseTimer / 4 != 0 ? 0 : 2) - cameraTop;
                sprite.drawFrame(graphics, 1, 0, 0, screenX, screenY);
                sprite.drawFrame(graphics, ATTACK_FRAMES[FRAME_SEQUENCE[phaseTimer]], 0, 0, screenX + Tables.shipAttackOffsetX[FRAME_SEQUENCE[phaseTimer]], screenY + Tables.shipAttackOffsetY[FRAME_SEQUENCE[phaseTimer]]);
                sprite.drawFrame(graphics, 3, 0, 0, screenX + 89, screenY + 79);
                // phaseTimer % 2 goes in the argument that carries the shot state for animation 6,
                // so it toggles between 0 and 1 every tick.
                int flip = phaseTimer % 2;
                sprite.drawFrame(graphics, 2, 0, flip, screenX + 28, screenY + 86);
                sprite.drawFrame(graphics, 2, 0, flip, screenX + 66, screenY + 86);
            }
            else if (phase == 2 || phase == 3)
            {
                // The body height follows Tables.jumpArc by tick, and the two animation-2 parts
                // also add Tables.fallArc.
                int screenY = baseY + Tables.jumpArc[phaseTimer] - cameraTop;
                sprite.drawFrame(graphics, 1, 0, 0, screenX, screenY);
                sprite.drawFrame(graphics, ATTACK_FRAMES[0], 0, 0, screenX + Tables.shipAttackOffsetX[0], screenY + Tables.shipAttackOffsetY[0]);
                sprite.drawFrame(graphics, 3, 0, 0, screenX + 89, screenY + 79);
                int flip = phaseTimer % 2;
                sprite.drawFrame(graphics, 2, 0, flip, screenX + 28, screenY + 86 + Tables.fallArc[phaseTimer]);
                sprite.drawFrame(graphics, 2, 0, flip, screenX + 66, screenY + 86 + Tables.fallArc[phaseTimer]);
            }
            else if (phase == 4)
                sprite.drawFrame(graphics, 0, 0, 0, screenX, baseY - cameraTop);
        }

        // Shots are culled on x only, using shotWidth.
        for (int k = 0; k < 20; ++k)
            if (shotStates[k] < INACTIVE_SHOT && shotXs[k] < cameraRight && cameraLeft < shotXs[k] + shotWidth)
                sprite.drawFrame(graphics, 6, 0, shotStates[k], shotXs[k] - cameraLeft, shotYs[k] - cameraTop);
    }
}
