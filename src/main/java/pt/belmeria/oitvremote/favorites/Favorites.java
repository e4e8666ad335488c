/*
 * Shows the set-top box's favorite channels in a list: a tap sends the channel to the box, and a
 * long press asks to remove it. onCreate wires the list, the add button and result and error
 * receivers for three actions, while onStart shows a busy dialog and requests the favorites list.
 * The list result builds a FavoritesAdapter and closes the dialog. A successful favorite change
 * requests the list again, so the screen refreshes after each removal.
 */
package pt.belmeria.oitvremote.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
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
import pt.belmeria.stbremote.datamodel.Channel;

public class Favorites extends ActivityTemplate {

	private final static int MENU_MEOFRONT = 2;

	private final static int MENU_CONFIGURE = 3;

	private final static int MENU_GUIDE = 5;

	@SuppressWarnings("unused")
	private final static int MENU_SEARCH = 6;

	private final static int MENU_REMOTECONTROL = 7;

	private final static int MENU_FAVORITES = 8;

	private final static int MENU_LOGIN = 9;

	private static final int MENU_DEFINITIONS = 10;

	private final static int MENU_RECORDINGS = 11;

	private final static int MENU_KEYBOARD = 12;


	String origin;
	/**
	 * Its adapter is replaced by a new one each time a channel list result arrives.
	 */
	ListView lv;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent it = getIntent();
		origin = it.getStringExtra("origin");

		this.setContentView(R.layout.favorites);


		// fill list .....
		lv = (ListView) findViewById(R.id.favoriteslist);
		lv.setOnItemClickListener( listener );
		lv.setOnItemLongClickListener(longlistener);
		// A cache color hint of 0 turns off the solid scrolling background, so the layout's own
		// background shows through while the list scrolls.
		lv.setCacheColorHint(0);

		Button addbutton = (Button) findViewById(R.id.buttonaddfavorite);
		addbutton.setOnClickListener( addfavorite );


		// Both receivers are registered for only these three actions, so each branch below covers
		// one of them.
		ArrayList<String> actions = new ArrayList<String>();
		actions.add( STBRemoteControl.ACTION_RETRIEVECHANNELLIST);
		actions.add( STBRemoteControl.ACTION_SET_FAVORITE );
		actions.add( STBRemoteControl.ACTION_USER_LOGOUT );
		SetReceivers( actions, resultreceiver, errorreceiver);

	}


	@Override
	public void onStart() {
		super.onStart();
		// The request is made here rather than in onCreate, so the list reloads each time the
		// screen becomes visible again. One example is coming back from AddFavorites. The busy
		// dialog is closed by either receiver.
		ShowBusyDialog(R.string.favorites_reading_channelstitle, R.string.favorites_reading_channelstext, null);
		STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.favorites, ChannelsManager.SortMethod.unsorted);
	}




	BroadcastReceiver resultreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals( STBRemoteControl.ACTION_RETRIEVECHANNELLIST ))
			{
				// The channel list comes back in an extra keyed by the action name itself.
				ArrayList<Channel> channels = intent.getParcelableArrayListExtra( STBRemoteControl.ACTION_RETRIEVECHANNELLIST );
				FavoritesAdapter favadapter = new FavoritesAdapter( context, channels );
				lv.setAdapter(favadapter);
				HideBusyDialog();
			}
			else if (action.equals( STBRemoteControl.ACTION_SET_FAVORITE ))
			{
				// Removing a favorite leaves its busy dialog open. The dialog is only closed when
				// this new list request answers, either with the refreshed list or with an error.
				STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.favorites, ChannelsManager.SortMethod.unsorted);
			}
			else if (action.equals( STBRemoteControl.ACTION_USER_LOGOUT ))
			{
				ShowToast(R.string.favorites_logoutsuccessful, 10000);
			}
		}
	};



	AdapterView.OnItemClickListener listener  = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


			Adapter fa = parent.getAdapter();
			// FavoritesAdapter.getItem returns the Channel at this position, so the cast holds for
			// lists built in resultreceiver.
			Channel c = (Channel) fa.getItem(position);
			STBRemoteControl.SendRoseButton(context, c);
		}
	};





	BroadcastReceiver errorreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals( STBRemoteControl.ACTION_RETRIEVECHANNELLIST ))
			{
				// Without a channel list the screen has nothing to show, so pressing OK closes the
				// activity.
				HideBusyDialog();
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				ShowAlertDialogOK("Aviso", "Ocorreu um erro com a lista de canais.", clicklistener);
			}
			else
			{
				// Failures of the favorite change or logout close the busy dialog and use the
				// shared error display, leaving the screen open.
				HideBusyDialog();
				TemplateUtil.ShowAutomaticError(context, reference, null);
			}
		}
	};

	



	/**
	 * Only two entries are added, in order 1 and 2 as set by cur.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int group = 0;
		int cur = 1;

		{
			MenuItem i = menu.add(group, MENU_REMOTECONTROL, cur++, R.string.menu_default_remote);
			i.setIcon(android.R.drawable.ic_dialog_dialer);
		}

		{
			MenuItem i = menu.add(group, MENU_DEFINITIONS, cur++, R.string.menu_default_config);
			i.setIcon(R.drawable.menu_icon_definicoes);
		}

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int menuid = item.getItemId();

		boolean processed = true;

		if( menuid == MENU_REMOTECONTROL )
		{
			// Closing this screen returns to whatever activity opened it, without starting a new
			// one.
			this.finish();
		}
		else if( menuid == MENU_CONFIGURE)
		{
			Intent i = new Intent(this, FoundBoxs.class);
			this.startActivity(i);   	
			this.finish();
		}
		else if( menuid == MENU_GUIDE)
		{
			Intent i = new Intent(this, EPGList.class);
			this.startActivity(i);
			this.finish();
		}
		else if( menuid == MENU_RECORDINGS )
		{
			Intent i = new Intent(this, RecordingsSchedule.class);
			this.startActivity(i);
			this.finish();
		}
		else if( menuid == MENU_FAVORITES)
		{
			Intent i = new Intent(this, Favorites.class);
			this.startActivity(i);
			this.finish();
		}
		else if( menuid == MENU_MEOFRONT)
		{
			Intent i = new Intent(this, MeoInteractivoBuffer.class);
			this.startActivity(i);   	
			this.finish();				
		}
		else if( menuid == MENU_KEYBOARD)
		{
			// Returning false lets the framework or other handlers process the item.
			processed = false;
		}
		else if( menuid == MENU_LOGIN)
		{
			LoginUserSelecter lus = new LoginUserSelecter(context, this, false);
			lus.show();
		}
		else if( menuid == MENU_DEFINITIONS)
		{
			Intent i = new Intent(this, Definitions.class);
			this.startActivity(i);
			this.finish();
		}
		else
		{
			// Ids not handled here are reported as unprocessed, so the framework can handle them.
			processed = false;
		}

		return processed;
	}



	/**
	 * AddFavorites is started on top without finishing this activity, so onStart reloads the list
	 * when the user comes back.
	 */
	View.OnClickListener addfavorite = new View.OnClickListener()
	{
		public void onClick(View v) {
			Intent i = new Intent(reference, AddFavorites.class);
			startActivity(i);
		}
	};


	AdapterView.OnItemLongClickListener longlistener = new AdapterView.OnItemLongClickListener ()
	{

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {


			Adapter fa = parent.getAdapter();
			// The channel is final because the dialog's click listener uses it after this method
			// has returned.
			final Channel c = (Channel) fa.getItem(position);

			DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ShowBusyDialog(R.string.favorites_removingfavtitle, R.string.favorites_removingfavtext, null);
					// Passing false removes the favorite by acronym. The ACTION_SET_FAVORITE
					// result then triggers the list reload.
					STBRemoteControl.SetFavorite(context, c.acronym, false);
				}
			};

			String confirmtitle = getString(R.string.favorites_removefavtitle);
			// The REPLACE token in the confirmation text is replaced by the channel's name, so the
			// question names the channel.
			String confirmtext = getString(R.string.favorites_removefavtext).replace("REPLACE", c.name);
			String confirmyes = getString(R.string.favorites_removefavyes);
			String confirmno = getString(R.string.favorites_removefavno);
			// DIALOG DE PERGUNTA A ELIMINAR O FAVORITO
			ShowAlertDialogYesNo(confirmtitle, confirmtext, confirmyes, YesClickListener, confirmno, null);

			// Returning true consumes the long press, so the tap listener does not also send the
			// channel.
			return true;
		}	
	};

}
