/*
 * Replaces or removes the stored user on a worker task. With no new user, the old one is removed
 * from the database and the webservice session is logged out. With both users, the new credentials
 * are logged in first, and the database record is swapped only if that login returns.
 */
package pt.belmeria.stbremote.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class UpdateUser extends ThreadedTask{

	RMSWebservice rmswebservice;
	
	public UpdateUser(final User olduser, User newuser) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				
				try {
					
					/**** logs out from the webservice and erase from database ****/
					if (olduser!=null && newuser==null){
						UserManager.Remove(context, olduser.username);
						UserManager.UnsetDefault(context);
						// do the logout
						rmswebservice = new RMSWebservice(context);
						rmswebservice.logout();
					}
					
					/**** performs a login a new user and insert into database ****/
					else if (olduser!=null && newuser!=null){
						// login to the webservice
						rmswebservice = new RMSWebservice(context);
						// If login throws, the catch below runs and the old record stays in place.
						rmswebservice.login(newuser.username, newuser.password, true);

						UserManager.Remove(context, olduser.username);
						UserManager.Insert(context, newuser);
					}
					
					// When olduser is null, neither branch runs and success is still sent.
					SendIntent(true);
					
				} catch (HandledException e){
					if (stop==false){
						// A non-null output is cast to RMSWebservice.ErrorReason, and its
						// toString() text is sent instead of the message.
						if (e.output!=null){
							RMSWebservice.ErrorReason er = (RMSWebservice.ErrorReason) e.output;
							SendIntentError(er.toString());
						}
						else SendIntentError(e.getMessage());
					}
				} 
			}
		};
		settask(runnable);
		
	}

	@Override
	public void stop(){
		super.stop();
		if (rmswebservice!=null) rmswebservice.cancel();
	}
}
