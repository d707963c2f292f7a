/*
 * Tests PersianShaper.shape, which rewrites glyph codes in place into joining forms for the first
 * len bytes, and mapForm, which maps a form back to its base letter. It also tests
 * PersianTextShaper.reorderBidi, which reorders a byte array in place for display. The helpers b,
 * shaped and reordered turn int lists into byte arrays, so codes such as -33 can be written
 * without casts.
 */
package prilavel.com;

import static org.junit.Assert.*;

import org.junit.Test;

/** PersianShaper (joining forms) and PersianTextShaper (right-to-left reordering). */
public class ShaperTest {

    /**
     * Each int is narrowed to a byte, so values from -128 to 127 are kept as written.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * Shapes the whole array in place and returns that same array.
     */
    static byte[] shaped(int... v) {
        byte[] r = b(v);
        new PersianShaper().shape(r, r.length);
        return r;
    }

    static byte[] reordered(int... v) {
        byte[] r = b(v);
        new PersianTextShaper().reorderBidi(r);
        return r;
    }

    @Test
    public void lettersTakeTheirJoiningForms() {
        // Three joining letters, code 4, become 5 (initial), 6 (medial) and 41 (final).
        assertArrayEquals("initial, medial, final", b(5, 6, 41), shaped(4, 4, 4));
        assertArrayEquals("0 joins back only", b(5, 1, 4), shaped(4, 0, 4));
        assertArrayEquals("a space ends the word", b(5, 41, -33, 5, 41), shaped(4, 4, -33, 4, 4));
        // A mark such as -20 is stepped over, so the letters on either side of it still connect.
        assertArrayEquals("a mark is stepped over", b(5, 1, -20, 4), shaped(4, 0, -20, 4));
        assertArrayEquals("also after the first letter", b(0, -20, 4), shaped(0, -20, 4));
        assertArrayEquals("trailing marks", b(5, 41, -20, -21), shaped(4, 4, -20, -21));
        assertArrayEquals("Latin does not join", b(4, 119, 4), shaped(4, 119, 4));
        assertArrayEquals("a digit does not join", b(4, -74, 4), shaped(4, -74, 4));
        assertArrayEquals("one letter stays", b(4), shaped(4));
        // With len 2 only the first two bytes are shaped: the second takes final form 41 and the
        // third stays 4.
        byte[] part = b(4, 4, 4);
        new PersianShaper().shape(part, 2);
        assertArrayEquals("only len bytes", b(5, 41, 4), part);
    }

    /**
     * Every form a letter takes maps back to it, a non-joining letter in any form keeps the next
     * letter from joining it, and shaped text shapes to itself.
     */
    @Test
    public void everyLetterFormMapsBackAndShapingTwiceChangesNothing() {
        // For each letter c, it shapes the word 4, c, 4, then a space, then c, c.
        PersianShaper s = new PersianShaper();
        // The base letters: the Persian keys of NumKeypad, and the four of the -31..-24 range.
        int[] letters = {34, 115, 116, 0, 4, 7, 10, 12, 20, 23, 26, 28, 30, 35, 38, 42, 48, 52, 56,
                59, 61, 63, 65, 67, 70, 74, 78, 82, 85, 89, 93, 96, 100, 104, 108, -31, -29, -27, -25};
        // Non-joining: the letters of the sample's searchable words (README), 115 and -31, -27, -25.
        String nonJoining = ",0,10,12,26,34,59,61,63,115,-31,-27,-25,";
        for (int c : letters) {
            byte[] w = shaped(4, c, 4, -33, c, c);
            boolean joins = !nonJoining.contains("," + c + ",");
            // The letter before c takes initial form 5, except before 115, where it stays isolated
            // as 4.
            assertEquals("before " + c, c == 115 ? 4 : 5, w[0]);
            // The third letter takes final form 41 only when c joins forward.
            assertEquals("after " + c, joins ? 41 : 4, w[2]);
            int[] base = {4, c, 4, -33, c, c};
            for (int i = 0; i < w.length; i++) {
                // Every byte of the shaped word, including the space and the letters that were not
                // changed, must map back to its base code.
                assertEquals("form " + w[i] + " of letter " + c, base[i], s.mapForm(w[i]));
            }
            // Shaping already-shaped text must leave it unchanged.
            byte[] again = w.clone();
            s.shape(again, again.length);
            assertArrayEquals("letter " + c, w, again);
        }
    }

    @Test
    public void rightToLeftRunsAreReversedNumbersAndLatinKeptInOrder() {
        // The whole right-to-left run is reversed: 4, 5, space, 6, 7 becomes 7, 6, space, 5, 4.
        assertArrayEquals(b(7, 6, -33, 5, 4), reordered(4, 5, -33, 6, 7));
        assertArrayEquals("digits keep their order", b(6, -33, -74, -73, -33, 4),
                reordered(4, -33, -74, -73, -33, 6));
        // -10 and -32 split the text into lines, and each line is reversed on its own: 4, 5
        // becomes 5, 4 and 6, 7 becomes 7, 6.
        assertArrayEquals("each line on its own", b(5, 4, -10, 7, 6, -32, 8),
                reordered(4, 5, -10, 6, 7, -32, 8));
        assertArrayEquals("outer spaces stay", b(-33, 5, 4, -33), reordered(-33, 4, 5, -33));
        // After reversal, -40 would land where -38 is. The codes are swapped so each bracket faces
        // the right way.
        assertArrayEquals("brackets mirrored", b(6, -38, 5, -40, 4), reordered(4, -38, 5, -40, 6));
        assertArrayEquals("Latin j, k stay", b(5, 4, -33, -128, -127, -33, 7, 6),
                reordered(4, 5, -33, -128, -127, -33, 6, 7));
    }
}
