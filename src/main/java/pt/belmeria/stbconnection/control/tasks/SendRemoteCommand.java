/*
 * Task that sends one remote key command through the shared STBManager. An optional filter drops
 * presses that arrive within PRESS_WINDOW milliseconds of the last accepted one. Vibration happens
 * only when sendcommand returns true and both the vibration argument and the setting allow it.
 */
package pt.belmeria.stbconnection.control.tasks;

import java.util.Calendar;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbconnection.util.VibrationManager;

public class SendRemoteCommand extends ThreadedTask
{
	
	/**
	 * Static, so the time filter spans every SendRemoteCommand instance. It is updated for every
	 * accepted press, whether filtered or not.
	 */
	static long lastsent = 0;
	
	public static final long PRESS_WINDOW = 350;

	public SendRemoteCommand(final RemoteKeyManager.RemoteCommand rc, final boolean withdelayfilter, final boolean withvibration)
	{
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				final long now = Calendar.getInstance().getTimeInMillis();
				// drop presses that arrive too soon after the previous one
				if((now - lastsent < PRESS_WINDOW)&&(withdelayfilter))
				{
					SendIntent(null, true);
					return;
				}
				lastsent = now;
				
				final STBManager sm = STBManager.getinstance();
				try
				{
					if(sm != null)
					{
						boolean ros = sm.sendcommand(rc);
		            	if((ros)&&(withvibration))
		            	{
		            		if(STBConnectionCurrentConfiguration.isVibrationEnabled(context))
		            			VibrationManager.Vibrate(context);
		            	}
		            	
					}
	            	
					SendIntent(null, true);
				}
				catch(HandledException e)
				{
					if(!stop)
						SendIntentError(e.getMessage());
				}
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		
		settask(runnable);
	}
}
