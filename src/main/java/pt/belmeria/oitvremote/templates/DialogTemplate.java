/*
 * Gives custom dialogs the same helper set as ActivityTemplate, with every call forwarded to a
 * GenericTemplate that the constructor builds for this dialog. Showing the dialog registers the
 * template first, and dismissing it passes the dismiss on to the template. Unlike the Activity
 * version, the resource-id overloads here look up their strings through the stored context before
 * forwarding.
 */
package pt.belmeria.oitvremote.templates;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;

public class DialogTemplate extends Dialog
{
	/**
	 * Built in each constructor, so it exists before any helper can be called.
	 */
	GenericTemplate template;

	/**
	 * A static copy kept separate from ActivityTemplate's, loaded by the first dialog that is
	 * constructed.
	 */
	protected static String TAG;
	protected Context context; // the context the dialog was created with
	protected DialogTemplate reference;

    /**
     * The context is stored before the TAG lookup because the lookup reads resources from it. The
     * template receives both the context and this dialog.
     */
    public DialogTemplate(Context aContext)
    {
    	super(aContext);
    	context=aContext; // set the context for use in the class
    	if(TAG==null)TAG=(String) context.getResources().getText(R.string.TAG);

    	// instantiates the generic template 
    	template = new GenericTemplate(context, this, TAG);
    }
    /**
     * Matches the other constructor except that it passes a theme to Dialog.
     */
    public DialogTemplate(Context aContext, int theme)
    {
    	super(aContext,theme);
    	context=aContext; // set the context for use in the class
    	if(TAG==null)TAG=(String) context.getResources().getText(R.string.TAG);

    	// instantiates the generic template
    	template = new GenericTemplate(context, this, TAG);
    }

    /**
     * The dialog closes first, and only then is the template told.
     */
    @Override
    public void dismiss()
    {
    	super.dismiss();
    	template.dismiss();
    }

    /**
     * Register runs before super.show so that the template's setup is done before the dialog
     * appears. dismiss is the matching teardown.
     */
    @Override
    public void show()
    {
    	template.Register();
    	super.show();
    }

    public void SetReceivers (ArrayList<String> aFilters, BroadcastReceiver aResultReceiver, BroadcastReceiver aErrorReceiver)
    {
		template.SetReceivers(aFilters, aResultReceiver, aErrorReceiver);
    }

    public void PreferencesInsert(String aKey, String aValue)
    { 
    	template.PreferencesInsert(aKey, aValue);
    }
    
    public String PreferencesRetrieve(String aKey)
    {
    	return template.PreferencesRetrieve(aKey);
    }
    
	public void ShowBusyDialogWithPercent(String aTitle, String aMessage, OnCancelListener aOnCancel)
	{
		template.ShowBusyDialogWithPercent(aTitle, aMessage, aOnCancel);
	}
	/**
	 * Both ids are resolved into strings here, and then the String overload's template call does
	 * the work.
	 */
	public void ShowBusyDialogWithPercent(int aTitle, int aMessage, OnCancelListener aOnCancel)
	{
		String title = context.getString(aTitle);
		String message = context.getString(aMessage);

		template.ShowBusyDialogWithPercent(title, message, aOnCancel);
	}
	public void SetBusyDialogProgress (int aPercent)
	{
		template.SetBusyDialogProgress (aPercent);
	}

    public void ShowBusyDialog(String aTitle, String aMessage, OnCancelListener aOnCancel)
    {
    	template.ShowBusyDialog(aTitle, aMessage, aOnCancel);
    }
    /**
     * Same id-to-string lookup, keeping the cancel listener.
     */
    public void ShowBusyDialog(int aTitle, int aMessage, OnCancelListener aOnCancel)
    {
    	String title = context.getString(aTitle);
		String message = context.getString(aMessage);

    	template.ShowBusyDialog(title, message, aOnCancel);
    }
    
    public void ShowBusyDialog(int aTitle, int aMessage)
    {
    	String title = context.getString(aTitle);
		String message = context.getString(aMessage);

    	template.ShowBusyDialog(title, message);
    }
    
    public void HideBusyDialog()
    {
    	template.HideBusyDialog();
    }

    public void ShowAlertDialogOK(String aTitle, String aMessage, OnClickListener OkClickListener)
    {
    	template.ShowAlertDialogOK(aTitle, aMessage, OkClickListener, true); // alert icon shown by default
    }
    /**
     * Resolves the title and message, then always asks for the alert icon. This class has no
     * overload that leaves it out.
     */
    public void ShowAlertDialogOK(int aTitle, int aMessage, OnClickListener OkClickListener)
    {
    	String title = context.getString(aTitle);
		String message = context.getString(aMessage);
		
    	template.ShowAlertDialogOK(title, message, OkClickListener, true); // alert icon shown by default
    }
    
    public void ShowAlertDialogYesNo(String aTitle, String aMessage, String aYesButtonMsg, OnClickListener YesClickListener, String aNoButtonMsg, OnClickListener NoClickListener)
    {
    	template.ShowAlertDialogYesNo(aTitle, aMessage, aYesButtonMsg, YesClickListener, aNoButtonMsg, NoClickListener);
    }
    /**
     * Four lookups happen: title, message and both button labels. Only the listeners pass through
     * untouched.
     */
    public void ShowAlertDialogYesNo(int aTitle, int aMessage, int aYesButtonMsg, OnClickListener YesClickListener, int aNoButtonMsg, OnClickListener NoClickListener)
    {
    	String title = context.getString(aTitle);
		String message = context.getString(aMessage);
		String yesbuttonmsg = context.getString(aYesButtonMsg);
		String nobuttonmsg = context.getString(aNoButtonMsg);
		
    	template.ShowAlertDialogYesNo(title, message, yesbuttonmsg, YesClickListener, nobuttonmsg, NoClickListener);
    }
    
    public void ShowToast(String aMessage, int duration)
    {
    	template.ShowToast(aMessage, duration);
    }
    /**
     * Only the message is an id; duration passes through unchanged.
     */
    public void ShowToast(int aMessage, int duration)
    {
    	String message = context.getString(aMessage);
		
    	template.ShowToast(message, duration);
    }
    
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
