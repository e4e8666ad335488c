/*
 * Shows the channel list with the program each channel is airing now, and fetches those programs
 * only for rows on screen. onStart makes sure a channel list exists. It either populates it or
 * requests it. resultreceiver then builds a CurrentProgramsAdapter from the broadcast list and
 * calls retrievecurrents for the visible window. Scrolling cancels the running fetch and restarts
 * it when the list comes to rest. Before the first scroll, the adapter's row requests are batched
 * by a background thread. A query typed in the search box replaces the list with program results.
 * Tapping a program loads its details into DialogProgramDetails2, and that dialog can hand a
 * SocialPost to the Facebook or Twitter screen. The receivers, listeners and lifecycle methods
 * coordinate through shared fields: the task ids, channels, adapter and the insidesearch flag.
 */
package pt.belmeria.oitvremote.epg;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.adapters.SearchProgrammeAdapter;
import pt.belmeria.oitvremote.epg.DialogProgramDetails2.SocialNetwork;
import pt.belmeria.oitvremote.epg.DialogProgramDetails2.SocialNetworkListener;
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.presentation.Definitions;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.oitvremote.templates.TemplateUtil.InformationType;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.channels.ChannelsManager.SearchType;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.social.SocialPost;
import pt.belmeria.stbremote.util.PerfomanceManager;
import pt.belmeria.stbremote.util.PerfomanceManager.Perfomance;

/**
 * Results come back as broadcasts handled by two receivers. Each STBRemoteControl call returns a
 * task id, which is stored so that the request can be matched or cancelled later.
 */
public class CurrentPrograms extends ActivityTemplate {

	/**
	 * Item ids offset from Menu.FIRST, added in onCreateOptionsMenu and compared in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_REMOTE = Menu.FIRST + 6;
	private static final int MENU_HELP = Menu.FIRST + 9;

	ListView lv;
	Button clearbutton;
	TextView autocomplete;
	ImageButton iclearbutton;

	boolean DEBUG=false;

	int lastindex=0;
	int top=0;

	//window features
	boolean overridewindowfeature=true;

	/**
	 * Rebuilt each time a channel list or current-program search result arrives, so program data
	 * from earlier rows is dropped and refetched. Per-channel results are applied to it with
	 * update.
	 */
	CurrentProgramsAdapter adapter;
	DialogProgramDetails2 programdetails;

	/**
	 * Only a channel-list broadcast whose task id equals this value is applied. Results of older
	 * requests are ignored.
	 */
	int retrievechannellistid;
	/**
	 * Kept so that scrolling, item clicks and onPause can cancel the running current-program
	 * fetch.
	 */
	int retrievecurrentprogramsid;
	int programinfotask;
	int searchid;
	private int populatetaskid;

	/**
	 * Set when program info arrives and read by sociallistener to fill the post.
	 */
	Channel selectedchannel;
	RMSEPGItem selectedepgitem;
	/**
	 * The start time the user picked. It is split into date fields when the details dialog is
	 * built.
	 */
	Date selecteddate;

	Program selectedprogram;
	/**
	 * The date-choice dialog. It is cleared on dismiss so that onStop only dismisses a dialog that
	 * is still open.
	 */
	AlertDialog alert;

	/**
	 * Rows added above and below the visible range in retrievecurrents. For example, with rows 10
	 * to 17 visible and boundary 5, rows 5 to 22 are requested, clipped to the list size.
	 */
	int boundary=5;
	
	
	
	/**
	 * Stops fetching while the finger or a fling moves the list, and fetches the newly visible
	 * rows once it stops.
	 */
	OnScrollListener scrolllistener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Set on any state change, even inside a search. Once it is true, requestlistener
			// stops queuing rows on devices other than SDK 7, and this listener alone drives
			// fetching.
			hasscrolled=true;
			// While a search result is shown, scrolling neither cancels nor fetches anything.
			if (insidesearch)
				return;
			if (scrollState==OnScrollListener.SCROLL_STATE_IDLE)
			{
				if (DEBUG) Log.e("oiremote","SCROLL_STATE_IDLE");
				
				// Re-armed here so that the next gesture sends its own cancel.
				alreadycanceled=false;
				retrievecurrents();
			}			
			else if (scrollState==OnScrollListener.SCROLL_STATE_FLING)
			{
				if (DEBUG) Log.e("oiremote","SCROLL_STATE_FLING");
				// A touch scroll followed by a fling sends only one cancel, because the flag stays
				// set until the list is idle.
				if (alreadycanceled==false)
				{
					if (DEBUG) Log.e("oiremote","CancelRetrieveCurrentProgram");
					STBRemoteControl.CancelRetrieveCurrentProgram(context, retrievecurrentprogramsid);
				}
				alreadycanceled=true;
				
			}
			else if (scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			{

				if (DEBUG) Log.e("oiremote","SCROLL_STATE_TOUCH_SCROLL");
				if (alreadycanceled==false)
				{
					if (DEBUG) Log.e("oiremote","CancelRetrieveCurrentProgram");
					STBRemoteControl.CancelRetrieveCurrentProgram(context, retrievecurrentprogramsid);
				}
				alreadycanceled=true;
			}					
		}
	};

	/**
	 * Rows are Channels when CurrentProgramsAdapter is set and Programs after loadprograms, so the
	 * branch taken depends on the item's type.
	 */
	OnItemClickListener itemlistener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The running fetch is stopped before the user leaves for a guide list or a details
			// dialog.
			if (STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_RETRIEVE_CURRENTPROGRAM))
				STBRemoteControl.CancelRetrieveCurrentProgram(context, retrievecurrentprogramsid);
			
			Object item= ((Adapter) parent.getAdapter()).getItem(position);

			if (item instanceof Channel)
			{
				Channel channel=(Channel) ((Adapter) parent.getAdapter()).getItem(position);
				if (DEBUG) Log.e("oiremote","onItemClick channel="+channel.acronym);
				// For a logged-in user, cached guide data for this channel that is not marked
				// authenticated is cleared before the channel's guide opens.
				if (RMSWebservice.isUserLoggedIn(context))
				{
					EPGCache cache = EPGCache.getInstance();
					if (cache!=null)
					{
						if (cache.isAuthenticated(channel)==false)
						{
							if (DEBUG) Log.e("oiremote","clearing unauthenticated epg");
							cache.clear(channel);
						}
					}
				}
				// Uses the same "EXTRA_CHANNEL" key as autocompletelistener.
				Intent intent=new Intent(CurrentPrograms.this, EPGList.class);
				intent.putExtra("EXTRA_CHANNEL", channel);
				startActivity(intent);
			}
			else if (item instanceof Program)
			{
				selectedprogram = (Program)((Adapter) parent.getAdapter()).getItem(position);

				// A program carries either a single starttime or a list of them. With a list, one
				// entry is used directly and several open a chooser. For example, three dates
				// produce three labels, and tapping the second one uses starttimes.get(1).
				if (selectedprogram.starttime!=null)
				{
					selecteddate=selectedprogram.starttime;
					retrieveprograminfo(selectedprogram, selectedprogram.starttime);
				}
				else if (selectedprogram.starttimes!=null && selectedprogram.starttimes.size()>0)
				{
					if (selectedprogram.starttimes.size()==1)
					{
						selecteddate=selectedprogram.starttimes.get(0);
						retrieveprograminfo(selectedprogram, selectedprogram.starttimes.get(0));
					}
					else
					{

						AlertDialog.Builder builder = new AlertDialog.Builder(CurrentPrograms.this);
						builder.setTitle(R.string.currentprograms_choose_date);
						// The labels use the same indexes as starttimes, so the index the dialog
						// reports picks the matching Date.
						String[] types = new String[selectedprogram.starttimes.size()];
						for (int i=0;i<selectedprogram.starttimes.size();i++)
						{
							Calendar c=Calendar.getInstance();
							c.setTime(selectedprogram.starttimes.get(i));
							String date = dateformatter(c);
							types[i]=date;
						}
						builder.setItems(types, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	selecteddate=selectedprogram.starttimes.get(item);
								 retrieveprograminfo(selectedprogram, selecteddate);
						    }
						});
						alert = builder.create();
						alert.setOnDismissListener(new OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								alert=null;
								
							}
						});
						alert.show();
					}
				}
				else
				{
					Log.e("oiremote","shit");
				}

			}
		}
	};
	

	/**
	 * Handles results of every action registered in onCreate, dispatching on the intent action.
	 */
	BroadcastReceiver resultreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST))
			{
				// A missing task id reads as -1, so it never matches a stored id unless a call
				// returned -1.
				int taskid=intent.getIntExtra(STBRemoteControl.EXTRA_TASKID, -1);
				if (taskid==retrievechannellistid)
				{
					// The list is stored under the action string itself as its extra key.
					channels = intent.getParcelableArrayListExtra(action);
					
					adapter=new CurrentProgramsAdapter(context, channels);
					adapter.setOnEPGItemRequestListener(requestlistener);
					// This local ListView is looked up with the same id as the field lv, so it is
					// the same view.
					ListView lv=(ListView) findViewById(R.id.currentchannels_lv);
					lv.setAdapter(adapter);
					
					ViewGroup searchview = (ViewGroup) findViewById(R.id.currentprogramssearchlayout);
					
					// The field is typed TextView. Channel suggestions are attached only when the
					// layout supplies an AutoCompleteTextView.
					if (autocomplete instanceof AutoCompleteTextView)
					{
						AutoCompleteTextView actv = (AutoCompleteTextView) autocomplete;
						ArrayAdapter<Channel> adapter = new ArrayAdapter<Channel>(CurrentPrograms.this, android.R.layout.simple_dropdown_item_1line, channels);
						actv.setAdapter(adapter);
						actv.setOnItemClickListener(autocompletelistener);
					}
					
					HideBusyDialog();
					
					// Asks for current programs of the rows now on screen, because the new adapter
					// holds none.
					retrievecurrents();
				}
			}
			else if (action.equals(STBRemoteControl.ACTION_SEARCH_CURRENT_PROGRAM))
			{
				// Unlike the channel-list branch, no task id is checked here.
				channels = intent.getParcelableArrayListExtra(action);
				if (channels.size()==0)
				{
					ShowToast(R.string.currentprograms_noresults, Toast.LENGTH_LONG);
				}
				else
				{
					adapter=new CurrentProgramsAdapter(context, channels);
					adapter.setOnEPGItemRequestListener(requestlistener);
					lv=(ListView) findViewById(R.id.currentchannels_lv);
					lv.setAdapter(adapter);
					// Search mode makes scrolling inert and makes back and the clear button reload
					// the full list.
					insidesearch=true;
					
					iclearbutton.setVisibility(View.VISIBLE);
					
					retrievecurrents();
				}
				HideBusyDialog();
			}
			else if (action.equals(STBRemoteControl.ACTION_RETRIEVE_CURRENTPROGRAM))
			{
				// Each broadcast carries one channel and its current item, so rows fill in one by
				// one as results arrive.
				RMSEPGItem item = intent.getParcelableExtra(STBRemoteControl.RetrieveCurrentProgramOutput.epgitem.toString());
				if (item!=null)
				{
					Channel channel=intent.getParcelableExtra(STBRemoteControl.RetrieveCurrentProgramOutput.channel.toString());
					if (item!=null && channel!=null)
					{
						adapter.update(channel,item);
						if (DEBUG) Log.e("oiremote","updated "+channel.acronym);
						adapter.notifyDataSetChanged();
					}
				}
				if (intent.hasExtra(STBRemoteControl.EXTRA_PROGRESS))
				{
					int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
					if (DEBUG) Log.e("oiremote","current programs progress="+progress);
					
					// The spinner stays visible only while progress is between 0 and 99 and the
					// fetch is still marked in progress. A value of 100 or -1 hides it.
					if (progress>-1 && progress<100 && STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_RETRIEVE_CURRENTPROGRAM))
						setProgressBarIndeterminateVisibility(true);
					else setProgressBarIndeterminateVisibility(false);
						
				}
				
			}
			else if (action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST))
			{
				// Progress from 1 to 100 updates the busy dialog. A value of -1, which is also the
				// result when the extra is absent, starts reading the channel list unsorted. A
				// value of 0 does nothing.
				int progress=intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
				if (DEBUG) Log.e("oiremote","progress="+progress);
				if (progress>0 && progress<=100)
				{
					SetBusyDialogProgress(progress);
				}
				else if (progress==-1)
				{
					retrievechannellistid=STBRemoteControl.RetrieveChannelList(context, SearchType.all, ChannelsManager.SortMethod.unsorted);
					DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					};
					// Cancelling this dialog closes the screen, because no list can be shown
					// without channels.
					ShowBusyDialogCreateOrUpdate(R.string.currentprograms_reading_channelstitle, R.string.currentprograms_reading_channelstext, cancellistener);
				}
			}
			else if (action.equals(STBRemoteControl.ACTION_SEARCH_PROGRAM) || action.equals(STBRemoteControl.ACTION_SEARCH_PROGRAMS_AND_FACETS))
			{
				// Search mode is entered before the results are checked, so an empty result still
				// leaves the clear button showing.
				insidesearch=true;
				iclearbutton.setVisibility(View.VISIBLE);
				
				ArrayList<Program> programs = (ArrayList<Program>) intent.getSerializableExtra(STBRemoteControl.SearchProgramsAndFacetsReturnValues.simple.toString());
				if (programs.size()==0)
				{
					ShowToast(R.string.currentprograms_noresults, 10*1000);
				}
				else
				{
					// After this, rows are Programs and are handled by the Program branch of
					// itemlistener.
					loadprograms(programs);
				}
				HideBusyDialog();
			}
			else if (action.equals(STBRemoteControl.ACTION_RETRIEVE_PROGRAM_INFO))
			{
				try
				{
					// The channel is looked up from the program's callleter. The date fields come
					// from selecteddate, with Calendar's zero-based month shifted so that 0
					// becomes 1.
					RMSEPGItem epgitem = intent.getParcelableExtra(action);
					HideBusyDialog();
					if (epgitem!=null)
					{
						Channel channel=ChannelsManager.RetrieveChannel(context, selectedprogram.callleter);
						selectedchannel=channel;
						selectedepgitem=epgitem;

						Calendar c=Calendar.getInstance();
						c.setTime(selecteddate);
						int year=c.get(Calendar.YEAR);
						int month=c.get(Calendar.MONTH)+1;
						int day=c.get(Calendar.DAY_OF_MONTH);
						int hour=c.get(Calendar.HOUR_OF_DAY);
						int min=c.get(Calendar.MINUTE);

						programdetails=new DialogProgramDetails2 (CurrentPrograms.this, CurrentPrograms.this, channel, epgitem, year, month, day, hour, min);
						// An error inside the details dialog is reported through the template's
						// automatic error display.
						DialogProgramDetails2.ErrorOccured errorOccuredlistener = new DialogProgramDetails2.ErrorOccured() {
							
							@Override
							public void onErrorOcurred(Intent rmserror) {
								TemplateUtil.ShowAutomaticError(CurrentPrograms.this, reference, null);
							}
						};
						programdetails.setErrorOccured(errorOccuredlistener);
						DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								programdetails=null;
							}
						};
						programdetails.setOnDismissListener(dismisslistener);
						programdetails.setSocialNetworkListener(sociallistener);
						programdetails.show();
					}
					else
					{
						ShowAlertDialogOK(R.string.currentprograms_noinfotitle, R.string.currentprograms_noinfotext, null);
					}
				}
				catch (HandledException e)
				{
					//EMPTY
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};


	/**
	 * Dismisses the details dialog and builds a SocialPost from the channel and item stored when
	 * program info arrived. It then opens the Facebook or Twitter screen. For any other network
	 * value, only the dismiss happens.
	 */
	SocialNetworkListener sociallistener = new SocialNetworkListener() {

		@Override
		public void onSocialNetwork(SocialNetwork socialnetwork) {
			programdetails.dismiss();
			SocialPost post = new SocialPost();
			post.channel=selectedchannel;
			post.epgitem=selectedepgitem;
			post.setDefaults(context);
			if (socialnetwork==SocialNetwork.facebook)
			{
				Intent intent=new Intent(CurrentPrograms.this, PostCurrentProgramOnFacebook.class);
				intent.putExtra("EXTRA_POST", post);
				startActivity(intent);
			}
			else if (socialnetwork==SocialNetwork.twitter)
			{
				Intent intent=new Intent(CurrentPrograms.this, TwitterActivity3.class);
				intent.putExtra(TwitterActivity3.EXTRA_POST, post);
				startActivity(intent);
			}
		}
	};




	/**
	 * Every error hides the busy dialog first. A current-program error may still carry an item,
	 * which is applied like a success.
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			HideBusyDialog();
			if (action.equals(STBRemoteControl.ACTION_RETRIEVE_CURRENTPROGRAM))
			{
				RMSEPGItem item = intent.getParcelableExtra(STBRemoteControl.RetrieveCurrentProgramOutput.epgitem.toString());
				if (item!=null)
				{
					Channel channel=intent.getParcelableExtra(STBRemoteControl.RetrieveCurrentProgramOutput.channel.toString());
					if (item!=null && channel!=null)
					{
						adapter.update(channel,item);
						if (DEBUG) Log.e("oiremote","updated "+channel.acronym);
						adapter.notifyDataSetChanged();
					}
				}
				if (intent.hasExtra(STBRemoteControl.EXTRA_PROGRESS))
				{
					int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -1);
					if (DEBUG) Log.e("oiremote","current programs progress="+progress);
					// Unlike the success path, this does not check whether the fetch is still in
					// progress before showing the spinner.
					if (progress>-1 && progress<100)
						setProgressBarIndeterminateVisibility(true);
					else setProgressBarIndeterminateVisibility(false);
						
				}
				
			}
			else if (action.equals(STBRemoteControl.ACTION_SEARCH_CURRENT_PROGRAM))
			{
				TemplateUtil.ShowAutomaticError(context, reference, null);
			}
			else if (action.equals(STBRemoteControl.ACTION_SEARCH_PROGRAMS_AND_FACETS))
			{
				TemplateUtil.ShowAutomaticError(context, reference, null);
			}
			else if (action.equals(STBRemoteControl.ACTION_SEARCH_PROGRAM))
			{
				TemplateUtil.ShowAutomaticError(context, reference, null);
			}
			else if (action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST))
			{
				// A failed channel list leaves nothing to show, so acknowledging the error closes
				// the screen.
				DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
			}
			else
				TemplateUtil.ShowAutomaticError(context, reference, null);
		}
	};

	/**
	 * Outside search mode a tap does nothing. Inside it, the tap leaves search, clears the box and
	 * keyboard, and reloads all channels with favorites first.
	 */
	OnClickListener clearbuttonlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (insidesearch)
			{
				iclearbutton.setVisibility(View.GONE);
				insidesearch=false;
				autocomplete.setText("");
				lv.requestFocus();
				HideKeyboard(autocomplete);
				
				retrievechannellistid=STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.favoritesfirst);
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				};
				ShowBusyDialog(R.string.currentprograms_reading_channelstitle, R.string.currentprograms_reading_channelstext, cancel);
			}
		}
	};





	/**
	 * True while the list shows search results. The search receivers set it, and the clear button,
	 * an empty search and the back key clear it.
	 */
	boolean insidesearch=false;
	/**
	 * Set when back is released in the search box. onKeyUp then consumes one back press, clearing
	 * the flag instead of passing the press to super.
	 */
	boolean camefromsearch=false;

	/**
	 * On key release in the search box, back moves focus to the list and enter runs
	 * searchchannels. Other keys are left unhandled.
	 */
	View.OnKeyListener keylistener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View view, int keycode, KeyEvent event) {
			boolean handled=false;
			if (event.getAction()==KeyEvent.ACTION_UP && keycode==KeyEvent.KEYCODE_BACK)
			{
				camefromsearch=true;
				handled=true;
				lv.requestFocus();
			}			
			else if (event.getAction()==KeyEvent.ACTION_UP && keycode==KeyEvent.KEYCODE_ENTER)
			{
				handled=true;
				searchchannels();
			}
			return handled;
		}
	};

	/**
	 * An empty query leaves search mode and reloads all channels, and cancelling that dialog
	 * closes the screen. Any other text starts SearchProgram, and cancelling that dialog only
	 * cancels the search by searchid.
	 */
	void searchchannels()
	{
		TextView tv = (TextView) findViewById(R.id.currentprogramssearchbox);
		String searchquery=tv.getText().toString();
		HideKeyboard(tv);
		lv.requestFocus();
		if (searchquery!=null)
		{
			if (searchquery.equals(""))
			{
				insidesearch=false;
				iclearbutton.setVisibility(View.GONE);
				
				retrievechannellistid=STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.favoritesfirst);
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				};
				ShowBusyDialog(R.string.currentprograms_reading_channelstitle, R.string.currentprograms_reading_channelstext, cancel);
			}
			else
			{
				searchid=STBRemoteControl.SearchProgram(context, searchquery, true);
				DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						STBRemoteControl.CancelSearchProgram(context, searchid);
						HideBusyDialog();
					}
				};
				ShowBusyDialog(R.string.currentprograms_searchingtitle, R.string.currentprograms_searchingtext, cancellistener);
			}
		}
	}

	/**
	 * A picked suggestion opens that channel's guide list and empties the box.
	 */
	AdapterView.OnItemClickListener autocompletelistener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			HideKeyboard(R.id.currentprogramssearchbox);
			AutoCompleteTextView atctv = (AutoCompleteTextView) autocomplete;
			atctv.setText("");
			Channel ch = (Channel) atctv.getAdapter().getItem(position);
			Intent in = new Intent(CurrentPrograms.this, EPGList.class);
			in.putExtra("EXTRA_CHANNEL",ch);
			startActivity(in);
		}
	 };


	/**
	 * The adapter asks for a row's data as it draws the row. Requests are queued and flushed by
	 * one background thread once no new request has come for 200 ms. On devices other than SDK 7,
	 * queuing stops after the first scroll.
	 */
	CurrentProgramsAdapter.EPGItemRequest requestlistener = new CurrentProgramsAdapter.EPGItemRequest() {

		public void onEPGItemRequest(Channel channel)
		{
			if (DEBUG) Log.e("oiremote","onEPGItemRequest "+channel.acronym);
			if (Build.VERSION.SDK_INT==7 || hasscrolled==false)
			{
				// Each request pushes back the moment the batching thread may flush.
				last=Calendar.getInstance().getTimeInMillis();
				synchronized (waiting)
				{
					waiting.add(channel);
				}
				// Only one batching thread runs at a time. The thread clears this field when it
				// ends.
				if (waitingthead==null)
				{
					waitingthead=new Thread(waitingrunnable);
					waitingthead.start();
				}
			}
		}
	};

	/**
	 * The UI thread adds to this list and the batching thread copies and clears it, so both sides
	 * lock on it.
	 */
	ArrayList<Channel> waiting=new ArrayList<Channel>();

	Thread waitingthead;
	long last;
	/**
	 * Polls every 100 ms. For example, with requests at 0 and 150 ms, checks at 100, 200 and 300
	 * ms find less than 200 ms of quiet, and the check at 400 ms finds 250 ms and flushes.
	 */
	Runnable waitingrunnable = new Runnable() {

		@Override
		public void run() {
			try
			{
				// wait until no new request arrived for 200 milliseconds
				while (true)
				{
					long now=Calendar.getInstance().getTimeInMillis();
					long since = (now-last);
					
					if (since>=200)
					{
						break;
					}
					Thread.sleep(100);
				}		
				// On SDK 7 the queued rows are discarded and the visible window is fetched once
				// scrolling settles. Elsewhere, exactly the queued channels are requested.
				if (Build.VERSION.SDK_INT==7)
				{
					waitForScrollStop();
					retrievecurrents();
					synchronized (waiting)
					{
						waiting.clear();
					}					
				}
				else
				{
					synchronized (waiting)
					{					
						// A copy is sent so that the clear on the next line does not empty the
						// list handed to the request.
						ArrayList<Channel> waitingclone = new ArrayList<Channel>(waiting);
						retrievecurrentprogramsid=STBRemoteControl.RetrieveCurrentProgram(context, waitingclone);
						waiting.clear();
					}					
				}
			}
			catch (InterruptedException e)
			{
				//empty
			}
			catch (Exception e)
			{
				
			}
			// Runs after an interrupt from onPause as well, so the next request can start a fresh
			// thread.
			waitingthead=null;
		}

		// Samples the first and last visible positions every 200 ms. It returns as soon as either
		// one equals its previous sample.
		private void waitForScrollStop()
		{
			try
			{
				int i=lv.getFirstVisiblePosition();
				int j=lv.getLastVisiblePosition();
				Thread.sleep(200);
				while (true)
				{
					if (i==lv.getFirstVisiblePosition() || j==lv.getLastVisiblePosition())
					{
						break;
					}
					i=lv.getFirstVisiblePosition();
					j=lv.getLastVisiblePosition();
					Thread.sleep(200);
				}				
			}
			catch (Exception e)
			{
				//empty
			}
		}
	};


	
	boolean hasscrolled=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//window features
		if (overridewindowfeature==false)
			this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.currentprograms);
		lv = (ListView) findViewById(R.id.currentchannels_lv);
		// A transparent cache hint keeps the list from painting a solid background while
		// scrolling.
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setOnScrollListener(scrolllistener);
		lv.setOnItemClickListener(itemlistener);

		autocomplete=(TextView)findViewById(R.id.currentprogramssearchbox);
		autocomplete.setOnKeyListener(keylistener);
		iclearbutton=(ImageButton) findViewById(R.id.currentprogramssearchreverse);
		iclearbutton.setOnClickListener(clearbuttonlistener);

		// The wider window of 5 extra rows is used only on Wi-Fi with powerful performance.
		// Otherwise only visible rows are fetched.
		if (STBRemoteCurrentConfiguration.isWifiOn(context)==true && PerfomanceManager.getPerfomance() == Perfomance.powerful)
			boundary=5;
		else
			boundary=0;
		
		
		// Both receivers are registered for the same actions, so each action has a success path
		// and an error path.
		ArrayList<String> actions=new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_RETRIEVE_CURRENTPROGRAM);
		actions.add(STBRemoteControl.ACTION_RETRIEVECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_POPULATECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_SEARCH_CURRENT_PROGRAM);
		actions.add(STBRemoteControl.ACTION_SEARCH_PROGRAMS_AND_FACETS);
		actions.add(STBRemoteControl.ACTION_SEARCH_PROGRAM);
		actions.add(STBRemoteControl.ACTION_RETRIEVE_PROGRAM_INFO);
		// Both receivers are registered with the template for these actions.
		SetReceivers(actions, resultreceiver, errorreceiver);
	}

	@Override
	public void onStart() {
		// Without a network, an alert is shown and its button closes the screen. Without a stored
		// channel list, the list is populated first, and cancelling that shows an alert whose
		// button closes the screen. Otherwise the list is requested only if channels is still
		// null, so a return from another screen keeps the rows already loaded.
		super.onStart();
		autocomplete.clearFocus();
		lv.requestFocus();
		if (STBRemoteCurrentConfiguration.isNetworkOn(context)==false)
		{
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					
				}
			};
			TemplateUtil.NoNetworkAlert(reference, clicklistener);
			return;
		}
		if (STBRemoteCurrentConfiguration.isChannelsListAvailable(context)==false)
		{
			this.populatetaskid=STBRemoteControl.PopulateChannelList(context);
			DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);
					DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					TemplateUtil.ShowRequiredActionAlert(context, reference, clicklistener);
				}
			};
			TemplateUtil.ShowRequiredActionBusyDialog(context, reference, cancellistener, InformationType.channels);
		}
		else
		{
			if (this.channels==null)
			{
				retrievechannellistid=STBRemoteControl.RetrieveChannelList(context, SearchType.all, ChannelsManager.SortMethod.favoritesfirst);
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				};
				ShowBusyDialog(R.string.currentprograms_reading_channelstitle, R.string.currentprograms_reading_channelstitle, cancel);
			}
		}
	}

	/**
	 * Static, so the value is shared by all instances. onResume consumes it by resetting it and
	 * closing the screen.
	 */
	static boolean TOREMOTE=false;
	
	public void onResume() {
		super.onResume();
		setProgressBarIndeterminateVisibility(false);
		if (TOREMOTE)
		{
			TOREMOTE=false;
			finish();
		}
	}

	/**
	 * Interrupting the batching thread ends its sleep with InterruptedException, so it exits
	 * without sending its queue.
	 */
	public void onPause() {
		super.onPause();
		if (waitingthead!=null)
		{
			waitingthead.interrupt();
		}
		if (DEBUG) Log.e("oiremote","onpause CancelRetrieveCurrentProgram");
		STBRemoteControl.CancelRetrieveCurrentProgram(context, retrievecurrentprogramsid);
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * The populate task and any open dialogs are dropped when the screen is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);
		if (alert!=null)
		{
			alert.dismiss();
			alert=null;
		}
		if (programdetails!=null)
		{
			programdetails.dismiss();
			programdetails=null;
		}
	}

	boolean alreadycanceled=false;
	ArrayList<Channel> channels;
	
	boolean busy=false;

	/**
	 * Takes the visible rows plus boundary on each side, skips indexes outside channels, and
	 * requests only channels the adapter does not yet have. For example, rows 2 to 8 with boundary
	 * 5 give -3 to 13, which is clipped to 0 to 13. This method may run on the batching thread, so
	 * the spinner is switched on through runOnUiThread.
	 */
	void retrievecurrents()
	{
		ArrayList<Channel> currentchannels = new ArrayList<Channel>();
		int firstvisible=lv.getFirstVisiblePosition();
		int lastvisible=lv.getLastVisiblePosition();
		if (DEBUG) Log.e("oiremote","retrievecurrents from "+firstvisible+" to "+lastvisible);
		// A position of -1 means the list reports no valid rows, so nothing is fetched.
		if (firstvisible==-1 || lastvisible==-1) return;
		int max = lastvisible+boundary;
		int min = firstvisible-boundary;
		if (DEBUG) Log.e("oiremote","retrievecurrents corrected from "+min+" to "+max);

		for (int i=min;i<=max;i++)
		{
			if (i>=0 && i<channels.size())
			{
				currentchannels.add(channels.get(i));
			}
		}

		if (DEBUG) Log.e("oiremote","retrievecurrents size "+currentchannels.size());
		
		// keep only the channels the adapter has no current program for yet
		ArrayList<Channel> currentprograms = currentchannels;
		currentchannels = new ArrayList<Channel>();
		for (Channel c : currentprograms)
		{
			// A channel already filled in is skipped, so scrolling back over loaded rows sends no
			// new request.
			if (adapter.has(c)==false)
			{
				currentchannels.add(c);
			}
		}
		if (DEBUG) Log.e("oiremote","visibileitems="+currentprograms.size()+" visibleunpopulated="+currentchannels.size());
		if (currentchannels.size()>0)
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setProgressBarIndeterminateVisibility(true);
				}
			});
			// The id is kept so that the next scroll gesture or onPause can cancel this fetch.
			retrievecurrentprogramsid=STBRemoteControl.RetrieveCurrentProgram(this.context, currentchannels);
		}
	}


	/**
	 * Builds a "year-month-day hour:minute" label in which each field except the year is padded to
	 * two digits. A month of 3 becomes "03", and 12 stays "12".
	 */
	String dateformatter(Calendar calendar) {
		int months_received;
		int days_received;
		months_received=calendar.get(Calendar.MONTH)+1;
		days_received=calendar.get(Calendar.DAY_OF_MONTH);

		String months;
		String days;
		if(months_received<10){
			months="0"+months_received;
		}
		else months=months_received+"";

		if(days_received < 10){
			days="0"+days_received;
		}
		else days=days_received+"";

		int hours_received=calendar.get(Calendar.HOUR_OF_DAY);
		int mins_received=calendar.get(Calendar.MINUTE);

		String hours;
		String mins;
		if(hours_received<10){
			hours="0"+hours_received;
		}
		else hours=hours_received+"";

		if(mins_received<10){
			mins="0"+mins_received;
		}
		else mins=mins_received+"";				

		String date=calendar.get(Calendar.YEAR)+"-"+months+"-"+days;
		date=date+" "+hours+":"+mins;
		return date;
	}


	/**
	 * The result comes back as ACTION_RETRIEVE_PROGRAM_INFO in resultreceiver. Cancelling the busy
	 * dialog cancels this task through CancelAction.
	 */
	void retrieveprograminfo(Program program, Date date)
	{
		programinfotask=STBRemoteControl.RetrieveProgramInfo(context, program, date);
		DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				STBRemoteControl.CancelAction(programinfotask);
			}
		};
		ShowBusyDialog(R.string.currentprograms_downloading_detailstext, R.string.currentprograms_downloading_detailstext, cancellistener);
	}


	/**
	 * Only the list's adapter changes. The field adapter still holds the last
	 * CurrentProgramsAdapter, and insidesearch keeps scrolling from using it.
	 */
	void loadprograms(ArrayList<Program> programs)
	{
		SearchProgrammeAdapter adapter=new SearchProgrammeAdapter(context, programs);
		lv.setAdapter(adapter);
	}



	
	/**
	 * In search mode, back leaves search and reloads all channels with favorites first. Right
	 * after back was pressed in the search box, one back press is consumed. Otherwise the press
	 * goes to super, which may close the screen.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled=true;
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			if (insidesearch){
				iclearbutton.setVisibility(View.GONE);
				autocomplete.setText("");
				insidesearch=false;
				retrievechannellistid=STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.favoritesfirst);
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				};
				ShowBusyDialog(R.string.currentprograms_reading_channelstitle, R.string.currentprograms_reading_channelstext, cancel);
			}
			else if (camefromsearch)
				camefromsearch=false;
			else
				handled=super.onKeyUp(keyCode, event);
		}
		else
			handled=super.onKeyUp(keyCode, event);
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int groupId = 0;
		int order=1;
		menu.add(groupId, MENU_REMOTE, order++, R.string.menu_default_remote).setIcon(android.R.drawable.ic_dialog_dialer);
		menu.add(groupId, MENU_HELP, order++, R.string.menu_default_config).setIcon(R.drawable.menu_icon_definicoes);
		return true;
	}

	/**
	 * The remote item only closes this screen. The settings item opens Definitions and closes this
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		int menuid=item.getItemId();
		if (menuid==MENU_REMOTE)
		{
			finish();
		}
		else if (menuid==MENU_HELP)
		{
			Intent intent = new Intent(this, Definitions.class);
			startActivity(intent);
			finish();
		}
		else
			handled=false;
		return handled;
	}

}
