/*
 * Timer task that asks FramedPanel to repaint its owner, then calls the owner's reset().
 */
package prilavel.com;

import java.util.TimerTask;

final class TickTask extends TimerTask {
  private final FramedPanel owner;

  public final void run() {
    FramedPanel.requestRepaint(this.owner);
    this.owner.reset();
  }

  public TickTask(FramedPanel owner) {
    this.owner = owner;
  }
}
