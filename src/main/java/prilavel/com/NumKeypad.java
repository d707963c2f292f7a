package prilavel.com;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Phone multi-tap typing into the search fields, one shared instance (app.numKeypad). The host is
 * attached with its type: 4 is ReaderCanvas (typed through insertChar), 3 is ReaderCanvas3 (typed
 * through appendChar). Both ask keyToChar for the glyph code of what they are given.
 * <p>
 * '#' cycles the input mode: 0 Latin, 1 digits, 2 Persian. In mode 1 a digit key types at once. In
 * modes 0 and 2 a key starts a pending character, shown by paintPopup; the same key again within
 * a second moves it to the next character of that key, and another key or a second without keys
 * commits it. The code handed to the host is the key code (48..57) plus 256 times the tap index.
 * <p>
 * It also blinks the host's text cursor: about twice a second the cursor flips and the host is
 * repainted, and the host draws or erases it when isCursorDue.
 */
public final class NumKeypad {
    private static final long TAP_WINDOW = 1000L;
    private static final long BLINK_PERIOD = 500L;

    /**
     * Glyph codes per input mode and phone key 0..9, the first code being the first tap. Digits
     * are -75 + d, space is -33. Latin letters are 119 + n for the n-th letter (a = 119 ..
     * z = 144, so j and later read negative as bytes), grouped as on a phone keypad. Persian
     * letters are PersianShaper's base codes (the codes its codeMap maps to themselves) in
     * ascending order, four per key on keys 2..9; the three single-form ones (34, 115, 116) are
     * on key 1. Every key of modes 0 and 2 ends with its digit.
     */
    private static final byte[][][] KEYS = {
        {
            {-33, -75},
            {-74},
            {119, 120, 121, -73},
            {122, 123, 124, -72},
            {125, 126, 127, -71},
            {-128, -127, -126, -70},
            {-125, -124, -123, -69},
            {-122, -121, -120, -119, -68},
            {-118, -117, -116, -67},
            {-115, -114, -113, -112, -66}
        },
        {
            {-75}, {-74}, {-73}, {-72}, {-71}, {-70}, {-69}, {-68}, {-67}, {-66}
        },
        {
            {-33, -75},
            {34, 115, 116, -74},
            {0, 4, 7, 10, -73},
            {12, 20, 23, 26, -72},
            {28, 30, 35, 38, -71},
            {42, 48, 52, 56, -70},
            {59, 61, 63, 65, -69},
            {67, 70, 74, 78, -68},
            {82, 85, 89, 93, -67},
            {96, 100, 104, 108, -66}
        }
    };

    private Canvas host;
    private byte hostType;
    private byte inputMode = 2;

    private boolean pending;
    private int lastKey;
    private int tapIndex;
    private long lastTime;
    private int serial;

    private boolean cursorOn;
    private boolean cursorDue;

    private Timer timer;
    private TimerTask blinkTask;
    private TimerTask commitTask;

    /**
     * Called when a host screen opens; whatever was typed for the previous host is dropped.
     */
    public final void attach(Canvas canvas, byte type) {
        cancelTasks();
        host = canvas;
        hostType = type;
        pending = false;
        lastKey = 0;
        tapIndex = 0;
        cursorOn = false;
        cursorDue = false;
    }

    public final void handleKey(int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            commit();
            inputMode = (byte) ((inputMode + 1) % 3);
            return;
        }
        if (keyCode < 48 || keyCode > 57) {
            // Any other key that reaches the keypad ends the pending character.
            commit();
            return;
        }
        byte[] chars = KEYS[inputMode][keyCode - Canvas.KEY_NUM0];
        if (chars.length == 1) {
            commit();
            lastKey = keyCode;
            tapIndex = 0;
            insert(keyCode);
            return;
        }
        long now = System.currentTimeMillis();
        if (pending && keyCode == lastKey && now - lastTime < TAP_WINDOW) {
            tapIndex = (tapIndex + 1) % chars.length;
        } else {
            commit();
            lastKey = keyCode;
            tapIndex = 0;
            pending = true;
        }
        lastTime = now;
        scheduleCommit();
        if (host != null) {
            host.repaint();
        }
    }

    /**
     * Glyph code for a code the keypad handed to the host: key code 48..57 plus 256 times the tap
     * index, read in the current input mode. Any other code gives 0xE0, which the hosts do not
     * store and answer with a full redraw.
     */
    public final char keyToChar(int code) {
        int key = (code & 0xFF) - 48;
        if (key < 0 || key > 9) {
            return (char) 0xE0;
        }
        byte[] chars = KEYS[inputMode][key];
        return (char) (chars[(code >> 8) % chars.length] & 0xFF);
    }

    public final byte getInputMode() {
        return inputMode;
    }

    /**
     * A pending character is committed in the mode it was typed in before the mode changes.
     */
    public final void setInputMode(byte mode) {
        commit();
        inputMode = mode;
    }

    public final boolean isPopupShown() {
        return pending;
    }

    /**
     * false commits the pending character, so a delete right after it removes just that
     * character; true marks the last key's character as pending again.
     */
    public final void setPending(boolean value) {
        if (value) {
            pending = lastKey != 0;
        } else {
            commit();
        }
    }

    /**
     * 0 forgets the last key, so the next key starts a new character.
     */
    public final void setLastKey(int keyCode) {
        lastKey = keyCode;
    }

    public final void resetTap() {
        tapIndex = 0;
        lastTime = 0L;
    }

    /**
     * Draws the characters of the pending key under the header, the current one marked. Persian
     * reads from the right, the others from the left.
     */
    public final void paintPopup(Graphics g) {
        if (!pending || lastKey < 48 || lastKey > 57) {
            return;
        }
        PageTextRenderer font = AppConfig.app.titrFont;
        byte[] chars = KEYS[inputMode][lastKey - Canvas.KEY_NUM0];
        int glyphHeight = font.glyphHeights[AppConfig.screenMode];
        int cellHeight = glyphHeight + 6;
        int[] widths = new int[chars.length];
        int total = 1;
        for (int i = 0; i < chars.length; i++) {
            int w = font.glyphWidth(chars[i]) + 6;
            widths[i] = w < 10 ? 10 : w;
            total += widths[i] + 1;
        }
        int left = 4;
        int top = AppConfig.headerHeight + 6;
        g.setColor(AppConfig.colorSoftAlt);
        g.fillRect(left, top, total, cellHeight + 2);
        int x = inputMode == 2 ? left + total - 1 : left + 1;
        for (int i = 0; i < chars.length; i++) {
            int cellX = inputMode == 2 ? x - widths[i] : x;
            g.setColor(i == tapIndex ? AppConfig.colorHaze : AppConfig.colorSoft);
            g.fillRect(cellX, top + 1, widths[i], cellHeight);
            int code = chars[i] & 0xFF;
            VirtualKeypad.drawGlyph(g, font, code, cellX + (widths[i] - font.glyphWidth(code)) / 2, top + 4);
            if (inputMode == 2) {
                x -= widths[i] + 1;
            } else {
                x += widths[i] + 1;
            }
        }
    }

    /**
     * Restarts the blink with the cursor shown; the first flip comes after half a second.
     */
    public final void resumeCursor() {
        cancelBlink();
        cursorOn = true;
        cursorDue = true;
        if (host == null) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        blinkTask = new BlinkTask(this);
        timer.schedule(blinkTask, BLINK_PERIOD, BLINK_PERIOD);
    }

    /**
     * Stops the blink with the cursor shown steadily (while a key is held or a menu is open).
     */
    public final void pauseCursor() {
        cancelBlink();
        cursorOn = true;
        cursorDue = true;
    }

    /**
     * The host is left: the timer thread ends and a pending character is dropped.
     */
    public final void stop() {
        cancelTasks();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pending = false;
        lastKey = 0;
        tapIndex = 0;
    }

    /**
     * True when the cursor changed since the host last drew it.
     */
    public final boolean isCursorDue() {
        return cursorDue;
    }

    public final void setCursorDue(boolean due) {
        cursorDue = due;
    }

    public final boolean isCursorOn() {
        return cursorOn;
    }

    private void scheduleCommit() {
        if (commitTask != null) {
            commitTask.cancel();
        }
        if (timer == null) {
            timer = new Timer();
        }
        serial++;
        commitTask = new CommitTask(this, serial);
        timer.schedule(commitTask, TAP_WINDOW);
    }

    /**
     * Hands the pending character to the host, which asks keyToChar for its glyph code.
     */
    private void commit() {
        if (commitTask != null) {
            commitTask.cancel();
            commitTask = null;
        }
        if (!pending) {
            return;
        }
        pending = false;
        int code = lastKey | (tapIndex << 8);
        tapIndex = 0;
        insert(code);
    }

    private void insert(int code) {
        if (hostType == 4 && host instanceof ReaderCanvas) {
            ((ReaderCanvas) host).insertChar(code, false);
        } else if (hostType == 3 && host instanceof ReaderCanvas3) {
            ((ReaderCanvas3) host).appendChar(code, false);
        }
        if (host != null) {
            host.repaint();
        }
    }

    private void cancelBlink() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
    }

    private void cancelTasks() {
        cancelBlink();
        if (commitTask != null) {
            commitTask.cancel();
            commitTask = null;
        }
    }

    /**
     * Flips the cursor and repaints the host, like CursorBlinkTask does for CursorView.
     */
    private static final class BlinkTask extends TimerTask {
        private final NumKeypad keypad;

        BlinkTask(NumKeypad keypad) {
            this.keypad = keypad;
        }

        public final void run() {
            keypad.cursorOn = !keypad.cursorOn;
            keypad.cursorDue = true;
            Canvas c = keypad.host;
            if (c != null) {
                c.repaint();
            }
        }
    }

    /**
     * Fires a second after the last tap and commits on the event thread, so the host's text is
     * changed only where its key handlers run.
     */
    private static final class CommitTask extends TimerTask {
        private final NumKeypad keypad;
        private final int serial;
        private boolean onEventThread;

        CommitTask(NumKeypad keypad, int serial) {
            this.keypad = keypad;
            this.serial = serial;
        }

        public final void run() {
            if (!onEventThread) {
                onEventThread = true;
                Display.getDisplay(AppConfig.app).callSerially(this);
                return;
            }
            if (keypad.serial == serial && keypad.pending) {
                keypad.commit();
            }
        }
    }
}
