/*
 * Shows a searchable list of entries for the current book on a full-screen canvas, with a search
 * field in the header. Characters come from the hardware keypad, a touch keypad or pointer
 * gestures and update inputText and inputBytes; filterPages then narrows the list that loadPage
 * fetched, using TextMatcher. Choosing an entry either opens another screen or loads a nested
 * list, after pushing a StateSaver onto history so goBack can rebuild the query, page and
 * selection. Everything is drawn into the shared app.mainMenu.buffer image, which paint copies to
 * the screen. open must run before the canvas is shown, because the first paint with isLoading set
 * does the loading.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas extends Canvas {
    /**
     * Compared with keypad.getInputMode to pick the mode text drawn in the header.
     */
    private static final byte CH_MODE_EN = 0;
    private static final byte CH_MODE_NUM = 1;
    private static final byte CH_MODE_FA = 2;
    /**
     * Size of history; historyIndex is -1 when history is empty and otherwise points at the newest
     * saved state.
     */
    private static final short HISTORY_SIZE = 10;
    /**
     * Column indexes into a pageData row; column 2 decides what choosing the entry does.
     */
    private static final byte INDEX_PAGE_CODE = 0;
    private static final byte INDEX_MOTALEB = 1;

    private Canvas parentCanvas;

    private PersianShaper lineWrapper;

    private PageLoader pageList;

    private TextMatcher searchEngine;

    private SelectMenu optionMenu;

    private NumKeypad keypad;

    private VirtualKeypad virtualKeypad;

    private JameolAhkam app;

    private Font font;
    private PageTextRenderer titleFont;

    /**
     * Replaced by the header image's height in buildHeader.
     */
    private short headerHeight = 25;
    private short iconX = 4;
    private short iconY;
    private short cursorX;
    private short cursorY;

    private Image headerBuffer = null;
    private Image cursorImage = null;

    private boolean isLoading = true;
    private boolean busy = false;
    private boolean needsRepaint = true;
    private boolean showVirtualKeypad = false;
    private boolean restoring = false;
    private boolean inMenu = false;

    /**
     * Width of the search field: the screen width less the label width and 4 pixels. It is also
     * the touch area that toggles the virtual keypad.
     */
    private short inputWidth;

    private StringBuffer inputText;
    /**
     * One byte per inputText character, its low 8 bits, rebuilt by toBytes after each edit.
     */
    private byte[] inputBytes;
    private int inputByteCount = 0;
    /**
     * Kept equal to the text length: each insert and delete moves it by one, clearInput sets it to
     * zero and goBack sets it to the restored length.
     */
    private int caretPos = 0;
    /**
     * Index of the first input byte drawn; layoutInput sets it when the text is wider than the
     * field.
     */
    private int scrollOffset = 0;

    /**
     * pageData rows and pageItems labels are parallel arrays; filterPages keeps them aligned.
     */
    private short[][] pageData = null;
    private byte[][] pageItems = null;

    private byte[] actionTypes; // 0 = search from this entry, 1 = add to user pages

    private StateSaver[] history;
    private short historyIndex;
    private int pageIndex;
    private short selectedIndex;

    public ReaderCanvas(JameolAhkam display) {
        app = display;
        titleFont = app.titrFont;
        optionMenu = app.selectOption;
        virtualKeypad = app.virtualKeypad;
        keypad = app.numKeypad;
        setFullScreenMode(true);
    }

    /**
     * Only resets state; the loading itself happens in the next paint because isLoading is set
     * here.
     */
    public final void open(Canvas parent) {
        parentCanvas = parent;
        restoring = false;

        keypad.attach(this, (byte) 4);
        pageIndex = 0;
        iconX = 4;
        isLoading = true;
        busy = false;
        showVirtualKeypad = false;
        needsRepaint = true;
        headerBuffer = null;
        cursorImage = null;
        inputBytes = null;
        historyIndex = -1;
    }

    protected final void sizeChanged(int width, int height) {
        if (app.getCurrentDisplay() != this) {
            return;
        }
        // Reacts only when width and height swap, as on rotation, and not while loading. It then
        // rebuilds the header, the input layout and the list at the new size.
        if (width == AppConfig.screenHeight && height == AppConfig.screenWidth && !isLoading) {
            app.mainMenu.relayout(width, height, this, 2);
            busy = true;

            buildHeader();
            layoutInput();
            app.loading.advance();

            layoutMenu();
            optionMenu.setItemBytes(pageItems);
            renderFrame();
            showVirtualKeypad = false;
            keypad.resumeCursor();

            busy = false;
            repaint();
        }
    }

    protected final void paint(Graphics graphics) {
        if (busy) {
            app.loading.drawLoading(graphics);
            return;
        }
        // First paint after open or after returning from another screen. Without restoring, it
        // creates fresh helpers and loads page 0; with restoring, goBack pops the state saved
        // before leaving. busy is set first, so repaints in the meantime show only the loading
        // screen.
        if (isLoading) {
            busy = true;
            app.loading.restart(this, 3);
            showVirtualKeypad = false;
            app.loading.advance();
            if (!restoring) {
                inputText = new StringBuffer();
                lineWrapper = new PersianShaper();
                pageList = app.loadlist;
                searchEngine = new TextMatcher();

                history = new StateSaver[HISTORY_SIZE];
                app.loading.advance();
                pageIndex = 0;

                historyIndex = -1;
                pageList.preload("/mth.da/mth.cat/" + AppConfig.bookIndex + "/info");
                font = Font.getDefaultFont();
                buildHeader();
                layoutMenu();
                optionMenu.reset();
                loadPage(pageIndex);
                renderFrame();
            } else {
                layoutMenu();
                optionMenu.reset();
                goBack();
                restoring = false;
            }
            keypad.resumeCursor();
            busy = false;
            isLoading = false;
            repaint();
            serviceRepaints();
            return;
        }
        // A changed selection is drawn by the menu alone, without copying the whole buffer.
        if (optionMenu.isChanged()) {
            optionMenu.paintSelection(graphics);
            return;
        }
        if (needsRepaint) {
            graphics.drawImage(app.mainMenu.buffer, 0, 0, 0);
            needsRepaint = false;
        }
        if (inMenu) {
            graphics.drawImage(app.mainMenu.buffer, 0, 0, 0);
            optionMenu.paint(graphics);
            app.headerfooter.drawLabels(graphics, (byte) 5, (byte) 0, (byte) 2);
        }
        // Blinking caret: a line is drawn when it is on; otherwise the 1-pixel column saved in
        // cursorImage paints over it.
        if (keypad.isCursorDue()) {
            if (keypad.isCursorOn()) {
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.setColor(AppConfig.tintF);
                graphics.drawLine(cursorX, cursorY, cursorX, cursorY + (headerHeight - 4));
            } else {
                graphics.drawImage(cursorImage, cursorX, cursorY, 0);
            }
            keypad.setCursorDue(false);
        }
        if (keypad.isPopupShown()) {
            keypad.paintPopup(graphics);
        }
        if (showVirtualKeypad) {
            app.virtualKeypad.paint(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (isLoading) {
            return;
        }
        if (inMenu) {
            if (keyCode == -1) {
                optionMenu.moveUp();
                repaint();
                return;
            }
            if (keyCode == -2) {
                optionMenu.moveDown();
                repaint();
                return;
            }
            // Codes -5, -6 and -21 run the chosen option; any other key falls through and closes
            // the menu.
            if (keyCode == -5 || keyCode == -6 || keyCode == -21) {
                short selected = optionMenu.getSelectedIndex();
                optionMenu.cancelScrollTask();

                inMenu = false;
                switch (actionTypes[selected]) {
                    case 0: // open the search screen from the entry
                        optionMenu.cancelScrollTask();
                        selected = selectedIndex;

                        short pageCode = pageData[selected][INDEX_PAGE_CODE];
                        short moteb = pageData[selected][INDEX_MOTALEB];
                        // The target parent is column 1 minus one; for example, column 1 = 4 gives
                        // 3.
                        short parent = moteb;
                        parent -= 1;

                        // On returning here, these flags make the next paint take its restoring
                        // branch, which calls goBack and pops the state saved below.
                        restoring = true;
                        isLoading = true;
                        historyIndex++;
                        history[historyIndex] = new StateSaver(this);
                        history[historyIndex].saveState();

                        ReaderCanvas3 view = new ReaderCanvas3(app);
                        view.setTargetPage(pageCode, parent);
                        app.setCurrent(view);
                        break;

                    case 1: // add the entry to the user pages
                        // Uses the selectedIndex saved when the menu opened, because optionMenu
                        // now holds only the options.
                        app.userpage.add(pageData[selectedIndex][INDEX_PAGE_CODE]);
                        inMenu = false;
                        optionMenu.cancelScrollTask();
                        refreshOptions();
                        keypad.resumeCursor();
                        needsRepaint = true;
                        repaint();
                        renderFrame();
                        return;
                    default:
                        break;
                }
                return;
            }
            // any other key closes the menu
            inMenu = false;
            optionMenu.cancelScrollTask();
            refreshOptions();
            renderFrame();
            keypad.resumeCursor();
            needsRepaint = true;
            repaint();
            return;
        }

        switch (keyCode) {
            // The keypad may change the input mode, so the header with its mode text is redrawn.
            case KEY_POUND: // '#'
                keypad.handleKey(keyCode);
                drawHeader();
                repaint();
                return;
            default:
                keypad.handleKey(keyCode);
                return;
            case -8:
                deleteChar();
                repaint();
                return;
            case -11:
            case -22:
                goBack();
                return;
            case -21:
            case -6:
                // Needs a non-empty list and no menu or keypad popup already showing.
                if (pageItems == null || pageItems.length <= 0 || inMenu || keypad.isPopupShown()) {
                    return;
                }
                inMenu = true;
                showVirtualKeypad = false;
                needsRepaint = true;
                keypad.pauseCursor();

                optionMenu.cancelScrollTask();
                selectedIndex = optionMenu.getSelectedIndex(); // save selected index

                // Labels for the two actions, indexed by action type.
                byte[][] optionLabels = new byte[][] {
                    {
                        8, 66, 6, 47, 27
                    },
                    {
                        0, 76, 1, 18, 113, -33, 2, 113, -33, 18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36
                    }
                };

                byte[][] options;
                int optionCount = 1;
                // Entries with a positive column 2 get two options, the add action first. Example:
                // column 2 = 3 gives actionTypes {1, 0}, otherwise {0}. The search action is always
                // last.
                if (pageData[selectedIndex][2] > 0) {
                    optionCount = 2;
                    actionTypes = new byte[2];
                    actionTypes[0] = 1;
                } else {
                    actionTypes = new byte[1];
                }
                actionTypes[optionCount - 1] = 0;
                options = new byte[optionCount][];
                for (int i = 0; i < optionCount; i++) {
                    options[i] = optionLabels[actionTypes[i]];
                }

                optionMenu.setBackColor(AppConfig.colorWarm);
                optionMenu.setBorderColor(AppConfig.colorTint);
                optionMenu.initGrid(this, options.length, false, true, false);
                optionMenu.setItemBytes(options);
                repaint();
                return;

            case -5:
                if (pageItems == null || pageItems.length <= 0) {
                    return;
                }
                optionMenu.cancelScrollTask();
                short selected = optionMenu.getSelectedIndex();
                short pageCode = pageData[selected][INDEX_PAGE_CODE];
                // Requires AppConfig.bookIndex of at least 11, or the index into pageCounts is
                // negative.
                short linkedPage = AppConfig.pageCounts[AppConfig.bookIndex - 11];
                // The state is pushed before either branch, so goBack can return here from the
                // other screen or from the nested list.
                historyIndex++;
                history[historyIndex] = new StateSaver(this);
                history[historyIndex].saveState();
                if (pageData[selected][2] > 0) {
                    keypad.pauseCursor();
                    keypad.stop();
                    restoring = true;
                    isLoading = true;
                    app.review.openWithHighlight(pageCode, linkedPage, (short) 1, this);
                    app.setCurrent(app.review);
                    return;
                }
                clearInput();
                optionMenu.reset();
                // Otherwise column 2 holds the nested page as zero or a negative number; for
                // example, -5 loads page 5 with an empty query.
                pageIndex = (short) -pageData[selected][2];
                loadPage(pageIndex);
                renderFrame();
                repaint();
                return;

            case -1:
                optionMenu.moveUp();
                drawMenuArea();
                repaint();
                return;

            case -2:
                optionMenu.moveDown();
                drawMenuArea();
                repaint();
                return;

            case -7:
                goBack();
                return;
        }
    }

    /**
     * Rebuilds the list after the menu has used optionMenu, and puts back the selection saved when
     * the menu opened.
     */
    private void refreshOptions() {
        layoutMenu();
        optionMenu.setItemBytes(pageItems);
        optionMenu.setSelected(selectedIndex);
    }

    /**
     * Only codes -8, -2 and -1 repeat; the caret stops blinking until keyReleased resumes it.
     */
    protected final void keyRepeated(int keyCode) {
        keypad.setCursorDue(true);
        keypad.setCursorDue(true);
        keypad.pauseCursor();
        switch (keyCode) {
            case -8:
            case -2:
            case -1:
                keyPressed(keyCode);
                return;
        }
    }

    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -8:
            case -2:
            case -1:
                keypad.resumeCursor();
                return;
        }
    }

    /**
     * A press inside the search field toggles the touch keypad.
     */
    protected final void pointerPressed(int i, int j) {
        app.pointerManager.pressed(i, j);
        if (i > 0 && j > 0 && i < inputWidth && j < headerHeight) {
            optionMenu.cancelScrollTask();
            showVirtualKeypad = !showVirtualKeypad;
            virtualKeypad.show((byte) 3, this, false);
            needsRepaint = true;
            repaint();
        }
    }

    protected final void pointerReleased(int i, int j) {
        if (app.pointerManager.isConsumed()) {
            return;
        }
        app.pointerManager.released(i, j);
        if (showVirtualKeypad) {
            short keyCode = virtualKeypad.keyAt(i, j);
            // code 300 passes the touch on to the list and soft keys
            if (keyCode != 300) {
                // 301 and 302 are ignored along with the codes listed below; the key code is
                // narrowed to a byte before use.
                if (keyCode != 301 && keyCode != 302) {
                    byte key = (byte) keyCode;
                    switch (key) {
                        default:
                            keypad.pauseCursor();
                            optionMenu.cancelScrollTask();
                            insertChar(key, true);
                            repaint();
                            return;

                        case -32:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            return;

                        case -8:
                            keypad.pauseCursor();
                            deleteChar();
                            repaint();
                            return;
                    }
                }
                return;
            }
        }
        // Gestures 31, 32 and 33 replay key codes -6, -5 and -7.
        switch (app.pointerManager.getGesture()) {
            case 31:
                keyPressed(-6);
                return;

            case 32:
                keyPressed(-5);
                return;

            case 33:
                keyPressed(-7);
                return;

            case 20:
                short selected = optionMenu.getSelectedIndex();
                // Tapping the entry that is already selected chooses it; tapping any other entry
                // only redraws.
                int clickedItem = optionMenu.indexAt(i, j);
                if (clickedItem != -1) {
                    if (clickedItem == selected) {
                        keyPressed(-5);
                        return;
                    } else {
                        renderFrame();
                        repaint();
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    protected final void pointerDragged(int i, int j) {
        app.pointerManager.dragged(i, j);
        // Drags map to key codes -4, -3, -2 and -1; -4 and -3 reach the default case of keyPressed
        // and go to the keypad.
        switch (app.pointerManager.getGesture()) {
            case 22:
                keyPressed(-4);
                return;

            case 24:
                keyPressed(-3);
                return;

            case 21:
                keyPressed(-2);
                return;

            case 23:
                keyPressed(-1);
                return;
        }
    }

    /**
     * Replaces app.mainMenu.buffer with a new full-screen image and builds the field background.
     * headerHeight, inputWidth and the cursor position all come from here, so it must run before
     * layoutMenu and layoutInput.
     */
    private void buildHeader() {
        app.mainMenu.buffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);

        Image headerImage;
        if (AppConfig.skinType != 2) {
            headerImage = app.pageCodec.loadImage("/mth.th/mth.cn/mth.tbt");
        } else {
            headerImage = app.pageCodec.loadImage("/mth.th/mth.cn/mth.tbtb");
        }

        int offsetY = headerImage.getHeight();
        headerHeight = (short) offsetY;
        byte[] searchLabel = {
            8, 66, 6, 47, 27
        };

        // The label sits at the right edge and the field takes the rest of the width. Example:
        // screen width 240 and label width 50 give inputWidth 186 and cursorX 183.
        short labelWidth = app.pageCodec.textWidth(searchLabel, 0, searchLabel.length);
        inputWidth = (short) (AppConfig.screenWidth - (labelWidth + 4));
        cursorX = (short) (inputWidth - 3);
        cursorY = 3;

        headerBuffer = Image.createImage(inputWidth, headerHeight);
        Graphics graphics = headerBuffer.getGraphics();
        graphics.setColor(AppConfig.tintE);
        graphics.fillRect(0, 0, inputWidth, headerHeight);

        ByteUtil.tileImage(graphics, headerImage, inputWidth, offsetY, 0, 0);
    }

    /**
     * Redraws the header strip into the buffer: the label at the right, the field background, the
     * keypad icon or mode text, then the query from scrollOffset.
     */
    private void drawHeader() {
        Graphics graphics = app.mainMenu.buffer.getGraphics();
        graphics.setColor(AppConfig.tintD);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.drawRect(0, 0, AppConfig.screenWidth, headerHeight + 2);
        graphics.setColor(AppConfig.tintC);
        graphics.fillRect(0, 0, AppConfig.screenWidth, headerHeight + 2);

        byte[] label = {
            8, 66, 6, 47, 27
        };
        short labelWidth = app.pageCodec.textWidth(label, 0, label.length);

        int headerX = AppConfig.screenWidth - labelWidth;
        int headerY = (AppConfig.headerHeight - app.titrFont.lineHeight) / 2;

        app.titrFont.setGraphics(graphics);
        app.titrFont.setMaxLines(1);
        app.titrFont.setText(label, 0, label.length);
        app.titrFont.setLineWidth(labelWidth);
        app.titrFont.setOrigin(headerX, headerY);
        app.titrFont.draw();

        graphics.drawImage(headerBuffer, 1, 1, 0);

        // Either the keypad icon or the input mode text is drawn at the left of the field.
        // layoutInput reserves room for whichever is shown.
        if (AppConfig.touchEnabled) {
            iconY = (short) ((headerHeight - AppConfig.keypadIcon.getHeight()) / 2);
            graphics.drawImage(AppConfig.keypadIcon, iconX, iconY, 0);
        } else {
            int fontHeight = font.getHeight();
            String mode = "";

            switch (keypad.getInputMode()) {
                case CH_MODE_NUM:
                    mode = "123";
                    break;
                case CH_MODE_EN:
                    mode = "En";
                    break;
                case CH_MODE_FA:
                    mode = "Fa";
                    break;
            }
            graphics.setColor(AppConfig.tintF);
            graphics.drawString(mode, iconX, (headerHeight - fontHeight) / 2, 0);
        }

        if (inputBytes != null && inputBytes.length > 0) {
            titleFont.setGraphics(graphics);
            titleFont.setLineWidth(inputWidth);
            titleFont.setText(inputBytes, scrollOffset, inputByteCount);
            titleFont.setOrigin(0, cursorY - 10);
            titleFont.draw();
        }
        needsRepaint = true;
    }

    /**
     * Full redraw of the buffer: background, header, list and footer labels.
     */
    private void renderFrame() {
        Graphics graphics = app.mainMenu.buffer.getGraphics();
        graphics.setColor(AppConfig.tintB);
        graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        drawHeader();
        // The cursor snapshot is taken only while loading, before any caret is drawn, so it holds
        // the field background under the caret.
        if (isLoading) {
            cursorImage = Image.createImage(app.mainMenu.buffer, cursorX, cursorY, 1, (headerHeight - 4) + 1, 0);
        }
        drawMenuArea();
        graphics = app.mainMenu.buffer.getGraphics();
        app.headerfooter.drawLabels(graphics, (byte) 4, (byte) 5, (byte) 3);
        needsRepaint = true;
        keypad.resumeCursor();
    }

    private void drawMenuArea() {
        Graphics graphics = app.mainMenu.buffer.getGraphics();
        short[] menuBounds = optionMenu.getBounds();
        // The clip stops the fill from erasing the header and footer; afterwards the clip is reset
        // to the whole buffer.
        graphics.clipRect(menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3]);
        graphics.setColor(AppConfig.tintB);
        graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        optionMenu.paint(graphics);
        graphics.setClip(0, 0, app.mainMenu.buffer.getWidth(), app.mainMenu.buffer.getHeight());
        needsRepaint = true;
    }

    /**
     * The list starts 4 pixels below the header and fills down to the footer. Example: screen
     * height 320, header 25 and footer 30 give a list height of 261.
     */
    private void layoutMenu() {
        short x = (short) AppConfig.screenWidth;
        short y = (short) (AppConfig.screenHeight - (headerHeight + 4 + AppConfig.footerHeight));
        optionMenu.setBackColor(AppConfig.colorCool);
        optionMenu.setBorderColor(AppConfig.colorTint);
        optionMenu.initLayout(this, (short) 0, (short) (headerHeight + 4), x, y, true, false);
    }

    /**
     * Loads the full list for the page, then narrows it by the current query.
     */
    private void loadPage(int pageIndex) {
        pageData = null;
        pageItems = null;
        pageItems = pageList.getPageChunks(pageIndex);
        pageData = pageList.getIndex();
        filterPages();
    }

    private void filterPages() {
        // Two passes, so the filtered arrays get their exact size. Example: five items with
        // matches at 1 and 3 give two rows in their first order. No match leaves empty arrays, and
        // an empty query keeps the full list.
        if (inputBytes != null && inputBytes.length > 0) {
            int matchCount = 0;
            boolean[] matches = new boolean[pageItems.length];
            byte[] query = new byte[inputBytes.length];
            System.arraycopy(inputBytes, 0, query, 0, query.length);

            searchEngine.setPattern(query);

            // First pass: count matches
            for (int i = 0; i < pageItems.length; i++) {
                searchEngine.setText(pageItems[i], 0, pageItems[i].length);
                searchEngine.prepare();
                if (searchEngine.search() != -1) {
                    matches[i] = true;
                    matchCount++;
                } else {
                    matches[i] = false;
                }
            }

            // Second pass: build filtered arrays
            byte[][] filteredItems = new byte[matchCount][];
            short[][] filteredData = new short[matchCount][3];
            int writeIndex = 0;
            for (int i = 0; i < pageItems.length; i++) {
                if (matches[i]) {
                    filteredItems[writeIndex] = pageItems[i];
                    // Each source row must have at most three columns to fit the new rows.
                    System.arraycopy(pageData[i], 0, filteredData[writeIndex], 0, pageData[i].length);
                    writeIndex++;
                }
            }
            pageItems = null;
            pageData = null;

            pageItems = filteredItems;
            pageData = filteredData;
            optionMenu.reset();
            optionMenu.setItemBytes(pageItems);
        } else {
            optionMenu.setItemBytes(pageItems);
        }
    }

    /**
     * If states are saved, it restores the newest and rebuilds the list from it; if none are, it
     * drops the loaded data and returns to parentCanvas.
     */
    private void goBack() {
        if (historyIndex >= 0) {
            keypad.pauseCursor();
            optionMenu.cancelScrollTask();
            clearInput();
            history[historyIndex].restoreState();

            // The bytes left in inputBytes after restoreState are kept here, because clearInput
            // then sets inputBytes to null.
            byte[] bytesCopy = inputBytes;
            clearInput();
            if (bytesCopy != null) {
                for (int i = 0; i < bytesCopy.length; i++) {
                    // Each byte becomes a char by sign extension; toBytes casts it back to the
                    // same byte.
                    inputText.append((char) bytesCopy[i]);
                }
                inputBytes = bytesCopy;
                inputByteCount = inputText.length();
                caretPos = inputByteCount;
                layoutInput();
            }

            loadPage(pageIndex);
            optionMenu.setSelected(history[historyIndex].getSavedValue());
            historyIndex--;
            renderFrame();
            repaint();
        } else {
            pageData = null;
            pageItems = null;
            history = null;

            keypad.pauseCursor();
            optionMenu.cancelScrollTask();
            keypad.stop();

            clearInput();
            lineWrapper = null;
            pageList = null;
            searchEngine = null;
            history = null;
            headerBuffer = null;
            cursorImage = null;
            app.setCurrent(parentCanvas);
        }
    }

    /**
     * Reloads the whole page, because a shorter query can match entries that the current filtered
     * list has already dropped.
     */
    private void deleteChar() {
        keypad.setPending(false);
        if (caretPos != 0) {
            inputText.deleteCharAt(caretPos - 1);
            inputBytes = null;
            inputBytes = toBytes();
            layoutInput();
            caretPos--;
            loadPage(pageIndex);
            renderFrame();
        }
        keypad.setLastKey(0);
        keypad.resetTap();
    }

    /**
     * Inserts a character at the caret and filters the list again. A character in the
     * 119..190 range is placed before the trailing run of such characters.
     */
    public final void insertChar(int charCode, boolean isVirtual) {
        int insertPos = caretPos;

        // Stops at 1024 characters, since caretPos equals the text length.
        if (insertPos > 1023) {
            return;
        }

        char insertChar;
        if (isVirtual) {
            insertChar = (char) charCode;
        } else {
            insertChar = keypad.keyToChar(charCode);
        }

        byte bVal = (byte) insertChar;

        int unsignedValue = bVal < 0 ? bVal + 256 : bVal;

        // Byte -32 is never inserted; it only triggers a repaint.
        if (bVal == -32) {
            needsRepaint = true;
            repaint();
            return;
        } else if (unsignedValue > 118 && unsignedValue < 191) {
            // Example: if the query ends in two bytes in 119..190 and the new byte is in that
            // range, insertPos becomes caretPos - 2.
            int lastIndex = (inputBytes == null) ? -1 : inputBytes.length - 1;

            while (lastIndex >= 0) {
                int checkByte = inputBytes[lastIndex] + (inputBytes[lastIndex] < 0 ? 256 : 0);
                if (checkByte > 118 && checkByte < 191) {
                    insertPos--;
                } else {
                    break;
                }
                lastIndex--;
            }
        }

        inputText.insert(insertPos, insertChar);
        inputBytes = null;
        inputBytes = toBytes();
        layoutInput();
        caretPos++;
        // A character put before the trailing run gives a query that need not contain the last
        // one, so the page is filtered again from its whole list.
        if (insertPos < caretPos - 1) {
            loadPage(pageIndex);
        } else {
            // When the character goes at the end, the list already shown is filtered again instead
            // of being reloaded.
            filterPages();
        }
        renderFrame();
    }

    /**
     * Picks scrollOffset and cursorX so that the right end of the query stays visible,
     * right-aligned in the field.
     */
    private void layoutInput() {
        if (inputText != null && inputText.length() > 0) {
            inputByteCount = inputText.length();
            scrollOffset = 0;
            short textWidth = 0;
            short maxWidth = inputWidth;
            int widthLimit;

            if (AppConfig.touchEnabled) {
                // Leaves room for the keypad icon plus 10 pixels, or for the mode text, at the
                // left of the field.
                widthLimit = maxWidth - (AppConfig.keypadIcon.getWidth() + 10);
            } else {
                widthLimit = maxWidth - font.stringWidth(" NUM ");
            }

            lineWrapper.shape(inputBytes, inputByteCount);

            // Walks back from the end until adding byte j-1 goes past widthLimit; drawing then
            // starts at j. If nothing goes past it, scrollOffset stays 0 and textWidth is the
            // width of the whole query.
            for (int j = inputByteCount; j > 0; j--) {
                textWidth = app.pageCodec.textWidth(inputBytes, j - 1, inputByteCount);
                if (textWidth > widthLimit) {
                    textWidth = app.pageCodec.textWidth(inputBytes, j, inputByteCount);
                    scrollOffset = j;
                    break;
                }
            }
            // The caret sits just left of the right-aligned text. Example: inputWidth 186 and
            // textWidth 60 give 123.
            cursorX = (short) (inputWidth - textWidth - 3);
        } else {
            cursorX = (short) (inputWidth - 3);
            inputByteCount = 0;
            scrollOffset = 0;
        }
    }

    /**
     * Keeps only the low 8 bits of each character.
     */
    private byte[] toBytes() {
        int len = inputText.length();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) inputText.charAt(i);
        }
        return bytes;
    }

    private void clearInput() {
        inputText = new StringBuffer();
        inputBytes = null;
        keypad.setLastKey(0);
        caretPos = 0;
        // With no text, the caret goes back to the right edge of the field.
        cursorX = (short) (inputWidth - 3);
        inputByteCount = 0;
    }

    /**
     * Static accessors let code outside an instance read and write pageIndex, optionMenu and
     * inputBytes; the setters return the value they store.
     */
    static int getPageIndex(ReaderCanvas canvas) {
        return canvas.pageIndex;
    }

    static SelectMenu getOptionMenu(ReaderCanvas canvas) {
        return canvas.optionMenu;
    }

    static byte[] getInputBytes(ReaderCanvas canvas) {
        return canvas.inputBytes;
    }

    static int setPageIndex(ReaderCanvas canvas, int pageIndex) {
        canvas.pageIndex = pageIndex;
        return pageIndex;
    }

    static byte[] setInputBytes(ReaderCanvas canvas, byte[] inputBytes) {
        canvas.inputBytes = inputBytes;
        return inputBytes;
    }
}
