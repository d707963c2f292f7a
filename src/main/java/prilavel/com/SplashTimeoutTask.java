/*
 * Marks a splash screen ready, then simulates a key press so it advances.
 */
package prilavel.com;

final class SplashTimeoutTask implements Runnable {

    private final SplashScreen screen;

    SplashTimeoutTask(SplashScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        SplashScreen.setReady(screen, true);
        screen.keyPressed(-5);
    }
}
