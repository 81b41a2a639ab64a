/*
 * Places fixed hazards drawn from one image, and touching the lower middle of one costs a life.
 * Items have no state, so every collide call that still overlaps repeats the effect.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Trampoline extends GameObject
{
	public Image image = Game.resources.loadImage(66);
	
	public short count;
	public int[] xs;
	public int[] ys;
	
	public int imageWidth = image.getWidth();
	public int imageHeight = image.getHeight();
	
	public int hitLeft;
	public int hitTop;
	public int hitWidth = imageWidth / 4;
	public int hitHeight;
	
	/**
	 * The hit box is the middle quarter of the width and the bottom third of the height. Example:
	 * a 40x30 image gives hitLeft 15, hitWidth 10, hitTop 20 and hitHeight 10.
	 */
	public Trampoline()
	{
		hitLeft = (imageWidth - hitWidth) / 2;
		hitHeight = imageHeight / 3;
		hitTop = imageHeight - hitHeight;
	}
	
	public final void release()
	{
		super.release();
		
		image = null;
		xs = null;
		ys = null;
	}
	
	public final int getType()
	{
		return 10;
	}
	
	public final void load(DataInputStream stream)
	{
		try
		{
			count = (short)stream.readUnsignedByte();
			if(count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				
				for(int i = 0; i < count; i++)
				{
					xs[i] = stream.readUnsignedShort();
					ys[i] = stream.readUnsignedShort();
				}
			}
		}
		catch(Exception e) {}
	}
	
	public final int collide(int left, int top, int width, int height)
	{
		int collisionFlags = 0;
		
		for(int i = 0; i < count; i++)
		{
			if(
					xs[i] + hitLeft < left + width && left < xs[i] + hitLeft + hitWidth &&
							ys[i] + hitTop < top + height && top < ys[i] + imageHeight
					)
			{
				// Sets bits 1 and 2 and takes one life for each overlapping item.
				collisionFlags |= 3;
				LevelScreen.loseLife();
			}
		}
		
		return collisionFlags;
	}
	
	public final void draw()
	{
		int cameraLeft = LevelScreen.cameraX;
		int cameraTop = LevelScreen.cameraY;
		int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
		int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;
		
		// The clip is reset to the full 176x220 screen so clipping left by earlier drawing cannot
		// cut the image.
		graphics.setClip(0, 0, 176, 220);
		
		for(int i = 0; i < count; i++)
		{
			if(xs[i] < cameraRight && cameraLeft < xs[i] + imageWidth &&
					ys[i] < cameraBottom && cameraTop < ys[i] + imageHeight)
			{
				// Anchor 0 is treated by MIDP Graphics as top-left, so the item's position is the
				// image's top-left corner.
				graphics.drawImage(image, xs[i] - cameraLeft, ys[i] - cameraTop, 0);
			}
		}
	}
}
