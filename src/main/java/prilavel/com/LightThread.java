package prilavel.com;

import com.nokia.mid.ui.DeviceControl;

public final class LightThread extends Thread {
    public final void run() {
		try {
			Globals.isBusy = false;
			// Sets light 0 to level 50. isBusy ends true only on success.
			DeviceControl.setLights(0, 50);
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
			Globals.isBusy = false;
			return;
		}

		Globals.isBusy = true;
	}
}
