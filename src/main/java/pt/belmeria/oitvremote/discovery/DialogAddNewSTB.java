package pt.belmeria.oitvremote.discovery;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.stbremote.util.IPValidation;

public class DialogAddNewSTB extends DialogTemplate {
	
	
    
	
	View.OnClickListener golistener = new View.OnClickListener(){

		public void onClick(View arg0) {
		
			EditText ipeditext = (EditText)findViewById(R.id.dialogaddnewstb_ipaddress_et_1);
			
			String ip = ipeditext.getText().toString();
			// An empty field and an invalid address show the same error, and discovery is not
			// started for either.
			if ((ip != null) && (!ip.equals(""))){
				
				// Spaces are stripped before validation and before the address is handed on.
				final String ipfiltered = ip.replace(" ", "");
				if (IPValidation.ValidateIPAddress(ipfiltered)){
					
					
					// The dialog closes first; the listener then runs on a new thread, not the UI
					// thread.
					DialogAddNewSTB.this.dismiss();

					new Thread(new Runnable() {
					    public void run() {
					    	
							//If button OK pressed and is a valid IP address, launch discovery for this IP
							listener.onAddNewSTB(ipfiltered);
					    }
					}).start();	
					
					
					
					
				}else{
					//If button OK pressed but not a valid IP address, display error message and don't launch discovery
					ShowToast(context.getString(R.string.dialogaddnewstb_error),1000);
				}
				
			}else{
				//If button OK pressed but is empty, display error message and don't launch discovery
				ShowToast(context.getString(R.string.dialogaddnewstb_error),1000);
			}
		}
		
	};
	
	public DialogAddNewSTB(Context context) {
		super(context);
		setTitle(R.string.dialogaddnewstb_title);
		setContentView(R.layout.dialogaddnewstb);
		Button go = (Button)findViewById(R.id.dialogaddnewstb_ipaddress_gobutton);
		go.setOnClickListener(golistener);
		
	}
	
    public void setonAddNewSTBListener(AddNewSTB l){
    	listener = l;
    }
    
	/**
	 * Stays null until setonAddNewSTBListener is called; it must be set before the button is
	 * pressed.
	 */
	AddNewSTB listener;
	public interface AddNewSTB {
		public void onAddNewSTB(String ip);
	}

}
