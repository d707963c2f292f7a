package prilavel.com;

import com.nokia.mid.ui.DeviceControl;

public final class LightKeeperThread extends Thread
{
	private boolean running = true;

	/**
	 * Every 4 seconds runs gc and re-applies light level backlightLevel while backlightSupported. An interrupt
	 * ends the thread.
	 */
	public final void run()
	{
		while( true )
		{
			try
			{
                Runtime.getRuntime().gc();
				if( AppConfig.backlightSupported  )
					if( AppConfig.backlightLevel > 0 )
						DeviceControl.setLights( 0, AppConfig.backlightLevel );
				sleep( 4000L );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
				return;
			}
			if( this.running  )
				continue;
			return;
		}
	}
}
