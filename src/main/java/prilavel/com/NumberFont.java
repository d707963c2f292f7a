package prilavel.com;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the page counters and the number prompt's digits in the device's small bold font.
 */
public final class NumberFont {

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public final byte getHeight() {
        return (byte) font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * variant 2 is the colour set used when AppConfig.plainGlyphs is false; style is not used by
     * this font.
     */
    public final void drawString(Graphics g, String s, int x, int y, byte style, byte variant) {
        g.setFont(font);
        g.setColor(variant == 2 ? AppConfig.colorBlack : AppConfig.colorWhite);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
