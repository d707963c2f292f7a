/*
 * Starts and stops the MIDlet and holds the components that other classes reach through
 * AppConfig.app. startApp registers this instance in AppConfig and creates the page codec. It then
 * appends the application name to the store-name suffix, restores stored settings, loads a palette
 * resource into AppConfig and finally shows a splash screen, in that order. saveData packs the
 * reminder, highlight and user-page tables into AppConfig byte fields and writes them through
 * SettingsStore, and finalExit runs it before destroyApp clears the display.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class JameolAhkam
        extends MIDlet {

    private Display display;

    /**
     * Public so other classes can reach these through AppConfig.app; remind, highlight and
     * userpage must be assigned before saveData runs, since it reads all three.
     */
    public PageCodec            pageCodec;
    public ImageGridCanvas             mainMenu;
    public PageTextRenderer             titrFont;
    public NumberFormatter      nFont;
    public NumberFont           numFont;
    public PointerManager       pointerManager;
    public VirtualKeypad        virtualKeypad;
    public ScrollBar            scrollbar;
    public LoadingSpinner       loading;
    public DataReader           dataReader;
    public ReaderCanvas2        review;
    public SelectMenu           selectOption;
    public ReaderCanvas         category;
    public IntPairTable         remind;
    public UserPage             userpage;
    public ShortPairTable       highlight;
    public PageLoader           loadlist;
    public NumKeypad            numKeypad;
    public MenuBar              headerfooter;

    public void startApp() {
        // Two colors handed to the splash screen once its images are set up below.
        int[] splashColors = new int[] { 8633731, 2436672 };

        // Assigned first so code reached from the constructor and settings calls below can find
        // this MIDlet through AppConfig.
        AppConfig.app = this;
        display = Display.getDisplay(this);
        pageCodec = new PageCodec(this);

        // پیغام صفحه اول
        String s = getAppProperty("MIDlet-Name");
        // Slashes in the MIDlet name become underscores, so a name A/B adds A_B to the suffix;
        // this happens before the settings store is opened below.
        s = s.replace('/', '_');
        AppConfig.storeNameSuffix = AppConfig.storeNameSuffix + s;

        // آرایه مقادیر کنترل
        SettingsStore ds = new SettingsStore();
        // The store is closed right after the restore; saveData opens a new one each time it
        // writes.
        ds.restoreSettings();
        ds.closeStore();

        // رنگها
        try {
            // The resource holds one boolean followed by ints in exactly the order of these reads,
            // so the file and this list must change together. If a read fails, for example on a
            // missing or short resource, the exception is printed, fields already read keep their
            // new values, the rest keep their old ones, and startup still reaches the splash
            // screen.
            InputStream is = getClass().getResourceAsStream("/mth.th/mth.sc");
            DataInputStream dis = new DataInputStream(is);
            AppConfig.plainGlyphs = dis.readBoolean();
            AppConfig.colorSurface = dis.readInt();
            AppConfig.colorText = dis.readInt();
            AppConfig.colorBorder = dis.readInt();
            AppConfig.colorHighlight = dis.readInt();
            AppConfig.colorShadow = dis.readInt();
            AppConfig.colorWhite = dis.readInt();
            AppConfig.colorBlack = dis.readInt();
            AppConfig.colorAccent = dis.readInt();
            AppConfig.colorLink = dis.readInt();
            AppConfig.colorPanel = dis.readInt();
            dis.readInt(); // unused
            AppConfig.colorNone = dis.readInt();
            AppConfig.colorGray = dis.readInt();
            AppConfig.colorGrayDark = dis.readInt();
            AppConfig.colorTint = dis.readInt();
            AppConfig.colorWarm = dis.readInt();
            AppConfig.colorCool = dis.readInt();
            AppConfig.colorDeep = dis.readInt();
            AppConfig.colorPale = dis.readInt();
            AppConfig.colorSoft = dis.readInt();
            AppConfig.colorSoftAlt = dis.readInt();
            AppConfig.colorPaleAlt = dis.readInt();
            AppConfig.colorMist = dis.readInt();
            AppConfig.colorHaze = dis.readInt();
            AppConfig.tintB = dis.readInt();
            AppConfig.tintC = dis.readInt();
            AppConfig.tintD = dis.readInt();
            AppConfig.tintE = dis.readInt();
            AppConfig.tintF = dis.readInt();
            AppConfig.ringRed = dis.readInt();
            AppConfig.ringGreen = dis.readInt();
            AppConfig.ringBlue = dis.readInt();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int SPLASH_IMAGE_COUNT = 2;
        String[] splashPaths = new String[SPLASH_IMAGE_COUNT];
        int[] splashEffects = new int[SPLASH_IMAGE_COUNT];
        Random random = new Random();

        for (int idx = 0; idx < SPLASH_IMAGE_COUNT; idx++) {
            splashPaths[idx] = "/mth.sp/mth.sp" + (idx + 1);
            // nextInt can be negative, so the remainder lies in -9..9 and abs plus one gives
            // 1..10; for example -37 % 10 is -7, giving 8.
            splashEffects[idx] = Math.abs((random.nextInt() % 10)) + 1;
        }

        // Overrides the first image's random value, so only the second image keeps one.
        splashEffects[0] = -1;
        SplashScreen splash = new SplashScreen(splashPaths, 10, 60, splashEffects);
        splash.setColors(splashColors);
        display.setCurrent(splash);
    }

    public void pauseApp() {
    }

    public void setCurrent(Canvas screen) {
        display.setCurrent(screen);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
        display = null;
    }

    /**
     * Data is saved before destroying. destroyApp clears display, so setCurrent and getCurrentDisplay
     * throw after it.
     */
    public void finalExit() {
        saveData();
        destroyApp(true);
    }

    /**
     * Every table is converted into AppConfig fields before saveSettings writes them; if remind,
     * highlight or userpage is null, the exception comes before saveSettings is called.
     */
    public void saveData() {
        SettingsStore ds = new SettingsStore();

        AppConfig.reminderKeys = remind.keysToBytes();
        AppConfig.reminderValues = remind.valuesToBytes();
        AppConfig.highlightKeys = highlight.keysToBytes();
        AppConfig.highlightValues = highlight.valuesToBytes();
        AppConfig.userPages = userpage.toBytes();

        ds.saveSettings();
        ds.closeStore();
    }

    public Displayable getCurrentDisplay() {
        return display.getCurrent();
    }
}
