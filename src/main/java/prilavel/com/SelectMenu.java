/*
 * SelectMenu draws a one-line-per-item text list inside a rounded panel, with a highlight bar
 * image behind the selected row, optional checkboxes, and either a side scrollbar or a grid of
 * arrow markers. Layout comes first, from initLayout or initGrid, which size the bar and set
 * rowHeight; items then come from setItemBytes as ready byte strings, or from setItemIds, whose id
 * arrays paint turns into text with prefixParts and records held in a 20-entry most-recent-first
 * cache. moveDown, moveUp, setSelected and indexAt move selectedIndex, topIndex and cursorOffset,
 * and paint reads them. When the selected text is wider than the bar, paint schedules a ScrollTask
 * on the shared Timer, and paintSelection redraws only that row from the task's buffer and offset.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectMenu {
    private Canvas canvas;
    private ScrollBar
            scrollbar;
    private Timer timer;
    private ScrollTask scrollTask;
    private PageTextRenderer
            titleFont;
    /**
     * Highlight bar, innerWidth by rowHeight, built by createBuffer; paint and paintSelection draw
     * it at the cursor row before the text so the text sits on top.
     */
    private Image buffer = null;
    /**
     * Two marker frames: index 1 marks the current group or position in grid mode, index 0 every
     * other one; index 0's size also sets the grid mark sizes.
     */
    private Image[] arrows = null;
    /**
     * -1 means paint draws no panel; createBuffer also fills the bar's end caps with this colour,
     * so it must be set before initLayout or initGrid to affect the bar.
     */
    private int backColor = -1;
    private int borderColor = -1;
    /**
     * originX, originY, width and height describe the list area, inset 4 px on each side from the
     * panel that getBounds reports; height excludes the marker strip of markHeight below it.
     */
    private short originX;
    private short originY;
    private short width;
    private short height;
    /**
     * Width of one end cap; text is clipped to the bar minus both caps.
     */
    private short edgeWidth;
    private short innerWidth;
    private short rowHeight;
    /**
     * Outside grid mode markWidth is the scrollbar's width and markHeight is 0, so no strip is
     * reserved below the list.
     */
    private byte markWidth = 4;
    private byte markHeight = 0;
    private short itemCount = 0;
    /**
     * cursorOffset stays equal to selectedIndex - topIndex, the row of the cursor within the
     * visible window of visibleCount rows.
     */
    private short topIndex = 0;
    private short visibleCount = 0;
    private short cursorOffset = 0;
    private short selectedIndex = 0;
    /**
     * In grid mode columns is the size of one group of items (how many vertical markers fit in
     * height) and rows is the number of groups; for 7 items and columns 3, rows is 3.
     */
    private byte columns = 0;
    private byte rows = 0;
    /**
     * Sum of all prefixParts lengths, added once to every composed item's size.
     */
    private short totalBytes = 0;
    private byte[][] itemBytes = null;
    private int[][] itemIds = null;
    private byte[][] prefixParts = null;
    /**
     * Set through setChanged and cleared by paintSelection and cancelScrollTask; isChanged reports
     * it.
     */
    private boolean changed = false;
    private boolean scrolling = true;
    private boolean scrollbarMode = false;
    private boolean gridMode = false;
    /**
     * Filled only by saveScrollState and consumed once by restoreScrollState; savedIndex holds the
     * task's scroll limit.
     */
    private byte[] savedBytes = null;
    private int savedIndex = 0;
    private int savedOffset = 0;
    /**
     * One flag per item, indexed like the items; paint reads entries topIndex to topIndex +
     * visibleCount - 1.
     */
    private boolean[] checked;
    private boolean checkable = true;
    private Image[] checkImages = null;
    /**
     * Number of filled cache slots, from 0 up to 20.
     */
    private short cacheSize;
    /**
     * Holds up to 20 records, most recently used at index 0. ReadBuffer.recordId is the cache key.
     */
    private ReadBuffer[] cache;

    /**
     * Reads the title font and scrollbar from AppConfig.app, so that must be set first; one Timer
     * serves every scroll task this menu creates. skinType 2 picks the second marker frame set.
     */
    public SelectMenu() {
        this.titleFont = AppConfig.app.titrFont;
        this.scrollbar = AppConfig.app.scrollbar;
        this.timer = new Timer();
        this.cache = new ReadBuffer[20];
        this.cacheSize = 0;

        if (AppConfig.skinType == 2) {
            arrows = AppConfig.app.pageCodec.loadFrames("/mth.th/mth.cn/mth.bltb", 2, true);
        } else {
            arrows = AppConfig.app.pageCodec.loadFrames("/mth.th/mth.cn/mth.blt", 2, true);
        }
        checkImages = AppConfig.app.pageCodec.loadFrames("/mth.th/mth.cn/mth.chbx", 2, true);
    }

    /**
     * Enabling resets marks to 4 by 0 and turns grid mode off; disabling only clears the flag and
     * keeps the mark sizes.
     */
    private void setScrollbarMode(boolean enabled) {
        this.scrollbarMode = enabled;
        
        if (enabled) {
            this.markWidth = 4;
            this.markHeight = 0;
            this.gridMode = false;
        }
    }

    /**
     * Mark sizes become the marker image's size plus 4 px padding, and scrollbar mode is switched
     * off.
     */
    private void setGridMode(boolean enabled) {
        this.gridMode = enabled;
        
        if (enabled) {
            this.markWidth = (byte) (this.arrows[0].getWidth() + 4);
            this.markHeight = (byte) (this.arrows[0].getHeight() + 4);
            this.scrollbarMode = false;
        }
    }

    public final void setBackColor(int color) {
        this.backColor = color;
    }

    public final void setBorderColor(int color) {
        this.borderColor = color;
    }

    /**
     * Grid mode is set after scrollbar mode, so when both flags are true grid wins. Example: x 10,
     * w 100 gives originX 14 and width 92. createBuffer must run after width, modes and checkable
     * are set, since innerWidth comes from all three; visibleCount is recomputed from height when
     * items arrive.
     */
    public final void initLayout(Canvas c, short x, short y, short w, short h, boolean scrollMode, boolean gridMode) {
        this.canvas = c;
        this.checkable = false;
        
        setScrollbarMode(scrollMode);
        setGridMode(gridMode);
        
        this.originX = (short) (x + 4);
        this.originY = (short) (y + 4);
        this.width = (short) (w - 8);
        this.height = (short) (h - (this.markHeight + 8));
        
        createBuffer();
        clearData();
        
        this.scrollbar.setThumbColor(AppConfig.colorGrayDark);
        this.scrollbar.setBorderVisible(false);
        this.scrollbar.setLocation(this.originX, this.originY);
        this.scrollbar.setSize(this.markWidth, this.height);
        
        this.visibleCount = (short) (h / this.rowHeight);
    }

    /**
     * Always uses grid mode and ignores the two mode flags. Width is the screen minus two margins
     * for skinType 0, otherwise 7/9 of the screen, centred horizontally and then inset by 4 px.
     */
    public final void initGrid(Canvas c, int count, boolean scrollMode, boolean gridMode, boolean enableCheckbox) {
        this.checkable = enableCheckbox;
        this.canvas = c;
        
        if (AppConfig.skinType == 0) {
            this.width = (short) (AppConfig.screenWidth - (AppConfig.margin << 1));
        } else {
            this.width = (short) (AppConfig.screenWidth * 7 / 9);
        }
        
        this.originX = (short) ((AppConfig.screenWidth - this.width) / 2);
        this.originX += 4;
        this.width -= 8;
        
        setScrollbarMode(false);
        setGridMode(true);
        
        // Space for the marker strip plus both 4 px insets. rowHeight is known only after
        // createBuffer, so the height is computed after it.
        short offsetY = (short) (this.markHeight + 8);
        createBuffer();
        
        int rowStep = this.rowHeight + 5;
        int maxHeight = AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight + 10);
        // Each item gets rowHeight + 5; with rowHeight 20, markHeight 14 and count 3 this is 3*25
        // + 22 = 97, capped to the screen minus header, footer and 10.
        int newHeight = (count * rowStep) + offsetY;
        this.height = (short) ((newHeight > maxHeight) ? maxHeight : newHeight);
        
        // Centres the panel in the band between header and footer, then insets it; height then
        // drops the strip and insets to leave the list area.
        this.originY = (short) ((short) ((AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight) - this.height) / 2) + AppConfig.headerHeight);
        this.originY += 4;
        this.height -= offsetY;
        
        clearData();
        this.visibleCount = (short) (this.height / this.rowHeight);
    }

    public final void setChecked(boolean[] checkStates) {
        this.checked = checkStates;
    }

    /**
     * Must be set before painting id-based items: part i precedes value i of each id array, and
     * the last part sits right before the record bytes.
     */
    public final void setItems(byte[][] prefixData) {
        this.prefixParts = prefixData;
        this.totalBytes = 0;
        
        for (int i = 0; i < this.prefixParts.length; i++) {
            this.totalBytes += this.prefixParts[i].length;
        }
    }

    /**
     * Replaces byte items. Checkbox flags restart unchecked only when checkable. Any marquee is
     * stopped because its text belongs to the old list. Selection indices are kept, so callers
     * should call reset or setSelected after changing lists.
     */
    public final void setItemIds(int[][] ids) {
        this.itemIds = ids;
        this.itemBytes = null;
        
        if (checkable) {
            this.checked = new boolean[ids.length];
            for (int i = 0; i < ids.length; i++) {
                this.checked[i] = false;
            }
        }
        
        cancelScrollTask();
        computeCounts();
        updateScrollbar();
    }

    public final void setItemBytes(byte[][] data) {
        this.itemBytes = data;
        this.itemIds = null;
        
        cancelScrollTask();
        computeCounts();
        updateScrollbar();
    }

    public final boolean isChanged() {
        return changed;
    }

    public final boolean[] getChecked() {
        return checked;
    }

    /**
     * Partial redraw of the cursor row during a marquee, doing nothing without a task. The bar is
     * drawn over the old text, then text is clipped between the caps and shifted by the task's
     * offset. The clip is restored to the full screen afterwards.
     */
    public final void paintSelection(Graphics g) {
        if (scrollTask == null) {
            return;
        }
        
        int y = originY + (cursorOffset * rowHeight);
        changed = false;
        
        int drawX = originX + 4;
        if (scrollbarMode || gridMode) {
            drawX += markWidth;
        }
        
        g.drawImage(buffer, drawX, y + (rowHeight - buffer.getHeight()) / 2, 0);
        g.clipRect(drawX + edgeWidth, originY, innerWidth - (edgeWidth << 1), height);
        
        this.titleFont.setGraphics(g);
        this.titleFont.setLineWidth(innerWidth - 2 * edgeWidth);
        this.titleFont.setText(ScrollTask.readBuffer(scrollTask), 0, ScrollTask.readBuffer(scrollTask).length);
        
        if (AppConfig.alignToBuffer) {
            this.titleFont.setOrigin(drawX + edgeWidth + ScrollTask.readOffset(scrollTask), 
                    y + (rowHeight - this.titleFont.lineHeight) / 2);
        } else {
            this.titleFont.setOrigin(originX + markWidth + 4 + edgeWidth + ScrollTask.readOffset(scrollTask),
                    y + (rowHeight - this.titleFont.lineHeight) / 2);
        }
        
        this.titleFont.draw();
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    }

    /**
     * Full redraw: panel, bar, each visible row, checkboxes and scrollbar or markers; nothing is
     * drawn when there are no items.
     */
    public final void paint(Graphics g) {
        int length = itemBytes != null ? itemBytes.length : 0;
        int idsCount = itemIds != null ? itemIds.length : 0;
        
        if (length != 0 || idsCount != 0) {
            byte[] textData;
            
            if (backColor != -1) {
                int bgX = originX - 4;
                int bgY = originY - 4;
                int bgWidth = width + 8;
                int bgHeight = height + markHeight + 8;
                
                g.setColor(backColor);
                g.fillRoundRect(bgX, bgY, bgWidth, bgHeight, 10, 10);
                
                if (borderColor != -1) {
                    g.setColor(borderColor);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.drawRoundRect(bgX + 2, bgY + 2, bgWidth - 5, bgHeight - 5, 8, 8);
                }
            }
            
            int drawX = originX + 4;
            if (scrollbarMode || gridMode) {
                drawX += markWidth;
            }
            
            // The bar is centred vertically within the cursor row.
            int drawY = originY + (cursorOffset * rowHeight) + (rowHeight - buffer.getHeight()) / 2;
            g.drawImage(buffer, drawX, drawY, 0);
            
            titleFont.setGraphics(g);
            titleFont.setLineWidth(innerWidth - 2 * edgeWidth);
            titleFont.setMaxLines(1);
            
            // Stops any marquee; the loop below starts a new one only for the selected row, so
            // every full paint restarts it at offset 0.
            cancelScrollTask();
            g.clipRect(drawX + edgeWidth, originY, innerWidth - (edgeWidth << 1), height);
            
            // Visits items topIndex to topIndex + visibleCount - 1; the full-screen clip is
            // restored before leaving.
            int i = topIndex;
            while (true) {
                if (i >= topIndex + visibleCount) {
                    g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
                    break;
                }
                
                if (itemBytes == null) {
                    int[] idArray = itemIds[i];
                    int len1 = 0;
                    // The first value of each id array picks one of these byte strings, counting
                    // from 1.
                    byte[][] vocabData = {
                        {12, 15, 1, 19, 113},
                        {21, 25, 1, 15, 101, -33, 54, 46},
                        {0, 15, 6, 95, 6, 1, 117, 1, 4, -33, 8, 110, 11, -74},
                        {0, 15, 6, 95, 6, 1, 117, 1, 4, -33, 8, 110, 11, -73},
                        {0, 15, 6, 95, 6, 1, 117, 1, 4, -33, 8, 110, 11, -72}
                    };
                    
                    // The last id value is the record key for both the cache and getPage.
                    int lastId = idArray[idArray.length - 1];
                    byte[] recordBytes = null;
                    
                    // Look up the record in the cache and move a hit to the front
                    for (int j = 0; j < this.cacheSize; j++) {
                        if (this.cache[j].recordId == lastId) {
                            recordBytes = this.cache[j].data;
                            // The hit's id is saved before the shift below overwrites slot j.
                            int moveLen = this.cache[j].recordId;
                            
                            // Shifts slots j-1 to 0 up one place; for a hit at j = 2, slot 2 takes
                            // slot 1, slot 1 takes slot 0, and the hit goes to slot 0.
                            for (int k = j; k > 0; k--) {
                                this.cache[k].data = null;
                                this.cache[k].data = this.cache[k - 1].data;
                                this.cache[k].recordId = this.cache[k - 1].recordId;
                            }
                            
                            this.cache[0].data = recordBytes;
                            this.cache[0].recordId = moveLen;
                            break;
                        }
                    }
                    
                    // On a miss, load the record and insert it at the front
                    if (recordBytes == null) {
                        recordBytes = AppConfig.app.loadlist.getPage((short) idArray[idArray.length - 1]);
                        // Once 20 slots are full the count stays at 20 and the shift drops the
                        // entry in slot 19, the least recently used. On the first miss the loop
                        // does not run and only slot 0 is filled.
                        this.cacheSize++;
                        
                        if (this.cacheSize > 20) {
                            this.cacheSize = 20;
                        }
                        
                        for (int x = this.cacheSize - 1; x > 0; x--) {
                            this.cache[x] = null;
                            this.cache[x] = new ReadBuffer(this);
                            this.cache[x].data = this.cache[x - 1].data;
                            this.cache[x].recordId = this.cache[x - 1].recordId;
                        }
                        
                        this.cache[0] = null;
                        this.cache[0] = new ReadBuffer(this);
                        this.cache[0].data = recordBytes;
                        this.cache[0].recordId = lastId;
                    }
                    
                    // For prefixParts of length n, id values 0 to n-2 are used and the last
                    // element is the record id. Example: parts {A,B,C} with ids {2,15,7} gives A +
                    // vocabData[1] + B + "15" + C + record 7.
                    for (int i2 = 0; i2 < this.prefixParts.length - 1; i2++) {
                        if (i2 == 0) {
                            len1 += vocabData[idArray[i2] - 1].length;
                        } else {
                            len1 += Integer.toString(idArray[i2]).length();
                        }
                    }
                    
                    byte[] resultData = new byte[len1 + this.totalBytes + recordBytes.length];
                    int resultOffset = 0;
                    
                    for (int i2 = 0; i2 < this.prefixParts.length - 1; i2++) {
                        byte[] varData;
                        if (i2 == 0) {
                            varData = vocabData[idArray[i2] - 1];
                        } else {
                            // The size above counts decimal characters, so toDigits must yield
                            // exactly that many bytes.
                            varData = ByteUtil.toDigits(idArray[i2]);
                        }
                        
                        int prefixLen = this.prefixParts[i2].length;
                        int varLen = varData.length;
                        
                        System.arraycopy(this.prefixParts[i2], 0, resultData, resultOffset, prefixLen);
                        System.arraycopy(varData, 0, resultData, resultOffset + prefixLen, varLen);
                        resultOffset += prefixLen + varLen;
                    }
                    
                    System.arraycopy(this.prefixParts[this.prefixParts.length - 1], 0, resultData, resultOffset,
                            this.prefixParts[this.prefixParts.length - 1].length);
                    System.arraycopy(recordBytes, 0, resultData,
                            resultOffset + this.prefixParts[this.prefixParts.length - 1].length, recordBytes.length);
                    
                    textData = resultData;
                } else {
                    textData = itemBytes[i];
                }
                
                // A marquee starts only for the selected row, when scrolling is on and the text is
                // wider than the bar between its caps; it starts after 500 ms and ticks every 100
                // ms, with the full text width as its limit.
                int textWidth = AppConfig.app.pageCodec.textWidth(textData, 0, textData.length);
                
                if (i == selectedIndex && scrolling && textWidth > innerWidth - (edgeWidth << 1)) {
                    ensureScrollTask();
                    ScrollTask.writeBuffer(scrollTask, textData);
                    ScrollTask.writeOffset(scrollTask, 0);
                    ScrollTask.writeScrollLimit(scrollTask, textWidth);
                    timer.schedule(scrollTask, 500L, 100L);
                }
                
                // The two x formulas agree in scrollbar and grid mode; otherwise the second is
                // markWidth further right, since drawX adds markWidth only in those modes.
                if (AppConfig.alignToBuffer) {
                    titleFont.setOrigin(drawX + edgeWidth,
                            originY + (i - topIndex) * rowHeight + (rowHeight - titleFont.lineHeight) / 2);
                } else {
                    titleFont.setOrigin(originX + markWidth + 4 + edgeWidth,
                            originY + (i - topIndex) * rowHeight + (rowHeight - titleFont.lineHeight) / 2);
                }
                
                titleFont.setText(textData, 0, textData.length);
                titleFont.draw();
                i++;
            }
            
            // Boxes go just right of the bar, in the 20 px that createBuffer reserves when
            // checkable.
            if (checkable) {
                for (i = topIndex; i < topIndex + visibleCount; i++) {
                    if (AppConfig.showCheckboxes) {
                        if (checked[i]) {
                            g.drawImage(checkImages[1],
                                    drawX + buffer.getWidth() + edgeWidth + 5,
                                    originY + (i - topIndex) * rowHeight + buffer.getHeight() / 2 - 5, 0);
                        } else {
                            g.drawImage(checkImages[0],
                                    drawX + buffer.getWidth() + edgeWidth + 5,
                                    originY + (i - topIndex) * rowHeight + buffer.getHeight() / 2 - 5, 0);
                        }
                    }
                }
            }
            
            if (scrollbarMode) {
                scrollbar.draw(g);
            } else if (gridMode) {
                // Example with columns 3 and selectedIndex 4: (5 % 3) = 2 and 5 / 3 - 1 = 0,
                // bumped to 1, so group 1 with position 1 is current. With 7 items the group holds
                // 7 - 3 = 4, capped to 3.
                byte visibleItems = 0;
                byte currentRow = 0;
                byte currentCol = 0;
                
                if (columns > 0) {
                    byte selectedRow = (byte) ((selectedIndex + 1) % columns);
                    currentCol = (byte) ((selectedIndex + 1) / columns - 1);
                    
                    if (selectedRow != 0) {
                        currentCol++;
                    } else {
                        // An exact multiple, such as selectedIndex 5 with columns 3, means the
                        // last position of group 5 / 3 - 1 = 1.
                        selectedRow = columns;
                    }
                    
                    currentRow = (byte) (selectedRow - 1);
                    visibleItems = (byte) (itemCount - (currentCol * columns));
                    
                    if (visibleItems > columns) {
                        visibleItems = columns;
                    }
                }
                
                // Group markers run horizontally along the strip below the list, centred; position
                // markers stack vertically at the left edge, centred in height.
                int leftArrowX = originX + (width - rows * markWidth) / 2;
                int topArrowY = originY + (height - visibleItems * markHeight) / 2;
                
                for (i = 0; i < visibleItems; i++) {
                    if (i == currentRow) {
                        g.drawImage(arrows[1], originX, topArrowY + i * markHeight, 0);
                    } else {
                        g.drawImage(arrows[0], originX, topArrowY + i * markHeight, 0);
                    }
                }
                
                for (i = 0; i < rows; i++) {
                    if (i == currentCol) {
                        g.drawImage(arrows[1], leftArrowX + i * markWidth, originY + height, 0);
                    } else {
                        g.drawImage(arrows[0], leftArrowX + i * markWidth, originY + height, 0);
                    }
                }
            }
        }
    }

    /**
     * Always returns true. On the last visible row the window scrolls by one; past the last item
     * the list wraps to item 0 and the scrollbar is resynced.
     */
    public final boolean moveDown() {
        cancelScrollTask();
        
        if (cursorOffset + 1 >= visibleCount) {
            if (this.selectedIndex + 1 < this.itemCount) {
                this.selectedIndex++;
                this.topIndex++;
                this.scrollbar.scrollDown();
            } else {
                reset();
                updateScrollbar();
            }
        } else {
            this.selectedIndex++;
            this.cursorOffset++;
        }
        
        return true;
    }

    /**
     * At the top of the window it scrolls up one; from item 0 it wraps to the last item on the
     * last visible row. Example: 10 items, 4 visible gives cursorOffset 3, selectedIndex 9,
     * topIndex 6.
     */
    public final boolean moveUp() {
        cancelScrollTask();
        
        if (this.selectedIndex == this.topIndex) {
            if (this.selectedIndex != 0) {
                this.selectedIndex--;
                this.topIndex--;
                this.scrollbar.scrollUp();
            } else {
                this.cursorOffset = (short) (this.visibleCount - 1);
                this.selectedIndex = (short) (this.itemCount - 1);
                this.topIndex = (short) (this.selectedIndex - this.cursorOffset);
                computeCursorOffset();
                updateScrollbar();
            }
        } else {
            this.selectedIndex--;
            this.cursorOffset--;
        }
        
        return true;
    }

    public final void toggleChecked() {
        this.checked[this.selectedIndex] = !this.checked[this.selectedIndex];
    }

    /**
     * Clamps the window so it never runs past the end: with 10 items and 4 visible, index 8 gives
     * topIndex 6 and cursorOffset 2, and index 3 gives topIndex 3 and offset 0.
     */
    public final void setSelected(short index) {
        this.selectedIndex = index;
        this.topIndex = (index > itemCount - visibleCount) ? (short) (itemCount - visibleCount) : index;
        computeCursorOffset();
        if (scrollbarMode) {
            this.scrollbar.scrollTo(selectedIndex);
        }
    }

    /**
     * Same rectangle as the background that paint fills.
     */
    public final short[] getBounds() {
        return new short[]{
                (short) (originX - 4),
                (short) (originY - 4),
                (short) (width + 8),
                (short) (height + markHeight + 8)
        };
    }

    public final short getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * setCursorIndex and setTopIndex leave cursorOffset unchanged; call computeCursorOffset
     * afterwards.
     */
    public final void setCursorIndex(short index) {
        this.selectedIndex = index;
    }

    public final short getTopIndex() {
        return topIndex;
    }

    public final void setTopIndex(short topIndex) {
        this.topIndex = topIndex;
    }

    public final void setScrolling(boolean enabled) {
        this.scrolling = enabled;
    }

    public final short getItemCount() {
        return this.itemCount;
    }

    public final void computeCursorOffset() {
        this.cursorOffset = (short) (selectedIndex - topIndex);
    }

    public final void reset() {
        this.cursorOffset = 0;
        this.topIndex = 0;
        this.selectedIndex = 0;
    }

    public final short getVisibleCount() {
        return visibleCount;
    }

    /**
     * prefixParts, checked and the record cache are left in place.
     */
    private void clearData() {
        this.itemCount = 0;
        this.topIndex = 0;
        this.visibleCount = 0;
        this.cursorOffset = 0;
        this.selectedIndex = 0;
        this.itemBytes = null;
        this.itemIds = null;
        this.changed = false;
    }

    /**
     * Builds the highlight bar: the centre image is tiled across, both cap areas are filled with
     * backColor, then the caps are drawn over them. innerWidth is width - 8, less markWidth in
     * scrollbar or grid mode, less 20 when checkable; rowHeight becomes the centre image's height.
     */
    private void createBuffer() {
        Image[] waterCaps;
        Image waterCenter;
        
        if (AppConfig.skinType == 2) {
            waterCaps = AppConfig.app.pageCodec.loadFrames("/mth.th/mth.cn/mth.osdb", 2, false);
            waterCenter = AppConfig.app.pageCodec.loadImage("/mth.th/mth.cn/mth.octb");
        } else {
            waterCaps = AppConfig.app.pageCodec.loadFrames("/mth.th/mth.cn/mth.osd", 2, false);
            waterCenter = AppConfig.app.pageCodec.loadImage("/mth.th/mth.cn/mth.oct");
        }
        
        this.edgeWidth = (short)waterCaps[0].getWidth();
        int centerHeight = waterCenter.getHeight();
        
        this.innerWidth = (short) (width - 8);
        if (scrollbarMode || gridMode) {
            this.innerWidth -= markWidth;
        }
        if (checkable) {
            this.innerWidth -= 20;
        }
        
        this.rowHeight = (short) centerHeight;
        this.buffer = Image.createImage(innerWidth, centerHeight);
        
        Graphics g = this.buffer.getGraphics();
        ByteUtil.tileImage(g, waterCenter, innerWidth, centerHeight, 0, 0);
        g.setColor(backColor);
        g.fillRect(0, 0, edgeWidth, centerHeight);
        g.fillRect(innerWidth - edgeWidth, 0, edgeWidth, centerHeight);
        g.drawImage(waterCaps[0], 0, 0, 0);
        g.drawImage(waterCaps[1], innerWidth - edgeWidth, 0, 0);
    }

    /**
     * Grid mode has no scrollbar, so it is left untouched.
     */
    private void updateScrollbar() {
        if (!gridMode) {
            scrollbar.setItems(itemCount, visibleCount, rowHeight);
            scrollbar.scrollTo(this.selectedIndex);
        }
    }

    public final Image getSelectedArrow() {
        return arrows[1];
    }

    /**
     * Byte items win when present. visibleCount is capped to itemCount so short lists do not index
     * past their end. In grid mode columns is capped to itemCount, and rows rounds up, so 7 items
     * in columns of 3 make 3 groups.
     */
    private void computeCounts() {
        this.visibleCount = (short) (height / rowHeight);
        int bytesCount = itemBytes != null ? itemBytes.length : 0;
        int idsCount = itemIds != null ? itemIds.length : 0;
        
        this.itemCount = (bytesCount > 0) ? (short) bytesCount : (short) idsCount;
        if (this.itemCount < this.visibleCount) {
            this.visibleCount = this.itemCount;
        }
        
        if (gridMode) {
            this.columns = (byte) (height / markHeight);
            
            if (itemCount < columns) {
                columns = (byte) itemCount;
            }
            
            this.rows = (columns == 0) ? (byte) 0 : (byte) (itemCount / columns);
            if (columns != 0 && itemCount % columns != 0) {
                rows++;
            }
        }
    }

    /**
     * A tick that has marked the menu changed is dropped with its task: paintSelection draws
     * nothing without a task, so the next paint must take the whole-screen path.
     */
    public final void cancelScrollTask() {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        changed = false;
    }

    /**
     * Captures the marquee's text, limit and offset and stops it; restoreScrollState resumes after
     * 10 ms instead of 500 and clears the saved text, so each save restores once.
     */
    public final void saveScrollState() {
        if (scrollTask != null) {
            this.savedBytes = scrollTask.getBuffer();
            this.savedIndex = scrollTask.getScrollLimit();
            this.savedOffset = scrollTask.getScrollOffset();
            cancelScrollTask();
        }
    }

    public final void restoreScrollState() {
        if (savedBytes != null) {
            ensureScrollTask();
            ScrollTask.writeBuffer(scrollTask, savedBytes);
            ScrollTask.writeOffset(scrollTask, savedOffset);
            ScrollTask.writeScrollLimit(scrollTask, savedIndex);
            this.savedBytes = null;
            this.savedOffset = 0;
            this.savedIndex = 0;
            timer.schedule(scrollTask, 10L, 100L);
        }
    }

    /**
     * Hit test with inclusive bounds; it selects the touched row and returns its index, or -1
     * outside the list or past the last item. Example: rowHeight 20 and y = originY + 45 give row
     * 2, item topIndex + 2. It does not stop the marquee or move the scrollbar.
     */
    public final int indexAt(int x, int y) {
        if (x >= originX && x <= originX + width) {
            if (y >= originY && y <= originY + height) {
                short relativeY = (short) (y - originY);
                short row = (short)(relativeY / rowHeight);
                
                if (row + topIndex < itemCount && row < visibleCount) {
                    this.selectedIndex = (short) (row + topIndex);
                    this.cursorOffset = row;
                    return this.selectedIndex;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * A java.util.TimerTask cannot be scheduled twice, so every start gets a fresh task;
     * cancelScrollTask nulls the field, so a new one is always made.
     */
    private void ensureScrollTask() {
        cancelScrollTask();
        if (scrollTask == null) {
            scrollTask = new ScrollTask(this);
        }
    }

    /**
     * Static access to changed and canvas for code outside the instance; setChanged sets changed
     * to true and returns true.
     */
    static boolean setChanged(SelectMenu menu, boolean value) {
        menu.changed = true;
        return true;
    }

    static Canvas getCanvas(SelectMenu menu) {
        return menu.canvas;
    }
}
