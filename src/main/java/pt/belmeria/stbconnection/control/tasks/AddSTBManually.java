/*
 * Background task that validates a box typed in by IP address and, when it is accepted, saves it
 * as the box session. It reports success or an error message through the task's intents, and it
 * stays quiet once stopped.
 */
package pt.belmeria.stbconnection.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.BoxSession;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.discovery.NewSTBProcessor;
import pt.belmeria.stbconnection.util.HandledException;

public class AddSTBManually extends ThreadedTask {

	NewSTBProcessor stbprocessor;
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;

	public AddSTBManually(final String ip) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Kept in a field so stop can reach the processor while process is running.
					stbprocessor = new NewSTBProcessor(context, ip);
					DataBoxInfo dbi = stbprocessor.process(true);
					// A null result means the address did not answer as a box and is reported as
					// an invalid IP.
					if (dbi != null) {
						BoxSession bs = new BoxSession(context);
						bs.setBoxSession(dbi);						
						SendIntent(null, true);
						} 
					else 
						if (!stop)
							SendIntentError("invalid stb ip");
				
				} catch (HandledException e) {
					// Errors are dropped after stop so a cancelled task sends no failure report.
					if (!stop)
						SendIntentError(e.getMessage());
					} 
				catch (Exception e) {
					if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
					}

			}
		};
		settask(r);		
	}

		
	@Override
	public void stop() {
		super.stop();
		try {
			interrupt();
			// stbprocessor is still null if stop comes before run starts; the exception that
			// follows is caught below.
			stbprocessor.stop();
		} catch (Exception e) {
			if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}	
	}

}
