/*
 * Asks RMSWebservice to schedule a recording for programId at the given date and time, then
 * records the returned event id in EPGCache against the channel, programme and slot. Success is
 * sent with no payload, and stop cancels the webservice request.
 */
package pt.belmeria.stbremote.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class ScheduleRecording extends ThreadedTask {


	public ScheduleRecording(final Channel channel, final String programId, final int year, final int month, final int day, final int hour, final int min) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					webservice = new RMSWebservice(context);
					// year goes to the webservice but not to the cache, which takes only month,
					// day, hour and min.
					String eventid = webservice.ScheduleRecording(programId, year, month, day, hour, min);

					EPGCache epgcache = EPGCache.getInstance();
					// If the webservice call throws, this step is skipped, the cache is left as it
					// was and the error is reported instead.
					if(epgcache != null)
						epgcache.SetRecordingScheduled(channel,programId,eventid,month, day, hour, min);
					
					
					SendIntent(null, true);

				} catch (HandledException e) {

					if (!stop)
						SendIntentError(e.getMessage());

				} catch (Exception e) {

					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();

					if (!stop)
						SendIntentError(e.getMessage());

				}

			}
		};

		settask(r);

	}

	RMSWebservice webservice;

	@Override
	public void stop() {
		super.stop();
		// Cancelling webservice ends the request run may be waiting on; the catch blocks send an
		// error only while stop is false.
		interrupt();

		if (webservice != null)
			webservice.cancel();

	}

}
