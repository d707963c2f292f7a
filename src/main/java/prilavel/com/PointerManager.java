package prilavel.com;

/**
 * Turns the pointer events of a screen into the gesture codes the screens switch on, read with
 * getGesture after each pressed, dragged or released call (0 when the event makes none).
 * <p>
 * A release gives 20 for a tap in the content between the header and the footer band (the screen
 * then asks its list which row was hit), and 31, 32 or 33 for a tap on the left, centre or right
 * soft-key area of the footer band. A tap in the header band gives 0: the screens that use the
 * header act on the press.
 * <p>
 * A drag gives 21 (finger moved up), 22 (left), 23 (down) or 24 (right) each time it has moved
 * keyDistance pixels along one axis since the press or since its last gesture. The screens turn
 * them into the keys -2, -4, -1 and -3, so the content follows the finger. Once a drag has given
 * a gesture, the rest of that touch is consumed: isConsumed stays true until the next press and
 * the release gives no tap.
 * <p>
 * ImageGridCanvas.updatePointerLayout sets the geometry again after every relayout.
 */
public final class PointerManager {
    private int screenWidth = AppConfig.screenWidth;
    private int screenHeight = AppConfig.screenHeight;
    private int headerHeight = AppConfig.headerHeight;
    private int footerHeight = AppConfig.footerHeight;
    private int leftWidth = AppConfig.screenWidth / 3;
    private int rightWidth = AppConfig.screenWidth / 3;
    /**
     * How much farther a drag must have moved along its main axis than along the other one, so a
     * diagonal movement gives no direction.
     */
    private int step = 4;
    /**
     * Movement in pixels along one axis that makes one drag gesture.
     */
    private int keyDistance = 15;
    /**
     * Drags give gestures only above this y.
     */
    private int keyLimit = AppConfig.screenHeight;

    private int anchorX;
    private int anchorY;
    private boolean consumed;
    private byte gesture;

    public final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final void setStep(int pixels) {
        step = pixels;
    }

    public final void setHeaderHeight(int height) {
        headerHeight = height;
    }

    public final void setFooterHeight(int height) {
        footerHeight = height;
    }

    /**
     * Widths of the left and right soft-key areas of the footer band; the centre area is the rest.
     */
    public final void setSoftKeyWidths(int left, int right) {
        leftWidth = left;
        rightWidth = right;
    }

    /**
     * distance: pixels along one axis per drag gesture; limit: drags below this y give none.
     */
    public final void setKeyArea(int distance, int limit) {
        keyDistance = distance;
        keyLimit = limit;
    }

    /**
     * Starts a new touch: nothing is consumed yet and the drag is measured from here.
     */
    public final void pressed(int x, int y) {
        anchorX = x;
        anchorY = y;
        consumed = false;
        gesture = 0;
    }

    public final void dragged(int x, int y) {
        gesture = 0;
        if (y >= keyLimit) {
            return;
        }
        int dx = x - anchorX;
        int dy = y - anchorY;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ay >= ax) {
            if (ay < keyDistance || ay - ax < step) {
                return;
            }
            gesture = (byte) (dy < 0 ? 21 : 23);
        } else {
            if (ax < keyDistance || ax - ay < step) {
                return;
            }
            gesture = (byte) (dx < 0 ? 22 : 24);
        }
        // The next gesture needs a full keyDistance from this point, so one movement past the
        // threshold gives exactly one key.
        anchorX = x;
        anchorY = y;
        consumed = true;
    }

    /**
     * Example with a 176x220 screen, footer 20 and soft-key widths 58: a release at (10, 210)
     * gives 31, at (88, 210) 32, at (170, 210) 33, and at (88, 100) 20.
     */
    public final void released(int x, int y) {
        gesture = 0;
        if (consumed) {
            return;
        }
        if (y >= screenHeight - footerHeight) {
            if (x < leftWidth) {
                gesture = 31;
            } else if (x >= screenWidth - rightWidth) {
                gesture = 33;
            } else {
                gesture = 32;
            }
        } else if (y >= headerHeight) {
            gesture = 20;
        }
    }

    public final byte getGesture() {
        return gesture;
    }

    /**
     * True from the first drag gesture of a touch until the next press.
     */
    public final boolean isConsumed() {
        return consumed;
    }
}
