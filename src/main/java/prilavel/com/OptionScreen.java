/*
 * Shows the entries of the shared remind table as a selectable menu, from which the user can open
 * an entry in the review screen or delete it. enter must run before the screen is shown: it
 * records the canvas to return to and sets firstRun, so the next paint lays out the menu, builds
 * its rows and renders everything into the shared mainMenu buffer. Later paints copy that buffer
 * to the screen and draw a FramedPanel on top when the table is empty. Key presses and pointer
 * gestures all end in keyPressed, which moves the selection, opens or deletes an entry, or exits.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionScreen extends Canvas {

    private SelectMenu optionMenu;
    /**
     * Read from AppConfig.app.remind in the constructor; the key handlers also reach the table
     * through AppConfig.app.remind directly.
     */
    private IntPairTable reminder;

    private Canvas previousCanvas = null;

    /**
     * While true, key presses are ignored and the next paint rebuilds the layout and the items.
     */
    private boolean firstRun = true;
    /**
     * Set while layout or rendering runs, so a paint that arrives meanwhile draws the loading
     * screen instead of a half-built buffer.
     */
    private boolean busy = false;
    private boolean overlayActive = false;
    private byte overlayState;
    /**
     * Selection carried across a rebuild: it is saved before an entry is opened and applied again
     * on the next first paint.
     */
    private short selectedIndex;

    private FramedPanel overlay;

    public OptionScreen() {

        setFullScreenMode(true);

        optionMenu = AppConfig.app.selectOption;
        reminder = AppConfig.app.remind;
    }

    public final void enter(Canvas prev) {

        previousCanvas = prev;

        firstRun = true;

        selectedIndex = 0;

        // With nothing stored, the screen starts with the overlay up, and each of the overlay's
        // dismiss keys leaves through exit.
        if (reminder.size() == 0) {
            startOverlay();
        }
    }

    protected final void sizeChanged(int width, int height) {

        // Skipped before the first paint, which does its own layout, and whenever another screen
        // is showing.
        if (AppConfig.app.getCurrentDisplay() == this &&
                !firstRun) {

            busy = true;

            AppConfig.app.mainMenu.relayout(width, height, this, 2);
            setupLayout();

            AppConfig.app.loading.advance();
            renderMenuImage();
            AppConfig.app.loading.advance();

            busy = false;

            repaint();
        }
    }

    public final void paint(Graphics g) {

        if (firstRun) {

            if (busy) {
                AppConfig.app.loading.drawLoading(g);
                return;
            }

            busy = true;

            // The first paint does the costly work and then calls repaint; the paint that follows
            // finds firstRun false and copies the finished buffer.
            AppConfig.app.loading.restart(this, 2);

            AppConfig.app.loading.advance();
            setupLayout();
            loadItems();

            optionMenu.setSelected(selectedIndex);
            renderMenuImage();

            firstRun = false;
            busy = false;

            repaint();

            return;
        }

        if (busy) {
            AppConfig.app.loading.drawLoading(g);
            return;
        }

        // When the menu reports a change, only the selection is redrawn, not the whole buffer.
        if (optionMenu.isChanged()) {
            optionMenu.paintSelection(g);
            return;
        }

        g.drawImage(AppConfig.app.mainMenu.buffer, 0, 0, 0);

        if (overlayActive) {
            overlay.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {

        if (firstRun) return;

        // While the overlay is up, only state 1 is handled, and only keys -6, -21 and -5 act: they
        // drop the overlay and exit the screen. All other keys are swallowed.
        if (overlayActive) {

            switch (overlayState) {

                case 1:
                    switch (keyCode) {

                        case -6:
                        case -21:
                        case -5:
                            overlay.reset();
                            overlayActive = false;
                            overlay = null;
                            overlayState = 0;

                            exit();
                            break;
                    }
                    break;
            }

            return;
        }

        switch (keyCode) {

            case -1:
                optionMenu.moveUp();
                renderMenuImage();
                repaint();
                return;

            case -2:
                optionMenu.moveDown();
                renderMenuImage();
                repaint();
                return;

            case -5:
                optionMenu.cancelScrollTask();

                // firstRun is set before leaving so that, on return, the menu is rebuilt from the
                // table and selectedIndex is restored.
                firstRun = true;

                selectedIndex = optionMenu.getSelectedIndex();

                int wp = reminder.getKeys()[selectedIndex];

                // splitCode gives the volume in [0] and the item in [1]; volumes start at 11, so
                // volume 11 reads pageCounts[0].
                int[] _id = ByteUtil.splitCode(wp);

                int wpCode = _id[1];

                AppConfig.bookIndex = (byte) _id[0];

                // The value stored with the selected key is passed as the offset at which to open.
                int klPos = AppConfig.app.remind.getValues()[selectedIndex];

                AppConfig.app.review.openAtOffset((short) wpCode,
                        AppConfig.pageCounts[AppConfig.bookIndex - 11],
                        (short) 1,
                        klPos,
                        this);

                AppConfig.app.setCurrent(AppConfig.app.review);
                break;

            case -6:
            case -21:

                optionMenu.cancelScrollTask();

                selectedIndex = optionMenu.getSelectedIndex();

                // The menu position doubles as the table position, because loadItems builds its
                // rows in table order.
                AppConfig.app.remind.removeAt(selectedIndex);

                loadItems();

                // Clamps the selection. Deleting the last of 3 rows (index 2) leaves size 2, so
                // the selection moves to 1. Deleting the only row gives -1, which becomes 0.
                if (selectedIndex >= reminder.size()) {
                    selectedIndex = (short) (reminder.size() - 1);
                    selectedIndex = (selectedIndex > 0) ? selectedIndex : 0;
                }

                optionMenu.setSelected(selectedIndex);
                renderMenuImage();

                if (reminder.size() == 0) {
                    startOverlay();
                } else {
                    repaint();
                }

                break;

            case -22:
            case -7:
                exit();
                break;
        }
    }

    /**
     * Only up and down repeat while held; select, delete and exit act once per press.
     */
    protected final void keyRepeated(int keyCode) {
        switch (keyCode) {
            case -1:
            case -2:
                keyPressed(keyCode);
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {

        AppConfig.app.pointerManager.dragged(x, y);

        // Drag gestures are turned into key codes: 23 to -1 (up), 21 to -2 (down), 24 to -3 and 22
        // to -4.
        switch (AppConfig.app.pointerManager.getGesture()) {

            case 23:
                keyPressed(-1);
                break;

            case 21:
                keyPressed(-2);
                break;

            case 24:
                keyPressed(-3);
                break;

            case 22:
                keyPressed(-4);
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        AppConfig.app.pointerManager.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {

        // If the pointer manager reports the touch as consumed, the release is not forwarded and
        // no gesture acts.
        if (AppConfig.app.pointerManager.isConsumed())
            return;

        AppConfig.app.pointerManager.released(x, y);

        switch (AppConfig.app.pointerManager.getGesture()) {

            case 20:

                // prev is read before indexAt, so tapping the row that was already selected opens
                // it like key -5, while tapping another row only redraws.
                short prev = optionMenu.getSelectedIndex();
                int idx = optionMenu.indexAt(x, y);

                if (idx != -1) {

                    if (idx == prev) {
                        keyPressed(-5);
                        break;
                    }

                    renderMenuImage();
                    repaint();
                }
                break;
            case 33:
                keyPressed(-7);
                break;

            case 31:
                keyPressed(-6);
                break;

            case 32:
                keyPressed(-5);
                break;
        }
    }

    private void setupLayout() {

        // The menu fills the band between header and footer. With a 320-pixel screen, a 40-pixel
        // header and a 30-pixel footer, it starts at y 40 and is 250 high.
        short width = (short) AppConfig.screenWidth;
        short height = (short) (AppConfig.screenHeight -
                (AppConfig.headerHeight + AppConfig.footerHeight));

        optionMenu.setBackColor(AppConfig.colorWarm);
        optionMenu.setBorderColor(AppConfig.colorTint);

        optionMenu.initLayout(this,
                (short) 0,
                (short) AppConfig.headerHeight,
                width,
                height,
                true,
                false);
    }

    private void loadItems() {

        // One row per table entry, in table order: displayed volume number, item number and the
        // raw key.
        int[][] items = new int[AppConfig.app.remind.size()][3];
        int[] refs = new int[2];


        for (int i = 0; i < items.length; i++) {

            int[] id = ByteUtil.splitCode(AppConfig.app.remind.getKeys()[i]);

            // Volume ids start at 11, so volume 11 shows as 1.
            items[i][0] = id[0] - 11 + 1;
            items[i][1] = id[1];
            items[i][2] = AppConfig.app.remind.getKeys()[i];
        }

        optionMenu.setItemIds(items);


        byte[][] strs = {{},

                {-52, -33, 72, 95, 55, 113, -33},

                {-52, -33, 87, 25, 27, 0, 23, -48, -33}
        };

        optionMenu.setItems(strs);
    }

    private void renderMenuImage() {

        // A new full-screen image is created on every call and kept in mainMenu.buffer, which
        // paint copies to the screen. Everything below draws into that image, with the menu drawn
        // last so it sits on top.
        AppConfig.app.mainMenu.buffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);

        Graphics gr = AppConfig.app.mainMenu.buffer.getGraphics();

        AppConfig.app.mainMenu.drawBackground(gr, false);

        AppConfig.app.headerfooter.drawTitle(gr, 11);
        AppConfig.app.headerfooter.drawLabels(gr, (byte) 16, (byte) 5, (byte) 3);

        optionMenu.paint(gr);
    }

    private void exit() {

        // Stops the menu's scroll task and clears its item bytes before handing the display back
        // to the canvas given to enter.
        optionMenu.cancelScrollTask();
        optionMenu.setItemBytes(null);

        AppConfig.app.setCurrent(previousCanvas);
    }

    private byte[] getOverlayTL() {
        return new byte[]{29, 33, 49, -33, 21, 27, 12, 10, 30, -33, 2, 113, -33, 32, 1, 10, 34, 26, 12, 30, -33, 0, 76, 1, 18, 113, -33, 24, 69, 11, 28, -33, 0, 15, 41, -51};
    }

    private void startOverlay() {

        byte[] tl = getOverlayTL();

        byte style = 1;

        byte type = 2;

        // A new panel is made on each call; keyPressed resets it and drops the reference when it
        // is dismissed.
        overlay = new FramedPanel();
        overlayActive = true;
        overlayState = 1;
        overlay.setContent(this, (byte) 12, tl, type, style, 0);
    }
}
