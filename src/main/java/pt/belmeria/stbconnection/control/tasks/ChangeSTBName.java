/*
 * Background task that renames a stored box, keyed by its gateway MAC and box MAC, and reports
 * success or the exception's message.
 */
package pt.belmeria.stbconnection.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.discovery.BoxInfoInterface;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;

public class ChangeSTBName extends ThreadedTask {
	public ChangeSTBName(DataBoxInfo dbi,String name)
	{
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {				
					BoxInfoInterface bif = new BoxInfoInterface(context);
					// Both MACs come from the given box info, so the same box name on another
					// gateway is not affected.
					bif.updateBoxName(dbi.getGatewayMac(),dbi.getboxMac(),name);
					SendIntent(null, true);
				} catch (Exception e) {
					if (!stop)
						SendIntentError(e.getMessage());
				}
				
			}
		};
		settask(r);
	}

}
