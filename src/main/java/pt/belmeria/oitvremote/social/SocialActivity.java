/*
 * Walks a chain of set-top-box tasks and then opens program details for what is on TV now. onStart
 * checks the network and either requests the channel list or first populates it. The result
 * receiver moves each finished step to the next: a populate leads to a retrieve, and a retrieve
 * leads to a what's-on-TV request. The result opens DialogProgramDetails2, and from there the user
 * picks Facebook or Twitter to post the program. Error broadcasts, cancels, alerts and dismissals
 * all end in finish(), so the screen closes when the flow stops at any point.
 */
package pt.belmeria.oitvremote.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.epg.DialogProgramDetails2;
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.social.SocialPost;

public class SocialActivity extends ActivityTemplate {

	/**
	 * Gates the error-level logs below; while false, none of them are written.
	 */
	boolean DEBUG = false;
	
	DialogProgramDetails2 programdetails;
	
	/**
	 * onStart requests the channel list only while this is null.
	 */
	ArrayList<Channel> channels;
	
	/**
	 * Latest what's-on-TV result; the social listener forwards this same object to the Facebook or
	 * Twitter screen.
	 */
	SocialPost socialpost;
	
	/**
	 * Ids returned when each task starts, kept so the cancel listeners and onStop can cancel the
	 * matching task.
	 */
	int populatetaskid;
	int channellistaskid;
	int whatsontvtaskid;

	@Override
	protected boolean overrideFeatures() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Both receivers are bound to these three actions, which are the steps of the chain
		// described above.
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(STBRemoteControl.ACTION_WHATSONTV);
		actions.add(STBRemoteControl.ACTION_RETRIEVECHANNELLIST);
		actions.add(STBRemoteControl.ACTION_POPULATECHANNELLIST);
		
		this.SetReceivers(actions, resultreceiver, errorreceiver);
		
		
	}
	
	BroadcastReceiver resultreceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if(action.equals(STBRemoteControl.ACTION_WHATSONTV)){
				
				socialpost = intent.getParcelableExtra(action);
				
				// Details open only for a channel post that has both a channel and an EPG item;
				// any other shape shows the "something wrong" alert, whose OK finishes.
				if(socialpost.type == SocialPost.Type.channel){
					
					if(socialpost.channel != null && socialpost.epgitem != null){
						
						// The start time must split into exactly two parts: "21:30" gives hour 21
						// and minute 30 on today's date, while "21:30:00" has three parts and
						// finishes without a dialog.
						String[] strings = socialpost.epgitem.starttime.split(":");
						
						if(strings.length == 2){
							
							Calendar c = Calendar.getInstance();
							
							int year = c.get(Calendar.YEAR);
							
							int month = c.get(Calendar.MONTH) + 1; //Calendar months are zero-based
							
							int day = c.get(Calendar.DAY_OF_MONTH);
							
							int hour = Integer.parseInt(strings[0]); 
							
							int min = Integer.parseInt(strings[1]);
							
							programdetails = new DialogProgramDetails2(context, reference, socialpost.channel, socialpost.epgitem, year, month, day, hour, min);
							
							// The dismiss listener set below finishes this activity, so closing
							// the details ends the flow.
							programdetails.setOnRecordingScheduled(recordingscheduledlistener);
							
							programdetails.setErrorOccured(errorOccuredlistener);
							
							programdetails.setOnDismissListener(dismisslistener);
							
							programdetails.setSocialNetworkListener(sociallistener);
							
							programdetails.show();
							
						}else{
							
							if(DEBUG)Log.e("oiremote", "invalid date!");
							
							finish();
						}
						
					}else{
						
						DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								finish();
							}
						};
						
						ShowAlertDialogOK(	R.string.socialactivity_somethingwrongtitle, 
								R.string.socialactivity_somethingwrongtext,
								clicklistener);
						
						
					}
					
				}else{

					DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();
						}
					};

					ShowAlertDialogOK(	R.string.socialactivity_somethingwrongtitle, 
							R.string.socialactivity_somethingwrongtext,
							clicklistener);

				}
				
			}else if(action.equals(STBRemoteControl.ACTION_RETRIEVECHANNELLIST)){
				
				// The channel list is ready, so what's on TV is requested next; cancelling the
				// busy dialog cancels that task by its saved id and closes the screen.
				whatsontvtaskid = STBRemoteControl.WhatsOnTv(context);
				
				DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						STBRemoteControl.CancelWhatsOnTv(context, whatsontvtaskid);
						
						HideBusyDialog();
						
						finish();
						
					}
				};
				
				ShowBusyDialogCreateOrUpdate(R.string.socialactivity_processingtitle, R.string.socialactivity_processingtext, cancellistener);
				
			}else if(action.equals(STBRemoteControl.ACTION_POPULATECHANNELLIST)){
				
				// -1 is also the default when the extra is missing, so a populate result without
				// progress counts as finished. Values 1..100 update the bar, and 0 or anything
				// above 100 is ignored.
				int progress = intent.getIntExtra(STBRemoteControl.EXTRA_PROGRESS, -0x01);
				
				if(DEBUG)Log.e("oiremote", "progress="+progress);
				
				if(progress > 0x00 && progress <= 100){ //has progress info
					
					SetBusyDialogProgress(progress);
					
				}else if(progress == -0x01){ // finished
	
					// Once populating ends, this makes the same channel-list request that onStart
					// makes when the list is already available.
					channellistaskid = STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);
					
					DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							
							finish();
						}
					};
					
					int title = R.string.socialactivity_reading_channelstitle;
					int text = R.string.socialactivity_reading_channelstext;
					
					ShowBusyDialogCreateOrUpdate(title, text, cancellistener);
				}
				
				

			}
			
			
		}
	};
	
	/**
	 * Any error broadcast for the registered actions shows the template's automatic error, and OK
	 * finishes.
	 */
	BroadcastReceiver errorreceiver = new BroadcastReceiver() {
		
		@Override 
		public void onReceive(Context context, Intent intent) 
		{
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					finish();
				}
			};
			
			TemplateUtil.ShowAutomaticError(context, reference, clicklistener);
		}
	};
	

	@Override
	public void onStart() {
		super.onStart();
		
		// Without a network, an alert is shown and OK finishes. With a stored channel list, it is
		// retrieved directly; otherwise it is populated first, and the result receiver continues
		// from there.
		if(STBRemoteCurrentConfiguration.isNetworkOn(context)){
			
			if(STBRemoteCurrentConfiguration.isChannelsListAvailable(context)){
			
				if(channels == null){
					
					channellistaskid = STBRemoteControl.RetrieveChannelList(context, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);
					
					DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
	
							finish();
							
						}
					};
					
					ShowBusyDialog(	R.string.socialactivity_processingtitle, 
									R.string.socialactivity_processingtext,
									cancellistener);
				}
				
			}else{
				
				populatetaskid = STBRemoteControl.PopulateChannelList(context);
				
				DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						// A cancelled populate leaves no channel list, so the user is told the
						// action is required and OK finishes.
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
				
				TemplateUtil.ShowRequiredActionBusyDialog(	context, 
															reference,
															cancellistener,
															TemplateUtil.InformationType.channels);
			}
			
		}else{
			
			DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					finish();
				}
			};
			
			TemplateUtil.NoNetworkAlert(reference, clicklistener);
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Running tasks are cancelled by their saved ids when the screen stops.
		STBRemoteControl.CancelPopulateChannelList(context, populatetaskid);
		STBRemoteControl.CancelWhatsOnTv(context, whatsontvtaskid);
		
		// Dismissing here runs the dismiss listener, which finishes this activity.
		if(programdetails != null){
			
			programdetails.dismiss();
		}
	}
	
	
	DialogProgramDetails2.SocialNetworkListener sociallistener = new DialogProgramDetails2.SocialNetworkListener() {
		
		@Override
		public void onSocialNetwork(DialogProgramDetails2.SocialNetwork socialnetwork) {
			
			// Nulling the field here keeps onStop from dismissing the same dialog again.
			if(programdetails != null){
				
				programdetails.dismiss();
				programdetails = null;
				
			}
			
			// The post goes under "EXTRA_POST" for Facebook and under TwitterActivity3.EXTRA_POST
			// for Twitter; any other value starts nothing.
			if(socialnetwork == DialogProgramDetails2.SocialNetwork.facebook){
				
				Intent intent = new Intent(SocialActivity.this, PostCurrentProgramOnFacebook.class);
				intent.putExtra("EXTRA_POST",socialpost);
				startActivity(intent);
				
			}else if(socialnetwork == DialogProgramDetails2.SocialNetwork.twitter){
				
				Intent intent = new Intent(SocialActivity.this, TwitterActivity3.class);
				intent.putExtra(TwitterActivity3.EXTRA_POST,socialpost);
				startActivity(intent);
				
			}
			
		}
	};
	
	DialogInterface.OnDismissListener dismisslistener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			
			// Clearing the field stops onStop from dismissing a closed dialog; any dismissal ends
			// this activity.
			programdetails = null;
			
			finish();
			
		}
	};
	
	DialogProgramDetails2.RecordingScheduled recordingscheduledlistener = new DialogProgramDetails2.RecordingScheduled() {
		
		@Override
		public void onRecordingScheduled() {
			
			if(DEBUG)Log.e("oiremote", "onRecordingScheduled");
			
			
		}
	};
	
	DialogProgramDetails2.ErrorOccured errorOccuredlistener = new DialogProgramDetails2.ErrorOccured() {
		
		@Override
		public void onErrorOcurred(Intent intent) {
			
			// With a null listener the error is shown but the activity stays open, unlike
			// errorreceiver.
			TemplateUtil.ShowAutomaticError(context, reference, null);
			
		}
	};
	
}
