/*
 * Vibrates the device for 50 ms through the system vibrator service, which requires the VIBRATE
 * permission.
 */
package pt.belmeria.stbremote.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationManager {
	
	public static void Vibrate(Context context) {
		
		Vibrator v = 
			(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(50);
		
	}
	
}
