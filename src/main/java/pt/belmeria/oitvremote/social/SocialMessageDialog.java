/*
 * Lets the user edit a message for one social network before sending it. init builds the layout,
 * title and text, and show then adds the network's icon, so init must run before show. On click,
 * non-empty text is handed to the listener on a new thread and the dialog closes.
 */
package pt.belmeria.oitvremote.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.stbremote.social.SocialPost;

public class SocialMessageDialog extends DialogTemplate {
	
	EditText edittext;
	SocialNetworksAdapter.SocialNetwork network;
	ImageView iv;
	SocialMessage listener;

	public SocialMessageDialog(Context context, int theme) {
		super(context);

	}

	public SocialMessageDialog(Context context) {
		super(context);
		
	}

	/**
	 * Uses only the post's message text and passes a null bitmap.
	 */
	public void init(SocialNetworksAdapter.SocialNetwork network, SocialPost post){
		
		Bitmap bitmap = null;
		
		init(network, post.message, bitmap);
	}
	
	@Override
	public void show() {
		super.show();
		// network is set by init, so show depends on init having run first.
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,network.iconresource);
	}


	public void init(SocialNetworksAdapter.SocialNetwork network, String msg, Bitmap bitmap){

		// This must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.dialogsocialmessage);

		String title = context.getString(R.string.socialmessagedialog_title)+" "+network.name;

		setTitle(title);

		this.network = network;

		edittext = (EditText) findViewById(R.id.dialogsocialmessageet);
		edittext.setText(msg);

		Button button = (Button) findViewById(R.id.dialogsocialmessageb);
		button.setOnClickListener(l);

	}

	View.OnClickListener l = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			final String txt = edittext.getText().toString();
			
			// Empty text leaves the dialog open with nothing sent.
			if(txt == null || txt.equals("")) return;
			
			if(listener != null){
				
				// The callback runs on a background thread, not the UI thread, so the listener
				// must not touch views directly.
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						
						listener.onFacebookMessage(txt);
						
					}
				};
				
				new Thread(r).start();
			}
			
			// The dialog closes at once, whether or not a listener is set, without waiting for the
			// thread to finish.
			dismiss();
			
		}
	};
	
	public void setOnSocialMessage(SocialMessage listener){
		this.listener = listener;
	}
	
	public interface SocialMessage{
		public void onFacebookMessage(String message);
	}
}
