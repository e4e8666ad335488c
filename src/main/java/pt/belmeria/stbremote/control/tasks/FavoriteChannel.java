/*
 * Marks or unmarks a channel, found by acronym, as a favorite on a background task through
 * ChannelsManager. It then sends a success intent with no extras, or an error intent unless the
 * task was stopped.
 */
package pt.belmeria.stbremote.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class FavoriteChannel extends ThreadedTask {

	public FavoriteChannel(String acronym, boolean isfavorite) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					ChannelsManager.SetFavorite(context, acronym, isfavorite);
					SendIntent(null,true);
				} catch (HandledException e) {
					if(!stop)
						SendIntentError(e.getMessage());
				} catch (Exception e) {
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
