package prilavel.com;

import javax.microedition.lcdui.Image;

/**
 * Global mutable state shared through static fields, with no synchronization.
 */
public final class AppConfig {
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static byte fontSize = 1;
    public static byte language = 1;
    public static byte screenMode = 0;
    public static byte cursorIndex = 0;
    public static byte menuState = 0;
    public static boolean isDirty;
    public static Image cachedLogo = null;
    /**
     * MenuBar sizes its header and footer images from these, so they must hold the real screen
     * size before buildImages.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * These are defaults only, and MenuBar.buildImages replaces both with the heights of the
     * loaded skin images.
     */
    public static int headerHeight = 20;
    public static int footerHeight = 20;
    public static byte maxItems = 5;
    public static boolean isPaused = false;
    /**
     * Passed to the font renderer's selectImage when header titles and soft-key labels are drawn.
     */
    public static boolean showTitle = true;
    public static String statusText = "";
    public static byte pageIndex = 0;
    /**
     * Each of these per-item arrays holds 5 entries, matching the default maxItems.
     */
    public static short[] itemCounts = new short[]{1, 1, 1, 1, 1};
    public static final short[] itemWidths = new short[]{2456, 1400, 1800, 1800, 1850};
    public static boolean[] itemSelected = new boolean[]{false, false, false, false, false};
    public static final byte[] itemIds = new byte[]{11, 12, 13, 14, 15};
    public static int rollbackCallback = 12037503;
    public static int requestPayload = 7564095;
    public static int flags = 13427902;
    public static int selectionText = 14083323;
    public static int selectionBg = 14935174;
    public static int borderSelected = 16777215;
    public static int cmdDrawVector = 0;
    public static int cmdDrawFont = 280970;
    public static int cmdDrawRect = 5786413;
    public static int cmdDrawRgb = 15924947;
    public static int cmdDrawShape = 0;
    public static int cmdDrawImage = 8087579;
    public static int cmdDrawString = 8087579;
    public static int cmdDrawRegion = 11061609;
    public static int cmdDrawArc = 12772486;
    public static int selectedIdx = 10343799;
    public static int nodeLimit = 8955468;
    public static int nodeValue = 14277241;
    public static int nodeMatch = 9284179;
    public static int nodeMisc = 9284179;
    public static int altLabelIcon = 14277241;
    public static int altLabelLink = 11654482;
    public static int altLabelText = 14937169;
    public static int dirEntity;
    public static int dirThreads;
    public static int windowHandle;
    public static int windowX;
    public static int windowY;
    public static int maxBrightness = 255;
    public static int midBrightness = 204;
    public static int dimBrightness = 204;
    public static byte[] dataBuffer = new byte[0];
    public static byte[] dataCache = new byte[0];
    public static byte[] dataTemp = new byte[0];
    public static byte[] dataStore = new byte[0];
    public static byte[] dataRaw = new byte[0];
    /**
     * A value of 2 selects the alternate header and footer image set. A value of 0 narrows wide
     * footer edges to 2 pixels.
     */
    public static byte skinType = 1;
    public static final short[] breakpoints = new short[]{176, 240, 500};
    public static String caption = "";
    public static byte speed = 1;
    public static byte volume = 90;
    public static short[] itemLevels = new short[]{1, 1, 1, 1, 1};
    public static String hint = "";
    public static byte orientation = 0;
    public static String pathText = "";
    public static String nameText = "";
    /**
     * Must be set before MenuBar.buildImages runs, because it reads this object's canvas and main
     * menu.
     */
    public static JameolAhkam app;
    public static byte selectedTab = 0;

    public static boolean isBusy = false;
}
