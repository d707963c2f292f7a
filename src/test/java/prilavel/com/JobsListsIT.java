package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 6: browse a volume, continue reading, reminders, user pages. */
public class JobsListsIT {

    static int item() throws Exception {
        return ((Number) Phone.field(AppConfig.app.review, "currentItem")).intValue();
    }

    static int position() {
        return ReaderCanvas2.getTextLayout(AppConfig.app.review).getPosition();
    }

    /** From any cell of the 2-column main menu to cell n, then fire. */
    static void open(int n) throws Exception {
        Phone.home();
        Phone.keys(-1, -1, -1, -1, -1, -3);
        for (int i = 0; i < (n - 1) / 2; i++) {
            Phone.key(-2);
        }
        if ((n - 1) % 2 == 1) {
            Phone.key(-4);
        }
        Phone.key(-5);
    }

    static boolean has(byte[] text, int glyph) {
        for (int i = 0; i < text.length; i++) {
            if (text[i] == glyph) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void browseFiltersOpensSubListLeafAndAddsUserPage() throws Exception {
        open(1);
        assertTrue(Phone.current() instanceof PageCanvas);
        Phone.key(-5); // volume 1
        assertEquals(11, AppConfig.bookIndex);
        ReaderCanvas rc = (ReaderCanvas) Phone.current();
        assertEquals(10, ((byte[][]) Phone.field(rc, "pageItems")).length);
        for (int i = 0; i < 3 && AppConfig.app.numKeypad.getInputMode() != 1; i++) {
            Phone.key(35); // '#' cycles the input mode; 1 types digits
        }
        Phone.key(49); // '1' keeps titles 1 and 10 only
        byte[][] kept = (byte[][]) Phone.field(rc, "pageItems");
        assertEquals(2, kept.length);
        assertTrue(has(kept[0], -74) && has(kept[1], -74));
        Phone.key(-8);
        assertEquals(10, ((byte[][]) Phone.field(rc, "pageItems")).length);
        // A space (Persian mode, '#' ends the tap), then 1 and 0 in digits: the 0 goes before the
        // 1, as digits read left to right, and title 10 is found though " 1" had left title 1 only.
        Phone.keys(35, 48, 35, 35, 49, 48);
        kept = (byte[][]) Phone.field(rc, "pageItems");
        assertEquals(1, kept.length);
        assertTrue(has(kept[0], -75));
        Phone.keys(-8, -8, -8);
        assertEquals(10, ((byte[][]) Phone.field(rc, "pageItems")).length);
        Phone.key(-5); // title 1 opens its sub-list
        assertEquals(1, Phone.field(rc, "pageIndex"));
        Phone.key(-7);
        assertEquals(0, Phone.field(rc, "pageIndex"));
        Phone.keys(-5, -5, -2); // title 1, section 1: its leaves; leaf 2
        assertEquals(2, Phone.field(rc, "pageIndex"));
        int before = AppConfig.app.userpage.size();
        Phone.keys(-6, -5); // options popup, first row: add to the user pages
        assertEquals(before + 1, AppConfig.app.userpage.size());
        assertEquals(ByteUtil.mapKey(2), AppConfig.app.userpage.getValues()[before]);
        Phone.key(-5); // the leaf opens in the reader
        assertSame(AppConfig.app.review, Phone.current());
        assertEquals(2, item());
        Phone.key(-7);
        assertSame(rc, Phone.current());
        assertEquals(2, Phone.field(rc, "pageIndex"));
        assertEquals(1, AppConfig.app.selectOption.getSelectedIndex());
        Phone.keys(-7, -7); // back through the lists, then to the main menu
        assertEquals(0, Phone.field(rc, "pageIndex"));
        Phone.key(-7);
        assertSame(AppConfig.app.mainMenu, Phone.current());
        open(1);
        Phone.keys(-5, -5, -5, -2, -2, -6, -2, -5); // leaf 3's popup, second row: search from it
        assertEquals(3, ((Number) Phone.field(Phone.current(), "targetPage")).intValue());
        Phone.key(-7);
        assertSame(AppConfig.app.mainMenu, Phone.current());
    }

    @Test
    public void continueReadingOpensLastItemOfVolume() throws Exception {
        open(2);
        Phone.keys(-2, -5); // volume 2
        assertSame(AppConfig.app.review, Phone.current());
        assertEquals(12, AppConfig.bookIndex);
        int first = item();
        Phone.keys(-4, -7); // next item, leave
        assertSame(AppConfig.app.mainMenu, Phone.current());
        assertEquals(first + 1, AppConfig.lastPages[1]);
        open(2);
        Phone.keys(-2, -5);
        assertEquals(first + 1, item());
    }

    @Test
    public void remindersOpenDeleteAndShowEmptyPanel() throws Exception {
        AppConfig.app.remind.loadKeys(null);
        AppConfig.app.remind.loadValues(null);
        open(3);
        assertTrue((Boolean) Phone.field(Phone.current(), "overlayActive"));
        Phone.key(-5);
        assertSame(AppConfig.app.mainMenu, Phone.current());
        open(2);
        Phone.keys(-5, -4, -2, -2, 52); // volume 1, next item, scroll, key 4 adds a reminder
        int item = item();
        int pos = position();
        assertTrue(pos > 0);
        assertEquals(1, AppConfig.app.remind.size());
        Phone.key(-7);
        open(3);
        OptionScreen list = (OptionScreen) Phone.current();
        assertFalse((Boolean) Phone.field(list, "overlayActive"));
        Phone.key(-5);
        assertSame(AppConfig.app.review, Phone.current());
        assertEquals(item, item());
        assertEquals(pos, position());
        Phone.key(-7);
        assertSame(list, Phone.current());
        Phone.key(-6);
        assertEquals(0, AppConfig.app.remind.size());
        assertTrue((Boolean) Phone.field(list, "overlayActive"));
        Phone.key(-5);
        assertSame(AppConfig.app.mainMenu, Phone.current());
    }

    @Test
    public void userPagesOpenDeleteAndShowEmptyPanel() throws Exception {
        AppConfig.app.userpage.fromBytes(null);
        open(4);
        assertTrue((Boolean) Phone.field(Phone.current(), "msgShown"));
        Phone.key(-5);
        assertSame(AppConfig.app.mainMenu, Phone.current());
        open(1);
        Phone.keys(-5, -5, -5, -2, -2, -6, -5); // volume 1, title 1, section 1, leaf 3: popup, add
        assertEquals(1, AppConfig.app.userpage.size());
        open(4);
        ReadCanvas list = (ReadCanvas) Phone.current();
        assertFalse((Boolean) Phone.field(list, "msgShown"));
        AppConfig.bookIndex = 13; // the entry, not the last volume, must set the volume
        Phone.key(-5);
        assertSame(AppConfig.app.review, Phone.current());
        assertEquals(11, AppConfig.bookIndex);
        assertEquals(3, item());
        Phone.key(-7);
        assertSame(list, Phone.current());
        Phone.key(-6);
        assertEquals(0, AppConfig.app.userpage.size());
        assertTrue((Boolean) Phone.field(list, "msgShown"));
        Phone.key(-5);
        assertSame(AppConfig.app.mainMenu, Phone.current());
    }
}
