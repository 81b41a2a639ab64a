/*
 * An animated options menu drawn over the level screen. Five item labels take turns at the bottom,
 * sliding off and on in 25-pixel steps, and two markers bracket the current label; items 1 and 2
 * show a sound setting and a scrollable text page. The constructor loads images, the font and
 * strings into static fields and computes the layout. runMenu then loops, mapping key state to
 * input codes, advancing update's state machine and drawing a frame, and release drops the
 * resources. runMenu returns 0, 3 or 4 when one of those items is selected (4 only after the
 * two-choice dialog confirms), or 0 for the keyRight flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectMenu
{
  public static LevelScreen world;
  public static Game canvas;
  public static Graphics graphics;
  public static Image markerImage;
  public static Image frameImage;
  public static int markerWidth;
  public static int markerHeight;
  public static int frameWidth;
  public static int frameHeight;
  public static BitmapFont font;
  public static ResourceTable dataFile;
  public static int[] titleText;
  /**
   * X positions of the left and right markers. The right marker is drawn so that it ends at
   * markerX[1].
   */
  public static int[] markerX;
  public static int[] arrowY;
  public static int[] lineX;
  public static int[] choiceSecond;
  public static int[] choiceFirst;
  /**
   * Strings held as glyph index arrays from toGlyphIndexes, ready for drawString and measureWidth.
   */
  public static int[][] itemLabels;
  public static int[][] soundLabels;
  public static int[][] textLines;
  public static int[][] choicePrompt;
  public static int[][] softkeyLabels;
  public static int titleX;
  public static int selected;
  public static int labelX;
  public static int labelTargetX;
  public static int state;
  public static int markerStep;
  public static int counter;
  public static int visibleLines;
  public static int lineCount;
  public static int scroll;
  public static int linesY;
  public static int arrowStep;
  public static int inputDelay;
  public static int rightLabelX;
  /**
   * Signed 25-pixel step per frame. A negative value moves toward the next item (right input) and
   * a positive value toward the previous one (left input).
   */
  public static byte scrollDelta;

  public SelectMenu()
  {
    world = LevelScreen.instance;
    canvas = LevelScreen.game;
    graphics = canvas.graphics;
    // render() leaves the flush to this menu until release() clears the flag.
    LevelScreen.suppressFlush = true;

    markerImage = Game.resources.loadImage(85);
    frameImage = GameView.loadImage("/extobj.004");

    // The marker image holds two frames side by side and the frame image two halves stacked
    // vertically. Clipping to half a dimension shows one part; for example, the right marker is
    // drawn at markerX[1]-markerWidth with its clip at markerX[1], so it shows the second frame.
    markerWidth = (markerImage.getWidth() / 2);
    markerHeight = markerImage.getHeight();
    frameWidth = frameImage.getWidth();
    frameHeight = (frameImage.getHeight() / 2);

    font = new BitmapFont(Game.resources, 13, 12);

    dataFile = new ResourceTable(Game.resources, 87, null);

    titleText = font.toGlyphIndexes(dataFile.findById(1));

    softkeyLabels = new int[2][];
    softkeyLabels[0] = font.toGlyphIndexes(dataFile.findById(2));
    softkeyLabels[1] = font.toGlyphIndexes(dataFile.findById(3));

    choicePrompt = new int[1][];
    choicePrompt[0] = font.toGlyphIndexes(dataFile.findById(20));

    choiceFirst = font.toGlyphIndexes(dataFile.findById(31));

    choiceSecond = font.toGlyphIndexes(dataFile.findById(32));

    titleX = (132 - font.measureWidth(titleText)) / 2;

    itemLabels = new int[5][];

    // Resource ids 10 to 14 are the five item labels. Ids 110 and 111 are the sound labels,
    // indexed later by the value of NP.np.sound.
    for (int i = 0; i < 5; i++) {
      itemLabels[i] = font.toGlyphIndexes(dataFile.findById(10 + i));
    }

    soundLabels = new int[2][];

    for (int i = 0; i < 2; i++) {
      soundLabels[i] = font.toGlyphIndexes(dataFile.findById(110 + i));
    }

    textLines = font.splitLines(dataFile.findById(120), 128);

    // The table is cleared only after every string has been extracted from it.
    dataFile.clear();
    dataFile = null;

    markerX = new int[2];
    arrowY = new int[2];

    // Starts in state 2 so the first label slides in from the left. For example, with a target of
    // 40 and a width of 50, counter = 1 + 90/25 = 4 and labelX = 40 - 100 = -60; four steps of +25
    // reach 40.
    state = 2;
    selected = 0;
    scrollDelta = 25;
    labelTargetX = ((132 - font.measureWidth(itemLabels[selected])) / 2);
    counter = (1 + (labelTargetX + font.measureWidth(itemLabels[selected])) / 25);
    labelX = (labelTargetX - counter * 25);

    // The text area is 110 px tall and starts at y = 35. When there are fewer lines than fit, they
    // are centred vertically. For example, with glyphHeight 12, 9 lines fit; 5 lines give linesY =
    // 35 + (110-60)/2 = 60.
    visibleLines = 110 / font.glyphHeight;
    lineCount = textLines.length;
    lineX = new int[lineCount];

    for (int i = 0; i < lineCount; i++) {
      lineX[i] = ((132 - font.measureWidth(textLines[i])) / 2);
    }

    linesY = 35;

    if (lineCount < visibleLines) {
      visibleLines = lineCount;
      linesY = 35 + (110 - lineCount * font.glyphHeight) / 2;
    }

    arrowY[0] = 35;
    // The scroll arrows sit at the top and bottom edges of the text area (35 to 145).
    arrowY[1] = (145 - Game.arrowHeight);
  }

  public static void release()
  {
    LevelScreen.suppressFlush = false;
    font.release();
    font = null;
    markerImage = null;
    markerX = null;
    arrowY = null;
    lineX = null;
    titleText = null;
    softkeyLabels = null;
    itemLabels = null;
    soundLabels = null;
    textLines = null;
    choicePrompt = null;
    choiceSecond = null;
    choiceFirst = null;
    System.gc();
  }

  // input: 8 up, 4 down, 2 left, 1 right, 16 select.
  // state: 0 markers move out, 1 old label scrolls away, 2 new label scrolls in,
  // 3 markers move back in, 4 idle
  private static int update(int input) {
    // Only the idle state reads input. Left and right start a transition with counter = 2 +
    // markerX[0]/25, which gives enough frames to push the markers out.
    if (state == 4) {
      if (input == 2) {
        scrollDelta = 25;
        state = 0;
        counter = (2 + markerX[0] / 25);
      }
      else if (input == 1) {
        scrollDelta = -25;
        state = 0;
        counter = (2 + markerX[0] / 25);
      }
      else if (input == 8) {
        // Up and down scroll the text only for item 2, keeping scroll within
        // 0..lineCount-visibleLines. For item 1 they flip NP.np.sound with 1 - value, and
        // inputDelay skips key reading for 10 loop passes so a held key does not flip it on every
        // pass.
        if (selected == 2) {
          if (scroll > 0) scroll -= 1;
        }
        if (selected == 1) {
          NP.np.sound = ((byte)(1 - NP.np.sound));
          inputDelay = 10;
        }
      }
      else if (input == 4) {
        if (selected == 2) {
          if (scroll + visibleLines < lineCount) scroll += 1;
        }
        if (selected == 1) {
          NP.np.sound = ((byte)(1 - NP.np.sound));
          inputDelay = 10;
        }
      }
      else if (input == 16) {
        if (selected == 1) {
          NP.np.sound = ((byte)(1 - NP.np.sound));
          inputDelay = 10;
        }
        // Select returns items 0 and 3 at once. Item 4 returns only if Game2.showMenu returns
        // true, and item 2 ignores select.
        if (selected == 0) return selected;
        if (selected == 3) return selected;
        if (selected == 4) {
          if (Game2.showMenu(font, choicePrompt, choiceFirst, choiceSecond)) return selected;
        }
      }
      // While idle, the markers and arrows wobble by cycling through Tables.waveOffsets.
      markerStep += 1;
      if (markerStep > Tables.waveOffsets.length - 1) {
        markerStep = 0;
      }
      // Each marker takes the table offset in the opposite direction from the other, and so do the
      // two arrows.
      markerX[0] += Tables.waveOffsets[markerStep];
      markerX[1] -= Tables.waveOffsets[markerStep];
      arrowStep += 1;
      if (arrowStep > Tables.waveOffsets.length - 1) {
        arrowStep = 0;
      }
      arrowY[0] -= Tables.waveOffsets[arrowStep];
      arrowY[1] += Tables.waveOffsets[arrowStep];
    }
    else if (state == 3) {
      // Each marker moves 25 px inward per frame. The counter set in state 2 makes both land
      // exactly at their rest positions.
      markerX[0] += 25;
      markerX[1] -= 25;
      counter -= 1;
      if (counter < 1) {
        state = 4;
        markerStep = 0;
      }
    }
    else if (state == 2) {
      labelX += scrollDelta;
      counter -= 1;
      if (counter < 1) {
        state = 3;
        labelX = labelTargetX;
        // The rest positions put the left marker 2 px left of the label and mirror the right one.
        // Both are then pushed out by counter*25, which state 3 takes back step by step.
        markerX[0] = (labelX - 2 - markerWidth);
        markerX[1] = (132 - labelX + 2);
        counter = (1 + markerX[0] / 25);
        markerX[0] -= counter * 25;
        markerX[1] += counter * 25;
      }
    }
    else if (state == 1) {
      labelX += scrollDelta;
      counter -= 1;
      if (counter < 1) {
        state = 2;
        // The selection wraps within 0..4: right input (negative delta) goes 4 to 0, and left
        // input goes 0 to 4.
        if (scrollDelta < 0) {
          selected += 1;
          if (selected > 4) selected = 0;
        }
        else if (scrollDelta > 0) {
          selected -= 1;
          if (selected < 0) selected = 4;
        }
        labelTargetX = ((132 - font.measureWidth(itemLabels[selected])) / 2);
        counter = (1 + (labelTargetX + font.measureWidth(itemLabels[selected])) / 25);
        // The new label starts on the side it travels from, counter steps away from its centred
        // target.
        if (scrollDelta < 0) labelX = labelTargetX + counter * 25;
        else if (scrollDelta > 0) labelX = labelTargetX - counter * 25;
      }
    }
    else if (state == 0) {
      markerX[0] -= 25;
      markerX[1] += 25;
      counter -= 1;
      if (counter < 1) {
        state = 1;
        // The counter for sliding the old label out is taken from its right edge: 2 + (labelX +
        // width)/25.
        counter = (2 + (labelX + font.measureWidth(itemLabels[selected])) / 25);
      }
    }

    return -1;
  }

  public static int runMenu()
  {
    // Does not start the menu while the canvas is paused.
    while (canvas.paused) {
      try {
        Thread.sleep(100L);
      }
      catch (Exception ignored) {
      }
    }
    canvas.waitForKey(false);

    int result = -1;
    FrameTimer timer = new FrameTimer(20);
    selected = 0;
    inputDelay = 0;
    while (result == -1) {
      timer.begin();
      int input = 0;

      // While inputDelay counts down, keys are not read and update gets 0, so the animation still
      // advances.
      if (inputDelay > 0) inputDelay -= 1;
      else {
        int keyStates = canvas.getKeyStates();
        // Only one input is taken per pass, in this priority: up, down, left, right, then fire or
        // the keyLeft flag as select. The keyRight flag ends the menu with result 0 and skips
        // update.
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) input = 8;
        else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) input = 4;
        else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) input = 2;
        else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) input = 1;
        else if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || canvas.keyLeft) input = 16;
        else if (canvas.keyRight) result = 0;
      }
      if (result == -1) result = update(input);

      // update runs on every pass, but drawing happens only when timer.isReady() returns true.
      if (timer.isReady()) {
        // Items 1 and 2 clear the whole screen to black. The other items draw the level and then
        // cover a 25 px top bar and a 27 px bottom bar.
        if ((selected == 2) || (selected == 1)) {
          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 132, 176);
        } else {
          LevelScreen.render();
          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 132, 25);
          graphics.fillRect(0, 149, 132, 27);
        }

        graphics.setClip(0, 20, frameWidth, frameHeight);
        graphics.drawImage(frameImage, 0, 20, 0);
        graphics.setClip(0, 143, frameWidth, frameHeight);
        graphics.drawImage(frameImage, 0, 143 - frameHeight, 0);

        font.drawString(graphics, titleX, 6, 0, titleText);

        font.drawString(graphics, labelX, 157, 0, itemLabels[selected]);

        // The markers are hidden in states 1 and 2, while a label is sliding.
        if ((state == 3) || (state == 0) || (state == 4)) {
          graphics.setClip(markerX[0], 158, markerWidth, markerHeight);
          graphics.drawImage(markerImage, markerX[0], 158, 0);
          graphics.setClip(markerX[1], 158, markerWidth, markerHeight);
          graphics.drawImage(markerImage, markerX[1] - markerWidth, 158, 0);
        }

        if (state == 4) {
          if (selected == 2) {
            int lineY = linesY;
            for (int i = 0; i < visibleLines; i++) {
              // Because scroll + visibleLines never exceeds lineCount, these indexes stay in
              // range.
              font.drawString(graphics, lineX[(scroll + i)], lineY, 0, textLines[(scroll + i)]);
              lineY += font.glyphHeight;
            }
            // An arrow appears only when there are more lines above or below the shown ones. The
            // top arrow comes from the left half of arrowsImage and the bottom arrow from the
            // right half.
            if (scroll > 0) {
              graphics.setClip(127, arrowY[0], Game.arrowWidth, Game.arrowHeight);
              graphics.drawImage(Game.arrowsImage, 127, arrowY[0], 0);
            }

            if (scroll + visibleLines < lineCount) {
              graphics.setClip(127, arrowY[1], Game.arrowWidth, Game.arrowHeight);
              graphics.drawImage(Game.arrowsImage, 127 - Game.arrowWidth, arrowY[1], 0);
            }
          }

          if (selected == 1) {
            int soundY = 35 + (110 - font.glyphHeight) / 2;
            int soundX = (132 - font.measureWidth(soundLabels[NP.np.sound])) / 2;
            font.drawString(graphics, soundX, soundY, 0, soundLabels[NP.np.sound]);
          }
        }

        int softkey = -1;
        // The left softkey shows label 0 for items 0, 3 and 4, label 1 for item 1, and nothing for
        // item 2. The right side always shows itemLabels[0], right-aligned to x = 130.
        if ((selected == 0) || (selected == 3) || (selected == 4)) softkey = 0;
        else if (selected == 1) softkey = 1;
        rightLabelX = 130 - font.measureWidth(itemLabels[0]);
        font.drawString(graphics, rightLabelX, 176 - font.glyphHeight - 2, 0, itemLabels[0]);
        if (softkey > -1) {
          font.drawString(graphics, 2, 176 - font.glyphHeight - 2, 0, softkeyLabels[softkey]);
        }

        // The menu flushes each frame itself, because the constructor set suppressFlush.
        canvas.flushGraphics();
      }
      timer.end();
      // After the frame, the loop keeps calling GameView.pause while the canvas stays paused.
      if (canvas.paused) {
        do {
          GameView.pause();
        } while (canvas.paused);
      }
    }

    canvas.waitForKey(false);
    return result;
  }
}
