/*
 * Tests three sorted tables whose keys come from ByteUtil.mapKey, which depends on
 * AppConfig.bookIndex (the volume). IntPairTable holds reminders, ShortPairTable holds highlights,
 * and UserPage holds user pages. Each test inserts entries, checks duplicates, order and removal,
 * and round-trips the table through its byte form. The expected bytes are built by be: a
 * big-endian count followed by the values. Every test starts in volume 11, and key computes a key
 * for another volume and then returns to 11.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Reminders (IntPairTable), highlights (ShortPairTable) and user pages (UserPage). */
public class TablesTest {

    /**
     * The tables and key read AppConfig.bookIndex, so each test begins from the same volume.
     */
    @Before
    public void volume() {
        AppConfig.bookIndex = 11;
    }

    /**
     * Resets bookIndex to 11, not to its earlier value, so callers must already be in volume 11.
     */
    static int key(int volume, int item) {
        AppConfig.bookIndex = (byte) volume;
        int k = ByteUtil.mapKey(item);
        AppConfig.bookIndex = 11;
        return k;
    }

    /** Big-endian s32 count, then each value as s32 (or s16 when shorts is set). */
    static byte[] be(boolean shorts, int... v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The count is written as s32 even when the values are s16.
        o.writeInt(v.length);
        for (int x : v) {
            if (shorts) o.writeShort(x); else o.writeInt(x);
        }
        return b.toByteArray();
    }

    /**
     * Loads null key bytes and empty value bytes. The assertions that follow show the table starts
     * with no entries.
     */
    static IntPairTable reminders() {
        IntPairTable t = new IntPairTable();
        t.loadKeys(null);
        t.loadValues(new byte[0]);
        return t;
    }

    @Test
    public void remindersInsertSortedRefuseDuplicatesRemoveAndRoundTrip() throws IOException {
        IntPairTable t = reminders();
        assertTrue(t.insertPair(5, 100));
        assertTrue(t.insertPair(3, 40));
        // A pair counts as a duplicate only when both the item and the position match. Item 5 at
        // position 101 is accepted.
        assertFalse("same item and position again", t.insertPair(5, 100));
        assertTrue("same item, other position", t.insertPair(5, 101));
        assertTrue(t.insertPair(7, 1));
        assertFalse("the binary search finds every stored pair", t.insertPair(7, 1));
        assertFalse(t.insertPair(3, 40));
        // Keys come out sorted, and the values move with their keys. Item 5 keeps 100 before 101.
        assertArrayEquals(new int[]{key(11, 3), key(11, 5), key(11, 5), key(11, 7)}, t.getKeys());
        assertArrayEquals(new int[]{40, 100, 101, 1}, t.getValues());

        assertArrayEquals(be(false, key(11, 3), key(11, 5), key(11, 5), key(11, 7)), t.keysToBytes());
        assertArrayEquals(be(false, 40, 100, 101, 1), t.valuesToBytes());
        IntPairTable back = reminders();
        back.loadKeys(t.keysToBytes());
        back.loadValues(t.valuesToBytes());
        assertArrayEquals(t.getKeys(), back.getKeys());
        assertArrayEquals(t.getValues(), back.getValues());
        // These bytes announce 9 keys but supply only one more byte. The load leaves the four
        // earlier keys in place.
        back.loadKeys(new byte[]{0, 0, 0, 9, 1});
        assertEquals("truncated bytes keep the table", 4, back.size());

        // Removes index 1, the pair (5, 100), from both the keys and the values.
        t.removeAt(1);
        assertArrayEquals(new int[]{key(11, 3), key(11, 5), key(11, 7)}, t.getKeys());
        assertArrayEquals(new int[]{40, 101, 1}, t.getValues());
        // Index 3 equals the size, so nothing is removed.
        t.removeAt(3);
        assertEquals("an index past the end removes nothing", 3, t.size());
        t.removeAt(0);
        t.removeAt(0);
        t.removeAt(0);
        assertEquals(0, t.size());
        // An empty table serialises as a count of 0 and nothing else.
        assertArrayEquals(be(false), t.keysToBytes());
    }

    /** A duplicate must be refused whatever was added in between (each list is kept in its own order). */
    @Test
    public void highlightsSortedPerItemFindRemoveAndRoundTrip() throws IOException {
        // Items are added out of order, 9, 2, 5, followed by a repeat of 2 and then item 1 in
        // volume 12.
        ShortPairTable t = new ShortPairTable();
        t.addPair((short) 9, 300, 1200);
        t.addPair((short) 2, 3, 4);
        t.addPair((short) 5, 5, 6);
        t.addPair((short) 2, 7, 8); // already there: kept as it was
        AppConfig.bookIndex = 12;
        t.addPair((short) 1, 9, 10);
        AppConfig.bookIndex = 11;

        assertTrue("contains is true for a stored item", t.contains((short) 5));
        assertFalse(t.contains((short) 7));
        // contains builds its key from the current volume, 11, so item 1 from volume 12 is not
        // found.
        assertFalse("item 1 is highlighted only in volume 12", t.contains((short) 1));
        assertArrayEquals(new int[]{3, 4}, t.getPair((short) 2));
        assertArrayEquals(new int[]{5, 6}, t.getPair((short) 5));
        // An absent item gives {-1, -1}.
        assertArrayEquals(new int[]{-1, -1}, t.getPair((short) 7));
        AppConfig.bookIndex = 12;
        assertArrayEquals(new int[]{9, 10}, t.getPair((short) 1));
        AppConfig.bookIndex = 11;

        // Keys are written sorted, with key(12, 1) after all the volume 11 keys. Values are
        // written as pairs in key order, so the value count is 8 for 4 keys.
        byte[] keys = be(true, key(11, 2), key(11, 5), key(11, 9), key(12, 1));
        byte[] values = be(true, 3, 4, 5, 6, 300, 1200, 9, 10);
        assertArrayEquals(keys, t.keysToBytes());
        assertArrayEquals(values, t.valuesToBytes());
        ShortPairTable back = new ShortPairTable();
        back.loadKeys(keys);
        back.loadValues(values);
        assertArrayEquals(new int[]{300, 1200}, back.getPair((short) 9));

        // Removing a key removes both of its values, which shortens the value list by two.
        t.removePair((short) 5);
        t.removePair((short) 7); // absent: nothing changes
        assertFalse(t.contains((short) 5));
        assertArrayEquals(new int[]{300, 1200}, t.getPair((short) 9));
        assertArrayEquals(be(true, key(11, 2), key(11, 9), key(12, 1)), t.keysToBytes());
        assertArrayEquals(be(true, 3, 4, 300, 1200, 9, 10), t.valuesToBytes());
    }

    @Test
    public void userPagesInsertSortedRemoveAndRoundTrip() throws IOException {
        UserPage u = new UserPage();
        // Empty bytes leave no pages, so the first add is accepted.
        u.fromBytes(new byte[0]);
        assertTrue(u.add(40));
        assertTrue(u.add(2));
        assertFalse(u.add(40));
        assertFalse("a page added before a larger one is still found", u.add(2));
        AppConfig.bookIndex = 13;
        // The key includes the volume, so item 2 in volume 13 is not a duplicate.
        assertTrue("same item in another volume", u.add(2));
        AppConfig.bookIndex = 11;
        int[] all = {key(11, 2), key(11, 40), key(13, 2)};
        assertArrayEquals(all, u.getValues());
        // Written in the same form as the reminder keys: an s32 count, then each key as s32.
        assertArrayEquals(be(false, all), u.toBytes());

        UserPage back = new UserPage();
        back.fromBytes(u.toBytes());
        assertArrayEquals(all, back.getValues());
        // The header claims 2 values but only two bytes follow, so the pages already loaded stay.
        back.fromBytes(new byte[]{0, 0, 0, 2, 0, 0});
        assertArrayEquals("truncated bytes keep the pages", all, back.getValues());

        u.removeAt(1);
        assertArrayEquals(new int[]{key(11, 2), key(13, 2)}, u.getValues());
        // Index 5 is past the end, so nothing is removed and the size stays 2.
        u.removeAt(5);
        assertEquals(2, u.size());
    }
}
