/*
 * Draws a full-screen menu of nine thumbnail items in a scrollable grid, moves a selection over it
 * by keys, taps and drags, and opens the screen for the chosen item. initResources builds the
 * shared app objects, then loadHeaderImages and buildGrid build the cached page background, the
 * cell metrics and the thumbnails for the visible window. relayout reruns that chain after a
 * rotation, and paint shows the loading spinner meanwhile. The selection is a 1-based column and
 * row inside the visible window plus scrollRow, the count of rows scrolled off the top, and the
 * item number 1..9 is derived from those three. When a key changes scrollRow, the thumbnails array
 * is shifted by one row and the newly exposed row is loaded, so the array tracks the visible
 * window.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGridCanvas extends Canvas {

    /**
     * Thumbnail resource names in item order, so index i belongs to item i + 1; skin type 2
     * appends b to each name.
     */
    private final String[] thumbNames = {"mth.cg", "mth.st", "mth.bm", "mth.pc", "mth.jp", "mth.sr", "mth.se", "mth.hp", "mth.ab"};
    private PageCanvas optionsScreen;
    /**
     * Padding on every side of a cell, so one grid step is cellWidth + 2 * cellPadding, e.g. 67 +
     * 12 = 79 pixels outside skin type 2.
     */
    private final int cellPadding = AppConfig.skinType == 2 ? 12 : 6;
    public Image buffer;
    private Image selectFrame;
    private Image pageBackground;
    private Image backgroundTile;
    private Image headerImage;
    private Image cellFrame;
    /**
     * Images for the visible window in row-major order, slot row * columns + col, indexed by
     * screen position rather than by item number.
     */
    private Image[] thumbnails;
    private int columns;
    private int rows;
    /**
     * Rows the nine items need, ceil(9 / columns), finished in buildGrid.
     */
    private int totalRows;
    /**
     * Rows scrolled off the top; selectedRow + scrollRow is the absolute row of the selection.
     */
    private int scrollRow;
    private int selectedCol;
    private int selectedRow;
    private int offsetX;
    private int offsetY;
    private int visibleCells; 
    /**
     * Item number 1..9 of the selection, also used to index headerLabels and choose the screen in
     * activateSelection.
     */
    private byte currentPage;
    private int cellWidth;
    private int cellHeight;
    private JameolAhkam midlet;
    /**
     * True only inside relayout, so that paint draws the spinner instead of a grid being rebuilt.
     */
    private boolean resizing = false;

    public ImageGridCanvas(JameolAhkam app) {
        setFullScreenMode(true); 
        midlet = app;
    }

    protected final void paint(Graphics g) {
        if (resizing) {
            midlet.loading.drawLoading(g);
            return;
        }
        g.drawImage(pageBackground, 0, 0, 0);
        for (int row = 0; row < rows; row++) {
            // The (row + 1) * (col + 1) <= 9 test only caps the loop; the break below is what ends
            // a partial final row.
            for (int col = 0; col < columns && (row + 1) * (col + 1) <= 9; col++) {  // 9 = number of items
                // Draw selector if current cell is selected
                if (col + 1 == selectedCol && row + 1 == selectedRow) {
                    g.drawImage(selectFrame, (selectedCol - 1) * (cellWidth + 2 * cellPadding) + offsetX + cellPadding, 
                    							(selectedRow - 1) * (cellHeight + 2 * cellPadding) + cellPadding + offsetY, 0);
                }
                // Draw cell and thumbnail
                g.drawImage(cellFrame, col * (cellWidth + 2 * cellPadding) + offsetX + cellPadding, 
                						row * (cellHeight + 2 * cellPadding) + cellPadding + offsetY, 0);
                // The thumbnail shares the frame's origin and is taken by visible slot, so the
                // slots must already be shifted to match scrollRow.
                g.drawImage(thumbnails[row * columns + col], col * (cellWidth + 2 * cellPadding) + offsetX + cellPadding, 
                										row * (cellHeight + 2 * cellPadding) + cellPadding + offsetY, 0);
                // Stop if last item reached
                if (row == rows - 1 && totalRows == row + 1 + scrollRow) {
                    if (9 % columns != 0 && col + 1 == 9 % columns) break;
                }
            }
        }
        // Draw page number (bottom center)
        String pageStr = currentPage + "/" + 9;
        int pageStrX = (AppConfig.screenWidth - midlet.numFont.stringWidth(pageStr)) / 2;
        // Centres the counter in the footer: with screenHeight 320, footerHeight 40 and a 10 pixel
        // font, y = 320 - 15 - 10 = 295, leaving 15 pixels above and below.
        int pageStrY = AppConfig.screenHeight - (AppConfig.footerHeight - midlet.numFont.getHeight()) / 2 - midlet.numFont.getHeight();
        midlet.numFont.drawString(g, pageStr, pageStrX, pageStrY, (byte) 1, (byte) 0);

        // Draw header label (top center)
        int titleIndex = currentPage - 1;
        g.drawImage(midlet.headerfooter.getBackground(), 0, 0, 0);
        PageTextRenderer titrFont = AppConfig.app.titrFont;
        titrFont.setMaxLines(1);
        titrFont.setGraphics(g);
        // One encoded label per item, indexed by currentPage - 1, so currentPage must stay within
        // 1..9.
        byte[][] headerLabels = new byte[][]{
        	{18, 114, 13, 15, 41},
        	{24, 22, 1, 32, 16, -33, 21, 6, 112},
        	{32, 1, 10, 34, 26, 12, 30, -33, -57, 29, 1, -58},
        	{18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36},
        	{2, 13, 26, -33, 2, 113, -33, 21, 66, -26, 19, 113},
        	{8, 66, 6, 47, 27},
        	{5, 25, 17, 33, 22, 1, 4},
        	{12, 0, 29, 25, 22, 1},
        	{10, 12, 2, 1, 12, 28, -33, 21, 1}
        };
        // The measured width both centres the label and becomes the renderer's line width, with
        // one line allowed as set above.
        short labelWidth = AppConfig.app.pageCodec.textWidth(headerLabels[titleIndex], 0, headerLabels[titleIndex].length);
        int labelX = (AppConfig.screenWidth - labelWidth) / 2;
        int labelY = (AppConfig.headerHeight - titrFont.lineHeight) / 2;
        titrFont.setText(headerLabels[titleIndex], 0, headerLabels[titleIndex].length);
        titrFont.setLineWidth(labelWidth);
        titrFont.setOrigin(labelX, labelY);
        
        // Whatever plainGlyphs holds, the renderer flag is left true after drawing, because it is
        // set back when plainGlyphs is false.
        titrFont.selectImage(AppConfig.plainGlyphs);
        titrFont.draw();
        if (!AppConfig.plainGlyphs) {
            titrFont.selectImage(!AppConfig.plainGlyphs);
        }
    }
    
    public final Image getBackgroundTile() {
    	return backgroundTile;
    }
    
    /**
     * Fills with the highlight colour, tiles backgroundTile, and in portrait adds header strips at
     * the left and right edges; landscape swaps the width and height used.
     */
    public final void drawBackground(Graphics g, boolean isLandscape) {
        int screenW, screenH;
        if (isLandscape) {
            screenW = AppConfig.screenHeight;
            screenH = AppConfig.screenWidth;
        } else {
            screenW = AppConfig.screenWidth;
            screenH = AppConfig.screenHeight;
        }

        // Draw highlight background
        g.setColor(AppConfig.colorHighlight);
        g.fillRect(0, 0, screenW, screenH);

        // Draw tile background
        ByteUtil.tileImage(g, backgroundTile, screenW, screenH, 0, 0);

        // Draw skin header if needed
        int halfW = headerImage.getWidth() / 2;
        if (!isLandscape) {
            ByteUtil.tileImage(g, headerImage, halfW, screenH, 0, 0);
            // The clip limits the next pass to the rightmost halfW columns, and starting it at
            // screenW - 2 * halfW puts the image's right half there.
            g.clipRect(screenW - halfW, 0, halfW, screenH);
            ByteUtil.tileImage(g, headerImage, halfW << 1, screenH, screenW - (halfW << 1), 0);
            // Restores the clip to the whole screen, not to any clip the caller had.
            g.setClip(0, 0, screenW, screenH);
        }
    }
	
    /**
     * Order matters: headerfooter must exist before loadHeaderImages builds it, and pointerManager
     * must exist before updatePointerLayout configures it. pointerManager is created only when
     * AppConfig.touchEnabled is set, and the pointer handlers below use it without a null check.
     */
    public final void initResources() {
    	
        midlet.nFont = new NumberFormatter();
        midlet.nFont.setFontSize(AppConfig.fontSizeIndex);

        midlet.headerfooter = new MenuBar();
        loadHeaderImages();

        midlet.numKeypad = new NumKeypad();
        midlet.numFont = new NumberFont();
        midlet.scrollbar = new ScrollBar();
        midlet.dataReader = new DataReader();
        midlet.loadlist = new PageLoader();
        midlet.selectOption = new SelectMenu();
        // Each loading.advance steps the spinner and repaints it at once, so progress is shown
        // while this runs.
        midlet.loading.advance();

        if (AppConfig.touchEnabled) {
            midlet.pointerManager = new PointerManager();
            midlet.virtualKeypad = new VirtualKeypad();
            AppConfig.keypadIcon = midlet.pageCodec.loadImage("/mth.th/mth.cn/mth.kp");
            updatePointerLayout();
        }

        midlet.remind = new IntPairTable();
        midlet.highlight = new ShortPairTable();

        midlet.userpage = new UserPage();
        midlet.userpage.fromBytes(AppConfig.userPages);
        midlet.review = new ReaderCanvas2(midlet);
        // A single PageCanvas serves several menu items; activateSelection only changes its mode.
        optionsScreen = new PageCanvas();

        new LightKeeperThread().start();
    }

    /**
     * Pushes the current screen and bar sizes into pointerManager; relayout calls it again so
     * touch areas follow a rotation.
     */
    private void updatePointerLayout() {
        if (AppConfig.touchEnabled) {
            midlet.pointerManager.setScreenSize(AppConfig.screenWidth, AppConfig.screenHeight);
            midlet.pointerManager.setStep(4);
            midlet.pointerManager.setHeaderHeight(AppConfig.headerHeight);
            midlet.pointerManager.setFooterHeight(AppConfig.footerHeight);
            // Both soft key zones are a third of the width, e.g. 80 pixels on a 240 pixel screen.
            midlet.pointerManager.setSoftKeyWidths(AppConfig.screenWidth / 3, AppConfig.screenWidth / 3);
            midlet.pointerManager.setKeyArea(15, AppConfig.screenHeight);
            AppConfig.keypadIcon = midlet.pageCodec.loadImage("/mth.th/mth.cn/mth.kp");
        }
    }

    /**
     * Reloads skin images, the screen buffer and the header bar images at the current AppConfig
     * size, then rebuilds the grid; shared by initResources and relayout.
     */
    private void loadHeaderImages() {
        backgroundTile = midlet.pageCodec.loadImage("/mth.th/mth.cn/mth.bgt");
        headerImage = midlet.pageCodec.loadImage("/mth.th/mth.cn/" + (AppConfig.skinType == 2 ? "mth.hb" : "mth.hs"));
        AppConfig.margin = (byte) (headerImage.getWidth() / 2);

        // The old buffer is dropped before the replacement is allocated, so the field never holds
        // both.
        buffer = null;
        buffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);

        midlet.headerfooter.buildImages();
        midlet.loading.advance();

        buildGrid();
    }

    /**
     * Resets the selection to item 1 with no scroll, so any relayout returns the menu to its first
     * item.
     */
    private void buildGrid() {
        currentPage = 1;
        selectedRow = 1;
        selectedCol = 1;
        scrollRow = 0;

        if (AppConfig.skinType == 2) {
            cellWidth = 95;
            cellHeight = 95;
        } else {
            cellWidth = 67;
            cellHeight = 67;
        }

        // Composite painted once here and drawn whole by paint: border colour, tiled texture, a
        // centred picture and the bar labels.
        pageBackground = null;
        pageBackground = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        Graphics pg = pageBackground.getGraphics();

        // Draw background
        pg.setColor(AppConfig.colorBorder);
        pg.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        ByteUtil.tileImage(pg,
                midlet.pageCodec.loadImage("/mth.mm/mth.bgt"),
                AppConfig.screenWidth, AppConfig.screenHeight, 0, 0);

        String hiBpath = "/mth.mm/" + (AppConfig.skinType != 2 ? "mth.bg" : "mth.bgb");
        Image hiBImage = midlet.pageCodec.loadImage(hiBpath);

        // Centred horizontally; vertically only when the screen is taller than the picture,
        // otherwise pinned to the top.
        int hx = (pageBackground.getWidth() - hiBImage.getWidth()) / 2;
        int hy = (pageBackground.getHeight() > hiBImage.getHeight())
                ? (pageBackground.getHeight() - hiBImage.getHeight()) / 2 : 0;
        pg.drawImage(hiBImage, hx, hy, 0);
        midlet.loading.advance();


        midlet.headerfooter.drawLabels(pg, (byte) 5, (byte) 0, (byte) 13); 

        // Example: width 240 gives 240 / 79 = 3 columns; height 320 with bars totalling 80 gives
        // 240 / 79 = 3 rows, so totalRows 3 and visibleCells 9.
        columns = AppConfig.screenWidth / (cellWidth + 2 * cellPadding);
        rows = (AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight)) / (cellHeight + 2 * cellPadding);
        totalRows = 9 / columns;
        visibleCells = columns * rows;

        thumbnails = null;
        thumbnails = new Image[visibleCells];
        String hiImgPath = "/mth.mm/" + (AppConfig.skinType != 2 ? "mth.hi" : "mth.hib");

        // Only the items that fit the window load now; with 2 columns and 2 rows, slots 0..3 get
        // items 1..4 and the rest load as scrolling reaches them.
        for (int i = 0; i < visibleCells && i < 9; i++) {
            String path = "/mth.mm/" + (AppConfig.skinType != 2 ? thumbNames[i] : thumbNames[i] + "b");
            thumbnails[i] = midlet.pageCodec.loadImage(path);
        }

        // A window larger than the list shrinks to the rows actually used: 4 columns and 4 rows
        // give rows = 2, plus 1 for item 9, so 3.
        if (9 < visibleCells) {
            rows = 9 / columns;
            if (9 % columns != 0) rows++;
        }
        // Rounds totalRows up: 9 / 2 = 4 becomes 5 because item 9 sits alone on the last row.
        if (9 % columns != 0) totalRows++;

        // Center grid on screen
        offsetX = (AppConfig.screenWidth - columns * (cellWidth + 2 * cellPadding)) / 2;
        // Centres the grid vertically in the area between header and footer, then moves it below
        // the header.
        if (9 > columns) {
            offsetY = (AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight) - rows * (cellHeight + 2 * cellPadding)) / 2;
            offsetY += AppConfig.headerHeight;
        } else {
            offsetY = 0;
        }

        cellFrame = midlet.pageCodec.loadImage("/mth.mm/" + (AppConfig.skinType != 2 ? "mth.hi" : "mth.hib"));
        selectFrame = midlet.pageCodec.loadImage("/mth.mm/" + (AppConfig.skinType != 2 ? "mth.spi" : "mth.spib"));
        midlet.loading.advance();
    }

    /**
     * Maps key codes to actions, derives currentPage from the selection and repaints only when the
     * item number changed; the pointer handlers reuse it by passing the same codes.
     */
    protected final void keyPressed(int keyCode) {
        byte previousPage = currentPage; // Track previous page for repaint decision

        switch (keyCode) {
            case -22:
            case -11:
            case -7:
                // Exit the MIDlet
                midlet.finalExit();
                break;

            case -21:
            case -6:
            case -5:
                // Activate the currently selected cell (enter page)
                activateSelection();
                break;

            case -4:
                // Move selection right
                moveRight();
                break;

            case -3:
                // Move selection left
                moveLeft();
                break;

            case -2:
                // Move selection down
                moveDown();
                break;

            case -1:
                // Move selection up
            	int tempScroll = scrollRow;

                if (selectedRow > 1) selectedRow--;
                else if (selectedRow == 1 && scrollRow > 0) scrollRow--;

                if (tempScroll != scrollRow) {
                    // scrollRow is put back to its old value while the rows are shifted and the
                    // new top row is loaded, then the decrement below restores the new value.
                    scrollRow++;

                    // Shift thumbnails down by one row
                    int rowIndex = 2;

                    int subLoopVar = visibleCells - (rowIndex * columns);

                    while (rowIndex <= rows && visibleCells > 2) {

                        if (subLoopVar != visibleCells - ((rowIndex - 1) * columns))
                            thumbnails[subLoopVar + columns] = thumbnails[subLoopVar];

                        if (subLoopVar == visibleCells - ((rowIndex - 1) * columns)) {
                            rowIndex++;
                            subLoopVar = visibleCells - (rowIndex * columns);
                            if (rowIndex <= rows)
                                thumbnails[subLoopVar + columns] = thumbnails[subLoopVar];
                        }
                        subLoopVar++;
                    }

                    // Load the newly visible top row
                    int startPageIdx = 1 + (scrollRow - 1) * columns;
                    int endPageIdx = 1 + scrollRow * columns;
                    int thumbIdx = 0;

                    while (startPageIdx < endPageIdx) {
                        String thumbPath = "/mth.mm/" + (AppConfig.skinType != 2 ? thumbNames[startPageIdx - 1] : thumbNames[startPageIdx - 1] + "b");
                        thumbnails[thumbIdx] = midlet.pageCodec.loadImage(thumbPath);
                        startPageIdx++;
                        thumbIdx++;
                    }

                    scrollRow--;
                }
                break;
        }

        // Example: column 1, row 2, scrollRow 1 and 2 columns give 1 + (2 - 1 + 1) * 2 = item 5.
        currentPage = (byte) (selectedCol + (selectedRow - 1 + scrollRow) * columns);

        if (currentPage != previousPage) {
            repaint();
        }
    }


    // Stub for key release event - currently no handling needed
    protected final void keyReleased(int keyCode) {
    }

    // Handles key repeat events by forwarding supported keys to keyPressed
    protected final void keyRepeated(int keyCode) {
        switch (keyCode) {
            case -1:
            case -2:
            case -3:
            case -4:
                keyPressed(keyCode);
                break;
        }
    }

    // Move selection right
    private void moveRight() {
        int tempScroll = this.scrollRow;  // save current scroll, to detect scroll movement

        if (this.selectedCol < this.columns) {
            // Move within the same row to the right
            if (this.selectedRow + this.scrollRow != this.totalRows || this.selectedCol != 9 % columns) {
                this.selectedCol++;
            }
        } else if (this.selectedRow + this.scrollRow < this.totalRows) {
            // Reached end of row, move to next row
            if (this.selectedCol == this.columns) {
                this.selectedCol = 1;
            }

            if (this.selectedRow == this.rows) {
                // Already at last visible row, scroll down if possible
                if (this.selectedRow + this.scrollRow != this.totalRows) {
                    this.scrollRow++;
                }
            } else {
                // Move selection down one row
                this.selectedRow++;
            }
        }

        // If scroll changed, update visible thumbnails
        if (tempScroll != this.scrollRow) {
            // Work with the old scrollRow; the increment at the end reapplies the scroll.
            this.scrollRow--;

            // Shift thumbnails up by one row
            int row = this.rows;
            int offset = this.visibleCells - (row * this.columns);  // start index of the first visible row

            // Copies run top-down, each slot taking the one columns below it, so every row is read
            // before it is overwritten.
            while (row >= 2 && this.visibleCells > 2 && this.thumbnails.length > offset + this.columns) {
                // Move thumbnails from below to current position
                this.thumbnails[offset] = this.thumbnails[offset + this.columns];

                // Check if rows changed after shifting
                if (offset == this.visibleCells - ((row - 1) * this.columns)) {
                    row--;
                    offset = this.visibleCells - (row * this.columns);
                }

                offset++;
            }

            // Calculate how many items to add in the new row
            int itemsToAdd = (scrollRow + selectedRow == totalRows && 9 % columns != 0) 
						? 9 % columns 
						: columns;
			int i = (scrollRow + selectedRow) * columns + 1;
			int thumbIdx = visibleCells - columns;
			
			// The i <= 9 bound stops a partial final row, so in that example only item 9 loads and
			// slot 3 keeps an image that paint's break never reaches.
			while (i < (scrollRow + selectedRow) * columns + 1 + itemsToAdd 
						&& i <= 9) {
			    String path = "/mth.mm/" + (AppConfig.skinType != 2 ? this.thumbNames[i - 1] : this.thumbNames[i - 1] + "b");
			    this.thumbnails[thumbIdx] = this.midlet.pageCodec.loadImage(path);
			    i++;
			    thumbIdx++;
			}


            this.scrollRow++;
        }
    }


    // Move selection down
    private void moveDown() {
        int tempScroll = this.scrollRow;  // save current scroll, to detect scroll movement

        if (this.selectedRow == this.rows && this.scrollRow < this.totalRows - this.rows) {
            // Special case: selected row is max and scroll can increase
            if (this.scrollRow == this.totalRows - this.rows - 1 && this.selectedCol > 9 % this.columns && 9 % this.columns != 0) {
                // If on the last row and col greater than remainder, move selection down and scroll
                this.selectedRow = this.rows;
                this.selectedCol = 1;
                this.scrollRow++;
            } else if (this.scrollRow < this.totalRows - this.rows) {
                // Otherwise just scroll down
                this.scrollRow++;
            }
        } else if (this.selectedRow < this.rows) {
            // Selected row less than max: move down normally
            if ((this.scrollRow == this.totalRows - this.rows || this.totalRows <= this.rows) 
                    && this.selectedRow == this.rows - 1 && this.selectedCol > 9 % this.columns && 9 % this.columns != 0) {
                // On the second-to-last row with col beyond remainder, jump to first col of last row
                this.selectedRow = this.rows;
                this.selectedCol = 1;
            } else if (this.scrollRow < this.totalRows - this.rows && this.selectedRow == this.rows) {
                // Scroll down if possible
                this.scrollRow++;
            } else {
                // Just move selection down
                this.selectedRow++;
            }
        }

        // If scroll changed, shift thumbnails and add new ones
        if (tempScroll != this.scrollRow) {
            // Same shift and bottom-row load as in moveRight, done with the old scrollRow.
            this.scrollRow--;

            // Shift thumbnails up by one row
            int row = this.rows;
            int offset = this.visibleCells - (row * this.columns);  // start index of the first visible row

            while (row >= 2 && this.visibleCells > 2 && this.thumbnails.length > offset + this.columns) {
                // Move thumbnails from below into current offset
                this.thumbnails[offset] = this.thumbnails[offset + this.columns];

                // Check if rows changed after shifting
                if (offset == this.visibleCells - ((row - 1) * this.columns)) {
                    row--;
                    offset = this.visibleCells - (row * this.columns);
                }

                offset++;
            }

            // Add new thumbnails in the last row
            int itemsToAdd = ((this.scrollRow + this.selectedRow == this.totalRows) && 9 % this.columns != 0)
					? 9 % this.columns
					: this.columns;
			int i = (this.scrollRow + this.selectedRow) * this.columns + 1;
			int thumbIndex = this.visibleCells - this.columns;
			
			while (i < (this.scrollRow + this.selectedRow) * this.columns + 1 + itemsToAdd 
						&& i <= 9) {
			    String path = "/mth.mm/" + (AppConfig.skinType != 2 ? this.thumbNames[i - 1] : this.thumbNames[i - 1] + "b");
			    this.thumbnails[thumbIndex] = this.midlet.pageCodec.loadImage(path);
			    i++;
			    thumbIndex++;
			}


            this.scrollRow++;
        }
    }

    // Move selection left
    private void moveLeft() {
        int tempScroll = scrollRow;

        // At the top-left visible cell with hidden rows above, left scrolls up one row and moves
        // to the last column, the item before.
        if (scrollRow > 0 && selectedCol == 1 && selectedRow == 1) {
            // اگر در اولین سطر و اولین ستون باشیم، و اسکرول بالایی داریم
            if (selectedRow + scrollRow > totalRows) {
                selectedRow = rows;
            } else if (selectedRow > 1) {
                selectedRow--;
            } else {
                scrollRow--;
            }
            // ستون را به ستون آخر می‌بریم
            selectedCol = columns;
        } else if (selectedCol > 1) {
            // حرکت به چپ در همان سطر
            selectedCol--;
        } else if (selectedRow > 1) {
            // اگر در اولین ستون سطر هستیم و سطر بالایی وجود دارد
            selectedCol = columns;
            selectedRow--;
        }

        // در صورت تغییر scrollRow، شروع به شیفت کردن کنیم
        if (tempScroll != scrollRow) {
            // Same bottom-up shift and top-row load as the up key, with the old scrollRow restored
            // meanwhile.
            scrollRow++;

            int row = 2;
            int subLoopVar = visibleCells - (row * columns);
            
				while (row <= rows && visibleCells > 2) {
				    if (subLoopVar != visibleCells - ((row - 1) * columns)) {
				        thumbnails[subLoopVar + columns] = thumbnails[subLoopVar];
				    }
				
				    if (subLoopVar == visibleCells - ((row - 1) * columns)) {
				        row++;
				        subLoopVar = visibleCells - (row * columns);
				        if (row <= rows) {
				            thumbnails[subLoopVar + columns] = thumbnails[subLoopVar];
				        }
				    }
				
				    subLoopVar++;
				}


            int n = 1 + (scrollRow - 1) * columns;
            int m = 1 + scrollRow * columns;
            // ioErrLoop is the destination slot, 0 up to columns - 1, while n walks the item
            // numbers.
            for (int ioErrLoop = 0; n < m; ioErrLoop++) {
                String path = "/mth.mm/" + (AppConfig.skinType != 2 ? thumbNames[n - 1] : thumbNames[n - 1] + "b");
                thumbnails[ioErrLoop] = midlet.pageCodec.loadImage(path);
                n++;
            }

            scrollRow--;
        }
    }

	/**
	 * Opens the screen for currentPage: items 1, 2, 5 and 6 reuse optionsScreen with a mode byte,
	 * while the others build a new screen each time.
	 */
	private void activateSelection() {
	    OptionScreen opt;
	
	    switch (currentPage) {
	        case 1:
	            // The category reader is created only on the first use and kept on the midlet
	            // afterwards.
	            if (midlet.category == null) {
	                midlet.category = new ReaderCanvas(midlet);
	            }
	            optionsScreen.setMode((byte) 4);
	            midlet.setCurrent(optionsScreen);
	            break;
	
	        case 2:
	            optionsScreen.setMode((byte) 8);
	            midlet.setCurrent(optionsScreen);
	            break;
	
	        case 3:
	            opt = new OptionScreen();
	            opt.enter(this);
	            midlet.setCurrent(opt);
	            break;
	
	        case 4:
	            ReadCanvas readCanvas = new ReadCanvas();
	            readCanvas.open(this);
	            midlet.setCurrent(readCanvas);
	            break;
	
	        case 5:
	            optionsScreen.setMode((byte) 15);
	            midlet.setCurrent(optionsScreen);
	            break;
	
	        case 6:
	            optionsScreen.setMode((byte) 3);
	            midlet.setCurrent(optionsScreen);
	            break;
	
	        case 7:
	            MainCanvas mainCanvas = new MainCanvas(midlet, this);
	            midlet.setCurrent(mainCanvas);
	            break;
	
	        case 8: {
	            // noTextIndent is set before the reading screen is built.
	            AppConfig.noTextIndent = true;
	            ReadingCanvas readZohr = new ReadingCanvas(midlet, this, (byte) 5);
	            readZohr.openPage("/mth.da/2/2");
	            midlet.setCurrent(readZohr);
	            break;
	        }
	
	        case 9: {
	            AppConfig.noTextIndent = true;
	            ReadingCanvas readSobh = new ReadingCanvas(midlet, this, (byte) 6);
	            readSobh.openPage("/mth.da/2/1");
	            midlet.setCurrent(readSobh);
	            break;
	        }
	    }
	}


    protected final void pointerPressed(int x, int y) {
        midlet.pointerManager.pressed(x, y);
    }

	protected final void pointerReleased(int x, int y) {
	    // A press that pointerManager has already consumed is ignored here.
	    if (midlet.pointerManager.isConsumed()) return;
	
	    // Check if the click is within the grid area
	    if (y > offsetY && y < offsetY + rows * (cellHeight + 2 * cellPadding)
	            && x > offsetX && x < offsetX + columns * (cellWidth + 2 * cellPadding)) {
	
	        // Example: offsetX 1 and a 79 pixel step put x = 100 in column (99 / 79) + 1 = 2.
	        int clickedCol = (x - offsetX) / (cellWidth + 2 * cellPadding) + 1;
	        int clickedRow = (y - offsetY) / (cellHeight + 2 * cellPadding) + 1;
	        byte clickedPage = (byte) ((clickedRow - 1 + scrollRow) * columns + clickedCol);
	
	        // If clicked page is within range
	        if (clickedPage <= 9) {
	            // The first tap on an item selects it; a second tap on the selected item opens it.
	            if (clickedPage != currentPage) {
	                // Select and repaint new item
	                currentPage = clickedPage;
	                selectedRow = clickedRow;
	                selectedCol = clickedCol;
	                repaint();
	            } else {
	                // Open selected page if already selected
	                activateSelection();
	            }
	
	            return;
	        }
	    }
	
	    // Let the pointer manager handle the click
	    midlet.pointerManager.released(x, y);
	
	    // Taps outside the grid or past item 9 fall back to gestures: 31 and 32 reach the activate
	    // codes, 33 the exit code.
	    switch (midlet.pointerManager.getGesture()) {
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
	
	    // Swipes become arrow keys: 21 down, 23 up, 22 right and 24 left.
	    switch (midlet.pointerManager.getGesture()) {
	        case 21:
	            keyPressed(-2);
	            break;
	        case 23:
	            keyPressed(-1);
	            break;
	        case 22:
	            keyPressed(-4);
	            break;
	        case 24:
	            keyPressed(-3);
	            break;
	    }
	
	    // Update current page based on selection and scrolling
	    currentPage = (byte) ((selectedRow - 1 + scrollRow) * columns + selectedCol);
	}


    protected final void sizeChanged(int newWidth, int newHeight) {
        // Acts only when this canvas is showing and the new size is the old one with width and
        // height swapped.
        if (midlet.getCurrentDisplay() == this
                && newWidth == AppConfig.screenHeight
                && newHeight == AppConfig.screenWidth) {
            relayout(newWidth, newHeight, this, 0);  // Rearrange UI elements
            repaint();
        }
    }

    /**
     * Stores the new size, shows the spinner on the given canvas and rebuilds layout, images and
     * touch areas; the grid comes back at item 1 because buildGrid resets the selection.
     */
    public final void relayout(int newWidth, int newHeight, Canvas canvas, int offset) {
        AppConfig.screenHeight = newHeight;
        AppConfig.screenWidth = newWidth;
        resizing = true;
        // The spinner gets offset + 4 steps of 360 / (offset + 4) degrees; with offset 0, the
        // advances here, in loadHeaderImages and twice in buildGrid make four, which close the
        // ring at 360.
        midlet.loading.restart(canvas, offset + 4);
        midlet.loading.advance();

        byte oldScreenMode = AppConfig.screenMode;
        ByteUtil.updateScreenMode();
        // The title font is reloaded only when the screen mode actually changed.
        if (oldScreenMode != AppConfig.screenMode) {
            midlet.titrFont.loadFont(AppConfig.screenMode);
        }

        loadHeaderImages();
        if (AppConfig.touchEnabled) updatePointerLayout();
        resizing = false;
    }

}
