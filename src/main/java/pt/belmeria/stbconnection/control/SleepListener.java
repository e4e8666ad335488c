/*
 * Stops STBConnectionService when the screen turns off, but only while
 * STBConnectionService.applicationstarted is set; screen-on and other actions are ignored.
 */
package pt.belmeria.stbconnection.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class SleepListener extends BroadcastReceiver {

	boolean DEBUG= STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	
	@Override
	public void onReceive(Context context, Intent intent) {

        if (STBConnectionService.applicationstarted){
        	
        	String action= intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {

    			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "ACTION_SCREEN_OFF");
            	
                Intent stopintent= new Intent(context, STBConnectionService.class);

                // Stopping the service here means it has to be started again by other code once
                // the screen is back on.
                context.stopService(stopintent);
                
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

            	// nothing to do when the screen turns on
            }
        }
	}
}
