/*
 * Shows a sequence of splash images full screen, revealing each with a transition effect taken
 * from effect_order, then hands over to the main menu. The first paint records the screen size in
 * AppConfig, creates the back buffer and title font, and calls renderPage, which draws the current
 * image into that buffer and sets up strip or wedge geometry for effect codes 0 to 10 before
 * starting an AnimationThread. paint draws the background colour and the buffer, then covers
 * unrevealed parts with black rectangles or triangles from that geometry; the static accessors let
 * other classes read and step it. A key or pointer press accepted while ready moves to the next
 * image, or after the last one starts a loading spinner and shows a newly built ImageGridCanvas.
 * setColors must be called before the first paint, and colorSet and effect_order need an entry for
 * every image.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {

    /**
     * Number of steps an effect is split into; effects 6 to 9 raise it by one when the screen
     * dimension is not a multiple of it.
     */
    private int blockCount;
    private int delay;
    private int effect;
    /**
     * Effect code per image; the entry for the next image is read when a key press advances.
     */
    private final int[] effect_order;
    /**
     * When true, advancing takes the next effect from effect_order; otherwise the previous effect
     * is reused.
     */
    private boolean effectExist;

    /**
     * Top-left corner of the moving black cover for effects 0 to 9; stripWidth and stripHeight
     * give its size, and a size of 0 or less draws nothing.
     */
    private int slideX;
    private int stripWidth;
    private int slideY;
    private int stripHeight;

    private int width;
    private int height;

    /**
     * Unit by which the cover geometry is sized per step.
     */
    private int tileWidth;
    private int tileHeight;

    /**
     * Set at construction and by sizeChanged so the next paint redoes the layout and re-renders
     * the current image.
     */
    private boolean layoutPending;

    /**
     * Number of blinds for effects 4 and 5; starts at 5 and gains one when the dimension leaves a
     * remainder, so the last partial band is covered too.
     */
    private int stripCount;
    /**
     * Band pitch for effects 4 and 5, kept before tileWidth or tileHeight is divided by
     * blockCount.
     */
    private int savedTileWidth;
    private int savedTileHeight;

    /**
     * Moving vertices of the eight triangles of effect 10: the Low and High fields are y values on
     * the side edges, the others x values on the top and bottom edges.
     */
    private int wedgeTopLeft;
    private int wedgeTopRight;
    private int wedgeBottomRight;
    private int wedgeBottomLeft;
    private int wedgeLeftLow;
    private int wedgeLeftHigh;
    private int wedgeRightHigh;
    private int wedgeRightLow;

    private short step;
    /**
     * Back buffer holding the current image; set to null once loading starts.
     */
    private Image offscreen;

    private final String[] imgSet;
    private int[] colorSet;

    /**
     * Shared index into imgSet, colorSet and effect_order.
     */
    private short currentIndex;
    private final short cnt;
    /**
     * Key presses act only while this is true; renderPage sets it for effect -1 and setReady sets
     * it from outside.
     */
    private boolean ready;
    /**
     * Once true, paint shows only the spinner and key presses are ignored.
     */
    private boolean flgLoading;

    /**
     * Leaves blockCount at 10, delay at 60 and effect at -1 when aBlocks is empty; otherwise
     * aEffectOrder must have at least one entry.
     */
    public SplashScreen(String[] aBlocks, int aDefaultEffect, int aStepDelay, int[] aEffectOrder) {
        blockCount = 10;
        delay = 40;
        effect = -1;
        effectExist = false;
        stripCount = 5;
        layoutPending = true;
        delay = 40;
        effect = -1;
        currentIndex = 0;
        ready = false;
        flgLoading = false;
        blockCount = 10;
        step = 0;
        effectExist = true;
        effect_order = aEffectOrder;
        imgSet = aBlocks;
        cnt = (short) imgSet.length;
        if (cnt != 0) {
            effect = effect_order[0];
        }
        blockCount = 10;
        delay = 60;
        setFullScreenMode(true);
        currentIndex = 0;
    }

    /**
     * Held as given; entry i fills the background behind image i.
     */
    public final void setColors(int[] colors) {colorSet = colors;}
    protected final void paint(Graphics g) {
        // Layout runs on the first paint and after a size change: it publishes size and touch
        // support in AppConfig, initialises ByteUtil, makes a screen-sized buffer and font, then
        // renders the current image.
        if (layoutPending) {
            layoutPending = false;
            width = getWidth();
            height = getHeight();
            AppConfig.screenWidth = width;
            AppConfig.screenHeight = height;
            AppConfig.touchEnabled = hasPointerEvents();
            ByteUtil.init();
            offscreen = null;
            offscreen = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
            AppConfig.app.titrFont = new PageTextRenderer();
            AppConfig.app.titrFont.loadFont(AppConfig.screenMode);
            // On a first launch with skin 2 the font size index is preset to 2.
            if (AppConfig.firstLaunch == 1 && AppConfig.skinType == 2) {
                AppConfig.fontSizeIndex = 2;
            }
            renderPage();
            // With no images renderPage has started SplashTimeoutTask, so nothing is drawn.
            if (cnt == 0) {
                return;
            }
        }
        if (flgLoading) {
            AppConfig.app.loading.drawLoading(g);
        } else {

            if (effectExist) {
                g.setColor(colorSet[currentIndex]);
                g.fillRect(0, 0, width, height);
            } else {
                g.setColor(colorSet[currentIndex]);
                g.fillRect(0, 0, width, height);
            }
            try {
                // The buffer is centred horizontally; a draw failure is printed and the covers are
                // still painted.
                g.drawImage(offscreen, (width - offscreen.getWidth()) / 2, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append("").append(flgLoading).toString());
            }

            if (effect == 0) {
                g.setColor(0);
                if (stripWidth > 0) {
                    g.fillRect(slideX, slideY, stripWidth, height);
                }
            }

            // Effect 1 covers two strips, one fixed at the left edge and one at slideX.
            if (effect == 1) {
                g.setColor(0);
                if (stripWidth > 0) {
                    g.fillRect(0, 0, stripWidth, height);
                    g.fillRect(slideX, 0, stripWidth, height);
                }
            }

            if (effect == 2) {
                g.setColor(0);
                if (stripHeight > 0) {
                    g.fillRect(slideX, slideY, width, stripHeight);
                }
            }

            if (effect == 3) {
                g.setColor(0);
                if (stripHeight > 0) {
                    g.fillRect(0, 0, width, stripHeight);
                    g.fillRect(0, slideY, width, stripHeight);
                }
            }

            // vertical blinds: one strip per band
            if (effect == 4) {
                g.setColor(0);
                if (stripWidth > 0) {
                    // Blind i starts at slideX plus i band pitches, so a pitch of 48 puts blinds
                    // at slideX, slideX + 48 and so on.
                    for (int i = 0; i < stripCount; i++) {
                        g.fillRect(slideX + i * savedTileWidth, 0, stripWidth, height);
                    }
                }
            }

            // horizontal blinds: one strip per band
            if (effect == 5) {
                if (stripHeight > 0) {
                    g.setColor(0);
                    for (int i = 0; i < stripCount; i++) {
                        g.fillRect(0, slideY + i * savedTileHeight, width, stripHeight);
                    }
                }
            }

            // Effects 6 and 7 differ only in anchor: 6 draws at slideY, 7 from the top edge;
            // effects 8 and 9 are the same pair across the width.
            if (effect == 6) {
                g.setColor(0);
                if (stripHeight > 0) {
                    g.fillRect(0, slideY, width, stripHeight);
                }
            }
            if (effect == 7) {
                g.setColor(0);
                if (stripHeight > 0) {
                    g.fillRect(0, 0, width, stripHeight);
                }
            }

            if (effect == 8) {
                g.setColor(0);
                if (stripWidth > 0) {
                    g.fillRect(slideX, 0, stripWidth, height);
                }
            }

            if (effect == 9) {
                g.setColor(0);
                if (stripWidth > 0) {
                    g.fillRect(0, 0, stripWidth, height);
                }
            }

            if (effect == 10) {
                g.setColor(0);
                // Triangles are drawn only while every wedge vertex is still within its half of
                // its edge; once any passes, the image shows uncovered.
                if ((wedgeTopLeft <= width / 2) && (wedgeTopRight <= width) & (wedgeBottomRight >= width / 2) & (wedgeBottomLeft >= 0) & (wedgeLeftLow >= height / 2) & (wedgeLeftHigh > 0) & (wedgeRightHigh <= height / 2) & (wedgeRightLow <= height)) {
                    // Each triangle joins the centre, a corner or edge midpoint, and one moving
                    // vertex on that edge; on 240x320 the first spans (120,0), (120,160) and
                    // (wedgeTopLeft,0), starting as one eighth of the screen.
                    g.fillTriangle(width / 2, 0, width / 2, height / 2, wedgeTopLeft, 0);
                    g.fillTriangle(width, 0, width / 2, height / 2, wedgeTopRight, 0);
                    g.fillTriangle(width / 2, height, width / 2, height / 2, wedgeBottomRight, height);
                    g.fillTriangle(0, height, width / 2, height / 2, wedgeBottomLeft, height);
                    g.fillTriangle(0, wedgeLeftLow, width / 2, height / 2, 0, height / 2);
                    g.fillTriangle(0, 0, width / 2, height / 2, 0, wedgeLeftHigh);
                    g.fillTriangle(width, wedgeRightHigh, width / 2, height / 2, width, height / 2);
                    g.fillTriangle(width, wedgeRightLow, width / 2, height / 2, width, height);
                }
            }
        }
    }

    // Draws the current splash image into the back buffer and starts its transition effect.
    private void renderPage() {
        // Geometry from the previous image is cleared before the new effect sets its own.
        slideX = 0;
        slideY = 0;
        tileWidth = 0;
        tileHeight = 0;
        savedTileWidth = 0;
        tileHeight = 0;
        AnimationThread animation;

        try {
            if (cnt == 0) {
                // With no images, SplashTimeoutTask on its own thread marks the screen ready and
                // advances it, which leads straight to the main menu.
                new Thread(new SplashTimeoutTask(this)).start();
                return;
            }
            String imageName = "";
            // The skin picks the resource name: skin 0 uses the name as given, 1 appends "b", 2
            // appends "l", so "x" becomes "xb"; any other skin leaves the name empty.
            switch (AppConfig.skinType) {
                case 0: {
                    imageName = imgSet[currentIndex];
                    break;
                }
                case 1: {
                    imageName = new StringBuffer().append(imgSet[currentIndex]).append("b").toString();
                    break;
                }
                case 2: {
                    imageName = new StringBuffer().append(imgSet[currentIndex]).append("l").toString();
                    break;
                }
                default:
                    break;
            }
            Graphics backBufferGraphics = offscreen.getGraphics();
            // The buffer is filled with this image's colour; only the first image also gets the
            // tiled background image over it.
            backBufferGraphics.setColor(colorSet[currentIndex]);
            backBufferGraphics.fillRect(0, 0, offscreen.getWidth(), offscreen.getHeight());
            if (currentIndex == 0) {
                Image imgBgt = AppConfig.app.pageCodec.loadImage("/mth.th/mth.cn/mth.bgt");
                ByteUtil.tileImage(backBufferGraphics, imgBgt, offscreen.getWidth(), offscreen.getHeight(), 0, 0);
            }
            Image imgSplash = AppConfig.app.pageCodec.loadImage(imageName);
            int h;
            // Centred horizontally, and vertically only when shorter than the buffer: a 200-high
            // image in a 320-high buffer is drawn at y = 60, a 400-high one at y = 0.
            int splashWidth = (offscreen.getWidth() - imgSplash.getWidth()) / 2;
            if (offscreen.getHeight() > imgSplash.getHeight()) {
                h = (offscreen.getHeight() - imgSplash.getHeight()) / 2;
            } else {
                h = 0;
            }
            backBufferGraphics.drawImage(imgSplash, splashWidth, h, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Effect -1 has no animation, so the screen is ready at once.
        if (effect == -1) {
            ready = true;
            repaint();
            return;
        }
        if (effect == 0) {
            // Width 240 with blockCount 10 gives tileWidth = 240 / 22 = 10, slideX = (240 % 200) /
            // 2 = 20 and stripWidth = 200, so the strip covers x 20 to 220.
            tileWidth = width / (2 * (blockCount + 1));
            slideX = width % (2 * blockCount * tileWidth);
            slideX = slideX / 2;
            slideY = 0;
            stripWidth = 2 * tileWidth * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 1) {
            // The same numbers give slideX = 40 + (240 - 40) / 2 = 140 and stripWidth 100, so
            // covers span x 0 to 100 and 140 to 240.
            tileWidth = width / (2 * (blockCount + 1));
            slideX = width % (2 * blockCount * tileWidth);
            slideX = slideX + (width - slideX) / 2;
            slideY = 0;
            stripWidth = tileWidth * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 2) {
            // Vertical form of effect 0: height 320 gives tileHeight 14, slideY = (320 % 280) / 2
            // = 20 and stripHeight 280.
            tileHeight = height / (2 * (blockCount + 1));
            slideY = height % (2 * blockCount * tileHeight);
            slideY = slideY / 2;
            slideX = 0;
            stripHeight = 2 * tileHeight * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 3) {
            tileHeight = height / (2 * (blockCount + 1));
            slideY = height % (2 * blockCount * tileHeight);
            slideY = slideY + (height - slideY) / 2;
            slideX = 0;
            stripHeight = tileHeight * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 4) {
            slideX = 0;
            // Width 240 gives a band of 240 / 5 = 48 with no remainder, a tile of 48 / 10 = 4 and
            // stripWidth 40, so five blinds 40 wide every 48 px; width 242 adds a sixth blind.
            tileWidth = width / stripCount;
            if (width % stripCount != 0) {
                stripCount += 1;
            }
            savedTileWidth = tileWidth;
            tileWidth /= blockCount;

            slideY = 0;
            stripWidth = tileWidth * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 5) {
            tileHeight = height / stripCount;
            if (height % stripCount != 0) {
                stripCount += 1;
            }
            savedTileHeight = tileHeight;
            tileHeight /= blockCount;
            slideX = 0;
            stripHeight = tileHeight * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }

        if (effect == 6) {
            // Height 320 gives tileHeight 32 and stripHeight 320; height 325 gives 32 with
            // blockCount 11, so stripHeight 352 still covers the screen.
            tileHeight = height / blockCount;
            if (height % blockCount != 0) {
                blockCount += 1;
            }
            slideX = 0;
            stripHeight = tileHeight * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }

        if (effect == 7) {
            tileHeight = height / blockCount;
            if (height % blockCount != 0) {
                blockCount += 1;
            }
            slideX = 0;
            stripHeight = tileHeight * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 8) {
            slideX = 0;
            tileWidth = width / blockCount;
            if (width % blockCount != 0) {
                blockCount += 1;
            }
            slideY = 0;
            stripWidth = tileWidth * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 9) {
            tileWidth = width / blockCount;
            if (width % blockCount != 0) {
                blockCount += 1;
            }
            slideY = 0;
            stripWidth = tileWidth * blockCount;
            animation = new AnimationThread(this);
            animation.start();
        }
        if (effect == 10) {
            // 240x320 with blockCount 10 gives tileWidth 12 and tileHeight 16; each wedge vertex
            // starts where its triangle covers one eighth of the screen.
            tileWidth = width / 2 / blockCount;
            tileHeight = height / 2 / blockCount;
            wedgeTopLeft = 0;
            wedgeTopRight = width / 2;
            wedgeBottomRight = width;
            wedgeBottomLeft = width / 2;
            wedgeLeftLow = height;
            wedgeLeftHigh = height / 2;
            wedgeRightHigh = 0;
            wedgeRightLow = height / 2;

            animation = new AnimationThread(this);
            animation.start();
        }

    }

    /**
     * The key code is not examined, so any key or a touch advances.
     */
    protected final void keyPressed(int key) {
        if (flgLoading) {
            return;
        }
        // Without ready nothing happens; the next image's effect is chosen before currentIndex
        // moves.
        if (((currentIndex + 1 < imgSet.length)) && (ready)) {
            if (effectExist) {
                effect = effect_order[currentIndex + 1];
            }
            currentIndex++;
            renderPage();
        } else if (((currentIndex + 1 >= imgSet.length)) && (ready)) {
            // After the last image the buffer is released and flgLoading set before the spinner
            // starts, so later paints draw only the spinner.
            Image imgLoading = AppConfig.app.pageCodec.loadImage("/mth.mm/mth.od");
            offscreen = null;
            flgLoading = true;
            AppConfig.app.loading = new LoadingSpinner(this, AppConfig.app, 8);

            AppConfig.app.loading.setIconWithColor(imgLoading, AppConfig.ringRed, AppConfig.ringGreen, AppConfig.ringBlue);
            AppConfig.app.loading.start();
            AppConfig.app.mainMenu = new ImageGridCanvas(AppConfig.app);
            AppConfig.app.mainMenu.initResources();
            // The first-launch flag is cleared here, so LightThread starts only on the first
            // launch.
            if (AppConfig.firstLaunch == 1) {
                AppConfig.firstLaunch = 0;
                (new LightThread()).start();
            }
            AppConfig.app.setCurrent(AppConfig.app.mainMenu);
        }

    }

    protected final void sizeChanged(int aWidth, int aHeight) {
        // Ignored unless this canvas is on screen; otherwise the spinner is recentred, or the new
        // size is stored and the next paint re-renders the current image and restarts its effect.
        if (AppConfig.app.getCurrentDisplay() == this) {
            if (flgLoading) {
                AppConfig.app.loading.updateCenter(aWidth, aHeight);
            } else {
                AppConfig.screenHeight = aHeight;
                AppConfig.screenWidth = aWidth;
                layoutPending = true;
            }
            repaint();
        }
    }

    /**
     * These static accessors give other classes access to private animation state; the add and
     * subtract forms change the field by i and return the new value.
     */
    static boolean setReady(SplashScreen sc, boolean value) {
        sc.ready = value;
        return value;
    }


    static int getBlockCount(SplashScreen sc) {
        return sc.blockCount;
    }

    static int getDelay(SplashScreen sc) {
        return sc.delay;
    }

    static int getEffect(SplashScreen sc) {
        return sc.effect;
    }

    static int addSlideX(SplashScreen sc, int i) {
        return sc.slideX += i;
    }

    static int getTileWidth(SplashScreen sc) {
        return sc.tileWidth;
    }

    static int setStripWidth(SplashScreen sc, int i) {
        sc.stripWidth = i;
        return i;
    }

    static int getSlideX(SplashScreen sc) {
        return sc.slideX;
    }

    static int getHeight(SplashScreen sc) {
        return sc.height;
    }

    static int getWidth(SplashScreen sc) {
        return sc.width;
    }

    static int getStripWidth(SplashScreen sc) {
        return sc.stripWidth;
    }

    static int addSlideY(SplashScreen sc, int i) {
        return sc.slideY += i;
    }

    static int getTileHeight(SplashScreen sc) {
        return sc.tileHeight;
    }

    static int setStripHeight(SplashScreen sc, int i) {
        sc.stripHeight = i;
        return i;
    }

    static int getSlideY(SplashScreen sc) {
        return sc.slideY;
    }

    static int getStripHeight(SplashScreen sc) {
        return sc.stripHeight;
    }

    static int getStripCount(SplashScreen sc) {
        return sc.stripCount;
    }

    static int getSavedTileWidth(SplashScreen sc) {
        return sc.savedTileWidth;
    }

    static int getSavedTileHeight(SplashScreen sc) {
        return sc.savedTileHeight;
    }

    static int addWedgeTopLeft(SplashScreen sc, int i) {
        return sc.wedgeTopLeft += i;
    }

    static int addWedgeTopRight(SplashScreen sc, int i) {
        return sc.wedgeTopRight += i;
    }

    static int subtractWedgeBottomRight(SplashScreen sc, int i) {
        return sc.wedgeBottomRight -= i;
    }

    static int subtractWedgeBottomLeft(SplashScreen sc, int i) {
        return sc.wedgeBottomLeft -= i;
    }

    static int subtractWedgeLeftLow(SplashScreen sc, int i) {
        return sc.wedgeLeftLow -= i;
    }

    static int subtractWedgeLeftHigh(SplashScreen sc, int i) {
        return sc.wedgeLeftHigh -= i;
    }

    static int addWedgeRightHigh(SplashScreen sc, int i) {
        return sc.wedgeRightHigh += i;
    }

    static int addWedgeRightLow(SplashScreen sc, int i) {
        return sc.wedgeRightLow += i;
    }

    /**
     * Forwards to keyPressed, where the passed code does not matter.
     */
    protected final void pointerPressed(int x, int y) {
        keyPressed(60);
    }
}
