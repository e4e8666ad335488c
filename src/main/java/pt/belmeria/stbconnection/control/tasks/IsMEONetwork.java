/*
 * Background task that checks whether the phone is on the operator's network. It requires an
 * associated Wi-Fi link, then resolves the validation host name supplied by
 * STBConnectionURLManager through DNS. A successful lookup is sent back in a bundle under the
 * task's action name.
 */
package pt.belmeria.stbconnection.control.tasks;

import android.os.Bundle;

import java.net.InetAddress;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.config.STBConnectionURLManager;

public class IsMEONetwork extends ThreadedTask {

	 public IsMEONetwork() {
	
		Runnable r = new Runnable() {			
			@Override
			public void run() {
				try {
					// Without Wi-Fi the task sends the error "not wifi" and returns before any
					// lookup.
					if (!STBConnectionCurrentConfiguration.isWifiOn(context))
						throw new Exception("not wifi");
					} catch (Exception e) {
						if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
							e.printStackTrace();
						if (!stop)
							SendIntentError(e.getMessage());
						return;
				}
				
				
				try {
					// Throws if no URL manager has been installed, which leads to an error report.
					String url = STBConnectionURLManager.getInstance().getMEONetworkValidation();
					// An unresolvable name makes getByName throw, so that case goes to the error
					// path rather than sending false.
					InetAddress ia = InetAddress.getByName(url);
					Bundle intentBundle = new Bundle();	
					intentBundle.putBoolean(action, ia == null ? false : true);
					SendIntent(intentBundle, true);
				} catch (Exception e) {
					if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());

				}
				
			}
		};
		settask(r);
			
	}
}
