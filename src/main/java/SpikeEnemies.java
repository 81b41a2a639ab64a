/*
 * Runs objects of five types that interact knocks loose, after which they fall under gravity. Type
 * 4 ignores interact and instead switches state a few ticks after collide finds an overlap. For
 * the other types, states goes 0 (resting), 1 (knocked up, then falling with collision), 2
 * (landed), 3 (knocked again, falling through everything) and 4 (below the map, no longer updated
 * or drawn). timers is a countdown for type 4 and the vertical speed for falling objects. draw
 * culls against the camera.
 */
import java.io.DataInputStream;

public final class SpikeEnemies extends GameObject
{
	public short count = 0;
	public int xs[];
	public int ys[];
	/**
	 * 0 makes x decrease while falling; 1 makes it increase.
	 */
	public int directions[];
	public int timers[];
	public byte states[];
	public byte types[];
	
	public SpriteSet sprites;
	public int widths[];
	public int heights[];
	/**
	 * State 0 uses frame 0, and states 1 to 3 share frame 1. draw skips state 4 before this
	 * lookup.
	 */
	public static final byte STATE_FRAMES[] = { 0, 1, 1, 1 };
	
	public SpikeEnemies()
	{
		sprites = new SpriteSet(Game.resources, 70, 69);
		// There is one size per type 0 to 4, taken from the sprite origins, and load's type bytes
		// index these arrays.
		widths = new int[5];
		heights = new int[5];
		
		for (int t = 0; t < 5; t++)
		{
			widths[t] = sprites.getOriginX(t);
			heights[t] = sprites.getOriginY(t);
		}
	}
	
	public final void release()
	{
		super.release();
		
		sprites.release();
		sprites = null;
		xs = null;
		ys = null;
		directions = null;
		timers = null;
		states = null;
		types = null;
	}
	
	public final int getType()
	{ return 15; }
	
	public final void load(DataInputStream input)
	{
		try
		{
			count = (short) input.readUnsignedByte();
			
			if (count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				directions = new int[count];
				timers = new int[count];
				states = new byte[count];
				types = new byte[count];
				
				for (int t = 0; t < count; t++)
				{
					xs[t] = input.readUnsignedShort();
					ys[t] = input.readUnsignedShort();
					// Every entry starts resting with timer 0, so a type 4 entry can be armed at
					// once.
					types[t] = (byte) input.readUnsignedByte();
					
					states[t] = 0;
					timers[t] = 0;
				}
			}
		}
		catch (Exception error)
		{}
	}
	
	/**
	 * The box spans left..left+width.
	 * Only type 4 reacts here. An overlap arms a 3-tick countdown. The timers[t] < 1 test keeps it
	 * from re-arming while it runs. The method always returns 0.
	 */
	public final int collide(int left, int top, int width, int height)
	{
		int collisionFlags = 0;
		
		for (int t = 0; t < count; t++)
		{
			if (types[t] == 4 && states[t] == 0 && timers[t] < 1 &&
				xs[t] < (width + left) && left < (xs[t] + widths[types[t]]) &&
				ys[t] < (top + height) && top < (ys[t] + heights[types[t]]))
			{
				timers[t] = 3;
			}
		}
		
		return collisionFlags;
	}
	
	/**
	 * Each resting or landed entry (other than type 4) that the box overlaps moves up one state
	 * and gets an upward speed of 20. Its direction is 0 when the caller's direction is 1, else 1,
	 * and it scores 1. Every overlap is handled, and 8 is returned if there was any.
	 */
	public final int interact(int left, int top, int width, int height, int direction)
	{
		int collisionFlags = 0;
		
		for (int t = 0; t < count; t++)
		{
			if (types[t] != 4 && (states[t] == 0 || states[t] == 2) &&
				xs[t] < (width + left) && left < (xs[t] + widths[types[t]]) &&
				ys[t] < (top + height) && top < (ys[t] + heights[types[t]]))
			{
				states[t]++;
				timers[t] = -20;
				directions[t] = (direction == 1) ? 0 : 1;
				
				collisionFlags |= 8;
				LevelScreen.addScore(1, true);
			}
		}
		
		return collisionFlags;
	}
	
	public final void update()
	{
		for (int t = 0; t < count; t++)
		{
			if (types[t] == 4)
			{
				// The armed countdown runs 3 ticks, after which the entry stays in state 2.
				if (states[t] == 0 && timers[t] > 0 && --timers[t] < 1)
				{ states[t] = 2; }
			}
			else if (states[t] == 1)
			{
				// Vertical speed rises by 3 per tick up to a cap of 10. From -20 it runs -17, -14,
				// ..., -2, 1, 4, 7, 10.
				if (timers[t] < 10)
				{ timers[t] += 3; }
				
				int distance;
				distance = LevelScreen.sweepMove(xs[t], ys[t], widths[types[t]], heights[types[t]],
												 (directions[t] == 0) ? 2 : 1,
												 8, false);
				
				if (directions[t] == 0)
				{ xs[t] -= distance; }
				else
				{ xs[t] += distance; }
				
				// Rising moves skip collision. Only downward moves go through sweepMove, and a
				// result of 0 means the entry has landed and moves to state 2.
				if (timers[t] > 0)
				{
					distance = LevelScreen.sweepMove(xs[t], ys[t], widths[types[t]], heights[types[t]],
													 4, timers[t], false);
					
					if (distance == 0)
					{ states[t]++; }
				}
				else
				{ distance = timers[t]; }
				
				ys[t] += distance;
			}
			else if (states[t] == 3)
			{
				if (timers[t] < 10)
				{ timers[t] += 3; }
				
				int distance;
				distance = LevelScreen.sweepMove(xs[t], ys[t], widths[types[t]], heights[types[t]],
												 (directions[t] == 0) ? 2 : 1,
												 8, false);
				
				if (directions[t] == 0)
				{ xs[t] -= distance; }
				else
				{ xs[t] += distance; }
				
				// State 3 falls without collision and is no longer processed once it is below
				// mapPixelHeight.
				ys[t] += timers[t];
				if (ys[t] > LevelScreen.mapPixelHeight)
				{ states[t] = 4; }
			}
		}
	}
	
	public final void draw()
	{
		int left = LevelScreen.cameraX;
		int top = LevelScreen.cameraY;
		int right = LevelScreen.cameraX + LevelScreen.viewWidth;
		int bottom = LevelScreen.cameraY + LevelScreen.viewHeight;
		
		for (int t = 0; t < count; t++)
		{
			if (states[t] < 4 && xs[t] < right && left < (xs[t] + widths[types[t]]) &&
				ys[t] < bottom && top < (ys[t] + heights[types[t]]))
			{ sprites.drawFrame(graphics, types[t], 0, STATE_FRAMES[states[t]], xs[t] - left, ys[t] - top); }
		}
	}
}
