package prilavel.com;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** TextMatcher, and the "all words" / "any word" searches of SearchIndexTask run from ReaderCanvas3. */
public class SearchModesTest {

    static byte[] shaped(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        new PersianShaper().shape(r, r.length);
        return r;
    }

    @Test
    public void matcherFindsTypedWordsInShapedText() {
        byte[] text = shaped(4, 4, 4, -33, 4, 4, -33, 4, 4, 4, 4); // 5 6 41 _ 5 41 _ 5 6 6 41
        TextMatcher m = new TextMatcher();
        m.setPattern(shaped(4, 4)); // typed on its own: 5 41
        m.setText(text, 0, text.length);
        assertEquals(0, m.search());
        int[] next = {4, 7, 9, -1};
        for (int want : next) {
            assertEquals(want, m.nextToken());
            assertEquals(want, m.getMatchIndex());
        }
        assertEquals("search starts again", 0, m.search());
        m.setText(text, 5, text.length);
        assertEquals("only inside the range", 7, m.search());
        m.setText(text, 0, 8);
        m.search();
        assertEquals(4, m.nextToken());
        assertEquals("a match must end by the range end", -1, m.nextToken());

        m.setPattern(shaped(4, 20));
        m.setText(text, 0, text.length);
        assertEquals(-1, m.search());
        assertEquals(-1, m.getMatchIndex());
        m.setPattern(new byte[0]);
        assertEquals("empty pattern", -1, m.search());
    }

    static final int[] ALL = {26, 0, 12}, RARE = {63, 34, 61, 10}, SOME = {59, 12, 10};

    /** Types the words in the search screen on volume 12 and runs the search in the given menu row. */
    static int[][] search(int menuRow, int[]... words) throws Exception {
        Phone.home();
        AppConfig.itemSelected = new boolean[]{false, true, false, false, false};
        ReaderCanvas3 rc = new ReaderCanvas3(Phone.app);
        rc.setTargetPage((short) 1, AppConfig.pageCounts[1]);
        Phone.app.setCurrent(rc);
        long end = System.currentTimeMillis() + 120000;
        // The first paint builds the screen; typing before it ends finds no title bar yet.
        java.lang.reflect.Field starting = ReaderCanvas3.class.getDeclaredField("starting");
        starting.setAccessible(true);
        while (starting.getBoolean(rc) && System.currentTimeMillis() < end) {
            Phone.idle();
        }
        for (int w = 0; w < words.length; w++) {
            if (w > 0) rc.appendChar(-33, true);
            for (int c : words[w]) rc.appendChar(c, true);
        }
        Phone.key(-5); // the options menu: all words, any word, then the input modes
        for (int i = 0; i < menuRow; i++) Phone.key(-2);
        Phone.key(-5);
        assertTrue(ReaderCanvas3.isSearching(rc));
        // The scan clears searching before it builds the table; its closing panel (state 2 or
        // 3) comes last.
        java.lang.reflect.Field state = ReaderCanvas3.class.getDeclaredField("state");
        state.setAccessible(true);
        while ((ReaderCanvas3.isSearching(rc) || state.getByte(rc) < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("the scan ended", ReaderCanvas3.isSearching(rc));
        Phone.idle();
        return ReaderCanvas3.getPageTable(rc);
    }

    static void assertHits(List<Integer> items, int[][] rows) {
        assertEquals(items.size(), rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertEquals("volume 12 is the 2nd", 2, rows[i][0]);
            assertEquals((int) items.get(i), rows[i][1]);
            assertArrayEquals(new int[]{12, items.get(i)}, ByteUtil.splitCode(rows[i][2]));
        }
    }

    @Test
    public void allWordsNeedsEveryWordAnyWordOne() throws Exception {
        List<Integer> rare = new ArrayList<>(), rareOrSome = new ArrayList<>(), every = new ArrayList<>();
        for (int n = 1; n <= 1400; n++) {
            every.add(n);
            if (n % 50 == 0) rare.add(n);
            if (n % 50 == 0 || n % 10 == 7) rareOrSome.add(n);
        }
        assertHits(rare, search(0, ALL, RARE));
        assertHits(rareOrSome, search(1, RARE, SOME));
        assertHits(new ArrayList<Integer>(), search(0, RARE, SOME));
        // A one-letter second word still offers "any word"; 26 is in every item.
        assertHits(every, search(1, RARE, new int[]{26}));
    }
}
