/*
 * Shows the details of one EPG program on a channel and lets the user schedule or cancel its
 * recording, watch it, open a web search about it or share it. The record button runs a chain of
 * checks (network, login, current scheduled state, airing or finished) before it asks for
 * confirmation and sends the request through STBRemoteControl. The answer does not come back from
 * that call. It arrives later as a broadcast on the receivers registered at the end of the
 * constructor, which flip the item's scheduled flag and the button and then notify the caller. The
 * epgitem field is shared state: the click handlers, the receivers and updateitem all read or
 * replace the same instance.
 */
package pt.belmeria.oitvremote.epg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.presentation.LoginUserSelecter;
import pt.belmeria.oitvremote.templates.DialogTemplate;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.RMSEPGItem;

public class DialogProgramDetails2 extends DialogTemplate
{
	RMSEPGItem epgitem;
	/**
	 * Program start date and time as given by the caller. Scheduling sends all five values, while
	 * unscheduling sends only month and day.
	 */
	int year,month,day,hour,min;
	Channel channel;
	/**
	 * Activity handed to the login selector when the user must sign in before recording.
	 */
	Activity activityreference;
	/**
	 * Optional callbacks. Each stays null until its setter is called, and every use checks for
	 * null first.
	 */
	RecordingScheduled recordingscheduledlistener;
	ErrorOccured errorOccuredlistener;
	SocialNetworkListener socialnetworklistener;
	
	public DialogProgramDetails2(Context context,Activity activity_reference,Channel channel,RMSEPGItem epgitem,int year,int month,int day,int hour,int min)
	{
		// Delegates with handleexpired false, so the record button stays visible for finished
		// programs. A click on it then stops at the expired check in recordlistener.
		this(context,activity_reference,channel,epgitem,year,month,day,hour,min,false);
	}
	
	public DialogProgramDetails2(Context context,Activity activity_reference,Channel channel,RMSEPGItem epgitem,int year,int month,int day,int hour,int min,boolean handleexpired)
	{
		super(context,R.style.Theme_Dialog_Programdetails);
		
		activityreference=activity_reference;
		
		// The content view must be set before the findViewById lookups below, or they would find
		// no views.
		setContentView(R.layout.program_details);
		setTitle(R.string.dialogprogramdetails_title);

		//Need to know this to pass to the scheduler
		this.year=year;
		this.month=month;
		this.day=day;
		this.hour=hour;
		this.min=min;
		
		this.channel=channel;
		
		this.epgitem=epgitem;
		
		// A missing channel icon raises HandledException, which is swallowed so the dialog still
		// opens with the layout's own image.
		try
		{
			ImageView imageview = (ImageView) findViewById(R.id.img_channel);
			Bitmap bm = IconManager.RetrieveChannelIcon(context,channel.acronym);
			
			imageview.setImageBitmap(bm); 
		}
		catch (HandledException e)
		{
		}
		
		
		TextView programname=(TextView) findViewById(R.id.prog_name);
		programname.setText(epgitem.name);
		
		TextView programchannel=(TextView) findViewById(R.id.prog_channel);
		programchannel.setText(channel.name);
		
		TextView programtime=(TextView) findViewById(R.id.prog_time);
		String inicio = context.getString(R.string.dialogprogramdetails_start);
		String fim = context.getString(R.string.dialogprogramdetails_end);
		// If the display times are 20:00 and 21:00, the text reads "<start label>: 20:00| <end
		// label>: 21:00", using the localized labels.
		programtime.setText(inicio+": "+epgitem.getStartTimeForDisplay()+"| "+fim+": "+epgitem.getEndTimeForDisplay());
		
		TextView description=(TextView) findViewById(R.id.prog_desc);
		description.setText(epgitem.description);
		
		LinearLayout button=(LinearLayout) findViewById(R.id.btn_record_prog);
		button.setOnClickListener(recordlistener);
		// Caption and icon start from the item's current scheduled flag. They change later only
		// through setrecordbutton.
		setrecordbutton(epgitem.hasrecordscheduled);
		
		ViewGroup moreinfo=(ViewGroup) findViewById(R.id.btn_ok);
		moreinfo.setOnClickListener(moreinfolistener);
		
		ImageView sharebutton=(ImageView) findViewById(R.id.program_details_btn_facebook);
		sharebutton.setOnClickListener(facebooklistener);
		
		ImageView sharebutton1=(ImageView) findViewById(R.id.program_details_btn_twitter);
		sharebutton1.setOnClickListener(twitterlistener);
		
		
		//rose button
		if(EPGUtil.isplaying(epgitem) && (STBConnectionCurrentConfiguration.getSTBState() == STBConnectionManager.STBConnectionState.connected))
		{
			ViewGroup watch=(ViewGroup) findViewById(R.id.program_details_watch);
			watch.setVisibility(View.VISIBLE);
			watch.setOnClickListener(watchlistener);
		}
		
		
		// With handleexpired set, a finished program gets no record button at all, and the space
		// it used is released.
		if(handleexpired && EPGUtil.hasexpired(epgitem))
		{
			LinearLayout ll=(LinearLayout) findViewById(R.id.btn_record_prog);
			ll.setVisibility(View.GONE);
		}
		
		
		// The result receiver below tells the outcomes apart by these two action names.
		ArrayList<String> actions=new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_SCHEDULE_RECORDING);
		actions.add(STBRemoteControl.ACTION_UNSCHEDULE_RECORDING);
		SetReceivers(actions,resultreceiver,errorreceiver);
		
	}
	
	/**
	 * Replaces the item that later record clicks and broadcasts act on, and refreshes only the
	 * record button. Name, times and description keep the values set in the constructor.
	 */
	public void updateitem(RMSEPGItem epgitem)
	{
		this.epgitem=epgitem;
		this.epgitem.eventid=epgitem.eventid;
		
		setrecordbutton(epgitem.hasrecordscheduled);
		
	}
	
	View.OnClickListener watchlistener=new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// Sends the rose button command for this dialog's channel.
			STBRemoteControl.SendRoseButton(context,channel);
		}
	};
	
	View.OnClickListener facebooklistener=new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			if(socialnetworklistener != null)
			{
				socialnetworklistener.onSocialNetwork(SocialNetwork.facebook);
			}
		}
	};
	
	View.OnClickListener twitterlistener=new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			if(socialnetworklistener != null)
			{
				socialnetworklistener.onSocialNetwork(SocialNetwork.twitter);
			}
		}
	};
	
	
	View.OnClickListener moreinfolistener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The search URL is the epgsearch string followed by the encoded channel and program
			// names joined by '+'. For channel "RTP 1" and program "News" it appends
			// "RTP%201+News".
			String url = context.getString(R.string.epgsearch);
			url+=Uri.encode(channel.name) + "+" + Uri.encode(epgitem.name);
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The new-task flag lets startActivity work even when context is not an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(url));
			context.startActivity(i);
		}
		
	};
	
	
	/**
	 * The order of checks matters. The scheduled branch comes before the airing and expired
	 * checks, so a recording can still be cancelled after its program has started. A new recording
	 * is refused for programs that are airing or finished.
	 */
	View.OnClickListener recordlistener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(STBRemoteCurrentConfiguration.isNetworkOn(context) == false)
			{
				ShowToast(R.string.dialogprogramdetails_nonetwork,3000);
				return;
			}
			
			if(STBRemoteCurrentConfiguration.isUserLoggedIn(context) == false)
			{
				// The login selector reports through loginlistener. On success it calls this
				// handler again, so the whole check sequence reruns with the user logged in.
				LoginUserSelecter login=new LoginUserSelecter(context,activityreference,true);
				login.setOnLoginResultListener(loginlistener);
				login.setOnDismissListener(dismisslistener);
				login.show();
				return;
			}
			
			//now see if it is scheduled to be recorded
			if(epgitem.hasrecordscheduled)
			{
				//now ask and react to the answer
						
				DialogInterface.OnClickListener YesClickListener=new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// The unschedule request goes out as soon as Yes is pressed. Its task id
						// is captured so that cancelling the busy dialog can abort that task. The
						// busy dialog stays open until a broadcast hides it.
						final int taskid=STBRemoteControl.UnscheduleRecording(context,channel,epgitem,month,day);
						DialogInterface.OnCancelListener cancellistener=new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								STBRemoteControl.CancelUnscheduleRecording(context,taskid);
							}		
						};
						
						ShowBusyDialog(R.string.dialogprogramdetails_recordingcancelingtitle,R.string.dialogprogramdetails_recordingcancelingtext,cancellistener);
					}
				};
				
				// A null listener means pressing No only closes the alert.
				DialogInterface.OnClickListener NoClickListener=null;
					
				String confirmtext=context.getString(R.string.dialogprogramdetails_recordingreallycancelingtext)+" "+epgitem.name+"?";
				String confirmtitle=context.getString(R.string.dialogprogramdetails_recordingreallycancelingtitle);
				String confirmyes=context.getString(R.string.dialogprogramdetails_recordingreallycancelingtextyes);
				String confirmno=context.getString(R.string.dialogprogramdetails_recordingreallycancelingtextno);
				
				ShowAlertDialogYesNo(confirmtitle,confirmtext,confirmyes,YesClickListener,confirmno,NoClickListener);
					
					return;
			}

				
			//see if the current program is being streamed
			if(EPGUtil.isplaying(epgitem))
			{
				ShowAlertDialogOK(R.string.dialogprogramdetails_alreadystartedtitle,R.string.dialogprogramdetails_alreadystartedtext,null);
					
				return;
			}
				
				
			if(EPGUtil.hasexpired(epgitem))
			{
				ShowAlertDialogOK(R.string.dialogprogramdetails_alreadyfinishedtitle,R.string.dialogprogramdetails_alreadyfinishedtext,null);
				return;
			}
				
			DialogInterface.OnClickListener YesClickListener=new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					// Scheduling sends the item's id together with the stored start date and time,
					// not the item itself.
					final int taskid=STBRemoteControl.ScheduleRecording(context,channel,epgitem.id,year,month,day,hour,min);
					DialogInterface.OnCancelListener cancellistener=new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							
							STBRemoteControl.CancelScheduleRecording(context,taskid);
						}		
					};
						
					// Unlike the unschedule branch, these busy texts are literal strings, not
					// resources.
					ShowBusyDialog("A agendar...","A agendar o programa...",cancellistener);
				}
			};
				
			DialogInterface.OnClickListener NoClickListener=null;
				
			String confirmtext=context.getString(R.string.dialogprogramdetails_scheduleconfirmationtext)+" "+epgitem.name+"?";
			String confirmtitle=context.getString(R.string.dialogprogramdetails_scheduleconfirmationtitle);
			String confirmyes=context.getString(R.string.dialogprogramdetails_scheduleconfirmationyes);
			String confirmno=context.getString(R.string.dialogprogramdetails_scheduleconfirmationno);

			ShowAlertDialogYesNo(confirmtitle,confirmtext,confirmyes,YesClickListener,confirmno,NoClickListener);

		}
	};
	
	
	/**
	 * Dismisses this dialog when the account view is requested.
	 */
	LoginUserSelecter.ViewAccounts viewaccountslistener = new LoginUserSelecter.ViewAccounts()
	{
		@Override
		public void onViewAccounts()
		{
			dismiss();
		}	
	};
	


		
	//dismiss
	DialogInterface.OnDismissListener dismisslistener=new DialogInterface.OnDismissListener()
	{	
		@Override
		public void onDismiss(DialogInterface arg0)
		{
		}
	};
		
	//login result: retry the record action if the user logged in
	LoginUserSelecter.LoginResult loginlistener=new LoginUserSelecter.LoginResult()
	{
		@Override
		public void onLoginResult(boolean userhasloggedin)
		{
			if(userhasloggedin)
			{
				// Passes a null view, which the handler never reads.
				recordlistener.onClick(null);
			}
		}
	};

	/**
	 * Updates the flag on the current epgitem, so the next click takes the opposite branch. It
	 * hides the busy dialog and calls onRecordingScheduled for both scheduling and unscheduling.
	 */
	BroadcastReceiver resultreceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0,Intent arg1)
		{
			String action=arg1.getAction();
			if(action.equalsIgnoreCase(STBRemoteControl.ACTION_SCHEDULE_RECORDING))
			{
				epgitem.hasrecordscheduled=true;
				setrecordbutton(true);
				
				
				HideBusyDialog();
				ShowToast(R.string.dialogprogramdetails_scheduled,2000);
				
				if(recordingscheduledlistener != null)
				{
					recordingscheduledlistener.onRecordingScheduled();
				}
			}
			else if(action.equalsIgnoreCase(STBRemoteControl.ACTION_UNSCHEDULE_RECORDING))
			{
				epgitem.hasrecordscheduled=false;
				setrecordbutton(false);

				
				HideBusyDialog();
				ShowToast(R.string.dialogprogramdetails_unscheduled,2000);
				
				if(recordingscheduledlistener != null)
				{
					recordingscheduledlistener.onRecordingScheduled();
				}
			}
		}
	};
		
	
	/**
	 * Scheduled items show the cancel caption with the record icon. Unscheduled items show the
	 * start caption, and resource id 0 clears the icon.
	 */
	void setrecordbutton(boolean isscheduled)
	{
		TextView tv=(TextView) findViewById(R.id.btn_record_prog_tv);
		ImageView iv=(ImageView) findViewById(R.id.btn_record_prog_iv);
		
		if(isscheduled)
		{
			tv.setText(R.string.dialogprogramdetails_recordingcancel);
			
			iv.setImageResource(R.drawable.button_record_small);
		}
		else
		{
			tv.setText(R.string.dialogprogramdetails_recordingstart);
			
			iv.setImageResource(0);
		}
	}
	
	/**
	 * Any error broadcast hides the busy dialog and closes this dialog before passing the raw
	 * intent to the listener, so the listener runs after the dialog is gone.
	 */
	BroadcastReceiver errorreceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0,Intent arg1)
		{
			HideBusyDialog();
			
			dismiss();
			
			if(errorOccuredlistener != null)
			{
				errorOccuredlistener.onErrorOcurred(arg1);
			}
		}
	};
	
	
	/**
	 * Hiding the busy dialog first means one opened from here does not outlive this dialog.
	 */
	@Override
	public void dismiss()
	{
		HideBusyDialog();
		
		super.dismiss();
	}
	
	
	
	
	//*******************************************
	//Listener to inform that a recording was scheduled or unscheduled
    public void setOnRecordingScheduled(RecordingScheduled recordingscheduledlistener)
    {
    	this.recordingscheduledlistener = recordingscheduledlistener;
    } 
    /**
     * Called after a recording is scheduled or cancelled; the callback does not say which.
     */
    public interface RecordingScheduled
    {
        public abstract void onRecordingScheduled();
    }

	//*******************************************
	//Listener to inform that an error occurred
    public void setErrorOccured(ErrorOccured errorOccuredlistener)
    {
    	this.errorOccuredlistener = errorOccuredlistener;
    } 
    public interface ErrorOccured
    {
        public abstract void onErrorOcurred(Intent arg1);
    }
    
    
	//*******************************************
	//Listener to respond to clicking on the social networks buttons
    public void setSocialNetworkListener(SocialNetworkListener socialnetworklistener)
    {
    	this.socialnetworklistener = socialnetworklistener;
    } 
    
    /**
     * Identifies which share button was pressed.
     */
    public enum SocialNetwork {twitter,facebook}
    public interface SocialNetworkListener
    {
        public abstract void onSocialNetwork(SocialNetwork socialnetwork);
    }
}
