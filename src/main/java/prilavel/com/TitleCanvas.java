/*
 * Full-screen chooser on the shared SelectMenu and back buffer mainMenu.buffer. The first paint
 * does all setup: it saves fontFace, creates a fresh buffer with background, header and footer,
 * renders two sample lines into titleImage, and lays out a two-entry menu on the current fontFace.
 * Later paints copy the buffer, place titleImage just above the footer and draw the menu. Pointer
 * gestures are turned into key codes for keyPressed, and each move re-renders titleImage with the
 * new font.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picks one of two entries stored in AppConfig.fontFace. Each move applies at once; exit
 * restores the value seen on first paint.
 */
public final class TitleCanvas extends Canvas {

    private JameolAhkam app;
    private SelectMenu selectMenu;

    /**
     * loading runs the setup on the first paint and is never set again. busy makes paints during
     * setup draw the loading indicator.
     */
    private boolean loading = true,
            busy = false,
            dirty = false;

    private Canvas returnScreen;
    /**
     * Strip showing the two sample lines in the current font.
     */
    private Image titleImage;

    /**
     * fontFace as read on the first paint.
     */
    private byte originalValue;

    public TitleCanvas(JameolAhkam app, Canvas returnScreen) {
        this.setFullScreenMode(true);
        this.app = app;
        this.returnScreen = returnScreen;
        this.selectMenu = this.app.selectOption;
    }

    public final void paint(Graphics g) {
        final TitleCanvas _dis = this;

        if (_dis.loading) {

            if (_dis.busy) {
                _dis.app.loading.drawLoading(g);
                return;
            }

            _dis.busy = true;
            _dis.app.loading.restart(_dis, 3);
            _dis.originalValue = AppConfig.fontFace;
            _dis.app.loading.advance();
            // Replaces the shared back buffer mainMenu.buffer, which other canvases also draw into,
            // with a new screen-sized image.
            _dis.app.mainMenu.buffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);

            final Graphics g2 = _dis.app.mainMenu.buffer.getGraphics();
            _dis.app.mainMenu.drawBackground(g2, false);
            _dis.app.headerfooter.drawTitle(g2, 14);
            _dis.app.headerfooter.drawLabels(g2, (byte) 5, (byte) 0, (byte) 3);

            // Example: line heights 20 and 24 give 44, or 39 on skinType 0.
            int titleHeight = _dis.app.nFont.lineHeight + _dis.app.titrFont.lineHeight;
            if (AppConfig.skinType == 0)
                titleHeight -= 5;
            _dis.titleImage = Image.createImage(AppConfig.screenWidth, titleHeight);
            _dis.drawTitles();

            _dis.selectMenu.setBackColor(AppConfig.colorWarm);
            _dis.selectMenu.setBorderColor(AppConfig.colorTint);

            byte[][] itemBytes = new byte[][]{
                    new byte[]{21, 33, 6, 13, 0}, new byte[]{2, 11, 12}
            };

            // Example: screen width 240 on skinType 1 gives menuWidth 186, centred at x 27, with
            // menuHeight 100.
            short menuHeight = 100,
                    menuWidth;

            if (AppConfig.skinType == 2) {
                menuHeight = 140;
            }

            // skinType 0 uses the full width less a margin on each side. Example: width 240 with
            // margin 8 gives 224.
            menuWidth = AppConfig.skinType != 0
                    ? (short) (AppConfig.screenWidth * 7 / 9)
                    : (short) (AppConfig.screenWidth - (AppConfig.margin << 1));

            _dis.selectMenu.initLayout(_dis, (short) ((AppConfig.screenWidth - menuWidth) / 2),
                    (short) (AppConfig.headerHeight + 10), menuWidth, menuHeight, false, true);

            // The items are set before the selection, so the highlighted entry is the current
            // fontFace.
            _dis.selectMenu.reset();
            _dis.selectMenu.setItemBytes(itemBytes);

            _dis.selectMenu.setSelected(AppConfig.fontFace);

            _dis.busy = false;
            _dis.loading = false;
            // repaint and serviceRepaints after clearing loading paint the finished screen at
            // once.
            _dis.repaint();
            _dis.serviceRepaints();
            return;
        }

        if (_dis.selectMenu.isChanged()) {
            _dis.selectMenu.paintSelection(g);
            return;
        }

        g.drawImage(_dis.app.mainMenu.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Puts titleImage directly above the footer, at screenHeight - footerHeight - its height.
        g.drawImage(_dis.titleImage, 0,
                AppConfig.screenHeight - (AppConfig.footerHeight + _dis.titleImage.getHeight()), Graphics.TOP | Graphics.LEFT);
        _dis.selectMenu.paint(g);
    }

    private void drawTitles() {
        Graphics g = this.titleImage.getGraphics();

        final int titleHeight = this.titleImage.getHeight();
        // Copies the buffer slice behind the strip first, so the text sits on the same background.
        // Example: height 320, footer 30 and strip 39 draw the buffer at y -251.
        g.drawImage(app.mainMenu.buffer, 0, -(AppConfig.screenHeight - AppConfig.footerHeight - titleHeight), Graphics.LEFT | Graphics.TOP);

        byte[] ta = new byte[]{24, 22, 27, 24, 113, -33, -48};
        // Both lines are limited to one line of the screen width less both margins.
        this.app.titrFont.setLineWidth(AppConfig.screenWidth - (AppConfig.margin << 1));
        this.app.titrFont.setMaxLines(1);
        this.app.titrFont.setText(ta, 0, ta.length);
        this.app.titrFont.layout();
        this.app.titrFont.setGraphics(g);
        // The indent of margin matches the width reduced by margin on each side.
        this.app.titrFont.setOrigin(AppConfig.margin, 0);
        this.app.titrFont.draw();

        ta = new byte[]{2, 113, -33, 24, 1, 20, -33, 9, 11, 0, 26, 24, 11, -33, 2, 58, 69, 25, 11, 28, -33, 26, -33, 21, 114, 13, 2, 1, 23};
        this.app.nFont.setLineWidth(AppConfig.screenWidth - (AppConfig.margin << 1));
        this.app.nFont.setMaxLines(1);
        this.app.nFont.setText(ta, 0, ta.length);
        this.app.nFont.layout();
        // The second line is placed at titrFont.lineHeight - 10 inside titleImage.
        this.app.nFont.setOrigin(AppConfig.margin, this.app.titrFont.lineHeight - 10);
        this.app.nFont.paint(g);
        this.app.nFont.finishPaint();
    }

    /**
     * -1 and -2 move and apply at once: fontFace is updated, nFont text reloaded from
     * AppConfig.fontSizeIndex, and titles redrawn. -5, -6 and -21 keep the choice; -7 and -22 restore
     * originalValue. Both kinds return to returnScreen, and all other keys are ignored.
     */
    protected final void keyPressed(int keyCode) {

        final TitleCanvas _dis = this;

        if (_dis.loading)
            return;

        if (keyCode == -1) {
            _dis.selectMenu.moveUp();

            AppConfig.fontFace = (byte) _dis.selectMenu.getSelectedIndex();

            // The font is reset before its size is reapplied, so its text reloads with the new
            // fontFace.
            _dis.app.nFont.reset();
            _dis.app.nFont.setFontSize(AppConfig.fontSizeIndex);

            _dis.drawTitles();
            _dis.repaint();
        } else {
            if (keyCode == -2) {
                _dis.selectMenu.moveDown();

                AppConfig.fontFace = (byte) _dis.selectMenu.getSelectedIndex();

                _dis.app.nFont.reset();
                _dis.app.nFont.setFontSize(AppConfig.fontSizeIndex);

                _dis.drawTitles();
                _dis.repaint();
            } else {
                // These keys only stop scrolling. The value already applied is kept.
                if (keyCode == -5 || keyCode == -6 || keyCode == -21) {
                    _dis.selectMenu.cancelScrollTask();
                } else {
                    if (keyCode == -7 || keyCode == -22) {
                        _dis.selectMenu.cancelScrollTask();
                        // The font is reloaded only when the value actually changed.
                        if (_dis.originalValue != AppConfig.fontFace) {
                            AppConfig.fontFace = _dis.originalValue;
                            _dis.app.nFont.reset();
                            _dis.app.nFont.setFontSize(AppConfig.fontSizeIndex);
                        }
                    } else {
                        return;
                    }
                }
                _dis.app.setCurrent(_dis.returnScreen);
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Every held key repeats as a fresh press, so holding up or down keeps moving and
        // re-rendering.
        this.keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        this.app.pointerManager.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {

        final TitleCanvas _dis = this;

        // While the pointer manager is consumed, the release is dropped before released is called.
        if (_dis.app.pointerManager.isConsumed())
            return;

        _dis.app.pointerManager.released(x, y);

        int i;

        switch (_dis.app.pointerManager.getGesture()) {
            case 20:
                int current = _dis.selectMenu.getSelectedIndex();
                // A tap outside the entries does nothing. A tap on the selected entry confirms it
                // as -5 does.
                if ((i = _dis.selectMenu.indexAt(x, y)) == -1) {
                    return;
                }
                if (i == current) {
                    _dis.keyPressed(-5);
                } else {
                    // moveUp followed by keyPressed(-2) runs the move-down path, which refreshes
                    // fontFace, the font text and the titles.
                    _dis.selectMenu.moveUp();
                    _dis.keyPressed(-2);
                }
                break;
            // Gesture 31 keeps the choice as -6 does, 33 restores as -7 does, and 32 keeps as -5
            // does.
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

    protected final void pointerDragged(int x, int y) {
        app.pointerManager.dragged(x, y);
        // Drags 23 and 21 move up and down. 24 and 22 send -3 and -4, which keyPressed ignores.
        switch (app.pointerManager.getGesture()) {
            case 23:
                this.keyPressed(-1);
                break;
            case 21:
                this.keyPressed(-2);
                break;
            case 24:
                this.keyPressed(-3);
                break;
            case 22:
                this.keyPressed(-4);
                break;
        }
    }
}
