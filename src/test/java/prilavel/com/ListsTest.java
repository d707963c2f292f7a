/*
 * Checks ScrollBar thumb geometry and SelectMenu movement on the running app. thumb() reads the
 * single fill that ScrollBar.draw makes through RecordingGraphics, and runsTheTrack scrolls from
 * one end to the other and back, checking every step. The SelectMenu tests first need
 * Phone.start() for the app's shared main menu and scrollbar, and the last test drives the real
 * screens by key.
 */
package prilavel.com;

import static org.junit.Assert.*;

import org.junit.Test;

/** ScrollBar and SelectMenu movement. */
public class ListsTest {

    /** {top, bottom} of the thumb that draw fills. */
    static int[] thumb(ScrollBar s) {
        RecordingGraphics g = new RecordingGraphics();
        s.draw(g);
        // A visible thumb is exactly one fill, where r[2] is its y and r[4] its height.
        assertEquals(1, g.rects.size());
        int[] r = g.rects.get(0);
        return new int[]{r[2], r[2] + r[4]};
    }

    /**
     * Scrolls down to the end and back: the thumb runs the whole track, y 20 to 120, in steps
     * proportional to the rows scrolled.
     */
    static void runsTheTrack(ScrollBar s, int hidden) {
        int size = thumb(s)[1] - thumb(s)[0];
        assertArrayEquals(new int[]{20, 20 + size}, thumb(s));
        assertFalse("at the top", s.scrollUp());
        for (int i = 1; i <= hidden; i++) {
            assertTrue(s.scrollDown());
            // With a 50 px thumb and 10 hidden rows, row 3 expects 20 + 3 * 50 / 10 = 35; the 1 px
            // tolerance absorbs integer rounding.
            assertEquals("row " + i, 20 + i * (100 - size) / (double) hidden, thumb(s)[0], 1.0);
        }
        assertEquals("the thumb ends at the track end", 120, thumb(s)[1]);
        assertFalse("at the bottom", s.scrollDown());
        for (int i = 0; i < hidden; i++) {
            assertTrue(s.scrollUp());
        }
        assertEquals(20, thumb(s)[0]);
        assertFalse(s.scrollUp());
    }

    @Test
    public void scrollBarThumbFollowsTheOffsetBetweenTheEnds() {
        ScrollBar s = new ScrollBar();
        s.setLocation(0, 20);
        s.setSize(4, 100);
        s.setItems(20, 10, 20);
        // The track runs from y 20 to 120 (location y 20, height 100), and 10 visible rows out of
        // 20 give a 50 px thumb.
        assertArrayEquals("10 of 20 rows: half the track", new int[]{20, 70}, thumb(s));
        runsTheTrack(s, 10);
        // The top is 20 + 4 * 50 / 10 = 40.
        assertTrue(s.scrollTo(4));
        assertArrayEquals(new int[]{40, 90}, thumb(s));
        assertTrue(s.scrollTo(11));
        assertArrayEquals("clamped to the last row", new int[]{70, 120}, thumb(s));
        assertFalse(s.scrollDown());
        // A refused target leaves the thumb where it was.
        assertFalse(s.scrollTo(-1));
        assertArrayEquals(new int[]{70, 120}, thumb(s));

        s.setItems(6, 4, 20); // few hidden rows: fixed pixel steps
        s.scrollTo(0);
        // With 6 rows and 4 shown, only 2 rows are hidden, so the track is covered in two steps.
        runsTheTrack(s, 2);

        s.setItems(3, 4, 20);
        RecordingGraphics g = new RecordingGraphics();
        s.draw(g);
        assertEquals("nothing hidden, no thumb", 0, g.rects.size());
        assertFalse("and nothing to scroll", s.scrollDown());
    }

    @Test
    public void selectMenuMovesWrapsAndKeepsTheSelectionInTheWindow() throws Exception {
        Phone.start();
        SelectMenu m = new SelectMenu();
        m.initLayout(Phone.app.mainMenu, (short) 0, (short) 0, (short) 120, (short) 96, true, false);
        byte[][] rows = new byte[10][];
        // Each row holds the digits of its number, 1 to 10.
        for (int i = 0; i < rows.length; i++) rows[i] = ByteUtil.toDigits(i + 1);
        m.setItemBytes(rows);
        assertEquals(4, m.getVisibleCount()); // 88 px of 22 px rows
        ScrollBar bar = Phone.app.scrollbar;
        int top = thumbTop(bar);

        for (int i = 1; i <= 9; i++) {
            m.moveDown();
            assertEquals(i, m.getSelectedIndex());
            // Past row 3 the selection is the window's bottom row, so the top is i - 3.
            assertEquals("row " + i + " stays in the window", Math.max(0, i - 3), m.getTopIndex());
        }
        assertTrue("the bar follows", thumbTop(bar) > top);
        m.moveDown();
        assertEquals("wraps to the first", 0, m.getSelectedIndex());
        assertEquals(0, m.getTopIndex());
        assertEquals(top, thumbTop(bar));

        m.moveUp();
        assertEquals("wraps to the last", 9, m.getSelectedIndex());
        // Wrapping up shows the last full window, whose top is 10 rows - 4 = 6.
        assertEquals(6, m.getTopIndex());
        m.moveUp();
        m.moveUp();
        m.moveUp();
        // Moving inside the window leaves its top alone.
        assertEquals(6, m.getSelectedIndex());
        assertEquals(6, m.getTopIndex());
        m.moveUp();
        assertEquals(5, m.getSelectedIndex());
        assertEquals("the window follows up", 5, m.getTopIndex());

        SelectMenu.setChanged(m, true); // a marquee tick, then a key before its paint
        m.moveDown();
        assertFalse("the next paint draws the whole list", m.isChanged());

        m.setSelected((short) 8);
        // The top stays at 6, the most it can be with 10 rows and 4 visible.
        assertEquals("the window stops at the end", 6, m.getTopIndex());
        // Row 8 is toggled once and row 9 twice, so only row 8 ends up checked.
        m.setChecked(new boolean[10]);
        m.toggleChecked();
        m.moveDown();
        m.toggleChecked();
        m.toggleChecked();
        boolean[] want = new boolean[10];
        want[8] = true;
        assertArrayEquals(want, m.getChecked());
    }

    /**
     * Fire on the search list's first volume, whose title scrolls, just after a marquee tick has
     * marked the menu changed: the paint that follows shows the whole list with the new tick.
     */
    @Test
    public void aTickShowsAtOnceWhileTheMarqueeRuns() throws Exception {
        Phone.home();
        Phone.keys(-2, -2, -4, -5); // cell 6, the volumes to search
        assertTrue(Phone.current() instanceof PageCanvas);
        // The flag is read before the key so that the check after it can expect it to flip.
        boolean ticked = AppConfig.itemSelected[0];
        // Marks the search list changed by hand, as a marquee tick would just before the key.
        SelectMenu.setChanged(Phone.app.selectOption, true);
        Phone.key(-5);
        assertEquals(!ticked, AppConfig.itemSelected[0]);
        // screenshot paints the current screen afresh, while shown is what the host last
        // displayed, so equal pixels mean the paint after the key drew the whole list.
        assertArrayEquals("the screen shows the whole list", Phone.screenshot(), Phone.shown());
        Phone.key(-7);
    }

    static int thumbTop(ScrollBar s) {
        return thumb(s)[0];
    }
}
