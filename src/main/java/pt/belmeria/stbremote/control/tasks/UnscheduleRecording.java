/*
 * Cancels a scheduled recording through RMSWebservice on a worker task, then clears the recording
 * mark in the shared EPGCache. It uses a DataTvEvent when one is given, and otherwise an
 * RMSEPGItem with its channel, month and day. Success is reported with SendIntent and failures
 * with SendIntentError.
 */
package pt.belmeria.stbremote.control.tasks;

import android.util.Log;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.rms.DataTvEvent;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class UnscheduleRecording extends ThreadedTask{

	RMSWebservice webservice;
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	public UnscheduleRecording(final DataTvEvent event, final RMSEPGItem epgitem, final Channel epgitemchannel, final int month, final int day){
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// The event's id takes precedence over the EPG item's; with neither, a null id
					// is passed to the webservice.
					String eventid = null;
					if (event!=null){
						eventid = event.eventId;
					} else if (epgitem!=null) eventid = epgitem.eventid;
					
					if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "unscheduling eventid="+eventid);

					webservice = new RMSWebservice(context);
					webservice.UnscheduleRecording(eventid);
					
					// update global cache if it exists
					EPGCache epgcache = EPGCache.getInstance();
					// The cache is updated only after the webservice call returns, so a failed
					// unschedule leaves it untouched; epgitemchannel, month and day are used only
					// in the EPG item branch.
					if (epgcache!=null){
						if (event!=null){
							Channel channel = ChannelsManager.RetrieveChannelFromName(context, event.channelName);
							epgcache.UnsetRecordingScheduled(channel, eventid);
						} else if (epgitem!=null){
							epgcache.UnsetRecordingScheduled(epgitemchannel, eventid, month, day);
						} else {
							// dont know which exactly to clear, so just clear all
							epgcache.clear();
						}
					}
					
					// Unlike the error paths, success is sent without checking the stop flag.
					SendIntent(null, true);
					
				} catch (HandledException e){
					if (stop==false) SendIntentError(e.getMessage());
				} catch (Exception e) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if (stop==false) SendIntentError(e.getMessage());
				}
			}
		};
		settask(runnable);
	}
	
	public void stop(){
		super.stop();
		interrupt();
		if (webservice!=null) webservice.cancel();
	}
	
}
