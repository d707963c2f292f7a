package prilavel.com;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet once per test JVM the way MicroEmulator's headless host does (JAD properties,
 * memory RMS, default 176x220 device) and sends it the phone's keys and taps through the
 * emulator's event queue.
 */
final class Phone {

    static JameolAhkam app;

    private Phone() {
    }

    /** Reads a field the screens keep private, for the checks they give no getter for. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts the MIDlet and passes the splash screens, ending on the main menu. */
    static synchronized JameolAhkam start() throws Exception {
        if (app == null) {
            if (AppConfig.app == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[]{"--propertiesjad", "JameolAhkam.jad", "--appclassloader", "system",
                        "prilavel.com.JameolAhkam"});
            } else {
                // The MIDlet has exited: the emulator starts it again, with the same RMS.
                AppConfig.app = null;
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
            long end = System.currentTimeMillis() + 20000;
            while ((AppConfig.app == null || AppConfig.app.getCurrentDisplay() == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            app = AppConfig.app;
            idle();
            while (!(current() instanceof ImageGridCanvas) && System.currentTimeMillis() < end) {
                key(-5);
                Thread.sleep(100);
            }
        }
        return app;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable current() {
        return app.getCurrentDisplay();
    }

    /** Waits until the events queued so far, and the paints they asked for, are done. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(app).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await(10, TimeUnit.SECONDS);
            display().serviceRepaints();
        }
    }

    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        idle();
    }

    static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        idle();
    }

    static void drag(int x0, int y0, int x1, int y1) throws InterruptedException {
        display().pointerPressed(x0, y0);
        display().pointerDragged(x1, y1);
        display().pointerReleased(x1, y1);
        idle();
    }

    /** Paints the shown screen into a new image, as the host would, and returns its pixels. */
    static int[] screenshot() throws InterruptedException {
        Image img = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        Graphics g = img.getGraphics();
        display().paint(g);
        return pixels(img);
    }

    /** The pixels the host's screen holds now: what the paints it served drew there. */
    static int[] shown() {
        return pixels(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage());
    }

    static int[] pixels(Image img) {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    /** Leaves with the right soft key on the main menu; start() then starts the MIDlet again. */
    static void exit() throws Exception {
        home();
        display().keyPressed(-7);
        Thread.sleep(500);
        app = null;
    }

    /** Goes back to the main menu with its first cell selected, as every test starts there. */
    static void home() throws Exception {
        start();
        app.setCurrent(app.mainMenu);
        idle();
        keys(-1, -1, -1, -1, -1, -3, -3);
    }
}
