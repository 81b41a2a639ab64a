/*
 * Keeps a group of patrolling enemies as parallel arrays indexed by enemy. load fills the arrays
 * from a level stream, update advances each enemy once per tick, and draw renders them. Each enemy
 * walks back and forth inside its own minX..maxX range and switches at random, through
 * LevelScreen.game.nextRandom, between moving, standing or turning, and thinking. interact and
 * touch test a rectangle against live enemies and knock the first one hit into the water state,
 * which flings it off the top and starts a separate splash animation tracked by age. The arrays
 * exist only after load, so load must run before the other per-enemy methods.
 */
import java.io.DataInputStream;

public final class Enemies extends GameObject {
    
    public SpriteSet sheet;
    /**
     * Number of enemies read by load. While it is 0 every loop is skipped, so the arrays that were
     * never created are not touched.
     */
    public short count = 0;
    public int[] xs;
    public int[] ys;
    /**
     * Patrol bounds in pixels, built in load from the start x and two distances.
     */
    public int[] minX;
    public int[] maxX;
    //STATE: 0 - standing, 1 - moving, 2 - think, 3 - water, 5 - dead
    public int[] state;
    public int[] timer;
    public int[] direction;    //0 - left, 1 - right
    public int[] counter; //To check if next action
    public int[] drawX;
    public int[] drawY;
    /**
     * Splash frame. It starts at maxAge, which hides the splash, is set to 0 on a hit, and then
     * grows by one per update until it reaches maxAge again.
     */
    public int[] age;
    /**
     * Row of Tables.pairTable used by the standing and turning sequence: 0 before the direction
     * flip and 1 after it.
     */
    public byte[] phase;
    /**
     * Hit box size of one enemy, taken from the origin values of sprite set 0.
     */
    public int width;
    public int height;
    /**
     * Frame count of splash set 4. Because the field is static, it is shared by every instance and
     * rewritten by each constructor.
     */
    public static int maxAge;
    /**
     * Splash size, used only to cull the splash against the view.
     */
    public int drawWidth;
    public int drawHeight;
    
    public Enemies() {
        sheet = new SpriteSet(Game.resources, 44, 43);
        width = sheet.getOriginX(0);
        height = sheet.getOriginY(0);
        
        maxAge = sheet.getFrameCount(4);
        drawWidth = sheet.getOriginX(4);
        drawHeight = sheet.getOriginY(4);
    }
    
    public final void release() {
        super.release();
        sheet.release();
        sheet = null;
        xs = null;
        ys = null;
        minX = null;
        maxX = null;
        state = null;
        timer = null;
        direction = null;
        counter = null;
        phase = null;
        drawX = null;
        drawY = null;
        age = null;
    }
    
    public final int getType() {
        return 29;
    }
    
    public final void load(DataInputStream stream) {
        try {
            // One unsigned byte gives the count, so there are at most 255 enemies.
            count = (short) stream.readUnsignedByte();
            
            if (count > 0) {
                xs = new int[count];
                ys = new int[count];
                minX = new int[count];
                maxX = new int[count];
                drawX = new int[count];
                drawY = new int[count];
                age = new int[count];
                
                state = new int[count];
                timer = new int[count];
                direction = new int[count];
                counter = new int[count];
                phase = new byte[count];
                
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    // The two distances give the reach to the left and to the right of the start.
                    // For example, x=200 with 40 and 60 gives minX=160 and maxX=260.
                    minX[i] = xs[i] - stream.readUnsignedShort();
                    maxX[i] = xs[i] + stream.readUnsignedShort();
                    
                    state[i] = 1 + LevelScreen.game.nextRandom(2);  //1 or 2
                    if (state[i] == 2) {
                        counter[i] = LevelScreen.game.nextRandom(8);    //0..7
                    } else if (state[i] == 1) {
                        // A moving start walks for a quarter of the range plus a random extra. A
                        // range of 100 gives 25 plus nextRandom(50) steps.
                        counter[i] = ((maxX[i] - minX[i]) / 4);
                        if (counter[i] < 0) {
                            counter[i] = -counter[i];
                        }
                        counter[i] += LevelScreen.game.nextRandom(counter[i] * 2);
                    }
                    
                    timer[i] = 0;
                    direction[i] = LevelScreen.game.nextRandom(2);
                    phase[i] = 0;
                    // Starting at maxAge keeps the splash hidden until a hit resets age.
                    age[i] = maxAge;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final int interact(int left, int top, int width, int height, int dir) {
        int result = 0;
        //(R1.x1 < R2.x2) && (R1.x2 > R2.x1) && (R1.y1 < R2.y2) && (R1.y2 > R2.y1)
        for (int i = 0; i < count; i++) {
            if ( (state[i] == 5) || (state[i] == 3)) {
                continue;
            }
            // The comparisons are strict, so rectangles that only share an edge do not count as a
            // hit.
            if ( (xs[i] < left + width) && (left < xs[i] + this.width) && (ys[i] < top + height) &&
                    (top < ys[i] + this.height)) {
                state[i] = 3;
                timer[i] = 0;
                age[i] = 0;
                // Centres the splash on the enemy and lines up their bottoms. With width 20 and
                // splash width 40, drawX is x-10.
                drawX[i] = xs[i] - (sheet.getOriginX(4) - this.width) / 2;
                drawY[i] = ys[i] - sheet.getOriginY(4) + this.height;
                // dir 1 gives direction 0 (left), and any other dir gives 1, so the enemy is flung
                // opposite to the encoded dir.
                direction[i] = (dir == 1 ? 0 : 1);
                LevelScreen.addScore(5, true);
                LevelScreen.spawnPopup(xs[i], ys[i], 5);
                result = 8;
                // Only the first live enemy that overlaps is hit; the call returns 8 for a hit and
                // 0 otherwise.
                break;
            }
        }
        return result;
    }
    
    /**
     * Knocks an enemy out exactly as interact does, but adds no score and no popup. It returns 4
     * on a hit and 0 otherwise.
     */
    public final int touch(int left, int top, int width, int height, int dir) {
        int result = 0;
        
        for (int i = 0; i < count; i++) {
            if ( (state[i] == 5) || (state[i] == 3)) {
                continue;
            }
            if ( (xs[i] < left + width) && (left < xs[i] + this.width) && (ys[i] < top + height) &&
                    (top < ys[i] + this.height)) {
                result = 4;
                state[i] = 3;
                timer[i] = 0;
                age[i] = 0;
                drawX[i] = xs[i] - (sheet.getOriginX(4) - this.width) / 2;
                drawY[i] = ys[i] - sheet.getOriginY(4) + this.height;
                direction[i] = (dir == 1 ? 0 : 1);
                break;
            }
        }
        return result;
    }
    
    public final void update() {
        for (int i = 0; i < count; i++) {
            if (state[i] == 2) {
                timer[i]++;
                // While thinking, timer runs through Tables.phaseCount frames, and each full pass
                // uses up one unit of counter.
                if (timer[i] > Tables.phaseCount - 1) {
                    timer[i] = 0;
                    counter[i]--;
                    if (counter[i] < 1) {
                        state[i] = LevelScreen.game.nextRandom(2) == 0 ? 1 : 0;
                        if (state[i] == 0) {
                            counter[i] = 5 + LevelScreen.game.nextRandom(15);  //5..19
                        } else if (state[i] == 1) {
                            // Walking that starts after thinking uses a sixteenth of the range. A
                            // range of 160 gives 10 plus nextRandom(20) steps.
                            counter[i] = ((maxX[i] - minX[i]) / 16);
                            counter[i] += LevelScreen.game.nextRandom(counter[i] * 2);
                        }
                    }
                }
            } else if (state[i] == 0) {
                // A positive counter means plain idling. A counter of 0 means the turn sequence
                // below.
                if (counter[i] > 0) {
                    counter[i]--;
                    if (counter[i] < 1) {
                        timer[i] = 0;
                        state[i] = LevelScreen.game.nextRandom(2) == 0 ? 1 : 2;
                        if (state[i] == 2) {
                            counter[i] = 2 + LevelScreen.game.nextRandom(6);    //2..7  
                        } else if (state[i] == 1) {
                            counter[i] = ( (maxX[i] - minX[i]) / 16);
                            counter[i] += LevelScreen.game.nextRandom(counter[i] * 2);
                        }
                    }
                } else {
                    timer[i]++;
                    // The turn plays two passes of the pair table. The first pass ends by flipping
                    // direction and moving to phase 1, and the second pass starts a new walk.
                    if (timer[i] > Tables.pairTableWidth - 2) {
                        if (phase[i] == 0) {
                            direction[i] = 1 - direction[i];
                            phase[i] = 1;
                            timer[i] = 0;
                        } else {
                            timer[i] = 0;
                            state[i] = 1;
                            counter[i] = ( (maxX[i] - minX[i]) / 16);
                            counter[i] += LevelScreen.game.nextRandom(counter[i] * 2);
                        }
                    }
                }
            } else if (state[i] == 1) {
                if (counter[i] > 0) {
                    counter[i]--;
                    // Stops before a 4-pixel step would leave the range. For example, x=150 with
                    // minX=148 going left stops, because 146 < 148.
                    if (( (direction[i] == 0 && (xs[i] - 4 < minX[i])) ||
                            (direction[i] == 1 && (xs[i] + 4 > maxX[i])))) {
                        // With counter 0 and phase 0, state 0 plays the turn sequence instead of
                        // idling, so the enemy turns round at the edge.
                        state[i] = 0;
                        counter[i] = 0;
                        timer[i] = 0;
                        phase[i] = 0;
                    } else {
                        timer[i]++;
                        if (timer[i] > sheet.getFrameCount(1) - 1) {
                            timer[i] = 0;
                        }
                        if (direction[i] == 0) {
                            xs[i] -= 4;
                        } else {
                            xs[i] += 4;
                        }
                    }
                } else {
                    timer[i] = 0;
                    // Choosing state 0 here also sets counter to 0, so a finished walk always ends
                    // in a turn and never in idling.
                    state[i] = LevelScreen.game.nextRandom(2) == 0 ? 0 : 2;
                    if (state[i] == 2) {
                        counter[i] = 2 + LevelScreen.game.nextRandom(6);    //2..7  
                    } else if (state[i] == 0) {
                        counter[i] = 0;
                        phase[i] = 0;
                    }
                }
            } else if (state[i] == 3) {
                //ANIM_WATER
                ys[i] -= 10;
                if (direction[i] == 0) {
                    xs[i] -= 14;
                } else {
                    xs[i] += 14;
                }
                
                // Once the whole sprite is above y=0 the enemy is dead: collisions skip it and its
                // body is no longer drawn.
                if (ys[i] < -height) {
                    state[i] = 5;
                }
                
                timer[i]++;
                if (timer[i] > sheet.getFrameCount(3) - 1) {
                    timer[i] = 0;
                }
            }
            
            // Advances the splash while it is shown, for every state, including the dead state.
            if (age[i] < maxAge) {
                age[i]++;
            }
        }
    }
    
    public final void draw() {
        int cameraX = LevelScreen.cameraX;
        int cameraY = LevelScreen.cameraY;
        int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
        int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;
        for (int i = 0; i < count; i++) {
            // Dead or off-screen enemies skip the body but still reach the splash check.
            if ( (state[i] == 5) || (xs[i] >= cameraRight) || (cameraX >= xs[i] + width) ||
                    (ys[i] >= cameraBottom) || (cameraY >= ys[i] + height)) {
                // Only the splash below may still show.
            } else if (state[i] == 1) {
                sheet.drawFrame(graphics, 1, direction[i], timer[i], xs[i] - cameraX, ys[i] - cameraY);
            } else if (state[i] == 3) {
                sheet.drawFrame(graphics, 3, direction[i], timer[i], xs[i] - cameraX, ys[i] - cameraY);
            } else if (state[i] == 2) {
                // Thinking and standing frames are looked up through Tables.phases and
                // Tables.pairTable instead of using timer directly.
                sheet.drawFrame(graphics, 2, direction[i], Tables.phases[timer[i]], xs[i] - cameraX, ys[i] - cameraY);
            } else if (state[i] == 0) {
                sheet.drawFrame(graphics, 0, direction[i], Tables.pairTable[phase[i]][timer[i]], xs[i] - cameraX, ys[i] - cameraY);
            }
            
            // The splash is culled against its own rectangle, which is larger than the enemy's.
            if ( (age[i] < maxAge) && (drawX[i] < cameraRight) && (cameraX < drawX[i] + drawWidth) &&
                    (drawY[i] < cameraBottom) && (cameraY < drawY[i] + drawHeight)) {
                sheet.drawFrame(graphics, 4, 0, age[i], drawX[i] - cameraX, drawY[i] - cameraY);
            }
        }
    }
}
