/*
 * Base for every level object. Each instance captures the level and its Graphics when constructed,
 * so objects must be built after LevelScreen has set them. The int returned by collide and its
 * siblings is a set of flag bits that callers OR together.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base for level objects. Every hook is a no-op, and adjust returns distance unchanged.
 */
public class GameObject
{
	public static LevelScreen level;
	public Graphics graphics;
	
	public GameObject()
	{
		// level is static, so each new object overwrites it for all objects.
		this.level = LevelScreen.instance;
		this.graphics = LevelScreen.graphics;
	}
	
	public int getType()
	{
		return 0;
	}
	
	public int interact(int left, int top, int width, int height, int direction)
	{
		return 0;
	}
	
	public int collide(int left, int top, int width, int height)
	{
		return 0;
	}
	
	public int touch(int left, int top, int width, int height, int direction)
	{
		return 0;
	}
	
	public int adjust(int left, int top, int width, int height, int direction, int distance)
	{
		return distance;
	}
	
	public void update()
	{
	}
	
	public void drawFinished()
	{
	}
	
	public void draw()
	{
	}
	
	public void drawOverlay()
	{
	}
	
	public void release()
	{
	}
}
