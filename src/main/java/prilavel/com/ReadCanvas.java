/*
 * Full-screen list of saved pages from userPage, shown through the app's shared SelectMenu. open
 * resets the selection and sets loading. The next paint lays out the menu, fills it from userPage
 * and draws everything into the shared back buffer mainMenu.buffer, which later paints copy. Key
 * codes, and pointer gestures mapped onto the same codes, delete the selected entry, open it in
 * the review screen, move the selection, or return to the screen given to open. When the list is
 * empty a framed message panel is shown, and its soft keys leave the screen.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ReadCanvas extends Canvas {

    /**
     * Shared with the app (selectOption), so its layout and items are set again each time this
     * canvas loads.
     */
    private SelectMenu selectMenu;
    /**
     * Created only by showMessage and dropped when the message is dismissed, so it is non-null
     * while msgShown is set.
     */
    private FramedPanel framedPanel;
    private Canvas returnScreen = null;

    /**
     * Index into userPage of the selected entry. It is kept in step with selectMenu.
     */
    private short pageIndex;
    private UserPage userPage;

    /**
     * msgShown routes keys to the message branch and makes paint draw the panel. busy makes paint
     * show only the loading indicator. loading makes the next paint do the full setup, and keys
     * are ignored until that is done.
     */
    private boolean msgShown = false;
    private boolean busy = false;
    private boolean loading = true;

    /**
     * Set to 1 by showMessage. Only mode 1 lets the soft keys dismiss the message.
     */
    private byte mode;

    public ReadCanvas() {
        this.setFullScreenMode(true);
        this.selectMenu = AppConfig.app.selectOption;
        this.userPage = AppConfig.app.userpage;
    }

    /**
     * Must be called before the canvas is shown, since the loading flag makes the next paint
     * rebuild the list. With an empty list the message panel is set up at once and is drawn after
     * that setup.
     */
    public final void open(Canvas returnScreen) {
        final ReadCanvas _dis = this;

        _dis.returnScreen = returnScreen;
        _dis.loading = true;

        _dis.pageIndex = 0;
        if (_dis.userPage.size() == 0) {
            _dis.showMessage();
        }
    }

    protected final void sizeChanged(int width, int height) {
        final ReadCanvas _dis = this;
        // Acts only when this canvas is current and has finished loading. busy keeps any paint
        // during the relayout on the loading indicator.
        if (AppConfig.app.getCurrentDisplay() == _dis && !loading) {
            _dis.busy = true;
            AppConfig.app.mainMenu.relayout(width, height, this, 2);
            _dis.layoutSelectMenu();
            AppConfig.app.loading.advance();
            _dis.redrawScreen();
            _dis.busy = false;
            _dis.repaint();
        }
    }

    public final void paint(Graphics g) {
        final ReadCanvas _dis = this;

        if (_dis.busy) {
            AppConfig.app.loading.drawLoading(g);
            return;
        }

        // First-paint setup. It ends with repaint and serviceRepaints so that the finished buffer
        // is painted straight away, and it returns without drawing it itself.
        if (_dis.loading) {
            _dis.busy = true;
            AppConfig.app.loading.restart(_dis, 2);
            AppConfig.app.loading.advance();
            _dis.layoutSelectMenu();
            _dis.updatePageList();
            _dis.selectMenu.setSelected(_dis.pageIndex);
            _dis.redrawScreen();
            _dis.loading = false;
            _dis.busy = false;
            _dis.repaint();
            _dis.serviceRepaints();
            return;
        }
        // When selectMenu reports a change, only its paintSelection output is drawn on this pass.
        if (_dis.selectMenu.isChanged()) {
            _dis.selectMenu.paintSelection(g);
            return;
        }

        g.drawImage(AppConfig.app.mainMenu.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (_dis.msgShown) {
            _dis.framedPanel.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        final ReadCanvas _dis = this;

        if (_dis.loading)
            return;

        // Message branch: -6, -21 and -5 dismiss the message and leave the screen when mode is 1.
        // Any other key does nothing.
        if (_dis.msgShown) {
            switch (keyCode) {
                case -6:
                case -21:
                case -5:
                    switch (_dis.mode) {
                        case 1:
                            _dis.framedPanel.reset();
                            _dis.msgShown = false;
                            _dis.framedPanel = null;
                            _dis.mode = 0;
                            _dis.closeOverlay();
                            break;
                    }


            }
        } else {
            switch (keyCode) {
                // -21 and -6 delete the selected entry.
                case -21:
                case -6:
                    _dis.selectMenu.cancelScrollTask();
                    // The list is rebuilt after removeAt, so the count may have shrunk. The
                    // index is then clamped to the last entry, or 0 when empty. Example: count 3,
                    // index 5 gives 2; count 0 gives -1, then 0.
                    _dis.pageIndex = _dis.selectMenu.getSelectedIndex();
                    // Removal comes before the list is rebuilt, so updatePageList sees the new
                    // count.
                    _dis.userPage.removeAt(_dis.pageIndex);

                    _dis.updatePageList();

                    if (_dis.pageIndex >= _dis.userPage.size()) {
                        _dis.pageIndex = (short) (_dis.userPage.size() - 1);
                        _dis.pageIndex = (_dis.pageIndex > 0 ? _dis.pageIndex : 0);
                    }

                    _dis.selectMenu.setSelected(_dis.pageIndex);

                    _dis.redrawScreen();
                    // Removing the last entry shows the empty-list message in place of a plain
                    // repaint.
                    if (_dis.userPage.size() == 0) {
                        _dis.showMessage();
                    } else {
                        _dis.repaint();
                    }
                    break;
                case -5: {
                    _dis.selectMenu.cancelScrollTask();
                    // loading is set so that coming back here rebuilds the list on the next paint.
                    _dis.loading = true;
                    _dis.pageIndex = _dis.selectMenu.getSelectedIndex();
                    // Each stored id packs two values read by ByteUtil.splitCode. Element 0 goes
                    // to AppConfig.bookIndex as a byte and indexes pageCounts after subtracting
                    // 11, so it must be at least 11. Element 1 is the page passed to review.
                    final int storedId = _dis.userPage.getValues()[_dis.pageIndex];
                    final int[] decoded = ByteUtil.splitCode(storedId);
                    final int page = decoded[1];
                    AppConfig.bookIndex = (byte) decoded[0];
                    // Example: decoded values 12 and 40 open page 40 with pageCounts[1].
                    AppConfig.app.review.openAtOffset((short) page, AppConfig.pageCounts[AppConfig.bookIndex - 11], (short) 1, 0, _dis);
                    AppConfig.app.setCurrent(AppConfig.app.review);
                    break;
                }
                // -2 moves down and -1 moves up. Each move redraws the buffer before repainting.
                case -2:
                    _dis.selectMenu.moveDown();
                    _dis.redrawScreen();
                    _dis.repaint();
                    break;
                case -1:
                    _dis.selectMenu.moveUp();
                    _dis.redrawScreen();
                    _dis.repaint();
                    break;
                // -7, -22 and -11 leave the list.
                case -7:
                case -22:
                case -11:
                    _dis.closeOverlay();
                    break;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Only up and down repeat when held, so a held delete or select key acts once.
        switch (keyCode) {
            case -2:
            case -1:
                keyPressed(keyCode);
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        final ReadCanvas _dis = this;

        AppConfig.app.pointerManager.dragged(x, y);
        // Drag gestures 23, 21, 24 and 22 become key codes -1, -2, -3 and -4. keyPressed has no
        // case for -3 or -4, so those drags do nothing here.
        switch (AppConfig.app.pointerManager.getGesture()) {
            case 23:
                _dis.keyPressed(-1);
                break;
            case 21:
                _dis.keyPressed(-2);
                break;
            case 24:
                _dis.keyPressed(-3);
                break;
            case 22:
                _dis.keyPressed(-4);
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        AppConfig.app.pointerManager.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        final ReadCanvas _dis = this;

        // While pointerManager is consumed, the release is dropped before released is called.
        if (AppConfig.app.pointerManager.isConsumed())
            return;

        AppConfig.app.pointerManager.released(x, y);

        switch (AppConfig.app.pointerManager.getGesture()) {
            // Tap: indexAt gives -1 outside the entries, and then nothing happens. Tapping the
            // selected entry opens it as -5 does, and tapping another entry only redraws and
            // repaints.
            case 20:
                int current = _dis.selectMenu.getSelectedIndex(),
                i;
                if ((i = _dis.selectMenu.indexAt(x, y)) != -1) {
                    if (i == current) {
                        _dis.keyPressed(-5);
                    } else {
                        _dis.redrawScreen();
                        _dis.repaint();
                    }
                }
                break;
            // Gesture 31 deletes as -6 does, 33 leaves as -7 does, and 32 opens as -5 does.
            case 31:
                _dis.keyPressed(-6);
                break;
            case 33:
                _dis.keyPressed(-7);
                break;
            case 32:
                _dis.keyPressed(-5);
                break;
        }
    }

    /**
     * The menu fills the screen width and the height between header and footer. Example: height
     * 320, header 40 and footer 30 give 250.
     */
    private void layoutSelectMenu() {
        short mw = (short) AppConfig.screenWidth,
                ml = (short) (AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight));

        selectMenu.setBackColor(AppConfig.colorWarm);
        selectMenu.setBorderColor(AppConfig.colorTint);

        selectMenu.initLayout(this, (short) 0, (short) AppConfig.headerHeight, mw, ml,
                true, false);
    }

    /**
     * Each row holds a 1-based number from the decoded first value (decoded[0] - 10, so 12 gives
     * 2) and the raw stored id. The item texts are a fixed pair of byte arrays.
     */
    private void updatePageList() {

        final ReadCanvas _dis = this;
        final int count = _dis.userPage.size();
        final int[][] rows = new int[count][2];

        for (int i = 0; i < count; i++) {
            final int[] decoded = ByteUtil.splitCode(AppConfig.app.userpage.getValues()[i]);
            rows[i][0] = decoded[0] - 11 + 1;
            rows[i][1] = _dis.userPage.getValues()[i];
        }
        _dis.selectMenu.setItemIds(rows);

        _dis.selectMenu.setItems(
                new byte[][]{
                        new byte[0],
                        new byte[]{-52, -33}
                });
    }

    /**
     * Redraws the whole screen into the shared back buffer mainMenu.buffer, which paint copies. Call
     * it before repaint after any change.
     */
    private void redrawScreen() {
        Graphics g = AppConfig.app.mainMenu.buffer.getGraphics();
        AppConfig.app.mainMenu.drawBackground(g, false);
        AppConfig.app.headerfooter.drawTitle(g, 15);
        AppConfig.app.headerfooter.drawLabels(g, (byte) 16, (byte) 5, (byte) 3);
        this.selectMenu.paint(g);
    }

    /**
     * Clears the shared menu's item bytes and stops its scrolling before handing the display back
     * to returnScreen.
     */
    private void closeOverlay() {
        this.selectMenu.cancelScrollTask();
        this.selectMenu.setItemBytes(null);
        AppConfig.app.setCurrent(this.returnScreen);
    }

    /**
     * mode 1 makes the panel dismissable by the soft keys. The panel is created fresh with this
     * canvas as its host.
     */
    private void showMessage() {
        final int i = 1;
        byte[] data = new byte[]{18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36, -33, 68, 22, 1, -54, -33, 9, 1, 19, 31, -33, 21, 31, -33, 2, 1, 68, 11, -51};
        final ReadCanvas _dis = this;
        _dis.framedPanel = new FramedPanel();
        _dis.msgShown = true;
        _dis.mode = (byte) i;
        _dis.framedPanel.setContent(this, (byte) 13, data, (byte) 2, (byte) i, 0);
    }
}
