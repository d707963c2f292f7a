package prilavel.com;

import javax.microedition.lcdui.Image;

/**
 * Loads the MIDlet's images and measures glyph-code text in the titr font (PageTextRenderer) and
 * in the body font (NumberFormatter).
 */
public final class PageCodec {

    private final JameolAhkam app;

    public PageCodec(JameolAhkam app) {
        this.app = app;
    }

    /**
     * Returns null, after printing the cause, when the resource is missing or unreadable.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts count equal frames from one image, stacked top to bottom when vertical is set and side
     * by side otherwise.
     */
    public final Image[] loadFrames(String path, int count, boolean vertical) {
        Image strip = loadImage(path);
        int w = vertical ? strip.getWidth() : strip.getWidth() / count;
        int h = vertical ? strip.getHeight() / count : strip.getHeight();
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = Image.createImage(strip, vertical ? 0 : i * w, vertical ? i * h : 0, w, h, 0);
        }
        return frames;
    }

    /**
     * Width in the titr font of text[start..end), what PageTextRenderer.draw advances for it
     * without justification.
     */
    public final short textWidth(byte[] text, int start, int end) {
        PageTextRenderer font = app.titrFont;
        int width = 0;
        for (int i = start; i < end; i++) {
            int code = text[i] & 0xFF;
            if (code < 0xE9 || code > 0xF0) {
                width += font.glyphWidth(code);
            }
        }
        return (short) width;
    }

    /**
     * Width in the body font of text[start..end).
     */
    public final short measureChunk(byte[] text, int start, int end) {
        NumberFormatter font = app.nFont;
        int width = 0;
        for (int i = start; i < end; i++) {
            int code = text[i] & 0xFF;
            if (code < 0xE9 || code > 0xF0) {
                width += font.glyphWidth(code);
            }
        }
        return (short) width;
    }
}
