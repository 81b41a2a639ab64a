/*
 * Manages a group of fixed hazards that cost the player a life on contact and then show a hit
 * frame for a short time. load places the entries armed at frame 0, collide detects contact and
 * starts an entry's countdown, update counts it back down, and draw shows the frame held in each
 * entry's state. A timer of 0 means armed, and any other value blocks a repeat hit.
 */
import java.io.DataInputStream;

public final class TimedHazard extends GameObject {
    public SpriteSet sprite;

    public short count;
    public short[] xs;
    public short[] ys;
    public short[] timers;
    public short[] states;

    public int width;
    public int height;

    public TimedHazard() {
        sprite = new SpriteSet(Game.resources, 42, 41);
        width = sprite.getOriginX(0);
        height = sprite.getOriginY(0);
    }

    public final void release() {
        super.release();
        sprite.release();
        sprite = null;
        xs = null;
        ys = null;
        timers = null;
        states = null;
    }

    public final int getType() { return 14; }

    public final void load(DataInputStream s) {
        try {
            count = (short)s.readUnsignedByte();
            if (count > 0) {
                xs = new short[count];
                ys = new short[count];
                timers = new short[count];
                states = new short[count];
                for(int i = 0; i < count; i++) {
                    xs[i] = (short)s.readUnsignedShort();
                    ys[i] = (short)s.readUnsignedShort();
                    // Every entry starts armed and shows frame 0.
                    timers[i] = 0;
                    states[i] = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    public final int collide(int x, int y, int width, int height) {
        int collision = 0;
        for (int i = 0; i < count; i++) {
            // The trigger is a strip 6 wide and 6 tall at the bottom of the sprite; with a sprite
            // height of 30 it covers ys + 24 up to ys + 30.
            if (timers[i] == 0 &&
                xs[i] < x + width && x < xs[i] + 6 &&
                ys[i] + this.height - 6 < y + height && y < ys[i] + this.height) {
                // Bit 2 of the result is set if any entry was hit, even when several are hit
                // together.
                collision |= 2;

                // Gives 8 update calls of frame 1 before the entry is armed again.
                timers[i] = 8;
                states[i] = 1;
                LevelScreen.loseLife();
            }
        }
        return collision;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            // A timer at 255 or more is neither counted down here nor drawn below.
            if (timers[i] > 0 && timers[i] < 255) {
                timers[i]--;
                if (timers[i] == 0) {
                    states[i] = 0;
                }
            }
        }
    }

    public final void draw() {
        int x1 = LevelScreen.cameraX;
        int y1 = LevelScreen.cameraY;
        int x2 = x1 + LevelScreen.viewWidth;
        int y2 = y1 + LevelScreen.viewHeight;
        for (int i = 0; i < count; i++) {
            if (timers[i] < 255 &&
                xs[i] < x2 && x1 < xs[i] + width &&
                ys[i] < y2 && y1 < ys[i] + height) {
                sprite.drawFrame(graphics, 0, 0, states[i], xs[i] - x1, ys[i] - y1);
            }
        }
    }
}
