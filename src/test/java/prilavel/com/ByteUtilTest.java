/*
 * Checks ByteUtil against reference results: two- and four-byte reads against DataInputStream,
 * digit glyphs against fixed arrays, and packed ids against the volume in the shared static
 * AppConfig.bookIndex, which the id test changes and restores around each check.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class ByteUtilTest {

    @Test
    public void numbersAreBigEndianLikeDataInputStream() throws IOException {
        // All 65536 high and low byte pairs are compared, so every sign combination is covered.
        for (int hi = -128; hi < 128; hi++) {
            for (int lo = -128; lo < 128; lo++) {
                byte[] b = {(byte) hi, (byte) lo};
                short want = new DataInputStream(new ByteArrayInputStream(b)).readShort();
                assertEquals(want, ByteUtil.toShort((byte) hi, (byte) lo));
            }
        }
        Random r = new Random(7);
        for (int i = 0; i < 20000; i++) {
            byte[] b = new byte[4];
            r.nextBytes(b);
            // The first four rounds each force 0x80 into a different byte, so the sign bit appears
            // at least once in every position.
            if (i < 4) b[i] = (byte) 0x80;
            assertEquals(new DataInputStream(new ByteArrayInputStream(b)).readInt(), ByteUtil.toInt(b));
        }
    }

    @Test
    public void digitsAreGlyphsLeastSignificantFirst() {
        assertArrayEquals(new byte[]{-75}, ByteUtil.toDigits(0));
        // Digits come out lowest first, and each glyph is the digit minus 75: 25 gives 5 as -70,
        // then 2 as -73.
        assertArrayEquals(new byte[]{-70, -73}, ByteUtil.toDigits(25));
        assertArrayEquals(new byte[]{-68, -75, -73, -74}, ByteUtil.toDigits(1207));
    }

    @Test
    public void packedIdsKeepVolumeAndItem() {
        int[] items = {1, 7, 50, 1850, 2456, 4095};
        for (byte v = 11; v <= 15; v++) {
            AppConfig.bookIndex = v;
            for (int n : items) {
                int id = ByteUtil.mapKey(n);
                assertTrue("positive short: " + id, id > 0 && id <= Short.MAX_VALUE);
                assertArrayEquals(new int[]{v, n}, ByteUtil.splitCode(id));
                assertEquals("packing twice changes nothing", id, ByteUtil.mapKey(id));
                assertEquals(id, ByteUtil.mapKey((short) id));
                // The volume moves to the next one, with 15 wrapping to 11, so the raw item must
                // pack differently, while repacking the old id keeps only its item.
                AppConfig.bookIndex = (byte) (v == 15 ? 11 : v + 1);
                assertNotEquals("other volume, other id", id, ByteUtil.mapKey(n));
                assertEquals("repacked: item kept, volume replaced", ByteUtil.mapKey(n), ByteUtil.mapKey(id));
                AppConfig.bookIndex = v;
            }
        }
    }
}
