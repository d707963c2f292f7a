/*
 * TimerTask that flips the view's cursor visibility and repaints its canvas on each run, so
 * scheduling it repeatedly makes the cursor blink.
 */
package prilavel.com;

import java.util.TimerTask;

final class CursorBlinkTask extends TimerTask {
    private final CursorView view;

    private CursorBlinkTask(CursorView cursorview, byte byte0) {
        view = cursorview;
    }

    public final void run() {
        CursorView.setCursorVisible(view, !CursorView.isCursorVisible(view));
        CursorView.getCanvas(view).repaint();
    }

    CursorBlinkTask(CursorView cursorview) {
        this(cursorview, (byte) 0);
    }
}
