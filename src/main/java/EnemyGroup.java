/*
 * Manages a level's set of scoring enemies: load reads positions and kinds from the level stream,
 * update bobs live enemies, plays out death animations and periodically picks one to sparkle,
 * collide scores every live enemy a box overlaps, and draw shows the visible ones. Each enemy's
 * state goes 0 (live) to 1 (dying) to 2 (gone), and only live ones can be hit or targeted with a
 * sparkle.
 */
import java.io.DataInputStream;

public final class EnemyGroup extends GameObject {

    // Score value per kind
    public static final int[] scores = { 1, 3, 5, 10, 20 };

    public SpriteSet sprite;
    public short count = 0;
    public short targetIndex = -1; // Index of the sparkled target enemy (-1 = none)
    public short targetTicks = 0;  // Ticks since targeting started
    public short targetInterval; // Ticks between target reselections
    public short deadTicks; // Last frame of the death animation

    /**
     * 0 live, 1 playing the death animation, 2 finished and neither drawn nor hit.
     */
    public byte[] state;
    public byte[] hitTicks;   // Current frame of the enemy death animation
    public byte[] kind; // Type index (0–4)
    public byte[] frame;   // Bobbing animation phase (0..circleCount-1)
    public int[] xs;       // Enemy World X position
    public int[] ys;       // Enemy World Y position

    public int[] widths;     // Collision box width per type
    public int[] heights;    // Collision box height per type

    public EnemyGroup() {
        this.sprite = new SpriteSet(Game.resources, 61, 60);

        this.widths = new int[5];
        this.heights = new int[5];

        for (int i = 0; i < 5; ++i) {
            // Per-kind box sizes come from the origin values of animations 0 to 4; animation 5 is
            // the sparkle and animation 6 the death.
            this.widths[i] = this.sprite.getOriginX(0 + i);
            this.heights[i] = this.sprite.getOriginY(0 + i);
        }

        // Reselecting after the sparkle's last frame index lets it play through once, since draw
        // uses targetTicks as its frame.
        this.targetInterval = (short) (this.sprite.getFrameCount(5) - 1);
        this.deadTicks = (short) (this.sprite.getFrameCount(6) - 1);
    }

    public final void release() {
        super.release();
        this.sprite.release();
        this.sprite = null;
        this.state = null;
        this.xs = null;
        this.ys = null;
        this.frame = null;
        this.hitTicks = null;
        this.kind = null;
        this.widths = null;
        this.heights = null;
    }

    public final int getType() {
        return 14;
    }

    public final void load(DataInputStream in) {

        try {
            // One unsigned byte, so 0 to 255 enemies; with 0 no arrays are allocated and every
            // loop over count does nothing.
            this.count = (short) in.readUnsignedByte();

            if (this.count > 0) {
                this.state = new byte[this.count];
                this.hitTicks = new byte[this.count];
                this.kind = new byte[this.count];
                this.frame = new byte[this.count];
                this.xs = new int[this.count];
                this.ys = new int[this.count];
                // Example: with a circleCount of 20, the phases are 0, 4, 8, 12, 16, then 0 again
                // from the sixth enemy.
                int stagger = Tables.circleCount / 5;
                int offset = 0;
                for (int i = 0; i < this.count; ++i) {
                    this.xs[i] = in.readUnsignedShort();
                    this.ys[i] = in.readUnsignedShort();
                    this.kind[i] = (byte) in.readUnsignedByte();
                    // Offset position by the kind's live offset
                    this.xs[i] += Tables.liveOffsets[this.kind[i]];
                    this.ys[i] += Tables.liveOffsets[this.kind[i]];
                    this.state[i] = 0;
                    // Staggered phase offset so enemies bob out of unison
                    this.frame[i] = (byte) (offset % Tables.circleCount);
                    offset += stagger;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Scores every live enemy the box overlaps, not just the first, and returns 0 whatever it
     * hits.
     */
    public final int collide(int x, int y, int w, int h) {
        for (int i = 0; i < this.count; ++i) {
            if (this.state[i] == 0
                    && this.xs[i] < x + w
                    && x < this.xs[i] + this.widths[this.kind[i]]
                    && this.ys[i] < y + h
                    && y < this.ys[i] + this.heights[this.kind[i]]) {
                LevelScreen.playSound(3);
                LevelScreen.addScore(EnemyGroup.scores[this.kind[i]], true);
                LevelScreen.spawnPopup(this.xs[i], this.ys[i], EnemyGroup.scores[this.kind[i]]);
                this.state[i] = 1;
                // Removes the offset added at load so the death animation is drawn at the stored
                // position.
                this.xs[i] -= Tables.liveOffsets[this.kind[i]];
                this.ys[i] -= Tables.liveOffsets[this.kind[i]];
                this.hitTicks[i] = 0;
                // Clears the target so the sparkle is not drawn on a dying enemy before the next
                // reselection.
                if (this.targetIndex == i) {
                    this.targetIndex = -1;
                }
            }
        }
        return 0;
    }

    public final void update() {

        for (int i = 0; i < this.count; ++i) {
            if (this.state[i] == 0) {
                this.frame[i] = (byte) ((this.frame[i] + 1) % Tables.circleCount);
                // Table values are added to ys each tick, so the bob moves by deltas rather than
                // to absolute positions.
                this.ys[i] += Tables.circleX[this.frame[i]];
            } else if (this.state[i] == 1) {
                this.hitTicks[i]++;
                if (this.hitTicks[i] > this.deadTicks) {
                    this.state[i] = 2;
                }
            }
        }
        this.targetTicks++;
        if (this.targetTicks > this.targetInterval) {
            short prev = this.targetIndex;
            do {
                // Any index may be picked, including dying or gone ones, which draw never
                // sparkles; with more than one enemy the previous target is never picked twice in
                // a row.
                this.targetIndex = (short) LevelScreen.game.nextRandom(this.count);
            } while (this.targetIndex == prev && this.count > 1);

            this.targetTicks = 0;
        }
    }

    public final void draw() {
        final int viewLeft = LevelScreen.cameraX;
        final int viewTop = LevelScreen.cameraY;
        final int viewRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        final int viewBottom = LevelScreen.cameraY + LevelScreen.viewHeight;

        for (int i = 0; i < this.count; ++i) {
            boolean visible = this.xs[i] < viewRight && viewLeft < this.xs[i] + this.widths[this.kind[i]]
                    && this.ys[i] < viewBottom && viewTop < this.ys[i] + this.heights[this.kind[i]];
            if (this.state[i] == 0 && visible) {
                this.sprite.drawFrame(super.graphics, 0 + this.kind[i], 0, 0, this.xs[i] - viewLeft, this.ys[i] - viewTop);
                if (this.targetIndex == i) {
                    // targetTicks doubles as the sparkle's frame, offset per kind from the enemy's
                    // corner.
                    this.sprite.drawFrame(super.graphics, 5, 0, this.targetTicks,
                            this.xs[i] - viewLeft + Tables.sparkleOffsetX[this.kind[i]],
                            this.ys[i] - viewTop + Tables.sparkleOffsetY[this.kind[i]]);
                }
            } else if (this.state[i] == 1
                    && this.xs[i] < viewRight
                    && viewLeft < this.xs[i] + this.widths[this.kind[i]]
                    && this.ys[i] < viewBottom
                    && viewTop < this.ys[i] + this.heights[this.kind[i]]) {
                // hitTicks selects the death animation frame.
                this.sprite.drawFrame(super.graphics, 6, 0, this.hitTicks[i], this.xs[i] - viewLeft, this.ys[i] - viewTop);
            }
        }
    }
}
