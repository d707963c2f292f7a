package prilavel.com;

import com.nokia.mid.ui.DeviceControl;

public final class LightThread extends Thread {
    public final void run() {
		try {
			AppConfig.isBusy = false;
			// Sets light 0 to level 50. isBusy ends true only on success.
			DeviceControl.setLights(0, 50);
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
			AppConfig.isBusy = false;
			return;
		}

		AppConfig.isBusy = true;
	}
}
