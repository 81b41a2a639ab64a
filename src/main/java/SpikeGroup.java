/*
 * Holds a level's hazard strips as x, y and width, each 22 px tall, read from the level stream;
 * collide returns 16 for the first strip a box overlaps and 0 otherwise.
 */
import java.io.DataInputStream;

public final class SpikeGroup extends GameObject {

    public short count;
    public int[] xs;
    public int[] ys;
    public int[] widths;

    public final void release() {
        super.release();
        this.xs = null;
        this.ys = null;
        this.widths = null;
    }

    public final int getType() {
        return 2;
    }

    public final void load(DataInputStream in) {
        try {
            this.count = (short) in.readUnsignedByte();

            // With a count of 0 the arrays stay null, and the read loop and collide never touch
            // them.
            if (this.count > 0) {
                this.xs = new int[this.count];
                this.ys = new int[this.count];
                this.widths = new int[this.count];
            }

            for (int i = 0; i < this.count; ++i) {
                this.xs[i] = in.readUnsignedShort();
                this.ys[i] = in.readUnsignedShort();
                this.widths[i] = in.readUnsignedShort();
            }
        } catch (Exception e) {
        }

    }

    public final int collide(int x, int y, int w, int h) {
        for (int i = 0; i < this.count; ++i) {
            // Strict comparisons mean a box that only touches a strip's edge does not count as
            // overlapping.
            if (this.xs[i] < x + w && x < this.xs[i] + this.widths[i] && this.ys[i] < y + h && y < this.ys[i] + 22) {
                return 16;
            }
        }
        return 0;
    }
}
