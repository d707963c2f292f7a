/*
 * Builds and draws the screen's header and footer bars. buildImages loads skin images through
 * app.pageCodec and composes them into two off-screen images that span the screen width, storing
 * the measured bar heights in AppConfig. It must run before the draw methods and getArrowWidth,
 * because until then the images are null. drawTitle and drawLabels centre or edge-align glyph-code
 * strings measured by pageCodec.textWidth and drawn with titrFont. Every clipped draw is followed
 * by a full-screen setClip, which also drops any clip the caller had set.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBar {
    /**
     * Width of each footer end cap: half the footer side image, or 2 on skin 0 when that half
     * exceeds 5. It also sets how far the left and right labels sit from the screen edges.
     */
    private int sideWidth;
    private Image bottomImage = null;
    private Image background = null;
    /**
     * Holds both arrows side by side. drawArrows shows the left half for the left arrow and the
     * right half for the right arrow.
     */
    private Image arrowImage

        ;

    public final void buildImages() {
        Image headerSide;
        if (AppConfig.skinType == 2) {
            headerSide = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.hsb");
        } else {
            headerSide = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.hs");
        }

        // The header height is taken from the side image before the canvas is created, so the
        // canvas and every later layout use this height.
        AppConfig.headerHeight = headerSide.getHeight();
        this.background = Image.createImage(AppConfig.screenWidth, AppConfig.headerHeight);
        Graphics headerGraphics = this.background.getGraphics();
        Image menuImage = AppConfig.app.mainMenu.getBackgroundTile();
        // The menu tile is laid across the full width first, so the caps and middle strip are
        // drawn over it.
        ByteUtil.tileImage(headerGraphics, menuImage, AppConfig.screenWidth, menuImage.getHeight(), 0, 0);
        // The side image holds the left cap in its left half and the right cap in its right half.
        int halfSide = headerSide.getWidth() / 2;
        headerGraphics.clipRect(0, 0, halfSide, AppConfig.headerHeight);
        headerGraphics.drawImage(headerSide, 0, 0, 0);
        // clipRect intersects with the current clip, so the clip must be reset before the next
        // region; otherwise the next clip would be cut down to nothing.
        headerGraphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        Image headerMiddle;
        if (AppConfig.skinType == 2) {
            headerMiddle = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.htb");
        } else {
            headerMiddle = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.ht");
        }

        int middleHeight = headerMiddle.getHeight();
        int middleStart = halfSide;
        int width = AppConfig.screenWidth;
        // Confines the middle strip between the caps. With a width of 240 and halfSide 15, it
        // spans 210 pixels starting at x 15.
        headerGraphics.clipRect(middleStart, 0, width - middleStart * 2, AppConfig.headerHeight);
        ByteUtil.tileImage(headerGraphics, headerMiddle, AppConfig.screenWidth, middleHeight, 0, 0);
        headerGraphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        headerGraphics.clipRect(AppConfig.screenWidth - halfSide, 0, halfSide, AppConfig.headerHeight);
        width = AppConfig.screenWidth;
        // Drawing the image at width minus 2*halfSide places its right half in the clipped last
        // halfSide columns. With 240 and 15, the image starts at 210 and columns 225 to 239 show
        // its right cap.
        headerGraphics.drawImage(headerSide, width - halfSide * 2, 0, 0);
        headerGraphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        Image footerTile;
        if (AppConfig.skinType == 2) {
            footerTile = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.ftb");
        } else {
            footerTile = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.ft");
        }

        // The footer height comes from the tile image, and the footer canvas is created at that
        // height.
        AppConfig.footerHeight = footerTile.getHeight();
        this.bottomImage = Image.createImage(AppConfig.screenWidth, AppConfig.footerHeight);
        Graphics footerGraphics = this.bottomImage.getGraphics();
        ByteUtil.tileImage(footerGraphics, footerTile, AppConfig.screenWidth, AppConfig.footerHeight, 0, 0);
        this.arrowImage = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.ar");
        Image footerSide;
        if (AppConfig.skinType == 2) {
            footerSide = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.fsb");
        } else {
            footerSide = AppConfig.app.pageCodec.loadImage("/mth.th/mth.fh/mth.fs");
        }

        this.sideWidth = footerSide.getWidth() / 2;
        if (AppConfig.skinType == 0 && this.sideWidth > 5) {
            this.sideWidth = 2;
        }

        int footerSideHeight = footerSide.getHeight();
        // The left cap shows only the first sideWidth columns of the side image.
        footerGraphics.clipRect(0, 0, this.sideWidth, footerSideHeight);
        footerGraphics.drawImage(footerSide, 0, 0, 0);
        footerGraphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        width = AppConfig.screenWidth;
        int edge = this.sideWidth;
        footerGraphics.clipRect(width - edge, 0, edge, footerSideHeight);
        width = AppConfig.screenWidth;
        // The image's right edge meets the screen's, so the clip shows its last sideWidth columns.
        footerGraphics.drawImage(footerSide, width - footerSide.getWidth(), 0, 0);
        footerGraphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    }

    public final Image getBackground() {
        return this.background;
    }

    public final int getArrowWidth() {
        return this.arrowImage.getWidth();
    }

    /**
     * A titleIndex of -1 draws only the header background. Otherwise it must be 0 to 15, the
     * indices of the titles array.
     */
    public final void drawTitle(Graphics g, int titleIndex) {
        g.drawImage(this.background, 0, 0, 0);
        PageTextRenderer font = AppConfig.app.titrFont;
        font.setMaxLines(1);
        font.setGraphics(g);
        // title labels as font glyph codes
        byte[][] titles = new byte[][]{{18, 114, 13, 15, 41}, {24, 22, 1, 32, 16, -33, 21, 6, 112}, {8, 66, 6, 47, 27}, {2, 13, 26, 2, 113}, {12, 0, 29, 25, 22, 1}, {10, 12, 2, 1, 12, 28, -33, 21, 1}, {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12}, {0, 32, 22, 33, 109}, {0, 12, 15, 1, 108, -33, 3, 33, 1, 20, -33, 102, 27, 5, 1, 28}, {5, 25, 17, 33, 22, 1, 4}, {0, 24, 6, 58, 1, 35, -33, 21, 6, 112}, {32, 1, 10, 34, 26, 12, 30, -33, -57, 29, 1, -58}, {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12}, {18, 88, 1, 19, 66, 1, 61, 30}, {0, 24, 6, 58, 1, 35, -33, 98, 110, 111}, {18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36}};
        if (titleIndex != -1) {
            short textWidth = AppConfig.app.pageCodec.textWidth(titles[titleIndex], 0, titles[titleIndex].length);
            // Centres the text. A width of 100 on a 240-wide screen gives x 70, and a header of 20
            // with lineHeight 14 gives y 3.
            int x = (AppConfig.screenWidth - textWidth) / 2;
            int y = (AppConfig.headerHeight - font.lineHeight) / 2;
            font.setText(titles[titleIndex], 0, titles[titleIndex].length);
            // The line width equals the measured width and only one line is allowed, so the title
            // is laid out as a single line.
            font.setLineWidth(textWidth);
            font.setOrigin(x, y);
            font.selectImage(AppConfig.plainGlyphs);
            font.draw();
            // When plainGlyphs is false, the renderer is switched back with selectImage(true) after
            // drawing. Either way it ends up in the same state as after a plainGlyphs draw.
            if (!AppConfig.plainGlyphs) {
                font.selectImage(!AppConfig.plainGlyphs);
            }
        }

    }

    /**
     * left, center and right index the labels array (0 to 17), and 0 skips that position. Returns
     * the summed width of the labels drawn, or 0 if none is drawn.
     */
    public final int drawLabels(Graphics g, byte left, byte center, byte right) {
        g.drawImage(this.bottomImage, 0, AppConfig.screenHeight - AppConfig.footerHeight, 0);
        // soft-key labels as font glyph codes; index 0 means no label
        byte[][] labels = new byte[][]{{}, {5, 1, 32, 33, 11}, {0, 24, 73, 13, 0, 93}, {2, 1, 61, 106, 69, 41}, {106, 62, 32, 25, 113, 29, 1}, {0, 24, 6, 58, 1, 35}, {2, 13, 26}, {5, 27, 98, 94}, {2, 110, 113}, {9, 33, 13}, {0, 12, 15, 1, 108}, {59, 9, 33, 13, 28}, {0, 32, 22, 33, 109}, {9, 13, 26, 7}, {8, 66, 6, 47, 27}, {44, 37, 41}, {54, 60, 93}, {2, 13, 24, 1, 21, 113, 12, 26, 61}};
        PageTextRenderer font = AppConfig.app.titrFont;
        font.setMaxLines(1);
        font.setGraphics(g);
        // Vertically centres the text in the footer. With a 320 screen, a footer of 20 and
        // lineHeight 14, y is 303.
        int y = AppConfig.screenHeight - AppConfig.footerHeight / 2 - font.lineHeight / 2;
        byte index = left;
        int totalWidth = 0;
        if (index != 0) {
            short leftWidth = AppConfig.app.pageCodec.textWidth(labels[index], 0, labels[index].length);
            totalWidth += leftWidth;
            font.setText(labels[index], 0, labels[index].length);
            font.setLineWidth(leftWidth);
            // The left label starts 4 pixels left of the cap's inner edge. With a sideWidth of 2,
            // that puts it at x -2.
            font.setOrigin(this.sideWidth - 4, y);
            font.selectImage(AppConfig.plainGlyphs);
            font.draw();
        }

        if ((index = center) != 0) {
            short centerWidth = AppConfig.app.pageCodec.textWidth(labels[index], 0, labels[index].length);
            totalWidth += centerWidth;
            font.setText(labels[index], 0, labels[index].length);
            font.setLineWidth(centerWidth);
            short labelWidth = centerWidth;
            int screenWidth = AppConfig.screenWidth;
            font.setOrigin((screenWidth - labelWidth) / 2, y);
            font.selectImage(AppConfig.plainGlyphs);
            font.draw();
        }

        if ((index = right) != 0) {
            short rightWidth = AppConfig.app.pageCodec.textWidth(labels[index], 0, labels[index].length);
            totalWidth += rightWidth;
            font.setText(labels[index], 0, labels[index].length);
            font.setLineWidth(rightWidth);
            short labelWidth = rightWidth;
            int screenWidth = AppConfig.screenWidth;
            // Mirrors the left label: its right end sits 4 pixels past the right cap's inner edge.
            font.setOrigin(screenWidth - labelWidth - this.sideWidth + 4, y);
            font.selectImage(AppConfig.plainGlyphs);
            font.draw();
        }

        // Switches the renderer back after a non-plain draw, leaving it in the same state as after
        // a plain draw.
        if (!AppConfig.plainGlyphs) {
            font.selectImage(!AppConfig.plainGlyphs);
        }

        return totalWidth;
    }

    /**
     * Centres the pair with gap pixels between them. With a width of 240, an arrow 16 wide and a
     * gap of 40, x is 92. The left half shows at 92 to 99, and the right image is drawn at 132
     * with its right half visible at 140 to 147.
     */
    public final void drawArrows(Graphics g, boolean showLeft, boolean showRight, int gap) {
        // Centres the arrow image vertically inside the footer strip.
        int y = AppConfig.screenHeight - AppConfig.footerHeight + (AppConfig.footerHeight - this.arrowImage.getHeight()) / 2;
        int arrowWidth = this.arrowImage.getWidth();
        int x = (AppConfig.screenWidth - gap - arrowWidth) / 2;
        if (showRight) {
            g.clipRect(x + gap + arrowWidth / 2, y, arrowWidth, this.arrowImage.getHeight());
            g.drawImage(this.arrowImage, x + gap, y, 0);
            g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        }

        if (showLeft) {
            g.clipRect(x, y, arrowWidth / 2, this.arrowImage.getHeight());
            g.drawImage(this.arrowImage, x, y, 0);
            g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        }

    }
}
