/*
 * Shows a five-line menu through the app-wide SelectMenu and opens a reader for the chosen line,
 * with the mode set by setMode deciding title, labels and what a selection does. setMode marks the
 * canvas for a rebuild. The next paint draws background, title and labels into the main menu's
 * off-screen buffer, loads the items and repaints; later paints copy that buffer and draw the menu
 * on top. Keys are ignored until the rebuild is done. Pointer events go through the shared
 * PointerManager, whose gestures become the key codes keyPressed handles.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PageCanvas
        extends Canvas {

    private SelectMenu      options;  // گزینه انتخابی
    /**
     * True until the first paint after construction or setMode has rebuilt the menu.
     */
    private boolean         firstPaint      = true; // مقدار اولیه صفحه
    private byte            mode;  // شماره صفحه
    /**
     * Set while a rebuild runs; a paint that finds it already true only draws the loading spinner
     * and returns.
     */
    private boolean         loadingShown    = false;

    public PageCanvas() {
        setFullScreenMode(true);

        // The app-wide menu instance, configured afresh on every rebuild, so items and checks it
        // held before are replaced.
        options = AppConfig.app.selectOption;
    }

    // ترسیم کادر - متن
    public final void paint(Graphics g) {
        // صفحه اولیه
        if (firstPaint) {
            PageCanvas canvas = this;

            if (loadingShown) {
                AppConfig.app.loading.drawLoading(g);

                return;
            }
            else {
                canvas.loadingShown = true;
                AppConfig.app.loading.restart(canvas, 2); // show loading
            }

            AppConfig.app.loading.advance();

            // صفحه پشتی
            Graphics bgGraphics = AppConfig.app.mainMenu.buffer.getGraphics();
            // The background goes into the main menu's own buffer, which the normal paint branch
            // copies to the screen; this overwrites what that buffer held.
            AppConfig.app.mainMenu.drawBackground(bgGraphics, false);

            // Mode 3 gives panel 2, mode 15 panel 3, mode 8 panel 1, and any other mode, such as
            // 4, panel 0.
            int panelId = canvas.mode == 3
                    ? 2 : (canvas.mode == 15
                    ? 3 : (canvas.mode == 8
                    ? 1 : 0));
            AppConfig.app.headerfooter.drawTitle(bgGraphics, panelId);

            // نمایش نوار کمکی
            if (canvas.mode == 3) {
                AppConfig.app.headerfooter.drawLabels(bgGraphics, (byte) 14,
                        (byte) 5, (byte) 3);
            } else {
                AppConfig.app.headerfooter.drawLabels(bgGraphics, (byte) 5, (byte) 0,
                        (byte) 3);
            }

            byte[][] items;
            // Only mode 3 shows checkable items; there KEY_OK toggles a check instead of opening a
            // reader.
            boolean isChoice = canvas.mode == 3;
            canvas.options.setBackColor(AppConfig.colorWarm);
            canvas.options.setBorderColor(AppConfig.colorTint);

            // There must be exactly five items. The check in keyPressed reads itemSelected[0..4],
            // and the selected index also indexes itemIds, pageCounts and lastPages.
            items = new byte[][]{
                    new byte[]{12, 15, 1, 19, 113, -33, 5, 27, 76, 33, 53, -33, 0, 19, 22, 66, 1, 117, 109},
                    new byte[]{21, 25, 1, 15, 101, -33, 8, 1, 21, 86, -33, 54, 46},
                    new byte[]{0, 15, 6, 95, 6, 1, 117, 1, 4, -33, 8, 11, 32, 11, -33, -74},
                    new byte[]{0, 15, 6, 95, 6, 1, 117, 1, 4, -33, 8, 11, 32, 11, -33, -73},
                    new byte[]{0, 15, 6, 95, 6, 1, 117, 1, 4, -33, 8, 11, 32, 11, -33, -72}};

            canvas.options.initGrid(canvas, items.length, false, true, isChoice);
            canvas.options.setItemBytes(items);

            if (isChoice) {
                // Checks come back from AppConfig.itemSelected, so choices made on an earlier
                // visit to mode 3 reappear.
                canvas.options.setChecked(AppConfig.itemSelected);
            }

            // Clearing both flags and repainting makes the next paint take the normal branch
            // below.
            canvas.loadingShown = false;
            canvas.firstPaint = false;
            canvas.repaint();

            return;
        }

        // پراکنده-کردن نام گزینه انتخابی
        if (options.isChanged()) {
            // When only the selection changed, just the selection is drawn, without copying the
            // background again.
            options.paintSelection(g);
        } // ترسیم کادر-متن
        else {
            // نمایش صفحه پس زمینه
            g.drawImage(AppConfig.app.mainMenu.buffer, 0, 0, 0);

            // ترسیم گزینه انتخاب
            options.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys are dropped until the first paint has loaded this mode's items into the menu.
        if (firstPaint) {
            return;
        }

        final int KEY_UP = -1;
        final int KEY_DOWN = -2;
        final int KEY_OK = -5;
        final int KEY_BACK = -6;
        final int KEY_EXIT = -7;

        final int KEY_OK_ALT = -21;
        final int KEY_BACK_ALT = -11;
        final int KEY_EXIT_ALT = -22;

        if (keyCode == KEY_UP) {
            PageCanvas thisCanvas = this;
            thisCanvas.options.moveUp();
            thisCanvas.repaint();
        } // حرکت گزینه انتخاب به سمت پایین
        else {
            if (keyCode == KEY_DOWN) {
                PageCanvas thisCanvas = this;
                thisCanvas.options.moveDown();
                thisCanvas.repaint();
            } // انتخاب یک مرحله برای منوی بعدی
            else {
                // In mode 3 only KEY_OK toggles; KEY_BACK and KEY_OK_ALT reach the switch below,
                // where mode 3 opens a reader for the checked items.
                if (keyCode == KEY_OK ||
                        keyCode == KEY_BACK ||
                        keyCode == KEY_OK_ALT) {
                    // انتخاب گزینه اصلی ویا فرعی
                    if (mode == 3 && keyCode == KEY_OK) {
                        options.toggleChecked();

                        // Checks are copied to AppConfig after each toggle, and the scroll task is
                        // cancelled before the repaint.
                        AppConfig.itemSelected = options.getChecked();
                        options.cancelScrollTask();
                        repaint();
                    } // انتخاب گزینه دیگر
                    else {
                        PageCanvas thisCanvas = this;
                        thisCanvas.options.cancelScrollTask();

                        byte itemIndex = (byte) thisCanvas.options.getSelectedIndex();
                        // bookIndex is set for every mode, including modes that have no case
                        // below.
                        AppConfig.bookIndex = AppConfig.itemIds[itemIndex];

                        switch (thisCanvas.mode) {
                            default:
                                break;

                            case 3:
                                AppConfig.itemSelected = thisCanvas.options.getChecked();
                                // With nothing checked nothing opens and the menu stays shown;
                                // otherwise a ReaderCanvas3 starts at page 1 with the selected
                                // line's page count.
                                if (!AppConfig.itemSelected[0] &&
                                        !AppConfig.itemSelected[1] &&
                                        !AppConfig.itemSelected[2] &&
                                        !AppConfig.itemSelected[3] &&
                                        !AppConfig.itemSelected[4]) {
                                    break;
                                }

                                ReaderCanvas3 cv = new ReaderCanvas3(AppConfig.app);
                                cv.setTargetPage((short) 1, AppConfig.pageCounts[itemIndex]);
                                AppConfig.app.setCurrent(cv);
                                break;

                            case 4:
                                // Mode 4 uses the selected line only through the bookIndex set
                                // above.
                                AppConfig.app.category.open(AppConfig.app.mainMenu);
                                AppConfig.app.setCurrent(AppConfig.app.category);
                                break;

                            case 8:
                                // Mode 8 goes through openWithHighlight starting from the line's
                                // entry in lastPages, while mode 15 calls openReader without it.
                                AppConfig.app.review.openWithHighlight(AppConfig.lastPages[itemIndex],
                                        AppConfig.pageCounts[itemIndex], (short) 1, AppConfig.app.mainMenu);
                                AppConfig.app.setCurrent(AppConfig.app.review);
                                break;

                            case 15:
                                AppConfig.app.review.openReader(AppConfig.pageCounts[itemIndex],
                                        (short) 1, AppConfig.app.mainMenu);
                                AppConfig.app.setCurrent(AppConfig.app.review);
                                break;
                        }
                    }
                } // برگشت به صفحه قبل
                else {
                    // Exit keys cancel the scroll task, as the select paths do, before returning
                    // to the main menu.
                    if (keyCode == KEY_EXIT ||
                            keyCode == KEY_EXIT_ALT ||
                            keyCode == KEY_BACK_ALT) {
                        PageCanvas thisCanvas = this;
                        thisCanvas.options.cancelScrollTask();
                        AppConfig.app.setCurrent(AppConfig.app.mainMenu);
                    }
                }
            }
        }
    }

    /**
     * Held keys repeat the press, so holding up or down keeps moving, and holding OK in mode 3
     * keeps toggling the same check.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        AppConfig.app.pointerManager.pressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        // A press the pointer manager already consumed ends here, before released is reported.
        if (AppConfig.app.pointerManager.isConsumed()) {
            return;
        }

        AppConfig.app.pointerManager.released(x, y);
        final int KEY_OK = -5;
        final int KEY_BACK = -6;
        final int KEY_EXIT = -7;

        switch (AppConfig.app.pointerManager.getGesture()) {
            default:
                break;

            // Gesture 20: a tap on the already selected item acts as OK, a tap on another item
            // only repaints, and a tap outside all items (index -1) is ignored; the selection is
            // read before indexAt is called.
            case 20: {
                short selIdx = options.getSelectedIndex();
                int gridIdx = options.indexAt(x, y);
                if (gridIdx != -1) {
                    if (gridIdx == selIdx) {
                        keyPressed(KEY_OK);
                    } else {
                        repaint();
                    }
                }

                break;
            }
            // Gestures 33, 31 and 32 are treated as the exit, back and OK keys.
            case 33: {
                keyPressed(KEY_EXIT);

                return;
            }
            case 31:
                keyPressed(KEY_BACK);

                return;
            case 32:
                keyPressed(KEY_OK);

                return;
        }
    }

    protected final void pointerDragged(int x, int y) {
        AppConfig.app.pointerManager.dragged(x, y);
        final int KEY_UP = -1;
        final int KEY_DOWN = -2;
        final int KEY_LEFT = -3;
        final int KEY_RIGHT = -4;

        // Gestures 21 and 23 map to down and up; 22 and 24 send KEY_RIGHT and KEY_LEFT, which
        // keyPressed does not handle, so they have no effect here.
        byte gesture = AppConfig.app.pointerManager.getGesture();
        switch (gesture) {
            case 21:
                keyPressed(KEY_DOWN);

                return;
            case 22:
                keyPressed(KEY_RIGHT);

                return;
            case 23:
                keyPressed(KEY_UP);
                break;
            case 24:
                keyPressed(KEY_LEFT);

                return;
            default:
                return;
        }
    }

    // تنظیم نوع صفحه
    public final void setMode(byte mode_) {
        // Takes effect at the next paint, which rebuilds title, labels and items for the new mode.
        this.mode = mode_;
        this.firstPaint = true;
    }
}
