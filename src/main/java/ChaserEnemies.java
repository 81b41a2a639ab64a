/*
 * Runs a group of enemies that each sit at one of the spots read by load, wait or pace on that
 * spot, and fly to another spot when a box overlaps theirs. load fills the parallel per-entry
 * arrays. update steps each entry through mode 0 (waiting), mode 1 (pacing) and mode 2 (flying).
 * drawOverlay culls each entry against the LevelScreen camera and draws it. collide is the
 * trigger: it sends every entry that targets the overlapped spot to setMode with force, which
 * plans a straight flight. While an entry flies its position is kept in tenths of a pixel, so code
 * that reads xPositions or yPositions must check modes first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ChaserEnemies extends GameObject
{
	public short count = 0;
	/**
	 * collide clears all entries and then sets one, so at most one entry is true.
	 */
	public boolean active[];
	/**
	 * xs and ys are the spots from load, 44 wide and 12 tall in collide. xPositions and yPositions
	 * are where the entry is drawn: pixels in modes 0 and 1, tenths of a pixel in mode 2.
	 */
	public int xs[];
	public int ys[];
	public int xPositions[];
	public int yPositions[];
	public int speedX[];
	public int speedY[];
	public int modes[];
	public int phases[];
	public int facing[];
	/**
	 * The meaning depends on the mode: ticks left to wait in mode 0, pacing cycles left in mode 1,
	 * flight ticks left in mode 2.
	 */
	public int timers[];
	/**
	 * The index of the spot an entry sits at or flies to; it starts as the entry's own index.
	 */
	public int targets[];
	
	public SpriteSet sprites;
	public int frameWidth;
	public int frameHeight;
	public int maxFrame;
	
	public ChaserEnemies()
	{
		sprites = new SpriteSet(Game.resources, 53, 52);
		// Row 0's origin values serve as the frame size for culling and for the pacing bounds. Row
		// 1 holds the flight frames, so maxFrame is its last index.
		frameWidth = sprites.getOriginX(0);
		frameHeight = sprites.getOriginY(0);
		maxFrame = sprites.getFrameCount(1) - 1;
	}
	
	public final void release()
	{
		super.release();
		
		sprites.release();
		sprites = null;
		xs = null;
		ys = null;
		xPositions = null;
		yPositions = null;
		speedX = null;
		speedY = null;
		modes = null;
		phases = null;
		facing = null;
		timers = null;
		targets = null;
		active = null;
	}
	
	public final int getType()
	{ return 38; }
	
	public final void load(DataInputStream input)
	{
		try
		{
			// count is one unsigned byte (0 to 255). With 0, no arrays are allocated and every
			// loop over count is skipped. A read failure is swallowed, and entries not yet read
			// stay at zero.
			count = (short) input.readUnsignedByte();
			
			if (count > 0)
			{
				xs = new int[count];
				ys = new int[count];
				xPositions = new int[count];
				yPositions = new int[count];
				speedX = new int[count];
				speedY = new int[count];
				modes = new int[count];
				phases = new int[count];
				facing = new int[count];
				timers = new int[count];
				targets = new int[count];
				active = new boolean[count];
				
				for (int t = 0; t < count; t++)
				{
					xs[t] = input.readUnsignedShort();
					ys[t] = input.readUnsignedShort();
					
					// Each entry starts 22 pixels in, at the middle of its 44-wide spot. speedX
					// and speedY stay 0 until setMode plans a flight.
					xPositions[t] = xs[t] + 22;
					yPositions[t] = ys[t];
					
					modes[t] = 0;
					phases[t] = 0;
					facing[t] = LevelScreen.game.nextRandom(2);
					timers[t] = 5 + LevelScreen.game.nextRandom(10);
					targets[t] = t;
					active[t] = false;
				}
			}
		}
		catch (Exception error)
		{}
	}
	
	/**
	 * A forced call always flies, the end of a flight always goes to mode 0, and any other call
	 * takes its mode from nextRandom(3). Callers must pass pixel positions, because mode 2 ends by
	 * multiplying them by 10.
	 */
	private void setMode(int object, boolean force)
	{
		int previous = modes[object];
		
		modes[object] = (force) ? 2 :
							(previous == 2) ? 0 :
											  LevelScreen.game.nextRandom(3);
		
		if (modes[object] == 0)
		{
			// Two waits in a row turn the entry around before it waits again.
			if (previous == 0)
			{ facing[object] = 1 - facing[object]; }
			
			timers[object] = 1 + LevelScreen.game.nextRandom(30);
		}
		else if (modes[object] == 1)
		{ timers[object] = 1 + LevelScreen.game.nextRandom(3); }
		else if (modes[object] == 2)
		{
			// Head for another randomly picked spot, or back to its own when it is alone;
			// positions are kept in tenths while on the way
			int target = object;
			while (count > 1 && (target = LevelScreen.game.nextRandom(count)) == object);
			targets[object] = target;
			
			facing[object] = (xPositions[object] < (xs[target] + 22)) ? 1 : 0;
			
			int distanceX = xPositions[object] - (xs[target] + 22);
			if (distanceX < 0)
			{ distanceX = -distanceX; }
			
			int distanceY = yPositions[object] - ys[target];
			if (distanceY < 0)
			{ distanceY = -distanceY; }
			
			// Example: an entry at (100, 50) heads for spot (200, 80). distanceX is 122 and
			// distanceY is 30, so xd is 1220 and yd is 300. With speed 80, the longer x axis gets
			// speedX 80, speedY is 80*300/1220 = 19, and timers is 1220/80 = 15 ticks.
			int xd = ((xs[target] - xPositions[object]) + 22) * 10;
			int yd = (ys[target] - yPositions[object]) * 10;
			
			// Zero offsets become 1 so that neither division is by zero.
			if (xd == 0)
			{ xd = 1; }
			if (yd == 0)
			{ yd = 1; }
			
			int speed = 60 + LevelScreen.game.nextRandom(60);
			// The longer axis moves at full speed and the other is scaled by the ratio of the
			// offsets, so the path runs straight. The timer is 0 when the offset is shorter than
			// speed.
			if (distanceX > distanceY)
			{
				try
				{
					speedX[object] = (facing[object] == 0) ? -speed : speed;
					speedY[object] = speedX[object] * yd / xd;
					
					timers[object] = xd / speed;
					if (timers[object] < 0)
					{ timers[object] = -timers[object]; }
				}
				catch (Exception error)
				{}
			}
			else
			{
				try
				{
					speedY[object] = (yPositions[object] > ys[target]) ? -speed : speed;
					speedX[object] = speedY[object] * xd / yd;
					
					timers[object] = yd / speed;
					if (timers[object] < 0)
					{ timers[object] = -timers[object]; }
				}
				catch (Exception error)
				{}
			}
			
			// From here until update ends the flight, this entry's position is in tenths.
			xPositions[object] *= 10;
			yPositions[object] *= 10;
		}
		
		phases[object] = 0;
	}
	
	/**
	 * The first overlapped spot becomes the only active one, and every entry targeting it gets a
	 * forced new flight. The result is always 0.
	 */
	public final int collide(int left, int top, int width, int height)
	{
		int result = 0;
		
		for (int t = 0; t < count;)
		{
			if (xs[t] < (left + width) && left < (xs[t] + 44) &&
				ys[t] < (top + height) && top < (ys[t] + 12))
			{
				for (int u = 0; u < count; u++)
				{ active[u] = false; }
				active[t] = true;
				
				for (int e = 0; e < count; e++)
				{
					if (targets[e] == t)
					{
						// Entries already flying are turned back into pixels first (2200 becomes
						// 220), since setMode multiplies by 10 again.
						if (modes[e] == 2)
						{
							xPositions[e] /= 10;
							yPositions[e] /= 10;
						}
						
						setMode(e, true);
					}
				}
				
				break;
			}
			
			t++;
		}
		
		return result;
	}
	
	public final void update()
	{
		for (int t = 0; t < count; t++)
		{
			if (modes[t] == 0)
			{
				if (--timers[t] < 1)
				{ setMode(t, false); }
			}
			else if (modes[t] == 1)
			{
				// Pacing moves one pixel per tick while phases climbs to recoilCount-1, then one
				// tick resets the phase and uses up one timer unit. The entry reverses when it
				// leaves the target spot's span minus the frame width.
				if (phases[t] < (Tables.recoilCount - 1))
				{
					phases[t]++;
					
					if (facing[t] == 0)
					{ xPositions[t]--; }
					else
					{ xPositions[t]++; }
					
					if (xPositions[t] < xs[targets[t]] ||
						xPositions[t] > (xs[targets[t]] + 44 - frameWidth))
					{ facing[t] = 1 - facing[t]; }
				}
				else
				{
					phases[t] = 0;
					
					if (--timers[t] < 1)
					{ setMode(t, false); }
				}
			}
			else if (modes[t] == 2)
			{
				xPositions[t] += speedX[t];
				// The bob offset is taken from bobSteps, indexed by the ticks still left.
				yPositions[t] += speedY[t] + Tables.bobSteps[timers[t] % Tables.bobStepCount];
				
				phases[t]++;
				if (phases[t] > maxFrame)
				{ phases[t] = 0; }
				
				timers[t]--;
				if (timers[t] < 1)
				{
					// On arrival the entry snaps to the target's pixel start point, which also
					// drops the tenths. setMode sees previous mode 2 and sends the entry to mode
					// 0.
					xPositions[t] = xs[targets[t]] + 22;
					yPositions[t] = ys[targets[t]];
					
					setMode(t, false);
				}
			}
		}
	}
	
	public final void drawOverlay()
	{
		int left = LevelScreen.cameraX;
		int top = LevelScreen.cameraY;
		int right = LevelScreen.cameraX + LevelScreen.viewWidth;
		int bottom = LevelScreen.cameraY + LevelScreen.viewHeight;
		
		Graphics blitter = LevelScreen.graphics;
		
		for (int t = 0; t < count; t++)
		{
			if (modes[t] == 0 &&
				xPositions[t] < right && left < (xPositions[t] + frameWidth) &&
				yPositions[t] < bottom && top < (yPositions[t] + frameHeight))
			{
				sprites.drawFrame(blitter, 0, facing[t], 0, xPositions[t] - left, yPositions[t] - top);
			}
			else if (modes[t] == 1 &&
					 xPositions[t] < right && left < (xPositions[t] + frameWidth) &&
					 yPositions[t] < bottom && top < (yPositions[t] + frameHeight))
			{
				// Pacing entries use row 0, with a frame from turnFrames and a vertical offset
				// from recoilSteps, both indexed by the phase.
				sprites.drawFrame(blitter, 0, facing[t], Tables.turnFrames[phases[t]],
								  xPositions[t] - left,
								  yPositions[t] - top + Tables.recoilSteps[phases[t]]);
			}
			else if (modes[t] == 2 &&
					 xPositions[t] < (right * 10) && (left * 10) < (xPositions[t] + (frameWidth * 10)) &&
					 yPositions[t] < (bottom * 10) && (top * 10) < (yPositions[t] + (frameHeight * 10)))
			{
				sprites.drawFrame(blitter, 1, facing[t], phases[t],
								  (xPositions[t] / 10) - left, (yPositions[t] / 10) - top);
			}
		}
	}
}
