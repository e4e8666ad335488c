package pt.belmeria.stbconnection.control.tasks;

import android.os.Bundle;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.STBManager;

public class RetrieveConnectionState extends ThreadedTask {

	/**
	 * The state is read and sent when the task runs, after the service has set its parameters. A
	 * missing manager reports isconnected as false.
	 */
	public RetrieveConnectionState() {		
		settask(new Runnable() { public void run() {
		try {
			STBManager stbman = STBManager.getinstance();
			boolean isconnected = false;
			if (stbman!=null) {
				isconnected = stbman.isconnected();											
			}
			Bundle intentBundle = new Bundle();	
			intentBundle.putBoolean("isconnected", isconnected);
			SendIntent(intentBundle, true);			
		} catch (Exception e) {	
			if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			if (!stop)
				SendIntentError(e.getMessage());
		}
		} });
	}


}
