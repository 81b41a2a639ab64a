/*
 * Loads a bitmap font from two resource-pack entries and draws glyph-index strings with it. The
 * code entry gives a row count, a glyph count, each glyph's character code and each glyph's width.
 * The image holds the glyphs side by side, with `rows` strips stacked vertically, each glyphHeight
 * tall. Callers first turn character codes into glyph indexes with toGlyphIndexes or splitLines,
 * then measure them with measureWidth or draw them with drawString or drawWavyString, choosing a
 * strip by rowIndex. The loaded flag is set only when the constructor reads everything, and it
 * makes the methods other than splitLines return early after a failed load.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public Image image;
    public int glyphHeight;
    public int rows;
    public int glyphCount;
    public int minWidth;
    public int[] glyphOffsets;
    public int[] glyphWidths;
    public boolean loaded = false;
    public int spacing = 0;
    public int[] charCodes;
    /**
     * Vertical pixel offsets that drawWavyString applies to each glyph, moving one step further
     * along the cycle for each following glyph.
     */
    public static final int[] WAVE_OFFSETS = new int[]{ -1, 0, 1, 0 };
    public static final int WAVE_LENGTH;

    static
    {
        WAVE_LENGTH = WAVE_OFFSETS.length;
    }

    public BitmapFont(ResourcePack resourcePack, int codesEntry, int imageEntry)
    {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourcePack.readEntry(codesEntry)));

        try
        {
            // The read order is the entry layout: row count, glyph count, then glyphCount codes,
            // then glyphCount widths, each one an unsigned byte.
            rows = stream.readUnsignedByte();
            glyphCount = stream.readUnsignedByte();
            charCodes = new int[glyphCount];
            int k;

            for (k = 0; k < glyphCount; ++k)
                charCodes[k] = stream.readUnsignedByte();

            glyphOffsets = new int[glyphCount];
            glyphWidths = new int[glyphCount];
            int offset = 0;
            // 100 is only a starting bound, and any narrower glyph replaces it; minWidth later
            // sizes the line buffer in splitLines.
            minWidth = 100;

            for (k = 0; k < glyphCount; ++k)
            {
                // Glyphs are packed left to right, so each offset is the sum of the widths before
                // it: widths 5, 3 and 7 give offsets 0, 5 and 8.
                glyphOffsets[k] = offset;
                glyphWidths[k] = stream.readUnsignedByte();

                if (glyphWidths[k] < minWidth)
                    minWidth = glyphWidths[k];

                offset += glyphWidths[k];
            }

            image = resourcePack.loadImage(imageEntry);
            // Integer division: an image 48 px tall with 3 rows gives glyphs 16 px tall.
            glyphHeight = image.getHeight() / rows;
            loaded = true;
            return;
        }
        catch (java.lang.Exception e)
        {
            // Any read or image failure drops every array and the image, and loaded stays false.
            release();
            loaded = false;
            return;
        }
    }

    public final void release()
    {
        image = null;
        glyphOffsets = null;
        glyphWidths = null;
        charCodes = null;
    }

    /**
     * Each code is matched by a linear search of charCodes. A code with no match gets index 0, the
     * same index as a code that matches the first glyph. Returns null when the font is not loaded.
     */
    public final int[] toGlyphIndexes(int[] codes)
    {
        if (!loaded)
            return null;

        int length = codes.length;
        int[] indexes = new int[length];

        for (int k = 0; k < length; ++k)
        {
            indexes[k] = 0;

            for (int i = 0; i < glyphCount; ++i)
                if (codes[k] == charCodes[i])
                {
                    indexes[k] = i;
                    break;
                }
        }

        return indexes;
    }

    /**
     * Adds width plus spacing for each index in 0..glyphCount-1 and skips any other index, then
     * removes the trailing spacing. Widths 5 and 3 with spacing 1 give 6 + 4 - 1 = 9.
     */
    public final int measureWidth(int[] indexes)
    {
        if (!loaded)
            return 0;

        int width = 0;
        int length = indexes.length;

        for (int k = 0; k < length; ++k)
            if (indexes[k] > -1 && indexes[k] < glyphCount)
                width += glyphWidths[indexes[k]] + spacing;

        if (width > 0)
            width -= spacing;

        return width;
    }

    /**
     * For each glyph, setClip replaces the clip with the glyph's cell at the cursor. The whole
     * image is then drawn shifted left by the glyph's offset and up by the strip's top, so only
     * that glyph shows through. MIDP Graphics treats anchor 0 as top-left. The clip of the last
     * glyph stays on target after the method returns.
     */
    public final void drawString(Graphics target, int x, int y, int rowIndex, int[] indexes)
    {
        if (!loaded || indexes == null)
            return;

        int length = indexes.length;
        int cursorX = x;
        int rowOffset = rowIndex * glyphHeight;

        for (int k = 0; k < length; ++k)
        {
            target.setClip(cursorX, y, glyphWidths[indexes[k]], glyphHeight);
            target.drawImage(image, cursorX - glyphOffsets[indexes[k]], y - rowOffset, 0);
            cursorX += glyphWidths[indexes[k]] + spacing;
        }
    }

    /**
     * Draws cells the same way as drawString, but each glyph is raised or lowered by WAVE_OFFSETS
     * and advances by its width alone, without spacing. tick picks the starting step: tick 5 gives
     * offsets 0, 1, 0, -1 for four glyphs, and raising tick each frame moves the wave along the
     * text.
     */
    public final void drawWavyString(Graphics target, int x, int y, int rowIndex, int[] indexes, int tick)
    {
        if (!loaded || indexes == null)
            return;

        int length = indexes.length;
        int cursorX = x;
        int rowOffset = rowIndex * glyphHeight;
        int step = tick % WAVE_LENGTH;

        for (int k = 0; k < length; ++k)
        {
            int waveY = y + WAVE_OFFSETS[step];
            target.setClip(cursorX, waveY, glyphWidths[indexes[k]], glyphHeight);
            target.drawImage(image, cursorX - glyphOffsets[indexes[k]], waveY - rowOffset, 0);
            cursorX += glyphWidths[indexes[k]];
            step = (step + 1) % WAVE_LENGTH;
        }
    }

    /**
     * Wraps codes into lines of glyph indexes that stay narrower than maxWidth. Each glyph counts
     * as its width plus 1, whatever spacing is set to. Index 0, which unknown codes also map to,
     * counts as a word separator. The current line is built in lineBuffer, and k is rewound when a
     * word has to move to the next line.
     */
    public final int[][] splitLines(int[] codes, int maxWidth)
    {
        Vector lines = new Vector();
        int length = codes.length;
        // Every stored glyph adds at least minWidth + 1 and the line stays below maxWidth, so a
        // line never holds more entries than this size.
        int[] lineBuffer = new int[1 + maxWidth / minWidth];
        int lineLength = 0;
        int lineWidth = 0;
        int wordLength = 0;
        int wordStart = 0;
        // Counts the separators seen on the current line; a value above 0 means the line has a
        // point to break at.
        int wordCount = 0;
        boolean atWordStart = true;

        for (int k = 0; k < length; ++k)
        {
            boolean flush = false;
            int code = codes[k];
            int glyphIndex = 0;

            // Code 126 forces a line break
            if (code == 126)
            {
                flush = true;
            }
            else
            {
                int i;

                for (i = 0; i < glyphCount; ++i)
                    if (code == charCodes[i])
                    {
                        glyphIndex = i;
                        break;
                    }

                if (glyphIndex == 0)
                {
                    atWordStart = true;
                    wordLength = 0;
                    ++wordCount;
                }
                else
                {
                    if (atWordStart)
                    {
                        wordStart = k;
                        atWordStart = false;
                    }

                    ++wordLength;
                }

                // The comparison is strict, so a glyph is stored only if the line width stays
                // below maxWidth.
                if (lineWidth + glyphWidths[glyphIndex] + 1 < maxWidth)
                {
                    lineBuffer[lineLength] = glyphIndex;
                    lineWidth += glyphWidths[glyphIndex] + 1;
                    ++lineLength;
                }
                else
                {
                    flush = true;

                    // With wordLength 0, the glyph that did not fit is a separator; it is neither
                    // stored nor re-read, so it is dropped at the break.
                    if (wordLength > 0)
                    {
                        // With no separator yet on this line the word cannot move. The else branch
                        // steps k back by one so the current code is re-read on the next line, and
                        // the word is split at that point.
                        if (wordCount > 0)
                        {
                            // wordLength already counts the glyph that did not fit, so the loop
                            // removes one entry more than the word has buffered, which is the
                            // separator before it. For "ab cd" overflowing at d it removes c and
                            // the separator, and k = wordStart - 1 makes the loop's ++k restart at
                            // c.
                            k = wordStart - 1;

                            do
                            {
                                --lineLength;
                                lineWidth -= glyphWidths[lineBuffer[lineLength]] + 1;
                                --wordLength;
                            }
                            while (wordLength > 0);
                        }
                        else
                            --k;
                    }
                }
            }

            // Copies the buffer into an array of exact size and resets word tracking. A forced
            // break on an empty line adds an empty array.
            if (flush)
            {
                int[] line = new int[lineLength];

                for (int i = 0; i < lineLength; ++i)
                    line[i] = lineBuffer[i];

                lines.addElement(line);
                lineLength = 0;
                lineWidth = 0;
                atWordStart = true;
                wordLength = 0;
                wordCount = 0;
            }
        }

        // Keeps the unfinished last line; an empty remainder adds no line.
        if (lineLength > 0)
        {
            int[] line = new int[lineLength];

            for (int k = 0; k < lineLength; ++k)
                line[k] = lineBuffer[k];

            lines.addElement(line);
        }

        int lineCount = lines.size();
        int[][] result = new int[lineCount][];

        for (int k = 0; k < lineCount; ++k)
            result[k] = (int[])lines.elementAt(k);

        lines.removeAllElements();
        System.gc();
        return result;
    }
}
