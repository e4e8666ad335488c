/*
 * Makes the device vibrate once for 50 milliseconds through the Context's system vibrator service.
 */
package pt.belmeria.stbconnection.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationManager
{
	public static void Vibrate(Context context)
	{
	    Vibrator vibrator;
	    String vibratorService = Context.VIBRATOR_SERVICE;
	    vibrator = (Vibrator)context.getSystemService(vibratorService);
	    vibrator.vibrate(50);
	}
};
