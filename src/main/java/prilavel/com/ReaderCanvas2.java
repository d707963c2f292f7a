/*
 * A full-screen reader that shows one text item per page, drawn into a shared off-screen buffer
 * that paint copies to the screen. The opening methods set the page range and the screen to return
 * to; the first paint then lays out the text, scrollbar, header and footer. Page turns, scrolling
 * and view-mode changes repeat reloadPage and then redrawPage. keyPressed handles key input in one
 * of three states: option menu open, an input box shown, or plain reading, and pointer gestures
 * and the touch keypad are turned into key codes for it. A timer can turn pages automatically and
 * is paused while the menu or a DataScreen is in front.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the reading state for one opened book: page range, current item, layout sizes, menu and
 * input-box state, and the auto-play timer.
 */
public final class ReaderCanvas2 extends Canvas {
    /**
     * Owning application that supplies the shared font, menu, scrollbar, header/footer painter,
     * data reader and off-screen buffer used throughout.
     */
    private JameolAhkam app;
    private SelectMenu optionMenu;
    private FramedPanel textInput;
    private VirtualKeypad keypad;
    private CursorView numberInput;
    private NumberFormatter textLayout;
    private IntPairTable reminder;
    private ShortPairTable highlighter;
    private NextPageTask autoPlayTask;
    private Timer timer;

    /**
     * True from an opening call until the first paint has laid out the page, and again while a
     * DataScreen is shown; keyPressed ignores keys while it is set.
     */
    private boolean loading = true;
    private boolean menuOpen = false;
    /**
     * While set, paint only draws the loading screen, so a half-built buffer is never shown.
     */
    private boolean layoutPending = false;
    /**
     * Screen shown again by exitView; with chunk data it must be a ReaderCanvas3, because page
     * values are read from it.
     */
    private Canvas returnCanvas;
    private boolean keypadVisible = false;
    /**
     * Top-left corner of the keypad icon drawn inside the page-number box, set in showInput mode
     * 2.
     */
    private short iconX;
    private short iconY;

    /**
     * Set while a FramedPanel input box is on screen; inputMode says which kind (2 is the
     * page-number prompt).
     */
    private boolean inputActive = false;
    private byte inputMode;
    /**
     * Height and width of the page-number box; pointerPressed reuses them for its hit test.
     */
    private int lineHeight;
    private int inputWidth;
    private int contentHeight;
    private int contentWidth;
    private int availableHeight;
    /**
     * Text offset applied after layout on a normal page; openAtOffset sets it, and chunk layouts
     * overwrite it with the layout's own offset.
     */
    private int pageOffset;
    private short lastPage;
    private short firstPage;
    private short currentPage;
    private short currentItem;
    private boolean fromList;
    /**
     * Set by openWithChunks: pages come from the ReaderCanvas3 and every chunk pattern in
     * dataChunks is marked in the text.
     */
    private boolean customData;
    private byte[][] dataChunks;

    /**
     * Set by saveScrollState so the next reloadPage scrolls back to savedScroll once, then
     * cleared.
     */
    private boolean needsReload = false;
    private int savedScroll = -1;
    /**
     * Text line shown when the menu was opened, restored on the scrollbar when the menu is
     * dismissed without a choice.
     */
    private int menuScroll = 0;
    /**
     * Maps each visible menu row to an action code handled in keyPressed; rebuilt every time the
     * menu opens.
     */
    private byte[] menuActions;
    private boolean hasMark = false;
    /**
     * autoPlay is the user's choice; timerRunning is whether a task is scheduled right now, so the
     * choice survives a pause.
     */
    private boolean autoPlay = false;
    private boolean timerRunning = false;

    /**
     * Wires in the shared layout, menu and tables from the application and fills the reminder and
     * highlight tables from the values stored in AppConfig.
     */
    public ReaderCanvas2(JameolAhkam app) {
        super();
        setFullScreenMode(true);
        timer = new Timer();
        this.app = app;
        textLayout = app.nFont;
        optionMenu = app.selectOption;
        reminder = app.remind;
        highlighter = app.highlight;
        reminder.loadKeys(AppConfig.reminderKeys);
        reminder.loadValues(AppConfig.reminderValues);
        highlighter.loadKeys(AppConfig.highlightKeys);
        highlighter.loadValues(AppConfig.highlightValues);
        numberInput = new CursorView(app);
        numberInput.setCanvas(this);
        numberInput.allocate(1);
    }

    /**
     * Reacts only when this canvas is current, the first layout is done, and the new size is the
     * stored size turned on its side (width equal to the stored height). It rebuilds the menu and
     * any open input box for the new size and lays the page out again.
     */
    protected final void sizeChanged(int w, int h) {
        if (app.getCurrentDisplay() != this) {
            return;
        }
        // only react when the screen dimensions have been swapped
        if (w != AppConfig.screenHeight || h != AppConfig.screenWidth) {
            return;
        }
        if (loading) {
            return;
        }
        // Keeps paint on the loading screen while the buffer is rebuilt below.
        layoutPending = true;
        app.mainMenu.relayout(w, h, this, 2);
        if (inputActive) {
            switch (inputMode) {
                case 2:
                    showNumberPrompt();
                    break;
                case 3:
                    // The confirmation box of mode 3 is rebuilt with its fixed text so it is
                    // centred for the new size.
                    showInput((byte) 3, new byte[]{29, 33, 49, -33, 72, 95, 55, 113, -33, 0, 30, -33, 10, 12, -33, 87, 110, 1, 98, 113, -33, 21, 25, 11, 32, 114, 1, -33, 0, 76, 1, 18, 113, -33, 24, 69, 11, 28, -33, 0, 15, 41, -51});
                    break;
            }
        }
        computeAvailableHeight();
        app.loading.advance();
        // Setting landscape to true first means the toggle below always ends in portrait layout.
        AppConfig.landscape = true;
        toggleViewMode();
        layoutPending = false;
        repaint();
    }

    /**
     * Draws either the loading screen, the first full layout, only the menu selection change, or
     * the buffered page with the menu and input box over it.
     */
    public final void paint(Graphics g) {
        if (layoutPending) {
            app.loading.drawLoading(g);
            return;
        }
        if (loading) {
            // the first paint performs the initial layout
            layoutPending = true;
            app.loading.restart(this, 3);
            app.loading.advance();
            keypadVisible = false;
            computeAvailableHeight();
            computeSizes();
            reloadPage();
            app.loading.advance();
            redrawPage();
            if (AppConfig.touchEnabled) {
                keypad = app.virtualKeypad;
                keypad.show((byte) 1, this, false);
                keypad.setOriginX(0);
                keypad.setOriginY(0);
            }
            layoutPending = false;
            loading = false;
            // Auto-play resumes only once layout is finished, so the first timer page turn works
            // on a laid-out page.
            resumeAutoPlay();
            repaint();
            serviceRepaints();
        } else if (optionMenu.isChanged()) {
            optionMenu.paintSelection(g);
        } else {
            g.drawImage(app.mainMenu.buffer, 0, 0, 0);
            if (menuOpen) {
                optionMenu.paint(g);
            }
            if (inputActive) {
                textInput.paint(g);
                if (inputMode == 2) {
                    numberInput.paint(g);
                    if (AppConfig.touchEnabled) {
                        g.drawImage(AppConfig.keypadIcon, iconX, iconY, 0);
                        if (keypadVisible) {
                            keypad.paint(g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the input box so paint and keyPressed go back to the reading state.
     */
    private void clearInput() {
        inputActive = false;
        textInput = null;
        inputMode = 0;
    }

    /**
     * Creates the input box for the given mode. Mode 2 also sizes and places the page-number field
     * under the prompt text; other modes only set the panel content with their own layout flags.
     */
    private void showInput(byte mode, byte[] text) {
        byte[] text2 = text;
        textInput = new FramedPanel();
        inputActive = true;
        inputMode = mode;
        switch (mode) {
            case 1:
                FramedPanel framedPanel1 = textInput;
                framedPanel1.setContent(this, (byte) 8, text2, (byte) 2, (byte) 1, 0);
                return;
            case 2:
                StringBuffer strBuf = new StringBuffer();
                // pageCounts is indexed by bookIndex minus 11, so book 11 is entry 0; the same
                // mapping is used in every lookup below.
                strBuf.append(Integer.toString(AppConfig.pageCounts[AppConfig.bookIndex - 11]));
                int maxDigits = strBuf.toString().length();
                // sample string used to size the input box for the largest page number
                String mask = "";
                // Two more digits than the largest page number, e.g. 1850 has 4 digits, so the
                // mask is "888888"; each added '8' widens the box for one digit.
                for (int i = 0; i < maxDigits + 2; i++) {
                    mask = new StringBuffer().append(mask).append("8").toString();
                }
                lineHeight = app.numFont.getHeight() + 10;
                inputWidth = app.numFont.stringWidth(mask) + 10;
                if (AppConfig.touchEnabled) {
                    // On touch devices the box is widened by the keypad icon so the digits and
                    // icon fit side by side.
                    inputWidth += AppConfig.keypadIcon.getWidth();
                }
                short y = (short) (lineHeight + AppConfig.screenHeight / 2 + 10);
                short s = app.pageCodec.textWidth(text2, 0, text2.length);
                // The frame is two thirds of the prompt text width: a 300 px text gives (300 << 1)
                // / 3 = 200.
                textInput.setFrameWidth((short) ((s << 1) / 3));
                textInput.setExtraHeight(lineHeight);
                FramedPanel framedPanel = textInput;
                framedPanel.setContent(this, (byte) 8, text2, (byte) 0, (byte) 3, 0);
                // The field is centred horizontally and placed one line plus 10 px below the
                // screen middle, limited to maxDigits digits.
                numberInput.setBounds(1, (AppConfig.screenWidth - inputWidth) / 2, y, inputWidth, lineHeight, maxDigits, 1);
                if (AppConfig.touchEnabled) {
                    // Puts the icon against the right inner edge of the centred box, 1 px in, and
                    // centres it vertically in the line.
                    iconX = (short) (((short) (AppConfig.screenWidth - inputWidth) / 2) + inputWidth - AppConfig.keypadIcon.getWidth() - 1);
                    iconY = (short) (y + ((lineHeight - AppConfig.keypadIcon.getHeight()) / 2));
                }
                numberInput.startCursorBlink();
                return;
            case 3:
                FramedPanel framedPanel2 = textInput;
                framedPanel2.setContent(this, (byte) 8, text2, (byte) 2, (byte) 1, 0);
                return;
            case 4:
            case 5:
                FramedPanel framedPanel3 = textInput;
                framedPanel3.setContent(this, (byte) 8, text2, (byte) 1, (byte) 1, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Restarts the timer after a pause, but only if the user had auto-play on.
     */
    private void resumeAutoPlay() {
        if (autoPlay) {
            timerRunning = true;
            startAutoTimer();
        }
    }

    /**
     * Flips auto-play and starts or stops the timer to match; autoPlay is then copied from
     * timerRunning so the two flags agree.
     */
    private void toggleAutoPlay() {
        autoPlay = !autoPlay;
        if (autoPlay) {
            timerRunning = true;
            startAutoTimer();
        } else {
            cancelAutoTimer();
        }
        autoPlay = timerRunning;
        repaint();
    }

    /**
     * Builds the page-number prompt from a fixed message followed by the digits of the book's page
     * count, then shows it as input mode 2.
     */
    private void showNumberPrompt() {
        byte[] header = {2, 13, 26, -33, 2, 113, -33, 21, 66, -26, 19, 113, -51, -51, -51, -32, 5, 88, 11, 0, 10, -33, 102, 109, -48, -33};
        byte[] page = ByteUtil.toDigits(AppConfig.pageCounts[AppConfig.bookIndex - 11]);
        byte[] title = new byte[header.length + page.length];
        System.arraycopy(header, 0, title, 0, header.length);
        System.arraycopy(page, 0, title, header.length, page.length);
        showInput((byte) 2, title);
    }

    /**
     * Hands the current item to a DataScreen in its mode 2 and shows it; this reader is passed as
     * the screen to return to, and saveScrollState records the position for the way back.
     */
    private void openDetailView() {
        loading = true;
        saveScrollState();
        byte[] itemText = app.dataReader.readSegment(currentItem);
        DataScreen ds = new DataScreen(app);
        ds.open(this, this, (byte) 8, itemText, (byte) 2, currentItem);
        app.setCurrent(ds);
    }

    /**
     * Same as openDetailView but opens the DataScreen in its mode 3.
     */
    private void openEditView() {
        loading = true;
        saveScrollState();
        byte[] itemText = app.dataReader.readSegment(currentItem);
        DataScreen ds = new DataScreen(app);
        ds.open(this, this, (byte) 8, itemText, (byte) 3, currentItem);
        app.setCurrent(ds);
    }

    /**
     * Stores the current layout position under the current item in the reminder table; an existing
     * entry is handled by the table.
     */
    private void addReminder() {
        reminder.insertPair(currentItem, textLayout.getPosition());
        repaint();
    }

    /**
     * With a mark present it removes it and redraws at once. Without one it opens a DataScreen in
     * mode 4, which can call setHighlight before returning.
     */
    private void toggleMark() {
        if (hasMark) {
            highlighter.removePair(currentItem);
            textLayout.clearHighlight();
            hasMark = false;
            redrawPage();
            repaint();
            return;
        }
        loading = true;
        saveScrollState();
        byte[] itemText = app.dataReader.readSegment(currentItem);
        DataScreen ds = new DataScreen(app);
        ds.open(this, this, (byte) 8, itemText, (byte) 4, currentItem);
        app.setCurrent(ds);
    }

    /**
     * Records a highlight range for an item and makes savedScroll its start, so the layout after
     * returning scrolls to the highlighted text.
     */
    public final void setHighlight(int start, int end, short item) {
        highlighter.addPair(item, start, end);
        savedScroll = start;
        hasMark = true;
    }

    /**
     * Lays the current item out again from scratch while keeping the reading position and the
     * scrollbar in step with it.
     */
    private void restoreScroll() {
        int position = textLayout.getPosition();
        textLayout.reset();
        reloadPage();
        textLayout.setOffset(position);
        app.scrollbar.scrollTo(textLayout.currentLine);
        redrawPage();
        repaint();
    }

    /**
     * Lays out the current item and configures the scrollbar. Line count is unlimited during
     * layout; only afterwards is it limited to the lines that fit in contentHeight. The text
     * offset is applied in order: the page offset, then a pending saved position, then the
     * highlight of the item.
     */
    private void reloadPage() {
        textLayout.setMaxLines(-1);
        textLayout.setLineWidth(contentWidth);
        textLayout.setTextHeight(contentHeight);
        byte[] data = app.dataReader.readSegment(currentItem);
        textLayout.setText(data, 0, data.length);
        int pageState = data.length;
        if (customData) {
            byte[] rawText = textLayout.getRawText();
            TextMatcher parser = new TextMatcher();
            parser.setText(rawText, 0, rawText.length);
            // Each chunk pattern is searched in the raw text, and every match index is added as a
            // chunk with the pattern's measured width and byte length.
            for (int i = 0; i < dataChunks.length; i++) {
                parser.setPattern(dataChunks[i]);
                parser.prepare();
                short width = app.pageCodec.measureChunk(dataChunks[i], 0, dataChunks[i].length);
                int idx;
                while ((idx = parser.nextToken()) != -1) {
                    textLayout.addChunk(idx, width, dataChunks[i].length);
                }
            }
            textLayout.finishLayout();
            pageOffset = textLayout.getOffset();
            textLayout.setOffset(pageOffset);
        } else {
            textLayout.layout();
            textLayout.setOffset(pageOffset);
        }
        if (needsReload) {
            textLayout.setOffset(savedScroll);
            needsReload = false;
        }
        // Lines per screen is contentHeight divided by the line height, e.g. 260 / 20 = 13.
        textLayout.setMaxLines((byte) (contentHeight / textLayout.lineHeight));
        if (hasMark) {
            int[] offsets = highlighter.getPair(currentItem);
            textLayout.setHighlightStart(offsets[0]);
            textLayout.setHighlightEnd(offsets[1]);
        } else if (!customData) {
            textLayout.clearHighlight();
        }
        app.scrollbar.scrollTo(textLayout.currentLine);
        // In landscape the scrollbar runs along the long side: it starts at the margin and is as
        // long as the screen width minus both margins, since the buffer is drawn unrotated and
        // turned afterwards.
        if (AppConfig.landscape) {
            app.scrollbar.setThumbColor(AppConfig.colorDeep);
            app.scrollbar.setBorderVisible(false);
            app.scrollbar.setLocation(0, AppConfig.margin);
            app.scrollbar.setSize(4, AppConfig.screenWidth - (AppConfig.margin << 1));
            app.scrollbar.setItems(textLayout.lineCount, textLayout.visibleLines, textLayout.lineHeight);
            app.scrollbar.scrollTo(textLayout.currentLine);
            return;
        }
        app.scrollbar.setThumbColor(AppConfig.colorDeep);
        app.scrollbar.setBorderVisible(false);
        app.scrollbar.setLocation(AppConfig.margin, AppConfig.headerHeight);
        app.scrollbar.setSize(4, availableHeight);
        app.scrollbar.setItems(textLayout.lineCount, textLayout.visibleLines, textLayout.lineHeight);
        app.scrollbar.scrollTo(textLayout.currentLine);
    }

    /**
     * Runs before a DataScreen is shown over this reader. Auto-play pauses while it is shown, as
     * the DataScreen lays out the shared font, and the layout on the way back resumes it.
     */
    private void saveScrollState() {
        needsReload = true;
        savedScroll = textLayout.getPosition();
        cancelAutoTimer();
    }

    /**
     * Flips portrait and landscape, recomputes the sizes, and lays out again at the same text
     * position; the scrollbar is placed one line above the current one.
     */
    private void toggleViewMode() {
        int position = textLayout.getPosition();
        AppConfig.landscape = !AppConfig.landscape;
        computeSizes();
        reloadPage();
        textLayout.setOffset(position);
        app.scrollbar.scrollTo(textLayout.currentLine - 1);
        redrawPage();
        repaint();
    }

    /**
     * In landscape the text width comes from the full screen height less the footer and 9 px, and
     * the height from the screen width less both margins. E.g. height 320, header 30, footer 30:
     * availableHeight 260, width 260 + 30 - 9 = 281.
     */
    private void computeSizes() {
        if (AppConfig.landscape) {
            contentWidth = ((availableHeight + AppConfig.headerHeight) - 4) - 5;
            contentHeight = AppConfig.screenWidth - (AppConfig.margin << 1);
            return;
        }
        contentWidth = (AppConfig.screenWidth - (AppConfig.margin << 1)) - 4;
        contentHeight = availableHeight;
    }

    /**
     * Repaints the page into the shared buffer. In landscape it draws into a fresh image with
     * width and height swapped, then turns it a quarter turn so it fills the portrait screen.
     * Header title, soft-key labels and the page counter are drawn on the final, unrotated image.
     */
    private void redrawPage() {
        int originX;
        int yOffset = 0;
        if (!textLayout.isEmpty()) {
            // Half the leading (line height less glyph height) of the current font size.
            // It raises the portrait text origin.
            yOffset = (textLayout.lineHeights[AppConfig.fontSizeIndex] - textLayout.fontHeights[AppConfig.fontSizeIndex]) / 2;
        }
        if (AppConfig.landscape) {
            // The old buffer is released before a new one is made, so both images do not have to
            // be held at once.
            app.mainMenu.buffer = null;
            app.mainMenu.buffer = Image.createImage(AppConfig.screenHeight, AppConfig.screenWidth);
        }
        Graphics g = app.mainMenu.buffer.getGraphics();
        app.mainMenu.drawBackground(g, AppConfig.landscape);
        if (AppConfig.landscape) {
            if (AppConfig.noTextIndent) {
                originX = 0;
            } else {
                originX = 4;
            }
            textLayout.setOrigin(originX, 0);
        } else {
            textLayout.setOrigin(AppConfig.margin + (AppConfig.noTextIndent ? 0 : 4), AppConfig.headerHeight - yOffset);
        }
        app.scrollbar.draw(g);
        textLayout.paint(g);
        // Clip is reset to the whole image after paint, so the later header and footer drawing
        // is not clipped.
        g.setClip(0, 0, app.mainMenu.buffer.getWidth(), app.mainMenu.buffer.getHeight());
        textLayout.finishPaint();
        if (AppConfig.landscape) {
            // The rotated image replaces the buffer, so the later header and footer drawing goes
            // onto the screen-oriented image.
            app.mainMenu.buffer = ByteUtil.rotate(app.mainMenu.buffer, Sprite.TRANS_ROT90);
        }
        Graphics g2 = app.mainMenu.buffer.getGraphics();
        if (!AppConfig.landscape) {
            // The title variant depends on whether the reader was opened from a page-number prompt
            // (openReader) or from a page.
            if (fromList) {
                app.headerfooter.drawTitle(g2, 3);
            } else {
                app.headerfooter.drawTitle(g2, 1);
            }
        }
        // Label set 5 is drawn while the menu is open and set 4 otherwise; the returned width is
        // used to check whether the page counter fits beside the labels.
        int labelWidth = menuOpen ? app.headerfooter.drawLabels(g2, (byte) 5, (byte) 0, (byte) 3) : app.headerfooter.drawLabels(g2, (byte) 4, (byte) 0, (byte) 3);
        // The counter is shown only when there is more than one page.
        if (firstPage != lastPage) {
            // The total shown twice is the widest form of the counter and is used only to measure;
            // if it does not fit, only the current page number is shown.
            String pageText = new StringBuffer().append(lastPage - firstPage + 1).append("/").append(lastPage - firstPage + 1).toString();
            // Page numbers are shown counting from 1 at firstPage: with firstPage 1, currentPage 3
            // and lastPage 10 this gives "3/10".
            String currentText = labelWidth + app.numFont.stringWidth(pageText) + app.headerfooter.getArrowWidth() > AppConfig.screenWidth ? new StringBuffer().append(currentPage - firstPage + 1).append("").toString() : new StringBuffer().append(currentPage - firstPage + 1).append("/").append(lastPage - firstPage + 1).toString();
            int leftStart = app.numFont.stringWidth(currentText) + 4;
            // On the first page only the forward arrow is drawn, on the last only the back arrow,
            // otherwise both.
            if (currentPage == firstPage) {
                app.headerfooter.drawArrows(g2, false, true, leftStart);
            } else if (currentPage == lastPage) {
                app.headerfooter.drawArrows(g2, true, false, leftStart);
            } else {
                app.headerfooter.drawArrows(g2, true, true, leftStart);
            }
            int textX = (AppConfig.screenWidth - app.numFont.stringWidth(currentText)) / 2;
            // Centres the digits vertically in the footer: screen height less half the spare
            // footer height, less the font height.
            int textY = (AppConfig.screenHeight - ((AppConfig.footerHeight - app.numFont.getHeight()) / 2)) - app.numFont.getHeight();
            if (AppConfig.plainGlyphs) {
                app.numFont.drawString(g2, currentText, textX, textY, (byte) 1, (byte) 0);
            } else {
                app.numFont.drawString(g2, currentText, textX, textY, (byte) 1, (byte) 2);
            }
        }
    }

    /**
     * Moves back one page if possible. If the timer is running, it is rescheduled so the next
     * automatic turn is a full interval after this one; the result tells whether the page changed.
     */
    private boolean previousPage() {
        boolean flag = false;
        if (currentPage > firstPage) {
            currentPage = (short) (currentPage - 1);
            flag = true;
            loadCurrentPage();
        }
        if (timerRunning) {
            timerRunning = false;
            autoPlayTask.cancel();
            autoPlayTask = null;
            startAutoTimer();
        }
        return flag;
    }

    /**
     * Moves forward one page if possible, with the same timer rescheduling as previousPage; it
     * returns false on the last page.
     */
    public final boolean nextPage() {
        boolean flag = false;
        if (currentPage < lastPage) {
            currentPage = (short) (currentPage + 1);
            flag = true;
            loadCurrentPage();
        }
        if (timerRunning) {
            timerRunning = false;
            autoPlayTask.cancel();
            autoPlayTask = null;
            startAutoTimer();
        }
        return flag;
    }

    /**
     * Loads the item for currentPage and redraws. Without chunk data the item number is the page
     * number, and the mark flag is read from the highlight table.
     */
    private void loadCurrentPage() {
        hasMark = false;
        if (customData) {
            // With chunk data, a page is a packed reference from the returning ReaderCanvas3.
            // splitCode yields the book index in [0] and the item in [1], so the book can change
            // on a page turn.
            currentItem = ((ReaderCanvas3) returnCanvas).getPageValue(currentPage);
            int[] decoded = ByteUtil.splitCode(currentItem);
            currentItem = (short) decoded[1];
            AppConfig.bookIndex = (byte) decoded[0];
        } else {
            currentItem = currentPage;
            hasMark = highlighter.contains(currentItem);
        }
        reloadPage();
        redrawPage();
        repaint();
    }

    private void scrollUp() {
        if (textLayout.currentLine != 0) {
            textLayout.scrollUp();
            app.scrollbar.scrollUp();
            redrawPage();
            repaint();
        }
    }

    /**
     * Scrolls only while the layout has not reached the end of the text.
     */
    public final void scrollDown() {
        if (!textLayout.reachedEnd) {
            textLayout.scrollDown();
            app.scrollbar.scrollDown();
            redrawPage();
            repaint();
        }
    }

    /**
     * Leaves the reader unless the menu is open. Outside a list opening it saves the current item
     * as the book's last page before returning to the calling screen.
     */
    private void exitView() {
        if (!menuOpen) {
            optionMenu.cancelScrollTask();
            if (customData) {
                ((ReaderCanvas3) returnCanvas).clearReviewShown();
            }
            if (!fromList) {
                AppConfig.lastPages[AppConfig.bookIndex - 11] = currentItem;
            }
            textLayout.clearHighlight();
            // Stops auto-play so no page turns happen after leaving, and the next opening starts
            // with it off.
            cancelAutoTimer();
            autoPlay = false;
            app.setCurrent(returnCanvas);
        }
    }

    /**
     * Handles keys in one of three states. With the menu open, up and down move the selection,
     * select runs the chosen action and other keys close the menu. With an input box, the keys
     * depend on its mode. Otherwise digit keys run shortcuts and arrows page or scroll.
     */
    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        if (menuOpen) {
            switch (keyCode) {
                case -1:
                    optionMenu.moveUp();
                    repaint();
                    return;
                case -2:
                    optionMenu.moveDown();
                    repaint();
                    return;
                default:
                    // Select codes choose the highlighted row; its action code comes from
                    // menuActions, built when the menu opened.
                    if (keyCode == -21 || keyCode == -6 || keyCode == -5) {
                        short selected = optionMenu.getSelectedIndex();
                        optionMenu.cancelScrollTask();
                        optionMenu.reset();
                        menuOpen = false;
                        redrawPage();
                        // Codes 2/3 and 9/10 do the same thing and differ only in their menu
                        // label. Actions that leave this screen do not resume auto-play here; the
                        // layout on the way back from a DataScreen does.
                        switch (menuActions[selected]) {
                            case 0:
                                addReminder();
                                resumeAutoPlay();
                                return;
                            case 2:
                                toggleMark();
                                return;
                            case 3:
                                toggleMark();
                                return;
                            case 4:
                                showNumberPrompt();
                                return;
                            case 5:
                                restoreScroll();
                                resumeAutoPlay();
                                return;
                            case 6:
                                toggleViewMode();
                                resumeAutoPlay();
                                return;
                            case 7:
                                openDetailView();
                                return;
                            case 8:
                                openEditView();
                                return;
                            case 9:
                                toggleAutoPlay();
                                return;
                            case 10:
                                toggleAutoPlay();
                                return;
                            default:
                                return;
                        }
                    } else {
                        menuOpen = false;
                        optionMenu.cancelScrollTask();
                        app.scrollbar.scrollTo(menuScroll);
                        resumeAutoPlay();
                        redrawPage();
                        repaint();
                        return;
                    }
            }
        } else if (inputActive) {
            switch (inputMode) {
                case -21:
                case -6:
                case -5:
                case 1:
                    textInput.reset();
                    clearInput();
                    repaint();
                    return;
                case 2:
                    switch (keyCode) {
                        case -22:
                        case -7:
                            numberInput.stopCursorBlink();
                            numberInput.setText("", numberInput.getIndex());
                            textInput.reset();
                            clearInput();
                            if (fromList) {
                                exitView();
                                return;
                            }
                            return;
                        case -21:
                        case -6:
                        case -5:
                            String numStr = numberInput.getText(numberInput.getIndex());
                            numberInput.setText("", numberInput.getIndex());
                            // An empty field is ignored and the prompt stays open.
                            if (numStr.length() > 0) {
                                short pageNum = (short) Integer.parseInt(numStr);
                                // map the printed page number to the page index of the current book
                                short[][] thresholds = {new short[]{345, 669, 672, 1001}, new short[]{227, 572}, new short[]{1800}, new short[]{1800}, new short[]{1850}};
                                short[][] offsets = {new short[]{1, 2, 3, 5, 13}, new short[]{4, 5, 6}, new short[]{6}, new short[]{5}, new short[]{0}};
                                byte part = (byte) (AppConfig.bookIndex - 11);
                                short pageOffset = offsets[part][offsets[part].length - 1];
                                for (int i = 0; i < thresholds[part].length; i++) {
                                    if (pageNum < thresholds[part][i]) {
                                        pageOffset = offsets[part][i];
                                        break;
                                    }
                                }
                                currentPage = (short) (pageNum + pageOffset);
                                numberInput.stopCursorBlink();
                                textInput.reset();
                                clearInput();
                                loadCurrentPage();
                                return;
                            }
                            return;
                        default:
                            // Every other key edits the field. The value is kept within the page
                            // count: a number above it is replaced by the count (e.g. 1900 becomes
                            // 1850), and a lone 0 is cleared.
                            numberInput.handleKey(keyCode);
                            int cursor = numberInput.getIndex();
                            String numStr2 = numberInput.getText(cursor);
                            if (numStr2.length() > 0) {
                                int pageNum2 = Integer.parseInt(numStr2);
                                switch (cursor) {
                                    case 0:
                                        short limit = AppConfig.pageCounts[AppConfig.bookIndex - 11];
                                        // Only field index 0 is checked against the limit.
                                        if (pageNum2 <= limit) {
                                            if (pageNum2 == 0) {
                                                numberInput.setText("", cursor);
                                                break;
                                            }
                                        } else {
                                            numberInput.setText(Integer.toString(limit), cursor);
                                            break;
                                        }
                                        break;
                                }
                            }
                            repaint();
                            return;
                    }
                case 3:
                    switch (keyCode) {
                        case -21:
                        // Confirming the mode 3 box closes it and also leaves the reader.
                        case -6:
                        case -5:
                            textInput.reset();
                            clearInput();
                            exitView();
                            return;
                        default:
                            return;
                    }
                case 4:
                case 5:
                    switch (keyCode) {
                        // Modes 4 and 5 are message boxes that only close on a select key.
                        case -21:
                        case -6:
                        case -5:
                            textInput.reset();
                            clearInput();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else {
            // Codes KEY_POUND..KEY_NUM9 cover '#', '*' and '0'..'9'. Codes in the range without a case only
            // close the menu, and afterwards the arrow and soft-key switch below sees nothing it
            // handles.
            if (keyCode >= KEY_POUND && keyCode <= KEY_NUM9) {
                menuOpen = false;
                switch (keyCode) {
                    case KEY_POUND:
                        toggleViewMode();
                        break;
                    case KEY_STAR:
                        restoreScroll();
                        break;
                    case KEY_NUM1:
                        if (app.nFont.increaseFontSize()) {
                            if (textLayout.currentLine > 1) {
                                app.scrollbar.scrollTo(textLayout.currentLine - 1);
                                redrawPage();
                                repaint();
                                break;
                            } else {
                                app.scrollbar.scrollTo(0);
                                redrawPage();
                                repaint();
                            }
                        }
                        break;
                    case KEY_NUM2:
                        toggleAutoPlay();
                        break;
                    case KEY_NUM3:
                        if (app.nFont.decreaseFontSize()) {
                            app.scrollbar.scrollTo(textLayout.currentLine - 1);
                            redrawPage();
                            repaint();
                            break;
                        }
                        break;
                    case KEY_NUM4:
                        addReminder();
                        break;
                    case KEY_NUM5:
                        toggleMark();
                        break;
                    case KEY_NUM6:
                        // The page-number prompt is not offered for chunk data, since those pages
                        // do not follow printed page numbers.
                        if (!customData) {
                            showNumberPrompt();
                            break;
                        }
                        break;
                    case KEY_NUM7:
                        openDetailView();
                        break;
                    case KEY_NUM8:
                        openEditView();
                        break;
                    case KEY_NUM9:
                        loading = true;
                        saveScrollState();
                        // Opens the current item in a DataScreen in mode 1, saving the position as
                        // the other DataScreen actions do.
                        byte[] detailText = app.dataReader.readSegment(currentItem);
                        DataScreen ds = new DataScreen(app);
                        ds.open(this, this, (byte) 8, detailText, (byte) 1, currentItem);
                        app.setCurrent(ds);
                        break;
                }
            }
            switch (keyCode) {
                case -22:
                case -7:
                    exitView();
                    return;
                case -21:
                case -6:
                case -5:
                    if (menuOpen) {
                        return;
                    }
                    // Records whether the timer was running before pausing it, so resumeAutoPlay
                    // after the menu restores the same state.
                    autoPlay = timerRunning;
                    cancelAutoTimer();
                    menuOpen = true;
                    menuScroll = textLayout.currentLine;
                    redrawPage();
                    // Menu labels indexed by action code; each row's label is chosen through
                    // menuActions below.
                    byte[][] labels = {new byte[]{87, 110, 1, 21, 41, -33, 61, 10, 23, -33, -57, -71, -58}, new byte[]{54, 60, 93, -33, 87, 110, 1, 21, 41, -33, -57, -71, -58}, new byte[]{2, 13, 8, 66, 6, 113, -33, 24, 22, 27, 10, 23, -33, 21, 6, 112, -33, -57, -70, -58}, new byte[]{54, 60, 93, -33, 2, 13, 8, 66, 6, 113, -33, -57, -70, -58}, new byte[]{2, 13, 26, -33, 2, 113, -33, 21, 66, -26, 19, 113, -33, -57, -69, -58}, new byte[]{5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58}, new byte[]{50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58}, new byte[]{0, 12, 15, 1, 108, -33, 3, 33, 1, 21, 101, -33, -57, -68, -58}, new byte[]{59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, -57, -67, -58}, new byte[]{18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, 21, 6, 112, -33, -57, -73, -58}, new byte[]{91, 33, 13, -33, 18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, 21, 6, 112, -33, -57, -73, -58}, new byte[]{18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12}, new byte[]{91, 33, 13, -33, 18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12}};
                    // The last four rows are always actions 5 to 8. Chunk data has 5 rows
                    // (reminder, then those four); a normal page has 8, adding the mark toggle,
                    // page prompt and auto-play toggle as rows 1 to 3.
                    int actionCount = customData ? 5 : 8;
                    menuActions = new byte[actionCount];
                    menuActions[0] = 0;
                    if (!customData) {
                        // Action 3 is the label for removing a mark and 2 for adding one; 10 and 9
                        // do the same for auto-play off and on.
                        menuActions[1] = hasMark ? (byte) 3 : (byte) 2;
                        menuActions[2] = 4;
                        if (!autoPlay) {
                            menuActions[3] = 9;
                        } else {
                            menuActions[3] = 10;
                        }
                    }
                    menuActions[actionCount - 4] = 5;
                    menuActions[actionCount - 3] = 6;
                    menuActions[actionCount - 2] = 7;
                    menuActions[actionCount - 1] = 8;
                    byte[][] menuLabels = new byte[actionCount][];
                    for (int n = 0; n < actionCount; n++) {
                        menuLabels[n] = labels[menuActions[n]];
                    }
                    optionMenu.setBackColor(AppConfig.colorWarm);
                    optionMenu.setBorderColor(AppConfig.colorTint);
                    optionMenu.initGrid(this, actionCount, false, true, false);
                    optionMenu.setItemBytes(menuLabels);
                    repaint();
                    return;
                case -4:
                    // Because the landscape buffer is turned a quarter turn, the arrow keys trade
                    // roles: in landscape the left/right pair scrolls and up/down turns pages, and
                    // in portrait the reverse.
                    if (AppConfig.landscape) {
                        scrollUp();
                        return;
                    } else {
                        nextPage();
                        return;
                    }
                case -3:
                    if (AppConfig.landscape) {
                        scrollDown();
                        return;
                    } else {
                        previousPage();
                        return;
                    }
                case -2:
                    if (AppConfig.landscape) {
                        nextPage();
                        return;
                    } else {
                        scrollDown();
                        return;
                    }
                case -1:
                    if (AppConfig.landscape) {
                        previousPage();
                        return;
                    } else {
                        scrollUp();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Stops any scheduled page turn; safe to call when nothing is scheduled, as it checks for null
     * first.
     */
    private void cancelAutoTimer() {
        if (autoPlayTask != null) {
            autoPlayTask.cancel();
            autoPlayTask = null;
        }
        timerRunning = false;
    }

    /**
     * Schedules a new repeating task with both the first delay and the period set to the auto-play
     * setting in milliseconds, e.g. 5 seconds gives a turn after 5000 ms and then every 5000 ms.
     */
    private void startAutoTimer() {
        autoPlayTask = new NextPageTask(this);
        timer.schedule(autoPlayTask, AppConfig.autoPlaySeconds * 1000, AppConfig.autoPlaySeconds * 1000);
    }

    /**
     * A held key repeats the same action as a single press, so scrolling and paging continue while
     * the key is held.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Passes the press to the gesture tracker. While the page-number prompt is shown, a tap inside
     * the number field shows or hides the touch keypad.
     */
    protected final void pointerPressed(int x, int y) {
        app.pointerManager.pressed(x, y);
        int row = numberInput.getBoundX(1);
        int col = numberInput.getBoundY(1);
        if (inputMode == 2 && x > row && y > col && x < row + inputWidth && y < col + lineHeight) {
            keypadVisible = !keypadVisible;
            keypad.show((byte) 1, this, false);
            keypad.setOriginX(1);
            keypad.setOriginY(1);
            repaint();
        }
    }

    /**
     * Turns finished gestures into key codes: gesture 20 taps a menu row (a second tap on the
     * selected row confirms it), and 31, 32 and 33 act as soft and select keys. Keypad taps are
     * passed on as key codes, except codes 300 to 302, which are ignored.
     */
    protected final void pointerReleased(int x, int y) {
        if (app.pointerManager.isConsumed()) {
            return;
        }
        app.pointerManager.released(x, y);
        switch (app.pointerManager.getGesture()) {
            case 20:
                if (menuOpen) {
                    short previous = optionMenu.getSelectedIndex();
                    int tapped = optionMenu.indexAt(x, y);
                    if (tapped != -1) {
                        if (tapped == previous) {
                            keyPressed(-5);
                            break;
                        } else {
                            repaint();
                            break;
                        }
                    }
                }
                break;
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
        if (keypadVisible) {
            short key = keypad.keyAt(x, y);
            if (key == 300) {
                return;
            }
            if (key == 301 || key == 302) {
                return;
            }
            keyPressed(key);
        }
    }

    /**
     * Turns swipe gestures 21 to 24 into the arrow codes keyPressed handles, so a drag scrolls or
     * pages the way the matching arrow key does.
     */
    protected final void pointerDragged(int x, int y) {
        app.pointerManager.dragged(x, y);
        switch (app.pointerManager.getGesture()) {
            case 21:
                keyPressed(-2);
                return;
            case 22:
                keyPressed(-4);
                return;
            case 23:
                keyPressed(-1);
                return;
            case 24:
                keyPressed(-3);
                return;
            default:
                return;
        }
    }

    /**
     * Text height in portrait: the screen height left after the header and footer.
     */
    private void computeAvailableHeight() {
        availableHeight = AppConfig.screenHeight - AppConfig.headerHeight - AppConfig.footerHeight;
    }

    /**
     * Resets the flags shared by all openers. The first page is always 1 and the item starts equal
     * to the page; loading is set so the next paint lays the page out.
     */
    private void initState(short current, short last, short first, Canvas caller) {
        loading = true;
        customData = false;
        fromList = false;
        hasMark = false;
        currentPage = current;
        lastPage = last;
        firstPage = first;
        returnCanvas = caller;
        currentItem = current;
        pageOffset = 0;
    }

    /**
     * Opens with no page chosen yet and asks for a page number first; cancelling that prompt
     * leaves the reader because fromList is set.
     */
    public final void openReader(short last, short ignored, Canvas caller) {
        initState((short) 0, last, (short) 1, caller);
        fromList = true;
        showNumberPrompt();
    }

    /**
     * Opens at the given page and marks it if the highlight table has an entry for that item.
     */
    public final void openWithHighlight(short current, short last, short ignored, Canvas caller) {
        initState(current, last, (short) 1, caller);
        hasMark = highlighter.contains(currentItem);
    }

    /**
     * Like openWithHighlight, but the layout starts at the given text offset instead of 0.
     */
    public final void openAtOffset(short current, short last, short ignored, int offset, Canvas caller) {
        initState(current, last, (short) 1, caller);
        hasMark = highlighter.contains(currentItem);
        pageOffset = offset;
    }

    /**
     * Opens on chunk data whose pages are packed values held by the caller, which must be a
     * ReaderCanvas3; the first page is unpacked into book index and item as on every page turn.
     */
    public final void openWithChunks(short current, short last, short ignored, byte[][] chunks, Canvas caller) {
        initState(current, last, (short) 1, caller);
        customData = true;
        dataChunks = chunks;
        currentItem = ((ReaderCanvas3) returnCanvas).getPageValue(currentPage);
        int[] decoded = ByteUtil.splitCode(currentItem);
        currentItem = (short) decoded[1];
        AppConfig.bookIndex = (byte) decoded[0];
    }

    /**
     * Static accessor for the layout object of a given reader, so code outside the instance can
     * read or move its position.
     */
    static NumberFormatter getTextLayout(ReaderCanvas2 screen) {
        return screen.textLayout;
    }
}
