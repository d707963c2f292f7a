/*
 * Records fills and region draws as int arrays for layout tests to assert on. The current colour
 * is saved with each fill, and the clip is tracked so that code which reads or narrows it gets
 * consistent values. Rectangle outlines and whole images draw nothing.
 */
package prilavel.com;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: a Graphics that records filled rectangles and drawn glyph regions. */
final class RecordingGraphics extends Graphics {
    /** {colour, x, y, w, h} per fillRect. */
    final List<int[]> rects = new ArrayList<>();
    /** {source x, width, x, y} per drawRegion. */
    final List<int[]> regions = new ArrayList<>();
    private int color;
    /**
     * The clip starts at the origin and reaches 65536 px in each direction.
     */
    private int cx, cy, cw = 1 << 16, ch = 1 << 16;

    public void setColor(int c) {
        color = c;
    }

    public int getColor() {
        return color;
    }

    public void fillRect(int x, int y, int w, int h) {
        rects.add(new int[]{color, x, y, w, h});
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void drawImage(Image img, int x, int y, int anchor) {
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
        regions.add(new int[]{sx, w, x, y});
    }

    public int getClipX() {
        return cx;
    }

    public int getClipY() {
        return cy;
    }

    public int getClipWidth() {
        return cw;
    }

    public int getClipHeight() {
        return ch;
    }

    public void setClip(int x, int y, int w, int h) {
        cx = x;
        cy = y;
        cw = w;
        ch = h;
    }

    public void clipRect(int x, int y, int w, int h) {
        // Intersects the clip with the rectangle. For example, clip 0,0,100,100 narrowed by
        // 50,-10,100,30 becomes 50,0,50,20; a rectangle that does not overlap leaves a width or
        // height of 0.
        int x2 = Math.min(cx + cw, x + w), y2 = Math.min(cy + ch, y + h);
        cx = Math.max(cx, x);
        cy = Math.max(cy, y);
        cw = Math.max(0, x2 - cx);
        ch = Math.max(0, y2 - cy);
    }
}
