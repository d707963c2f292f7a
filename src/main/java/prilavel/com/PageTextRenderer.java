/*
 * Draws byte-coded text by copying glyph slices out of a strip image. Per-glyph heights come from
 * a metrics resource read at construction, and loadFont loads the strips and the x offsets of each
 * glyph. A caller sets the graphics, origin, width and line limit, then calls setText, optionally
 * layout, and then draw. layout rewrites space and break codes inside the caller's array to mark
 * line ends, and fills lineMetrics. draw uses lineMetrics to spread spare width over the spaces,
 * while setText clears it so that unlaid text is drawn without justification.
 */
package prilavel.com;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a byte-coded string glyph by glyph from a horizontal strip image, with greedy word wrap
 * and justification. Code 0xDF is a space, 0xE0 a soft line break and 0xF6 a hard one. When
 * AppConfig.rightToLeft is set, the pen runs right to left from baseX + lineWidth.
 */
public final class PageTextRenderer {
    /**
     * Index 0 holds the regular strip. Index 1 is filled only when AppConfig.plainGlyphs is false.
     */
    private Image[] glyphImages = null;
    public Image pageImage = null;
    private byte maxLines;
    /**
     * These are x positions in the strip. A glyph spans offsets[code] up to offsets[code + 1], so
     * code 255 needs 257 entries.
     */
    public short[] glyphOffsets;
    private byte[] textData;
    private byte pad = 0;
    /**
     * loadFont replaces this value with the glyph height plus 2.
     */
    public byte lineHeight = 14;
    private int baseY = 0;
    private int baseX = 0;
    /**
     * startIndex..endIndex is the inclusive range that draw walks.
     */
    private int startIndex;
    private int endIndex;
    private int cursor;
    private int drawX;
    private int drawY;
    private int scrollIndex = 0;
    private int lineWidth = 0;
    public int lineCount;
    /**
     * startOffset..endOffset is the inclusive range given by setText, and layout scans exactly
     * this range.
     */
    private int startOffset;
    private int endOffset;
    private Graphics graphics = null;
    // per line: [0] number of spaces, [1] width left over to spread over them
    private int[][] lineMetrics;
    private boolean metricsValid = true;
    /**
     * These defaults are used only if the metrics resource cannot be read.
     */
    public short[] glyphHeights = { 32, 47 };
    private short[] glyphTops = { 16, 21 };
    private byte[] glyphKinds;
    private short breakCount = 0;
    /**
     * This is the number of 3-byte records in the metrics resource, taken from its first byte.
     */
    private byte recordCount = 2;

    public PageTextRenderer() {
        this.glyphImages = new Image[2];
        this.loadMetrics();
    }

    /**
     * After the count byte, each record holds a height, a top and a kind byte. If the resource
     * cannot be opened, the exception is caught before the arrays are replaced, so the defaults
     * remain.
     */
    private void loadMetrics() {
        try {
            InputStream inputStream = this.getClass()
                    .getResourceAsStream("/mth.fo/mth.tf/mth.set");
            byte[] buffer = new byte[1];
            inputStream.read(buffer);
            this.recordCount = buffer[0];
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            this.glyphHeights = new short[this.recordCount];
            this.glyphTops = new short[this.recordCount];
            this.glyphKinds = new byte[this.recordCount];
            for (int i = 0; i < this.recordCount; i++) {
                this.glyphHeights[i] = buffer[i * 3];
                this.glyphTops[i] = buffer[i * 3 + 1];
                this.glyphKinds[i] = buffer[i * 3 + 2];
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void selectImage(boolean hasTitle) {
        this.pageImage = hasTitle ? this.glyphImages[0] : this.glyphImages[1];
    }

    /**
     * The drawn range is offset through length - 1 inclusive. For example, (buf, 0, 5) covers
     * indices 0..4.
     */
    public final void setText(byte[] text, int offset, int length) {
        this.textData = text;
        this.startOffset = offset;
        this.endOffset = length - 1;
        this.startIndex = offset;
        this.endIndex = this.endOffset;
        this.reset();
    }

    private void reset() {
        this.metricsValid = false;
        this.lineMetrics = null;
    }

    /**
     * Signed bytes are mapped to 0..255, so -33 becomes 223, the space code. The break codes 224
     * and 246 always measure 0 wide.
     */
    public final int glyphWidth(int code) {
        if (code < 0) {
            code += 256;
        }
        int width = this.glyphOffsets[code + 1] - this.glyphOffsets[code];
        if (code == 224 || code == 246) {
            width = 0;
        }
        return width;
    }

    public final void draw() {
        int spaceOn2 = 0;
        int spaceOn2rem = 0;
        // The spare width of the first line is split evenly over its spaces, and the first few
        // spaces each take one extra pixel for the remainder. For example, 7 spare pixels over 3
        // spaces give 2 each, and the first space gets 3.
        if (this.lineMetrics != null && this.lineMetrics[0][0] != 0
                && this.metricsValid) {
            spaceOn2 = this.lineMetrics[0][1] / this.lineMetrics[0][0];
            spaceOn2rem = this.lineMetrics[0][1] % this.lineMetrics[0][0];
        }
        int i = 0;
        int y = this.baseY + 1;
        int x;
        if (!AppConfig.rightToLeft) {
            x = this.baseX;
        } else {
            x = this.baseX + this.lineWidth;
        }
        this.setPosition(x, y);
        for (int index = this.startIndex; index <= this.endIndex; index++) {
            int code = this.textData[index];
            if (code < 0)
                code += 0x100;
            if (code == 0xE0 || code == 0xDF || code == 0xF6) {
                if (code == 0xE0 || code == 0xF6) {
                    i++;
                    spaceOn2rem = 0;
                    spaceOn2 = 0;
                    // The per-line metrics are used only while the line index stays below
                    // maxLines.
                    if (this.metricsValid && this.lineMetrics != null
                            && i < (this.maxLines)
                            && this.lineMetrics[i][0] != 0) {
                        spaceOn2 = (byte) (this.lineMetrics[i][1]
                                / this.lineMetrics[i][0]);
                        spaceOn2rem = (byte) (this.lineMetrics[i][1]
                                % this.lineMetrics[i][0]);
                    }
                    y += (lineHeight);
                    if (!AppConfig.rightToLeft) {
                        x = this.baseX;
                    } else {
                        x = this.baseX + this.lineWidth;
                    }
                    this.setPosition(x, y);
                    continue;
                }
                if (code == 0xDF) {
                    if (!AppConfig.rightToLeft) {
                        x += this.glyphWidth(code);
                        x = x + spaceOn2;
                        if (spaceOn2rem > 0) {
                            x++;
                            spaceOn2rem--;
                        }
                    } else {
                        x -= this.glyphWidth(code);
                        x = x - spaceOn2;
                        if (spaceOn2rem > 0) {
                            x--;
                            spaceOn2rem--;
                        }
                    }
                }
            } else if (code < 0xe9 || code > 0xf0) {
                if (!AppConfig.rightToLeft) {
                    this.drawGlyph(this.pageImage, code, this.graphics);
                    x += this.glyphWidth(code);
                } else {
                    // Right to left, the pen moves left first and the glyph is then drawn at the
                    // new x, so it fills the span the pen just crossed.
                    x -= this.glyphWidth(code);
                    this.setPosition(x, y);
                    this.drawGlyph(this.pageImage, code, this.graphics);
                }
            } else {
                // codes 0xE9..0xF0 are drawn without advancing the pen
                this.setPosition(x, y);
                this.drawGlyph(this.pageImage, code, this.graphics);
            }
            // This keeps drawX and drawY in step with the pen before the next glyph.
            this.setPosition(x, y);
        }
    }

    /**
     * Greedy wrap: width accumulates a word plus its trailing space, and remaining is the room
     * left on the line. For example, with lineWidth 100, a first word of 45 leaves 55. A second
     * word of 60 does not fit, so the space after the first word becomes a soft break (-32), and
     * remaining becomes 100 - 60 = 40.
     */
    public final void layout() {
        this.baseY = 0;
        int index = this.startOffset;
        int lastIndex = this.endOffset;
        this.reset();
        int lines = 0;
        int lastBreakIndex = 0;
        int width = 0;
        int remaining = this.lineWidth;
        int code;

        this.breakCount = 0;
        while (index <= lastIndex) {
            code = this.textData[index];
            if (code < 0) {
                code += 256;
            }
            if (code < 0xe9 || code > 0xf0) {
                width += this.glyphWidth(code);
                if (code == 224 || code == 246) {
                    lines++;
                    if (remaining - width < 0) {
                        lines++;
                        this.textData[lastBreakIndex] = -32;
                        this.breakCount++;
                    }
                    // Every break code met in the input, whether 224 or 246, is rewritten as a
                    // hard break (-10).
                    this.textData[index] = -10;
                    lastBreakIndex = index;
                    width = 0;
                    remaining = this.lineWidth;
                    this.breakCount++;
                } else if (code == 223) {
                    if (remaining - width < 0) {
                        this.textData[lastBreakIndex] = -32;
                        lines++;
                        this.breakCount++;
                        lastBreakIndex = index;
                        remaining = lineWidth - width;
                        width = 0;
                    } else {
                        remaining -= width;
                        lastBreakIndex = index;
                        width = 0;
                    }
                }
            }
            index++;
        }
        // The last word has no space after it, so it is checked here.
        if (remaining - width < 0) {
            this.textData[lastBreakIndex] = -32;
            lines++;
            this.breakCount++;
        }
        // lines counts breaks, so the line count is one more than that. A text whose last index is
        // 0 or less gets 0.
        if (lastIndex > 0) {
            this.lineCount = lines + 1;
        } else {
            this.lineCount = 0;
        }
        // For empty text, endIndex -1 keeps the draw loop from running.
        if (this.endOffset < 0) {
            this.startIndex = this.startOffset;
            this.endIndex = -1;
            return;
        }
        this.startIndex = this.endIndex = this.startOffset;
        this.cursor = 0;
        // For each of up to maxLines lines, the scan runs from the line start to its break or to
        // the end. It counts the spaces and sums the widths, and stores [spaces, lineWidth -
        // width] for draw to use.
        if (this.maxLines != 0) {
            this.lineMetrics = new int[this.maxLines][2];
            this.metricsValid = true;
            for (int line = 1; line <= this.maxLines; line++) {
                int avail = this.endIndex;
                while (this.textData[avail] != -32
                        && this.textData[avail] != -10
                        && avail < this.endOffset) {
                    avail++;
                }
                int result = 0;
                int k = this.lineWidth;
                width = this.glyphWidth(-33);
                for (int p = this.endIndex; p <= avail; p++) {
                    if (this.textData[p] == -33) {
                        result++;
                    } else if (this.textData[p] == -10) {
                        // A hard break zeroes the space count, so a line ended that way is not
                        // justified.
                        result = 0;
                        width = k;
                        break;
                    }
                    // Codes 233..255 (-23..-1 as bytes) add no width here. This covers the
                    // non-advancing marks 0xE9..0xF0 and the hard break.
                    if (this.textData[p] >= 0 || this.textData[p] <= -24) {
                        width += this.glyphWidth(this.textData[p]);
                    }
                }
                this.lineMetrics[line - 1][0] = result;
                this.lineMetrics[line - 1][1] = k - width;
                this.endIndex = avail + 1;
                // The final line gets zero metrics, so it stays ragged. endIndex is then one past
                // the text.
                if (avail == this.endOffset) {
                    this.endIndex = this.endOffset + 1;
                    this.lineMetrics[line - 1][0] = 0;
                    this.lineMetrics[line - 1][1] = 0;
                    break;
                }
            }
            // endIndex ends up one past the last break scanned, and this step turns it into the
            // inclusive last index for draw. Text beyond maxLines lines is therefore not drawn.
            this.endIndex--;
        } else {
            this.endIndex = this.endOffset;
        }
    }

    private void setPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    private void drawGlyph(Image image, int code, Graphics graphics2d) {
        // The glyph is cut from the top of the strip, with the height for the current
        // AppConfig.screenMode.
        short drawHeight = this.glyphHeights[AppConfig.screenMode];
        int drawWidth = this.glyphWidth(code);
        int y = this.drawY;
        graphics2d.drawRegion(image, this.glyphOffsets[code], 0, drawWidth,
                drawHeight, 0, this.drawX, y, 0);
    }

    public final void setMaxLines(int lines) {
        // Both -1 and 0 mean no limit. layout then skips the metrics and draw runs to the end of
        // the text.
        if (lines != -1) {
            this.maxLines = (byte) lines;
        } else {
            this.maxLines = 0;
        }
    }

    public final void setLineWidth(int width) {
        this.lineWidth = width;
    }

    public final void loadFont(byte fontIndex) {
        try {
            lineHeight = (byte) (glyphHeights[fontIndex] + 2);
            // The strip files are chosen by screenMode + 1.
            pageImage = glyphImages[0] = AppConfig.app.pageCodec.loadImage("/mth.fo/mth.tf/mth.tf"
                    + (AppConfig.screenMode + 1));
            // The second strip loads only when AppConfig.plainGlyphs is false; otherwise
            // selectImage(false) yields null.
            if (!AppConfig.plainGlyphs) {
                glyphImages[1] = AppConfig.app.pageCodec.loadImage("/mth.fo/mth.tf/mth.tfw"
                        + (AppConfig.screenMode + 1));
            }
            InputStream resourceAsStream = this.getClass()
                    .getResourceAsStream("/mth.fo/mth.tf/mth.info");
            byte[] b1 = new byte[resourceAsStream.available()];
            resourceAsStream.read(b1);
            resourceAsStream.close();
            // The offset file holds one table per screen mode, and the table for screenMode starts
            // at byte screenMode * 512. glyphOffsets gets b1.length / (2 * recordCount) entries,
            // each built from two bytes by ByteUtil.toShort.
            short[] s1 = new short[b1.length / (recordCount << 1)];
            glyphOffsets = s1;
            int i = AppConfig.screenMode << 9;
            for (int n = 0; n < glyphOffsets.length; n++) {
                glyphOffsets[n] = ByteUtil.toShort(b1[i + (n << 1)], b1[i
                        + (n << 1) + 1]);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * baseY is the top of the first line, and draw starts one pixel below it.
     */
    public final void setOrigin(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
