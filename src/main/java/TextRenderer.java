/*
 * Measures and draws text either with bitmap glyphs held as a SpriteFrame array or, when no glyphs
 * are set, with a platform Font. Glyph mode reads its metrics from the extraC field of fixed
 * frames: 0 is the line height, 1 the baseline and 2 the advance for missing characters. Frame 3
 * is a marker checked against 255 before preparation, and frame 6 is a kerning flag. setGlyphs
 * prepares the array, findGlyph maps a character to its frame by binary search, and drawChars
 * applies the anchor before drawing. A static char buffer, shared by all instances, holds single
 * characters and strings.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    private Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Starts at 1, so a request for index 1 on a new renderer keeps the default font without a
     * lookup.
     */
    private int fontIndex = 1;

    /**
     * Stays false until setColor, so Font drawing keeps the Graphics color; the glyph path never
     * uses color.
     */
    private boolean hasColor;

    private int color;

    private SpriteFrame[] glyphs;

    private IntMap glyphCache;

    private static byte[] fontStyles;
    /**
     * Shared by all renderers and only ever grown, so each call overwrites the previous text.
     */
    private static char[] charBuf;

    public static TextRenderer create(int fontIndex, int color)
    {
        TextRenderer renderer = new TextRenderer();
        renderer.setFontIndex(fontIndex);
        renderer.setColor(color);
        return renderer;
    }

    public void setColor(int color)
    {
        // Alpha bits are dropped so the value compares directly with the masked Graphics color in
        // drawChars.
        this.color = color & 0xFFFFFF;
        this.hasColor = true;
    }

    public void setFontIndex(int fontIndex)
    {
        // Every call drops the glyph set, switching to Font drawing until setGlyphs is called
        // again.
        this.glyphs = null;
        if (this.fontIndex != fontIndex)
        {
            this.fontIndex = fontIndex;
            if (fontStyles == null)
            {
                fontStyles = new byte[] { 8, 0, 16, 9, 1, 17 };
            }
            byte style = fontStyles[fontIndex];
            // Each table byte packs face (mask 0x60), style (0x7) and size (0x18) for
            // Font.getFont; fontIndex must fall within the six entries.
            this.font = Font.getFont(style & 0x60, style & 0x7,
                    style & 0x18);
            if (this.font == null)
            {
                // Fall back to any other face with the same style and size
                int initialFace = style & 0x60;
                // Face constants are 32 apart, so the loop tries the other faces in order and
                // keeps the first that is not null.
                for (int face = Font.FACE_SYSTEM; face <= Font.FACE_PROPORTIONAL; face += 32)
                {
                    if (face != initialFace)
                    {
                        this.font = Font.getFont(face, style & 0x7, style & 0x18);
                        if (this.font != null) return;
                    }
                }
            }
        }
    }

    public void setGlyphs(SpriteFrame[] glyphs)
    {
        this.glyphs = glyphs;
        // Only an array whose frame 3 still holds 255 is converted; resetting it to 0 makes the
        // conversion run once even if the same array is set again.
        if (this.glyphs == null || this.glyphs[3].extraC != 255) return;

        this.glyphs[3].extraC = 0;
        short advance = 0;
        for (int i = 0; i < this.glyphs.length; i++)
        {
            SpriteFrame frame = this.glyphs[i];
            // Each frame's anchorX and anchorY give the high and low bytes of a delta, and the
            // running sum becomes the frame's character code in extraA: deltas 65 and 1 give codes
            // 65 and 66. The old extraA and extraB become the anchors.
            advance = (short) (advance + (frame.anchorX << 8) + (frame.anchorY & 0xFF));
            frame.anchorX = frame.extraA;
            frame.anchorY = frame.extraB;
            frame.extraA = advance;
        }
    }

    public SpriteFrame findGlyph(char ch)
    {
        SpriteFrame frame = null;
        if (this.glyphs != null)
        {
            if (this.glyphCache != null)
            {
                frame = (SpriteFrame) this.glyphCache.get(ch);
            }
            if (frame == null)
            {
                // Binary search over extraA, which needs the frames in ascending character order;
                // a character that is not found gives null.
                int low = 0;
                int high = this.glyphs.length - 1;
                while (low <= high)
                {
                    int mid = low + high >> 1;
                    char mapped = (char) this.glyphs[mid].extraA;
                    if (mapped < ch)
                    {
                        low = mid + 1;
                    }
                    else if (mapped > ch)
                    {
                        high = mid - 1;
                    }
                    else
                    {
                        return this.glyphs[mid];
                    }
                }
            }
        }
        return frame;
    }

    public int getBaselinePosition()
    {
        int baseline = 0;
        if (this.glyphs != null)
        {
            baseline = this.glyphs[1].extraC;
        }
        else if (this.font != null)
        {
            baseline = this.font.getBaselinePosition();
        }
        return baseline;
    }

    public boolean hasKerning()
    {
        return this.getKerningFlag() != 0;
    }

    private int getKerningFlag()
    {
        short flag = 0;
        if (this.glyphs != null)
        {
            flag = this.glyphs[6].extraC;
        }
        return flag;
    }

    public int getHeight()
    {
        int height = 0;
        if (this.glyphs != null)
        {
            height = this.glyphs[0].extraC;
        }
        else if (this.font != null)
        {
            height = this.font.getHeight();
        }
        return height;
    }

    public int charWidth(char ch)
    {
        ensureCharBuf(1);
        charBuf[0] = ch;
        return textWidth(charBuf, 0, 1);
    }

    public int textWidth(char[] buffer, int start, int count)
    {
        int width = 0;
        if (this.glyphs != null)
        {
            int end = start + count;
            while (start < end)
            {
                char ch = buffer[start++];
                SpriteFrame frame = this.findGlyph(ch);
                // Found glyphs advance by their frameIndex; missing ones advance by the extraC of
                // frame 2.
                width += frame != null ? frame.frameIndex : this.glyphs[2].extraC;
            }
        }
        else if (count != 0 && this.font != null)
        {
            width = this.font.charsWidth(buffer, start, count);
        }
        return width;
    }

    private int kerningAt(char[] buffer, int index)
    {
        int kerning = 0;
        if (this.glyphs != null && index < buffer.length)
        {
            char ch = buffer[index];
            SpriteFrame frame = this.findGlyph(ch);
            if (frame != null)
            {
                // A character with no glyph, or an index past the buffer, gives 0.
                kerning = frame.anchorX;
            }
        }
        return kerning;
    }

    private int measureWidth(char[] buffer, int start, int count, int offset)
    {
        int width;
        if (this.glyphs != null)
        {
            int end = start + count;
            width = 0;
            int pen = 0;
            while (start < end)
            {
                char ch = buffer[start++];
                SpriteFrame frame = this.findGlyph(ch);
                if (frame != null)
                {
                    // Width is the right edge of the last glyph found (pen plus anchorX plus its
                    // width), not the sum of advances. A negative offset extends it: -2 adds 2.
                    width = pen + (frame.anchorX + frame.width);
                    pen += frame.frameIndex;
                }
                else
                {
                    pen += this.glyphs[2].extraC;
                }
            }
            if (offset < 0)
            {
                width -= offset;
            }
        }
        else
        {
            // Font mode has only advance widths, so those are used.
            width = this.textWidth(buffer, start, count);
        }
        return width;
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor)
    {
        this.ensureCharBuf(1);
        charBuf[0] = ch;
        this.drawChars(g, charBuf, 0, 1, x, y, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        int len = text.length();
        this.copyChars(text, 0, len);
        this.drawChars(g, charBuf, 0, len, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] buffer, int start, int count, int x,
                          int y, int anchor)
    {
        // BASELINE takes precedence over BOTTOM; TOP needs no change.
        if ((anchor & Graphics.BASELINE) != 0)
        {
            y -= this.getBaselinePosition();
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= this.getHeight();
        }
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
        {
            int kerning = this.kerningAt(buffer, start);
            // HCENTER is 1 and RIGHT is 8, so the shift halves the width for centering and keeps
            // it whole for right alignment: width 40 moves x by 20 or by 40. With kerning on, the
            // sum of advances is used; otherwise measureWidth is offset by the first glyph's
            // anchorX.
            x -= (this.hasKerning() ? this.textWidth(buffer, start, count)
                    : this.measureWidth(buffer, start, count, kerning)) >> (anchor & Graphics.HCENTER);
        }
        if (this.glyphs != null)
        {
            int end = start + count;
            while (start < end)
            {
                char ch = buffer[start++];
                SpriteFrame frame = this.findGlyph(ch);
                if (frame != null)
                {
                    // Each glyph paints at the pen position with transform 0 and moves the pen by
                    // its frameIndex.
                    frame.paintAt(g, x, y, 0);
                    x += frame.frameIndex;
                }
                else
                {
                    x += this.glyphs[2].extraC;
                }
            }
        }
        else if (count != 0 && this.font != null)
        {
            // Font and color are set only when they differ, and the color is restored only if it
            // was changed.
            if (g.getFont() != this.font)
            {
                g.setFont(this.font);
            }
            int oldColor = 0;
            if (this.hasColor)
            {
                oldColor = g.getColor() & 0xFFFFFF;
                if (oldColor != this.color)
                {
                    g.setColor(this.color);
                }
            }
            // x and y already include the anchor adjustments, so the text is always drawn from its
            // top-left corner.
            g.drawChars(buffer, start, count, x, y, Graphics.LEFT | Graphics.TOP);
            if (this.hasColor && oldColor != this.color)
            {
                g.setColor(oldColor);
            }
        }
    }

    private void ensureCharBuf(int size)
    {
        if (charBuf == null || charBuf.length < size)
        {
            charBuf = new char[size];
        }
    }

    private void copyChars(String text, int start, int count)
    {
        this.ensureCharBuf(count);
        text.getChars(start, start + count, charBuf, 0);
    }
}
