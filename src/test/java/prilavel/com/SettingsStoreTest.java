/*
 * Checks that SettingsStore writes every AppConfig setting into record 1 of an RMS store and reads
 * it back. set fills the fields from a base number and a text, and check compares the current
 * fields against what set would produce. The test switches AppConfig.storeNameSuffix so that the
 * store is "SettingDb-settings-test", and puts it back in finally. It restores into an empty
 * store, saves, closes, then restores from a new SettingsStore. Finally it reads the raw record to
 * pin down the byte layout.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The settings record in RMS. */
public class SettingsStoreTest {

    /**
     * Gives each byte field base plus its own offset, so no two fields share a value. lastPages
     * includes -5 and 32767, the ends of the short range. reminderValues is empty and
     * highlightKeys holds 300 bytes, so the record must handle zero and a length above 255.
     * pathText ends in a non-ASCII character, which makes the UTF encoding multi-byte.
     */
    static void set(int base, String text) {
        AppConfig.fontFace = (byte) base;
        AppConfig.fontSizeIndex = (byte) (base + 1);
        AppConfig.menuState = (byte) (base + 2);
        AppConfig.firstLaunch = (byte) (base + 3);
        AppConfig.autoPlaySeconds = (byte) (base + 4);
        AppConfig.volume = (byte) (base + 5);
        AppConfig.orientation = (byte) (base + 6);
        AppConfig.lastPages = new short[]{(short) (base + 100), 2456, -5, 32767, (short) base};
        AppConfig.backlightSupported = base % 2 == 1;
        AppConfig.backlightLevel = (byte) (base + 90);
        AppConfig.reminderKeys = new byte[]{(byte) base, 1, 2, 3};
        AppConfig.reminderValues = new byte[0];
        AppConfig.highlightKeys = new byte[300];
        AppConfig.highlightKeys[299] = (byte) base;
        AppConfig.highlightValues = new byte[]{-1, (byte) base};
        AppConfig.userPages = new byte[]{0, 0, 0, 1, 0, 0, 16, (byte) base};
        AppConfig.pathText = text + "/\u0641";
        AppConfig.nameText = text;
    }

    /**
     * Takes a snapshot of the fields, overwrites them with set(base, text), and compares, so it
     * passes only if memory already held those values.
     */
    static void check(int base, String text) {
        Object[] was = {AppConfig.fontFace, AppConfig.fontSizeIndex, AppConfig.menuState, AppConfig.firstLaunch,
                AppConfig.autoPlaySeconds, AppConfig.volume, AppConfig.orientation, AppConfig.lastPages.clone(),
                AppConfig.backlightSupported, AppConfig.backlightLevel, AppConfig.reminderKeys, AppConfig.reminderValues,
                AppConfig.highlightKeys, AppConfig.highlightValues, AppConfig.userPages, AppConfig.pathText, AppConfig.nameText};
        set(base, text);
        Object[] want = {AppConfig.fontFace, AppConfig.fontSizeIndex, AppConfig.menuState, AppConfig.firstLaunch,
                AppConfig.autoPlaySeconds, AppConfig.volume, AppConfig.orientation, AppConfig.lastPages,
                AppConfig.backlightSupported, AppConfig.backlightLevel, AppConfig.reminderKeys, AppConfig.reminderValues,
                AppConfig.highlightKeys, AppConfig.highlightValues, AppConfig.userPages, AppConfig.pathText, AppConfig.nameText};
        // JUnit compares nested arrays element by element, so the array fields are checked by
        // content.
        assertArrayEquals(want, was);
    }

    @Test
    public void settingsRoundTripInTheDocumentedRecord() throws Exception {
        Phone.start();
        String name = AppConfig.storeNameSuffix;
        AppConfig.storeNameSuffix = "-settings-test";
        try {
            set(7, "first");
            SettingsStore s = new SettingsStore();
            s.restoreSettings(); // empty store: the values in memory become the record
            // The restore from an empty store left the values from set(7, "first") untouched in
            // memory.
            check(7, "first");
            set(3, "saved");
            s.saveSettings();
            s.closeStore();

            set(10, "other");
            SettingsStore t = new SettingsStore();
            t.restoreSettings();
            t.closeStore();
            check(3, "saved");

            // Passing false opens the store without creating it, so this fails if saving never
            // made the store.
            RecordStore rs = RecordStore.openRecordStore("SettingDb-settings-test", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            // With base 3, the seven setting bytes read 3 through 9 in field order.
            for (int i = 0; i < 7; i++) {
                assertEquals("setting byte " + i, 3 + i, in.readByte());
            }
            // lastPages[0] is 3 + 100 = 103. The last short is base itself, 3.
            assertEquals(103, in.readShort());
            assertEquals(2456, in.readShort());
            assertEquals(-5, in.readShort());
            assertEquals(32767, in.readShort());
            assertEquals(3, in.readShort());
            // 3 % 2 == 1, so backlightSupported was saved as true. backlightLevel is 3 + 90 = 93.
            assertTrue(in.readBoolean());
            assertEquals(93, in.readByte());
            // Each byte array is stored as an unsigned-short length followed by its bytes, in this
            // order: reminderKeys, reminderValues, highlightKeys, highlightValues, userPages.
            int[] lengths = {4, 0, 300, 2, 8};
            for (int len : lengths) {
                assertEquals(len, in.readUnsignedShort());
                in.skipBytes(len);
            }
            assertEquals("saved/\u0641", in.readUTF());
            assertEquals("saved", in.readUTF());
            // -1 from read() means end of stream, so the record holds nothing past the two
            // strings.
            assertEquals("nothing after the strings", -1, in.read());
        } finally {
            AppConfig.storeNameSuffix = name;
        }
    }
}
