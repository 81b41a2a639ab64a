/*
 * Holds level exit zones, each an image drawn at a point and linked to a map id. load reads the
 * zones, draw shows those in view while attract mode is off, and collide tells LevelScreen to
 * switch maps when the player's rectangle enters a zone.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class TriggerZones extends GameObject {
    
    public Image image;
    public short count = 0;
    public int[] xs;
    public int[] ys;
    public int[] mapIds;
    public int width;
    public int height;
    
    public TriggerZones() {
        image = Game.resources.loadImage(49);
        width = image.getWidth();
        height = image.getHeight();
    }
    
    public final void release() {
        super.release();
        image = null;
        xs = null;
        ys = null;
        mapIds = null;
    }
    
    public final void load(DataInputStream stream) {
        try {
            count = (short) stream.readUnsignedByte();
            
            if (count > 0) {
                xs = new int[count];
                ys = new int[count];
                mapIds = new int[count];
                for (int i = 0; i < count; i++) {
                    xs[i] = stream.readUnsignedShort();
                    ys[i] = stream.readUnsignedShort();
                    // One unsigned byte per zone gives the target map id.
                    mapIds[i] = stream.readUnsignedByte();
                }
            }
        } catch (Exception e) {
        }
    }
    
    public final int getType() {
        return 10;
    }
    
    /**
     * Checks zones in order and acts on the first overlap. While LevelScreen.fireHeld is set the
     * test passes at zone 0 at once, so that zone's map is chosen. The method always returns 0.
     */
    public final int collide(int sX, int sY, int width, int height) {
        for (int i = 0; i < count; i++) {
            if ( ( (xs[i] < sX + width) && (sX < xs[i] + this.width) && (ys[i] < sY + height) &&
                    (sY < ys[i] + this.height)) || LevelScreen.fireHeld) {
                // Setting screenMode to 1 together with mapId hands the map change to LevelScreen.
                LevelScreen.screenMode = 1;
                LevelScreen.mapId = mapIds[i];
                break;
            }
        }
        return 0;
    }
    
    public final void draw() {
        if (LevelScreen.attractMode) {
            return;
        }
        
        int sX = LevelScreen.cameraX;
        int sY = LevelScreen.cameraY;
        int fX = LevelScreen.cameraX + LevelScreen.viewWidth;
        int fY = LevelScreen.cameraY + LevelScreen.viewHeight;
        for (int i = 0; i < count; i++) {
            if ( (xs[i] >= fX) || (sX >= xs[i] + width) || (ys[i] >= fY) || (sY >= ys[i] + height)) {
                continue;
            }
            
            // Clips to the image's rectangle before drawing. Anchor 0 is treated by MIDP as
            // top-left.
            graphics.setClip(xs[i] - sX, ys[i] - sY, width, height);
            graphics.drawImage(image, xs[i] - sX, ys[i] - sY, 0);
        }
    }
}
