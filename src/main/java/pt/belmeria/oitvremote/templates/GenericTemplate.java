/*
 * Wraps an Activity or a Dialog with helpers for progress and alert dialogs, toasts, keyboard
 * hiding, preferences and broadcast receivers, and tears down the views it was given. Each
 * constructor records the creating thread's id in owner. Every UI helper builds a Runnable that
 * runs at once on that thread and is otherwise posted through reference.runOnUiThread. Receivers
 * are stored by SetReceivers, registered from onStart/onResume and unregistered from onStop,
 * dismiss and onDestroy. The unregistered, setreceivers and unset flags keep each receiver from
 * being registered twice or unregistered while not registered.
 */
package pt.belmeria.oitvremote.templates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * Used by composition: the owning Activity or Dialog forwards its lifecycle calls (onStart,
 * onResume, onStop, onDestroy, dismiss) so receivers and dialogs follow the screen's life.
 */
public class GenericTemplate {
	/**
	 * Public and mutable; ShowToast takes the toast length from this field.
	 */
	public int DEFAULT_TOAST_DURATION = Toast.LENGTH_LONG;
	public enum LogType{
		debug,
		error;
	}
	/**
	 * Off by default, so Loggger and the keep-alive log in onStop print nothing until this is set
	 * to true.
	 */
	boolean DEBUG = false;
	
	AlertDialog alertDialog;
	/**
	 * Volatile because the UI Runnables write it while other threads may call the Show/Hide
	 * helpers that read it.
	 */
	private volatile ProgressDialog dialog;
	private volatile CustomProgressDialog dialogwithpercent;
	String tag;
	/**
	 * Id of the thread that built this object; each helper compares it with the calling thread to
	 * decide whether to post its Runnable.
	 */
	long owner;
	protected Activity reference;
	Context context;
	/**
	 * True only for the Activity constructor; it picks the Activity or the Dialog as the source
	 * for views in HideKeyboard and for the toast context.
	 */
	Boolean isactivity;
	/**
	 * Views handed to the MemoryManager overloads, each added once; MemoryManager() empties and
	 * nulls it during teardown.
	 */
	ArrayList<View> views;
	
	private IntentFilter resfilter;
	private IntentFilter errfilter;
	private BroadcastReceiver resreceiver;
	private BroadcastReceiver errreceiver;
	/**
	 * Starts true because nothing is registered yet; Register sets it false and Unregister sets it
	 * back to true, so two Register calls in a row (onStart then onResume) register only once.
	 */
	boolean unregistered = true;
	/**
	 * Stays false until SetReceivers runs; until then Register and Unregister do nothing.
	 */
	boolean setreceivers = false;
	Dialog dialogreference;
	boolean orientationchanged = false;
	/**
	 * Set for good by UnsetReceivers; Register checks it, so later onStart/onResume calls no
	 * longer register.
	 */
	boolean unset = false;
	
	public GenericTemplate(Activity activity,String tag){
		Loggger(LogType.error,"activity oncreate");
		
		this.reference = activity;
		this.context = activity;
		this.isactivity = true;
		views = new ArrayList<View>();
		// The owner thread is taken here, so the object should be created on the UI thread for the
		// direct-run branch to be on the UI thread.
		owner = Thread.currentThread().getId();
		this.tag = tag;
	}
	
	public GenericTemplate(Context context,Dialog dialog,String tag){
		Loggger(LogType.error,"dialog oncreate");
		
		this.context = context;
		this.isactivity = false;
		this.dialogreference = dialog;
		views = new ArrayList<View>();
		owner = Thread.currentThread().getId();
		this.tag = tag;
	}
	
	public void onResume(){
		Loggger(LogType.error,"onResume");
		
		Register();
		// laststart is static, so the value is shared by every instance; onStop measures from the
		// most recent onResume of any of them.
		laststart = Calendar.getInstance().getTimeInMillis();
	}
	
	public void onStart(){
		Loggger(LogType.error,"onStart");
		
		Register();
	}
	
	public void dismiss(){
		Loggger(LogType.error,"dismiss");
		
		// The receivers are unregistered before the tracked views are reset. After MemoryManager
		// nulls views, a later MemoryManager() call from onDestroy does nothing.
		Unregister();
		MemoryManager();
	}
	
	public void onPause(){
		Loggger(LogType.error,"onPause");
	}
	static long laststart;
	public void onStop(){
		Loggger(LogType.error,"onStop");
		
		Unregister();
		long now = Calendar.getInstance().getTimeInMillis();
		if(DEBUG)
			Log.e("oiremote", "keep alive diff="+(now-laststart));
	}
	
	public void onDestroy(){
		Loggger(LogType.error,"onDestroy");
		
		// Busy and alert dialogs are dismissed first. Each later step sits in its own try, so a
		// failing unregister does not stop the view teardown.
		HideBusyDialog();
		HideAlertDialog();
		try {Unregister();} catch (Exception e) {}
		resreceiver = null;
		errreceiver = null;
		try {MemoryManager();} catch (Exception e) {}
	}
	
	public void PreferencesInsert(String key,String value) {
		// Writes to the app's default shared preferences; commit() writes synchronously on the
		// calling thread.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public String PreferencesRetrieve(String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when the key was never stored.
		return settings.getString(key,null);
	}
	
	public void Loggger(LogType type, String s){
		if (DEBUG) {
			if(type==LogType.debug)
				Log.d(tag,s);
			else if(type==LogType.error)
				Log.e(tag, s);
		}
	}
	
	/**
	 * Replaces any plain or percent busy dialog with a horizontal bar that runs from 0 to 100,
	 * driven by SetBusyDialogProgress.
	 */
	public void ShowBusyDialogWithPercent(final String title, final String msg,final OnCancelListener cancellistener){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				
				dialogwithpercent = new CustomProgressDialog(context);
					
				dialogwithpercent.setTitle(title);
				dialogwithpercent.setMessage(msg);
				dialogwithpercent.setMax(100);
				dialogwithpercent.setProgress(0);
				dialogwithpercent.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialogwithpercent.setCancelable(true);
				// Only one caller listener is kept. The most recent Show call sets it, and
				// dialogcancellistener forwards to it through dialogcanceled.
				foreigndialogcancellistener = cancellistener;
				dialogwithpercent.setOnCancelListener(dialogcancellistener);

				dialogwithpercent.show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
	}
	
	/**
	 * The resource ids are resolved to strings here on the calling thread; the thread switch
	 * happens in the String overload.
	 */
	public void ShowBusyDialogWithPercent(final int title, final int msg,final OnCancelListener cancellistener){
		String t = context.getString(title);
		String m = context.getString(msg);
		ShowBusyDialogWithPercent(t, m, cancellistener);
	}
	
	/**
	 * The value is taken directly as the bar position on a scale of 100; for example, 45 puts the
	 * bar just under half. Nothing happens if no percent dialog is showing.
	 */
	public void SetBusyDialogProgress(final int percent){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(dialogwithpercent != null)
					dialogwithpercent.setProgress(percent);
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
	}
	
	/**
	 * Updates the open plain busy dialog in place when one exists, and only otherwise creates one.
	 * Text changes therefore do not flicker a dismiss and reshow, and a percent dialog is left as
	 * it is.
	 */
	public void ShowBusyDialogCreateOrUpdate(final String title, final String msg, final OnCancelListener cancellistener){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(dialog!=null){
					dialog.setTitle(title);
					dialog.setMessage(msg);
					dialog.setCancelable(true);
					foreigndialogcancellistener = cancellistener;
					dialog.setOnCancelListener(dialogcancellistener);
				}
				else{
					// ProgressDialog.show with indeterminate true creates the dialog and shows it.
					// The setters that follow add cancel handling that show() does not take.
					if(isactivity)
						dialog = ProgressDialog.show(context, title, msg, true);
					else
						dialog = ProgressDialog.show(context, title, msg, true);
					dialog.setTitle(title);
					dialog.setMessage(msg);
					dialog.setCancelable(true);
					foreigndialogcancellistener = cancellistener;
					dialog.setOnCancelListener(dialogcancellistener);
					dialog.show();
				}
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
	}
	
	public void ShowBusyDialogCreateOrUpdate(final int title, final int msg, final OnCancelListener cancellistener){
		String t = context.getString(title);
		String m = context.getString(msg);
		ShowBusyDialogCreateOrUpdate(t, m,cancellistener);
	}
	
	/**
	 * Cancellable busy dialog: any previous busy dialog is hidden first, and a user cancel reaches
	 * cancellistener through dialogcanceled.
	 */
	public void ShowBusyDialog(final String title, final String msg, final OnCancelListener cancellistener){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				if(isactivity)
					dialog = ProgressDialog.show(context, title, msg, true);
				else
					dialog = ProgressDialog.show(context, title, msg, true);
				dialog.setTitle(title);
				dialog.setMessage(msg);
				dialog.setCancelable(true);
				foreigndialogcancellistener = cancellistener;
				dialog.setOnCancelListener(dialogcancellistener);
				dialog.show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
	}
	
	public void ShowBusyDialog(final int title, final int msg, final OnCancelListener cancellistener){
		String t = context.getString(title);
		String m = context.getString(msg);
		ShowBusyDialog(t, m,cancellistener);
	}
	
	/**
	 * Non-cancellable variant. It does not touch foreigndialogcancellistener, so a listener set by
	 * an earlier Show call stays stored.
	 */
	public void ShowBusyDialog(final String title, final String msg){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				if(isactivity)
					dialog = ProgressDialog.show(context, title, msg, true);
				else
					dialog = ProgressDialog.show(context, title, msg, true);
				dialog.setTitle(title);
				dialog.setMessage(msg);
				dialog.setCancelable(false);
				dialog.show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
	}
	
	public void ShowBusyDialog(final int title, final int msg){
		String t = context.getString(title);
		String m = context.getString(msg);
		ShowBusyDialog(t, m);
	}
	
	/**
	 * Dismisses both kinds of busy dialog and nulls their fields, so a later Show call or a cancel
	 * callback sees no stale dialog.
	 */
	public void HideBusyDialog(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(dialog!=null){
					dialog.dismiss();
					dialog = null;
				}
				if(dialogwithpercent!=null){
					dialogwithpercent.dismiss();
					dialogwithpercent = null;
				}
			}
			
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
		
	}
	
	/**
	 * Dismisses the current alert but keeps the alertDialog field set.
	 */
	public void HideAlertDialog(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(alertDialog!=null){
					alertDialog.dismiss();
				}
			}
			
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
		
	}
	
	/**
	 * Any busy dialog is hidden first so the alert is not shown behind it. The alert has a single
	 * neutral "OK" button wired to clicklistener, and alerticon chooses between the alert icon and
	 * the input icon.
	 */
	public void ShowAlertDialogOK(final String title, final String message, final OnClickListener clicklistener,final boolean alerticon){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				// The anonymous subclass is needed because AlertDialog's constructor is protected;
				// its onCreate only calls super.
				alertDialog = new AlertDialog(context) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);	
					}
				};
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				
				if(alerticon)
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				else
					alertDialog.setIcon(android.R.drawable.ic_input_get);
				
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", clicklistener);
				alertDialog.show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
	}
	
	public void ShowAlertDialogOK(final int title, final int message, final OnClickListener clicklistener,final boolean alerticon){
		String t = context.getString(title);
		String m = context.getString(message);
		ShowAlertDialogOK(t, m, clicklistener,alerticon);
	}
	
	/**
	 * Two-button alert. Each label and listener goes to the positive and negative slots in that
	 * order.
	 */
	public void ShowAlertDialogYesNo(final String title, final String message, final String YesButtonMsg, final OnClickListener YesClickListener,final String NoButtonMsg, final OnClickListener NoClickListener){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				alertDialog = new AlertDialog(context) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);	
					}
				};
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, YesButtonMsg, YesClickListener);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, NoButtonMsg, NoClickListener);
				alertDialog.show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
		
	}
	
	public void ShowAlertDialogYesNo(final int title, final int message, final int YesButtonMsg, final OnClickListener YesClickListener,final int NoButtonMsg, final OnClickListener NoClickListener){
		String t = context.getString(title);
		String m = context.getString(message);
		String yes = context.getString(YesButtonMsg);
		String no = context.getString(NoButtonMsg);
		ShowAlertDialogYesNo(t, m, yes, YesClickListener, no, NoClickListener);
	}
	
	/**
	 * Same as ShowAlertDialogYesNo but with customizedview placed in the dialog body beneath the
	 * message.
	 */
	public void ShowAlertDialogYesNoWithCustomizedView(final String title, final String message, final String YesButtonMsg, final OnClickListener YesClickListener,final String NoButtonMsg, final OnClickListener NoClickListener, final View customizedview){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				alertDialog = new AlertDialog(context) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);	
					}
				};
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setView(customizedview);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, YesButtonMsg, YesClickListener);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, NoButtonMsg, NoClickListener);
				alertDialog.show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
		
		
	}
	
	public void ShowAlertDialogYesNoWithCustomizedView(final int title, final int message, final int YesButtonMsg, final OnClickListener YesClickListener,final int NoButtonMsg, final OnClickListener NoClickListener, final View customizedview){
		String t = context.getString(title);
		String m = context.getString(message);
		String yes = context.getString(YesButtonMsg);
		String no = context.getString(NoButtonMsg);
		ShowAlertDialogYesNoWithCustomizedView(t, m, yes, YesClickListener, no, NoClickListener,customizedview);
	}
	
	/**
	 * Set on every cancellable busy dialog so that a cancel clears this object's field before the
	 * caller's listener runs, rather than handing the cancel straight to the caller.
	 */
	OnCancelListener dialogcancellistener = new OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialogcanceled();
			
		}
	};
	OnCancelListener foreigndialogcancellistener;
	/**
	 * The field is cleared before the caller listener runs. A new dialog shown from that listener
	 * is then not overwritten or dismissed through the old reference. The checks go in order:
	 * plain progress first, then percent, then alert.
	 */
	void dialogcanceled(){
		if(dialog!=null){
			DialogInterface canceled = dialog;
			dialog = null;
			if(foreigndialogcancellistener!=null)
				foreigndialogcancellistener.onCancel(canceled);
		}
		else if(dialogwithpercent!=null){
			DialogInterface canceled = dialogwithpercent;
			dialogwithpercent = null;
			if(foreigndialogcancellistener!=null)
				foreigndialogcancellistener.onCancel(canceled);
		}
		else if(alertDialog!=null){
			DialogInterface canceled = alertDialog;
			alertDialog = null;
			if(foreigndialogcancellistener!=null)
				foreigndialogcancellistener.onCancel(canceled);
		}
	}
	
	/**
	 * Hides any busy dialog and then shows a toast whose length comes from DEFAULT_TOAST_DURATION.
	 * The Activity is the context in Activity mode and the stored context otherwise.
	 */
	public void ShowToast(final String message, final int duration){
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				HideBusyDialog();
				if(isactivity)
					Toast.makeText(reference, message, DEFAULT_TOAST_DURATION).show();
				else
					Toast.makeText(context, message,DEFAULT_TOAST_DURATION).show();
			}
		};
		
		if (Thread.currentThread().getId() != owner) {
			reference.runOnUiThread(r);
		} else {
			r.run();
		}
	}
	
	public void ShowToast(final int message, final int duration){
		String m = context.getString(message);
		ShowToast(m, duration);
	}
	
	
	/**
	 * Both filters start from the control layer's base result and error filters and get the same
	 * action list added. The same action thus reaches resultreceiver on success and errorreceiver
	 * on failure. This only stores the filters; registration waits for the next Register call from
	 * onStart or onResume.
	 */
	public void SetReceivers(ArrayList<String> actions, BroadcastReceiver resultreceiver, BroadcastReceiver errorreceiver){
		//INTENT FILTERS RESULT
		IntentFilter resultfilter = STBRemoteControl.RetrieveIntentFilterControlToPresentation();
		for(String s : actions)
			resultfilter.addAction(s);
		
		//INTENT FILTERS ERROR
		IntentFilter errorfilter = STBRemoteControl.RetrieveIntentFilterControlToPresentationError();
		for(String s : actions)
			errorfilter.addAction(s);
		
		//save filters
		resfilter = resultfilter;
		errfilter = errorfilter;
		
		//save receivers
		this.errreceiver = errorreceiver;
		resreceiver = resultreceiver;
		
		//indicate setted receivers so that it can unregister
		setreceivers = true;
	}

	/**
	 * Registers only when all three hold: UnsetReceivers has not run, SetReceivers has run, and
	 * the receivers are not already registered. A null receiver or filter is skipped, and its pair
	 * is still marked registered.
	 */
	void Register() {
		if(!unset){
			if(setreceivers){
				if (unregistered) {
					if (this.errreceiver != null && errfilter != null)
						context.registerReceiver(this.errreceiver,	errfilter);
					if (this.resreceiver != null && resfilter != null)
						context.registerReceiver(this.resreceiver,	resfilter);
					unregistered = false;
	
					Loggger(LogType.error, "registered");
				}
			}
		}
	}
	/**
	 * The flag is flipped before the calls. Each unregister has its own try, so one receiver that
	 * was never registered does not stop the other being released.
	 */
	public void Unregister() {
		if(setreceivers){
			if(!unregistered){
				unregistered = true;
				try {context.unregisterReceiver(resreceiver);} catch (Exception e) {}
				try {context.unregisterReceiver(errreceiver);} catch (Exception e) {}
				
				Loggger(LogType.error,"unregistered");
			}
		}
	}
	
	/**
	 * The id must resolve in the Activity's or Dialog's layout; findViewById returns null
	 * otherwise, and getWindowToken then throws.
	 */
	public void HideKeyboard(int viewid){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(isactivity)
	    	imm.hideSoftInputFromWindow(reference.findViewById(viewid).getWindowToken(), 0);
	    else
	    	imm.hideSoftInputFromWindow(dialogreference.findViewById(viewid).getWindowToken(), 0);
	}
	
	public void HideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * contains() keeps a view from being tracked twice. The view is also reset at once, so its
	 * listeners and images are cleared now and again during teardown.
	 */
	private void MemoryManager_(View view){
		if(!views.contains(view))
			views.add(view);
		
		ResetView(view);
	}
	
	/**
	 * Checks run in this order, so only the first matching type is reset. Views of any other type
	 * are tracked but left unchanged.
	 */
	private void ResetView(View view){
		if(view instanceof Button)
			ResetButton((Button)view);
		else if(view instanceof ListView)
			ResetListView((ListView)view);
		else if(view instanceof GridView)
			ResetGridView((GridView)view);
		else if(view instanceof ImageView)
			ResetImageView((ImageView)view);
	}
	
	public void MemoryManager(ImageView imageview){
		MemoryManager_(imageview);
	}
	
	public void MemoryManager(GridView gridview){
		MemoryManager_(gridview);
	}

	public void MemoryManager(Button button){
		MemoryManager_(button);
	}
	public void MemoryManager(ListView listview){
		MemoryManager_(listview);
	}
	
	/**
	 * Teardown for every tracked view. views is nulled at the end, so a second call skips the body
	 * and the per-view MemoryManager overloads must not be called after it.
	 */
	void MemoryManager(){
		if(DEBUG)
			Log.e("oiremote", "destroying memory");
			
		if(views!=null){
			for(View v : views){
				ResetView(v);
			}
			views.clear();
			views = null;
			
			if(reference!=null){
				// Clears the Activity window's background drawable; this applies only in Activity
				// mode because reference is null for the Dialog constructor.
				try {reference.getWindow().setBackgroundDrawable(null);} catch (Exception e) {}
					
			}
			
			// A garbage collection is requested only when the configuration flag allows it.
			if(STBRemoteCurrentConfiguration.USE_GC) System.gc();
		}
	}
	
	/**
	 * Each listener is cleared in its own try so that one failure does not leave the remaining
	 * listeners attached.
	 */
	private void ResetButton(Button button){
		try {button.setOnClickListener(null);}catch (Exception e) {}
		try {button.setOnCreateContextMenuListener(null);} catch (Exception e) {}
		try {button.setOnCreateContextMenuListener(null);} catch (Exception e) {}
		try {button.setOnFocusChangeListener(null);} catch (Exception e) {}
		try {button.setOnKeyListener(null);} catch (Exception e) {}
		try {button.setOnLongClickListener(null);} catch (Exception e) {}
		try {button.setOnTouchListener(null);} catch (Exception e) {}
	}
	void ResetImageView(ImageView imageview){
		// Drawing cache and image are released before the listeners. getDrawingCache() or
		// getDrawable() may return null, and the try blocks absorb the resulting exception so the
		// later steps still run.
		try {imageview.destroyDrawingCache();} catch (Exception e) {}
		try {imageview.getDrawingCache().recycle();} catch (Exception e) {}
		try {imageview.setImageBitmap(null);} catch (Exception e) {}
		try {imageview.getDrawable().setCallback(null);} catch (Exception e) {}
		try {imageview.setOnClickListener(null);}catch (Exception e) {}
		try {imageview.setOnCreateContextMenuListener(null);} catch (Exception e) {}
		try {imageview.setOnFocusChangeListener(null);} catch (Exception e) {}
		try {imageview.setOnKeyListener(null);} catch (Exception e) {}
		try {imageview.setOnLongClickListener(null);} catch (Exception e) {}
		try {imageview.setOnTouchListener(null);} catch (Exception e) {}
		
	}
	
	private void ResetGridView(GridView gridview){
		ResetViewGroup(gridview);	
	}
	
	private void ResetListView(ListView listview){
		ResetViewGroup(listview);
	}
	
	/**
	 * The adapter is detached first so the AdapterView stops holding its data source. The children
	 * are then walked: image views are reset, nested groups are handled by recursion, and other
	 * leaf views are skipped.
	 */
	private void ResetViewGroup(ViewGroup viewgroup){
		try {
			if(viewgroup instanceof AdapterView<?>){
				@SuppressWarnings("rawtypes")
				AdapterView av = (AdapterView)viewgroup;
				av.setAdapter(null);
			}
		} catch (Exception e){}
		
		// The count is read once before the loop, so the walk uses the child count as it stood
		// after the adapter was cleared.
		int count = viewgroup.getChildCount();
		for(int i=0;i<count;i++){
			View o = viewgroup.getChildAt(i);
			if(o instanceof ImageView){
				ResetImageView((ImageView)o);
			}
			else if(o instanceof ViewGroup){
				ResetViewGroup((ViewGroup)o);
			}
		}
		
		// AdapterView rejects setOnClickListener with a runtime exception, so for the ListView and
		// GridView this is always used on, the try lets the remaining listener clears still run.
		try { viewgroup.setOnClickListener(null);}catch (Exception e) {}
		try {viewgroup.setOnCreateContextMenuListener(null);} catch (Exception e) {}
		try {viewgroup.setOnFocusChangeListener(null);} catch (Exception e) {}
		try {viewgroup.setOnHierarchyChangeListener(null);} catch (Exception e) {}
		try {viewgroup.setOnHierarchyChangeListener(null);} catch (Exception e) {}
		try {viewgroup.setOnKeyListener(null);} catch (Exception e) {}
		try {viewgroup.setOnLongClickListener(null);} catch (Exception e) {}
		try {viewgroup.setOnTouchListener(null);} catch (Exception e) {}
	}

	/**
	 * Permanent: after this, Register does nothing even when onStart or onResume run again, and
	 * any current registration is removed now.
	 */
	public void UnsetReceivers() {
		unset = true;
		Unregister();
	}

}
