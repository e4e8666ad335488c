package pt.belmeria.stbremote.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.rms.RMSWebservice;

/**
 * Task that logs the current user out and clears the cached EPGs.
 *
 */
public class UserLogout extends ThreadedTask{

	public UserLogout(final String username) {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				
				try {
					// set all users as non default
					UserManager.UnsetDefault(context);
					
					// delete the cached epgs
					EPGCache epgcache = EPGCache.getInstance();
					if (epgcache!=null) epgcache.clear();
					
					// perform a logout
					RMSWebservice webservice = new RMSWebservice(context);
					webservice.logout();
					
					SendIntent(null, true);
				} catch (HandledException e){
					if (stop==false) SendIntentError(e.getMessage());
				} catch (Exception e) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if (stop==false) SendIntentError(e.getMessage());
				}
			}
		};
		settask(runnable);

	}
}
