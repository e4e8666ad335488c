/*
 * Reads the stored channels for a search type and sort order on a background task. It sends them
 * as a parcelable list in the success intent, keyed by the task's action string, or sends an error
 * unless stopped.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;

import java.util.ArrayList;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;

public class RetrieveChannelList extends ThreadedTask {
	
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	public RetrieveChannelList(final ChannelsManager.SearchType searchtype, final ChannelsManager.SortMethod sortmethod){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try{
					ArrayList<Channel> channels = ChannelsManager.RetrieveChannels(context, searchtype, sortmethod);
					// An empty result for the "all" search clears the population timestamp and
					// version. The next PopulateChannelList.shouldupdate then sees a last update
					// at time 0 and returns true, while this task reports an error.
					if(channels.size()==0 && searchtype==ChannelsManager.SearchType.all){
						PopulateChannelList.reset(context);
						throw new Exception("channel list is empty");
					}
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList(action, channels);
					SendIntent(bundle,true);
				}
				catch (HandledException e) {
					if(!stop)
						SendIntentError(e.getMessage());
				}
				catch (Exception e) {
					if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				}
				
			}
		};
		settask(r);
	}
}
