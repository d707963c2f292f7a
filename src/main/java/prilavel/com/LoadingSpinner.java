/*
 * Draws a loading screen whose progress is a growing filled arc: each advance adds 360 / angleStep
 * degrees and repaints the owning canvas synchronously, so the arc updates while long setup runs
 * on the same thread. drawLoading paints a background, a centred encoded label, the arc and an
 * icon at the screen centre. setIconWithColor must run first because drawLoading reads the icon's
 * size, and restart or updateCenter re-aim the spinner after a layout change.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingSpinner extends Thread {

    private Image iconImage;
    private Canvas canvas;
    private int arcSize;
    private int ringRed;
    private int ringGreen;
    private int ringBlue;
    private short arcAngle = 0;
    private int centerX;
    private int centerY;
    private short ringGap = 10;
    private int iconWidth;
    private int angleStep = 8;
    private PageTextRenderer titleFont;
    private JameolAhkam midlet;

    /**
     * speedDivider is not stored here; angleStep keeps its default 8, 45 degrees per advance,
     * until restart sets it.
     */
    public LoadingSpinner(Canvas c, JameolAhkam midlet, int speedDivider) {
        canvas = c;
        centerX = AppConfig.screenWidth / 2;
        centerY = AppConfig.screenHeight / 2;
        this.midlet = midlet;
        titleFont = midlet.titrFont;
    }

    public final void restart(Canvas c, int speedDivider) {
        canvas = c;
        angleStep = speedDivider;
        centerX = AppConfig.screenWidth / 2;
        centerY = AppConfig.screenHeight / 2;
        arcAngle = 0;
    }

    public final void setIconWithColor(Image img, int r, int g, int b) {
        iconImage = img;
        iconWidth = img.getWidth();
        // The ring is ringGap wider than the icon, so 5 pixels of arc show on each side of it.
        arcSize = iconWidth + ringGap; 
        ringRed = r;
        ringGreen = g;
        ringBlue = b;
    }

    public final void drawLoading(Graphics g) {
        // Background fill with border color
        g.setColor(AppConfig.colorBorder);
        g.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight); 

        // Draw loading text
        byte[] loadingText = {10, 12, -33, 54, 1, 108, -33, 2, 1, 12, 106, 60, 0, 12, 30, -33, -51, -51, -51};
        
        short textWidth = midlet.pageCodec.textWidth(loadingText, 0, loadingText.length);
        int textX = (AppConfig.screenWidth - textWidth) / 2;
        int textY = (AppConfig.screenHeight - (centerY - iconImage.getHeight() / 2) - titleFont.lineHeight) / 2 - 50;

        titleFont.setGraphics(g);
        titleFont.setMaxLines(1);
        titleFont.setText(loadingText, 0, loadingText.length);
        titleFont.setLineWidth(textWidth);
        titleFont.setOrigin(textX, textY);
        titleFont.selectImage(AppConfig.plainGlyphs);
        titleFont.draw();

        if (!AppConfig.plainGlyphs) {
            titleFont.selectImage(!AppConfig.plainGlyphs);
        }

        // Draw the loading ring
        g.setColor(ringRed, ringGreen, ringBlue);
        // The arc starts at 12 o'clock, 90 degrees, and its negative extent sweeps clockwise as
        // arcAngle grows.
        g.fillArc(centerX - arcSize / 2, centerY - arcSize / 2,
                  arcSize, arcSize, 90, -arcAngle);

        // Draw the icon
        g.drawImage(iconImage,
                centerX - iconImage.getWidth() / 2,
                centerY - iconImage.getHeight() / 2, 0);
    }


    public final void updateCenter(int w, int h) {
        // Writes the size into AppConfig as well, so every reader of the global screen size sees
        // it.
        AppConfig.screenHeight = h;
        AppConfig.screenWidth = w;
        centerX = AppConfig.screenWidth / 2;
        centerY = AppConfig.screenHeight / 2;
    }

    public final void advance() {
        // Integer division: 360 / 8 = 45 fills the ring in eight steps, but 360 / 7 = 51 only
        // reaches 357 after seven.
        arcAngle += (360 / angleStep);  // Advance arc by a step each time
        canvas.repaint();  // Queue a screen repaint
        canvas.serviceRepaints();  // Force immediate repaint for smooth animation
    }
}
