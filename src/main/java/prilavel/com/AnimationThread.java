/*
 * Runs a splash-screen transition on its own thread. Each tick sleeps for the host's delay, moves
 * the effect chosen by getEffect forward by one tile, and repaints only the region that changed.
 * For effects 0 to 10, framesLeft starts at the host's block count and drops by one each tick. At
 * zero the host is marked ready and repainted in full, and the loop ends. All geometry (slide
 * offsets, strip sizes, wedge points) lives in SplashScreen and is read and written through its
 * static accessors, so the host's paint code sees each step.
 */
package prilavel.com;

final class AnimationThread extends Thread {
    /**
     * Ticks still to run. The run ends when this reaches 0.
     */
    private int framesLeft;
    /**
     * Loop flag, cleared only in the finishing branch.
     */
    private boolean running;
    private final SplashScreen host;

    public AnimationThread(SplashScreen host) {
        this.host = host;
        running = true;
        framesLeft = SplashScreen.getBlockCount(host);
        // The host stays not ready until the last tick, so its paint code can tell that a
        // transition is in progress.
        SplashScreen.setReady(host, false);
    }

    public final void run() {
        for (; this.running; ) {
            try {
                // The sleep comes before the zero check, so the final full repaint comes one delay
                // after the last step. With a block count of 0 the thread sleeps once and finishes
                // without drawing any effect frame.
                sleep(SplashScreen.getDelay(host));
                if (framesLeft == 0) {
                    running = false;
                    SplashScreen.setReady(host, true);
                    host.repaint();
                    break;
                }

                // Effect 0 opens from both sides: slideX grows by one tile, and stripWidth is the
                // still-covered middle, two tiles per remaining frame. Example: tile 10 and
                // framesLeft 11 after the decrement give stripWidth 220. serviceRepaints after
                // each band makes the left band and the mirrored right band paint one at a time
                // rather than as one merged region.
                if (SplashScreen.getEffect(host) == 0) {
                    SplashScreen.addSlideX(host, SplashScreen.getTileWidth(host));
                    framesLeft--;
                    SplashScreen.setStripWidth(host, framesLeft * 2 * SplashScreen.getTileWidth(host));
                    host.repaint(0, 0, SplashScreen.getSlideX(host), SplashScreen.getHeight(host));
                    host.serviceRepaints();
                    host.repaint(SplashScreen.getWidth(host) - SplashScreen.getSlideX(host), 0, SplashScreen.getSlideX(host), SplashScreen.getHeight(host));
                    host.serviceRepaints();
                }
                // Effect 1: the covered part is framesLeft tiles wide from the left, and only the
                // band between stripWidth and slideX is repainted.
                if (SplashScreen.getEffect(host) == 1) {
                    SplashScreen.addSlideX(host, SplashScreen.getTileWidth(host));
                    framesLeft--;
                    SplashScreen.setStripWidth(host, framesLeft * SplashScreen.getTileWidth(host));
                    host.repaint(SplashScreen.getStripWidth(host), 0, SplashScreen.getSlideX(host) - SplashScreen.getStripWidth(host), SplashScreen.getHeight(host));
                }
                // Effect 2 is the vertical form of effect 0: a top band slideY high and a band
                // from slideY + stripHeight down to the bottom edge.
                if (SplashScreen.getEffect(host) == 2) {
                    SplashScreen.addSlideY(host, SplashScreen.getTileHeight(host));
                    framesLeft--;
                    SplashScreen.setStripHeight(host, framesLeft * 2 * SplashScreen.getTileHeight(host));
                    host.repaint(0, 0, SplashScreen.getWidth(host), SplashScreen.getSlideY(host));
                    host.serviceRepaints();
                    host.repaint(0, SplashScreen.getSlideY(host) + SplashScreen.getStripHeight(host), SplashScreen.getWidth(host), SplashScreen.getHeight(host) - (SplashScreen.getSlideY(host) + SplashScreen.getStripHeight(host)));
                    host.serviceRepaints();
                }
                // Effect 3 is the vertical form of effect 1, repainting the rows between
                // stripHeight and slideY.
                if (SplashScreen.getEffect(host) == 3) {
                    SplashScreen.addSlideY(host, SplashScreen.getTileHeight(host));
                    framesLeft--;
                    SplashScreen.setStripHeight(host, framesLeft * SplashScreen.getTileHeight(host));
                    host.repaint(0, SplashScreen.getStripHeight(host), SplashScreen.getWidth(host), SplashScreen.getSlideY(host) - SplashScreen.getStripHeight(host));
                    host.serviceRepaints();
                }
                // Effect 4 repaints stripCount columns spaced savedTileWidth apart before
                // stepping, so widths use the previous stripWidth. Example: saved 40, tile 4,
                // stripWidth 32 gives columns 4 wide.
                if (SplashScreen.getEffect(host) == 4) {
                    for (int i = 0; i < SplashScreen.getStripCount(host); i++) {
                        host.repaint(i * SplashScreen.getSavedTileWidth(host), 0, SplashScreen.getSavedTileWidth(host) - SplashScreen.getStripWidth(host) - SplashScreen.getTileWidth(host), SplashScreen.getHeight(host));
                        host.serviceRepaints();
                    }

                    SplashScreen.addSlideX(host, SplashScreen.getTileWidth(host));
                    framesLeft--;
                    SplashScreen.setStripWidth(host, framesLeft * SplashScreen.getTileWidth(host));
                }
                // Effect 5 is the row form of effect 4, but it updates stripHeight before
                // repainting rather than after.
                if (SplashScreen.getEffect(host) == 5) {
                    SplashScreen.addSlideY(host, SplashScreen.getTileHeight(host));
                    framesLeft--;
                    SplashScreen.setStripHeight(host, framesLeft * SplashScreen.getTileHeight(host));
                    for (int i = 0; i < SplashScreen.getStripCount(host); i++) {
                        host.repaint(0, i * SplashScreen.getSavedTileHeight(host), SplashScreen.getWidth(host), SplashScreen.getSavedTileHeight(host) - SplashScreen.getStripHeight(host) - SplashScreen.getTileHeight(host));
                        host.serviceRepaints();
                    }
                }
                // Effect 6 reveals a top band that grows by one tile height per tick.
                if (SplashScreen.getEffect(host) == 6) {
                    SplashScreen.addSlideY(host, SplashScreen.getTileHeight(host));
                    framesLeft--;
                    SplashScreen.setStripHeight(host, framesLeft * SplashScreen.getTileHeight(host));
                    host.repaint(0, 0, SplashScreen.getWidth(host), SplashScreen.getSlideY(host));
                }
                // Effect 7 leaves slideX and slideY alone and repaints one tile-high row at
                // stripHeight - slideY. The row moves up as framesLeft falls.
                if (SplashScreen.getEffect(host) == 7) {
                    framesLeft--;
                    SplashScreen.setStripHeight(host, framesLeft * SplashScreen.getTileHeight(host));
                    host.repaint(SplashScreen.getSlideX(host), SplashScreen.getStripHeight(host) - SplashScreen.getSlideY(host), SplashScreen.getWidth(host), SplashScreen.getTileHeight(host));
                }
                // Effect 8 reveals a left band that grows by one tile width per tick.
                if (SplashScreen.getEffect(host) == 8) {
                    SplashScreen.addSlideX(host, SplashScreen.getTileWidth(host));
                    framesLeft--;
                    SplashScreen.setStripWidth(host, framesLeft * SplashScreen.getTileWidth(host));
                    host.repaint(0, 0, SplashScreen.getSlideX(host), SplashScreen.getHeight(host));
                }
                // Effect 9 repaints one tile-wide column at stripWidth - slideX, moving left as
                // framesLeft falls.
                if (SplashScreen.getEffect(host) == 9) {
                    framesLeft--;
                    SplashScreen.setStripWidth(host, framesLeft * SplashScreen.getTileWidth(host));
                    host.repaint(SplashScreen.getStripWidth(host) - SplashScreen.getSlideX(host), SplashScreen.getSlideY(host), SplashScreen.getTileWidth(host), SplashScreen.getHeight(host));
                }
                // Effect 10 moves eight wedge points per tick: the top and bottom ones by
                // tileWidth, the side ones by tileHeight. It then repaints the whole screen rather
                // than a rectangle.
                if (SplashScreen.getEffect(host) == 10) {
                    SplashScreen.addWedgeTopLeft(host, SplashScreen.getTileWidth(host));
                    SplashScreen.addWedgeTopRight(host, SplashScreen.getTileWidth(host));
                    SplashScreen.subtractWedgeBottomRight(host, SplashScreen.getTileWidth(host));
                    SplashScreen.subtractWedgeBottomLeft(host, SplashScreen.getTileWidth(host));
                    SplashScreen.subtractWedgeLeftLow(host, SplashScreen.getTileHeight(host));
                    SplashScreen.subtractWedgeLeftHigh(host, SplashScreen.getTileHeight(host));
                    SplashScreen.addWedgeRightHigh(host, SplashScreen.getTileHeight(host));
                    SplashScreen.addWedgeRightLow(host, SplashScreen.getTileHeight(host));
                    framesLeft--;
                    host.repaint();
                }
            } catch (InterruptedException interruptedexception) {
                // An interrupt is only printed. The loop keeps going while running is still set.
                interruptedexception.printStackTrace();
            }
        }
    }
}
