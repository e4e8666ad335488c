/*
 * Fetches the list of scheduled recordings through RMSWebservice on the worker thread and sends it
 * as a Parcelable list under action, or sends the error message if the request fails while the
 * task is still running; stop cancels the request in flight.
 */
package pt.belmeria.stbremote.control.tasks;

import android.os.Bundle;

import java.util.ArrayList;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.rms.DataTvEvent;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class RetrieveScheduledRecordings extends ThreadedTask {

	public RetrieveScheduledRecordings() {

		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {

					webservice = new RMSWebservice(context);
					ArrayList<DataTvEvent> output = webservice.RetrieveScheduledRecordings();

					Bundle b = new Bundle();
					b.putParcelableArrayList(action, output);

					SendIntent(b, true);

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

	/**
	 * Written by run and read by stop from another thread; null until run starts the request.
	 */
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
