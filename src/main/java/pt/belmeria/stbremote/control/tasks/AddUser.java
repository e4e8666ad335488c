/*
 * Registers a user on a background task. It logs in to the RMS web service with the user's
 * credentials to fill in the account id, then stores the user. If the new user is the only one
 * stored, it becomes the default. The task then reports success, or an error unless it was
 * stopped.
 */
package pt.belmeria.stbremote.control.tasks;

import java.util.ArrayList;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.rms.Account;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class AddUser extends ThreadedTask{

	public AddUser(User u) {
		Runnable r = new Runnable(){

			@Override
			public void run() {
				try {
					rmswebservice = new RMSWebservice(context);
					// Only the first returned account's id is kept. A null or empty result leaves
					// accountid unchanged, and the user is still inserted.
					ArrayList<Account> al = rmswebservice.login(u.username, u.password,true);
					if(al != null && al.size() > 0){
						u.accountid = al.get(0).id;
					}
					UserManager.Insert(context,u);
					ArrayList<User> users = UserManager.getAllUsers(context);
					// This runs after the insert, so a size of one means the new user is the first
					// and only one.
					if(users != null && users.size() == 1){
						UserManager.SetDefault(context, u.username);
					}
					SendIntent(true);
				
				} catch (HandledException e) {
					if(!stop){
						if(e.output != null){
							// When the exception carries an output, that output is cast to
							// RMSWebservice.ErrorReason and its text is reported instead of the
							// message.
							RMSWebservice.ErrorReason er = (pt.belmeria.stbremote.rms.RMSWebservice.ErrorReason) e.output;
							SendIntentError(er.toString());
						}
						else
							SendIntentError(e.getMessage());
					}
					
				} catch (Exception e) {
					if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		settask(r);
	}
	RMSWebservice rmswebservice;
	
	@Override
	public void stop() {
		super.stop();
		if(rmswebservice!=null)
			rmswebservice.cancel();
	}
}
