package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas with a text input bar, a result list, an options menu
 * and an optional virtual keypad overlay.
 */
public final class ReaderCanvas3
    extends Canvas {

    private JameolAhkam midlet;

    /** true until first paint triggers initialization */
    private boolean starting = true;

    /** true while a blocking operation is in progress */
    private boolean busy = false;

    /** true when the overlay screen is shown */
    private boolean waiting = false;
    private boolean keypadShown = false;
    private boolean searching = false;
    private boolean needsRedraw = true;
    private boolean optionMode = false;

    /**
     * Overlay type set by startSession; 0 when no overlay is shown.
     */
    private byte state = 0;

    /** Available action codes for the current option list */
    private byte[] actionCodes;

    /** Cached top bar header image */
    private Image pageImage = null;

    /** Background column under the cursor, used to erase it */
    private Image cursorImage = null;

    /** Width of the input area in the header bar */
    private short areaWidth;

    /** Height of the top header bar */
    private short areaHeight;

    /** StringBuffer holding the current input */
    private StringBuffer inputText;

    /** Byte representation of inputText for rendering */
    private byte[] inputBytes = null;

    /** Number of characters in the current input line */
    private int textLength = 0;

    /** Cursor/insertion index inside inputText */
    private int cursorPos = 0;

    /** Start index of the visible portion when input is wider than the bar */
    private int lineStart = 0;

    /** Vertical position of the header status icon */
    private short iconY;

    /** Horizontal position of the status mode label */
    private short iconX = 4;

    private PersianShaper textLayout;

    /**
     * Read by the search task; set to 1 or 2 by the options menu.
     */
    private byte matchMode = -1;
    /**
     * Shared panel taken from midlet.selectOption. It holds either the result rows or the options
     * menu entries, never both at once, so the result cursor is saved in selectedIndex and
     * selectedOffset and restored by refreshOptions.
     */
    private SelectMenu optionList;
    private byte[][] optionsData = null;
    private short targetPage;
    private short targetRow;
    private byte resultStride;
    private byte resultColumns;

    /**
     * Result rows: column 0 is the volume number from 1, column 1 the item passed to the user page,
     * column 2 is returned by getPageValue.
     */
    private int[][] pageTable = null;
    private FramedPanel overlayView;
    private ProgressBar popup;
    private boolean reviewPending = false;
    private boolean reviewShown = false;

    /** Option-list cursor index saved before the review screen or options menu opens */
    private short selectedIndex;

    /** Option-list top offset saved before the review screen or options menu opens */
    private short selectedOffset;
    private PageTextRenderer titleFont;
    private VirtualKeypad virtualKeypad;
    private NumKeypad numKeypad;
    private Timer timer;
    private SearchIndexTask delayedTask;
    private TextMatcher resultSet;
    private int lastOffset;
    private Font font;

    /** Pixel x of the text cursor line */
    private short cursorX;

    /** Pixel y of the text cursor line */
    private short cursorY;

    public ReaderCanvas3(JameolAhkam midlet) {
        this.midlet = midlet;
        titleFont = this.midlet.titrFont;
        virtualKeypad = this.midlet.virtualKeypad;
        numKeypad = this.midlet.numKeypad;
        this.setFullScreenMode(true);
    }

    /**
     * Stores the target page and row and attaches the keypad to this canvas.
     */
    public final void setTargetPage(short page, short row) {
        targetPage = page;
        targetRow = row;
        numKeypad.attach(this, (byte) 3);
    }

    /**
     * Relayout when the screen is rotated / resized to a new orientation.
     */
    protected final void sizeChanged(int newW, int newH) {
        // Reacts only to a swap of width and height, only while this canvas is showing, and only
        // after the first paint, because optionList, font and textLayout are created there.
        if (midlet.getCurrentDisplay() == this
            && newW == AppConfig.screenHeight
            && newH == AppConfig.screenWidth
            && !starting) {

            midlet.mainMenu.relayout(newW, newH, this, 2);
            // While busy is set, paint shows only the loading screen, so half-built layout is
            // never drawn.
            busy = true;
            buildHeader();
            updateLineLayout();
            midlet.loading.advance();
            layoutOptions();
            // layoutOptions reinitialises the panel, so the row ids must be set again after it.
            optionList.setItemIds(pageTable);
            rebuildScreen();
            keypadShown = false;
            busy = false;
            numKeypad.resumeCursor();
            repaint();
        }
    }

    /**
     * Returns the page value stored in pageTable for the given 1-based page
     * number.
     */
    public final short getPageValue(short pageNum) {
        // Also moves selectedIndex as a side effect. pageNum must be 1..pageTable.length, because
        // 0 gives index -1 and throws.
        selectedIndex = (short) (pageNum - 1);
        return (short) pageTable[selectedIndex][2];
    }

    /**
     * Clears the review-shown flag.
     */
    public final void clearReviewShown() {
        reviewShown = false;
    }

    /**
     * Closes the overlay and returns to the normal state.
     */
    public final void resetPending() {
        waiting = false;
        overlayView = null;
        state = 0;
    }

    protected final void paint(Graphics g) {
        if (busy) {
            midlet.loading.drawLoading(g);
            return;
        }

        // ---- Initial paint: full setup ----
        if (starting) {
            busy = true;
            midlet.loading.restart(this, 3);
            midlet.loading.advance();
            timer = new Timer();
            inputText = new StringBuffer();
            textLayout = new PersianShaper();
            optionList = midlet.selectOption;
            resultSet = new TextMatcher();
            midlet.loading.advance();
            buildHeader();
            midlet.loading.advance();
            layoutOptions();

            // Initial option list entries
            byte[][] initialOptions = new byte[][] {
                new byte[0],
                new byte[]{-52, -33, 72, 95, 55, 113, -33},
                new byte[]{-52, -33, 87, 25, 27, 0, 23, -48, -33}
            };
            optionList.setItems(initialOptions);

            font = Font.getDefaultFont();
            // This is the only rebuildScreen call made while starting is true, so cursorImage is
            // captured here once. Later rebuilds, such as after rotation, reuse that column.
            rebuildScreen();
            numKeypad.resumeCursor();

            if (AppConfig.touchEnabled) {
                virtualKeypad.show((byte) 2, this, false);
            }
            midlet.loading.advance();

            busy = false;
            starting = false;
            repaint();
            serviceRepaints();
            return;
        }

        // ---- Restore from review screen ----
        if (reviewPending) {
            // openReview sets both flags. While reviewShown is still set, paint clears it and
            // draws nothing; the list is restored on a later paint, or at once if clearReviewShown
            // was called first.
            if (reviewShown) {
                reviewShown = false;
                return;
            }
            reviewPending = false;
            refreshOptions();
            optionList.setSelected(selectedIndex);
            rebuildScreen();
            numKeypad.resumeCursor();
        }

        // ---- Only the option-list cursor moved: partial redraw ----
        if (optionList.isChanged()) {
            optionList.paintSelection(g);
            drawCursor(g);
            numKeypad.setCursorDue(false);
            return;
        }

        // ---- Draw the cached background ----
        if (needsRedraw) {
            g.drawImage(midlet.mainMenu.buffer, 0, 0, 0);
            needsRedraw = false;
        }

        // ---- Option list mode: re-stamp background behind option list ----
        if (optionMode) {
            // In menu mode the whole background is stamped every paint so the menu is drawn over a
            // clean copy.
            g.drawImage(midlet.mainMenu.buffer, 0, 0, 0);
            optionList.paint(g);
            midlet.headerfooter.drawLabels(g, (byte) 5, (byte) 0, (byte) 2);
        }

        if (numKeypad.isCursorDue()) {
            drawCursor(g);
            numKeypad.setCursorDue(false);
        }
        if (numKeypad.isPopupShown()) {
            numKeypad.paintPopup(g);
        }
        if (keypadShown) {
            virtualKeypad.paint(g);
        }
        if (waiting) {
            // The overlay is drawn over a fresh background copy, hiding what this paint drew
            // earlier.
            g.drawImage(midlet.mainMenu.buffer, 0, 0, 0);
            overlayView.paint(g);
            midlet.headerfooter.drawLabels(g, (byte) 1, (byte) 0, (byte) 0);
        }
        if (searching && popup != null) {
            popup.paint(g);
            midlet.headerfooter.drawLabels(g, (byte) 2, (byte) 0, (byte) 0);
        }
    }

    /**
     * Handles navigation/action when in option-list mode.
     */
    private void handleCommand(int gameCode) {
        // -1 = up, -2 = down
        if (gameCode == -1) {
            optionList.moveUp();
            repaint();
            return;
        }
        if (gameCode == -2) {
            optionList.moveDown();
            repaint();
            return;
        }

        // -5, -6, -21: select
        if (gameCode == -5 || gameCode == -6 || gameCode == -21) {
            short selectedIdx = this.optionList.getSelectedIndex();
            this.optionList.cancelScrollTask();
            this.optionMode = false;

            // actionCodes[i] is the allOptions index of menu entry i, built when the menu opened,
            // so each case number is a row of allOptions, not a screen position.
            switch (this.actionCodes[selectedIdx]) {
                // --- Open the review screen ---
                case 0: {
                    refreshOptions();
                    openReview();
                    return;
                }

                // --- Add the selected row to the user pages ---
                case 1: {
                    // optionList now indexes menu entries, so the result row comes from
                    // selectedIndex, which was saved when the menu opened. refreshOptions then
                    // puts the result rows back into the panel.
                    AppConfig.bookIndex = AppConfig.itemIds[this.pageTable[this.selectedIndex][0] - 1];
                    midlet.userpage.add(this.pageTable[this.selectedIndex][1]);
                    this.refreshOptions();
                    this.numKeypad.resumeCursor();
                    this.needsRedraw = true;
                    this.repaint();
                    return;
                }

                // --- Schedule the search task with pending action 1 ---
                case 2:
                case 3:
                    // The search task reads matchMode: 1 for codes 2 and 3, 2 for code 4.
                    this.matchMode = 1;
                    scheduleSubmit();
                    return;

                // --- Schedule the search task with pending action 2 ---
                case 4:
                    this.matchMode = 2;
                    scheduleSubmit();
                    return;

                // --- Switch keypad to input mode 2 (shown as "Fa") ---
                case 5:
                    // drawTitleBar redraws the mode label for the new input mode.
                    this.numKeypad.setInputMode((byte) 2);
                    refreshOptions();
                    drawTitleBar();
                    this.numKeypad.resumeCursor();
                    this.repaint();
                    break;

                // --- Switch keypad to input mode 0 (shown as "En") ---
                case 6:
                    this.numKeypad.setInputMode((byte) 0);
                    refreshOptions();
                    drawTitleBar();
                    this.numKeypad.resumeCursor();
                    this.repaint();
                    break;

                // --- Switch keypad to input mode 1 (shown as "123") ---
                case 7:
                    this.numKeypad.setInputMode((byte) 1);
                    refreshOptions();
                    drawTitleBar();
                    this.numKeypad.resumeCursor();
                    this.repaint();
                    break;

                default:
                    return;
            }
            return;
        }

        // Any other key: exit option-list mode
        this.optionMode = false;
        this.optionList.cancelScrollTask();
        refreshOptions();
        this.numKeypad.resumeCursor();
        this.needsRedraw = true;
        this.repaint();
    }

    /**
     * Re-populates the option list from the pre-built pageTable.
     */
    private void refreshOptions() {
        // layoutOptions resets geometry and colours, so the cursor and top index are restored
        // after it and the ids are set last.
        layoutOptions();
        optionList.setCursorIndex(selectedIndex);
        optionList.setTopIndex(selectedOffset);
        optionList.computeCursorOffset();
        optionList.setItemIds(pageTable);
    }

    protected final void keyPressed(int key) {
        if (starting) {
            return;
        }

        // ---- Overlay/wait state key handling ----
        if (waiting) {
            // While an overlay is up, every key is swallowed. State 1 accepts only -6 or -21 to
            // stop the scan, and states 2 and 3 accept -5, -6 or -21 to close the overlay.
            switch (state) {
                case 1:
                    if (key == -6 || key == -21) {
                        // The scan stops after its current page and finishes on its own thread,
                        // so finish never runs twice or while the scan still draws the popup.
                        searching = false;
                    }
                    break;

                // case 2 and 3 share the same clear-and-repaint logic
                case 2:
                case 3:
                    if (key != -6 && key != -21 && key != -5) {
                        return;
                    }
                    overlayView.reset();
                    resetPending();
                    optionList.restoreScrollState();
                    numKeypad.resumeCursor();
                    drawFooter();
                    break;
            }
            return;
        }

        // ---- Option-list mode key handling ----
        if (optionMode) {
            handleCommand(key);
            return;
        }

        // ---- Normal mode key handling ----
        switch (key) {
            // --- Return to main menu ---
            case -22:
            case -11:
            case -7:
                if (!optionMode) {
                    numKeypad.pauseCursor();
                    cancelDelayedTask();
                    numKeypad.stop();
                    optionList.cancelScrollTask();
                    midlet.setCurrent(midlet.mainMenu);
                }
                return;

            // --- Open option list ---
            case -21:
            case -6:
            case -5:
                // The menu does not open while the keypad popup is visible. The result cursor is
                // saved before initGrid replaces the panel contents.
                if (!optionMode && !numKeypad.isPopupShown()) {
                    optionMode = true;
                    keypadShown = false;
                    needsRedraw = true;
                    numKeypad.pauseCursor();
                    optionList.cancelScrollTask();
                    selectedIndex = optionList.getSelectedIndex();
                    selectedOffset = optionList.getTopIndex();

                    // All available menu options, indexed by action code
                    byte[][] allOptions = new byte[][] {
                        {0, 24, 6, 58, 1, 35},
                        {0, 76, 1, 18, 113, -33, 2, 113, -33, 18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36},
                        {8, 66, 6, 47, 27},
                        {8, 66, 6, 47, 27, -33, -57, 26, -58},
                        {8, 66, 6, 47, 27, -33, -57, 32, 1, -58},
                        {72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 18, 1, 12, 15, 31},
                        {72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 0, 24, 107, 110, 33, 66, 31},
                        {72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 87, 11, 10, 30}
                    };
                    // selectedKeys has 8 slots and count reaches at most 7. With results and two
                    // words the codes are 0, 1, 3, 4, 5, 6, 7; with no results and no text they
                    // are only 5, 6, 7.
                    byte count = 0;
                    byte[] selectedKeys = new byte[allOptions.length];

                    // Options that need results
                    if (pageTable != null && pageTable.length > 0) {
                        selectedKeys[0] = 0;
                        count++;
                        selectedKeys[count] = 1;
                        count++;
                    }

                    // Options that need text input
                    if (inputBytes != null && inputBytes.length > 0) {
                        boolean wordSeen = false;
                        boolean gapSeen = false;
                        boolean multipleWords = false;
                        // Flags a second word when a byte other than -33 follows a -33 byte that
                        // itself followed a word. Leading -33 bytes match no branch and are
                        // skipped.
                        for (int i = 0; i < inputBytes.length; i++) {
                            byte codePoint = inputBytes[i];
                            if (!wordSeen && codePoint != -33) {
                                wordSeen = true;
                            } else if (wordSeen && codePoint == -33) {
                                gapSeen = true;
                            } else if (gapSeen && codePoint != -33) {
                                multipleWords = true;
                                break;
                            }
                        }

                        if (multipleWords) {
                            // More than one word in the input
                            selectedKeys[count]     = 3;
                            count++;
                            selectedKeys[count]     = 4;
                            count++;
                        } else {
                            // A single word
                            selectedKeys[count] = 2;
                            count++;
                        }
                    }

                    selectedKeys[count]     = 5;
                    count++;
                    selectedKeys[count]     = 6;
                    count++;
                    selectedKeys[count]     = 7;
                    count++;

                    // Build final options list from selected indices
                    byte[][] finalOptions = new byte[count][];
                    actionCodes = new byte[count];
                    for (int i = 0; i < count; i++) {
                        finalOptions[i] = allOptions[selectedKeys[i]];
                        actionCodes[i] = selectedKeys[i];
                    }
                    optionList.setBackColor(AppConfig.colorWarm);
                    optionList.setBorderColor(AppConfig.colorTint);
                    // Replaces the result rows in the shared panel; refreshOptions restores them
                    // when the menu closes.
                    optionList.initGrid(this, finalOptions.length, false, true, false);
                    optionList.setItemBytes(finalOptions);
                    repaint();
                }
                return;

            // --- Delete the character before the cursor ---
            case -8:
            case KEY_STAR:
                deleteLastChar();
                repaint();
                return;

            // --- Down arrow ---
            case -2:
                // In normal mode the arrows move through the result rows, and redrawOptions stamps
                // them onto the background.
                optionList.moveDown();
                redrawOptions();
                repaint();
                return;

            // --- Up arrow ---
            case -1:
                optionList.moveUp();
                redrawOptions();
                repaint();
                return;

            // --- '#' key: passed to the keypad, then the title bar is redrawn ---
            case KEY_POUND:
                numKeypad.handleKey(key);
                drawTitleBar();
                repaint();
                return;
        }

        // --- Other keys go to the keypad ---
        numKeypad.handleKey(key);
    }

    protected final void keyRepeated(int key) {
        numKeypad.setCursorDue(true);
        numKeypad.setCursorDue(true);
        // The keypad stays paused while a key is held; keyReleased resumes it unless searching or
        // optionMode is set.
        numKeypad.pauseCursor();

        // Forward repeated navigation and delete keys to keyPressed
        switch (key) {
            case -8:
            case -2:
            case -1:
                keyPressed(key);
                break;
        }
    }

    protected final void keyReleased(int key) {
        if (searching || optionMode) {
            return;
        }
        numKeypad.resumeCursor();
    }

    protected final void pointerPressed(int x, int y) {
        midlet.pointerManager.pressed(x, y);

        // Toggle virtual keypad when user taps the input area
        if (x > 0 && x < areaWidth && y > 0 && y < areaHeight) {
            keypadShown = !keypadShown;
            if (keypadShown) {
                virtualKeypad.show((byte) 3, this, false);
            }
            needsRedraw = true;
            repaint();
        }
    }

    protected final void pointerReleased(int x, int y) {
        // A press already consumed by the pointer manager stops here, before release is recorded.
        if (midlet.pointerManager.isConsumed()) {
            return;
        }
        midlet.pointerManager.released(x, y);

        // Handle virtual keypad input; 300 falls through to the gesture handling
        if (keypadShown) {
            short keyChar = virtualKeypad.keyAt(x, y);

            // 300 means no key was hit, so the release falls through to gesture handling; 301 and
            // 302 are consumed with no effect.
            if (keyChar != 300) {
                if (keyChar != 301 && keyChar != 302) {
                    // Only the low byte of the key value is used, both for the checks and for the
                    // inserted character.
                    byte code = (byte) keyChar;
                    switch (code) {
                        case -32:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            return;
                        case -8:
                            deleteLastChar();
                            repaint();
                            return;
                        default:
                            appendChar(code, true);
                            repaint();
                            return;
                    }
                }
                return;
            }
        }

        // Handle pointer gestures on the option list
        switch (midlet.pointerManager.getGesture()) {
            case 20: {
                short prevIdx = optionList.getSelectedIndex();
                int touchedIdx = optionList.indexAt(x, y);
                if (touchedIdx != -1 && !waiting) {
                    if (touchedIdx == prevIdx) {
                        // Second tap on current item → trigger action
                        if (optionMode) {
                            handleCommand(-5);
                        } else {
                            openReview();
                        }
                    } else {
                        if (!optionMode) {
                            redrawOptions();
                        }
                        repaint();
                    }
                }
                break;
            }
            // Gestures are mapped to key codes so they reuse the keyPressed paths.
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
        midlet.pointerManager.dragged(x, y);
        switch (midlet.pointerManager.getGesture()) {
            case 21: keyPressed(-2); break;
            // -4 and -3 have no case in the normal key switch and reach numKeypad.handleKey.
            case 22: keyPressed(-4); break;
            case 23: keyPressed(-1); break;
            case 24: keyPressed(-3); break;
        }
    }

    /**
     * Builds the cached top status-bar image (pageImage).
     */
    private void buildHeader() {
        Image headerBg = AppConfig.skinType != 2
            ? midlet.pageCodec.loadImage("/mth.th/mth.cn/mth.tbt")
            : midlet.pageCodec.loadImage("/mth.th/mth.cn/mth.tbtb");

        lastOffset = 0;
        areaHeight = (short) headerBg.getHeight();

        // Label used only to reserve right-side space
        byte[] pageLabel = new byte[]{8, 66, 6, 47, 27};
        short labelW = midlet.pageCodec.textWidth(pageLabel, 0, pageLabel.length);
        // Reserves the label width plus 4 px on the right. For example, screen 240 and label 40
        // give areaWidth 196 and cursorX 193.
        areaWidth  = (short) (AppConfig.screenWidth - (labelW + 4));
        cursorX    = (short) (areaWidth - 3);
        iconX      = 0;
        cursorY    = 3;

        pageImage = Image.createImage(areaWidth, areaHeight);
        Graphics g = pageImage.getGraphics();
        g.setColor(AppConfig.tintE);
        g.fillRect(0, 0, areaWidth, areaHeight);
        ByteUtil.tileImage(g, headerBg, areaWidth, headerBg.getHeight(), 0, 0);
    }

    /**
     * Stamps the top title bar onto the menu background image.
     * Called whenever input text changes or the input mode switches.
     */
    private void drawTitleBar() {
        Graphics bg = midlet.mainMenu.buffer.getGraphics();

        // Draw top border
        bg.setColor(AppConfig.tintD);
        bg.setStrokeStyle(Graphics.SOLID);
        bg.drawRect(0, 0, AppConfig.screenWidth, areaHeight + 2);

        // Fill title bar background
        bg.setColor(AppConfig.tintC);
        bg.fillRect(0, 0, AppConfig.screenWidth, areaHeight + 2);

        // Draw right-side static label
        byte[] pageLabel = new byte[]{8, 66, 6, 47, 27};
        short labelW = midlet.pageCodec.textWidth(pageLabel, 0, pageLabel.length);
        int labelX = AppConfig.screenWidth - labelW;
        int textY  = (AppConfig.headerHeight - midlet.titrFont.lineHeight) / 2;
        midlet.titrFont.setGraphics(bg);
        midlet.titrFont.setMaxLines(1);
        midlet.titrFont.setText(pageLabel, 0, pageLabel.length);
        midlet.titrFont.setLineWidth(labelW);
        midlet.titrFont.setOrigin(labelX, textY);
        midlet.titrFont.selectImage(AppConfig.plainGlyphs);
        midlet.titrFont.draw();
        if (!AppConfig.plainGlyphs) {
            midlet.titrFont.selectImage(!AppConfig.plainGlyphs);
        }

        // Paint the cached header image on top
        bg.drawImage(pageImage, 1, 1, 0);

        // Left indicator: keypad icon or mode label ("En", "123", "Fa")
        if (!AppConfig.touchEnabled) {
            // font is created in the first paint before any title bar is drawn. An unknown input
            // mode draws an empty label.
            int iconW = font.getHeight();
            String modeLabel = "";
            switch (numKeypad.getInputMode()) {
                case 0: modeLabel = "En";  break;
                case 1: modeLabel = "123"; break;
                case 2: modeLabel = "Fa";  break;
            }
            bg.setColor(AppConfig.tintF);
            bg.drawString(modeLabel, iconX, (areaHeight - iconW) / 2, 0);
        } else {
            iconY = (short) ((areaHeight - AppConfig.keypadIcon.getHeight()) / 2);
            bg.drawImage(AppConfig.keypadIcon, iconX, iconY, 0);
        }

        // Render the current input text within the title bar
        if (inputBytes != null && inputBytes.length > 0) {
            titleFont.setGraphics(bg);
            titleFont.setLineWidth(areaWidth);
            titleFont.setText(inputBytes, lineStart, textLength);
            titleFont.setOrigin(0, textY);
            titleFont.draw();
        }

        // The next paint copies the updated background to the screen.
        needsRedraw = true;
    }

    /**
     * Re-stamps the entire background image (title bar + option list + footer).
     */
    private void rebuildScreen() {
        Graphics bg = midlet.mainMenu.buffer.getGraphics();
        bg.setColor(AppConfig.tintB);
        bg.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        drawTitleBar();
        if (starting) {
            // A 1-px-wide copy of the fresh title bar under the cursor, areaHeight - 3 px tall.
            // This matches the drawn cursor line, whose end points are both inclusive; for
            // example, areaHeight 24 gives 21 px.
            cursorImage = Image.createImage(midlet.mainMenu.buffer,
                cursorX, cursorY, 1, areaHeight - 4 + 1, 0);
        }
        redrawOptions();
        drawFooter();
    }

    /**
     * Stamps the footer strip onto the background image.
     */
    private void drawFooter() {
        Graphics bg = midlet.mainMenu.buffer.getGraphics();
        if (searching) {
            midlet.headerfooter.drawLabels(bg, (byte) 7, (byte) 0, (byte) 0);
        } else {
            midlet.headerfooter.drawLabels(bg, (byte) 4, (byte) 0, (byte) 3);
        }
        needsRedraw = true;
    }

    /**
     * Clears and redraws only the option-list region of the background image.
     */
    private void redrawOptions() {
        Graphics bg = midlet.mainMenu.buffer.getGraphics();
        short[] bounds = optionList.getBounds();
        // The clip limits the full-screen fill that follows to the list bounds, so the title bar
        // and footer survive.
        bg.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        bg.setColor(AppConfig.tintB);
        bg.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        optionList.paint(bg);
        bg.setClip(0, 0,
            midlet.mainMenu.buffer.getWidth(),
            midlet.mainMenu.buffer.getHeight());
        needsRedraw = true;
    }

    /**
     * Draws or erases the text cursor at the current input insertion point.
     */
    private void drawCursor(Graphics g) {
        if (numKeypad.isCursorOn()) {
            // Draw the cursor line
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(AppConfig.tintF);
            g.drawLine(cursorX, cursorY, cursorX, cursorY + (areaHeight - 4));
        } else {
            // Restore the background under the cursor
            g.drawImage(cursorImage, cursorX, cursorY, 0);
        }
    }

    /**
     * Positions and sizes the option list to fill the area between
     * the title bar and the bottom footer.
     */
    private void layoutOptions() {
        short listW = (short) AppConfig.screenWidth;
        // The list spans from below the title bar to above the footer. For example, screen 320,
        // areaHeight 24 and footer 30 give y = 28 and height 262.
        short listH = (short) (AppConfig.screenHeight
            - (areaHeight + 4 + AppConfig.footerHeight));
        optionList.setBackColor(AppConfig.colorCool);
        optionList.setBorderColor(AppConfig.colorTint);
        optionList.initLayout(this, (short) 0, (short) (areaHeight + 4),
            listW, listH, true, false);
    }

    /**
     * Cancels the pending delayed task if one is active.
     */
    private void cancelDelayedTask() {
        if (delayedTask != null) {
            // Cleared so that scheduleSubmit creates a new task.
            delayedTask.cancel();
            delayedTask = null;
        }
    }

    private void openReview() {
        // Does nothing when there are no results.
        if (pageTable == null || pageTable.length <= 0) {
            return;
        }
        numKeypad.pauseCursor();
        cancelDelayedTask();
        numKeypad.stop();
        optionList.cancelScrollTask();
        reviewPending = true;
        reviewShown = true;
        selectedIndex = optionList.getSelectedIndex();
        selectedOffset = optionList.getTopIndex();
        // The review screen gets a 1-based index; getPageValue subtracts 1 to convert it back.
        short selectedIdx = (short) (selectedIndex + 1);
        short totalPages = optionList.getItemCount();
        midlet.review.openWithChunks(selectedIdx, totalPages, (short) 1, optionsData, this);
        midlet.setCurrent(midlet.review);
    }

    /**
     * Removes the character before the cursor (backspace).
     */
    private void deleteLastChar() {
        numKeypad.setPending(false);
        // At position 0 nothing is deleted, but the keypad composition is still reset and the
        // title bar redrawn.
        if (cursorPos != 0) {
            inputText.deleteCharAt(cursorPos - 1);
            inputBytes = null;
            inputBytes = getInputBytes();
            updateLineLayout();
            cursorPos--;
        }
        numKeypad.setLastKey(0);
        numKeypad.resetTap();
        drawTitleBar();
    }

    /**
     * Inserts a character at the current cursor position. Virtual keypad
     * codes are used as they are; other key codes are mapped by the keypad.
     */
    public final void appendChar(int charCode, boolean isVirtualKey) {
        // Inserts only while cursorPos is at most 1023, so input stops at 1024 characters before
        // the cursor.
        if (cursorPos <= 1023) {
            char ch;
            if (isVirtualKey) {
                ch = (char) charCode;
            } else {
                ch = numKeypad.keyToChar(charCode);
            }
            // Only the low byte of ch is compared; a matching character is not inserted and only
            // triggers a full repaint.
            if ((byte) ch == -32) {
                needsRedraw = true;
                repaint();
            } else {
                // inputBytes is rebuilt before updateLineLayout because the layout measures and
                // shapes those bytes.
                inputText.insert(cursorPos, ch);
                inputBytes = null;
                inputBytes = getInputBytes();
                updateLineLayout();
                drawTitleBar();
                cursorPos++;
            }
        }
    }

    /**
     * Recalculates which portion of the input text fits within the header bar.
     * Handles scrolling when the text is wider than the visible area.
     */
    private void updateLineLayout() {
        if (inputText != null && inputText.length() > 0) {
            textLength = inputText.length();
            lineStart  = 0;
            short textWidth = 0;
            short headerW   = areaWidth;
            int visW;

            if (AppConfig.touchEnabled) {
                // Leave space for the keypad icon on the left
                visW = headerW - (AppConfig.keypadIcon.getWidth() + 10);
            } else {
                // Leave space for the mode label
                visW = headerW - font.stringWidth(" NUM ");
            }

            // Shape the text, then find from the end where the visible part starts
            textLayout.shape(inputBytes, textLength);
            // Walks leftwards from the end until the tail no longer fits in visW, then keeps the
            // last start index that did fit. If the whole text fits, the loop ends at i = 1 with
            // lineStart 0 and textWidth equal to the full width.
            for (int i = textLength; i > 0; i--) {
                textWidth = midlet.pageCodec.textWidth(inputBytes, i - 1, textLength);
                if (textWidth > visW) {
                    textWidth = midlet.pageCodec.textWidth(inputBytes, i, textLength);
                    lineStart = i;
                    break;
                }
            }

            // The text is right-aligned, so the cursor sits 3 px left of its start. For example,
            // areaWidth 196 and text width 50 give cursorX 143.
            cursorX = (short) (areaWidth - textWidth - 3);
        } else {
            cursorX   = (short) (areaWidth - 3);
            textLength = 0;
            lineStart  = 0;
        }
    }

    /**
     * Converts inputText StringBuffer to a byte array for text rendering.
     */
    private byte[] getInputBytes() {
        int len   = inputText.length();
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // The cast keeps only the low 8 bits of each char; for example, char 300 becomes 44.
            result[i] = (byte) inputText.charAt(i);
        }
        return result;
    }

    /**
     * Schedules the search task for the current input after a short delay.
     */
    private void scheduleSubmit() {
        // Empty input schedules nothing. searching keeps the keypad paused on key release and
        // switches the footer until cleared.
        if (inputText == null || inputText.length() <= 0) {
            return;
        }
        layoutOptions();
        searching = true;
        cancelDelayedTask();
        // cancelDelayedTask has just nulled the field, so a fresh task is always created here and
        // runs on the timer thread after 10 ms.
        if (delayedTask == null) {
            delayedTask = new SearchIndexTask(this);
            timer.schedule(delayedTask, 10L);
        }
    }

    /**
     * Opens the overlay panel of the given type.
     *
     * @param overlayType 1, 2 or 3; selects the panel setup
     * @param title       text passed to the overlay panel
     */
    static void startSession(ReaderCanvas3 owner,
        byte overlayType, byte[] title) {
        owner.overlayView = new FramedPanel();
        owner.waiting = true;
        // An overlayType other than 1, 2 or 3 still sets waiting with an unopened panel.
        owner.state   = overlayType;

        switch (overlayType) {
            case 1:
                owner.overlayView.setExtraHeight(20);
                owner.overlayView.setContent(owner, (byte) 3, title, (byte) 2, (byte) 0, 0);
                break;

            case 2:
                owner.overlayView.setContent(owner, (byte) 3, title, (byte) 2, (byte) 1, 0);
                break;

            case 3:
                owner.overlayView.setContent(owner, (byte) 3, title, (byte) 1, (byte) 1, 0);
                break;
        }
    }

    static SelectMenu getOptionList(ReaderCanvas3 f) {
        return f.optionList;
    }

    static byte[][] setOptionsData(ReaderCanvas3 f, byte[][] data) {
        f.optionsData = data;
        return data;
    }

    static byte[] getInputData(ReaderCanvas3 f) {
        return f.inputBytes;
    }

    /**
     * Splits the data at -33 bytes into its non-empty segments.
     */
    static byte[][] splitSegments(ReaderCanvas3 f, byte[] data) {
        // First pass counts non-empty runs so the array can be sized exactly. Runs of -33,
        // including leading and trailing ones, yield no empty segments; {5, -33, -33, 7, 8} gives
        // {5} and {7, 8}, and empty data gives a zero-length array.
        int segCount   = 0;
        boolean expectSegment = true;

        for (int i = 0, len = data.length; i < len; i++) {
            byte currentByte = data[i];
            byte delim = -33;
            if (currentByte == delim || !expectSegment) {
                if (currentByte == delim) {
                    expectSegment = true;
                }
            } else {
                segCount++;
                expectSegment = false;
            }
        }

        byte[][] segments = new byte[segCount][];
        int segIdx = 0;
        for (int i = 0, len = data.length; i < len; i++) {
            if (data[i] != -33) {
                int segStart    = i;
                // Stops on the delimiter, which the outer i++ then skips.
                while (i < len && data[i] != -33) {
                    i++;
                }
                int segLen       = i - segStart;
                segments[segIdx] = new byte[segLen];
                System.arraycopy(data, segStart, segments[segIdx], 0, segLen);
                segIdx++;
            }
        }
        return segments;
    }

    static void redrawFooter(ReaderCanvas3 f) {
        f.drawFooter();
    }

    static byte setResultStride(ReaderCanvas3 f, byte val) {
        f.resultStride = 3;
        return f.resultStride;
    }

    static byte setResultColumns(ReaderCanvas3 f, byte val) {
        f.resultColumns = 3;
        return f.resultColumns;
    }

    static ProgressBar setPopup(ReaderCanvas3 f, ProgressBar p) {
        f.popup = p;
        return f.popup;
    }

    static JameolAhkam getMidlet(ReaderCanvas3 f) {
        return f.midlet;
    }

    static FramedPanel getOverlayView(ReaderCanvas3 f) {
        return f.overlayView;
    }

    static ProgressBar getPopup(ReaderCanvas3 f) {
        return f.popup;
    }

    static boolean isSearching(ReaderCanvas3 f) {
        return f.searching;
    }

    static byte getMatchMode(ReaderCanvas3 f) {
        return f.matchMode;
    }

    static byte[][] getOptionsData(ReaderCanvas3 f) {
        return f.optionsData;
    }

    static TextMatcher getResultSet(ReaderCanvas3 f) {
        return f.resultSet;
    }

    static byte getResultStride(ReaderCanvas3 f) {
        return f.resultStride;
    }

    static int[][] getPageTable(ReaderCanvas3 f) {
        return f.pageTable;
    }

    static void redrawOptionsOf(ReaderCanvas3 f) {
        f.redrawOptions();
    }

    static int[][] setPageTable(ReaderCanvas3 f, int[][] table) {
        f.pageTable = table;
        return f.pageTable;
    }

    static byte getResultColumns(ReaderCanvas3 f) {
        return f.resultColumns;
    }

    static boolean clearSearching(ReaderCanvas3 f, boolean b) {
        f.searching = false;
        return f.searching;
    }
}
