/*
 * Runs pushable blocks, each 32 wide and 22 tall, that slide horizontally between two limits. load
 * reads each block's position, travel distances and kind. interact starts a resting block sliding
 * when an overlapping box pushes it. update moves sliding blocks with a speed that ramps up and
 * down until they reach a limit. adjust lets a caller shorten a move so that a box stops against a
 * block. Only blocks in mode 0 can be pushed.
 */
import java.io.DataInputStream;

public final class SlidingEnemies extends GameObject
{
	public short count = 0;
	public int xs[];
	public int ys[];
	public int leftLimits[];
	public int rightLimits[];
	/**
	 * 0 is at rest, 1 is sliding toward leftLimits, 2 is sliding toward rightLimits.
	 */
	public byte modes[];
	public byte speeds[];
	public byte kinds[];
	
	public SpriteSet sprites;
	public int frameWidths[] = new int[2];
	public int frameHeights[] = new int[2];
	
	public SlidingEnemies()
	{
		sprites = new SpriteSet(Game.resources, 68, 67);
		
		for (int t = 0; t < 2; t++)
		{
			frameWidths[t] = sprites.getOriginX(t);
			frameHeights[t] = sprites.getOriginY(t);
		}
	}
	
	public final void release()
	{
		super.release();
		
		sprites.release();
		sprites = null;
		frameWidths = null;
		frameHeights = null;
		xs = null;
		ys = null;
		leftLimits = null;
		rightLimits = null;
		modes = null;
		speeds = null;
		kinds = null;
	}
	
	public final int getType()
	{ return 645; }
	
	public final void load(DataInputStream input)
	{
		try
		{
			count = (short) input.readUnsignedByte();
			
			if (count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				leftLimits = new int[count];
				rightLimits = new int[count];
				modes = new byte[count];
				speeds = new byte[count];
				kinds = new byte[count];
				
				for (int t = 0; t < count; t++)
				{
					xs[t] = input.readUnsignedShort();
					ys[t] = input.readUnsignedShort();
					
					// The left limit is measured from the position as read. The right limit is
					// measured after the kind's offsets from slideOffsetsX and slideOffsetsY have
					// moved the block.
					leftLimits[t] = xs[t] - input.readUnsignedShort();
					rightLimits[t] = input.readUnsignedShort();
					
					kinds[t] = (byte) input.readUnsignedByte();
					xs[t] += Tables.slideOffsetsX[kinds[t]];
					ys[t] += Tables.slideOffsetsY[kinds[t]];
					
					rightLimits[t] = (xs[t] + rightLimits[t]);
					modes[t] = 0;
				}
			}
		}
		catch (Exception error)
		{}
	}
	
	/**
	 * Only the first resting block the box overlaps counts. Direction 1 sends it toward its left
	 * limit and direction 2 toward its right. 8 comes back only when the block starts moving, so a
	 * block already at that limit returns 0.
	 */
	public final int interact(int left, int top, int width, int height, int direction)
	{
		int result = 0;
		
		for (int t = 0; t < count; t++)
		{
			if (modes[t] == 0 && xs[t] < (left + width) && left < (xs[t] + 32) &&
				ys[t] < (top + height) && top < (ys[t] + 22))
			{
				if (direction == 1 && xs[t] > leftLimits[t])
				{
					modes[t] = 1;
					speeds[t] = 1;
					
					result = 8;
				}
				else if (direction == 2 && xs[t] < rightLimits[t])
				{
					modes[t] = 2;
					speeds[t] = 1;
					
					result = 8;
				}
				
				break;
			}
		}
		
		return result;
	}
	
	public final void update()
	{
		for (int t = 0; t < count; t++)
		{
			if (modes[t] == 1)
			{
				int distance;
				// Speed rises by 2 while the gap exceeds speed + 2, and drops by 2 (never below 1)
				// when the gap is smaller than speed. Once the gap falls below 1, the block is
				// clamped to the limit. Example: from 10 right of the limit at speed 1, the block
				// moves to 7, then 2, then -1, then snaps to the limit.
				if ((distance = xs[t] - leftLimits[t]) < 1)
				{
					modes[t] = 0;
					xs[t] = leftLimits[t];
					continue;
				}
				else if (distance < speeds[t])
				{
					if (speeds[t] > 2)
					{ speeds[t] -= 2; }
				}
				else if (distance > (speeds[t] + 2))
				{ speeds[t] += 2; }
				
				xs[t] -= speeds[t];
			}
			else if (modes[t] == 2)
			{
				int distance;
				// This mirrors mode 1, moving toward rightLimits.
				if ((distance = rightLimits[t] - xs[t]) < 1)
				{
					modes[t] = 0;
					xs[t] = rightLimits[t];
					continue;
				}
				else if (distance < speeds[t])
				{
					if (speeds[t] > 2)
					{ speeds[t] -= 2; }
				}
				else if (distance > (speeds[t] + 2))
				{ speeds[t] += 2; }
				
				xs[t] += speeds[t];
			}
		}
	}
	
	/**
	 * This moves the box (left, top, width, height) by distance, then cuts distance
	 * down to the gap before an overlapping block. For example, moving right with left 100, width
	 * 16 and a block at 130 gives a distance of 14. A gap below 1 returns 0.
	 */
	public final int adjust(int left, int top, int width, int height, int direction, int distance)
	{
		int x = left;
		int y = top;
		
		// Directions: 2 left, 1 right, 8 up, 4 down
		if (direction == 2)
		{ x -= distance; }
		else if (direction == 1)
		{ x += distance; }
		else if (direction == 8)
		{ y -= distance; }
		else if (direction == 4)
		{ y += distance; }
		
		// x and y keep any shortened move, so later blocks are tested against the shorter box.
		for (int t = 0; t < count; t++)
		{
			if (xs[t] < (x + width) && x < (xs[t] + 32) &&
				ys[t] < (y + height) && y < (ys[t] + 22))
			{
				// Shorten the move so the box stops against this block
				x = left;
				y = top;
				
				if (direction == 2)
				{
					distance = left - xs[t] - 32;
					x -= distance;
				}
				else if (direction == 1)
				{
					distance = xs[t] - left - width;
					x += distance;
				}
				else if (direction == 8)
				{
					distance = top - ys[t] - 22;
					y -= distance;
				}
				else if (direction == 4)
				{
					distance = ys[t] - top - height;
					y += distance;
				}
				
				// A box already touching or inside this block's side cannot move, and later blocks
				// are not tested.
				if (distance < 1)
				{ return 0; }
			}
		}
		
		return distance;
	}
	
	public final void drawFinished()
	{
		int left = LevelScreen.cameraX;
		int top = LevelScreen.cameraY;
		int right = LevelScreen.cameraX + LevelScreen.viewWidth;
		int bottom = LevelScreen.cameraY + LevelScreen.viewHeight;
		
		for (int t = 0; t < count; t++)
		{
			if (xs[t] < right && left < (xs[t] + 32) &&
				ys[t] < bottom && top < (ys[t] + 22))
			{
				// Culling uses the 32 by 22 box, but drawing removes the kind's offset and picks
				// the sprite row by kind.
				sprites.drawFrame(graphics, kinds[t], 0, 0,
								  xs[t] - Tables.slideOffsetsX[kinds[t]] - left,
								  ys[t] - Tables.slideOffsetsY[kinds[t]] - top);
			}
		}
	}
}
