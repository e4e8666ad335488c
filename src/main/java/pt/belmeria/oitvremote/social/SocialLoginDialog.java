/*
 * Shows a username and password form for one social network, titled and iconed after it. On click,
 * both fields must be non-empty; the keyboard is then hidden and the pair is passed to the
 * credentials listener, if one is set.
 */
package pt.belmeria.oitvremote.social;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.DialogTemplate;

public class SocialLoginDialog extends DialogTemplate {

	/**
	 * Set through the setter below; while it is null, a valid click only hides the keyboard.
	 */
	SocialNetworkCredentials socialnetworkcrendentialslistener;
	
	EditText usernameet;
	EditText passwordet;
	
	String username = "";
	String password = "";
	
	SocialNetworksAdapter.SocialNetwork socialnetwork;
	
    public SocialLoginDialog(Context context, SocialNetworksAdapter.SocialNetwork socialnetwork) {
    	
        super(context,android.R.style.Theme_Dialog);
        
        // Window features must be requested before setContentView, so this comes before the
        // layout.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setContentView(R.layout.twitter_login3);
        
        // The title is the localized prefix, a space and the network's name.
        String title = context.getString(R.string.sociallogindialog_title)+" "+socialnetwork.name;
        
        setTitle(title);
        
        this.socialnetwork = socialnetwork;
        
        Button button = (Button) findViewById(R.id.twitterbutton1);
        button.setOnClickListener(listener);
        
        usernameet = (EditText) findViewById(R.id.twittereditText1); 
        passwordet = (EditText) findViewById(R.id.twittereditText2);
        
    }
    
    @Override
    public void show() {
        
    	super.show();
    	// The icon can only be applied once the dialog is shown; it comes from the network saved
    	// by the constructor.
    	setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,socialnetwork.iconresource);
    	
    }
    
	View.OnClickListener listener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			
			String username = usernameet.getText().toString();
			String password = passwordet.getText().toString();
			
			// An empty field stops the click silently and the dialog stays open with no message.
			if(username == null || username.equals("")) return;
			if(password == null || password.equals("")) return;
			
			HideKeyboard(passwordet);
			
			// The dialog never dismisses itself here; closing it is left to the listener's owner.
			if(socialnetworkcrendentialslistener != null){
				socialnetworkcrendentialslistener.onSocialNetworkCrendentials(username, password);
			}
			
		}
	};

	
	public void setOnSocialNetworkCredentialsListener(SocialNetworkCredentials listener){
		this.socialnetworkcrendentialslistener = listener;
	}
	
	public interface SocialNetworkCredentials{
		
		public abstract void onSocialNetworkCrendentials(String username, String password);
	}

}
