/*
 * Picks a density detector by platform level and returns its answer.
 */
package pt.belmeria.stbremote.util;

import android.content.Context;
import android.os.Build;

public class DensityManager {

	public enum Density {
		ldpi,
		mdpi,
		hdpi,
		unknown
	}

	public static Density getDensity(Context context) {
		DensityDiscovery densitydiscovery;
		// densityDpi only exists from API level 4, so levels 3 and below fall back to the
		// scale-factor check; a non-numeric SDK string throws NumberFormatException here.
		if (Integer.parseInt(Build.VERSION.SDK)<=3 ) {
			densitydiscovery = new DensityCupcake(context);
		}
		else {
			densitydiscovery = new DefaultDensity(context);
		}
		return densitydiscovery.getDensity();
	}
	
	public interface DensityDiscovery {
		public Density getDensity();
	}
	
}
