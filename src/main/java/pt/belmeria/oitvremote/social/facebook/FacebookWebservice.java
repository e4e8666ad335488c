/*
 * An activity that wraps the Facebook Android SDK to sign in, check the session and publish feed
 * posts. The access token and its expiry are kept in the default shared preferences under two
 * keys; isLoggedIn restores them into the SDK object, and logout or reset_session removes them.
 * justLogin and postToWall either run their work at once or, when no valid session exists, set
 * login, store the work in currenttask and call login(). dialoglistener.onComplete then saves the
 * new token and runs currenttask on the UI thread. Outcomes go to the FacebookOperationListener as
 * success or canceled, and errors go to the FacebookErrorListener, with a null reason in every
 * call here.
 */
package pt.belmeria.oitvremote.social.facebook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;
import org.json.JSONStringer;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.security.ResourceManager;
import pt.belmeria.stbremote.social.SocialPost;

public class FacebookWebservice
extends ActivityTemplate
{
	static final boolean DEBUG = false;
		
	// constructors
	public FacebookWebservice()
	{
		
	}
	
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		// Most instance methods dereference facebook, so onCreate must run before them.
		this.facebook = new Facebook(getAppID());
	}

	
	
	
	// Metodos para obter a facebook connect appid
	String getAppID()
	{
		// Delegates to the static form, using the context field inherited from ActivityTemplate.
		return getAppID(this.context);
	}
	
	static String getAppID(Context context)
	{
		return ResourceManager.getString(context, R.string.facebookappid);
	}

	
	// Metodos para valida√ßao da sessao
	
	@Override
	public void onStop()
	{
		super.onStop();		
		// Cancels any pending SDK dialog or request once the activity stops being visible.
		this.facebook.cancel();
	}
	
	
	
	
	
	// Metodos para login/logout no facebook
	
	public boolean wasSingleSignOn()
	{
		// Set by dialoglistener.onComplete from SINGLE_SIGN_ON_EXTRA when a sign-in completes.
		return this.wassinglesignon;
	}
	
	/**
	 * Builds a throwaway SDK object, which starts with no session, and loads the stored token into
	 * it. Returns false when no token is stored or the stored one is no longer valid. The restored
	 * object is discarded, so this only answers the question.
	 */
	public static boolean isLoggedIn(Context context)
	{
		boolean isloggedin = true;
		
		Facebook facebook = new Facebook(getAppID(context));
	
		if (!facebook.isSessionValid())
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String access_token = prefs.getString("facebook_access_token", null);
			// A missing key reads back as -1, which acts as the "not stored" marker.
			Long expires = prefs.getLong("facebook_access_expires", -1);
			
			// Restores only when both the token and the expiry were saved; a half-stored pair
			// leaves the session invalid.
			if (access_token != null && expires != -1)
			{
			    facebook.setAccessToken(access_token);
			    facebook.setAccessExpires(expires);
			}

			
			if (!facebook.isSessionValid())
				isloggedin = false;
			
		}
		
		return isloggedin;
	}
	
	/**
	 * Same check as the static form, but the token is restored into this activity's own facebook
	 * object, so later requests and dialogs use it. A valid session also clears the login flag.
	 */
	public boolean isLoggedIn()
	{
		boolean isloggedin = true;
		
		if (facebook.isSessionValid())
			this.login = false;
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String access_token = prefs.getString("facebook_access_token", null);
			Long expires = prefs.getLong("facebook_access_expires", -1);
			
			if (access_token != null && expires != -1)
			{
			    facebook.setAccessToken(access_token);
			    facebook.setAccessExpires(expires);
			}

			
			if (facebook.isSessionValid())
				this.login = false;
			else
				isloggedin = false;
			
		}
		
		return isloggedin;
	}
	
	/**
	 * Removes both stored keys and the SDK cookies; an SDK object that already holds a token in
	 * memory keeps it.
	 */
	public static void logout(Context context)
	{
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	prefs.edit().remove("facebook_access_expires").commit();
    	prefs.edit().remove("facebook_access_token").commit();
    	
    	Facebook.clearCookies(context);
		
	}
	
	/**
	 * Drops the stored token and, when asked, logs out through the SDK, ignoring any failure. It
	 * then replaces facebook with a fresh object so no token stays in memory. The listeners read
	 * the facebook field at call time, so they use the new object.
	 */
	private void reset_session(boolean expiresession)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefs.edit().remove("facebook_access_expires").commit();
    	prefs.edit().remove("facebook_access_token").commit();

    	try
    	{
    		if (this.facebook != null && expiresession)
    			this.facebook.logout(context);
    	}
    	catch (Exception ex){}
    	
    	this.facebook = new Facebook(getAppID());
    	this.login = false;
	}
	
	
	public void login()
	{
		// Any busy dialog is hidden before the authorize screen appears.
		HideBusyDialog();
		
		this.runOnUiThread(new Runnable(){

			public void run() {
				// Tells dialoglistener.onComplete that the next completion is a sign-in, not a
				// feed post.
				login = true;
				facebook.authorize(FacebookWebservice.this, permissions, dialoglistener);
			}
		});

	}
	
	public void cancel()
	{
		cancel = true;
		this.facebook.cancel();
	}
	
	
	
	
	
	// Listeners
	Facebook facebook;
	/**
	 * Built by postToWall's task and handed to the feed dialog.
	 */
	Bundle params;
	/**
	 * True while an authorize dialog is expected; it chooses the branch in
	 * dialoglistener.onComplete.
	 */
	boolean login = false;
	boolean cancel = false;
	boolean wassinglesignon = false;
	/**
	 * Work to resume once a sign-in started by justLogin or postToWall completes.
	 */
	Runnable currenttask;

	
	/**
	 * Receives results from both the authorize dialog and the feed dialog.
	 */
	final Facebook.DialogListener dialoglistener = new Facebook.DialogListener()
	{

		
		
		public void onFacebookError(FacebookError error) 
		{
				if(FacebookWebservice.this.errorlistener != null)
					FacebookWebservice.this.errorlistener.onFacebookError(null, error.getMessage());
			
			// When the SDK reports "Android key mismatch", pending SDK work is also cancelled.
			if (error.getMessage() != null && error.getMessage().contains("Android key mismatch"))
			{
				FacebookWebservice.this.facebook.cancel();	
			}
			
		}

		public void onError(DialogError error) 
		{
			if(FacebookWebservice.this.errorlistener != null)
				FacebookWebservice.this.errorlistener.onFacebookError(null, error.getMessage());
		}

		public void onComplete(Bundle values) 
		{
			// The token is read from the SDK object rather than from values, and is saved only
			// when non-null.
			String token = facebook.getAccessToken();
		    long token_expires = facebook.getAccessExpires();
		    
		    if (token != null)
		    {
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookWebservice.this);
		    	prefs.edit().putLong("facebook_access_expires", token_expires).commit();
		    	prefs.edit().putString("facebook_access_token", token).commit();
		    }
			
		    
		    // A pending sign-in takes this branch. The flag is cleared first, so a later feed
		    // completion is not read as a sign-in. A feed dialog that published returns post_id
		    // and reports success; one closed without posting reports canceled.
		    if (login)
			{
		    	login = false;
		    	
		    	if (values.containsKey("SINGLE_SIGN_ON_EXTRA"))
		    		wassinglesignon = values.getBoolean("SINGLE_SIGN_ON_EXTRA");
		    	
		    	// Queued work runs on the UI thread; with none queued, the sign-in itself is
		    	// reported as success.
		    	if (currenttask != null)
		    		FacebookWebservice.this.runOnUiThread(currenttask);
		    	else if (FacebookWebservice.this.operationlistener != null)
						FacebookWebservice.this.operationlistener.onFacebookOperationComplete(FacebookOperationStatus.success);
			}
		    else if (values.containsKey("post_id"))
		    {
		    	
		    	if (FacebookWebservice.this.operationlistener != null)
					FacebookWebservice.this.operationlistener.onFacebookOperationComplete(FacebookOperationStatus.success);
		    }
		    else
		    {
		    	if (FacebookWebservice.this.operationlistener != null)
					FacebookWebservice.this.operationlistener.onFacebookOperationComplete(FacebookOperationStatus.canceled);
		    }
		}

		public void onCancel() 
		{
			if (FacebookWebservice.this.operationlistener != null)
				FacebookWebservice.this.operationlistener.onFacebookOperationComplete(FacebookOperationStatus.canceled);
			
		}
		
		
	};
	
	/**
	 * Forwards each exception's message to the error listener. onComplete ignores the response
	 * text, hides the busy dialog and reports success.
	 */
	AsyncFacebookRunner.RequestListener requestlistener = new AsyncFacebookRunner.RequestListener()
	{

		public void onMalformedURLException(MalformedURLException e,	Object state) 
		{
			if(FacebookWebservice.this.errorlistener != null)
				FacebookWebservice.this.errorlistener.onFacebookError(null, e.getMessage());
		}

		public void onIOException(IOException e, Object state) 
		{
			if(FacebookWebservice.this.errorlistener != null)
				FacebookWebservice.this.errorlistener.onFacebookError(null, e.getMessage());
		}

		public void onFileNotFoundException(FileNotFoundException e,	Object state) 
		{
			if(FacebookWebservice.this.errorlistener != null)
				FacebookWebservice.this.errorlistener.onFacebookError(null, e.getMessage());
		}

		public void onFacebookError(FacebookError e, Object state) 
		{
			if(FacebookWebservice.this.errorlistener != null)
				FacebookWebservice.this.errorlistener.onFacebookError(null, e.getMessage());
			
			
			
		}

		public void onComplete(String response, Object state) 
		{
			FacebookWebservice.this.HideBusyDialog();
		
			if (FacebookWebservice.this.operationlistener != null)
				FacebookWebservice.this.operationlistener.onFacebookOperationComplete(FacebookOperationStatus.success);
			
		}

	};

	
	
	
	// Metodos de comparticao de informacao
	
	public void testAuthenticatedApiAsync(final Runnable next)
	{
		// Runs on a worker thread because testAuthenticatedApi blocks on the network. next is run
		// on the UI thread whether the check returned true or false. A HandledException instead
		// shows the generic error, and its button closes the activity.
		Runnable r = new Runnable(){
			public void run() {
				try
				{
					boolean b = testAuthenticatedApi();
					// When the busy dialog was cancelled, its listener has already reported
					// canceled, so nothing more runs.
					if (Thread.currentThread().isInterrupted())
						return;
					FacebookWebservice.this.HideBusyDialog();
					
					if (b)
						FacebookWebservice.this.runOnUiThread(next);
					else
					{
						FacebookWebservice.this.runOnUiThread(next);
					}
				}
				catch (HandledException hex)
				{
							DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener(){

								public void onClick(DialogInterface dialog, int which) 
								{
									FacebookWebservice.this.finish();	
								}
							};
							
							TemplateUtil.ShowAutomaticError(context, FacebookWebservice.this, clicklistener);
					
				}
			}
			
		};
		
		final Thread thread = new Thread(r);

		// Cancelling the busy dialog interrupts the worker, cancels the SDK call and reports
		// canceled.
		DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface dialog) 
			{
				thread.interrupt();
				FacebookWebservice.this.facebook.cancel();
				
				if (FacebookWebservice.this.operationlistener != null)
					FacebookWebservice.this.operationlistener.onFacebookOperationComplete(FacebookOperationStatus.canceled);
			}
		};
		
		// The dialog is shown before the thread starts, so the worker's hide always follows the
		// show.
		ShowBusyDialogCreateOrUpdate(R.string.socialactivity_processingtitle, R.string.socialactivity_processingtitle, cancellistener);

		thread.start();
		
	}
	
	/**
	 * Makes a blocking "me" request, so it must not run on the UI thread. Returns true only when
	 * the reply has no "error" and a non-empty "name": {"name":"A"} gives true and
	 * {"error":{"message":"x"}} gives false. A password-change message also resets the session.
	 * Any exception, including a missing "name" or an "error" that is not an object, is rethrown
	 * as HandledException.
	 */
	public boolean testAuthenticatedApi() throws HandledException
	{
		try 
		{
			
			boolean b = false;
			String response = facebook.request("me");
			
			
			JSONObject obj = new JSONObject(response);
			
			
			if(obj.has("error"))
			{
				JSONObject error = (JSONObject) obj.get("error");
				if(error.has("message"))
				{
					String errormsg = (error.getString("message"));
					if (errormsg != null && errormsg.contains("The session has been invalidated because the user has changed the password"))
						this.reset_session(true);
				}

				else
					b =false;
			}
			else
			{
				if (obj.getString("name") != null && !obj.getString("name").equals(""))
					b = true;
			}
			
			return b;
		} 
		catch (Exception e) 
		{
			throw new HandledException(e);
		} 
	}
	
	/**
	 * Permissions requested when the authorize dialog opens.
	 */
	static final String[] permissions = new String[] {
		"publish_stream",
		"offline_access"
	};
	
	
	
	/**
	 * When already logged in, this does nothing. Otherwise it queues r and signs in; after success
	 * r closes the activity with a toast, or first shows an alert when single sign-on was used.
	 */
	public void justLogin()
	{
		Runnable r = new Runnable()
		{

			public void run() 
			{
				if (FacebookWebservice.this.wasSingleSignOn())
				{
					DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which) 
						{
							FacebookWebservice.this.finish();
							FacebookWebservice.this.ShowToast("Conta adicionada com sucesso.", Toast.LENGTH_LONG);
						}
						
					};
					
					FacebookWebservice.this.ShowAlertDialogOK("Aviso", "Foi adicionada a conta configurada na aplica\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo Facebook instalada no seu dispositivo.", clicklistener);
				}
				else
				{
					FacebookWebservice.this.finish();
					FacebookWebservice.this.ShowToast("Conta adicionada com sucesso.", Toast.LENGTH_LONG);
				}
				
			}
			
			
		};
		
		if (!this.isLoggedIn())
		{
			this.login = true;
			this.currenttask = r;
			this.login();
		
		}
		
		
	}
	
	
	
	public void postToWall(final SocialPost post)
	{
		
		
		Runnable run = new Runnable()
		{
			public void run() 
			{
				// A fresh Bundle per run, so fields from an earlier post cannot carry over.
				params = new Bundle();

				params.putString("message", post.message);
				
	
				if (post.url != null)
					params.putString("link", post.url);
				

				params.putString("caption", "http://www.tvprovider.example");
				
				// Channel posts take their picture from the icon base URL plus acronym and ".png",
				// replacing any remoteimage; acronym "ABC" gives base + "ABC.png".
				if (post.type == SocialPost.Type.channel && post.channel != null && post.channel.acronym != null)
				{
					String link = STBRemoteURLManager.getInstance_2().getWhatsOnTVIcons();
					post.remoteimage  = link + post.channel.acronym + ".png";
				}
					
									
				if (post.remoteimage != null)
					params.putString("picture", post.remoteimage);
					
				if(post.description != null)
					params.putString("description", post.description);

				if(post.title != null)
					params.putString("name", post.title);
		
				JSONStringer actions;
				
				try 
				{
					// The actions entry is a JSON object with name and link, passed as a string. A
					// failure while building it is swallowed, so the dialog opens without actions.
					actions = new JSONStringer().object().key("name").value("Buscar Controle TV").key("link").value("  https://play.google.com/store/apps/details?id=pt.belmeria.oitvremote").endObject();
					params.putString("actions", actions.toString());
				}
				catch (Exception ex)
				{}
			
				
				// With login already cleared, onComplete uses post_id to decide between success
				// and canceled.
				facebook.dialog(FacebookWebservice.this, "feed", params, dialoglistener);
			}
			
		};
		
		// isLoggedIn restores the stored token into facebook first, so the session check and the
		// post both use it.
		if (this.isLoggedIn())
		{
			this.testAuthenticatedApiAsync(run);
		}
		else
		{
			this.login = true;
			this.currenttask = run;
			this.login();
		}
		
	}
	

	
	// Listeners


	public void setOnFacebookErrorListener(FacebookErrorListener listener)
	{
		// May stay null; every caller checks for null before notifying.
		this.errorlistener = listener;
	}
	
    public interface FacebookErrorListener
    {
        public void onFacebookError(FacebookErrorReason reason, String message);
    }
    
    
    public void setOnFacebookOperationListener(FacebookOperationListener operationlistener)
	{
		// May stay null; every caller checks for null before notifying.
		this.operationlistener = operationlistener;
	}
	
    public interface FacebookOperationListener
    {
        public void onFacebookOperationComplete(FacebookOperationStatus reason);
    }
    
    public enum FacebookOperationStatus
    {
    	success, 
    	canceled;
    }
    
    
    
    
    
    
	private FacebookErrorListener errorlistener;
	private FacebookOperationListener operationlistener; 
	
	
	/**
	 * Every error callback here passes null instead of one of these values.
	 */
	public enum FacebookErrorReason
	{
		login, 
		other
	}



	
}
