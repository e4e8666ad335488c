/*
 * Lists every channel so the user can mark or unmark favourites. onStart either reads the stored
 * channel list behind a busy dialog or, when none exists and the network is up, first populates it
 * with a progress dialog. In that case resultreceiver starts the read once a populate broadcast
 * arrives without a progress value. Without network it shows an alert that finishes the screen. A
 * tap on a row flips the channel's flag, sends it with SetFavorite and updates that row's checkbox
 * through the adapter. The receivers also toast a logout and turn failures into dialogs, and the
 * options menu leads to the remote or to settings.
 */
package pt.belmeria.oitvremote.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.discovery.FoundBoxs;
import pt.belmeria.oitvremote.epg.EPGList;
import pt.belmeria.oitvremote.epg.RecordingsSchedule;
import pt.belmeria.oitvremote.interactive.MeoInteractivoBuffer;
import pt.belmeria.oitvremote.presentation.Definitions;
import pt.belmeria.oitvremote.presentation.LoginUserSelecter;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;

public class AddFavorites extends ActivityTemplate {
	boolean DEBUG = false;

	/**
	 * These ids are offsets from Menu.FIRST; onOptionsItemSelected tells items apart only by id,
	 * so each must be distinct.
	 */
	private static final int MENU_REMOTE = Menu.FIRST+6;
	private static final int MENU_CONFIGURE = Menu.FIRST + 2;
	private static final int MENU_MEOFRONT = Menu.FIRST + 1;
	private static final int MENU_GUIDE = Menu.FIRST + 4;
	private static final int MENU_RECORDINGS = Menu.FIRST + 10;
	private static final int MENU_SEARCH = Menu.FIRST + 5;
	private static final int MENU_FAVS = Menu.FIRST + 7;
	private static final int MENU_HELP = Menu.FIRST + 9;
	private static final int MENU_LOGIN = Menu.FIRST + 8;
	private static final int MENU_KEYBOARD = Menu.FIRST + 11;
	
	boolean populateerror = false;

	/**
	 * Holds the "origin" extra of the launching intent, or null when the intent has none.
	 */
	String origin;

	ListView lv;
	AddFavoritesAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.addfavorites);
		
		origin = getIntent().getStringExtra("origin");

		lv = (ListView) findViewById(R.id.newfavoriteslist);
		lv.setOnItemClickListener(channellistener);
		// A cache color hint of 0 lets the list be drawn over a transparent background while
		// scrolling.
		lv.setCacheColorHint(0);

		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_RETRIEVECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_POPULATECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_USER_LOGOUT);
		// Registers the retrieve, populate and logout actions, so both receivers below handle
		// these three.
		SetReceivers(actions, resultreceiver, errorreceiver);

		if (DEBUG) {
			Log.e("oiremote", "to favs");
		}
	}

	/**
	 * Id of the populate task; it is 0 until PopulateChannelList runs, and both the cancel
	 * listener and onStop cancel with it.
	 */
	int populatetaskid;

	@Override
	public void onStart() {
		super.onStart();
		// An existing list is read directly; otherwise it is built first and then read from
		// resultreceiver.
		if (STBRemoteCurrentConfiguration.isChannelsListAvailable(this)) {
			ShowBusyDialog(R.string.addfavorites_reading_channelstitle,
					R.string.addfavorites_reading_channelstext);
			STBRemoteControl.RetrieveChannelList(context,
					ChannelsManager.SearchType.all,
					ChannelsManager.SortMethod.unsorted);
		} else {
			if (STBRemoteCurrentConfiguration.isNetworkOn(context)) {
				populatetaskid = STBRemoteControl.PopulateChannelList(context);
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the populate task and shows the
						// required-action alert, whose button finishes the screen.
						STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);
						DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								finish();
							}
						};
						TemplateUtil.ShowRequiredActionAlert(context, reference, clicklistener);							
					}
				};
				TemplateUtil.ShowRequiredActionBusyDialog(context, reference, cancel, TemplateUtil.InformationType.channels);
			} else {
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,	int which) {
						finish();
					}
				};
				TemplateUtil.NoNetworkAlert(reference, clicklistener);

			}
		}
	}

	AdapterView.OnItemClickListener channellistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The Channel comes from the adapter's own list, so toggling isfavorite in place also
			// changes what getView shows when the row is redrawn.
			Channel channel = (Channel) ((Adapter) parent.getAdapter()).getItem(position);
			channel.isfavorite = !channel.isfavorite;
			// The new state is sent keyed by acronym, and setchecked updates the visible checkbox
			// without rebuilding the list.
			STBRemoteControl.SetFavorite(context, channel.acronym, channel.isfavorite);
			adapter.setchecked(channel.acronym, channel.isfavorite);
		}
	};

	BroadcastReceiver resultreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST)) {
				// A missing progress extra yields -1, which marks the end of populating; e.g.
				// progress 40 only moves the bar, while a broadcast without the extra hides
				// nothing and starts the channel read instead.
				int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
				if (progress == -1) {					
					ShowBusyDialog(R.string.addfavorites_reading_channelstitle, R.string.addfavorites_reading_channelstext);
					STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);
				} else {
					SetBusyDialogProgress(progress);
				}
			} else if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST)) {	
				// The list is read using the action name as the extra key.
				ArrayList<Channel> channels = intent.getParcelableArrayListExtra(STBRemoteControl.ACTION_RETRIEVECHANNELLIST);

				// The alert branch needs both an empty list and populateerror set; in every other
				// case the list is shown, even when empty.
				if (channels.size() == 0 && populateerror){
					ShowAlertDialogOK("Erro", "Ocorreu um erro ao atualizar a aplicaï¿½ï¿½o, pelo que nï¿½o ï¿½ possï¿½vel neste momento aceder ï¿½ lista de canais.", null);
				} else {
					// Each successful read builds a new adapter, replacing the one used by the
					// click listener.
					adapter = new AddFavoritesAdapter(context, channels);
					lv.setAdapter(adapter);
					HideBusyDialog();
				}
			} else if (action.equals(STBRemoteControl.ACTION_USER_LOGOUT)) {
				// A logout only shows a toast; the list stays as it is.
				ShowToast(R.string.addfavorites_logoutsuccessful, 10000);

			}
		}
	};

	BroadcastReceiver errorreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stays null for any action but populate, so ShowAutomaticError then gets no click
			// listener.
			DialogInterface.OnClickListener listener = null;
			
			if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST)) {				
				listener = new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				
			} else if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST)) {
				// For a retrieve failure this alert is shown, and execution still reaches
				// ShowAutomaticError below, which runs for every error action.
				HideBusyDialog();
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}};
				ShowAlertDialogOK("Aviso", "Ocorreu um erro com a lista de canais.", clicklistener);
				

			}
			TemplateUtil.ShowAutomaticError(context, reference, listener);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Cancels with populatetaskid, which is still 0 when no populate task was started.
		STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The pre-increment gives the two items order 1 and 2.
		int i = 0;
		menu.add(0, MENU_REMOTE, ++i, R.string.menu_default_remote).setIcon(android.R.drawable.ic_dialog_dialer);
		menu.add(0, MENU_HELP, ++i, R.string.menu_default_config).setIcon(R.drawable.menu_icon_definicoes);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		
		// Defaults to handled; MENU_KEYBOARD and unknown ids return false so the framework goes on
		// processing the selection.
		boolean handled = true; 
		int menuid = item.getItemId();
		if (menuid == MENU_REMOTE) {
			finish();
		} else if (menuid == MENU_CONFIGURE) {
			Intent intent = new Intent(this, FoundBoxs.class);
			startActivity(intent);
			finish();
		} else if (menuid == MENU_GUIDE) {
			Intent intent = new Intent(this, EPGList.class);
			startActivity(intent);
			finish();			
		} else if (menuid == MENU_RECORDINGS) {
			Intent intent = new Intent(this, RecordingsSchedule.class);
			startActivity(intent);
			finish();			
		}else if (menuid == MENU_FAVS) {
			Intent intent = new Intent(this, Favorites.class);
			startActivity(intent);
			finish();			
		} else if (menuid == MENU_MEOFRONT) {
			Intent intent = new Intent(this, MeoInteractivoBuffer.class);
			startActivity(intent);
			finish();			
		} else if (menuid == MENU_KEYBOARD) {			
			handled = false;
		} else if (menuid == MENU_LOGIN) {
			// The login dialog opens over this screen; unlike the navigation branches, this branch
			// does not finish the activity.
			LoginUserSelecter logindialog = new LoginUserSelecter(context, this, false);
			logindialog.show();
		} else if (menuid == MENU_HELP) {
			Intent intent = new Intent(this, Definitions.class);
			startActivity(intent);
			finish();		
		} else {
			handled = false;				
		}
		return handled;
	}
}
