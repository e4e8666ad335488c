/*
 * Drives a Twitter sign-in and status post through a chain of dialogs built on the inherited web
 * service. onCreate registers the error and operation listeners and reads the post from the
 * intent. onStart shows the login dialog when the login extra is present or no session exists;
 * otherwise it shows the message dialog. Submitted credentials go to authenticate and edited text
 * goes to postStatus. Both report back through the two listeners, where the login flag decides
 * whether a success opens the message dialog or confirms the send.
 */
package pt.belmeria.oitvremote.twitter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.social.SocialLoginDialog;
import pt.belmeria.oitvremote.social.SocialMessageDialog;
import pt.belmeria.oitvremote.social.SocialNetworksAdapter;
import pt.belmeria.oitvremote.social.twitter.TwitterWebservice2;
import pt.belmeria.oitvremote.social.twitter.TwitterWrapper;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbremote.social.SocialPost;

public class TwitterActivity3 extends TwitterWebservice2 {
	
	/**
	 * Intent extra key whose parcelable value, read in onCreate, is the SocialPost shown and sent
	 * by the message dialog.
	 */
	static public String EXTRA_POST="EXTRA_POST";
	/**
	 * Only the presence of this extra matters: it forces the login dialog in onStart and makes any
	 * successful operation end the activity with a toast instead of posting.
	 */
	static public String EXTRA_LOGIN="EXTRA_LOGIN";
	
	WebView webview;
	
	SocialLoginDialog twdialog;
	
	SocialMessageDialog socialmessagedialog;
	SocialPost socialpost;
	
	/**
	 * True while the pending operation is authentication; onTwitterOperationComplete reads and
	 * clears it to choose between opening the message dialog and confirming a sent post.
	 */
	boolean login= false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle) ;
        
        this.setContentView(R.layout.twitter_activity) ;

        webview = (WebView) findViewById(R.id.twitterbrowser_view2);
        
        // Registered here, before onStart can start any operation, so every completion or error
        // has a receiver.
        setOnTwitterErrorListener(errorlistener);       
        setOnTwitterOperationListener(operationlistener);
        
        if (this.getIntent().hasExtra(EXTRA_POST))
        	socialpost=(SocialPost) this.getIntent().getExtras().getParcelable(EXTRA_POST);        
    }
    
    @Override
    protected boolean overrideFeatures() {
    	return true;
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	
    	// onStart runs on each return to the foreground, and onStop dismisses the dialogs, so the
    	// matching dialog is rebuilt here every time.
    	if (this.getIntent().hasExtra(EXTRA_LOGIN)){
    		login= true;
        	showlogindialog();
    	}else{
	        if (isLoggedIn()) {
	        	showpostdialog();
	        }else{
	        	login= true;
	        	showlogindialog();
	        }
    	}
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	
    	// The fields may still hold dialogs from earlier calls; onStart creates fresh ones when
    	// the activity comes back.
    	if (twdialog!=null) twdialog.dismiss();
    	if (socialmessagedialog!= null) socialmessagedialog.dismiss();
    }
    
    void showlogindialog(){
    	
    	SocialNetworksAdapter.SocialNetwork sn= new SocialNetworksAdapter.SocialNetwork();
    	sn.iconresource= R.drawable.twittericon;
    	sn.name= "Twitter";
    	// Only the login dialog gets a provider; the message dialog's network carries just icon
    	// and name.
    	sn.provider= SocialNetworksAdapter.SocialNetwork.Provider.twitter;
    	
    	twdialog= new SocialLoginDialog(this,sn);
    	
    	// The activity has no screen of its own besides the dialogs, so backing out of login ends
    	// it.
    	DialogInterface.OnCancelListener clicklistener = new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
            	finish();
            }    			
    	};
    	twdialog.setOnCancelListener(clicklistener);
    	
    	twdialog.setOnSocialNetworkCredentialsListener(credlistener);
    	twdialog.show();
    }
    
    void showpostdialog(){
    	
		// A new dialog is built on each call, replacing the previous reference, which also lets
		// the duplicate-error path reopen it.
		socialmessagedialog= new SocialMessageDialog(context);

		// The suffix is appended only when the text does not already end with it, so a reopen
		// after a duplicate error or a return to the foreground keeps a single suffix.
		if (socialpost.message== null || !socialpost.message.endsWith(" 8w.ks.sl.pt"))
			socialpost.message= socialpost.message+ " 8w.ks.sl.pt";
		
		SocialNetworksAdapter.SocialNetwork sn= new SocialNetworksAdapter.SocialNetwork();
		sn.iconresource= R.drawable.twittericon;
		sn.name= "Twitter";
		
		socialmessagedialog.init(sn, socialpost);

		// Stores the edited text back into the post before sending, so a reopened message dialog
		// starts from the text that was last submitted.
		SocialMessageDialog.SocialMessage clicklistener2 = new SocialMessageDialog.SocialMessage(){
			public void onFacebookMessage(String msg) {
				
				socialpost.message= msg;
				start_posting();}    			
		};
		socialmessagedialog.setOnSocialMessage(clicklistener2);
		
		DialogInterface.OnCancelListener clicklistener3 = new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
            	finish();
            }    			
    	};
    	socialmessagedialog.setOnCancelListener(clicklistener3);
    	
    	socialmessagedialog.show();
    }
    
    void start_posting(){
    	
	    // Cancelling the busy dialog aborts the running request through canceltwitteroperation and
	    // then closes the activity.
	    DialogInterface.OnCancelListener clicklistener = new DialogInterface.OnCancelListener(){
	        public void onCancel(DialogInterface dialog) {
	        	canceltwitteroperation();
	    		finish();
	        }    			
		};
		
		ShowBusyDialogCreateOrUpdate(R.string.twitteractivity3_processingtitle, R.string.twitteractivity3_processingtext, clicklistener);
		
		// login is false on this path, so a success reaches the sent-message alert and failures go
		// to errorlistener.
		postStatus(socialpost.message);	
    }
    
    SocialLoginDialog.SocialNetworkCredentials credlistener= new SocialLoginDialog.SocialNetworkCredentials(){

		@Override
		public void onSocialNetworkCrendentials(String strusername, String strpassword) {
			
			// Dismissed and cleared here so onStop does not dismiss it again and onStart can build
			// a new one.
			twdialog.dismiss();
			twdialog= null;
			
        	DialogInterface.OnCancelListener clicklistener = new DialogInterface.OnCancelListener(){
	            public void onCancel(DialogInterface dialog) {
	            	canceltwitteroperation();
	        		finish();
	            }    			
			};
			
	    	ShowBusyDialog(R.string.twitteractivity3_authenticatingtitle, R.string.twitteractivity3_authenticatingtext, clicklistener);
			
			// The web view is handed to authenticate; the outcome arrives in operationlistener
			// with login still true, or in errorlistener.
			authenticate(webview,strusername, strpassword);
		}
    };
    
    TwitterWebservice2.TwitterOperationListener operationlistener= new TwitterWebservice2.TwitterOperationListener(){

		public void onTwitterOperationComplete(TwitterWebservice2.TwitterOperationStatus status) {
			
			// In login-only mode every success just confirms authentication and finishes, whatever
			// the login flag holds.
			if (getIntent().hasExtra(EXTRA_LOGIN)){
				
				ShowToast(R.string.twitteractivity3_successful_auth, Toast.LENGTH_LONG);
				
				finish();
			}else{
				// After a successful login the flag is cleared before opening the message dialog,
				// so the next completion is treated as a sent post.
				if (login){
					login= false;
		    		showpostdialog();
				}else{
					
					DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener(){
				        public void onClick(DialogInterface dialog, int which) {
				        	finish();
				        }    			
					};
					
					ShowAlertDialogOK(R.string.twitteractivity3_sentmessagetitle, R.string.twitteractivity3_sentmessagetext, clicklistener);
					
				}
			}
			
		}
    	
    };    

    TwitterWebservice2.TwitterErrorListener errorlistener= new TwitterWebservice2.TwitterErrorListener(){

		public void onTwitterError(TwitterWrapper.TwitterErrorReason errorreason) {			
			
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener(){
		        public void onClick(DialogInterface dialog, int which) {
		        	finish();
		        }    			
			};
			// Only these four reasons are handled; any other value falls through with no dialog
			// shown.
			if (errorreason== TwitterWrapper.TwitterErrorReason.undefined){
				
				TemplateUtil.ShowAutomaticError(context, TwitterActivity3.this, clicklistener);
			}else if (errorreason== TwitterWrapper.TwitterErrorReason.duplicate){
				
				// On a duplicate post, OK reopens the message dialog with the stored text so it
				// can be changed and resent.
				DialogInterface.OnClickListener clicklistener2 = new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	showpostdialog();
			        }    			
				};
				
				ShowAlertDialogOK(R.string.twitteractivity3_errorduplicatetitle, R.string.twitteractivity3_errorduplicatetext, clicklistener2);
			}else if (errorreason== TwitterWrapper.TwitterErrorReason.login){
				
				// reset is called before the auth alert, so the login dialog reopened by OK starts
				// a new sign-in.
				reset();

				DialogInterface.OnClickListener clicklistener2 = new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int which) {
			        	showlogindialog();
			        }    			
				};
				
				ShowAlertDialogOK(R.string.twitteractivity3_errorauthtitle, R.string.twitteractivity3_errorauthtext, clicklistener2);				
				
			}else if (errorreason== TwitterWrapper.TwitterErrorReason.rate){
				
				// A rate-limit error shows an alert whose OK simply finishes, like the automatic
				// error path.
				ShowAlertDialogOK(R.string.twitteractivity3_errormaxmsgtitle, R.string.twitteractivity3_errormaxmsgtext, clicklistener);

			}
		}
    	
    };
    
}
