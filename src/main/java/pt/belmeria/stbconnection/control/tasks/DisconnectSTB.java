/*
 * Background task that closes and discards the STB manager, clears the current STB, and records
 * whether the user asked for the disconnect. The shared flag set here is the one ConnectSTB's
 * address form clears.
 */
package pt.belmeria.stbconnection.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.BoxSession;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;

public class DisconnectSTB  extends ThreadedTask
{
	public DisconnectSTB(final boolean manuallydisconnected)
	{		
		Runnable r = new Runnable() {			
			@Override
			public void run() {
				try {
					STBManager stmanager = STBManager.getinstance();
					if (stmanager!=null)
						stmanager.disconnect();
					STBManager.discardSTBManager();
					
					// Only a user-requested disconnect erases the saved box session; an automatic
					// one keeps it.
					if (manuallydisconnected)
					{
						STBConnectionCurrentConfiguration.getCurrentSTB();
						BoxSession bs = new BoxSession(context);
						bs.setBoxSession(null);
					}
					STBConnectionCurrentConfiguration.setCurrentSTB(null);
					// Set after the manager has been torn down, so the flag matches the finished
					// state.
					STBConnectionCurrentConfiguration.wasManuallyDisconnected(context,manuallydisconnected);
					
					SendIntent(null,true);
				} catch (HandledException e) {
					if (!stop)
						SendIntentError(e.getMessage());
				} catch (Exception e) {
					if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
					e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
				}				
			}
		};
		settask(r);
	}	
}
