/*
 * Screen that searches for set-top boxes once Wi‑Fi is on, lists them, and lets the user connect,
 * disconnect, rename or add one by IP address. Each request goes to STBRemoteControl, which
 * answers later by broadcast. resultreceiver and errorreceiver, set up in onCreate for seven
 * actions, update the list, a busy dialog's progress, and the retry and Wi‑Fi buttons. onStart
 * launches discovery and onStop cancels it, sharing the id in stbdiscotaskid. connect stores its
 * own id in taskid so that a matching connect result closes the screen.
 */
package pt.belmeria.oitvremote.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class FoundBoxs extends ActivityTemplate {
	
	/**
	 * When true, the list handler logs each box's in-use value.
	 */
	boolean DEBUG = false;
	ListView lv;
	/**
	 * Static, so the last list received is shared by every instance of this activity; each list
	 * broadcast replaces it.
	 */
	static ArrayList<DataBoxInfo> stbs;
	Button retrybutton;
	Button buttonboxdiscoverywifisettings;
	
	
	
	/**
	 * Opens the system Wi‑Fi settings. The button is shown only after a Wi‑Fi check fails and is
	 * hidden again on each onStart.
	 */
	View.OnClickListener buttonboxdiscoverywifisettingslistener = new View.OnClickListener(){
		public void onClick(View v) {
		    Intent intent = new Intent(
		            android.provider.Settings.ACTION_WIFI_SETTINGS);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		}
	};
	
	
	View.OnClickListener retrylistener = new View.OnClickListener(){
		public void onClick(View v) {
			// Same flow as onStart, except that cancelling this busy dialog does not show the
			// retry button again.
			if (STBRemoteCurrentConfiguration.isWifiOn(context)){
		    	// If discovery is already running, no second one is started and the id becomes -1,
		    	// so a later cancel passes -1 instead of an id this activity received.
		    	if (STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_STB_DISCOVERY)){
		    		stbdiscotaskid = -1;
		    	}else{
			    	stbdiscotaskid = STBRemoteControl.STBDiscovery(context,false);
		    	}
		    	
		    	DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
		         	public void onCancel(DialogInterface dialog) {
		         		STBRemoteControl.CancelSTBDiscovery(context,stbdiscotaskid);
		         	}
		        };
		      		
		        ShowBusyDialogWithPercent(getString(R.string.foundboxes_dialogsearchingtitle),getString(R.string.foundboxes_dialogsearchingtext),cancellistener);
			} else {
				
				DialogInterface.OnClickListener clicklistener = null;
				ShowAlertDialogOK(getString(R.string.foundboxes_dialognowifititle),getString(R.string.foundboxes_dialognowifitext),clicklistener );
				
				buttonboxdiscoverywifisettings.setVisibility(View.VISIBLE);
			}
			
		}
	};
	
	
	BroadcastReceiver resultreceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// After a disconnect the list is fetched again, so the in-use marks refresh through
			// the ACTION_RETRIEVE_STB_LIST branch below.
			if (action.equals(STBRemoteControl.ACTION_DISCONNECT_STB)){
				STBRemoteControl.RetrieveSTBList(context);
			}
			else if (action.equals(STBRemoteControl.ACTION_STB_DISCOVERY)){
				// A discovery broadcast carries either a progress value or the final list.
				// Progress below 0, including the -1 default, is ignored.
				if (intent.hasExtra(STBRemoteControl.EXTRA_PROGRESS)){
					int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS,-1);
					if (progress > -1){
						SetBusyDialogProgress(progress);
					}
				}else if (intent.hasExtra(action)){
					stbs = intent.getParcelableArrayListExtra(action);
					
					BoxAdapter adapter = new BoxAdapter(context, stbs);	
					lv.setAdapter(adapter);
					
					HideBusyDialog();
					
					// An empty result shows the retry button and a toast; one or more boxes hides
					// the button.
					if (stbs.size() == 0){
						retrybutton.setVisibility(View.VISIBLE);
						ShowToast(getString(R.string.foundboxes_toast_nostb),10000);
					}else{
						retrybutton.setVisibility(View.GONE);
					}
				}
			}
			
			// Same list handling as a finished discovery, with the list again keyed by the action
			// name.
			if (action.equals(STBRemoteControl.ACTION_RETRIEVE_STB_LIST)){
				
				stbs = intent.getParcelableArrayListExtra(action);
					
				BoxAdapter adapter = new BoxAdapter(context, stbs);	
				lv.setAdapter(adapter);
				
				if (DEBUG){
						for (DataBoxInfo dbi : stbs){
							Log.e("oiremote","in use="+dbi.getInUse());
						}
				}
				
				HideBusyDialog();
				
				if (stbs.size() == 0){
					retrybutton.setVisibility(View.VISIBLE);
					ShowToast(getString(R.string.foundboxes_toast_nostb),10000);
				}else{
					retrybutton.setVisibility(View.GONE);
				}
				
			}else if (action.equals(STBRemoteControl.ACTION_CONNECT_STB)){
				
				// The busy dialog closes and the activity finishes when the result's id equals the
				// taskid stored by connect(), or when taskid is -200, which is also the value read
				// when the broadcast has no task id.
				int resulttaskid = intent.getIntExtra(STBRemoteControl.EXTRA_TASKID,-200);
				if ((taskid == resulttaskid) || (taskid == -200)){
					HideBusyDialog();	
					
					STBConnectionCurrentConfiguration.getSTBState();
										
					finish();
					
				}
			}else if (action.equals(STBRemoteControl.ACTION_CHANGE_STB_NAME)){
				// A rename, or a manual add on the next line, is followed by a fresh discovery so
				// the list shows the change.
				stbdiscotaskid = STBRemoteControl.STBDiscovery(context,false);
			}else if (action.equals(STBRemoteControl.ACTION_ADD_STB_MANUALLY)){
				stbdiscotaskid = STBRemoteControl.STBDiscovery(context,false);
			}
		}
		
	};
	
	/**
	 * With Wi‑Fi on, the alert text depends on which action failed. With Wi‑Fi off, any failure
	 * closes the busy dialog and shows the no-Wi‑Fi alert instead.
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (STBRemoteCurrentConfiguration.isWifiOn(context)){
				if (action.equals(STBRemoteControl.ACTION_CONNECT_STB)){
					ShowAlertDialogOK(R.string.foundboxes_dialog_connecting_error_title,R.string.foundboxes_dialog_connecting_error_text,null);
				} else if (action.equals(STBRemoteControl.ACTION_ADD_STB_MANUALLY)){
					ShowAlertDialogOK(R.string.foundboxes_dialog_connecting_manually_error_title,R.string.foundboxes_dialog_connecting_manually_error_text,null);
				} else {
					ShowAlertDialogOK(R.string.foundboxes_dialog_connecting_unknown_error_title,R.string.foundboxes_dialog_connecting_unknown_error_text,null);
				}
				
			} else {
				HideBusyDialog();
				TemplateUtil.NoWifiAlert(FoundBoxs.this,null );	
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.boxdiscovery);

		
		lv = (ListView)findViewById(R.id.boxdiscoverylv);
		lv.setTextFilterEnabled(true);
			
		lv.setOnItemClickListener(itemclicklistener);
		lv.setOnItemLongClickListener(longitemclicklistener);
		// A transparent cache colour hint keeps the list background from turning solid while
		// scrolling.
		lv.setCacheColorHint(0x00000000);
		
		retrybutton = (Button)findViewById(R.id.buttonboxdiscoveryretry);
		retrybutton.setOnClickListener(retrylistener);

		buttonboxdiscoverywifisettings = (Button)findViewById(R.id.buttonboxdiscoverywifisettings);
		buttonboxdiscoverywifisettings.setOnClickListener(buttonboxdiscoverywifisettingslistener);
		
		

		// Every action this screen reacts to; the list is passed with both receivers to
		// SetReceivers.
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_CONNECT_STB);
		actions.add(STBRemoteControl.ACTION_STB_STATE);
		actions.add(STBRemoteControl.ACTION_STB_DISCOVERY);
		actions.add(STBRemoteControl.ACTION_CHANGE_STB_NAME);
		actions.add(STBRemoteControl.ACTION_ADD_STB_MANUALLY);
		actions.add(STBRemoteControl.ACTION_RETRIEVE_STB_LIST);
		actions.add(STBRemoteControl.ACTION_DISCONNECT_STB);
		
		
		SetReceivers(actions,resultreceiver,errorreceiver);
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The Wi‑Fi settings button starts hidden on each start and reappears only if Wi‑Fi is
		// off.
		buttonboxdiscoverywifisettings.setVisibility(View.GONE);
		
		// Discovery starts on each onStart and is cancelled in onStop, so coming back to the
		// screen searches again unless a discovery is already in progress.
		if (STBRemoteCurrentConfiguration.isWifiOn(context)){
	    	if (STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_STB_DISCOVERY)){
	    		stbdiscotaskid = -1;
	    	}else{
	    		stbdiscotaskid = STBRemoteControl.STBDiscovery(context,false);
	    	}
	    	
	    	DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
	         	public void onCancel(DialogInterface dialog) {
	         		// Cancelling the search brings back the retry button so the user can start
	         		// another search.
	         		retrybutton.setVisibility(View.VISIBLE);
	         		STBRemoteControl.CancelSTBDiscovery(context,stbdiscotaskid);
	         		
	         	}
	        };
	      		
	        ShowBusyDialogWithPercent(getString(R.string.foundboxes_dialogsearchingtitle),getString(R.string.foundboxes_dialogsearchingtext),cancellistener);
		} else {
			
			DialogInterface.OnClickListener clicklistener = null;
			ShowAlertDialogOK(getString(R.string.foundboxes_dialognowifititle),getString(R.string.foundboxes_dialognowifitext),clicklistener );
			buttonboxdiscoverywifisettings.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * stbdiscotaskid holds the id of the discovery this activity started, or -1 if it joined one
	 * already running. The cancel listeners and onStop read it.
	 */
	int stbdiscotaskid;
	int stblisttaskid;
	

	AdapterView.OnItemLongClickListener longitemclicklistener = new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			LayoutInflater factory = LayoutInflater.from(reference);
			final View textEntryView = factory.inflate(R.layout.inputboxname, null);
			final EditText input1 = (EditText) textEntryView.findViewById(R.id.entry);
			
			// The item is read through the list's own adapter, which resultreceiver sets to a
			// BoxAdapter, so it is cast to DataBoxInfo.
			Adapter potentiallynotboxinfo = (Adapter)parent.getAdapter();
			final DataBoxInfo dbi = (DataBoxInfo)potentiallynotboxinfo.getItem(position);
			DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					// An empty name is ignored. A non-empty one is sent with the chosen box, and
					// when an ACTION_CHANGE_STB_NAME result arrives, the receiver reruns
					// discovery.
					String newname = input1.getText().toString();
					if ((newname != null) && (!newname.equals(""))){
						STBRemoteControl.ChangeSTBName(context,dbi,newname);
					}
				}
			};

			
			
			ShowAlertDialogYesNoWithCustomizedView(R.string.foundboxes_dialog_editstbtitle,R.string.foundboxes_dialog_editstbtext,R.string.foundboxes_dialog_editstbyes,YesClickListener,R.string.foundboxes_dialog_editstbno,null,textEntryView);
			
			
			// Returning true consumes the long press, so no ordinary item click follows it.
			return true;
		}
		
	};
	
	
	AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
			DataBoxInfo dbi = (DataBoxInfo)lv.getAdapter().getItem(position);
			
			// A box not in use (0) is connected. Tapping one in use disconnects instead, which
			// then refreshes the list through the disconnect branch of resultreceiver.
			if (dbi.getInUse() == 0){
				connect(dbi);
			}else{
				disconnect();
			}			
		}
	};
	
	@Override
	public void onStop() {
		super.onStop();
		HideBusyDialog();
		// Cancels using the stored id, which is -1 when this activity joined a discovery that was
		// already running.
		STBRemoteControl.CancelSTBDiscovery(context,stbdiscotaskid);
	}
	
	int taskid = 0;
	
	void connect(DataBoxInfo dbi){
		// Any pending connect is cancelled first, so only the new request's id is kept in taskid
		// for the result check.
		STBRemoteControl.CancelConnectSTB(context);
		taskid = STBRemoteControl.ConnectSTB(context,dbi);
		DialogInterface.OnCancelListener a = new DialogInterface.OnCancelListener() {
         	public void onCancel(DialogInterface dialog) {
         		STBRemoteControl.CancelConnectSTB(context);
         	}
        };
        ShowBusyDialog(R.string.foundboxes_dialog_connecting_title,R.string.foundboxes_dialog_connecting_text,a);
	}
	
	void disconnect(){
		STBRemoteControl.DisconnectSTB(FoundBoxs.this,true);
	}
	
	
	/**
	 * Item ids given to menu.add and compared in onOptionsItemSelected.
	 */
	int MENU_REFRESH = 2;
	int MENU_REFRESHLOCAL = 3;
	int MENU_MANUALIP = 4;
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
	
		menu.add(0, MENU_REFRESH, 1, R.string.foundboxes_dialog_menu_refresh).setIcon(android.R.drawable.ic_menu_revert);
		menu.add(0, MENU_MANUALIP, 2, R.string.foundboxes_dialog_menu_add).setIcon(android.R.drawable.ic_menu_add);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
	    int menuid = item.getItemId();
	    
	    if (menuid == MENU_REFRESH){
	    	
	    	if (STBRemoteCurrentConfiguration.isWifiOn(context)){
				// Unlike onStart and retry, the refresh passes true to STBDiscovery. Its id is
				// kept only for this dialog's cancel listener, not in stbdiscotaskid, so onStop
				// does not cancel this search.
				final int taskid = STBRemoteControl.STBDiscovery(context,true);
		    	DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
		         	public void onCancel(DialogInterface dialog) {
		         		STBRemoteControl.CancelSTBDiscovery(context,taskid);
		         	}
		        };
		        ShowBusyDialogWithPercent(R.string.foundboxes_dialogsearchingtitle,R.string.foundboxes_dialogsearchingtext,cancellistener);
			}
			else{
				TemplateUtil.NoWifiAlert(this,null );	
			}	
	    } else if (menuid == MENU_MANUALIP) {
	    	if (STBRemoteCurrentConfiguration.isWifiOn(context)){
		    	// The dialog checks the typed IP and hands it to the listener below.
		    	DialogAddNewSTB dialog = new DialogAddNewSTB(context);
				dialog.setOwnerActivity(this);
				dialog.setonAddNewSTBListener(listener);
				dialog.show();
			}
			else{
				TemplateUtil.NoWifiAlert(this,null );	
			}	

	    }

	    else return false; 

	    return true; 

	} 
	
	
	
	/**
	 * Receives the validated, space-stripped address from DialogAddNewSTB, starts adding that box
	 * and shows a cancellable busy dialog. On success, the ACTION_ADD_STB_MANUALLY result reruns
	 * discovery.
	 */
	DialogAddNewSTB.AddNewSTB listener = new DialogAddNewSTB.AddNewSTB(){

		public void onAddNewSTB(String ip) {
			final int taskid = STBRemoteControl.AddSTBManually(context,ip);
			DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
		         	public void onCancel(DialogInterface dialog) {
		         	    STBRemoteControl.CancelAddSTBManually(context,taskid);
		         	}};
		        ShowBusyDialog(R.string.foundboxes_dialogaddtitle,R.string.foundboxes_dialogaddtext,cancellistener);
		}
		
	};
	
}
