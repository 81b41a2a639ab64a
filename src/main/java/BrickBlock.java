/*
 * Keeps a set of breakable bricks loaded as positions from the level stream, each with a state
 * that starts at 0 (intact). collide and touch test a box against the small bottom area of each
 * intact brick and move that brick to state 1; collide also costs a life. update then advances
 * each broken brick one step per call, and draw uses that state to pick both the frame and the
 * vertical jolt from Tables.frames and Tables.yOffsets.
 */
import java.io.DataInputStream;

public final class BrickBlock extends GameObject
{
	public SpriteSet sprite = new SpriteSet(Game.resources, 46, 45);
	public short count;
	public short[] xs;
	public short[] ys;
	public short[] states;
	
	/**
	 * The origin of frame 0 serves as the frame size, both for culling in draw and for placing the
	 * hit area.
	 */
	public int frameWidth = sprite.getOriginX(0);
	public int frameHeight = sprite.getOriginY(0);
	
	// the breakable bottom part is 6x6, centered horizontally
	public int hitOffset = (frameWidth - 6) / 2;
	
	public final void release()
	{
		super.release();
		sprite.release();
		sprite = null;
		states = null;
		xs = null;
		ys = null;
	}
	
	public final int getType()
	{
		return 30;
	}
	
	public final void load(DataInputStream stream)
	{
		try
		{
			// The count is one unsigned byte, 0..255. With 0 the arrays stay null, and every loop
			// is skipped because count is 0.
			count = (short)stream.readUnsignedByte();
			if(count > 0)
			{
				xs = new short[count];
				ys = new short[count];
				states = new short[count];
				
				int i;
				for(i = 0; i < count; i++)
				{
					xs[i] = (short)stream.readUnsignedShort();
					ys[i] = (short)stream.readUnsignedShort();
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
			//нижняя часть не разрушена
			if(
					states[i] == 0 &&
					xs[i] + hitOffset < left + width && left < xs[i] + hitOffset + 6 &&
					ys[i] + frameHeight - 6 < top + height && top < ys[i] + frameHeight
			)
			{
				// The brick leaves state 0 here, so the same brick can hit only once.
				collisionFlags |= 1;
				
				//игрок разбивает кирпич
				//he breaks a brick
				states[i]++;
				LevelScreen.loseLife();
			}
		}
		
		return collisionFlags;
	}
	
	public final int touch(int left, int top, int width, int height, int direction)
	{
		int touchFlags = 0;
		
		int i;
		for(i = 0; i < count; i++)
		{
			//нижняя часть не разрушена
			if(
					states[i] == 0 &&
					xs[i] + hitOffset < left + width && left < xs[i] + hitOffset + 6 &&
					ys[i] + frameHeight - 6 < top + height && top < ys[i] + frameHeight
			)
			{
				// Same overlap test as collide, but it reports bit 4 and takes no life.
				touchFlags |= 4;
				states[i]++;
			}
		}
		
		return touchFlags;
	}
	
	public final void update()
	{
		int i;
		for(i = 0; i < count; i++)
		{
			if(states[i] > 0 && states[i] < Tables.lastYOffsetIndex)
			{
				// Example: a brick hit at state 1 reaches 13 after twelve more updates and stays
				// there, so states never pass the 14 entries of frames and yOffsets.
				states[i]++;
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
			if(states[i] < 255 &&
					xs[i] < cameraRight && cameraLeft < xs[i] + frameWidth &&
					ys[i] < cameraBottom && cameraTop < ys[i] + frameHeight)
			{
				// At state 3 this draws frame 1 raised by 6 pixels, because yOffsets[3] is -6.
				sprite.drawFrame(graphics, 0, 0, Tables.frames[states[i]], xs[i] - cameraLeft, ys[i] + Tables.yOffsets[states[i]] - cameraTop);
			}
		}
	}
}
