/*
 * Logs a user in through RMSWebservice on a worker task, marks that username as the default in
 * UserManager and clears the shared EPGCache, then reports success or the error message.
 */
package pt.belmeria.stbremote.control.tasks;

import java.util.ArrayList;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.rms.Account;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class UserLogin extends ThreadedTask {

	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	RMSWebservice webservice;

	public UserLogin(final String username, final String password) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				
				try {
					webservice = new RMSWebservice(context);
					// If login throws, the catches below report the error, no default is set and
					// the cache is kept.
					ArrayList<Account> accountslist = webservice.login(username, password);
					User user = new User();
					user.username = username;
					user.password = password;
					user.isdefault = true;
					if (accountslist.size()>0){
						// With several accounts, only the first one's id is taken; with none,
						// accountid keeps its default.
						user.accountid = accountslist.get(0).id;
					}

					UserManager.SetDefault(context, username);
					
					// update global cache
					EPGCache epgcache = EPGCache.getInstance();
					// The whole cache is cleared, not just one channel or day.
					if (epgcache!=null) epgcache.clear();
					
					SendIntent(true);
					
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
	
	@Override
	public void stop(){
		super.stop();
		interrupt();
		if (webservice!=null) webservice.cancel();
	}

}
