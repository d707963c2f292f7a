/*
 * Draws a horizontal bar filled from the left in proportion to a percentage. setPosition, setSize
 * and setPercent store the geometry and value, and paint draws a panel-coloured track with a
 * link-coloured fill over it.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
  private short x;
  private short y;
  private short width;
  private short height;

  private byte percent = 0;
  private boolean active = false;

  public ProgressBar(JameolAhkam display) {
  }

  public final void setPosition(short x, short y) {
    this.x = x;
    this.y = y;
  }

  public final void setSize(short width, short height) {
    this.width = width;
    this.height = 10;
  }

  public final void setPercent(byte percent) {
    this.percent = percent;
  }

  public final short getWidth() {
    return this.width;
  }

  public final void paint(Graphics graphics) {
    graphics.setColor(AppConfig.colorPanel);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.fillRect(this.x, this.y, this.width,
        this.height);
    graphics.setColor(AppConfig.colorLink);
    // The fill width is computed in int. For example, percent 50 on a width of 200 gives 100
    // pixels.
    graphics.fillRect(this.x, this.y,
        this.percent * this.width / 100, this.height);
  }
}
