/*
 * Fixed enemy bodies that each launch one projectile at the player, using the state codes listed
 * below. load reads the body positions. update steps every projectile through its cycle and makes
 * knocked bodies fall, and aimAt sets a projectile's velocity and flight length toward a target.
 * collide hurts the player when a projectile that is aiming or flying touches them, and touch and
 * interact knock a body loose. A flight ends when delays runs out rather than on reaching the
 * target. After a hit or a rest, a projectile flies back to its body, or toward negative
 * coordinates above and left of the level origin once its body has been knocked loose.
 */
import java.io.DataInputStream;

/**
 * Each entry is a fixed body at xs/ys that launches one projectile. Projectile states are 5
 * waiting, 0 emerging, 1 aiming, 2 flying at the player, 3 resting and 4 returning. bodyStates
 * tracks the body: 0 in place, 1 falling, 2 landed.
 */
public final class EnemyGroup2 extends GameObject
{
    public SpriteSet sprite;
    public short objectCount;
    public int spriteWidth;
    public int spriteHeight;
    /**
     * The size of animation 1, used as the projectile's hit box and cull box.
     */
    public int hitWidth;
    public int hitHeight;
    public byte[] bodyStates;
    public byte[] states;
    /**
     * Projectile facing: 0 when Player2.x is left of the body, 1 otherwise.
     */
    public byte[] directions;
    public int[] xs;
    public int[] ys;
    public int[] fallSpeeds;
    // Projectile positions are kept in tenths of a pixel
    public int[] pixelXs;
    public int[] pixelYs;
    /**
     * Per-projectile tick counter whose meaning depends on the state: wait time, emerge frame, aim
     * time, flight ticks left or rest time.
     */
    public int[] delays;
    public int[] velocityXs;
    public int[] velocityYs;
    /**
     * Indexed by bodyStates, so a landed body (2) shows frame 1 and the other two show frame 0.
     */
    public int[] animFrames = new int[]{ 0, 0, 1 };

    public EnemyGroup2()
    {
        objectCount = 0;
        sprite = new SpriteSet(Game.resources, 59, 58);
        // The body size and the projectile size come from the origins of animations 0 and 1.
        spriteWidth = sprite.getOriginX(0);
        spriteHeight = sprite.getOriginY(0);
        hitWidth = sprite.getOriginX(1);
        hitHeight = sprite.getOriginY(1);
    }

    public final void release()
    {
        super.release();
        sprite.release();
        sprite = null;
        bodyStates = null;
        states = null;
        xs = null;
        ys = null;
        pixelXs = null;
        pixelYs = null;
        directions = null;
        delays = null;
        velocityXs = null;
        velocityYs = null;
        fallSpeeds = null;
    }

    public final int getType()
    {
        return 63;
    }

    public final void load(DataInputStream stream)
    {
        try
        {
            // With a count of 0 the arrays keep whatever they held before; every loop is bounded
            // by objectCount, so they are not read.
            objectCount = (short)stream.readUnsignedByte();

            if (objectCount > 0)
            {
                bodyStates = new byte[objectCount];
                states = new byte[objectCount];
                xs = new int[objectCount];
                ys = new int[objectCount];
                fallSpeeds = new int[objectCount];
                pixelXs = new int[objectCount];
                pixelYs = new int[objectCount];
                directions = new byte[objectCount];
                delays = new int[objectCount];
                velocityXs = new int[objectCount];
                velocityYs = new int[objectCount];
                int i;

                for (i = 0; i < objectCount; ++i)
                {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    bodyStates[i] = 0;
                    // Waiting with a delay of 0, so the first update checks at once whether the
                    // projectile can emerge.
                    states[i] = 5;
                    delays[i] = 0;
                    directions[i] = 0;
                }
            }

            return;
        }
        catch (java.lang.Exception e)
        {
            return;
        }
    }

    /**
     * Only projectiles in states 1 and 2 can hit. On overlap the player loses a life, the result
     * gets bit 2, and the projectile switches to state 4. It heads back to its body's bottom edge
     * if the body is in place, and otherwise toward the top-left.
     */
    public final int collide(int x, int y, int width, int height)
    {
        int result = 0;

        for (int k = 0; k < objectCount; ++k)
            if (states[k] == 1 || states[k] == 2)
            {
                int px = pixelXs[k] / 10;
                int py = pixelYs[k] / 10;

                if (px < x + width && x < px + hitWidth && py < y + height && y < py + hitHeight)
                {
                    result |= 2;
                    states[k] = 4;
                    LevelScreen.loseLife();

                    if (bodyStates[k] == 0)
                        aimAt(k, xs[k], ys[k] + spriteHeight);
                    else
                        aimAt(k, -hitWidth, -hitHeight);
                }
            }

        return result;
    }

    /**
     * Knocks the first in-place body that overlaps the box into a fall starting at speed 0 and
     * returns 4; returns 0 when no body overlaps. A projectile that is resting or returning is
     * sent toward the top-left instead of to a body that is leaving.
     */
    public final int touch(int x, int y, int width, int height, int dummy)
    {
        for (int k = 0; k < objectCount; ++k)
            if (bodyStates[k] == 0)
                if (xs[k] < x + width && x < xs[k] + spriteWidth && ys[k] < y + height && y < ys[k] + spriteHeight)
                {
                    fallSpeeds[k] = 0;
                    bodyStates[k] = 1;

                    if (states[k] == 4 || states[k] == 3)
                    {
                        states[k] = 4;
                        aimAt(k, -hitWidth, -hitHeight);
                    }

                    return 4;
                }

        return 0;
    }

    /**
     * Does the same as touch but returns 8 instead of 4.
     */
    public final int interact(int x, int y, int width, int height, int dummy)
    {
        for (int k = 0; k < objectCount; ++k)
            if (bodyStates[k] == 0)
                if (xs[k] < x + width && x < xs[k] + spriteWidth && ys[k] < y + height && y < ys[k] + spriteHeight)
                {
                    fallSpeeds[k] = 0;
                    bodyStates[k] = 1;

                    if (states[k] == 4 || states[k] == 3)
                    {
                        states[k] = 4;
                        aimAt(k, -hitWidth, -hitHeight);
                    }

                    return 8;
                }

        return 0;
    }

    /**
     * Moves 60 tenths (6 px) per tick along the longer axis, scales the other axis to match, and
     * sets delays to the tick count for the longer offset. Example: projectile at (1000, 500)
     * tenths, target (40, 80) px: offsets are -600 and 300, so velocityX is -60, velocityY is -60
     * * 300 / -600 = 30, delays is 10 and direction is 0. Ten ticks later the projectile is at
     * (400, 800), the target.
     */
    private void aimAt(int index, int targetX, int targetY)
    {
        int dx = pixelXs[index] - targetX * 10;

        if (dx < 0)
            dx = -dx;

        int dy = pixelYs[index] - targetY * 10;

        if (dy < 0)
            dy = -dy;

        int offsetX = targetX * 10 - pixelXs[index];
        int offsetY = targetY * 10 - pixelYs[index];

        // Zero offsets become 1 so the scaling division always has a non-zero divisor; dx and dy
        // keep the true distances used to pick the axis.
        if (offsetX == 0)
            offsetX = 1;

        if (offsetY == 0)
            offsetY = 1;

        // directions is set only when x is the longer axis; equal or mostly vertical offsets keep
        // the previous facing.
        if (dx > dy)
            try
            {
                velocityXs[index] = offsetX < 0 ? -60 : 60;
                velocityYs[index] = velocityXs[index] * offsetY / offsetX;
                delays[index] = LevelScreen.abs(offsetX / 60);
                directions[index] = offsetX < 0 ? (byte)0 : (byte)1;
                return;
            }
            catch (java.lang.Exception e)
            {
                return;
            }

        try
        {
            velocityYs[index] = offsetY < 0 ? -60 : 60;
            velocityXs[index] = velocityYs[index] * offsetX / offsetY;
            delays[index] = LevelScreen.abs(offsetY / 60);
            return;
        }
        catch (java.lang.Exception e)
        {
            return;
        }
    }

    public final void update()
    {
        for (int k = 0; k < objectCount; ++k)
        {
            // State 5 counts delays down, then emerges only if the body is still in place and on
            // screen; otherwise it checks again after 15 ticks.
            if (states[k] == 5)
                if (delays[k] > 0)
                    delays[k]--;
                else if (bodyStates[k] == 0 && xs[k] < LevelScreen.cameraX + LevelScreen.viewWidth && LevelScreen.cameraX < xs[k] + spriteWidth && ys[k] < LevelScreen.cameraY + LevelScreen.viewHeight && LevelScreen.cameraY < ys[k] + spriteHeight)
                {
                    states[k] = 0;
                    // The projectile starts at the body's bottom-left corner, converted to tenths.
                    pixelXs[k] = xs[k] * 10;
                    pixelYs[k] = (ys[k] + spriteHeight) * 10;
                    delays[k] = 0;
                    directions[k] = Player2.x < xs[k] ? (byte)0 : (byte)1;
                }
                else
                    delays[k] = 15;
            else if (states[k] == 0)
            {
                // delays counts up from 0 and drawOverlay uses it as the emerge frame; when it
                // reaches 4 the projectile starts aiming for 30 ticks.
                delays[k]++;

                if (delays[k] > 3)
                {
                    states[k] = 1;
                    delays[k] = 30;
                    directions[k] = Player2.x < xs[k] ? (byte)0 : (byte)1;
                }
            }
            else if (states[k] == 1)
            {
                // While aiming it keeps turning toward the player. When aiming ends it fixes the
                // player's position at that moment as its target.
                if (delays[k] > 0)
                {
                    delays[k]--;
                    directions[k] = Player2.x < xs[k] ? (byte)0 : (byte)1;
                }
                else
                {
                    states[k] = 2;
                    aimAt(k, Player2.x, Player2.y);
                }
            }
            else if (states[k] != 2 && states[k] != 4)
            {
                // This branch holds state 3, which rests until delays runs out and then returns
                // the same way as after a hit.
                if (states[k] == 3)
                    if (delays[k] > 0)
                    {
                        --delays[k];
                    }
                    else
                    {
                        states[k] = 4;

                        if (bodyStates[k] == 0)
                            aimAt(k, xs[k], ys[k] + spriteHeight);
                        else
                            aimAt(k, -hitWidth, -hitHeight);
                    }
            }
            else if (delays[k] > 0)
            {
                // States 2 and 4 move by their velocity each tick for as long as delays lasts.
                --delays[k];
                pixelXs[k] += velocityXs[k];
                pixelYs[k] += velocityYs[k];
            }
            else
            {
                // A finished flight toward the player (2) rests for 60 ticks; a finished return
                // (4) waits 60 ticks before it can emerge again.
                states[k] = states[k] == 2 ? (byte)3 : (byte)5;
                delays[k] = 60;
            }

            if (bodyStates[k] == 1)
            {
                // Fall speed grows by 2 per tick up to 10: 2, 4, 6, 8, 10, 10.
                if (fallSpeeds[k] < 10)
                    fallSpeeds[k] += 2;

                // The body is marked landed (2) when sweepMove returns a shift of 0; otherwise ys
                // changes by the returned shift.
                int shift = LevelScreen.sweepMove(xs[k], ys[k], spriteWidth, spriteHeight, 4, fallSpeeds[k], false);

                if (shift == 0)
                    bodyStates[k] = 2;
                else
                    ys[k] += shift;
            }
        }
    }

    public final void draw()
    {
        int cameraLeft = LevelScreen.cameraX;
        int cameraTop = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;

        // Bodies are culled against the full view rectangle, and each frame is looked up in
        // animFrames by body state.
        for (int k = 0; k < objectCount; ++k)
            if (xs[k] < cameraRight && cameraLeft < xs[k] + spriteWidth && ys[k] < cameraBottom && cameraTop < ys[k] + spriteHeight)
                sprite.drawFrame(graphics, 0, 0, animFrames[bodyStates[k]], xs[k] - cameraLeft, ys[k] - cameraTop);
    }

    public final void drawOverlay()
    {
        int cameraLeft = LevelScreen.cameraX;
        int cameraTop = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;

        for (int k = 0; k < objectCount; ++k)
            if (states[k] != 5)
            {
                // The draw position is the position in tenths divided by 10, truncated.
                int px = pixelXs[k] / 10;
                int py = pixelYs[k] / 10;

                if (px < cameraRight && cameraLeft < px + hitWidth && py < cameraBottom && cameraTop < py + hitHeight)
                {
                    int frame = 0;

                    // An emerging projectile shows frame delays. Aiming, resting and returning
                    // show 6 plus nextRandom(2), and flying shows 4 plus nextRandom(2), picked
                    // anew on each draw.
                    if (states[k] == 0)
                        frame = delays[k];
                    else if (states[k] == 1 || states[k] == 3 || states[k] == 4)
                        frame = 6 + ((GameView)LevelScreen.game).nextRandom(2);
                    else if (states[k] == 2)
                        frame = 4 + ((GameView)LevelScreen.game).nextRandom(2);

                    sprite.drawFrame(graphics, 1, directions[k], frame, px - cameraLeft, py - cameraTop);
                }
            }
    }
}
