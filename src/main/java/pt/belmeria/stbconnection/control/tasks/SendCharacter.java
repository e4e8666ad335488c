/*
 * Task that sends one character to the box through the shared STBManager's buffered character
 * sending, vibrating first when vibration is enabled. If no manager exists, nothing is sent but
 * success is still reported. A HandledException is ignored without a report, and other exceptions
 * are reported unless the task was stopped.
 */
package pt.belmeria.stbconnection.control.tasks;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbconnection.util.VibrationManager;

public class SendCharacter extends ThreadedTask
{ 
	
	public SendCharacter(final char c)
	{
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
			
		    		STBManager sm = STBManager.getinstance();
		    		if(sm != null)
		    		{
		    			if(STBConnectionCurrentConfiguration.isVibrationEnabled(context))
		            		VibrationManager.Vibrate(context);
		    			
		    			sm.sendcharacterbuffered(c);
		    		}
		        	
		        	SendIntent(null, true);
					
				}
				catch(HandledException e)
				{
				} 
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		
		settask(runnable);
	}
}
