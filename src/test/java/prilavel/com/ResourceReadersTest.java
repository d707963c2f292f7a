/*
 * Checks the app's resource readers against byte-level readings made here. res loads a classpath
 * file, record splits a record file by its offset table, entry walks the per-file counts in an
 * info file, and list and the PIG index decode list records. Several tests set the static
 * AppConfig.bookIndex, which the readers go by to pick a volume, so the value left behind carries
 * over to later tests.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * DataReader, PageLoader and the PIG index on the shipped resources, against a reading of the
 * files written here.
 */
public class ResourceReadersTest {

    /**
     * The single byte the readers return for an entry that is out of range, such as 0 or a number
     * past the file's records.
     */
    static final byte[] MARK = {(byte) 0xDF};

    static byte[] res(String path) throws IOException {
        try (InputStream in = ResourceReadersTest.class.getResourceAsStream(path)) {
            // The null check comes first so that a missing file fails with a message naming its
            // path.
            assertNotNull(path, in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Record p (1-based) of a record file. */
    static byte[] record(byte[] f, int p) {
        ByteBuffer b = ByteBuffer.wrap(f);
        // The file holds an unsigned short n, then n int offsets from byte 2, then data from byte
        // 2 + 4n; the offsets count from the start of the data.
        int n = b.getShort(0) & 0xFFFF, data = 2 + 4 * n;
        // n offsets bound only n - 1 records, because record p ends at offset p.
        assertTrue(p >= 1 && p < n);
        // For example, p = 1 reads from the offset at byte 2 up to the offset at byte 6.
        return Arrays.copyOfRange(f, data + b.getInt(2 + 4 * (p - 1)), data + b.getInt(2 + 4 * p));
    }

    /** Entry n (1-based) counted across the numbered files that an info file counts. */
    static byte[] entry(String dir, int n) throws IOException {
        ByteBuffer info = ByteBuffer.wrap(res(dir + "info"));
        // The info file holds one short per numbered file, with the files counted from 1.
        for (int f = 1; info.hasRemaining(); f++) {
            int c = info.getShort();
            // With counts of 500 and 500, n = 501 passes the first file, is reduced to 1, and is
            // read as record 1 of file 2.
            if (n <= c) return record(res(dir + f), n);
            n -= c;
        }
        throw new AssertionError("no entry");
    }

    static byte[] item(int volume, int n) throws IOException {
        return entry("/mth.da/1/" + volume + "/", n);
    }

    /** List record r: rows of three shorts, then the titles split at -32. */
    static Object[] list(int volume, int r) throws IOException {
        // Lists are counted from 0 here but records from 1 in the files, hence r + 1.
        ByteBuffer b = ByteBuffer.wrap(entry("/mth.da/mth.cat/" + volume + "/", r + 1));
        short[][] rows = new short[b.getShort()][3];
        for (short[] row : rows) {
            for (int i = 0; i < 3; i++) row[i] = b.getShort();
        }
        List<byte[]> titles = new ArrayList<>();
        for (int s = b.position(), i = s; i < b.limit(); i++) {
            // Each title ends with -32, so any bytes after the last -32 form no title.
            if (b.get(i) == -32) {
                titles.add(Arrays.copyOfRange(b.array(), s, i));
                s = i + 1;
            }
        }
        return new Object[]{rows, titles.toArray(new byte[0][])};
    }

    static boolean endsWith(byte[] a, byte[] tail) {
        return a.length >= tail.length
                && Arrays.equals(Arrays.copyOfRange(a, a.length - tail.length, a.length), tail);
    }

    @Test
    public void readSegmentAndEntryFollowTheRecordFiles() throws IOException {
        DataReader d = new DataReader();
        for (int v = 0; v < 5; v++) {
            // Volumes 11 to 15 sit at indexes 0 to 4 of both arrays.
            assertEquals("volume " + (11 + v) + " holds the items the screens count",
                    AppConfig.pageCounts[v], AppConfig.itemCounts[v]);
        }
        // readSegment takes its volume from this static field, not from an argument.
        AppConfig.bookIndex = 11;
        // These numbers lie on both sides of 500 and 1000, plus item 2456.
        for (int n : new int[]{1, 2, 499, 500, 501, 1000, 1001, 2456}) {
            byte[] got = d.readSegment(n);
            assertArrayEquals("item " + n, item(11, n), got);
            assertArrayEquals("item text starts with its number", ByteUtil.toDigits(n),
                    Arrays.copyOf(got, ByteUtil.toDigits(n).length));
        }
        AppConfig.bookIndex = 15;
        assertArrayEquals(item(15, 1850), d.readSegment(1850));
        // There is no item 0, so reading it yields MARK.
        assertArrayEquals(MARK, d.readSegment(0));

        for (int n = 1; n <= 8; n++) {
            byte[] help = d.readEntry(n, "/mth.da/2/2");
            assertArrayEquals(record(res("/mth.da/2/2"), n), help);
            assertEquals("section " + n + " starts with its number", -75 + n, help[0]);
        }
        assertArrayEquals(record(res("/mth.da/2/1"), 4), d.readEntry(4, "/mth.da/2/1"));
        // Section 9 in file 2, section 5 in file 1 and section 0 all yield MARK.
        assertArrayEquals(MARK, d.readEntry(9, "/mth.da/2/2"));
        assertArrayEquals(MARK, d.readEntry(5, "/mth.da/2/1"));
        assertArrayEquals(MARK, d.readEntry(0, "/mth.da/2/1"));
    }

    @Test
    public void readChunkStreamsForwardAndOpenSwitchesVolumes() throws IOException {
        DataReader d = new DataReader();
        AppConfig.bookIndex = 11;
        // After open, readChunk returns whole items of the current volume in whatever order they
        // are asked for.
        d.open();
        for (int n : new int[]{1, 2, 3, 250, 500, 501, 502, 1001, 1400}) {
            assertArrayEquals("volume 11 item " + n, item(11, n), d.readChunk(n));
        }
        // Volume 12 starts in chunk 3 too, the one just read in volume 11.
        AppConfig.bookIndex = 12;
        d.open();
        assertFalse(Arrays.equals(item(11, 1001), item(12, 1001)));
        // The list ends with item 1, a jump back to the start of the volume.
        for (int n : new int[]{1001, 1002, 1400, 1}) {
            assertArrayEquals("volume 12 item " + n, item(12, n), d.readChunk(n));
        }
        d.close();
        AppConfig.bookIndex = 13;
        // close does not stop later reads: readChunk still returns item 1020 of the volume now
        // set.
        assertArrayEquals("after close, a chunk read last in another volume", item(13, 1020), d.readChunk(1020));
        assertArrayEquals(MARK, d.readChunk(0));
        d.close();
    }

    @Test
    public void pageLoaderListsAndTitles() throws IOException {
        PageLoader p = new PageLoader();
        AppConfig.bookIndex = 11;
        byte[][] root = p.getPageChunks(0);
        short[][] rows = p.getIndex();
        Object[] want = list(11, 0);
        // In each row, column 0 holds a first item and column 1 an end one past the last item.
        assertEquals(10, rows.length);
        assertArrayEquals((short[][]) want[0], rows);
        assertArrayEquals((byte[][]) want[1], root);
        assertEquals(1, rows[0][0]);
        assertEquals("the last section ends after the last item", 2457, rows[9][1]);

        // A negative third column names a sub-list by its negated number, while a positive one, as
        // in a leaf, opens the reader.
        int sub = -rows[0][2];
        assertTrue("root rows open sub-lists", sub > 0);
        byte[][] parts = p.getPageChunks(sub);
        short[][] partRows = p.getIndex();
        want = list(11, sub);
        assertArrayEquals((short[][]) want[0], partRows);
        assertArrayEquals((byte[][]) want[1], parts);

        // List 17 is the second record of the second list file.
        byte[][] leaves = p.getPageChunks(17);
        want = list(11, 17);
        assertArrayEquals((short[][]) want[0], p.getIndex());
        assertArrayEquals((byte[][]) want[1], leaves);
        assertTrue("a leaf opens in the reader", p.getIndex()[0][2] > 0);
    }

    @Test
    public void pigGivesEachItemItsTitle() throws IOException {
        PageLoader p = new PageLoader();
        int[][] cases = {{11, 1}, {11, 2456}, {13, 999}, {12, 1}, {15, 1850}};
        for (int[] c : cases) {
            ByteBuffer pig = ByteBuffer.wrap(res("/mth.da/mth.cat/" + c[0] + "/PIG"));
            // PIG holds 4 bytes per item: a short list record number counted from 1, then a short
            // title index within that record.
            int rec = pig.getShort(4 * (c[1] - 1)), idx = pig.getShort(4 * (c[1] - 1) + 2);
            // rec - 1 turns the file's 1-based record number into list()'s 0-based argument.
            byte[] want = ((byte[][]) list(c[0], rec - 1)[1])[idx];
            AppConfig.bookIndex = (byte) c[0];
            // mapKey is computed while the item's volume is current. Volume 14, which none of the
            // cases use, is then set, so getPage has to switch back to the right volume by itself.
            int id = ByteUtil.mapKey(c[1]);
            AppConfig.bookIndex = 14;
            assertArrayEquals("title of item " + c[1] + " in " + c[0], want, p.getPage(id));
            // Every title ends with its item's number in digits.
            assertTrue(endsWith(want, ByteUtil.toDigits(c[1])));
            assertEquals("getPage selects the item's volume", c[0], AppConfig.bookIndex);
        }
    }
}
