/*
 * Shows one channel's programme guide for one day and lets the user step through channels and
 * days. onStart either reads the channel list or, when none is stored yet, starts populating it;
 * the result receiver then picks a channel and calls updatechannel, which leads to refreshepg.
 * refreshepg draws from EPGCache when it holds that channel and day; otherwise fetchepg asks
 * STBRemoteControl, and the broadcast reply is cached and drawn. Each successful draw records the
 * shown channel and day through remembershown, and fallback uses them to restore the screen after
 * an empty, failed or cancelled fetch. Tapping a row opens a details dialog whose listeners lead
 * back into refreshing, social posting and clearing the selection.
 */
package pt.belmeria.oitvremote.epg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.discovery.FoundBoxs;
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.favorites.Favorites;
import pt.belmeria.oitvremote.interactive.MeoInteractivoBuffer;
import pt.belmeria.oitvremote.presentation.Definitions;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.social.SocialPost;

public class EPGList extends ActivityTemplate 
{
	/**
	 * Menu item ids. onCreateOptionsMenu adds only MENU_REMOTE and MENU_HELP, while
	 * onOptionsItemSelected dispatches on all of them.
	 */
	private static final int MENU_MEOFRONT = 2;
	private static final int MENU_CONFIGURE = 3;
	private static final int MENU_GUIDE = 5; 
	private static final int MENU_SEARCH = 6;
	private static final int MENU_REMOTE = 7;
  	private static final int MENU_FAVS = 8;
  	private static final int MENU_LOGIN = 9;
  	private static final int MENU_HELP = 10;
  	private static final int MENU_RECORDINGS = 11;
  	private static final int MENU_KEYBOARD = 12;
	
	/**
	 * Programme cache keyed by channel and day. It is the shared EPGCache instance or, if there is
	 * none, one created in onCreate for this activity.
	 */
	EPGCache epgcache;

	public final static String EXTRA_CHANNEL = "EXTRA_CHANNEL";

	/**
	 * Static, so once the first non-empty EPG result without a logged-in user clears it, it stays
	 * false for every later EPGList instance in the process.
	 */
	public static boolean SHOW_LOGIN_TOAST=true;

	/**
	 * The day being shown or requested. The arrow listeners move it by whole days, and fallback
	 * rewrites its day and month.
	 */
	private Calendar currentDate;
	private View epgLoader;
	private ListView lv_epg;
	private TextView tv_date = null;
	/**
	 * The row whose details dialog is open, or null. Item clicks set it, dismisslistener clears
	 * it, and it is replaced by the matching row when fresh EPG data arrives.
	 */
	RMSEPGItem currentepgitem;
	SocialPost socialpost;
	String origin;

	Button btn_epg_arrow_left, btn_epg_arrow_right;
	ImageButton viewchannel;
	ImageButton imagebutton_channellist;
	/**
	 * Forward limit for the right arrow. With 7, the last reachable day is seven days after today.
	 */
	int maxdays = 7;	
	/**
	 * Id of the pending channel-list request; channel-list replies with any other task id are
	 * ignored.
	 */
	int channellistaskid;
	/**
	 * Id of the population task started in onStart. It is cancelled in onStop and when its busy
	 * dialog is cancelled, and it stays 0 if onStart never started one.
	 */
	int populatetaskid;
	/**
	 * Id of the last EPG request, used by that request's busy-dialog cancel listener.
	 */
	int taskid_epg;
	int whatsontvtaskid;

	ArrayList<Channel> channels;
	
	/**
	 * Static, so the chosen channel survives across EPGList instances; a new instance keeps it
	 * unless the launching intent carries EXTRA_CHANNEL.
	 */
	static Channel currentchannel;
	/**
	 * Static channel of the last screen drawn successfully, while previousDate belongs to each
	 * instance; fallback handles either one being null.
	 */
	static Channel previouschannel;
	boolean canceled = false;
	
	/**
	 * The open programme-details dialog, or null. The EPG receiver refreshes it when matching data
	 * arrives.
	 */
	DialogProgramDetails2 dialog;

	private boolean DEBUG = false;
	
	boolean init = true;

	/**
	 * Handles the replies to requests sent through STBRemoteControl, for the five actions
	 * registered in onCreate.
	 */
	BroadcastReceiver resultreceiver = new BroadcastReceiver()	
	{ 
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction(); 

			if (action.equals(STBRemoteControl.ACTION_RETRIEVE_EPG))
			{
				ArrayList<RMSEPGItem> epgitems = intent.getParcelableArrayListExtra(action);
				// A non-empty list is cached and drawn; an empty one counts as no programming and
				// triggers fallback.
				if(epgitems.size() > 0)
				{					
					// This only clears the static flag, the first time a result arrives while no
					// user is logged in; nothing is shown here.
					if((STBRemoteCurrentConfiguration.isUserLoggedIn(context)==false)&&(SHOW_LOGIN_TOAST == true))
					{
						SHOW_LOGIN_TOAST = false;
					}						
					
					remembershown();
					
					// The cache key uses the channel and date that are current when the reply is
					// handled, by month and day only.
					insertincache(currentchannel, currentDate,epgitems);
					setdate(currentDate);
					populateepg(epgitems); 
			
					// An open details dialog is switched to the fresh copy of its item, so it
					// shows the data from the latest fetch. setTime is called on both items, and a
					// row matches only on equal id and equal start hour and minute.
					if(dialog!=null)
					{

						if(currentepgitem!=null)
						{
							for(RMSEPGItem item:epgitems)
							{								
								if(item.id.equals(currentepgitem.id))
								{
									item.setTime();
									currentepgitem.setTime();
									int sh1 = item.starthour;	
									int sh2 = currentepgitem.starthour;
									int sm1 = item.startmin;
									int sm2 = currentepgitem.startmin;
									
									if((sh1 == sh2)&&(sm1 == sm2))
									{	
										currentepgitem = item;
										dialog.updateitem(item);
										break;
									}
								}
							}
						}
					}
					EPGList.this.HideBusyDialog();
				}
				else
				{
					if(DEBUG)Log.e("oiremote","shit here");
					EPGList.this.HideBusyDialog();
					EPGList.this.ShowToast(R.string.epglist_noprogrammingavailable, 4000);
					fallback();
				}								 
			}

			else if(action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST))
			{
				int returntaskid = intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, 0);
				// getIntExtra returns 0 when the extra is missing. Only the reply to the latest
				// channel-list request is accepted.
				if(returntaskid == channellistaskid)
				{
					channels=intent.getParcelableArrayListExtra(action);
					if(channels.size()>0)
					{
						// Channel choice: an EXTRA_CHANNEL in the launching intent always wins.
						// Otherwise a channel kept from an earlier instance is reused, and only
						// when there is none is the first channel in the list taken.
						if(getIntent().hasExtra(EXTRA_CHANNEL))
						{
							currentchannel = getIntent().getParcelableExtra(EXTRA_CHANNEL);
						}
						else
						{
							if(currentchannel==null)
							{
								if(DEBUG)Log.e("oiremote", "setting currentchannel="+channels.get(0).acronym);
								currentchannel = channels.get(0);
							}
							else
							{
								if(DEBUG)Log.e("oiremote", "currentchannel already set="+currentchannel.acronym);
							}
						}
						
						// Shows the chosen channel's icon and its guide for currentDate, from
						// cache or through a new fetch.
						updatechannel();
					}
					else
					{
						if(DEBUG)Log.e("oiremote", "no channels received!");
						// An empty channel list leaves nothing to show, so acknowledging the alert
						// closes the activity.
						DialogInterface.OnClickListener clicklistener=new DialogInterface.OnClickListener()
						{						
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						};		

						ShowAlertDialogOK("Erro", "Ocorreu um erro com a lista de canais.",clicklistener);
					}
				}

			}

			else if(action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST))
			{
				// A value of -1, which is also the default when the extra is missing, starts a
				// channel-list request. Values 1 to 100 move the busy bar, and any other value is
				// ignored.
				int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
				if(DEBUG)Log.e("oiremote", "progress="+progress);
				if((progress>0)&&(progress<=100))
				{
					SetBusyDialogProgress(progress);
				}
				else if(progress == -1)
				{
					// The new task id replaces channellistaskid, so only the reply to this request
					// is accepted.
					channellistaskid = STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);

					DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();		                
						}
					};

					ShowBusyDialogCreateOrUpdate(R.string.epglist_reading_channelstitle, R.string.epglist_reading_channelstext,cancellistener);
				}				
			}
			else if(action.equals(STBRemoteControl.ACTION_USER_LOGIN))
			{
				// After a login the current day is shown again; a cache hit skips the request.
				refreshepg();				
			}
			else if(action.equals(STBRemoteControl.ACTION_USER_LOGOUT))
			{
				EPGList.this.ShowToast(R.string.epglist_logoutsuccessful, 2000);
			}
		}		
	};


	/**
	 * Listens for the same actions as resultreceiver. Each failure first hides the busy dialog,
	 * then each action gets its own alert.
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver()	
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action=intent.getAction();
			EPGList.this.HideBusyDialog();
			if(action.equals(STBRemoteControl.ACTION_RETRIEVE_EPG))
			{
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() 
				{						
					@Override
					public void onClick(DialogInterface dialog, int which)
					{						
						finish();											
					}
				};				
				
				// Acknowledging the error closes the activity. fallback runs right away, without
				// waiting for the click, to restore the previous channel and day.
				TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
				
				fallback();
			}
			else if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST))
			{
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() 
				{						
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				};		
				TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
			}
			else if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST))
			{
				EPGList.this.HideBusyDialog();
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() 
				{						
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();

					}
				};			
				ShowAlertDialogOK("Aviso", "Ocorreu um erro com a lista de canais.",clicklistener);
			}
			else
			{
				// Any other action shows the error without a click listener, so the activity stays
				// open.
				TemplateUtil.ShowAutomaticError(context, reference, null);
			}
		}
	};
	
	/**
	 * Opens a grid of channel logos. Choosing one makes it the current channel and shows its guide
	 * for the day already on screen.
	 */
	View.OnClickListener imagebutton_channellist_listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			LogoWallDialog dialog = new LogoWallDialog(context,channels);
			LogoWallDialog.ChannelChosen channelchosenlistener = new LogoWallDialog.ChannelChosen() 
			{
				public void onChannelChosen(Channel c)
				{
					currentchannel=c;
					updatechannel();

				} 
			};
			dialog.setChannelChosenListener(channelchosenlistener);
			dialog.show();
		}
	};

	View.OnClickListener viewchannellistener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{			
			// Sends currentchannel to the set-top box. This button stays invisible until
			// setchannelicon runs, and each caller of setchannelicon has set currentchannel by
			// then.
			STBRemoteControl.SendRoseButton(context, currentchannel);
		}
	};

	/**
	 * Allows a step forward only while the shown day is less than maxdays days after today. Across
	 * a month or year boundary, the gap is the days left in today's month plus the shown day. With
	 * today on day 28 of a 31-day month and day 3 of the next month shown, 3 + 3 = 6 < 7, so day 4
	 * is reachable; from day 4 the gap is 7 and the step is refused.
	 */
	View.OnClickListener rightarrowbuttonlistener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			int targetday = currentDate.get(Calendar.DAY_OF_MONTH);
			int targetmonth = currentDate.get(Calendar.MONTH);

			int initialday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			int initialmonth = Calendar.getInstance().get(Calendar.MONTH);

			if(targetmonth > initialmonth || currentDate.get(Calendar.YEAR) > Calendar.getInstance().get(Calendar.YEAR))
			{
				int maxdaysinmonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
				if( (maxdaysinmonth - initialday) + targetday < maxdays)
				{
					currentDate.add(Calendar.DAY_OF_MONTH,1);
					refreshepg();
				}
			}
			else if(targetmonth == initialmonth)
			{
				// Same month: with today on day 10, day 16 may still advance to 17, but day 17,
				// seven days on, may not.
				if(targetday - initialday < maxdays)
				{
					currentDate.add(Calendar.DAY_OF_MONTH,1);
					refreshepg();
				}
			}
		}
	};

	/**
	 * Steps back one day only when the shown day is after today. In the same year this needs a
	 * later month, or the same month and a later day; a later year always qualifies. The right
	 * arrow is re-enabled before any check.
	 */
	View.OnClickListener leftarrowbuttonlistener=new View.OnClickListener()
	{    	
		@Override
		public void onClick(View v) 
		{
			btn_epg_arrow_right.setEnabled(true);

			int presentyear = Calendar.getInstance().get(Calendar.YEAR);
			int currentyear = currentDate.get(Calendar.YEAR);

			int presentday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			int currentday = currentDate.get(Calendar.DAY_OF_MONTH);

			int presentmonth = Calendar.getInstance().get(Calendar.MONTH);
			int currentmonth = currentDate.get(Calendar.MONTH);

			if(currentyear == presentyear)
			{
				if(currentmonth >= presentmonth)
				{
					boolean valid = false;
					if(currentmonth > presentmonth)
					{
						valid = true;
					}
					else if(currentday > presentday)
					{
						valid = true;
					}
					if(valid == true)
					{
						currentDate.add(Calendar.DAY_OF_MONTH,-1);
						EPGList.this.refreshepg();
					}
				}
			}
			else if(currentyear > presentyear)
			{
				currentDate.add(Calendar.DAY_OF_MONTH,-1);
				refreshepg();
			}
		}
	};

	AdapterView.OnItemClickListener lvlistener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
			// The row comes from the adapter built in populateepg. Its starttime must split into
			// exactly hour and minute around one colon, or no dialog opens.
			currentepgitem = (RMSEPGItem) ((Adapter) parent.getAdapter()).getItem(position);
			String time[] = currentepgitem.starttime.split(":");
			if(time.length == 2)
			{
				// The programme's own day: a first row that began the evening before starts on the day
				// before the one shown.
				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(currentepgitem.starttimedate);
				int year = start.get(Calendar.YEAR);
				// Calendar months start at 0, but the dialog takes a 1-based month.
				int month = start.get(Calendar.MONTH)+1;	
				int day = start.get(Calendar.DAY_OF_MONTH);	
				int hour = Integer.parseInt(time[0]);
				int min = Integer.parseInt(time[1]);
				
				// Each click builds a new dialog and stores it in the dialog field; the four
				// listeners route its actions back into this activity.
				dialog = new DialogProgramDetails2(EPGList.this.context,reference,currentchannel,currentepgitem,year,month,day,hour,min);
				dialog.setOnRecordingScheduled(recordingscheduledlistener);
				dialog.setErrorOccured(errorOccuredlistener);
				dialog.setOnDismissListener(dismisslistener);
				dialog.setSocialNetworkListener(sociallistener);
					
				dialog.show();
			}
			else
			{	
				if(DEBUG)Log.e("oiremote","invalid date!");
			}
		}
	};

	/**
	 * Builds a SocialPost for the open item and hands it to the Facebook or Twitter activity. Any
	 * other network value only closes the dialog.
	 */
	DialogProgramDetails2.SocialNetworkListener sociallistener = new DialogProgramDetails2.SocialNetworkListener() 
	{
		@Override
		public void onSocialNetwork(DialogProgramDetails2.SocialNetwork socialnetwork) 
		{
			// Copied before the dialog is dismissed, because dismisslistener sets currentepgitem
			// to null.
			RMSEPGItem epgitem = currentepgitem;
			
			dialog.dismiss();				
			dialog = null;			
			
			socialpost = new SocialPost();
			socialpost.channel = currentchannel;
			socialpost.epgitem = epgitem;
			socialpost.setDefaults(EPGList.this.context);
			
			if(socialnetwork==DialogProgramDetails2.SocialNetwork.facebook)
			{
				Intent intent = new Intent(EPGList.this, PostCurrentProgramOnFacebook.class);
				intent.putExtra("EXTRA_POST", socialpost);
				startActivity(intent);		
			}
			else if(socialnetwork==DialogProgramDetails2.SocialNetwork.twitter)
			{
				Intent intent = new Intent(EPGList.this, TwitterActivity3.class);
				intent.putExtra(TwitterActivity3.EXTRA_POST, socialpost);
				startActivity(intent);		
			}
		}
	};
	/**
	 * Clears both fields so that later EPG replies no longer try to update a closed dialog.
	 */
	DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() 
	{
		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			EPGList.this.dialog = null;			
			currentepgitem = null;
		}
	};

	/**
	 * Shows the current day again after a recording is scheduled. A day that is already cached is
	 * drawn from EPGCache with no new request.
	 */
	DialogProgramDetails2.RecordingScheduled recordingscheduledlistener = new DialogProgramDetails2.RecordingScheduled() 
	{
		@Override
		public void onRecordingScheduled() 
		{		
			if(DEBUG)Log.e("oiremote","onRecordingScheduled");
			refreshepg();
		}
	};

	DialogProgramDetails2.ErrorOccured errorOccuredlistener = new DialogProgramDetails2.ErrorOccured() 
	{
		@Override
		public void onErrorOcurred(Intent parcel) 
		{
			TemplateUtil.ShowAutomaticError(context, reference, null);
		}
	};
	 

	/**
	 * Wires up the views and listeners and hands over the receivers. No request is sent here; that
	 * starts in onStart. currentDate starts as now.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_epg_view);
		origin = getIntent().getStringExtra("origin");		
	
		currentDate = Calendar.getInstance();

		viewchannel = (ImageButton) findViewById(R.id.watch_channel);
		// Both channel buttons stay hidden until setchannelicon runs for a first channel.
		viewchannel.setVisibility(View.INVISIBLE);
		viewchannel.setOnClickListener(viewchannellistener);

		imagebutton_channellist = (ImageButton)findViewById(R.id.channels_list);
		imagebutton_channellist.setOnClickListener(imagebutton_channellist_listener);
		imagebutton_channellist.setVisibility(View.INVISIBLE);

		tv_date = (TextView) findViewById(R.id.tv_epg_date);
		setdate(currentDate);

		epgLoader = findViewById(R.id.epg_loader);
		epgLoader.setVisibility(View.GONE);		

		lv_epg = (ListView) findViewById(R.id.lv_epg);
		lv_epg.setCacheColorHint(Color.TRANSPARENT);	
		
		lv_epg.setOnItemClickListener(lvlistener);

		TextView tv_emptyEPGContent = new TextView(this);
		tv_emptyEPGContent.setText(R.string.epglist_noprogramming);
		tv_emptyEPGContent.setTextSize(20);
		// The empty view's text is transparent, so an empty list shows no visible message.
		tv_emptyEPGContent.setTextColor(Color.TRANSPARENT);
		lv_epg.setEmptyView(tv_emptyEPGContent);

		btn_epg_arrow_left = (Button) findViewById(R.id.btn_epg_arrow_left);
		btn_epg_arrow_right = (Button) findViewById(R.id.btn_epg_arrow_right);

		btn_epg_arrow_left.setOnClickListener(leftarrowbuttonlistener);
		btn_epg_arrow_right.setOnClickListener(rightarrowbuttonlistener);	
	
		epgcache = EPGCache.getInstance();
		if(epgcache == null)
		{
			epgcache = new EPGCache();
		}
		
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_RETRIEVE_EPG);
		actions.add(STBRemoteControl.ACTION_RETRIEVECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_POPULATECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_USER_LOGOUT);
		actions.add(STBRemoteControl.ACTION_USER_LOGIN);
		// Both receivers are given to SetReceivers together with the same five actions.
		SetReceivers(actions, resultreceiver, errorreceiver);
	}

	/**
	 * Takes one of three paths. With no network, it shows an alert that closes the activity. With
	 * a stored channel list, it reads the list only while channels is still null, so returning to
	 * the activity sends no new request. Otherwise it populates the list first, with progress
	 * reported through ACTION_POPULATECHANNELLIST.
	 */
	@Override 
	public void onStart() 
	{
		super.onStart();
		
		if(STBRemoteCurrentConfiguration.isNetworkOn(context))
		{
			if(STBRemoteCurrentConfiguration.isChannelsListAvailable(context))
			{		
				if(channels==null)
				{
					channellistaskid= STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);
					
					DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();		                
						}
					};
						
					ShowBusyDialog(R.string.epglist_reading_channelstitle, R.string.epglist_reading_channelstext,cancellistener);				
				}
								
			}
			else
			{
				populatetaskid=STBRemoteControl.PopulateChannelList(context);

				DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() 
				{						
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						// Cancelling stops the population task, then shows an alert whose
						// acknowledgement closes the activity.
						STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);			
						
						DialogInterface.OnClickListener clicklistener=new DialogInterface.OnClickListener()
						{						
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();							
							}
						};

						TemplateUtil.ShowRequiredActionAlert(context, reference, clicklistener);														
					}
				
				};

				TemplateUtil.ShowRequiredActionBusyDialog(context, reference, cancellistener, TemplateUtil.InformationType.channels);		
			}					
		}
		else
		{
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() 
			{						
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					finish();							
				}
			};

			TemplateUtil.NoNetworkAlert(reference, clicklistener);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Cancels any population task still running when the activity leaves the screen; if none
		// was started, the id is still 0.
		STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);
	}

	/**
	 * Replaces the list adapter with a new one built from items and currentDate on every draw.
	 */
	void populateepg(ArrayList<RMSEPGItem> items)
	{
		AdapterForEpgContents2 adapter = new AdapterForEpgContents2(context,currentDate,items);
		lv_epg.setAdapter(adapter);			
	}

	/**
	 * Sends one EPG request for currentchannel and currentDate, with a 1-based month, and shows a
	 * cancellable busy dialog. The reply arrives in resultreceiver or errorreceiver. isupdate only
	 * chooses the dialog wording.
	 */
	void fetchepg(boolean isupdate)
	{
		int year = currentDate.get(Calendar.YEAR);
		int month = currentDate.get(Calendar.MONTH)+1;
		int day = currentDate.get(Calendar.DAY_OF_MONTH);
		taskid_epg=STBRemoteControl.RetrieveEPG(context, currentchannel,year,month,day);

		DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() 
		{						
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				// Cancelling stops the request and restores the last screen that was drawn
				// successfully.
				STBRemoteControl.CancelRetrieveEPG(context, taskid_epg);
				canceled=true;
				fallback();									    
			}
		};
	
		if(isupdate)
		{
			ShowBusyDialogCreateOrUpdate(R.string.epglist_updatingprogrammingtitle, R.string.epglist_updatingprogrammingtext,cancellistener);
		}
		else
		{
			ShowBusyDialogCreateOrUpdate(R.string.epglist_downloadingprogrammingtitle, R.string.epglist_downloadingprogrammingtext,cancellistener);
		}
	}

	/**
	 * The cache key is the channel, a 1-based month and the day of the month; the year is not part
	 * of the key.
	 */
	void insertincache(Channel c, Calendar date,ArrayList<RMSEPGItem> items)
	{
		if(DEBUG)Log.e("oiremote","inserting "+(date.get(Calendar.MONTH)+1)+" "+date.get(Calendar.DAY_OF_MONTH));
		
		epgcache.insert(c, date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH), items);
	}

	/**
	 * refreshepg treats a null result from the cache as a miss.
	 */
	ArrayList<RMSEPGItem> retrievefromcache(Channel c, Calendar date)
	{
		if(DEBUG)Log.e("oiremote","retrieving "+(date.get(Calendar.MONTH)+1)+" "+date.get(Calendar.DAY_OF_MONTH));
		return epgcache.get(c, date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Called whenever currentchannel changes. It re-enables the right arrow, shows the new icon,
	 * then shows that channel's guide for currentDate.
	 */
	void updatechannel()
	{		
		btn_epg_arrow_right.setEnabled(true);		
		setchannelicon(currentchannel);		
		refreshepg();
	}

	/**
	 * Records the channel and day that are now shown, so that fallback() can return here if a
	 * later fetch fails. Only day and month are copied from currentDate.
	 */
	void remembershown()
	{
		previouschannel = currentchannel;
		// previousDate is created on the first successful draw, so a fallback before that finds it
		// null.
		if(previousDate==null)
		{
			previousDate = Calendar.getInstance();
		}
		EPGUtil.safeCalendar(previousDate);
		previousDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));
		previousDate.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
	}

	/**
	 * Shows currentchannel for currentDate. On a miss, the old list stays on screen until the
	 * reply arrives.
	 */
	void refreshepg()
	{		
		ArrayList<RMSEPGItem> cachedepg = retrievefromcache(currentchannel,currentDate);

		// Cache hit: draw at once with no request. previouschannel and previousDate are updated
		// here too.
		if(cachedepg != null)
		{						
			setdate(currentDate);
			populateepg(cachedepg);			
			remembershown();
			HideBusyDialog();
		}
		else
		{			
			fetchepg(false);			
		}
	}

	// Restores the last successfully shown channel and date after a failed or cancelled fetch
	void fallback()
	{
		if(DEBUG)Log.e("oiremote","falling back");
		// previouschannel is static and previousDate is not, so a new instance may have a channel
		// but no date. In that case the restored channel is shown with today's date, and the list
		// is not redrawn.
		if(previouschannel != null)
		{
			setchannelicon(previouschannel);
			currentchannel = previouschannel;
			if(previousDate != null)
			{
				if(DEBUG)Log.e("oiremote","setting date to:"+previousDate.get(Calendar.DAY_OF_MONTH));
				ArrayList<RMSEPGItem> items = retrievefromcache(previouschannel,previousDate);
				populateepg(items);
				setdate(previousDate);
				EPGUtil.safeCalendar(currentDate);
				
				// Only day and month are restored; currentDate keeps its own year.
				currentDate.set(Calendar.DAY_OF_MONTH, previousDate.get(Calendar.DAY_OF_MONTH));
				currentDate.set(Calendar.MONTH, previousDate.get(Calendar.MONTH));					
			}
			else
			{
				if(DEBUG)Log.e("oiremote","sem items1");
				Calendar fallbackdate = Calendar.getInstance();
				setdate(fallbackdate);
				currentDate=fallbackdate;
			}
		}
		else
		{
			if(DEBUG)Log.e("oiremote","sem items2");
			// With no channel recorded, only the date label and currentDate are restored, and the
			// list is left as it is.
			if(previousDate!=null)
			{				
				if(DEBUG)Log.e("oiremote","sem items3");
				setdate(previousDate);
				
				currentDate.set(Calendar.DAY_OF_MONTH, previousDate.get(Calendar.DAY_OF_MONTH));
				currentDate.set(Calendar.MONTH, previousDate.get(Calendar.MONTH));					
			}
			else
			{
				if(DEBUG)Log.e("oiremote","sem items4");
				Calendar fallbackdate = Calendar.getInstance();
				setdate(fallbackdate);
				currentDate=fallbackdate;
			}
		}
	}
	
	/**
	 * Set by remembershown, and null until a first guide has been drawn in this instance.
	 */
	private Calendar previousDate;

	/**
	 * Makes both channel buttons visible and shows the channel's logo. The app icon is used
	 * instead when IconManager returns null or throws HandledException.
	 */
	void setchannelicon(Channel c)
	{
		viewchannel.setVisibility(View.VISIBLE);
		imagebutton_channellist.setVisibility(View.VISIBLE);					
		try 
		{
			Bitmap icon = IconManager.RetrieveChannelIcon(context, c.acronym);
			if(icon != null)
			{
				imagebutton_channellist.setImageBitmap(icon);
			}
			else
			{
				imagebutton_channellist.setImageResource(R.drawable.meoremoteicon);
			}
		}
		catch (HandledException e)
		{		
			imagebutton_channellist.setImageResource(R.drawable.meoremoteicon);
		}
	}

	void setdate(Calendar cal)
	{
		// Day.month.year with a 1-based month, so Calendar.MONTH 0 shows as 1.
		tv_date.setText(cal.get(Calendar.DAY_OF_MONTH)+"."+(cal.get(Calendar.MONTH)+1)+"."+cal.get(Calendar.YEAR));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		// Only these two entries are added; MENU_HELP carries the config label and opens
		// Definitions.
		menu.add(0, MENU_REMOTE, Menu.FIRST, R.string.menu_default_remote).setIcon(android.R.drawable.ic_dialog_dialer);
		menu.add(0, MENU_HELP, Menu.FIRST + 1, R.string.menu_default_config).setIcon(R.drawable.menu_icon_definicoes);

		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returns true for handled ids and false for the keyboard, search and unknown ids.
		// MENU_LOGIN does nothing but still returns true.
		boolean isselected = true;

		switch (item.getItemId()) 
		{
		case MENU_KEYBOARD:
		{      	
			isselected = false;
		}
		break;
		case MENU_GUIDE:
		{
			// Restarts the guide as a new instance; currentchannel is static, so it carries over.
			Intent intent = new Intent(EPGList.this, EPGList.class);
			startActivity(intent);
			finish();

		}
		break;
		case MENU_SEARCH:
		{
			isselected = false;
		}
		break;

		case MENU_REMOTE:
		{
			// Sets the static CurrentPrograms.TOREMOTE flag and then closes this activity; no
			// activity is started here.
			CurrentPrograms.TOREMOTE=true;
			finish();

		}
		break;
		case MENU_CONFIGURE:
		{
			Intent intent = new Intent(EPGList.this, FoundBoxs.class);
			startActivity(intent);
			finish();
		}
		break;
		case MENU_RECORDINGS:
		{
			Intent intent = new Intent(EPGList.this, RecordingsSchedule.class);
			startActivity(intent);
			finish();

		}
		break;		
		case MENU_LOGIN:
		{
		}
		break;
		case MENU_FAVS:
		{
			Intent intent = new Intent(EPGList.this, Favorites.class);
			startActivity(intent);
			finish();

		}
		break;

		case MENU_MEOFRONT:
		{
				Intent intent = new Intent(EPGList.this, MeoInteractivoBuffer.class);
				startActivity(intent);
				finish();
			
		}
		break;
		case MENU_HELP:
		{
			Intent intent = new Intent(EPGList.this, Definitions.class);
			startActivity(intent);
			finish();
		}
		break;
		default:
			isselected = false;
			break;
		}
		return isselected;
	}




}
