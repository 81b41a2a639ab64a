/*
 * Runs hazards that wait until the player comes within reach, then fly right at 12 pixels per
 * update and are removed after a fixed distance. In both states a timer cycles and drives the
 * animation frame.
 */
import java.io.DataInputStream;

public final class MovingHazard extends GameObject
{
	public SpriteSet sprite;
	/*0 - рчинает движение при увидив вину
	1 - летит
	2 - удалён с экрана*/
	public short count = 0;
	public int width;
	public int height;
	
	public int[] xs;
	public int[] ys;
	public int[] states;
	public int[] timers;
	public int[] travels;
	
	public MovingHazard()
	{
		sprite = new SpriteSet(Game.resources, 51, 50);
		width = sprite.getOriginX(0);
		height = sprite.getOriginY(0);
	}
	
	public final void release()
	{
		super.release();
		sprite.release();
		sprite = null;
		xs = null;
		ys = null;
		states = null;
		timers = null;
		travels = null;
	}
	
	public final int getType()
	{
		return 12;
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
				states = new int[count];
				timers = new int[count];
				travels = new int[count];
				
				int i;
				for(i = 0; i < count; i++)
				{
					xs[i] = stream.readUnsignedShort();
					ys[i] = stream.readUnsignedShort();
					states[i] = 0;
					timers[i] = 0;
					travels[i] = 0;
				}
			}
		}
		catch(Exception e) {}
	}
	
	public final void update()
	{
		int i;
		for(i = 0; i < count; i++)
		{
			if(states[i] == 0)
			{
				//ожидает появление вины
				timers[i]++;
				// With 4 frames in set 0 the timer runs 0..11, and draw shows frame timer/3, so
				// each frame lasts three updates.
				if(timers[i] > sprite.getFrameCount(0) * 3 - 1)
					timers[i] = 0;
				// Starts when the player's x plus 36 passes the hazard's x.
				if(Player2.x + 36 > xs[i])
					states[i] = 1;
			}
			else if(states[i] == 1)
			{
				//летит
				xs[i] += 12;
				travels[i] += 12;
				
				timers[i]++;
				if(timers[i] > 5)
					timers[i] = 0;
				// After 34 updates (408 pixels) it reaches state 2, and from then on it is neither
				// updated nor drawn.
				if(travels[i] > 400)
					states[i] = 2;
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
			if(states[i] < 2 &&
					xs[i] < cameraRight && cameraLeft < xs[i] + width &&
					ys[i] < cameraBottom && cameraTop < ys[i] + height)
			{
				// Waiting uses the slowed timer/3 as the frame, and flying uses the 0..5 timer
				// directly.
				sprite.drawFrame(graphics, states[i],
						states[i] == 0 ? 0 : 1,
						states[i] == 0 ? timers[i] / 3 : timers[i],
						xs[i] - cameraLeft,
						ys[i] - cameraTop);
			}
		}
	}
}
