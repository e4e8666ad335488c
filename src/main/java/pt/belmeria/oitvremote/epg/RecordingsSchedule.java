/*
 * Activity that lists the recordings scheduled on the set-top box and lets the user open a
 * recording's details, unschedule it or share it on Facebook or Twitter. onCreate registers
 * resultreceiver and errorreceiver for four STBRemoteControl actions and restores any saved event
 * list. onStart then checks network, channel list and login in that order before calling download
 * or fill. The retrieve task's broadcast lands in resultreceiver, which stores the list in events
 * and rebuilds the ListView through fill. Item clicks open DialogProgramDetails2 and remember the
 * clicked event and channel for sociallistener, and onStop cancels all four task ids kept in
 * fields.
 */
package pt.belmeria.oitvremote.epg;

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
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.favorites.Favorites;
import pt.belmeria.oitvremote.interactive.MeoInteractivoBuffer;
import pt.belmeria.oitvremote.presentation.Definitions;
import pt.belmeria.oitvremote.presentation.LoginUserSelecter;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.rms.DataTvEvent;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.social.SocialPost;

public class RecordingsSchedule extends ActivityTemplate {
	boolean DEBUG=false;
	/**
	 * Task ids returned by STBRemoteControl, kept so that onStop and the cancel listeners can stop
	 * the matching task.
	 */
	int taskid_retrieverecordings;
	int taskid_userlogin;
	int taskid_deleterecording;
	int taskidpopulate;
	/**
	 * Null until a retrieve result arrives or saved state is restored; null makes onStart
	 * download, while a non-null list is only redrawn.
	 */
	ArrayList<DataTvEvent> events;
	/**
	 * The open details dialog, kept so that an unschedule result or a social-network choice can
	 * dismiss it.
	 */
	DialogProgramDetails2 dialogprogramdetails;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.records_scheduled);
        ArrayList<String> actions = new ArrayList<String>();
        actions.add(STBRemoteControl.ACTION_RETRIEVERECORDINGCONTENT);
        actions.add(STBRemoteControl.ACTION_USER_LOGOUT);
        actions.add(STBRemoteControl.ACTION_UNSCHEDULE_RECORDING);
        actions.add(STBRemoteControl.ACTION_POPULATECHANNELLIST);
        SetReceivers(actions, resultreceiver, errorreceiver);
        if (savedInstanceState!=null)
        {
        	// Restoring the list means a recreated activity only calls fill in onStart instead of
        	// downloading again.
        	events=savedInstanceState.getParcelableArrayList("events");
        }
    }
    
@Override
public void onStart() {
	super.onStart();
	// Without network, the alert's button finishes the activity.
	if (STBRemoteCurrentConfiguration.isNetworkOn(context))
	{
		if (!STBRemoteCurrentConfiguration.isChannelsListAvailable(context))
        {
        	// The channel list is fetched first because the adapter and the click handler resolve
        	// channels by name and by id; the flow resumes in resultreceiver when this task
        	// reports progress -1.
        	taskidpopulate=STBRemoteControl.PopulateChannelList(context);
        	DialogInterface.OnCancelListener cancellistener=new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the busy dialog stops the channel task and shows an alert whose
					// button finishes the activity, so the list is never shown without channels.
					STBRemoteControl.CancelPopulateChannelList(context,taskidpopulate);
					DialogInterface.OnClickListener clicklistener=new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
			            	finish();
						}
					};
					TemplateUtil.ShowRequiredActionAlert(context,RecordingsSchedule.this.reference,clicklistener);
				}
			};
			TemplateUtil.ShowRequiredActionBusyDialog(context, reference, cancellistener, TemplateUtil.InformationType.channels);
        }
		
		else
		{
			if (STBRemoteCurrentConfiguration.isUserLoggedIn(context))
			{
				if (events==null)
		        {
		        	download();
		        }
		        else
		        {
		        	fill();
		        }
			}
			else
			{
				// Skips opening a second login dialog while a login is already running.
				if (!STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_USER_LOGIN))
				{
					LoginUserSelecter dialog=new LoginUserSelecter(context,this,true);
					dialog.setOnLoginResultListener(loginlistener);
					dialog.setOnDismissListener(dismisslistener);
					dialog.show();
				}
			}
			
		}
	}
	else
	{
		DialogInterface.OnClickListener clicklistener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		TemplateUtil.NoNetworkAlert(this, clicklistener);
	}
}
/**
 * A successful login starts the download; a failed login closes the activity.
 */
LoginUserSelecter.LoginResult loginlistener=new LoginUserSelecter.LoginResult() {
	
	@Override
	public void onLoginResult(boolean userhasloggedin) {
		if (userhasloggedin)
		{
			download();
		}
		else
		{
			finish();
		}
	}
};

/**
 * Dismissing the login dialog without a logged-in user finishes the activity.
 */
DialogInterface.OnDismissListener dismisslistener=new DialogInterface.OnDismissListener() {
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!STBRemoteCurrentConfiguration.isUserLoggedIn(context))
		{
			finish();
		}
	}
};

@Override
public void onStop() {
	super.onStop();
	// Every pending task is cancelled when the activity stops; if the retrieve task is cancelled
	// before any result arrives, events stays null and the next onStart downloads again.
	STBRemoteControl.CancelRetrieveRecordingContent(context,taskid_retrieverecordings);
	STBRemoteControl.CancelUserLogin(context, taskid_userlogin);
	STBRemoteControl.CancelUnscheduleRecording(context, taskid_deleterecording);
	STBRemoteControl.CancelPopulateChannelList(context, taskidpopulate);
}

@Override
public void onSaveInstanceState(Bundle outState) {
	
	super.onSaveInstanceState(outState);
	if (events!=null)
	{
		// Only a non-null list is saved, so a restored activity with nothing saved still
		// downloads.
		outState.putParcelableArrayList("events", events);
	}
}

BroadcastReceiver resultreceiver=new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if (action.equalsIgnoreCase(STBRemoteControl.ACTION_RETRIEVERECORDINGCONTENT))
		{
			// The list arrives under the action name as extra key. fill turns null into an empty
			// list, and only an empty non-null list triggers the toast.
			events=intent.getParcelableArrayListExtra(action);
			fill();
			HideBusyDialog();
			if (events!=null)
			{
				if (events.size()==0)
				{
					ShowToast("N\u00ef\u00bf\u00bdo existem grava\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdes agendadas.", 10000);
				}
			}
		}
		else if (action.equalsIgnoreCase(STBRemoteControl.ACTION_USER_LOGIN))
		{
			download();
		}
		else if (action.equalsIgnoreCase(STBRemoteControl.ACTION_UNSCHEDULE_RECORDING))
		{
			// After a successful unschedule the details dialog is closed and the list downloaded
			// again, so the removed recording disappears.
			if (dialogprogramdetails!=null)
			{
				dialogprogramdetails.dismiss();
				dialogprogramdetails=null;
			}
			ShowToast(R.string.recordingsschedule_unscheduled, 10000);
			download();
		}
		else if (action.equals(STBRemoteControl.ACTION_USER_LOGOUT))
		{
			ShowToast(R.string.recordingsschedule_logoutsuccessful, 10000);
			finish();
		}
		else if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST))
		{
			// Progress 1 to 100 updates the busy dialog. -1, which is also the default when the
			// extra is missing, means the channel task has ended, and the login-or-download flow
			// from onStart resumes here. Other values, such as 0, are ignored.
			int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS,-1);
			Log.e("oiremote","progress="+progress);
			if (progress>0&&progress<=100)
			{
				SetBusyDialogProgress(progress);
			}
			else if(progress==-1)
			{
				HideBusyDialog();
				if (STBRemoteCurrentConfiguration.isUserLoggedIn(context))
		        {
		        	if (events==null)
		        	{
		        		download();
		        	}
		        	else
		        	{
		        		fill();
		        	}
		        }
				else if (!STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_USER_LOGIN))
				{
					LoginUserSelecter dialog=new LoginUserSelecter(RecordingsSchedule.this.context,RecordingsSchedule.this,true);
					dialog.setOnLoginResultListener(loginlistener);
					dialog.setOnDismissListener(dismisslistener);
					dialog.show();
				}
			}
		}
	}
	
};

/**
 * Set on item click and read later by sociallistener, so a post describes the recording whose
 * dialog was open.
 */
DataTvEvent eventtobedeleted;
Channel currentchannel;
AdapterView.OnItemClickListener itemlistener=new AdapterView.OnItemClickListener() {
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Adapter adapter=(Adapter)parent.getAdapter();
		// The item comes from the adapter, i.e. from the list given to RecordingsAdapter in fill.
		eventtobedeleted=(DataTvEvent)adapter.getItem(position);
		// Any failure in the channel lookup, in parsing or in building the dialog is only printed,
		// and no dialog appears.
		try {
			RMSEPGItem epgitem = new RMSEPGItem(eventtobedeleted);
			Channel channel=ChannelsManager.RetrieveChannelFromChannelId(context,eventtobedeleted.channelId);
			currentchannel=channel;
			if (DEBUG)
			{
				Log.e("oiremote","start="+epgitem.starttime+" end="+epgitem.endtime+" duration="+epgitem.duration);
			}
			// The start time is sliced with the same yyyyMMddHHmm layout as in RecordingsAdapter;
			// month stays 1-based here.
			int year=Integer.parseInt(epgitem.starttime.substring(0, 4));
	        int month=Integer.parseInt(epgitem.starttime.substring(4, 6));
	        int day=Integer.parseInt(epgitem.starttime.substring(6, 8));
	        int hour=Integer.parseInt(epgitem.starttime.substring(8, 10));
	        int min=Integer.parseInt(epgitem.starttime.substring(10, 12));
	        
			 dialogprogramdetails= new DialogProgramDetails2(context, RecordingsSchedule.this, channel, epgitem, year, month, day, hour, min, false);
			DialogProgramDetails2.ErrorOccured errorOccuredlistener=new DialogProgramDetails2.ErrorOccured() {
				
				@Override
				public void onErrorOcurred(Intent intent) {
					TemplateUtil.ShowAutomaticError(context,RecordingsSchedule.this.reference,null);	
				}
			};
			dialogprogramdetails.setErrorOccured(errorOccuredlistener);
			dialogprogramdetails.setSocialNetworkListener(sociallistener);
			dialogprogramdetails.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
};
DialogProgramDetails2.SocialNetworkListener sociallistener=new DialogProgramDetails2.SocialNetworkListener() {
	
	@Override
	public void onSocialNetwork(DialogProgramDetails2.SocialNetwork socialnetwork) {

		// Rebuilds the EPG item from the remembered event and runs transformtime on it before the
		// post is filled in.
		RMSEPGItem epgitem=new RMSEPGItem(eventtobedeleted);
            epgitem.transformtime();
			SocialPost socialpost = new SocialPost();
	        socialpost.channel=currentchannel;
	        socialpost.epgitem=epgitem;
	        socialpost.setDefaults(context);
	        // The dialog is closed before either social activity starts; a network other than
	        // facebook or twitter only closes it.
	        dialogprogramdetails.dismiss();
	        dialogprogramdetails=null;
	        if (socialnetwork==DialogProgramDetails2.SocialNetwork.facebook)
	        {
	        	Intent intent=new Intent(RecordingsSchedule.this,PostCurrentProgramOnFacebook.class);
				intent.putExtra("EXTRA_POST", socialpost);
				startActivity(intent);
	        }
	        else if (socialnetwork==DialogProgramDetails2.SocialNetwork.twitter)
	        {
	        	Intent intent=new Intent(RecordingsSchedule.this,TwitterActivity3.class);
				intent.putExtra(TwitterActivity3.EXTRA_POST, socialpost);
				startActivity(intent);
	        }
		
		
	}
};
/**
 * Any error broadcast for the registered actions shows the automatic error, whose button finishes
 * the activity.
 */
BroadcastReceiver errorreceiver=new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		TemplateUtil.ShowAutomaticError(context, reference,listener);
	}
};
/**
 * Builds a new adapter on every call instead of updating the old one; a null list becomes an empty
 * adapter, so the ListView still gets its adapter and click listener. A cache color hint of 0
 * makes the list background transparent while scrolling.
 */
void fill()
{
	if (events!=null)
	{
		ListView lv=(ListView)findViewById(R.id.lv_epg);
        RecordingsAdapter adapter=new RecordingsAdapter(context,events);
        lv.setAdapter(adapter);
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(itemlistener);
	}
	else
	{
		ListView lv=(ListView)findViewById(R.id.lv_epg);
        RecordingsAdapter adapter=new RecordingsAdapter(context,new ArrayList<DataTvEvent>());
        lv.setAdapter(adapter);
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(itemlistener);
	}
}
void download()
{
	// The returned id is kept for onStop and for this busy dialog's cancel listener, and
	// cancelling the dialog also finishes the activity.
	taskid_retrieverecordings=STBRemoteControl.RetrieveRecordingContent(context);
	 DialogInterface.OnCancelListener listener=new DialogInterface.OnCancelListener() {
		 @Override
		public void onCancel(DialogInterface dialog) {
			 STBRemoteControl.CancelRetrieveRecordingContent(context,taskid_retrieverecordings);
			 finish();		
		}
	};
	ShowBusyDialogCreateOrUpdate(R.string.recordingsschedule_downloadingtitle,R.string.recordingsschedule_downloadingtext,listener);
}



private static final int MENU_REMOTE = Menu.FIRST+6;
private static final int MENU_GUIDE = Menu.FIRST+4;
private static final int MENU_CONFIGURE = Menu.FIRST+2;
private static final int MENU_MEOFRONT = Menu.FIRST+1;
private static final int MENU_RECORDINGS=Menu.FIRST+10;
private static final int MENU_SEARCH = Menu.FIRST+5;
private static final int MENU_FAVS=Menu.FIRST+7;
private static final int MENU_HELP=Menu.FIRST+9;
private static final int MENU_LOGIN=Menu.FIRST+8;
private static final int MENU_KEYBOARD=Menu.FIRST+11;
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	menu.add(Menu.NONE, MENU_REMOTE, 1, R.string.menu_default_remote)
	.setIcon(android.R.drawable.ic_dialog_dialer);
	// The settings entry uses the MENU_HELP id, which opens Definitions.
	menu.add(Menu.NONE, MENU_HELP, 2, R.string.menu_default_config)
	.setIcon(R.drawable.menu_icon_definicoes);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Most branches start another screen and then finish this one; MENU_REMOTE only finishes,
	// MENU_LOGIN opens a login dialog without leaving, and unknown ids return false.
	int menuid=item.getItemId();
	boolean result=true;
	if (menuid==MENU_REMOTE)
	{
		this.finish();
		
	}
	else if (menuid==MENU_CONFIGURE)
	{
	
		Intent intent=new Intent(this,FoundBoxs.class);
		this.startActivity(intent);
		
		finish();
	}
	
	else if (menuid==MENU_GUIDE)
	{
		Intent intent=new Intent(this,EPGList.class);
		this.startActivity(intent);
		finish();
	}
	else if (menuid==MENU_RECORDINGS)
	{
		Intent intent=new Intent(this,RecordingsSchedule.class);
		this.startActivity(intent);
		finish();
	}
	else if (menuid==MENU_FAVS)
	{
		Intent intent=new Intent(this,Favorites.class);
		startActivity(intent);
		finish();
	}
	else if (menuid==MENU_MEOFRONT)
	{
		Intent intent=new Intent(this,MeoInteractivoBuffer.class);
		startActivity(intent);
		finish();
	}
	else if (menuid==MENU_LOGIN)
	{
		LoginUserSelecter logindialog=new LoginUserSelecter(context, this,false);
		logindialog.show();
	}
	else if (menuid==MENU_HELP)
	{
		Intent intent=new Intent(this,Definitions.class);
		this.startActivity(intent);
		finish();
	}
	else
	{
		result=false;
	}
	
	return result;
}



}
