/*
 * Holds the program's shared settings and state as static fields: screen geometry, display
 * options, per-volume data, colour values, per-user byte arrays and a reference to the application
 * object. There are no methods, so any class reads or writes these fields directly. MenuBar reads
 * the screen size, skinType, plainGlyphs and app, and overwrites headerHeight and footerHeight
 * with the heights of the images it loads. Code that depends on app must run only after app has
 * been assigned.
 */
package prilavel.com;

import javax.microedition.lcdui.Image;

public final class AppConfig {
    public static boolean noTextIndent = true;
    public static boolean rightToLeft = true;
    public static byte firstLaunch = 1;
    public static byte fontSizeIndex = 1;
    public static byte screenMode = 0;
    public static byte fontFace = 0;
    public static byte menuState = 0;
    public static boolean touchEnabled;
    public static Image keypadIcon = null;
    /**
     * MenuBar sizes its bar images from these values and resets clips to them, so changing them
     * after MenuBar.buildImages leaves the bars at the old size.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Both heights start at 20 and are replaced by MenuBar.buildImages with real image heights, so
     * anything laid out before that call uses 20.
     */
    public static int headerHeight = 20;
    public static int footerHeight = 20;
    public static byte margin = 5;
    public static boolean landscape = false;
    /**
     * Read from the palette file. When false, the fonts draw from their alternate glyph strips
     * (mth.tfw, mth.nfw) and the page numbers in their alternate colours.
     */
    public static boolean plainGlyphs = true;
    public static String storeNameSuffix = "";
    public static byte bookIndex = 0;
    /**
     * Each of these per-volume arrays holds 5 entries, one for each volume id in itemIds.
     */
    public static short[] itemCounts = new short[]{1, 1, 1, 1, 1};
    /**
     * Entries line up by index with itemIds, so index 0 belongs to volume id 11 (2456 pages).
     */
    public static final short[] pageCounts = new short[]{2456, 1400, 1800, 1800, 1850};
    public static boolean[] itemSelected = new boolean[]{false, false, false, false, false};
    public static final byte[] itemIds = new byte[]{11, 12, 13, 14, 15};
    public static int colorSurface = 12037503;
    public static int colorText = 7564095;
    public static int colorBorder = 13427902;
    public static int colorHighlight = 14083323;
    public static int colorShadow = 14935174;
    public static int colorWhite = 16777215;
    public static int colorBlack = 0;
    public static int colorAccent = 280970;
    public static int colorLink = 5786413;
    public static int colorPanel = 15924947;
    public static int colorNone = 0;
    public static int colorGray = 8087579;
    public static int colorGrayDark = 8087579;
    public static int colorTint = 11061609;
    public static int colorWarm = 12772486;
    public static int colorCool = 10343799;
    public static int colorDeep = 8955468;
    public static int colorPale = 14277241;
    public static int colorSoft = 9284179;
    public static int colorSoftAlt = 9284179;
    public static int colorPaleAlt = 14277241;
    public static int colorMist = 11654482;
    public static int colorHaze = 14937169;
    public static int tintB;
    public static int tintC;
    public static int tintD;
    public static int tintE;
    public static int tintF;
    public static int ringRed = 255;
    public static int ringGreen = 204;
    public static int ringBlue = 204;
    /**
     * These arrays start empty rather than null, so reading their length works before anything is
     * loaded into them.
     */
    public static byte[] reminderKeys = new byte[0];
    public static byte[] reminderValues = new byte[0];
    public static byte[] highlightKeys = new byte[0];
    public static byte[] highlightValues = new byte[0];
    public static byte[] userPages = new byte[0];
    /**
     * MenuBar loads the image set whose names end in "b" when this is 2. When it is 0, MenuBar
     * narrows a footer side cap wider than 5 to 2. The default 1 uses the plain set at full width.
     */
    public static byte skinType = 1;
    public static final short[] breakpoints = new short[]{176, 240, 500};
    public static String caption = "";
    public static byte autoPlaySeconds = 1;
    public static byte volume = 90;
    /**
     * One last-read page per volume, in the same order as itemIds, each starting at page 1.
     */
    public static short[] lastPages = new short[]{1, 1, 1, 1, 1};
    public static String hint = "";
    public static byte orientation = 0;
    public static String pathText = "";
    public static String nameText = "";
    /**
     * Must be set before MenuBar.buildImages runs, because it reads this object's pageCodec and main
     * menu.
     */
    public static JameolAhkam app;
    public static byte backlightLevel = 0;

    public static boolean backlightSupported = false;
    public static boolean alignToBuffer = true;
    public static boolean showCheckboxes = true;
}
