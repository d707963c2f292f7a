package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one item's text full screen for the reader: modes 1 to 3 (ReaderCanvas2 keys 9, 7 and 8)
 * only for reading, mode 4 (key 5) to choose the part to highlight. In mode 4 a mark sits on one
 * word: left and right move it a word on or back (the text runs right to left), up and down
 * scroll a line and put it on the first word of the top line, and the marked word's line is kept
 * as the top line. The first fire fixes the start, the second the end; the range then goes to
 * ReaderCanvas2.setHighlight and the host is shown again. The text is laid out by the shared body
 * font engine (app.nFont) into the shared back buffer, so the host lays out its own page again on
 * its next paint (ReaderCanvas2 sets its loading flag and saves its position before opening
 * this).
 */
public final class DataScreen extends Canvas {

    /** MenuBar title index for modes 1 to 4. */
    private static final byte[] TITLES = {1, 8, 1, 10};

    private JameolAhkam app;
    private NumberFormatter font;
    private Object host;
    private Canvas back;
    private byte hostType;
    private byte[] text;
    private byte mode;
    private short item;
    private boolean preparing = true;
    private boolean busy = false;
    /** Start of the marked word; in modes 1 to 3 the first word of the top line. */
    private int mark;
    /** Mode 4: the fixed start, -1 until the first fire. */
    private int start;
    /** Mode 4: the range shown, from the start of its first word to the end of its last. */
    private int low;
    private int high;

    public DataScreen(JameolAhkam app) {
        this.app = app;
        font = app.nFont;
        setFullScreenMode(true);
    }

    /**
     * hostType is the host's code as FramedPanel takes it; only 8 (ReaderCanvas2) receives a
     * highlight. back is shown on leaving. The text is laid out on the first paint.
     */
    public final void open(Object host, Canvas back, byte hostType, byte[] text, byte mode, short item) {
        this.host = host;
        this.back = back;
        this.hostType = hostType;
        this.text = text;
        this.mode = mode;
        this.item = item;
        mark = skipGaps(0);
        start = -1;
        preparing = true;
    }

    protected final void sizeChanged(int w, int h) {
        // Only a width/height swap while this screen is shown, after the first layout.
        if (app.getCurrentDisplay() == this && w == AppConfig.screenHeight && h == AppConfig.screenWidth && !preparing) {
            busy = true;
            app.mainMenu.relayout(w, h, this, 0);
            busy = false;
            preparing = true;
            repaint();
        }
    }

    protected final void paint(Graphics g) {
        if (busy) {
            app.loading.drawLoading(g);
            return;
        }
        if (preparing) {
            preparing = false;
            layoutText();
            render();
        }
        g.drawImage(app.mainMenu.buffer, 0, 0, 0);
    }

    private void layoutText() {
        int height = AppConfig.screenHeight - AppConfig.headerHeight - AppConfig.footerHeight;
        font.setMaxLines(-1);
        font.setLineWidth(AppConfig.screenWidth - (AppConfig.margin << 1) - 4);
        font.setTextHeight(height);
        font.setText(text, 0, text.length);
        font.layout();
        font.setOffset(mark);
        font.setMaxLines((byte) (height / font.lineHeight));
        if (mode == 4) {
            showMark();
        } else {
            font.clearHighlight();
        }
    }

    private void render() {
        Graphics g = app.mainMenu.buffer.getGraphics();
        app.mainMenu.drawBackground(g, false);
        font.setOrigin(AppConfig.margin + (AppConfig.noTextIndent ? 0 : 4), AppConfig.headerHeight);
        font.paint(g);
        g.setClip(0, 0, app.mainMenu.buffer.getWidth(), app.mainMenu.buffer.getHeight());
        font.finishPaint();
        if (mode == 4) {
            // The marked word's line is always the top one: a bar in the right margin beside it.
            g.setColor(AppConfig.colorPaleAlt);
            g.fillRect(AppConfig.screenWidth - AppConfig.margin + 1, AppConfig.headerHeight, 3, font.lineHeight);
        }
        app.headerfooter.drawTitle(g, TITLES[mode - 1]);
        app.headerfooter.drawLabels(g, mode == 4 ? (byte) 5 : (byte) 0, (byte) 0, (byte) 3);
    }

    /**
     * Highlights the marked word, or from the fixed start to the marked word, in either order.
     */
    private void showMark() {
        low = start < 0 || mark < start ? mark : start;
        high = wordEnd(start < 0 || mark > start ? mark : start);
        font.setHighlightStart(low);
        font.setHighlightEnd(high);
    }

    private void leave() {
        font.clearHighlight();
        text = null;
        app.setCurrent(back);
    }

    protected final void keyPressed(int keyCode) {
        if (preparing || busy) {
            return;
        }
        switch (keyCode) {
            case -7:
            case -22:
                leave();
                return;
            case -1:
                font.scrollUp();
                mark = skipGaps(font.getPosition());
                break;
            case -2:
                font.scrollDown();
                mark = skipGaps(font.getPosition());
                break;
            case -3:
            case -4:
                if (mode != 4) {
                    return;
                }
                mark = keyCode == -3 ? nextWord(mark) : previousWord(mark);
                font.setOffset(mark);
                break;
            case -5:
            case -6:
            case -21:
                if (mode != 4 || mark >= text.length) {
                    return;
                }
                if (start < 0) {
                    start = mark;
                    break;
                }
                // The end is fixed: low..high is the range showMark drew last.
                if (hostType == 8) {
                    ((ReaderCanvas2) host).setHighlight(low, high, item);
                }
                leave();
                return;
            default:
                return;
        }
        if (mode == 4) {
            showMark();
        }
        render();
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        if (keyCode <= -1 && keyCode >= -4) {
            keyPressed(keyCode);
        }
    }

    protected final void pointerPressed(int x, int y) {
        app.pointerManager.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (app.pointerManager.isConsumed()) {
            return;
        }
        app.pointerManager.released(x, y);
        // Soft-key and centre taps act as the keys.
        switch (app.pointerManager.getGesture()) {
            case 31:
                keyPressed(-6);
                break;
            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        app.pointerManager.dragged(x, y);
        switch (app.pointerManager.getGesture()) {
            case 21:
                keyPressed(-2);
                break;
            case 22:
                keyPressed(-4);
                break;
            case 23:
                keyPressed(-1);
                break;
            case 24:
                keyPressed(-3);
                break;
        }
    }

    /**
     * Space, soft break and hard break end a word.
     */
    private static boolean isGap(byte b) {
        return b == -33 || b == -32 || b == -10;
    }

    private int skipGaps(int p) {
        while (p < text.length && isGap(text[p])) {
            p++;
        }
        return p;
    }

    private int wordEnd(int p) {
        while (p < text.length && !isGap(text[p])) {
            p++;
        }
        return p;
    }

    /**
     * The start of the word after the one at p, or p on the last word.
     */
    private int nextWord(int p) {
        int q = skipGaps(wordEnd(p));
        return q < text.length ? q : p;
    }

    /**
     * The start of the word before the one at p, or p on the first word.
     */
    private int previousWord(int p) {
        int q = p;
        while (q > 0 && isGap(text[q - 1])) {
            q--;
        }
        if (q == 0) {
            return p;
        }
        while (q > 0 && !isGap(text[q - 1])) {
            q--;
        }
        return q;
    }
}
