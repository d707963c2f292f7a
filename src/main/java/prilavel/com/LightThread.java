package prilavel.com;

import com.nokia.mid.ui.DeviceControl;

public final class LightThread extends Thread {
    public final void run() {
		try {
			AppConfig.backlightSupported = false;
			// Sets light 0 to level 50. backlightSupported ends true only on success.
			DeviceControl.setLights(0, 50);
		} catch (Exception e) {
			e.printStackTrace();
			AppConfig.backlightSupported = false;
			return;
		}

		AppConfig.backlightSupported = true;
	}
}
