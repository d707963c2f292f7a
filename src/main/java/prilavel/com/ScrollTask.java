package prilavel.com;

import java.util.TimerTask;

/**
 * Timer task that moves a scroll offset by two on each run,
 * in the direction given by the current setting, wrapping back to
 * zero at the limit, and then repaints the owner's canvas.
 */
final class ScrollTask extends TimerTask
{
    private final SelectMenu owner;
    private byte[] buffer;
    private int scrollOffset;
    private int scrollLimit;

    /**
     * Each run steps the offset by 2, forward when rightToLeft is set and backward otherwise. It
     * wraps to 0 once the magnitude reaches the limit; a limit of 10 gives 0, 2, 4, 6, 8, 0.
     */
    @Override
    public final void run()
    {
        SelectMenu.setChanged(owner, true);
        if (AppConfig.rightToLeft)
        {
            scrollOffset += 2;
            if (scrollOffset >= scrollLimit)
            {
                scrollOffset = 0;
            }
        }
        else
        {
            scrollOffset -= 2;
            if (-scrollOffset >= scrollLimit)
            {
                scrollOffset = 0;
            }
        }
        // serviceRepaints makes the paint finish on this timer thread before the next run.
        SelectMenu.getCanvas(owner).repaint();
        SelectMenu.getCanvas(owner).serviceRepaints();
    }

    public ScrollTask(SelectMenu owner)
    {
        this.owner = owner;
        this.scrollOffset = 0;
        this.buffer = null;
    }

    public final byte[] getBuffer() { return buffer; }
    public final int getScrollLimit() { return scrollLimit; }
    public final int getScrollOffset() { return scrollOffset; }

    /**
     * Static accessors let other classes in the package read and set the task's state.
     */
    static byte[] readBuffer(ScrollTask t) { return t.buffer; }
    
    static int readOffset(ScrollTask t) { return t.scrollOffset; }
    
    static byte[] writeBuffer(ScrollTask t, byte[] v) { t.buffer = v; return v; }
    
    static int writeOffset(ScrollTask t, int v) { t.scrollOffset = v; return v; }
    
    static int writeScrollLimit(ScrollTask t, int v) { t.scrollLimit = v; return v; }
}
