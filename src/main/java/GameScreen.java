/*
 * A GameCanvas subclass with a fixed 132x176 size. It turns raw key codes into boolean flags and a
 * GameCanvas-style bitmask, tracks visibility through show and hide notifications, and adds
 * helpers for short sleeps, image loading with a fallback, and non-negative random numbers.
 * keyPressed fills the flags and the mask, and keyReleased clears them all. getKeyStates returns
 * the mask, and waitForKeys polls that mask together with the direction flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
{
  public boolean paused = false;
  public Graphics graphics;
  public boolean keyStar;
  public boolean keyUp;
  public boolean keyDown;
  public boolean keyLeft;
  public boolean keyRight;
  public boolean key1;
  public boolean key3;
  /**
   * Bitmask of GameCanvas *_PRESSED bits that keyPressed builds up with OR. The overridden
   * getKeyStates returns this field, and any key release clears it completely.
   */
  public int keyStates = 0;
  public int lastKey = 0;
  public Random random;
  /**
   * Key codes compared with each raw code in keyPressed. The four direction codes set boolean
   * flags, and the *PressedCode ones set bits in keyStates. With these values, the code in
   * leftKeyCode also equals firePressedCode, so that one key sets keyLeft and FIRE_PRESSED
   * together.
   */
  public int upKeyCode = -1;
  public int downKeyCode = -4;
  public int leftKeyCode = -26;
  public int rightKeyCode = -12;
  public int leftPressedCode = -61;
  public int rightPressedCode = -62;
  public int upPressedCode = -59;
  public int downPressedCode = -60;
  public int firePressedCode = -26;

  public GameScreen()
  {
    // Passing false means key events are not suppressed, so the platform calls keyPressed and
    // keyReleased.
    super(false);
    this.random = new Random(System.currentTimeMillis());
  }

  public final void initScreen()
  {
    setFullScreenMode(true);
    // Waits half a second after switching to full screen before taking the Graphics object; any
    // exception from the sleep is ignored.
    try {
      Thread.sleep(500L);
    }
    catch (Throwable ignored) {
    }
    this.graphics = getGraphics();
    repaint();
    // Clips drawing to the same fixed 132x176 area that getWidth and getHeight report.
    this.graphics.setClip(0, 0, 132, 176);
    repaint();
  }

  public int getKeyStates()
  {
    return this.keyStates;
  }

  /**
   * Every boolean flag is reassigned, so a new press clears the flags of earlier keys. The
   * keyStates bits only accumulate until keyReleased. For example, pressing KEY_NUM4 and then
   * KEY_NUM5 with no release gives LEFT_PRESSED|FIRE_PRESSED.
   */
  public void keyPressed(int key_code)
  {
    this.lastKey = key_code;
    this.keyStar = (key_code == Canvas.KEY_STAR);
    this.keyUp = (key_code == this.upKeyCode);
    this.keyDown = (key_code == this.downKeyCode);
    this.keyLeft = (key_code == this.leftKeyCode);
    this.keyRight = (key_code == this.rightKeyCode);
    this.key1 = (key_code == Canvas.KEY_NUM1);
    this.key3 = (key_code == Canvas.KEY_NUM3);
    try {
      if (key_code == this.leftPressedCode) this.keyStates |= GameCanvas.LEFT_PRESSED;
      if (key_code == this.rightPressedCode) this.keyStates |= GameCanvas.RIGHT_PRESSED;
      if (key_code == this.upPressedCode) this.keyStates |= GameCanvas.UP_PRESSED;
      if (key_code == this.downPressedCode) this.keyStates |= GameCanvas.DOWN_PRESSED;
      if (key_code == this.firePressedCode) this.keyStates |= GameCanvas.FIRE_PRESSED;
    }
    catch (Exception ignored) {
    }
    if (key_code == Canvas.KEY_NUM4) this.keyStates |= GameCanvas.LEFT_PRESSED;
    if (key_code == Canvas.KEY_NUM6) this.keyStates |= GameCanvas.RIGHT_PRESSED;
    if (key_code == Canvas.KEY_NUM2) this.keyStates |= GameCanvas.UP_PRESSED;
    if (key_code == Canvas.KEY_NUM8) this.keyStates |= GameCanvas.DOWN_PRESSED;
    if (key_code == Canvas.KEY_NUM5) this.keyStates |= GameCanvas.FIRE_PRESSED;
  }

  /**
   * Releasing any key clears every flag and the whole mask, even if other keys are still held.
   */
  public void keyReleased(int key_code)
  {
    this.keyStar = false;
    this.keyUp = false;
    this.keyDown = false;
    this.keyLeft = false;
    this.keyRight = false;
    this.key1 = false;
    this.key3 = false;
    this.keyStates = 0;
  }

  /**
   * Returns a fixed size instead of the real display size.
   */
  public int getWidth()
  {
    return 132;
  }

  public int getHeight()
  {
    return 176;
  }

  public void showNotify()
  {
    this.paused = false;
  }

  public void hideNotify()
  {
    this.paused = true;
  }

  // Waits until a key is held (wait_for_press) or until all keys are up (!wait_for_press)
  public final void waitForKeys(boolean wait_for_press)
  {
    while (true)
    {
      int states = getKeyStates();
      // A held direction flag counts as a press even when the mask is 0.
      if ((this.keyUp) || (this.keyDown) || (this.keyLeft) || (this.keyRight))
        states = 1;

      try
      {
        // Sleeps 10 ms before each check, so the method never returns immediately, and it loops
        // until the condition is met.
        Thread.sleep(10L);
      }
      catch (Throwable ignored)
      {
      }
      if ((wait_for_press) && (states != 0))
        break;
      if ((!wait_for_press) && (states == 0))
        break;
    }
  }

  public static void pauseBriefly()
  {
    try {
      Thread.sleep(10L);
    }
    catch (Throwable ignored) {
    }
  }

  public static Image loadImage(String image_path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(image_path);
    }
    catch (Throwable ignored)
    {
      // On any load failure the caller gets a 1x1 blank image instead of an exception. A garbage
      // collection follows every load.
      image = Image.createImage(1, 1);
    }
    System.gc();
    return image;
  }

  public final int nextRandom(int bound)
  {
    int value;
    // Takes the remainder of nextInt() by bound and drops the sign, giving 0..|bound|-1, or 0 when
    // bound is 0. For example, nextInt() = -17 with bound 5 gives -2, which is returned as 2.
    if (bound != 0)
      value = this.random.nextInt() % bound;
    else {
      value = 0;
    }
    if (value < 0) {
      return -value;
    }
    return value;
  }
}
