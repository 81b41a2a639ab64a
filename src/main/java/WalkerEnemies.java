/*
 * Runs enemies that walk back and forth between two limits, hurt the player on contact and can be
 * knocked off the map. states holds 0 (walking), 1 (knocked, flying off), 2 (turning, with an
 * optional pause first) and 3 (gone), and the sprite row drawn is the state itself. collide is the
 * harmful test and puts a walking entry into a 40-tick pause. interact and touch knock an entry
 * into state 1, and update drives walking, turning and the knocked fall. All three hit tests
 * ignore states 1 and 3.
 */
import java.io.DataInputStream;

public final class WalkerEnemies extends GameObject
{
	public short count = 0;
	public short xs[];
	public short ys[];
	public short leftLimits[];
	public short rightLimits[];
	/**
	 * This is the pause length in state 2, or the vertical speed in state 1.
	 */
	public short timers[];
	/**
	 * Selects the turnPhaseFrames row played in state 2: 0 before the reversal, 1 after it.
	 */
	public byte turnPhases[];
	public byte states[];
	public byte frames[];
	public byte directions[];
	
	public SpriteSet sprites;
	public int frameWidths[];
	public int frameHeights[];
	public int hitboxOffset;
	
	public WalkerEnemies()
	{
		sprites = new SpriteSet(Game.resources, 48, 47);
		
		frameWidths = new int[3];
		frameHeights = new int[3];
		
		for (int t = 0; t < 3; t++)
		{
			frameWidths[t] = sprites.getOriginX(t);
			frameHeights[t] = sprites.getOriginY(t);
		}
		
		// Centers a 6-wide hazard zone on row 0's width. For a 24-wide frame the offset is 9,
		// giving the span x+9 to x+15.
		hitboxOffset = (frameWidths[0] - 6) / 2;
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
		states = null;
		frames = null;
		directions = null;
		timers = null;
		turnPhases = null;
	}
	
	public final int getType()
	{ return 31; }
	
	public final void load(DataInputStream input)
	{
		try
		{
			count = (short) input.readUnsignedByte();
			
			if (count > 0)
			{
				xs = new short[count];
				ys = new short[count];
				leftLimits = new short[count];
				rightLimits = new short[count];
				states = new byte[count];
				frames = new byte[count];
				directions = new byte[count];
				timers = new short[count];
				turnPhases = new byte[count];
				
				for (int t = 0; t < count; t++)
				{
					xs[t] = (short) input.readUnsignedShort();
					ys[t] = (short) input.readUnsignedShort();
					
					// Limits are stored as absolute x values.
					leftLimits[t] = (short) (xs[t] - input.readUnsignedShort());
					rightLimits[t] = (short) (xs[t] + input.readUnsignedShort());
					
					states[t] = 0;
					frames[t] = 0;
					directions[t] = 0;
					turnPhases[t] = 0;
				}
			}
		}
		catch (Exception error)
		{}
	}
	
	/**
	 * Only states 0 and 2 can hurt. The zone is 6 wide and covers the bottom 6 rows of the frame.
	 * A walking entry switches to state 2 with a 40-tick pause.
	 */
	public final int collide(int left, int top, int width, int height)
	{
		int result = 0;
		
		for (int t = 0; t < count; t++)
		{
			if (states[t] < 3 && states[t] != 1 &&
				(xs[t] + hitboxOffset) < (width + left) && left < (xs[t] + hitboxOffset + 6) &&
				(ys[t] + frameHeights[states[t]] - 6) < (top + height) &&
				top < (ys[t] + frameHeights[states[t]]))
			{
				if (states[t] == 0)
				{
					states[t] = 2;
					frames[t] = 0;
					turnPhases[t] = 0;
					
					// Only collide sets a positive timer. Turns that start at a limit keep the 0
					// left by load or by an earlier pause, so they reverse at once.
					timers[t] = 40;
				}
				
				// Every overlapping entry sets these bits and calls loseLife; the loop does not
				// stop at the first one.
				result |= 3;
				LevelScreen.loseLife();
			}
		}
		
		return result;
	}
	
	/**
	 * Harmful overlaps set bit 1 and the loop goes on, while the first knocked entry sets 8 and
	 * ends it, so both can come back together as 9.
	 */
	public final int interact(int left, int top, int width, int height, int direction)
	{
		int result = 0;
		
		for (int t = 0; t < count; t++)
		{
			if (states[t] < 3 && states[t] != 1 && xs[t] < (width + left) &&
				left < (xs[t] + frameWidths[states[t]]) && ys[t] < (top + height) &&
				top < (ys[t] + frameHeights[states[t]]))
			{
				// Partway through the state-2 animation, where the turnPhaseFrames value is 3, a stomp
				// costs the player a life instead of knocking the walker away.
				if (states[t] == 2 && Tables.turnPhaseFrames[turnPhases[t]][frames[t]] == 3)
				{
					result |= 1;
					LevelScreen.loseLife();
				}
				else
				{
					LevelScreen.addScore(5, true);
					LevelScreen.spawnPopup(xs[t], ys[t], 5);
					
					states[t] = 1;
					frames[t] = 0;
					// A knocked entry starts at vertical speed -20 (moving up), with direction 0
					// when the caller's direction is 1, else 1.
					timers[t] = -20;
					directions[t] = (byte) ((direction == 1) ? 0 : 1);
					
					result |= 8;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * This is the same knock as interact but with no score, popup or harmful phase, and it returns
	 * 4.
	 */
	public final int touch(int left, int top, int width, int height, int direction)
	{
		int result = 0;
		
		for (int t = 0; t < count; t++)
		{
			if (states[t] < 3 && states[t] != 1 && xs[t] < (width + left) &&
				left < (xs[t] + frameWidths[states[t]]) && ys[t] < (top + height) &&
				top < (ys[t] + frameHeights[states[t]]))
			{
				result = 4;
				
				states[t] = 1;
				frames[t] = 0;
				timers[t] = -20;
				directions[t] = (byte) ((direction == 1) ? 0 : 1);
				
				break;
			}
		}
		
		return result;
	}
	
	public final void update()
	{
		for (int t = 0; t < count; t++)
		{
			if (states[t] == 0)
			{
				// Walking cycles through row 0's frames and moves 2 pixels per tick. When the next
				// step would pass a limit, the walker stays put and starts turning. Example: with
				// leftLimits 100 and xs 101, the step to 99 is below 100, so it turns at 101.
				if (++frames[t] > (sprites.getFrameCount(0) - 1))
				{ frames[t] = 0; }
				
				if (directions[t] == 0)
				{
					if ((xs[t] - 2) < leftLimits[t])
					{
						states[t] = 2;
						frames[t] = 0;
						turnPhases[t] = 0;
					}
					else
					{ xs[t] -= 2; }
				}
				else if (directions[t] == 1)
				{
					if ((xs[t] + 2) > rightLimits[t])
					{
						states[t] = 2;
						frames[t] = 0;
						turnPhases[t] = 0;
					}
					else
					{ xs[t] += 2; }
				}
			}
			else if (states[t] == 2)
			{
				// Row 0 plays, then the walker waits out its timer, reverses, plays row 1, and
				// walks again. The frames run up to turnPhaseFrameCount-1.
				if (frames[t] > (Tables.turnPhaseFrameCount - 2))
				{
					if (turnPhases[t] == 0)
					{
						// While the pause runs, frames holds at its last index.
						if (timers[t] > 0)
						{ timers[t]--; }
						else
						{
							directions[t] = (byte) (1 - directions[t]);
							
							turnPhases[t] = 1;
							frames[t] = 0;
						}
					}
					else
					{
						states[t] = 0;
						frames[t] = 0;
					}
				}
				else
				{ frames[t]++; }
			}
			else if (states[t] == 1)
			{
				// Knocked walkers move 8 pixels sideways per tick while vertical speed climbs from
				// -20 by 3 up to 10. frames is not advanced, so draw shows frame 0 of row 1. Below
				// mapPixelHeight they become state 3.
				if (timers[t] < 10)
				{ timers[t] += 3; }
				
				if (directions[t] == 0)
				{ xs[t] -= 8; }
				else
				{ xs[t] += 8; }
				
				ys[t] += timers[t];
				if (ys[t] > LevelScreen.mapPixelHeight)
				{ states[t] = 3; }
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
			// frameWidths and frameHeights only have entries for states 0 to 2, so the states < 3
			// test must come first.
			if (states[t] < 3 && xs[t] < right && left < (xs[t] + frameWidths[states[t]]) &&
				ys[t] < bottom && top < (ys[t] + frameHeights[states[t]]))
			{
				if (states[t] == 0 || states[t] == 1)
				{ sprites.drawFrame(graphics, states[t], directions[t], frames[t], xs[t] - left, ys[t] - top); }
				else if (states[t] == 2)
				{
					// State 2 frames are mapped through turnPhaseFrames. States 0 and 1 use frames
					// directly.
					int frame = Tables.turnPhaseFrames[turnPhases[t]][frames[t]];
					
					sprites.drawFrame(graphics, states[t], directions[t], frame, xs[t] - left, ys[t] - top);
				}
			}
		}
	}
}
