/*
 * Drives the whole program in MicroEmulator through the Phone helper: it starts the program,
 * presses keys, taps and drags, then reads the current screen and named fields through
 * Phone.field. The tests share static state in AppConfig and in the running app, and every test
 * begins with Phone.start or Phone.home. Presses that open another screen are followed by a short
 * sleep and Phone.idle before the screen is checked. The exit test clears AppConfig's in-memory
 * copies by hand, so a second start has to read its values back from storage.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1, 2, 10, 11, 12 and 13 of the program, driven through its own screens in MicroEmulator.
 */
public class JobsAppIT {

    /**
     * The selected cell is numbered from 1, as the open loop below shows by comparing it with cell
     * + 1.
     */
    static int page() throws Exception {
        return ((Byte) Phone.field(Phone.app.mainMenu, "currentPage")).intValue();
    }

    @Test
    public void startShowsSplashThenBuildsEverythingAndShowsTheMainMenu() throws Exception {
        JameolAhkam app = Phone.start();
        assertTrue(Phone.current() instanceof ImageGridCanvas);
        // 176x220 is the small skin and the titr font's first record (height 12, plus leading).
        assertEquals(0, AppConfig.skinType);
        assertEquals(0, AppConfig.screenMode);
        assertEquals(14, app.titrFont.lineHeight);
        assertEquals(24, AppConfig.headerHeight);
        // initResources built the readers and tables, and every volume's item count is known.
        assertArrayEquals(AppConfig.pageCounts, AppConfig.itemCounts);
        UserPage kept = new UserPage(); // the user pages the settings record held, if any
        kept.fromBytes(AppConfig.userPages);
        assertArrayEquals(kept.getValues(), app.userpage.getValues());
        assertTrue(app.review != null && app.loadlist != null && app.nFont.lineHeight > 0);
    }

    @Test
    public void splashVerticalBlindsCoverTheImageOnTheFirstPaint() throws Exception {
        Phone.start();
        SplashScreen splash = new SplashScreen(new String[]{"/mth.sp/mth.sp1"}, 10, 60, new int[]{4});
        splash.setColors(new int[]{0x123456});
        RecordingGraphics g = new RecordingGraphics();
        splash.paint(g);
        // Counts recorded rectangles whose fields 0 and 2 are zero, field 3 positive and field 4
        // the full screen height, so the first paint must draw one such full-height strip per
        // blind.
        int blinds = 0;
        for (int[] r : g.rects) {
            if (r[0] == 0 && r[2] == 0 && r[3] > 0 && r[4] == AppConfig.screenHeight) blinds++;
        }
        assertEquals(SplashScreen.getStripCount(splash), blinds);
    }

    @Test
    public void mainMenuMovesScrollsAndOpensEachCell() throws Exception {
        Phone.home();
        // From cell 1 after home, -4 moves one cell on, to cell 2.
        Phone.key(-4);
        assertEquals(2, page());
        // -3 steps back to cell 1, then each -2 moves down a row of two cells: 1, 3, 5, 7, 9.
        Phone.keys(-3, -2, -2, -2, -2);
        // Two columns and two visible rows: reaching cell 9 scrolls the grid.
        assertEquals(9, page());
        assertTrue(((Integer) Phone.field(Phone.app.mainMenu, "scrollRow")).intValue() > 0);
        // Each -1 moves up a row, 9, 7, 5, 3, 1, and reaching the top row resets scrollRow to 0.
        Phone.keys(-1, -1, -1, -1);
        assertEquals(1, page());
        assertEquals(0, ((Integer) Phone.field(Phone.app.mainMenu, "scrollRow")).intValue());

        // The expected screen class for cells 1 to 9 in order; cells 1, 2, 5 and 6 all open a
        // PageCanvas.
        Class[] screens = {PageCanvas.class, PageCanvas.class, OptionScreen.class, ReadCanvas.class,
                PageCanvas.class, PageCanvas.class, MainCanvas.class, ReadingCanvas.class, ReadingCanvas.class};
        // Keys from cell 1 to each cell, where -4 adds one and -2 adds two; cell 8 is three -2 and
        // one -4, 1 + 6 + 1.
        int[][] moves = {{}, {-4}, {-2}, {-2, -4}, {-2, -2}, {-2, -2, -4}, {-2, -2, -2}, {-2, -2, -2, -4},
                {-2, -2, -2, -2}};
        for (int cell = 0; cell < 9; cell++) {
            Phone.home();
            Phone.keys(moves[cell]);
            assertEquals(cell + 1, page());
            // -5 opens the cell, and the sleep and Phone.idle let the screen switch finish before
            // the class is compared.
            Phone.key(-5);
            Thread.sleep(100);
            Phone.idle();
            assertSame("cell " + (cell + 1), screens[cell], Phone.current().getClass());
        }
    }

    @Test
    public void settingsChangeTheListSpeedFontAndBacklight() throws Exception {
        JameolAhkam app = Phone.start();
        Phone.home();
        // Three rows down reach cell 7, 1 + 6, and -5 opens it as the MainCanvas settings screen.
        Phone.keys(-2, -2, -2, -5);
        MainCanvas settings = (MainCanvas) Phone.current();
        // The auto-advance slider stops at 10.
        Phone.keys(-2, -5);
        // Twelve -4 presses are more than the slider can take, so the assert checks its upper
        // clamp.
        for (int i = 0; i < 12; i++) {
            Phone.key(-4);
        }
        assertEquals(10, AppConfig.autoPlaySeconds);
        // -3 lowers the value to 9, and after -7 it is still 9, so leaving this entry keeps the
        // change.
        Phone.keys(-3, -7);
        assertEquals(9, AppConfig.autoPlaySeconds);
        // The font choice previews at once and cancel puts it back.
        int face0 = app.nFont.glyphWidth(5);
        // -2 moves to the font entry, -5 opens it and -2 picks face 1, which is applied before any
        // confirm.
        Phone.keys(-2, -5, -2);
        assertEquals(1, AppConfig.fontFace);
        assertEquals(face0 + 1, app.nFont.glyphWidth(5));
        Phone.key(-7);
        assertSame(settings, Phone.current());
        assertEquals(0, AppConfig.fontFace);
        assertEquals(face0, app.nFont.glyphWidth(5));
        // The two-entry list; confirming it goes back to the entry that opened it.
        Phone.keys(-1, -1, -5, -2, -5);
        assertEquals(1, AppConfig.menuState);
        // The backlight entry is there because the backlight call worked; it steps by 10.
        assertTrue(AppConfig.backlightSupported);
        int level = AppConfig.backlightLevel;
        // Three rows down to the backlight entry, open it, two steps up and one back leave a net
        // step of 10.
        Phone.keys(-2, -2, -2, -5, -4, -4, -3);
        assertEquals(level + 10, AppConfig.backlightLevel);
        // The two -7 presses leave the entry and then the settings screen.
        Phone.keys(-7, -7);
        assertTrue(Phone.current() instanceof ImageGridCanvas);
    }

    @Test
    public void helpAndAboutShowTheirSectionsWithScrollSizeAndRotation() throws Exception {
        JameolAhkam app = Phone.start();
        // Help is cell 8, one -4 past cell 7, and about is cell 9, one more -2; each lists its own
        // number of sections.
        String[] paths = {"help", "about"};
        int[] sections = {8, 4};
        for (int i = 0; i < 2; i++) {
            Phone.home();
            Phone.keys(-2, -2, -2);
            if (i == 1) {
                Phone.key(-2);
            } else {
                Phone.key(-4);
            }
            Phone.key(-5);
            assertEquals(paths[i], sections[i], app.selectOption.getItemCount());
            // The second section is opened, and its text must need more lines than fit on screen
            // so that scrolling can be checked.
            Phone.keys(-2, -5);
            NumberFormatter font = app.nFont;
            assertTrue(font.lineCount > font.visibleLines);
            Phone.keys(-2, -2);
            assertEquals(2, font.currentLine);
            int height = font.lineHeight;
            // Key 51, '3', lowers the size index to 0 and shortens the lines; key 49, '1', raises
            // it back to 1.
            Phone.key(51);
            assertEquals(0, AppConfig.fontSizeIndex);
            assertTrue(font.lineHeight < height);
            Phone.key(49);
            assertEquals(1, AppConfig.fontSizeIndex);
            // Key 35, '#', turns landscape on, and a second press turns it off.
            Phone.key(35);
            assertTrue(AppConfig.landscape);
            Phone.key(35);
            assertFalse(AppConfig.landscape);
            Phone.keys(-7, -7);
            assertTrue(Phone.current() instanceof ImageGridCanvas);
        }
    }

    @Test
    public void exitKeepsTablesAndSettingsForTheNextStart() throws Exception {
        JameolAhkam app = Phone.start();
        // Volume 12 is set before the inserts because the reminder key is packed with the current
        // volume, as mapKey(30) shows below.
        AppConfig.bookIndex = 12;
        app.remind.insertPair(30, 120);
        app.userpage.add(44);
        app.highlight.addPair((short) 30, 5, 17);
        AppConfig.autoPlaySeconds = 6;
        AppConfig.backlightLevel = 40;
        Phone.exit();
        // A new process starts with the defaults.
        AppConfig.storeNameSuffix = "";
        AppConfig.autoPlaySeconds = 1;
        AppConfig.backlightLevel = 0;
        // With every in-memory table copy emptied, the next start can only get them back from the
        // stored records.
        AppConfig.reminderKeys = AppConfig.reminderValues = AppConfig.highlightKeys = AppConfig.highlightValues = AppConfig.userPages = new byte[0];
        JameolAhkam again = Phone.start();
        assertNotSame(app, again);
        assertEquals(6, AppConfig.autoPlaySeconds);
        assertEquals(40, AppConfig.backlightLevel);
        // bookIndex is set to 12 again so that mapKey(30) rebuilds the same packed key that was
        // stored.
        AppConfig.bookIndex = 12;
        int id = ByteUtil.mapKey(30);
        assertEquals(id, again.remind.getKeys()[0]);
        assertEquals(120, again.remind.getValues()[0]);
        assertEquals(ByteUtil.mapKey(44), again.userpage.getValues()[0]);
        assertArrayEquals(new int[]{5, 17}, again.highlight.getPair((short) 30));
    }

    @Test
    public void tapsDragsAndRotationActLikeTheirKeys() throws Exception {
        JameolAhkam app = Phone.start();
        assertTrue(AppConfig.touchEnabled);
        Phone.home();
        // A tap selects the second cell, a second tap opens it.
        Phone.tap(130, 60);
        assertEquals(2, page());
        Phone.tap(130, 60);
        assertTrue(Phone.current() instanceof PageCanvas);
        // A tap on the right soft key area goes back.
        Phone.tap(170, 215);
        assertTrue(Phone.current() instanceof ImageGridCanvas);
        // Dragging the finger up moves the selection down, once per movement.
        Phone.drag(88, 150, 88, 120);
        // From cell 2, one row down in the two-column grid is cell 4.
        assertEquals(4, page());
        // The on-screen keypad types into the title filter of a volume's contents.
        Phone.home();
        // The first -5 opens cell 1 and the second opens its first entry; the sleep and idle wait
        // for the ReaderCanvas list.
        Phone.keys(-5, -5);
        Thread.sleep(100);
        Phone.idle();
        ReaderCanvas list = (ReaderCanvas) Phone.current();
        // The tap at half the icon width plus 4 across and half the header height down lands on
        // the keypad icon.
        Phone.tap(AppConfig.keypadIcon.getWidth() / 2 + 4, AppConfig.headerHeight / 2);
        assertTrue(((Boolean) Phone.field(list, "showVirtualKeypad")).booleanValue());
        // A tap on a digit key of the keypad types that digit into the filter.
        Phone.keys(35, 35);
        VirtualKeypad pad = app.virtualKeypad;
        short[] codes = (short[]) Phone.field(pad, "keyCode");
        int k = 0;
        // The search is for the key whose low byte is 181 + 3, which is the same byte as -72, the
        // value inputBytes must hold after the tap.
        while ((codes[k] & 0xFF) != 181 + 3) {
            k++;
        }
        // The tap lands 2 pixels inside the top-left corner of that key.
        Phone.tap(((int[]) Phone.field(pad, "keyX"))[k] + 2, ((int[]) Phone.field(pad, "keyY"))[k] + 2);
        // The 1200 ms wait and Phone.idle let the tap reach the list's filter before inputBytes is
        // read.
        Thread.sleep(1200);
        Phone.idle();
        assertArrayEquals(new byte[]{-72}, (byte[]) Phone.field(list, "inputBytes"));
        // Rotation: a swapped size lays the main menu out again.
        Phone.home();
        final ImageGridCanvas menu = app.mainMenu;
        // A 220x176 size, wider than tall, fits the grid into one row, and restoring 176x220
        // brings back two.
        rotate(menu, 220, 176);
        assertEquals(220, AppConfig.screenWidth);
        assertEquals(1, ((Integer) Phone.field(menu, "rows")).intValue());
        rotate(menu, 176, 220);
        assertEquals(2, ((Integer) Phone.field(menu, "rows")).intValue());
    }

    /**
     * sizeChanged is called on the display's event thread through callSerially; getDeclaredMethod
     * finds it only if the canvas's own class declares it, not a superclass.
     */
    static void rotate(final javax.microedition.lcdui.Canvas c, final int w, final int h) throws Exception {
        javax.microedition.lcdui.Display.getDisplay(Phone.app).callSerially(new Runnable() {
            public void run() {
                try {
                    java.lang.reflect.Method m = c.getClass().getDeclaredMethod("sizeChanged", int.class, int.class);
                    m.setAccessible(true);
                    m.invoke(c, w, h);
                } catch (Exception e) {
                    // Reflection failures are rethrown unchecked because Runnable.run cannot throw
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        });
        // Phone.idle lets the queued call run before the caller checks the new layout.
        Phone.idle();
    }
}
