package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 (go to a page), 8 (full-text search) and 9 (read), driven from the main menu. */
public class JobsReaderIT {

    /** Opens main-menu cell n (1..9) from wherever the selection was left. */
    static void openCell(int n) throws Exception {
        Phone.home();
        for (int i = 0; i < 8; i++) Phone.key(-3);
        for (int i = 1; i < n; i++) Phone.key(-4);
        Phone.key(-5);
    }

    /** Number of the item the reader shows: its text starts with its digits, lowest first. */
    static int shownNumber(ReaderCanvas2 r) {
        byte[] t = ReaderCanvas2.getTextLayout(r).getRawText();
        int n = 0;
        for (int i = 0, m = 1; i < t.length && t[i] >= -75 && t[i] <= -66; i++, m *= 10) n += (t[i] + 75) * m;
        return n;
    }

    static String typed(ReaderCanvas2 r) throws Exception {
        return ((CursorView) Phone.field(r, "numberInput")).getText(0);
    }

    @Test
    public void goToPage() throws Exception {
        openCell(5);
        assertTrue(Phone.current() instanceof PageCanvas);
        Phone.key(-5); // volume 1
        ReaderCanvas2 r = (ReaderCanvas2) Phone.current();
        assertEquals(true, Phone.field(r, "inputActive"));
        Phone.key(-5); // empty entry refused: the prompt stays
        assertEquals(true, Phone.field(r, "inputActive"));
        Phone.key(48);
        assertEquals("", typed(r)); // 0 cleared
        Phone.keys(57, 57, 57, 57);
        assertEquals("2456", typed(r)); // clamped to the volume's count
        Phone.keys(-8, -8, -8, -8, 52, 53);
        assertEquals("45", typed(r));
        Phone.key(-5);
        assertEquals(false, Phone.field(r, "inputActive"));
        assertEquals(46, shownNumber(r)); // printed page 45 is item 46 in volume 1
        Phone.keys(54, 50, 48, 48, 48, -5); // key 6: the prompt again; page 2000 is item 2013
        assertEquals(2013, shownNumber(r));
        Phone.key(-7);
        assertSame(Phone.app.mainMenu, Phone.current());
    }

    @Test
    public void read() throws Exception {
        openCell(2); // continue reading
        Phone.key(-5); // volume 1
        ReaderCanvas2 r = (ReaderCanvas2) Phone.current();
        NumberFormatter text = ReaderCanvas2.getTextLayout(r);
        int item = shownNumber(r);
        Phone.key(-4);
        assertEquals(item + 1, shownNumber(r));
        Phone.key(-3);
        assertEquals(item, shownNumber(r));
        Phone.key(-2);
        assertEquals(1, text.currentLine);
        Phone.key(-1);
        assertEquals(0, text.currentLine);
        Phone.key(35);
        assertTrue(AppConfig.landscape);
        Phone.key(35);
        assertFalse(AppConfig.landscape);
        int size = AppConfig.fontSizeIndex;
        Phone.key(51);
        assertEquals(size - 1, AppConfig.fontSizeIndex);
        Phone.key(49);
        assertEquals(size, AppConfig.fontSizeIndex);
        // Highlight: key 5, fix the start on the first word and the end on the next one.
        Phone.key(53);
        assertTrue(Phone.current() instanceof DataScreen);
        Phone.keys(-5, -3, -5);
        assertSame(r, Phone.current());
        int digits = Integer.toString(item).length();
        assertArrayEquals(new int[]{0, digits + 4}, Phone.app.highlight.getPair((short) item));
        assertEquals(digits + 4, Phone.field(text, "highlightEnd"));
        Phone.key(53); // removes it
        assertArrayEquals(new int[]{-1, -1}, Phone.app.highlight.getPair((short) item));
        Phone.keys(-4, -7); // leaving keeps the last item read
        assertEquals(item + 1, AppConfig.lastPages[0]);
    }

    @Test
    public void autoAdvancePausesBehindADataScreenAndStopsOnLeaving() throws Exception {
        AppConfig.autoPlaySeconds = 1;
        openCell(2);
        Phone.key(-5); // volume 1
        ReaderCanvas2 r = (ReaderCanvas2) Phone.current();
        NumberFormatter text = ReaderCanvas2.getTextLayout(r);
        int item = shownNumber(r);
        Phone.key(50); // on: a line a second, then the next page
        Thread.sleep(1500);
        Phone.idle();
        assertTrue(text.currentLine > 0 || shownNumber(r) != item);
        Phone.key(55); // DataScreen mode 2 over the reader, on the same font
        assertTrue(Phone.current() instanceof DataScreen);
        int line = text.currentLine;
        Object shown = Phone.field(r, "currentItem");
        Thread.sleep(2500);
        Phone.idle();
        assertEquals("nothing scrolls behind it", line, text.currentLine);
        assertEquals("nor turns a page", shown, Phone.field(r, "currentItem"));
        Phone.key(-7);
        assertSame(r, Phone.current());
        assertTrue("resumed on the way back", Phone.field(r, "autoPlayTask") != null);
        Phone.key(-7);
        openCell(2);
        Phone.key(-5);
        assertEquals(false, Phone.field(r, "timerRunning"));
        Phone.key(50); // one press turns it on again
        assertTrue(Phone.field(r, "autoPlayTask") != null);
        Phone.keys(50, -7);
    }

    /** Chooses the options-menu entry at row, then waits for the scan's closing panel. */
    static int[][] search(ReaderCanvas3 s, int row) throws Exception {
        Phone.key(-6);
        for (int i = 0; i < row; i++) Phone.key(-2);
        Phone.key(-5);
        long end = System.currentTimeMillis() + 60000;
        while (((Byte) Phone.field(s, "state") < 2 || ReaderCanvas3.isSearching(s)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.idle();
        return ReaderCanvas3.getPageTable(s);
    }

    @Test
    public void fullTextSearch() throws Exception {
        openCell(6);
        Phone.key(-5); // tick volume 1
        assertTrue(AppConfig.itemSelected[0]);
        Phone.key(-6);
        ReaderCanvas3 s = (ReaderCanvas3) Phone.current();
        while (Phone.app.numKeypad.getInputMode() != 2) Phone.key(35); // Persian letters
        // {34, 63, 34}, in no text: key 1 once, key 6 three times, key 1 once.
        Phone.keys(49, 54, 54, 54, 49, -4);
        assertArrayEquals(new byte[]{34, 63, 34}, ReaderCanvas3.getInputData(s));
        assertEquals(0, search(s, 0).length);
        assertEquals((byte) 3, Phone.field(s, "state")); // "nothing found"
        Phone.key(-5);
        // Then " {63, 34, 61, 10}", only in items that are multiples of 50, and "any word".
        Phone.keys(48, 54, 54, 54, 49, 54, 54, 50, 50, 50, 50, -4);
        int[][] hits = search(s, 1);
        assertEquals(2456 / 50, hits.length);
        for (int i = 0; i < hits.length; i++) {
            assertEquals(1, hits[i][0]);
            assertEquals(50 * (i + 1), hits[i][1]);
        }
        assertEquals((byte) 2, Phone.field(s, "state")); // "n found"
        Phone.keys(-5, -2, -5, -5); // close the panel, second row, options, open it
        ReaderCanvas2 r = (ReaderCanvas2) Phone.current();
        assertEquals(100, shownNumber(r));
        assertEquals(1, Phone.field(ReaderCanvas2.getTextLayout(r), "hitCount")); // the word is marked
        Phone.key(-7);
        assertSame(s, Phone.current());
    }
}
