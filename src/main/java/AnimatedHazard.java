/*
 * Keeps a group of hazard entries, each with a position and a timer, that start a one-shot
 * animation when an overlapping box touches them. load fills the arrays, interact and collide
 * restart an idle entry's timer at 0, update advances every running timer by one per call, and
 * drawOverlay draws each running entry's current frame. All instances share the static duration,
 * which marks a timer as idle.
 */
import java.io.DataInputStream;

public final class AnimatedHazard extends GameObject {
    public SpriteSet sprite;

    public short count;
    public int[] xs;
    public int[] ys;
    public int[] timers;

    public int width;
    public int height;
    /**
     * Set from the sprite's frame count by every constructor; a timer equal to it means idle and
     * undrawn, while a lower value is the frame being played.
     */
    public static int duration;
    public int offsetX;

    public AnimatedHazard() {
        count = 0;
        sprite = new SpriteSet(Game.resources, 55, 54);
        width = sprite.getOriginX(0);
        height = sprite.getOriginY(0);
        duration = sprite.getFrameCount(0);
        // Centres the sprite on the 22-pixel-wide trigger cell; a sprite width of 10 gives (22 -
        // 10) / 2 = 6.
        offsetX = (22 - width) / 2;
    }

    public final void release() {
        super.release();
        sprite.release();
        sprite = null;
        xs = null;
        ys = null;
        timers = null;
    }

    public final int getType() { return 39; }

    public final void load(DataInputStream s) {
        try {
            // One unsigned byte, so at most 255 entries; a read error is swallowed and keeps
            // whatever was filled so far.
            count = (short)s.readUnsignedByte();
            if (count > 0) {
                xs = new int[count];
                ys = new int[count];
                timers = new int[count];

                for (int i = 0; i < count; i++) {
                    xs[i] = s.readUnsignedShort();
                    ys[i] = s.readUnsignedShort();
                    // Starting at duration leaves each entry idle until something overlaps its 22
                    // by 20 box.
                    timers[i] = duration;
                }
            }
        } catch (Exception e) {
        }
    }

    public final int interact(int x, int y, int width, int height, int direction) {
        for (int i = 0; i < count; i++) {
            // Only idle entries restart, so a touch during a running animation does not rewind it.
            if (timers[i] == duration &&
                xs[i] < x + width && x < xs[i] + 22 &&
                ys[i] < y + height && y < ys[i] + 20) {
                timers[i] = 0;
            }
        }
        return 0;
    }

    public final int collide(int x, int y, int width, int height) {
        // Unlike interact, this only triggers while the player mode is 2 or 3, and it always
        // returns 0, so it never reports a hit.
        if (Player2.mode == 2 || Player2.mode == 3) {
            for (int i = 0; i < count; i++) {
                if (timers[i] == duration &&
                    xs[i] < x + width && x < xs[i] + 22 &&
                    ys[i] < y + height && y < ys[i] + 20) {
                    timers[i] = 0;
                }
            }
        }
        return 0;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            if (timers[i] < duration) {
                timers[i]++;
            }
        }
    }

    public final void drawOverlay() {
        int x1 = LevelScreen.cameraX;
        int y1 = LevelScreen.cameraY;
        int x2 = LevelScreen.cameraX + LevelScreen.viewWidth;
        int y2 = LevelScreen.cameraY + LevelScreen.viewHeight;

        for (int i = 0; i < count; i++) {
            if (timers[i] < duration &&
                xs[i] + offsetX < x2 && x1 < xs[i] + offsetX + width &&
                ys[i] + 20 < y2 && y1 < ys[i] + 20 + height) {
                // The timer doubles as the frame index, and the sprite sits 20 pixels below the
                // entry's top, at the bottom edge of its trigger box.
                sprite.drawFrame(graphics, 0, 0, timers[i],
                    xs[i] + offsetX - x1, ys[i] + 20 - y1);
            }
        }
    }
}
