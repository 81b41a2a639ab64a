/*
 * Wraps a MIDP GameCanvas as the game's input and drawing surface. keyPressed and keyReleased turn
 * device key codes into boolean flags and into GameCanvas direction bits in keyStates, and
 * getKeyStates returns those bits in place of the platform's own polling. waitForKey polls the
 * same state in 10 ms steps. showNotify and hideNotify keep paused current, and the static helpers
 * give a short sleep, an image loader that never returns null and a non-negative random number.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The logical screen is fixed at 176 by 220 whatever the device size; Hero.drawOverlay lays out against
 * these numbers.
 */
public class GameView extends GameCanvas
{
	public boolean paused = false;// Mobile app paused (hide it)
	public Graphics graphics;
	public boolean keyStar;
	public boolean keyLeft, keyRight, keyUp, keyFire;
	public boolean key1, key3;
	public int keyStates = 0;
	public int lastKey=0;
	
	public Random random;

    public GameView(){
        super(false);
        random = new Random(System.currentTimeMillis());
    }
	
	/**
	 * graphics stays null until this runs, so it must come before any drawing through that field.
	 */
	public final void initScreen()
	{
		setFullScreenMode(true);//Set the full-screen mode
		
		try
		{
			Thread.sleep(500);
		}
		catch(Throwable e){}
		
		graphics = getGraphics();
		repaint();
		graphics.setClip(0, 0, 176, 220);
		repaint();
	}
	
	public int getKeyStates()
	{
		return keyStates;
	}
	
	public int keyLeftCode = -6;
	public int keyRightCode = -7;
	public int keyUpCode = -8;
	
	public int keyFireCode = Canvas.KEY_STAR;
	public int leftPressedCode = -3;
	
	public int rightPressedCode = -4;
	public int upPressedCode = -1;
	public int downPressedCode = -2;
	public int firePressedCode = -5;

	
	/**
	 * Each press rewrites every boolean flag, so only the last key's flag is true, but keyStates
	 * only gains bits here: holding 4 and then pressing 6 leaves both LEFT_PRESSED and
	 * RIGHT_PRESSED set until a release.
	 */
	public void keyPressed(int keyCode){
		lastKey = keyCode;
		keyStar = (keyCode == Canvas.KEY_STAR);
		keyLeft = (keyCode == keyLeftCode);
		keyRight = (keyCode == keyRightCode);
		keyUp = (keyCode == keyUpCode);
		keyFire = (keyCode == keyFireCode);
		
		key1 = (keyCode == '1');
		key3 = (keyCode == '3');
		
		try{
			if (keyCode == leftPressedCode) keyStates |= GameCanvas.LEFT_PRESSED;		
			if (keyCode == rightPressedCode) keyStates |= GameCanvas.RIGHT_PRESSED;	
			if (keyCode == upPressedCode) keyStates |= GameCanvas.UP_PRESSED;	
			if (keyCode == downPressedCode) keyStates |= GameCanvas.DOWN_PRESSED;	
			if (keyCode == firePressedCode) keyStates |= GameCanvas.FIRE_PRESSED;	
		}catch(Exception e){}
		
		if (keyCode == '4') keyStates |= GameCanvas.LEFT_PRESSED;	
		if (keyCode == '6') keyStates |= GameCanvas.RIGHT_PRESSED;	
		if (keyCode == '2') keyStates |= GameCanvas.UP_PRESSED;	
		if (keyCode == '8') keyStates |= GameCanvas.DOWN_PRESSED;	
		if (keyCode == '5') keyStates |= GameCanvas.FIRE_PRESSED;	
	}
	
	/**
	 * Any release clears every flag and bit, even while another key is still held.
	 */
	public void keyReleased(int keyCode)
	{
		keyStar = false;
		keyLeft = false;
		keyRight = false;
		keyUp = false;
		keyFire = false;
		key1 = false;
		key3 = false;
		keyStates = 0;
	}
	
	public int getWidth()
	{
		return 176;
	}
	
	public int getHeight()
	{
		return 220;
	}
	
	public void showNotify()
	{
		paused = false;
	}
	
	public void hideNotify()
	{
		paused = true;
	}
	
	public final void waitForKey(boolean goNextScreen)
	{
		boolean goNext = false;
		do
		{
			int keyState = 0;
			keyState = getKeyStates();
			// With the default codes, the keys behind these flags set no keyStates bit, so they
			// are checked separately.
			if(keyLeft || keyRight || keyUp || keyFire)
				keyState = 1;
			
			try
			{
				Thread.sleep(10);
			}
			catch(Throwable e){}
			
			// True waits until some key is down; false waits until everything is released.
			goNext = (goNextScreen && keyState != 0) || (!goNextScreen && keyState == 0);
		}while(!goNext);
	}

	public static void pause()
	{
		try
		{
			Thread.sleep(10);
		}
		catch(Throwable e){}
	}

	
	public static Image loadImage(String name)
	{
		Image dat = null;
		try
		{
			dat = Image.createImage(name);
		}
		catch(Throwable e)
		{
			// A failed load yields a 1 by 1 image, so callers never get null.
			dat = Image.createImage(1, 1);
		}
		System.gc();
		
		return dat;
	}
	
   public final int nextRandom(int bound)
	{
		// Java's % keeps the dividend's sign, so the remainder is folded to positive: nextInt -17
		// with bound 5 gives -2, returned as 2. A zero bound returns 0 instead of dividing by
		// zero.
		final int r = (bound != 0) ? (random.nextInt() % bound) : 0;
		return (r < 0) ? -r : r;
	}

}
