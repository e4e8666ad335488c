/*
 * Gives every screen that extends this Activity a shared set of helpers and a custom window title.
 * Each helper forwards to one GenericTemplate that onCreate builds, and the lifecycle callbacks
 * pass through to it as well. The window title works in two steps: onCreate asks for the
 * custom-title feature, and each setContentView variant then applies the window_title layout. A
 * subclass can turn both steps off through overrideFeatures. Subclasses must call super.onCreate
 * before any helper or setContentView, because the template field is empty until then.
 */
package pt.belmeria.oitvremote.templates;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;

public class ActivityTemplate extends Activity
{
	/**
	 * The single helper object behind every delegating method here. It is null before onCreate
	 * runs, so any helper called earlier fails.
	 */
	GenericTemplate template;

	/**
	 * Static, so the first instance to run onCreate loads it from R.string.TAG and every later
	 * ActivityTemplate, subclasses included, reuses that value. DialogTemplate keeps a separate
	 * copy.
	 */
	protected static String TAG;
	protected Context context; // set to self
	protected ActivityTemplate reference; // set to self
	/*
	 * Activity's created("onCreate")
	 * Set the Lifecycle callbacks
	 * @param savedInstanceState - Bundle with the save state of the Activity
	 * @return none
	 */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
    	// Order matters here: TAG must be loaded before the template is built, because the
    	// template receives it. The window feature request that closes this method must also come
    	// before the subclass sets any content.
    	super.onCreate(savedInstanceState);
    	if(TAG==null)TAG=(String) this.getResources().getText(R.string.TAG);
    	
    	// instantiates the generic template
    	template = new GenericTemplate(this, TAG);
    	
    	context=this; // set the context to self
    	reference=this; // set the reference to self
    	
    	// we set the window feature flag to activate custom window layout
    	if(!overrideFeatures())requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //per activity requestWindowFeature(int featureID)
    }
    
    /**
     * Every setContentView overload calls initTitle only after the content is set. Any new
     * overload added here needs the same call, or its screen would show no custom title.
     */
    @Override
    public void setContentView(int layoutResID)
    {
    	super.setContentView(layoutResID);
		initTitle();
    }
    
    /**
     * Hook for subclasses: returning true skips both the FEATURE_CUSTOM_TITLE request in onCreate
     * and the layout in initTitle. Both places read this hook, so it should return the same value
     * every time it is called.
     */
    protected boolean overrideFeatures()
    {
    	return false;
    }
    
    /**
     * Fills the custom title slot requested in onCreate with R.layout.window_title.
     */
    void initTitle()
    {
        // let's reapply the feature code with our custom title layout
        if(!overrideFeatures())getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
    }
    
	@Override
	public void setContentView(View view)
	{
	    super.setContentView(view);
		initTitle();
	}
	
	@Override
	public void setContentView(View view, LayoutParams params)
	{
	    super.setContentView(view, params);
		initTitle();
	}
    
    /**
     * Passes the intent filter actions and the two receivers to the template. UnsetReceivers is
     * the matching call that undoes this.
     */
    public void SetReceivers (ArrayList<String> aFilters, BroadcastReceiver aResultReceiver, BroadcastReceiver aErrorReceiver)
    {
		template.SetReceivers(aFilters, aResultReceiver, aErrorReceiver);
    }
    
    /**
     * Returns the same object that the context field holds.
     */
    public Context GetContext()
    {
    	return this;
    }

    /**
     * Each lifecycle override calls super first and then the template, so the template acts once
     * the Activity is already in its new state.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
		template.onResume();
    }
  
    @Override 
    public void onPause()
    {
    	super.onPause();
		template.onPause();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
		template.onStart();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
		template.onStop();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
		template.onDestroy();
    }
    
    /**
     * Storage and lookup of key/value strings belong entirely to the template.
     */
    public void PreferencesInsert(String aKey, String aValue)
    { 
    	template.PreferencesInsert(aKey, aValue);
    }
    
    public String PreferencesRetrieve(String aKey)
    {
    	return template.PreferencesRetrieve(aKey);
    }
    
	/**
	 * Opens a busy dialog that shows a percentage; SetBusyDialogProgress then updates the value
	 * shown.
	 */
	public void ShowBusyDialogWithPercent(String aTitle, String aMessage, OnCancelListener aOnCancel)
	{
		template.ShowBusyDialogWithPercent(aTitle, aMessage, aOnCancel);
	}
	public void ShowBusyDialogWithPercent(int aTitle, int aMessage, OnCancelListener aOnCancel)
	{
		template.ShowBusyDialogWithPercent(aTitle, aMessage, aOnCancel);
	}
	public void SetBusyDialogProgress (int aPercent)
	{
		template.SetBusyDialogProgress (aPercent);
	}
    
	/**
	 * Unlike ShowBusyDialog, the name points to reusing a dialog that is already open; the
	 * template decides how.
	 */
	public void ShowBusyDialogCreateOrUpdate(String aTitle, String aMessage, OnCancelListener aOnCancel)
	{
		template.ShowBusyDialogCreateOrUpdate(aTitle, aMessage, aOnCancel);
	}
	public void ShowBusyDialogCreateOrUpdate(int aTitle, int aMessage, OnCancelListener aOnCancel)
	{
		template.ShowBusyDialogCreateOrUpdate(aTitle, aMessage, aOnCancel);
	}
    
    public void ShowBusyDialog(String aTitle, String aMessage, OnCancelListener aOnCancel)
    {
    	template.ShowBusyDialog(aTitle, aMessage, aOnCancel);
    }
    public void ShowBusyDialog(int aTitle, int aMessage, OnCancelListener aOnCancel)
    {
    	template.ShowBusyDialog(aTitle, aMessage, aOnCancel);
    }
    
    public void ShowBusyDialog(String aTitle, String aMessage)
    {
    	template.ShowBusyDialog(aTitle, aMessage);
    }
    public void ShowBusyDialog(int aTitle, int aMessage)
    {
    	template.ShowBusyDialog(aTitle, aMessage);
    }
    
    /**
     * Closes whichever busy dialog one of the Show methods above opened.
     */
    public void HideBusyDialog()
    {
    	template.HideBusyDialog();
    }

    /**
     * The overloads without aAlertIcon always pass true, so the alert icon appears unless a caller
     * uses the four-argument form.
     */
    public void ShowAlertDialogOK(String aTitle, String aMessage, OnClickListener OkClickListener)
    {
    	template.ShowAlertDialogOK(aTitle, aMessage, OkClickListener, true); // alert icon shown by default
    }
    public void ShowAlertDialogOK(int aTitle, int aMessage, OnClickListener OkClickListener)
    {
    	template.ShowAlertDialogOK(aTitle, aMessage, OkClickListener, true); // alert icon shown by default
    }
    public void ShowAlertDialogOK(String aTitle, String aMessage, OnClickListener OkClickListener, boolean aAlertIcon)
    {
    	template.ShowAlertDialogOK(aTitle, aMessage, OkClickListener, aAlertIcon);
    }
    public void ShowAlertDialogOK(int aTitle, int aMessage, OnClickListener OkClickListener, boolean aAlertIcon)
    {
    	template.ShowAlertDialogOK(aTitle, aMessage, OkClickListener, aAlertIcon);
    }
    
    /**
     * Button labels and listeners go through unchanged; which button runs which listener is left
     * to the template.
     */
    public void ShowAlertDialogYesNo(String aTitle, String aMessage, String aYesButtonMsg, OnClickListener YesClickListener, String aNoButtonMsg, OnClickListener NoClickListener)
    {
    	template.ShowAlertDialogYesNo(aTitle, aMessage, aYesButtonMsg, YesClickListener, aNoButtonMsg, NoClickListener);
    }
    public void ShowAlertDialogYesNo(int aTitle, int aMessage, int aYesButtonMsg, OnClickListener YesClickListener, int aNoButtonMsg, OnClickListener NoClickListener)
    {
    	template.ShowAlertDialogYesNo(aTitle, aMessage, aYesButtonMsg, YesClickListener, aNoButtonMsg, NoClickListener);
    }
    public void ShowAlertDialogYesNoWithCustomizedView(String aTitle, String aMessage, String aYesButtonMsg, OnClickListener YesClickListener, String aNoButtonMsg, OnClickListener NoClickListener, View aView)
    {
    	template.ShowAlertDialogYesNoWithCustomizedView(aTitle, aMessage, aYesButtonMsg, YesClickListener, aNoButtonMsg, NoClickListener, aView);
    }
    public void ShowAlertDialogYesNoWithCustomizedView(int aTitle, int aMessage, int aYesButtonMsg, OnClickListener YesClickListener, int aNoButtonMsg, OnClickListener NoClickListener, View aView)
    {
    	template.ShowAlertDialogYesNoWithCustomizedView(aTitle, aMessage, aYesButtonMsg, YesClickListener, aNoButtonMsg, NoClickListener, aView);
    }
    
    public void ShowToast(String aMessage, int duration)
    {
    	template.ShowToast(aMessage, duration);
    }
    /**
     * In this class, resource-id overloads pass the raw ids on, and the template resolves them.
     */
    public void ShowToast(int aMessage, int duration)
    {
    	template.ShowToast(aMessage, duration);
    }
    
    /**
     * Two forms: one takes a view id, the other a view.
     */
    public void HideKeyboard(int aId)
    {
    	template.HideKeyboard(aId);
    }
    public void HideKeyboard(View aView)
    {
    	template.HideKeyboard(aView);
    }
    
    //Memory Manager, delegated to the generic template
    public void MemoryManager(ImageView thisimageview)
    {
    	template.MemoryManager(thisimageview);
    }
    public void MemoryManager(GridView thisgridview)
    {
    	template.MemoryManager(thisgridview);
    }
    public void MemoryManager(Button thisbutton)
    {
    	template.MemoryManager(thisbutton);
    }
    
    /**
     * Matches SetReceivers.
     */
    public void UnsetReceivers()
    {
    	template.UnsetReceivers();
    }
}
