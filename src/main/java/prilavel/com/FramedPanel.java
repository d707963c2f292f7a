/*
 * Draws a centred, bordered message box whose body text is laid out by the app's shared title-font
 * PageTextRenderer. The constructor loads the corner image and builds four edge strips once, by
 * tiling two-frame image sequences onto filled images. setContent stores the text, the caller and
 * the frame and footer types. For frame types 1 and 2 it also puts a fixed byte prefix before the
 * text and loads an icon, then asks the host to repaint. paint must run after setContent, because
 * it lays out textData, sizes and centres the frame from the line count, and draws fill, edges,
 * corners, icon, text and footer labels in that order.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog-like panel with titled/iconic frame.
 * Renders a bordered frame with corners, icon, and text content
 * using a PageTextRenderer instance.
 */
public final class FramedPanel
{
    // Content data
    private byte[] textData = null;
    /** 0=none, 1 and 2 select an icon and a text prefix */
    private byte frameType = -1;
    /** 0=none, other values select the footer that is drawn */
    private byte footerType = 0;

    // 00 09 51 01 0C BF E0 - prefix for frame type 1
    private byte[] prefixOne = { 0, 9, 81, 1, 12, -65, -32 };
    // 05 1B 08 71 E0 - prefix for frame type 2
    private byte[] prefixTwo = { 5, 27, 8, 113, -32 };

    // Frame geometry
    private int frameX = 0;
    private int frameY = 0;
    /**
     * When paint centres the frame, this default width leaves a 10-pixel margin on each side; the
     * top and bottom strips are built at this width in the constructor.
     */
    private int frameWidth = AppConfig.screenWidth - 20;
    private int frameHeight = 0;
    /**
     * Added to the frame height below the text; setExtraHeight ignores zero and negative values.
     */
    private int extraHeight = 0;

    // Strip thicknesses from the edge images (used for offset calculations)
    private short cornerWidth;
    /**
     * Thickness of the side strips (width) and the top and bottom strips (height); paint uses them
     * to inset the text area and the icon from the frame edges.
     */
    private short cornerHeight;

    // Delayed task timer
    private int delayMillis = -1;
    /**
     * Each panel owns its own Timer; setContent schedules a TickTask on it only when delayMillis
     * is positive and no task is pending.
     */
    private Timer timer;
    private TickTask task;

    // Images
    private Image iconImage = null;
    private Image cornerImage;
    private Image topImage;
    private Image bottomImage;
    private Image rightImage;
    private Image leftImage;

    // Host reference
    private byte hostType;
    private Object host;

    // Text renderer instance
    private PageTextRenderer textRenderer;

    public FramedPanel()
    {
        timer = new Timer();
        
        // Initialize text renderer
        textRenderer = AppConfig.app.titrFont;
        
        try
        {
            String arabicDir = "/mth.th/mth.al/";
            String cornerFile = "mth.cr";
            cornerImage = AppConfig.app.pageCodec.loadImage(arabicDir + cornerFile);
            
            String rlFile = "mth.lr";
            // The first frame of each sequence is tiled into the left or top strip, and the second
            // frame into the right or bottom strip.
            Image[] rImages = AppConfig.app.pageCodec.loadFrames(arabicDir + rlFile, 2, false);
            
            String utFile = "mth.ud";
            Image[] uImages = AppConfig.app.pageCodec.loadFrames(arabicDir + utFile, 2, true);
            
            // Strip thicknesses come from the loaded frames, so they must be read before any strip
            // image is created.
            cornerHeight = (short) uImages[0].getHeight();
            cornerWidth = (short) rImages[0].getWidth();
            
            // Build left image
            leftImage = Image.createImage(cornerWidth, AppConfig.screenHeight);
            // Each strip is filled with colorText first, so pixels the tiled frame leaves
            // uncovered show that colour.
            Graphics g = leftImage.getGraphics();
            g.setColor(AppConfig.colorText);
            g.fillRect(0, 0, leftImage.getWidth(), leftImage.getHeight());
            // The side strips are as tall as the screen, so paint can clip them to any frame
            // height without rebuilding them.
            ByteUtil.tileImage(g, rImages[0], cornerWidth, AppConfig.screenHeight, 0, 0);
            
            // Build right image
            rightImage = Image.createImage(cornerWidth, AppConfig.screenHeight);
            g = rightImage.getGraphics();
            g.setColor(AppConfig.colorText);
            g.fillRect(0, 0, rightImage.getWidth(), rightImage.getHeight());
            ByteUtil.tileImage(g, rImages[1], cornerWidth, AppConfig.screenHeight, 0, 0);
            
            // Build top image
            topImage = Image.createImage(frameWidth, cornerHeight);
            g = topImage.getGraphics();
            g.setColor(AppConfig.colorText);
            g.fillRect(0, 0, topImage.getWidth(), topImage.getHeight());
            ByteUtil.tileImage(g, uImages[0], frameWidth, cornerHeight, 0, 0);
            
            // Build bottom image
            bottomImage = Image.createImage(frameWidth, cornerHeight);
            g = bottomImage.getGraphics();
            g.setColor(AppConfig.colorText);
            g.fillRect(0, 0, bottomImage.getWidth(), bottomImage.getHeight());
            ByteUtil.tileImage(g, uImages[1], frameWidth, cornerHeight, 0, 0);
        }
        catch (Exception e)
        {
            // A loading failure is only printed, and any image not yet built stays null.
            e.printStackTrace();
        }
    }

    /**
     * Set content to display in the panel.
     */
    public final void setContent(Object hostObj, byte caller, byte[] text,
            byte frame, byte footer, int duration)
    {
        String path = "/mth.th/mth.al/";
        this.host = hostObj;
        this.hostType = caller;
        this.frameType = frame;
        this.footerType = footer;
        // The duration argument is not used; the delay is always zero
        this.delayMillis = 0;
        
        if (delayMillis > 0 && task == null)
        {
            task = new TickTask(this);
            timer.schedule(task, delayMillis);
        }
        
        // Frame type 0 keeps the caller's array itself as textData; types 1 and 2 build a new
        // array with the type's prefix in front.
        if (frameType != 0)
        {
            byte[] typeBytes = null;
            if (frameType == 1) {
                path += "mth.ai";
                typeBytes = prefixOne;
            } else if (frameType == 2) {
                path += "mth.ii";
                typeBytes = prefixTwo;
            }
            // The icon is reloaded on every call with frame type 1 or 2, and its height replaces
            // the default 25 pixels in the frame height.
            iconImage = AppConfig.app.pageCodec.loadImage(path);
            
            int textLen = text.length;
            int typeLen = typeBytes.length;
            // Prefix then text: frame type 2 with a 10-byte text gives 15 bytes, the five prefix
            // bytes at 0 to 4 and the text at 5 to 14.
            textData = new byte[textLen + typeLen];
            System.arraycopy(typeBytes, 0, textData, 0, typeLen);
            System.arraycopy(text, 0, textData, typeLen, textLen);
        }
        else
        {
            textData = text;
        }
        // repaintHost uses the caller byte stored above to choose the host's class.
        repaintHost();
    }

    /**
     * Set custom frame width.
     */
    public final void setFrameWidth(int w)
    {
        // Non-positive widths are ignored; the new width takes effect on the next paint.
        if (w > 0)
            frameWidth = w;
    }

    /**
     * Set extra height added to frame.
     */
    public final void setExtraHeight(int h)
    {
        if (h > 0)
            extraHeight = h;
    }

    /**
     * Cancel the pending timer task and repaint the host.
     */
    public final void reset()
    {
        // The task is also cleared, so setContent's null check lets a fresh TickTask be scheduled,
        // since a cancelled TimerTask cannot be scheduled again.
        if (task != null)
        {
            task.cancel();
            task = null;
        }
        repaintHost();
    }

    /**
     * Paint the framed panel on the given graphics context.
     */
    public final void paint(Graphics g)
    {
        // Frame type 0 has no icon, so a fixed 25 pixels is reserved instead of an icon height.
        int typeImgH = frameType != 0 ? iconImage.getHeight() : 25;
        // Half the corner image is one corner piece; the edges are inset by this much so the
        // corners drawn later cover the ends of the edges.
        int halfCornerW = cornerImage.getWidth() / 2;
        int halfCornerH = cornerImage.getHeight() / 2;
        
        textRenderer.setGraphics(g);
        // Text spans the frame minus both side strips: a 220-pixel frame with 6-pixel strips gives
        // 208 pixels per line.
        textRenderer.setLineWidth(frameWidth - (cornerWidth << 1));
        // Layout is capped at the number of lines that fit the screen, for example 320 / 16 = 20.
        textRenderer.setMaxLines(AppConfig.screenHeight / textRenderer.lineHeight);
        textRenderer.setText(textData, 0, textData.length);
        textRenderer.layout();
        
        // For example, 3 lines of 16 pixels with no extra height and no icon give 48 + 0 + 25 =
        // 73; on a 320-pixel-tall screen, frameY is then (320 - 73) / 2 = 123.
        frameHeight = (textRenderer.lineCount * textRenderer.lineHeight)
                      + extraHeight + typeImgH;
        frameX = (AppConfig.screenWidth - frameWidth) / 2;
        frameY = (AppConfig.screenHeight - frameHeight) / 2;
        
        g.clipRect(frameX, frameY, frameWidth, frameHeight);
        g.setColor(AppConfig.colorSurface);
        g.fillRect(frameX, frameY, frameWidth, frameHeight);
        
        // clipRect intersects with the current clip, so each edge is followed by setClip to the
        // full screen; without that reset, every later edge would be cut down to the previous
        // strip's area.
        g.clipRect(frameX + halfCornerW, frameY, frameWidth - (halfCornerW << 1), topImage.getHeight());
        g.drawImage(topImage, frameX + halfCornerW, frameY, 0);
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        
        g.clipRect(frameX, frameY + halfCornerH, leftImage.getWidth(), frameHeight - (halfCornerH << 1));
        g.drawImage(leftImage, frameX, frameY + halfCornerH, 0);
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        
        // This clip uses the left strip's width, which equals the right strip's because both were
        // created cornerWidth wide; the strip itself is placed flush with the frame's right edge.
        g.clipRect(frameX + frameWidth - halfCornerW, frameY + halfCornerH, leftImage.getWidth(), frameHeight - (halfCornerH << 1));
        g.drawImage(rightImage, frameX + frameWidth - rightImage.getWidth(), frameY + halfCornerH, 0);
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        
        g.clipRect(frameX + halfCornerW, frameY + frameHeight - halfCornerH, frameWidth - (halfCornerW << 1), bottomImage.getHeight());
        // The bottom strip's lower edge meets the frame bottom, and its clip starts half a corner
        // height above that edge.
        g.drawImage(bottomImage, frameX + halfCornerW, frameY + frameHeight - bottomImage.getHeight(), 0);
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        
        // Each call passes an image position, then a halfCornerW by halfCornerH area at one frame
        // corner; for the right and bottom corners the image position is moved back by two halves,
        // so the image's right or bottom half lines up with that edge.
        ByteUtil.drawRegion(g, cornerImage, frameX, frameY, frameX, frameY, halfCornerW, halfCornerH);
        ByteUtil.drawRegion(g, cornerImage, frameX, frameY + frameHeight - (halfCornerH << 1), frameX, frameY + frameHeight - halfCornerH, halfCornerW, halfCornerH);
        ByteUtil.drawRegion(g, cornerImage, frameX + frameWidth - (halfCornerW << 1), frameY, frameX + frameWidth - halfCornerW, frameY, halfCornerW, halfCornerH);
        ByteUtil.drawRegion(g, cornerImage, frameX + frameWidth - (halfCornerW << 1), frameY + frameHeight - (halfCornerH << 1), frameX + frameWidth - halfCornerW, frameY + frameHeight - halfCornerH, halfCornerW, halfCornerH);
        
        if (frameType != 0)
        {
            // The icon sits 5 pixels inside the strip thicknesses, measured from the frame's
            // top-left corner.
            g.drawImage(iconImage, frameX + 5 + cornerWidth, frameY + 5 + cornerHeight, 0);
        }
        
        textRenderer.setGraphics(g);
        textRenderer.setOrigin(frameX + cornerWidth, frameY + 5);
        textRenderer.draw();
        
        // The clip is reset to the full screen so the footer labels can be drawn outside the
        // frame.
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        
        if (footerType != 0)
        {
            // Each footer type maps to a fixed set of three bytes for drawLabels; types 4 and 5
            // both pass zeros, and any other value draws nothing.
            switch (footerType)
            {
                case 1:
                    AppConfig.app.headerfooter.drawLabels(g, (byte) 1, (byte) 0, (byte) 0);
                    break;
                case 2:
                    AppConfig.app.headerfooter.drawLabels(g, (byte) 0, (byte) 0, (byte) 2);
                    break;
                case 3:
                    AppConfig.app.headerfooter.drawLabels(g, (byte) 1, (byte) 0, (byte) 2);
                    break;
                case 4:
                case 5:
                    AppConfig.app.headerfooter.drawLabels(g, (byte) 0, (byte) 0, (byte) 0);
                    break;
            }
        }
    }

    private void repaintHost()
    {
        // The caller byte must match the host's class, or the cast throws ClassCastException; type
        // 10 and unlisted values repaint nothing.
        switch (hostType)
        {
            case 3:
                ((ReaderCanvas3) host).repaint();
                break;
            case 8:
                ((ReaderCanvas2) host).repaint();
                break;
            case 10:
            default:
                break;
            case 12:
                ((OptionScreen) host).repaint();
                break;
            case 13:
                ((ReadCanvas) host).repaint();
                break;
        }
    }

    public final int getFrameWidth()
    {
        return frameWidth;
    }

    /**
     * Lets other classes in the package trigger this panel's host repaint.
     */
    static void requestRepaint(FramedPanel panel) { panel.repaintHost(); }
}
