package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the readers and screens: big-endian numbers, tiled and clipped image
 * drawing, digit glyphs and the packed ids that reminders, highlights, user pages and search
 * results store.
 */
public final class ByteUtil {

    /**
     * A packed id holds the volume (bookIndex - 10, so 1..5) above ITEM_BITS bits of item number.
     * Volume 15 with item 4095 gives 24575, which still fits a positive short.
     */
    private static final int ITEM_BITS = 12;
    private static final int ITEM_MASK = (1 << ITEM_BITS) - 1;

    private ByteUtil() {
    }

    public static short toShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static int toInt(byte[] b) {
        return (b[0] << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * Repeats img from (x, y) over a width by height area. The area is also the clip, and the clip
     * in force before is put back afterwards.
     */
    public static void tileImage(Graphics g, Image img, int width, int height, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int w = img.getWidth();
        int h = img.getHeight();
        for (int ty = y; ty < y + height; ty += h) {
            for (int tx = x; tx < x + width; tx += w) {
                g.drawImage(img, tx, ty, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the whole image at (imgX, imgY) but shows only the width by height area at (x, y),
     * then resets the clip to the screen.
     */
    public static void drawRegion(Graphics g, Image img, int imgX, int imgY, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
        g.drawImage(img, imgX, imgY, 0);
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    }

    /**
     * Returns a new mutable image holding img under the given Sprite transform, so callers can
     * draw on the result.
     */
    public static Image rotate(Image img, int transform) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Transforms 4 to 7 swap width and height.
        Image result = transform >= 4 ? Image.createImage(h, w) : Image.createImage(w, h);
        result.getGraphics().drawRegion(img, 0, 0, w, h, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    /**
     * One glyph per decimal digit (digit d is glyph -75 + d), least significant first, so that
     * right-to-left drawing shows the number in reading order: 25 gives {-70, -73}.
     */
    public static byte[] toDigits(int value) {
        String digits = Integer.toString(value);
        int n = digits.length();
        byte[] glyphs = new byte[n];
        for (int i = 0; i < n; i++) {
            glyphs[i] = (byte) (-75 + (digits.charAt(n - 1 - i) - '0'));
        }
        return glyphs;
    }

    /**
     * Packs the current volume AppConfig.bookIndex with an item number. Only the item bits of the
     * argument are kept, so packing a packed id keeps its item.
     */
    public static int mapKey(int item) {
        return ((AppConfig.bookIndex - 10) << ITEM_BITS) | (item & ITEM_MASK);
    }

    /**
     * Gives {volume 11..15, item} back from a packed id.
     */
    public static int[] splitCode(int packed) {
        return new int[]{(packed >> ITEM_BITS) + 10, packed & ITEM_MASK};
    }

    /**
     * Picks the skin from the smaller screen side, so a rotation keeps it: below
     * breakpoints[1] skin 0, below breakpoints[2] skin 1, otherwise skin 2 with the large images.
     */
    public static void init() {
        int side = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);
        if (side < AppConfig.breakpoints[1]) {
            AppConfig.skinType = 0;
        } else if (side < AppConfig.breakpoints[2]) {
            AppConfig.skinType = 1;
        } else {
            AppConfig.skinType = 2;
        }
        updateScreenMode();
    }

    /**
     * The titr font has one record for small screens (mode 0) and one for the rest (mode 1).
     */
    public static void updateScreenMode() {
        AppConfig.screenMode = (byte) (Math.min(AppConfig.screenWidth, AppConfig.screenHeight) < AppConfig.breakpoints[1] ? 0 : 1);
    }
}
