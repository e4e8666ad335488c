/*
 * Static helpers that show standard alert, error and busy dialogs on whichever template owns the
 * screen: an ActivityTemplate, DialogTemplate or TabActivityTemplate, passed as a plain Object.
 * Each helper loads its title and text through getString, which resolves resources through the
 * matching template type, and then picks the template's dialog method with the same instanceof
 * chain. The ShowAutomaticError overloads first check network state and fall back to the
 * no-network alert. Menu item ids and an enum that selects busy-dialog titles are kept here too.
 */
package pt.belmeria.oitvremote.templates;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;

import pt.belmeria.oitvremote.R;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class TemplateUtil {


	/**
	 * Menu item ids are offsets from Menu.FIRST; the offsets are not in declaration order, so only
	 * their distinct values matter to menu handlers.
	 */
	public static final int MENU_CONFIGURE = Menu.FIRST+2;
	public static final int MENU_MEOFRONT = Menu.FIRST+1;
	public static final int MENU_LOGIN = Menu.FIRST+8;
	public static final int MENU_HELP = Menu.FIRST+9;
	public static final int MENU_GUIDE = Menu.FIRST+4;
	public static final int MENU_RECORDINGS = Menu.FIRST+10;
	public static final int MENU_FAVS = Menu.FIRST+7;
	public static final int MENU_REMOTE = Menu.FIRST+6;
	public static final int MENU_KEYBOARD = Menu.FIRST+11;
	public static final int MENU_SEARCH = Menu.FIRST+5;
	
	/**
	 * Selects which title ShowRequiredActionBusyDialog uses; unknown and null both take the
	 * generic title.
	 */
	public enum InformationType {
		meointeractive,
		channels,
		unknown
	}

	public static void NoWifiAlert(Object object, DialogInterface.OnClickListener listener) {
		String msg = getString(object, R.string.templateutil_nowifitext);
		String title = getString(object, R.string.templateutil_nowifititle);
		
		ShowAlert(object, title, msg, listener);
	}

	public static void NoNetworkAlert(Object object, DialogInterface.OnClickListener listener) {
		String msg = getString(object, R.string.templateutil_nonetworktext);
		String title = getString(object, R.string.templateutil_nonetworktitle);
		
		ShowAlert(object, title, msg, listener);
	}
	
	

	/**
	 * For an object of any other type nothing is shown and the listener is never called.
	 */
	static void ShowAlert(Object object, String title, String msg, DialogInterface.OnClickListener listener) {
		if(object instanceof ActivityTemplate) {
			ActivityTemplate template = (ActivityTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
		else if(object instanceof DialogTemplate) {
			DialogTemplate template = (DialogTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
		else if(object instanceof TabActivityTemplate) {
			TabActivityTemplate template = (TabActivityTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
	}
	
	static void ShowAlertYesNo(Object object, String title, String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		// The Yes and No button labels always come from the default resources, so callers only
		// supply the title, message and listeners.
		String sim = getString(object, R.string.templateutil_defaultyes);
		String nao = getString(object, R.string.templateutil_defaultno);
		
		if(object instanceof ActivityTemplate) {
			ActivityTemplate template = (ActivityTemplate)object;
			
			template.ShowAlertDialogYesNo(title, msg, sim, yesListener, nao, noListener);
		}
		else if(object instanceof DialogTemplate) {
			DialogTemplate template = (DialogTemplate)object;
			
			template.ShowAlertDialogYesNo(title, msg, sim, yesListener, nao, noListener);
		}
		else if(object instanceof TabActivityTemplate) {
			TabActivityTemplate template = (TabActivityTemplate)object;
			
			template.ShowAlertDialogYesNo(title, msg, sim, yesListener, nao, noListener);
		}
	}
	
	
	
	public static void ShowError(Object object, String msg, DialogInterface.OnClickListener listener) {
		// A null message is replaced by the default error text; an empty string is shown as given.
		if(msg == null)
			msg = getString(object, R.string.templateutil_defaulterror);
		
		String title = getString(object, R.string.templateutil_defaulttitle);
		
		if(object instanceof ActivityTemplate) {
			ActivityTemplate template = (ActivityTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
		else if(object instanceof DialogTemplate) {
			DialogTemplate template = (DialogTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
		else if(object instanceof TabActivityTemplate) {
			TabActivityTemplate template = (TabActivityTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
	}



	/**
	 * When the network is off, the no-network alert is shown with a null listener, so the caller's
	 * listener is not passed on in that branch.
	 */
	public static void ShowAutomaticError(Context context, Object object, DialogInterface.OnClickListener listener) {
		if(STBRemoteCurrentConfiguration.isNetworkOn(context)) {
			ShowError(object, null, (listener==null)?(null):(listener));
		}
		else {
			NoNetworkAlert(object, null);
		}
	}
	

	
	public static void ShowAutomaticError(Context context, Object object, String errorMessage, DialogInterface.OnClickListener listener) {
		if(STBRemoteCurrentConfiguration.isNetworkOn(context)) {
			ShowError(object, errorMessage, (listener==null)?(null):(listener));
		}
		else {
			NoNetworkAlert(object, null);
		}
	}
	

	/**
	 * Resolves the resource id with the given context, not through the template object, and then
	 * follows the same network check as the String overload.
	 */
	public static void ShowAutomaticError(Context context, Object object, int errorMessage, DialogInterface.OnClickListener listener) {
		String errorMsg = context.getString(errorMessage);
		ShowAutomaticError(context, object, errorMsg, listener);
	}
	

	public static void ShowRequiredActionAlert(Context context, Object object, DialogInterface.OnClickListener listener) {
		String msg = getString(object, R.string.templateutil_requiredaction);
		String title = getString(object, R.string.templateutil_defaulttitle);
		

		if(object instanceof ActivityTemplate) {
			ActivityTemplate template = (ActivityTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
		else if(object instanceof DialogTemplate) {
			DialogTemplate template = (DialogTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
		else if(object instanceof TabActivityTemplate) {
			TabActivityTemplate template = (TabActivityTemplate)object;
			
			template.ShowAlertDialogOK(title, msg, listener);
		}
	}




	/**
	 * Shows the percent-style busy dialog, so the caller is expected to drive it through
	 * SetBusyDialogProgress and close it with HideBusyDialog on the same template. For example,
	 * type channels selects the requiredactionbusytitlechannels string as the title.
	 */
	public static void ShowRequiredActionBusyDialog(Context context, Object object, DialogInterface.OnCancelListener listener, InformationType type) {
		String title = "";
		
		if(type == InformationType.meointeractive)
			title = getString(object,  R.string.templateutil_requiredactionbusytitleapps);
		else if(type == InformationType.channels) 
			title = getString(object,  R.string.templateutil_requiredactionbusytitlechannels);
		else
			title = getString(object,  R.string.templateutil_requiredactionbusytitle);
	
		
		String msg = getString(object, R.string.templateutil_requiredactionbusytext);
		
		
		if(object instanceof ActivityTemplate) {
			ActivityTemplate template = (ActivityTemplate)object;
			
			template.ShowBusyDialogWithPercent(title, msg, listener);
		}
		else if(object instanceof DialogTemplate) {
			DialogTemplate template = (DialogTemplate)object;
			
			template.ShowBusyDialogWithPercent(title, msg, listener);
		}
		else if(object instanceof TabActivityTemplate) {
			TabActivityTemplate template = (TabActivityTemplate)object;
			
			template.ShowBusyDialogWithPercent(title, msg, listener);
		}
	}
	
	
	/**
	 * Returns null when the object is none of the three template types, and the callers pass that
	 * null on unchanged.
	 */
	static String getString(Object object, int resid) {
		String msg = null;
		
		if(object instanceof ActivityTemplate) {
			ActivityTemplate activtiytemplate = (ActivityTemplate)object;
			msg = activtiytemplate.getString(resid);
		}
		else if(object instanceof DialogTemplate) {
			DialogTemplate activtiytemplate = (DialogTemplate)object;
			// A dialog is not itself a Context, so its strings are resolved through getContext(),
			// while both activity types resolve them directly.
			msg = activtiytemplate.getContext().getString(resid);
		}
		else if(object instanceof TabActivityTemplate) {
			TabActivityTemplate tabactivtiytemplate = (TabActivityTemplate)object;
			msg = tabactivtiytemplate.getString(resid);
		}
		
		return msg;
	}
	
	
}
