/*
 * Timer task that scrolls the reader down one step per run until its layout reports the end, then
 * cancels itself and turns the page.
 */
package prilavel.com;

import java.util.TimerTask;

final class NextPageTask extends TimerTask {
	
	private final ReaderCanvas2 owner;
	
	private NextPageTask(ReaderCanvas2 owner, byte b) { 
		this.owner = owner;
	}
	
	public final void run() {
		if (!ReaderCanvas2.getTextLayout(owner).reachedEnd) {
			owner.scrollDown();
		} else {
			this.cancel();
			owner.nextPage();
			System.out.println("in  next Page ");
		}
	}
	
	NextPageTask(ReaderCanvas2 owner2) {
		this(owner2, (byte) 0);
	}
}
