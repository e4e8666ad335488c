/*
 * Shows a Facebook screen that posts a social post or only logs in, working through the
 * FacebookWebservice base class. onStart takes exactly one path. With no network it shows an
 * alert. The login extra starts a login. Without a channel list it shows a warning. The post extra
 * posts that parcel directly. A connected set-top box is asked what is on TV, and resultreceiver
 * posts the answer. Otherwise it shows a no-box alert. Facebook errors and completions come back
 * through the two listeners registered in onCreate. Every dialog here is given a listener that
 * finishes the activity.
 */
package pt.belmeria.oitvremote.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.social.facebook.FacebookWebservice;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.social.SocialPost;

public class PostCurrentProgramOnFacebook extends FacebookWebservice {
	/**
	 * Gates log output only.
	 */
	boolean DEBUG = false;

	public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
	public static final String EXTRA_POST = "EXTRA_POST";
	/**
	 * Holds the what's-on-TV request id once whatsontv stores it, and stays -1 before that; onStop
	 * and the busy dialog's cancel listener both pass it to CancelWhatsOnTv.
	 */
	int id = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_WHATSONTV);
		// Only ACTION_WHATSONTV is registered, together with the result and error receivers
		// defined below.
		SetReceivers(actions, resultreceiver, errorreceiver);
		setOnFacebookErrorListener(errorlistener);
		setOnFacebookOperationListener(operationlistener);
	}
	
	
	@Override
	protected boolean overrideFeatures() {
		return true;
	}


	@Override
	public void onStart() {
		super.onStart();
		// The network check comes first, so nothing is attempted offline, and the login extra is
		// tested before the channel list so that a login-only launch does not need a channel list.
		if (!STBRemoteCurrentConfiguration.isNetworkOn(context)) {
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			TemplateUtil.NoNetworkAlert(this, clicklistener);
		} else if (getIntent().hasExtra(EXTRA_LOGIN)) {
			justLogin();
		} else if (!STBRemoteCurrentConfiguration.isChannelsListAvailable(this)) {
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					
				}
			};
			ShowAlertDialogOK(R.string.postcurrentprogramonfacebook_channelwarning_title, R.string.postcurrentprogramonfacebook_channelwarning_text, clicklistener);	
		} else if (getIntent().hasExtra(EXTRA_POST)) {
			// A supplied post skips the set-top box entirely and goes straight to postToWall.
			SocialPost sp = getIntent().getExtras().getParcelable(EXTRA_POST);
			postToWall(sp);
		} else if (STBConnectionCurrentConfiguration.getSTBState() == STBConnectionManager.STBConnectionState.connected) {
			whatsontv();
		} else {
			DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			ShowAlertDialogOK(R.string.postcurrentprogramonfacebook_nostb_title, R.string.postcurrentprogramonfacebook_nostb_text, cancel);	
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the request stored in id, which is still -1 if whatsontv never ran.
		STBRemoteControl.CancelWhatsOnTv(context, id);
	}
	
	void whatsontv() {
		// The id is stored before the busy dialog is shown, so the cancel listener below cancels
		// this request.
		id = STBRemoteControl.WhatsOnTv(context);
		DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				STBRemoteControl.CancelWhatsOnTv(context, id);
				finish();
			}};
		ShowBusyDialogCreateOrUpdate(R.string.postcurrentprogramonfacebook_processingtitle, R.string.postcurrentprogramonfacebook_processingtext, cancellistener);
			
	}
	
	BroadcastReceiver resultreceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if (STBRemoteControl.ACTION_WHATSONTV.equals(action)) {
				// The post is read using the action string itself as the extra key and is handed
				// to postToWall as is; a null post is only logged, and only when DEBUG is on.
				SocialPost post = intent.getParcelableExtra(action); 
				if (DEBUG)if (post == null) Log.e("oiremote", "SocialPost is null?!");
				postToWall(post);
			}			
		}};
	
	
		BroadcastReceiver errorreceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {								
				// The busy dialog from whatsontv is hidden first so the error dialog is not shown
				// behind it.
				HideBusyDialog();
				
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}};
				TemplateUtil.ShowAutomaticError(context, reference, clicklistener);				
			}		
		};
	
		FacebookErrorListener errorlistener = new FacebookErrorListener() {
			
			@Override
			public void onFacebookError(FacebookErrorReason reason, String msg) {
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}};
				// Joins the localized unknown-error text and the message from the Facebook layer
				// with a colon.
				String errormsg = getString(R.string.postcurrentprogramonfacebook_unknownerrortext) + ": " + msg;
				String title = getString(R.string.postcurrentprogramonfacebook_unknownerrortitle);
				ShowAlertDialogOK(title, errormsg, clicklistener);
			}
		};
		
		boolean loginprocess = true;
		
		FacebookOperationListener operationlistener = new FacebookOperationListener() {
			
			@Override
			public void onFacebookOperationComplete(FacebookOperationStatus status) {
				// A cancel closes the screen without a dialog and success shows a confirmation;
				// any other status leaves the activity as it is.
				if (status == FacebookOperationStatus.canceled) {
					if (DEBUG)Log.e("oiremote", "FacebookOperationStatus.canceled");
					finish();
				} else if (status == FacebookOperationStatus.success) {
					if (DEBUG)Log.e("oiremote", "FacebookOperationStatus.success");
					DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					ShowAlertDialogOK(R.string.postcurrentprogramonfacebook_sentmessagetitle, R.string.postcurrentprogramonfacebook_sentmessagetext, clicklistener);
					
				}
			}
		};
		
}
