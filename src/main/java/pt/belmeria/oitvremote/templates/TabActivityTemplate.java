/*
 * Base tab-hosting activity that hands most of its work to a GenericTemplate created in onCreate.
 * onCreate requests a custom window title before any content is set, and each setContentView
 * overload then installs the window_title layout into that title area. The lifecycle callbacks and
 * the preference, receiver, dialog, toast, keyboard and MemoryManager methods all forward to the
 * same template instance. Subclasses can opt out of the custom title by overriding
 * overrideFeatures.
 */
package pt.belmeria.oitvremote.templates;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;

public class TabActivityTemplate extends TabActivity {

	/**
	 * Shared by every instance: it is read from the TAG string resource by the first onCreate and
	 * reused afterwards.
	 */
	protected static String TAG = null; 
	protected Context context;

	/**
	 * Set to this in onCreate, like context, so code elsewhere in the subclasses can reach the
	 * activity through a field.
	 */
	protected TabActivityTemplate reference;

	/**
	 * Receives every forwarded call below, so none of them may run before onCreate has assigned
	 * it.
	 */
	GenericTemplate template;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		if(TAG == null)
		{
			// Resources are only available once the activity is attached, which is why this lookup
			// happens here rather than in the field initializer.
			TAG = (String) getResources().getText(R.string.TAG);
		}
		
		template = new GenericTemplate(this,TAG);
		
		context = this;
		reference = this;
			
		// requestWindowFeature has to run before any setContentView call, so the custom title is
		// requested here, ahead of the subclass setting its layout.
		if(!overrideFeatures())
		{
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initTitle();
	}

	/**
	 * Subclasses return true to skip both the feature request in onCreate and the title layout in
	 * initTitle; the two checks must agree, so the value should not change during the activity's
	 * life.
	 */
	protected boolean overrideFeatures() {
		return false;
	}

	/**
	 * Installing the title layout only works once content has been set, so every setContentView
	 * overload calls this after the super call.
	 */
	void initTitle() {
		if (!overrideFeatures()) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		}
	}
	

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		initTitle();
	}

	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		
		initTitle();
	}
	
	public void SetReceivers(ArrayList<String> ErrorActions, BroadcastReceiver ResultReceiver,
			BroadcastReceiver ErrorReceiver) {
		template.SetReceivers(ErrorActions, ResultReceiver, ErrorReceiver);
	}
	
	public Context GetContext()
	{
		return this;
	}
	
    @Override
	public void onResume() {
        // Each lifecycle hook runs the framework's version first and then lets the template react.
        super.onResume();
        template.onResume();
    }
    
    @Override
	public void onPause() {
    	super.onPause();
        template.onPause();
    }
    
    @Override
    public void onStart() {
    super.onStart();
    template.onStart();
	}
    
    @Override
    public void onStop() {
    super.onStop();
    template.onStop();
	}
    
    @Override
    public void onDestroy() {
    super.onDestroy();
    template.onDestroy();
	}
    
    public void PreferencesInsert(String key, String value) {
		
		template.PreferencesInsert(key, value);
	}
    
    public String PreferencesRetrieve(String Key) {
		
		return template.PreferencesRetrieve(Key);
	}

    // Generic busy dialog
	public void ShowBusyDialogWithPercent(String SomeTitle, String SomeMessage,
			DialogInterface.OnCancelListener SomeCancelListener) {
		template.ShowBusyDialogWithPercent(SomeTitle, SomeMessage, SomeCancelListener);

	}
	
	public void ShowBusyDialogWithPercent(int titleResId, int messageResId,
			DialogInterface.OnCancelListener SomeCancelListener) {
		template.ShowBusyDialogWithPercent(titleResId, messageResId, SomeCancelListener);

	} 
	
	
	public void SetBusyDialogProgress(int percentage){
		template.SetBusyDialogProgress(percentage);
	}
	public void ShowBusyDialog(String SomeTitle, String SomeMessage,
			DialogInterface.OnCancelListener SomeCancelListener) {
		template.ShowBusyDialog(SomeTitle, SomeMessage, SomeCancelListener);

	}
	public void ShowBusyDialog(int titleResId, int messageResId,
			DialogInterface.OnCancelListener SomeCancelListener) {
		template.ShowBusyDialog(titleResId, messageResId, SomeCancelListener);

	}

	public void ShowBusyDialog(String SomeTitle, String SomeMessage) {
		template.ShowBusyDialog(SomeTitle, SomeMessage);
	}
	
	public void ShowBusyDialog(int titleResId, int messageResId) {
		template.ShowBusyDialog(titleResId, messageResId);
	}

	public void HideBusyDialog() {
		template.HideBusyDialog();
	}

	// Generic alert dialogs
	public void ShowAlertDialogOK(String SomeTitle, String SomeMessage,
			DialogInterface.OnClickListener SomeClickListener) {
		
		// The trailing true is always passed by both OK-dialog overloads; callers cannot choose
		// otherwise.
		template.ShowAlertDialogOK(SomeTitle, SomeMessage, SomeClickListener, true);
	}
	
	public void ShowAlertDialogOK(int titleResId, int messageResId,
			DialogInterface.OnClickListener SomeClickListener) {
		template.ShowAlertDialogOK(titleResId, messageResId, SomeClickListener, true);
	}

	public void ShowAlertDialogYesNo(String SomeTitle, String SomeMessage,
			String SomeYesButtonMsg, DialogInterface.OnClickListener SomeYesClickListener,
			String SomeNoButtonMsg, DialogInterface.OnClickListener SomeNoClickListener) {
		template.ShowAlertDialogYesNo(SomeTitle, SomeMessage, SomeYesButtonMsg, SomeYesClickListener, SomeNoButtonMsg, SomeNoClickListener);
	}
	
	public void ShowAlertDialogYesNo(int titleResId, int messageResId,
			int yesButtonResId, DialogInterface.OnClickListener SomeYesClickListener,
			int noButtonResId, DialogInterface.OnClickListener SomeNoClickListener) {
		template.ShowAlertDialogYesNo(titleResId, messageResId, yesButtonResId, SomeYesClickListener, noButtonResId, SomeNoClickListener);
	}
	

	// Generic toast
	public void ShowToast(String SomeText, int SomeDuration) {
		template.ShowToast(SomeText, SomeDuration);
	}
	
	public void ShowToast(int StringResId, int SomeDuration) {
		template.ShowToast(StringResId, SomeDuration);
	}


	// Hides keyboard
	public void HideKeyboard(int ViewId) {
		template.HideKeyboard(ViewId);
	}
	
	public void HideKeyboard(View SomeView) {
		template.HideKeyboard(SomeView);
	}

	public void MemoryManager(ImageView SomeImageView) {
		template.MemoryManager(SomeImageView);
	}
	
	public void MemoryManager(GridView SomeGridView) {
		template.MemoryManager(SomeGridView);
	}
	
	public void MemoryManager(Button SomeButton) {
		template.MemoryManager(SomeButton);
	}
	
	public void UnsetReceivers()
	{
		template.UnsetReceivers();
	}
}
