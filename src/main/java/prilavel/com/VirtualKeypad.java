package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The on-screen keypad of the text and number inputs on pointer devices (app.virtualKeypad). The
 * host shows it with a layout, paints it over its screen and asks keyAt on each release while it
 * is shown.
 * <p>
 * keyAt gives 300 when the point is outside the keypad (the host handles the tap itself), 301 when
 * the keypad took the tap and stays shown (the input-mode key, or a gap between keys), 302 when
 * the keypad took the tap and hid itself (the hide key: it paints nothing and gives 300 until it
 * is shown again), -8 for delete, and otherwise the code the host inserts.
 * <p>
 * Layout 1 (the page-number prompt of ReaderCanvas2) is one row: digits 1..9 and 0, giving the
 * key codes 48..57 that CursorView.handleKey takes, then delete and hide. The text layouts (2 and
 * 3, the search fields) are 8 columns by 5 rows holding the characters of NumKeypad's input mode
 * as glyph codes 0..255 (Persian rows read from the right), and a last row with the mode key
 * (cycles the mode as '#' does), the hide key, space and delete.
 * <p>
 * Drawn with Graphics primitives: keys in colorSoft, borders in colorSoftAlt, the key just hit in
 * colorHaze, labels from the titr font's strip, and the hide key shows AppConfig.keypadIcon.
 */
public final class VirtualKeypad {
    private static final short NO_KEY = 300;
    private static final short KEPT = 301;
    private static final short HIDDEN = 302;
    /**
     * The space glyph -33 as the unsigned code keyAt gives.
     */
    private static final short SPACE = 223;

    /**
     * Characters of the text layouts per input mode (0 Latin, 1 digits, 2 Persian), in the order
     * NumKeypad's phone keys hold them: Latin 119 (a) .. 144 (z), digits 1..9 and 0 as -75 + d,
     * PersianShaper's base codes in ascending order (the last three go to the bottom row).
     */
    private static final byte[][] CHARS = {
        {
            119, 120, 121, 122, 123, 124, 125, 126, 127, -128, -127, -126, -125,
            -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112
        },
        {
            -74, -73, -72, -71, -70, -69, -68, -67, -66, -75
        },
        {
            0, 4, 7, 10, 12, 20, 23, 26, 28, 30, 35, 38, 42, 48, 52, 56,
            59, 61, 63, 65, 67, 70, 74, 78, 82, 85, 89, 93, 96, 100, 104, 108,
            34, 115, 116
        }
    };

    private byte layout;
    private Canvas canvas;
    private boolean atTop;
    private boolean hidden;
    private int originX;
    private int originY;

    private boolean dirty = true;
    private int builtWidth;
    private int builtHeight;
    private byte builtMode = -1;

    private int left;
    private int top;
    private int width;
    private int height;
    private int keyHeight;

    private int keyCount;
    private int[] keyX;
    private int[] keyY;
    private int[] keyW;
    private short[] keyCode;
    private int pressed = -1;

    /**
     * flag true puts the keypad under the header instead of above the footer.
     */
    public final void show(byte layout, Canvas canvas, boolean flag) {
        this.layout = layout;
        this.canvas = canvas;
        atTop = flag;
        hidden = false;
        pressed = -1;
        dirty = true;
    }

    /**
     * Pixels the keypad is moved right from its place.
     */
    public final void setOriginX(int x) {
        originX = x;
        dirty = true;
    }

    /**
     * Pixels the keypad is moved down from its place.
     */
    public final void setOriginY(int y) {
        originY = y;
        dirty = true;
    }

    public final short keyAt(int x, int y) {
        if (hidden || canvas == null) {
            return NO_KEY;
        }
        build();
        if (x < left || x >= left + width || y < top || y >= top + height) {
            return NO_KEY;
        }
        for (int i = 0; i < keyCount; i++) {
            if (x >= keyX[i] && x < keyX[i] + keyW[i] && y >= keyY[i] && y < keyY[i] + keyHeight) {
                short code = keyCode[i];
                if (code == HIDDEN) {
                    hidden = true;
                    pressed = -1;
                    refreshHost();
                    return HIDDEN;
                }
                pressed = i;
                if (code == KEPT) {
                    NumKeypad numKeypad = AppConfig.app.numKeypad;
                    numKeypad.setInputMode((byte) ((numKeypad.getInputMode() + 1) % 3));
                    canvas.repaint();
                }
                return code;
            }
        }
        return KEPT;
    }

    public final void paint(Graphics g) {
        if (hidden || canvas == null) {
            return;
        }
        build();
        PageTextRenderer font = AppConfig.app.titrFont;
        int glyphHeight = font.glyphHeights[AppConfig.screenMode];
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(AppConfig.colorSoftAlt);
        g.fillRect(left, top, width, height);
        for (int i = 0; i < keyCount; i++) {
            int kx = keyX[i] + 1;
            int ky = keyY[i] + 1;
            int kw = keyW[i] - 1;
            int kh = keyHeight - 1;
            g.setColor(i == pressed ? AppConfig.colorHaze : AppConfig.colorSoft);
            g.fillRect(kx, ky, kw, kh);
            short code = keyCode[i];
            int cx = kx + kw / 2;
            int cy = ky + kh / 2;
            if (code == -8) {
                // delete: an arrow pointing left
                int s = kh / 4;
                g.setColor(AppConfig.colorBlack);
                g.fillTriangle(cx - 2 * s, cy, cx - s, cy - s, cx - s, cy + s);
                g.fillRect(cx - s, cy - s / 2, 2 * s + 1, s);
            } else if (code == KEPT) {
                // input mode: the first two characters of the next mode
                byte[] next = CHARS[(AppConfig.app.numKeypad.getInputMode() + 1) % 3];
                int w0 = font.glyphWidth(next[0]);
                int w1 = font.glyphWidth(next[1]);
                int x = cx - (w0 + w1 + 1) / 2;
                int y = cy - glyphHeight / 2;
                if (next == CHARS[2]) {
                    drawGlyph(g, font, next[1], x, y);
                    drawGlyph(g, font, next[0], x + w1 + 1, y);
                } else {
                    drawGlyph(g, font, next[0], x, y);
                    drawGlyph(g, font, next[1], x + w0 + 1, y);
                }
            } else if (code == HIDDEN) {
                Image logo = AppConfig.keypadIcon;
                if (logo != null && logo.getWidth() <= kw && logo.getHeight() <= kh) {
                    g.drawImage(logo, cx - logo.getWidth() / 2, cy - logo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    int s = kh / 4;
                    g.setColor(AppConfig.colorBlack);
                    g.fillTriangle(cx - s, cy - s / 2, cx + s, cy - s / 2, cx, cy + s / 2);
                }
            } else if (code == SPACE) {
                int s = kw / 4;
                int y = cy + kh / 6;
                g.setColor(AppConfig.colorBlack);
                g.drawLine(cx - s, y, cx + s, y);
                g.drawLine(cx - s, y, cx - s, y - 3);
                g.drawLine(cx + s, y, cx + s, y - 3);
            } else {
                // Layout 1 keys are the key codes 48..57, labelled with the digit glyph -75 + d.
                int glyph = layout == 1 ? 181 + (code - 48) : code;
                drawGlyph(g, font, glyph, cx - font.glyphWidth(glyph) / 2, cy - glyphHeight / 2);
            }
        }
        // The key just hit is marked for one paint only.
        pressed = -1;
    }

    /**
     * Lays the keys out again when shown, moved, rotated or (text layouts) switched to another
     * input mode.
     */
    private void build() {
        byte mode = AppConfig.app.numKeypad.getInputMode();
        if (!dirty && builtWidth == AppConfig.screenWidth && builtHeight == AppConfig.screenHeight
                && (layout == 1 || builtMode == mode)) {
            return;
        }
        dirty = false;
        builtWidth = AppConfig.screenWidth;
        builtHeight = AppConfig.screenHeight;
        builtMode = mode;

        int columns = layout == 1 ? 12 : 8;
        int rows = layout == 1 ? 1 : 5;
        int kh = AppConfig.app.titrFont.lineHeight + 6;
        int room = builtHeight - AppConfig.headerHeight - AppConfig.footerHeight;
        if (kh * rows > room) {
            kh = room / rows;
        }
        keyHeight = kh;
        int kw = builtWidth / columns;
        width = kw * columns + 1;
        height = kh * rows + 1;
        left = (builtWidth - width) / 2 + originX;
        if (atTop) {
            top = AppConfig.headerHeight + originY;
        } else {
            top = builtHeight - AppConfig.footerHeight - height + originY;
        }

        keyX = new int[columns * rows];
        keyY = new int[columns * rows];
        keyW = new int[columns * rows];
        keyCode = new short[columns * rows];
        keyCount = 0;
        if (layout == 1) {
            for (int d = 1; d <= 10; d++) {
                addKey(d - 1, 0, 1, kw, (short) (48 + d % 10));
            }
            addKey(10, 0, 1, kw, (short) -8);
            addKey(11, 0, 1, kw, HIDDEN);
            return;
        }
        byte[] chars = CHARS[mode];
        boolean rightToLeft = mode == 2;
        for (int i = 0; i < chars.length; i++) {
            int col;
            int row;
            if (i < 32) {
                row = i / 8;
                col = rightToLeft ? 7 - i % 8 : i % 8;
            } else {
                row = 4;
                col = rightToLeft ? 4 - (i - 32) : 2 + (i - 32);
            }
            addKey(col, row, 1, kw, (short) (chars[i] & 0xFF));
        }
        addKey(0, 4, 1, kw, KEPT);
        addKey(1, 4, 1, kw, HIDDEN);
        addKey(5, 4, 2, kw, SPACE);
        addKey(7, 4, 1, kw, (short) -8);
    }

    private void addKey(int col, int row, int span, int kw, short code) {
        keyX[keyCount] = left + col * kw;
        keyY[keyCount] = top + row * keyHeight;
        keyW[keyCount] = span * kw;
        keyCode[keyCount] = code;
        keyCount++;
    }

    /**
     * After the keypad hid itself the host must draw its whole screen again: the two search
     * screens are asked through the 0xE0 code, which they store nowhere and answer with a full
     * redraw; the page prompt's paint draws everything anyway.
     */
    private void refreshHost() {
        if (canvas instanceof ReaderCanvas) {
            ((ReaderCanvas) canvas).insertChar(0xE0, true);
        } else if (canvas instanceof ReaderCanvas3) {
            ((ReaderCanvas3) canvas).appendChar(0xE0, true);
        }
        canvas.repaint();
    }

    /**
     * Copies one glyph of the titr font's strip, as PageTextRenderer does, without touching the
     * renderer's own text state. NumKeypad's popup draws its glyphs with it too.
     */
    static void drawGlyph(Graphics g, PageTextRenderer font, int code, int x, int y) {
        int w = font.glyphWidth(code);
        if (w > 0) {
            g.drawRegion(font.pageImage, font.glyphOffsets[code & 0xFF], 0, w,
                    font.glyphHeights[AppConfig.screenMode], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
