package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out the body text (byte glyph codes) into lines and draws a window of them from the body
 * font's glyph strip, the way PageTextRenderer draws titles. Code 0xDF (-33) is a space, 0xE0
 * (-32) and 0xF6 (-10) end a paragraph, and 0xE9..0xF0 are marks drawn without advancing the pen.
 * Lines wrapped at a space are justified; a paragraph's last line is not. When
 * AppConfig.rightToLeft is set, the pen runs right to left from baseX + lineWidth.
 *
 * The caller's text array is never written: lines are kept as index ranges into it, so a new width
 * or font size lays the same text out again. Positions (getPosition, setOffset, highlight, search
 * hits) are indices into that array.
 *
 * Font resources under /mth.fo/mth.nf/: mth.set (count byte S, then S records of height, top and
 * kind), mth.info (a 512-byte block of 256 big-endian offsets per block b = face * S + size) and
 * the strips mth.nf(b + 1) and, when AppConfig.plainGlyphs is false, mth.nfw(b + 1). The size is
 * AppConfig.fontSizeIndex and the face AppConfig.fontFace.
 */
public final class NumberFormatter {
    private static final String FONT_PATH = "/mth.fo/mth.nf/";

    public short[] glyphOffsets = new short[257];
    /** Line height per size index: the glyph height plus 2 px of leading. */
    public short[] lineHeights = { 14, 17, 21 };
    /** Glyph (strip) height per size index. */
    public short[] fontHeights = { 12, 15, 19 };
    public int lineHeight = 17;
    /** First line shown. */
    public int currentLine = 0;
    /** Number of lines of the laid-out text. */
    public int lineCount = 0;
    /** Lines in the window; 0 means no limit (the whole text). */
    public int visibleLines = 0;
    /** True when the window shows the text's last line (or there is no text). */
    public boolean reachedEnd = true;

    private byte sizeCount = 3;
    private int fontHeight = 15;
    private Image glyphStrip;
    private Image glyphStripAlt;

    private byte[] text;
    private int textStart;
    private int textEnd;
    private int lineWidth = 0;
    private int textHeight = 0;
    private int baseX = 0;
    private int baseY = 0;
    private Graphics graphics = null;

    // per line: first index, end index (exclusive, trailing spaces trimmed), the spaces that take
    // the justification and the pixels spread over them
    private int[] lineStarts = new int[16];
    private int[] lineEnds = new int[16];
    private int[] lineSpaces = new int[16];
    private int[] lineGaps = new int[16];

    // The offset last given to setOffset while it lies in the first visible line, so that
    // getPosition gives it back exactly and repeated relayouts do not drift to earlier lines.
    private int anchor = -1;
    private int highlightStart = -1;
    private int highlightEnd = -1;
    private int[] hitStarts = new int[8];
    private int[] hitEnds = new int[8];
    private int hitCount = 0;

    public NumberFormatter() {
        this.loadMetrics();
    }

    /**
     * One count byte, then three signed bytes per size: height, top and kind. If the resource
     * cannot be read, the three-size defaults stay.
     */
    private void loadMetrics() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(FONT_PATH + "mth.set");
            DataInputStream in = new DataInputStream(inputStream);
            byte count = in.readByte();
            if (count <= 0) {
                in.close();
                return;
            }
            byte[] buffer = new byte[count * 3];
            in.readFully(buffer);
            in.close();
            short[] heights = new short[count];
            short[] lines = new short[count];
            for (int i = 0; i < count; i++) {
                heights[i] = buffer[i * 3];
                lines[i] = (short) (heights[i] + 2);
            }
            this.fontHeights = heights;
            this.lineHeights = lines;
            this.sizeCount = count;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the body font for the given size index (clamped to the sizes in mth.set, and stored
     * in AppConfig.fontSizeIndex) and the face AppConfig.fontFace. Text already laid out is laid
     * out again at the same position.
     */
    public final void setFontSize(byte size) {
        if (size >= this.sizeCount) {
            size = (byte) (this.sizeCount - 1);
        }
        if (size < 0) {
            size = 0;
        }
        AppConfig.fontSizeIndex = size;
        int position = this.getPosition();
        this.loadFont(size);
        if (this.textHeight > 0) {
            this.setTextHeight(this.textHeight);
        }
        if (this.lineCount > 0) {
            this.layout();
            this.setOffset(position);
        }
        this.updateEnd();
    }

    private void loadFont(int size) {
        this.fontHeight = this.fontHeights[size];
        this.lineHeight = this.lineHeights[size];
        int face = AppConfig.fontFace < 0 ? 0 : AppConfig.fontFace;
        int block = face * this.sizeCount + size;
        try {
            this.glyphStrip = AppConfig.app.pageCodec.loadImage(FONT_PATH + "mth.nf" + (block + 1));
            this.glyphStripAlt = null;
            if (!AppConfig.plainGlyphs) {
                this.glyphStripAlt = AppConfig.app.pageCodec.loadImage(FONT_PATH + "mth.nfw"
                        + (block + 1));
            }
            InputStream inputStream = this.getClass().getResourceAsStream(FONT_PATH + "mth.info");
            DataInputStream in = new DataInputStream(inputStream);
            byte[] buffer = new byte[512];
            // Blocks are read one after the other until the wanted one is in the buffer.
            for (int b = 0; b <= block; b++) {
                in.readFully(buffer);
            }
            in.close();
            short[] offsets = new short[257];
            for (int n = 0; n < 256; n++) {
                offsets[n] = ByteUtil.toShort(buffer[n << 1], buffer[(n << 1) + 1]);
            }
            offsets[256] = offsets[255];
            this.glyphOffsets = offsets;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Steps AppConfig.fontSizeIndex up by one size, keeping the reading position; false at the
     * largest size.
     */
    public final boolean increaseFontSize() {
        if (AppConfig.fontSizeIndex >= this.sizeCount - 1) {
            return false;
        }
        this.setFontSize((byte) (AppConfig.fontSizeIndex + 1));
        return true;
    }

    /**
     * Steps AppConfig.fontSizeIndex down by one size, keeping the reading position; false at the
     * smallest size.
     */
    public final boolean decreaseFontSize() {
        if (AppConfig.fontSizeIndex <= 0) {
            return false;
        }
        this.setFontSize((byte) (AppConfig.fontSizeIndex - 1));
        return true;
    }

    /**
     * Takes a signed byte or 0..255. Both break codes take no width; marks report their strip
     * width here (it is what is drawn), and the layout gives them no advance.
     */
    public final int glyphWidth(int code) {
        if (code < 0) {
            code += 256;
        }
        if (code == 224 || code == 246 || code + 1 >= this.glyphOffsets.length) {
            return 0;
        }
        return this.glyphOffsets[code + 1] - this.glyphOffsets[code];
    }

    // What a code moves the pen by, before justification.
    private int advance(int code) {
        if (code < 0) {
            code += 256;
        }
        if (code >= 0xE9 && code <= 0xF0) {
            return 0;
        }
        return this.glyphWidth(code);
    }

    /**
     * Takes the text and clears the layout and search hits; layout() (or finishLayout()) lays it
     * out. As in PageTextRenderer the third argument is the end index (exclusive): callers pass
     * (text, 0, text.length). The array is kept, not copied, and never written.
     */
    public final void setText(byte[] text, int offset, int length) {
        this.text = text;
        this.textStart = offset;
        this.textEnd = text == null ? offset : Math.min(length, text.length);
        this.hitCount = 0;
        this.reset();
    }

    public final byte[] getRawText() {
        return this.text;
    }

    /**
     * Clears the layout entries and the search hits; the text, highlight and font stay.
     */
    public final void reset() {
        this.lineCount = 0;
        this.currentLine = 0;
        this.anchor = -1;
        this.hitCount = 0;
        this.updateEnd();
    }

    public final void setLineWidth(int width) {
        this.lineWidth = width;
    }

    /**
     * The window gets as many whole lines as fit in height (at least one); a font size change
     * recomputes it.
     */
    public final void setTextHeight(int height) {
        this.textHeight = height;
        int lines = this.lineHeight > 0 ? height / this.lineHeight : 0;
        this.visibleLines = lines < 1 ? 1 : lines;
        this.updateEnd();
    }

    /**
     * Sets the window to the given number of lines; -1 means no limit.
     */
    public final void setMaxLines(int lines) {
        if (lines == -1) {
            this.visibleLines = 0;
            this.textHeight = 0;
        } else {
            this.visibleLines = lines;
        }
        this.updateEnd();
    }

    /**
     * Greedy wrap of the whole text into lines of lineWidth (no wrapping when it is 0 or less).
     * A line ends at a break code, at a space that would overflow, at the last space before an
     * overflowing word, or, for a word longer than the line, before its first glyph that does not
     * fit. The window goes back to the first line.
     */
    public final void layout() {
        this.lineCount = 0;
        this.currentLine = 0;
        this.anchor = -1;
        if (this.text != null) {
            int limit = this.lineWidth;
            int index = this.textStart;
            while (index < this.textEnd) {
                int start = index;
                int width = 0;
                int lastSpace = -1;
                int end;
                int next;
                boolean justify;
                int j = start;
                while (true) {
                    if (j >= this.textEnd) {
                        end = j;
                        next = j;
                        justify = false;
                        break;
                    }
                    int code = this.text[j];
                    if (code == -32 || code == -10) {
                        end = j;
                        next = j + 1;
                        justify = false;
                        break;
                    }
                    int w = this.advance(code);
                    if (limit > 0 && w > 0 && width + w > limit && j > start) {
                        if (code == -33) {
                            // The space that overflows ends the line and is not drawn.
                            end = j;
                            next = j + 1;
                            justify = true;
                            while (next < this.textEnd && this.text[next] == -33) {
                                next++;
                            }
                            // Nothing but a break or the text's end after it: the paragraph ends
                            // here, so the line is not justified and no empty line follows.
                            if (next >= this.textEnd) {
                                justify = false;
                            } else if (this.text[next] == -32 || this.text[next] == -10) {
                                next++;
                                justify = false;
                            }
                        } else if (lastSpace > start) {
                            end = lastSpace;
                            next = lastSpace + 1;
                            justify = true;
                            while (next < this.textEnd && this.text[next] == -33) {
                                next++;
                            }
                        } else {
                            end = j;
                            next = j;
                            justify = true;
                        }
                        break;
                    }
                    if (code == -33) {
                        lastSpace = j;
                    }
                    width += w;
                    j++;
                }
                this.addLine(start, end, justify);
                index = next;
            }
        }
        this.updateEnd();
    }

    private void addLine(int start, int end, boolean justify) {
        while (end > start && this.text[end - 1] == -33) {
            end--;
        }
        int spaces = 0;
        int width = 0;
        for (int k = start; k < end; k++) {
            if (this.text[k] == -33) {
                spaces++;
            }
            width += this.advance(this.text[k]);
        }
        int gap = this.lineWidth - width;
        if (!justify || spaces == 0 || gap <= 0) {
            spaces = 0;
            gap = 0;
        }
        int n = this.lineCount;
        if (n == this.lineStarts.length) {
            this.lineStarts = grow(this.lineStarts);
            this.lineEnds = grow(this.lineEnds);
            this.lineSpaces = grow(this.lineSpaces);
            this.lineGaps = grow(this.lineGaps);
        }
        this.lineStarts[n] = start;
        this.lineEnds[n] = end;
        this.lineSpaces[n] = spaces;
        this.lineGaps[n] = gap;
        this.lineCount = n + 1;
    }

    private static int[] grow(int[] array) {
        int[] bigger = new int[array.length << 1];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }

    /**
     * Marks one search hit: length codes from index. The width is the caller's measure of it; the
     * painted rectangle follows the laid-out glyphs instead, so a hit that wraps is covered too.
     */
    public final void addChunk(int index, int width, int length) {
        if (length <= 0) {
            return;
        }
        if (this.hitCount == this.hitStarts.length) {
            this.hitStarts = grow(this.hitStarts);
            this.hitEnds = grow(this.hitEnds);
        }
        this.hitStarts[this.hitCount] = index;
        this.hitEnds[this.hitCount] = index + length;
        this.hitCount++;
    }

    /**
     * Lays out the text after its search hits were added; the hits are kept.
     */
    public final void finishLayout() {
        this.layout();
    }

    /**
     * The offset of the first search hit in the text, or the text's start when there is none.
     */
    public final int getOffset() {
        if (this.hitCount == 0) {
            return this.textStart;
        }
        int first = this.hitStarts[0];
        for (int i = 1; i < this.hitCount; i++) {
            if (this.hitStarts[i] < first) {
                first = this.hitStarts[i];
            }
        }
        return first;
    }

    public final void setHighlightStart(int offset) {
        this.highlightStart = offset;
    }

    /**
     * The end is exclusive: the highlight covers start .. end - 1.
     */
    public final void setHighlightEnd(int offset) {
        this.highlightEnd = offset;
    }

    public final void clearHighlight() {
        this.highlightStart = -1;
        this.highlightEnd = -1;
    }

    /**
     * The reading position: the offset last given to setOffset while the first visible line still
     * holds it, otherwise the offset of the first visible line's first code.
     */
    public final int getPosition() {
        if (this.lineCount == 0) {
            return this.textStart;
        }
        int start = this.lineStarts[this.currentLine];
        if (this.anchor > start && this.anchor < this.lineLimit(this.currentLine)) {
            return this.anchor;
        }
        return start;
    }

    // The offset where the next line starts (the text's end after the last line).
    private int lineLimit(int line) {
        return line + 1 < this.lineCount ? this.lineStarts[line + 1] : this.textEnd;
    }

    /**
     * Puts the window's first line at the line holding the given offset (the last line starting
     * at or before it); getPosition() gives the offset back until the window moves.
     */
    public final void setOffset(int offset) {
        int low = 0;
        int high = this.lineCount - 1;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (this.lineStarts[mid] <= offset) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        this.currentLine = high < 0 ? 0 : low;
        this.anchor = offset;
        this.updateEnd();
    }

    /**
     * One line back; nothing on the first line.
     */
    public final void scrollUp() {
        if (this.currentLine > 0) {
            this.currentLine--;
            this.updateEnd();
        }
    }

    /**
     * One line on; nothing once the last line is shown.
     */
    public final void scrollDown() {
        if (!this.reachedEnd) {
            this.currentLine++;
            this.updateEnd();
        }
    }

    private int windowLines() {
        return this.visibleLines > 0 ? this.visibleLines : this.lineCount;
    }

    private void updateEnd() {
        this.reachedEnd = this.currentLine + this.windowLines() >= this.lineCount;
    }

    public final boolean isEmpty() {
        return this.lineCount == 0;
    }

    public final void setOrigin(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    /**
     * Draws the window's lines, each lineHeight below the last from baseY, clipped to the window
     * (lineWidth wide) within the current clip, which is restored afterwards. Highlight and search
     * hits are filled behind the glyphs in AppConfig.colorPale and AppConfig.colorMist.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        if (this.lineCount == 0 || this.text == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int last = this.currentLine + this.windowLines();
        if (last > this.lineCount) {
            last = this.lineCount;
        }
        int windowHeight = this.windowLines() * this.lineHeight;
        if (this.lineWidth > 0) {
            g.clipRect(this.baseX, this.baseY, this.lineWidth, windowHeight);
        } else {
            g.clipRect(clipX, this.baseY, clipW, windowHeight);
        }
        int top = g.getClipY();
        int bottom = top + g.getClipHeight();
        Image strip = this.glyphStrip;
        if (!AppConfig.plainGlyphs && this.glyphStripAlt != null) {
            strip = this.glyphStripAlt;
        }
        int hlFrom = Math.min(this.highlightStart, this.highlightEnd);
        int hlTo = Math.max(this.highlightStart, this.highlightEnd);
        int y = this.baseY;
        for (int line = this.currentLine; line < last; line++, y += this.lineHeight) {
            if (y >= bottom) {
                break;
            }
            if (y + this.lineHeight <= top) {
                continue;
            }
            if (hlFrom >= 0 && hlFrom < hlTo) {
                g.setColor(AppConfig.colorPale);
                this.fillRange(g, line, y, hlFrom, hlTo);
            }
            if (this.hitCount > 0) {
                g.setColor(AppConfig.colorMist);
                for (int i = 0; i < this.hitCount; i++) {
                    this.fillRange(g, line, y, this.hitStarts[i], this.hitEnds[i]);
                }
            }
            this.drawLine(g, strip, line, y + 1);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void finishPaint() {
        this.graphics = null;
    }

    // Fills the part of the line covering offsets from .. to - 1, the line's full height.
    private void fillRange(Graphics g, int line, int y, int from, int to) {
        int start = this.lineStarts[line];
        int end = this.lineEnds[line];
        if (from < start) {
            from = start;
        }
        if (to > end) {
            to = end;
        }
        if (from >= to) {
            return;
        }
        int xa = this.penAt(line, from);
        int xb = this.penAt(line, to);
        if (xa != xb) {
            g.fillRect(Math.min(xa, xb), y, Math.abs(xb - xa), this.lineHeight);
        }
    }

    // The pen's x before the code at index, with the line's justification.
    private int penAt(int line, int index) {
        int spaces = this.lineSpaces[line];
        int each = spaces > 0 ? this.lineGaps[line] / spaces : 0;
        int extra = spaces > 0 ? this.lineGaps[line] % spaces : 0;
        int x = 0;
        for (int k = this.lineStarts[line]; k < index; k++) {
            int code = this.text[k];
            x += this.advance(code);
            if (code == -33) {
                // The leftover is split evenly; the remainder adds a pixel to the first spaces.
                x += each;
                if (extra > 0) {
                    x++;
                    extra--;
                }
            }
        }
        return AppConfig.rightToLeft ? this.baseX + this.lineWidth - x : this.baseX + x;
    }

    private void drawLine(Graphics g, Image strip, int line, int y) {
        int spaces = this.lineSpaces[line];
        int each = spaces > 0 ? this.lineGaps[line] / spaces : 0;
        int extra = spaces > 0 ? this.lineGaps[line] % spaces : 0;
        boolean rightToLeft = AppConfig.rightToLeft;
        int x = rightToLeft ? this.baseX + this.lineWidth : this.baseX;
        int end = this.lineEnds[line];
        for (int k = this.lineStarts[line]; k < end; k++) {
            int code = this.text[k];
            if (code < 0) {
                code += 256;
            }
            if (code == 0xDF) {
                // A space draws nothing; it moves the pen by its width plus its share of the spread.
                int w = this.glyphWidth(code) + each;
                if (extra > 0) {
                    w++;
                    extra--;
                }
                x = rightToLeft ? x - w : x + w;
            } else if (code >= 0xE9 && code <= 0xF0) {
                this.drawGlyph(g, strip, code, x, y);
            } else if (rightToLeft) {
                // Moving left before drawing puts the glyph's left edge at the new x.
                x -= this.glyphWidth(code);
                this.drawGlyph(g, strip, code, x, y);
            } else {
                this.drawGlyph(g, strip, code, x, y);
                x += this.glyphWidth(code);
            }
        }
    }

    // Copies the glyph's column of the strip, limited to the strip's size.
    private void drawGlyph(Graphics g, Image strip, int code, int x, int y) {
        if (strip == null) {
            return;
        }
        int width = this.glyphWidth(code);
        int srcX = this.glyphOffsets[code];
        if (srcX < 0 || width <= 0) {
            return;
        }
        if (srcX + width > strip.getWidth()) {
            width = strip.getWidth() - srcX;
            if (width <= 0) {
                return;
            }
        }
        int height = Math.min(this.fontHeight, strip.getHeight());
        g.drawRegion(strip, srcX, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
