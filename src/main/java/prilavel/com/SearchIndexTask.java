/*
 * Runs one search as a timer task over the selected volumes' items and publishes the hits to its
 * owning ReaderCanvas3. run creates a fresh result vector, takes the option list's visible row
 * count as a live-display limit and stores the split input as patterns before buildIndex scans.
 * buildIndex reads items through the midlet's dataReader, tests the patterns with the owner's
 * shared result set, appends hits as Integer triples and redraws a progress bar after every
 * scanned item. finish removes the progress popup, turns every hit into the owner's page table and
 * starts a status session whose message depends on the hit count.
 */
package prilavel.com;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Scans every item of the selected volumes for the search terms, filling the owner's result list
 * and progress bar as it goes.
 */
final class SearchIndexTask extends TimerTask {

    /**
     * Flat list of Integer hits, three per match; null from construction until run replaces it.
     */
    private Vector results;
    /**
     * Rows the option list can show; hits are pushed to the list live only while their row count
     * stays within this.
     */
    private short limit;
    private final ReaderCanvas3 owner;

    public final void run() {
        // Recreated before buildIndex because buildResultArray and finish size the page table from
        // it.
        results = new Vector();
        limit = ReaderCanvas3.getOptionList(owner).getVisibleCount();
        // The owner's input is split into segments that become the patterns; each is searched
        // separately.
        ReaderCanvas3.setOptionsData(owner, ReaderCanvas3.splitSegments(owner, ReaderCanvas3.getInputData(owner)));
        buildIndex();
    }

    public SearchIndexTask(ReaderCanvas3 owner) {
        this.owner = owner;
        results = null;
    }

    private void buildIndex() {
        byte auxText[] = {10, 12, -33, 54, 1, 108, -33, 8, 66, 6, 47, 27, -51, -51, -51};
        ReaderCanvas3.startSession(owner, (byte) 1, auxText);
        ReaderCanvas3.redrawFooter(owner);
        // Scrolling stays off while rows are added live; finish turns it back on.
        ReaderCanvas3.getOptionList(owner).setScrolling(false);
        // Results are stored as flat triples: volume number from 1, item, packed id.
        // buildResultArray uses resultStride as the row stride and resultColumns as the column
        // count, so both must stay 3 to match the three addElement calls.
        ReaderCanvas3.setResultStride(owner, (byte) 3);
        ReaderCanvas3.setResultColumns(owner, (byte) 3);
        ReaderCanvas3.setPopup(owner, new ProgressBar(ReaderCanvas3.getMidlet(owner)));
        // For example, a frame width of 240 gives a bar 220 wide and 10 high; on a 240-wide screen
        // the next line puts it at x = (240 - 220) / 2 = 10, 30 px below the vertical middle.
        ReaderCanvas3.getPopup(owner).setSize((short) (ReaderCanvas3.getOverlayView(owner).getFrameWidth() - 20), (short) 10);
        ReaderCanvas3.getPopup(owner).setPosition((short) ((AppConfig.screenWidth - ReaderCanvas3.getPopup(owner).getWidth()) / 2), (short) (AppConfig.screenHeight / 2 + 30));
        // i is the total item count of the selected volumes and l the items scanned so far; both
        // are shorts.
        short i = 0;
        short l = 0;
        // First pass sums the item counts of the selected volumes as the percentage denominator.
        for (byte j = 0; j < AppConfig.itemSelected.length; j++) {
            if (AppConfig.itemSelected[j]) {
                i += AppConfig.itemCounts[j];
            }
        }
        // Once isSearching is false, later selected volumes still get bookIndex set and the reader
        // opened, but no item is read.
        for (byte k = 0; k < AppConfig.itemSelected.length; k++) {
            if (!AppConfig.itemSelected[k]) {
                continue;
            }
            AppConfig.bookIndex = AppConfig.itemIds[k];
            // Items are numbered 1 to itemCount inclusive.
            short item = 1;
            short itemCount = AppConfig.itemCounts[k];
            ReaderCanvas3.getMidlet(owner).dataReader.open();
            // Each item's scan stops as soon as isSearching returns false.
            for (; ReaderCanvas3.isSearching(owner) && item <= itemCount; item++) {
                l++;
                boolean flag = false;
                byte pageText[] = ReaderCanvas3.getMidlet(owner).dataReader.readChunk(item);
                // modes 0 and 2 need any word to match, mode 1 needs all words
                int z = 0;
                if (ReaderCanvas3.getMatchMode(owner) != 0 && ReaderCanvas3.getMatchMode(owner) != 2) {
                    z = 1;
                }
                int j1 = 0;
                do {
                    // With no patterns the loop ends at once and z keeps its start value: no hit
                    // in modes 0 and 2, every item a hit in mode 1.
                    if (j1 >= ReaderCanvas3.getOptionsData(owner).length) {
                        break;
                    }
                    ReaderCanvas3.getResultSet(owner).setPattern(ReaderCanvas3.getOptionsData(owner)[j1]);
                    ReaderCanvas3.getResultSet(owner).setText(pageText, 0, pageText.length);
                    ReaderCanvas3.getResultSet(owner).search();
                    // getMatchIndex gives -1 when the pattern is absent from the chunk.
                    short k1 = (short) ReaderCanvas3.getResultSet(owner).getMatchIndex();
                    // Trace with patterns "a" and "b" where only "b" occurs: mode 0 passes over
                    // "a" (k1 is -1), then "b" sets z to 1 and breaks; mode 1 clears z at "a" and
                    // breaks.
                    if (!((ReaderCanvas3.getMatchMode(owner) == 0 || ReaderCanvas3.getMatchMode(owner) == 2) && k1 != -1)) {
                        if (ReaderCanvas3.getMatchMode(owner) == 1 && k1 == -1) {
                            z = 0;
                            break;
                        }
                    } else {
                        z = 1;
                        break;
                    }
                    j1++;
                } while (true);
                if (z != 0) {
                    flag = true;
                }
                if (flag) {
                    // k + 1 is the volume's position among all volumes, not only the selected
                    // ones.
                    results.addElement(new Integer(k + 1));
                    results.addElement(new Integer(item));
                    results.addElement(new Integer(ByteUtil.mapKey(item)));
                    int rows;
                    // With stride 3, n hits give n rows; with a limit of 8, hits 1 to 8 show as
                    // they are found, while hit 9 onward is only collected and appears once finish
                    // runs.
                    if ((rows = results.size() / ReaderCanvas3.getResultStride(owner)) <= limit) {
                        buildResultArray();
                        ReaderCanvas3.getOptionList(owner).setItemIds(ReaderCanvas3.getPageTable(owner));
                        ReaderCanvas3.redrawOptionsOf(owner);
                        // Painting a title row (PageLoader.getPage) sets AppConfig.bookIndex to
                        // that row's volume; readChunk and mapKey need the scanned one.
                        AppConfig.bookIndex = AppConfig.itemIds[k];
                    }
                }
                // Computed in int before the byte cast, so 37 of 150 items gives 3700 / 150 = 24;
                // l never exceeds i, so the value stays within 0 to 100.
                byte perc = (byte) ((l * 100) / i);
                ReaderCanvas3.getPopup(owner).setPercent(perc);
                // serviceRepaints waits for the pending paint, so the bar shows progress before
                // the next item is read.
                owner.repaint();
                owner.serviceRepaints();
            }

        }

        ReaderCanvas3.getMidlet(owner).dataReader.close();
        finish();
    }

    /**
     * Replaces the owner's page table with a new array of size / stride rows, copying element row
     * * stride + column; results 1,4,x,2,9,y become rows {1,4,x} and {2,9,y}.
     */
    private void buildResultArray() {
        int ass_len = results.size() / ReaderCanvas3.getResultStride(owner);
        ReaderCanvas3.setPageTable(owner, new int[ass_len][ReaderCanvas3.getResultColumns(owner)]);
        for (int l = 0; l < ass_len; l++) {
            for (int i1 = 0; i1 < ReaderCanvas3.getResultColumns(owner); i1++) {
                ReaderCanvas3.getPageTable(owner)[l][i1] = ((Integer) results.elementAt(l * ReaderCanvas3.getResultStride(owner) + i1)).intValue();
            }

        }

    }

    private void finish() {
        // Counted first; the table built below holds every hit, including those past limit.
        int size = results.size() / ReaderCanvas3.getResultStride(owner);

        // Ends the searching state, drops the progress popup and resets overlay and pending state
        // before the list is rebuilt.
        ReaderCanvas3.clearSearching(owner, false);
        ReaderCanvas3.setPopup(owner, null);
        ReaderCanvas3.getOverlayView(owner).reset();
        owner.resetPending();
        buildResultArray();

        ReaderCanvas3.getOptionList(owner).setScrolling(true);
        ReaderCanvas3.getOptionList(owner).setItemIds(ReaderCanvas3.getPageTable(owner));
        ReaderCanvas3.redrawOptionsOf(owner);
        ReaderCanvas3.getOptionList(owner).reset();
        owner.serviceRepaints();
        if (size > 0) {
            byte auxText[] = {5, 88, 11, 0, 10, -33, -33};
            byte auxText2[] = {-33, -33, 21, 27, 12, 10, -33, 32, 1, 18, 41, -33, 106, 13, 10, 32, 11};
            // The status message is the first fixed byte run, then the digits of size, then the
            // second run, so its length is 7 + 17 + the digit count.
            byte sizeText[] = ByteUtil.toDigits(size);
            byte status[] = new byte[auxText.length + auxText2.length + sizeText.length];
            System.arraycopy(auxText, 0, status, 0, auxText.length);
            System.arraycopy(sizeText, 0, status, auxText.length, sizeText.length);
            System.arraycopy(auxText2, 0, status, auxText.length + sizeText.length, auxText2.length);
            ReaderCanvas3.startSession(owner, (byte) 2, status);
        } else {
            // With no hits a separate session 3 message is shown instead.
            byte auxText3[] = {29, 33, 49, -33, 21, 27, 12, 10, 30, -33, 3, 33, 11, 0, -33, 24, 107, 13, 10, 32, 11, -51};
            ReaderCanvas3.startSession(owner, (byte) 3, auxText3);
        }
    }
}
