/*
 * A numeric one-line text field drawn on a Canvas, with a blinking cursor. allocate must run
 * before setBounds, paint or handleKey, since it creates the texts, bounds and enabled arrays.
 * paint works out the padding once and draws only the tail of the text that fits. handleKey edits
 * currentText, copies it into texts, and moves index between entries with wrap-around.
 * startCursorBlink and stopCursorBlink add and remove a 500 ms task on one shared Timer, and
 * static accessors expose cursorVisible and canvas to it.
 */
package prilavel.com;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CursorView {

    /**
     * Set until the first paint works out padding from the font height; setBounds does not set it
     * again.
     */
    private boolean needsLayout;
    private int selStart;
    private int selLength;
    private Timer timer;
    private int padding;
    private int availWidth;
    private TimerTask blinkTask;
    private int cursorTop;
    private int cursorBottom;
    private boolean cursorVisible;
    private String[] texts;
    private int index;
    private long lastKeyTime;
    private String currentText;
    private char lastKey;
    private int cycleIndex;
    private boolean[] enabled;
    private boolean editing;
    private Canvas canvas;
    /**
     * Each row holds x, y, width, height, maximum text length and an entry-mode flag, where 1
     * means a number key appends its own digit.
     */
    private int[][] bounds;
    private JameolAhkam owner;
    private NumberFont font;
    /**
     * Characters per digit key for the multi-tap branch of handleKey; cycleIndex walks the row,
     * and each row here has one character.
     */
    private char[][] keyChars;

    public CursorView(JameolAhkam owner) {
        needsLayout = true;
        selStart = 0;
        selLength = 0;
        cursorVisible = false;
        index = 0;
        currentText = "";
        lastKey = ' ';
        editing = false;
        keyChars = new char[10][];
        keyChars[0] = new char[]{'0'};
        keyChars[1] = new char[]{'1'};
        keyChars[2] = new char[]{'2'};
        keyChars[3] = new char[]{'3'};
        keyChars[4] = new char[]{'4'};
        keyChars[5] = new char[]{'5'};
        keyChars[6] = new char[]{'6'};
        keyChars[7] = new char[]{'7'};
        keyChars[8] = new char[]{'8'};
        keyChars[9] = new char[]{'9'};
        this.owner = owner;
        font = this.owner.numFont;
        timer = new Timer();
    }

    public final void setCanvas(Canvas c) {
        canvas = c;
    }

    /**
     * Builds a single empty, enabled entry whatever n is, and drops any earlier arrays, so texts
     * set before are lost.
     */
    public final boolean allocate(int n) {
        bounds = null;
        enabled = null;
        texts = null;
        texts = new String[1];
        for (int i = 0; i <= 0; ++i) {
            texts[i] = "";
        }
        bounds = new int[1][6];
        enabled = new boolean[1];
        for (int i = 0; i <= 0; ++i) {
            enabled[i] = true;
        }
        return true;
    }

    /**
     * Always writes entry 0, ignores featureEnabled and sets the mode flag to 1; cursor edges use
     * padding, which stays 0 until the first paint.
     */
    public final void setBounds(int index, int posX, int posY, int width, int height, int maxLen, int featureEnabled) {
        bounds[0][0] = posX;
        bounds[0][1] = posY;
        bounds[0][2] = width;
        bounds[0][3] = height;
        bounds[0][4] = maxLen;
        bounds[0][5] = 1;
        if (this.index == 0) {
            cursorTop = bounds[this.index][1] + padding;
            cursorBottom = bounds[this.index][1] + bounds[this.index][3] - padding;
        }
    }

    final void paint(Graphics g) {
        if (needsLayout) {
            byte fontHeight = font.getHeight();
            // Centres the font vertically: height 20 with font height 11 gives (20-11)/2 = 4;
            // height 21 gives 5, and the odd-height step raises it to 6.
            padding = (bounds[index][3] - fontHeight) / 2;
            if (bounds[index][3] % 2 == 1) {
                padding++;
            }
            availWidth = bounds[index][2] - (padding << 1);
            cursorTop = bounds[index][1] + padding;
            cursorBottom = bounds[index][1] + bounds[index][3] - padding;
            needsLayout = false;
        }
        for (int i = 0; i < bounds.length; ++i) {
            if (enabled[i]) {
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(AppConfig.colorWhite);
                g.fillRect(bounds[i][0], bounds[i][1], bounds[i][2], bounds[i][3]);
                g.setColor(AppConfig.colorAccent);
                g.drawRect(bounds[i][0], bounds[i][1], bounds[i][2], bounds[i][3]);
                int textLen = texts[i].length();
                availWidth = bounds[i][2] - (padding << 1);
                int startPos;
                // Example: "12345" with 6 px digits and availWidth 20: tails of 1 to 3 digits fit
                // (18 px), 4 digits is 24 px and breaks, so ms ends at 3, startPos 2, and "345" is
                // drawn.
                if (font.stringWidth(texts[i]) > availWidth) {
                    // Show only the longest tail of the text that fits.
                    int ms;
                    for (ms = 1; ms <= textLen; ++ms) {
                        String subStr = texts[i].substring(textLen - ms);
                        if (font.stringWidth(subStr) > availWidth) {
                            break;
                        }
                    }
                    ms--;
                    startPos = textLen - ms;
                    textLen = ms;
                } else {
                    startPos = 0;
                }
                g.setColor(AppConfig.colorBlack);
                NumberFont font2 = font;
                String sub = texts[i].substring(startPos, startPos + textLen);
                font2.drawString(g, sub, bounds[i][0] + padding, bounds[i][1] + padding, (byte) 1, (byte) 0);
                // The active entry's visible slice is kept so the cursor below can be placed after
                // it.
                if (i == index) {
                    selStart = startPos;
                    selLength = textLen;
                }
            }
        }
        if (editing) {
            // The cursor sits after the shown part of currentText, measured from selStart, so it
            // tracks the right edge even when the head is scrolled off.
            int len = (currentText.length() < selLength) ? currentText.length() : selLength;
            int textWidth = font.stringWidth(currentText.substring(selStart, selStart + len));
            int cursorX = bounds[index][0] + textWidth + padding;
            if (cursorVisible) {
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(AppConfig.colorBlack);
                g.drawLine(cursorX, cursorTop, cursorX, cursorBottom);
            }
        }
    }

    final void handleKey(int keyCode) {
        if (keyCode > 0) {
            // KEY_NUM0 to KEY_NUM9 equal the character codes '0' to '9', so the cast in mode 1
            // yields the digit itself.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                char ch;
                if (bounds[index][5] == 1) {
                    ch = (char) keyCode;
                    if (currentText.length() < bounds[index][4]) {
                        currentText = currentText + ch;
                    }
                } else {
                    ch = keyChars[keyCode - Canvas.KEY_NUM0][0];
                    // The same key again within 1000 ms replaces the last character with the next
                    // one in its row; after that, a full field loses its last character before the
                    // new one is added.
                    if (ch == lastKey) {
                        long now = System.currentTimeMillis();
                        long diff = now - lastKeyTime;
                        if (diff < 1000L) {
                            ch = keyChars[keyCode - Canvas.KEY_NUM0][cycleIndex];
                            currentText = currentText.substring(0, currentText.length() - 1);
                            cycleIndex = (cycleIndex < keyChars[keyCode - Canvas.KEY_NUM0].length - 1) ? (cycleIndex + 1) : 0;
                        } else {
                            if (currentText.length() == bounds[index][4]) {
                                currentText = currentText.substring(0, currentText.length() - 1);
                            }
                            cycleIndex = (keyChars[keyCode - Canvas.KEY_NUM0].length == 1) ? 0 : 1;
                        }
                        lastKeyTime = System.currentTimeMillis();
                    } else {
                        // A new key on a full field only saves the text and returns, so lastKey
                        // stays unchanged.
                        if (currentText.length() == bounds[index][4]) {
                            texts[index] = currentText;
                            return;
                        }
                        lastKey = ch;
                        lastKeyTime = System.currentTimeMillis();
                        cycleIndex = (keyChars[keyCode - Canvas.KEY_NUM0].length == 1) ? 0 : 1;
                    }
                    if (currentText.length() < bounds[index][4]) {
                        currentText = currentText + ch;
                    }
                }
            } else if (keyCode == Canvas.KEY_POUND) {
                deleteLastChar();
            }
            // Runs for every positive key, so texts[index] always matches currentText after it.
            texts[index] = currentText;
        } else {
            int maxIndex;
            // Negative codes move forward (-2, -4) or back (-1, -3) with wrap-around and reload
            // currentText and the cursor edges for the new entry; -8 deletes.
            if (keyCode == -4 || keyCode == -2) {
                maxIndex = bounds.length - 1;
                index = (index < maxIndex) ? index + 1 : 0;
                currentText = texts[index];
                cursorTop = bounds[index][1] + padding;
                cursorBottom = bounds[index][1] + bounds[index][3] - padding;
            } else if (keyCode == -3 || keyCode == -1) {
                maxIndex = bounds.length - 1;
                index = (index > 0) ? index - 1 : maxIndex;
                currentText = texts[index];
                cursorTop = bounds[index][1] + padding;
                cursorBottom = bounds[index][1] + bounds[index][3] - padding;
            } else if (keyCode == -8) {
                deleteLastChar();
                texts[index] = currentText;
            }
            // Cleared so the next number key starts a fresh character instead of cycling the
            // previous one.
            lastKey = ' ';
        }
    }

    private void deleteLastChar() {
        int len = currentText.length();
        if (len > 0) {
            currentText = currentText.substring(0, len - 1);
        }
    }

    public final String getText(int index) {
        return texts[index];
    }

    public final int getBoundX(int who) {
        if (bounds != null) return (0 < bounds.length) ? bounds[0][0] : 0;
        return 0;
    }

    public final int getBoundY(int who) {
        if (bounds != null) return (0 < bounds.length) ? bounds[0][1] : 0;
        return 0;
    }

    public final int getIndex() {
        return index;
    }

    public final void startCursorBlink() {
        editing = true;
        // Only one task runs at a time; repeated calls just set editing.
        if (blinkTask == null) {
            blinkTask = new CursorBlinkTask(this);
            timer.schedule(blinkTask, 500L, 500L);
        }
    }

    public final void stopCursorBlink() {
        editing = false;
        // A cancelled TimerTask cannot be scheduled again, so it is dropped and the next start
        // creates a new one on the same Timer.
        if (blinkTask != null) blinkTask.cancel();
        blinkTask = null;
    }

    public final void setText(String text, int index) {
        texts[index] = text;
        // currentText is what handleKey edits, so it is replaced only when the set entry is the
        // active one.
        if (index == this.index) {
            currentText = text;
        }
    }

    static boolean setCursorVisible(CursorView view, boolean visible) {
        view.cursorVisible = visible;
        return visible;
    }

    static boolean isCursorVisible(CursorView view) {
        return view.cursorVisible;
    }

    static Canvas getCanvas(CursorView view) {
        return view.canvas;
    }
}
