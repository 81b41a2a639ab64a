/*
 * Runs hazards with a per-item state: 0 waits, 1 shakes in place, 2 falls, 3 falls after hitting
 * the player, and 4 has stopped. collide starts the shake and, in state 2, costs a life. update
 * counts the shake down and moves falling items through LevelScreen.sweepMove. draw covers every
 * state but 4, and drawFinished draws only state 4, so stopped items are painted in a separate
 * pass. A kind byte read per item picks one of two frame sizes.
 */
import java.io.DataInputStream;

public final class Crawler extends GameObject
{
	public SpriteSet sprite = new SpriteSet(Game.resources, 63, 62);
	public short count;
	public int[] xs;
	public int[] ys;
	public int[] timers;
	
	/**
	 * These arrays are indexed by kind, so every kinds entry must be 0 or 1.
	 */
	public int[] frameWidths = new int[2];
	public int[] frameHeights = new int[2];
	
	public byte[] kinds;
	public byte[] states;
	
	//0 - в ожидании
	//1 - примерзание
	//2 - дам постоять
	//3 - падение
	//4 - задротирует
	
	public final static int[] stateFrames = {
			0,
			0,
			0,
			0,
			1
	};
	
	/**
	 * Each kind's size is taken from the origin of frames 0 and 1.
	 */
	public Crawler()
	{
		int i;
		for(i = 0; i < 2; i++)
		{
			frameWidths[i] = sprite.getOriginX(i);
			frameHeights[i] = sprite.getOriginY(i);
		}
	}
	
	public final void release()
	{
		super.release();
		sprite.release();
		sprite = null;
		states = null;
		kinds = null;
		xs = null;
		ys = null;
		timers = null;
		frameWidths = null;
		frameHeights = null;
	}
	
	public final int getType()
	{
		return 142;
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
				kinds = new byte[count];
				states = new byte[count];
				timers = new int[count];
				
				int i;
				for(i = 0; i < count; i++)
				{
					xs[i] = stream.readUnsignedShort();
					ys[i] = stream.readUnsignedShort();
					kinds[i] = (byte)stream.readUnsignedByte();
					// timers is not set here; a new int array starts at 0.
					states[i] = 0;
				}
			}
		}
		catch(Exception e) {}
	}
	
	public final int collide(int left, int top, int width, int height)
	{
		int collisionFlags = 0;
		
		int i;
		for(i = 0; i < count; i++)
		{
			if(states[i] == 0)
			{
				// Only x is compared here, so a box anywhere in the same column starts the shake.
				if(xs[i] < left + width && left < xs[i] + frameWidths[kinds[i]])
				{
					states[i] = 1;
					// The shake lasts three updates: the timer goes 3, 2, 1, then at 0 the state
					// becomes 2.
					timers[i] = 3;
				}
			}
			else if(states[i] == 2)
			{
				//задел
				if(xs[i] < left + width && left < xs[i] + frameWidths[kinds[i]] &&
						ys[i] < top + height && top < ys[i] + frameHeights[kinds[i]]) //y OK
				{
					//кажется, задел
					collisionFlags |= 2;
					// A negative timer is passed to sweepMove as the distance for the next updates
					// (-6, -4, -2) before it turns positive.
					timers[i] = -8;
					states[i]++;
					LevelScreen.loseLife();
				}
			}
		}
		
		return collisionFlags;
	}
	
	public final void update()
	{
		int i;
		for(i = 0; i < count; i++)
		{
			if(states[i] == 1)
			{
				//примерзание
				timers[i]--;
				if(timers[i] < 1)
				{
					states[i]++;
					timers[i] = 0;
				}
			}
			else if(states[i] == 2 || states[i] == 3)
			{
				//дам постоять или падение
				if(timers[i] < 10)
					timers[i] += 2;
				int dy = LevelScreen.sweepMove(xs[i], ys[i], frameWidths[kinds[i]], frameHeights[kinds[i]], 4, timers[i], false);
				// A zero result while the timer is positive ends the fall: state 4 is never
				// updated again, and ys keeps its last value.
				if((dy == 0) && (timers[i] > 0))
					states[i] = 4; //поткнулись
				else
					ys[i] += dy;
			}
		}
	}
	
	public final void drawFinished()
	{
		int cameraLeft = LevelScreen.cameraX;
		int cameraTop = LevelScreen.cameraY;
		int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
		int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;
		
		int i;
		for(i = 0; i < count; i++)
		{
			// Stopped items use stateFrames[4], which is frame 1.
			if(states[i] == 4 &&
					xs[i] < cameraRight && cameraLeft < xs[i] + frameWidths[kinds[i]] &&
					ys[i] < cameraBottom && cameraTop < ys[i] + frameHeights[kinds[i]])
			{
				sprite.drawFrame(graphics, kinds[i],
						0,
						stateFrames[states[i]],
						xs[i] - cameraLeft,
						ys[i] - cameraTop);
			}
		}
	}
	
	public final void draw()
	{
		int cameraLeft = LevelScreen.cameraX;
		int cameraTop = LevelScreen.cameraY;
		int cameraRight = LevelScreen.cameraX + LevelScreen.viewWidth;
		int cameraBottom = LevelScreen.cameraY + LevelScreen.viewHeight;
		
		int i;
		for(i = 0; i < count; i++)
		{
			if(states[i] == 1 &&
					xs[i] < cameraRight && cameraLeft < xs[i] + frameWidths[kinds[i]] &&
					ys[i] < cameraBottom && cameraTop < ys[i] + frameHeights[kinds[i]])
			{
				// A fresh random offset on each draw makes the shaking sprite jitter around its
				// place.
				int offsetX = -1 + LevelScreen.game.nextRandom(3);
				int offsetY = -1 + LevelScreen.game.nextRandom(3);
				
				sprite.drawFrame(graphics, kinds[i],
						0,
						stateFrames[states[i]],
						xs[i] + offsetX - cameraLeft,
						ys[i] + offsetY - cameraTop);
			}
			else if(states[i] != 4)
			{
				if(xs[i] < cameraRight && cameraLeft < xs[i] + frameWidths[kinds[i]] &&
						ys[i] < cameraBottom && cameraTop < ys[i] + frameHeights[kinds[i]])
				{
					sprite.drawFrame(graphics, kinds[i],
							0,
							stateFrames[states[i]],
							xs[i] - cameraLeft,
							ys[i] - cameraTop);
				}
			}
		}
	}
}
