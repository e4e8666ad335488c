/*
 * Classifies the display by its density scale factor for old platforms, comparing it to 0.75, 1.0
 * and 1.5 and returning ldpi, mdpi or hdpi. Because the comparisons use exact float equality, any
 * other factor yields unknown, so a factor of 1.33 would not round to mdpi.
 */
package pt.belmeria.stbremote.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.util.DensityManager.Density;
import pt.belmeria.stbremote.util.DensityManager.DensityDiscovery;

public class DensityCupcake implements DensityDiscovery {

	boolean DEBUG = false;
	
	Context context;
	
	/**
	 * Scale factors for the three buckets, relative to a 160 dpi baseline, so 0.75 corresponds to
	 * 120 dpi and 1.5 to 240 dpi.
	 */
	private float lowdensity = 0.75f;
	private float mediumdensity = 1.0f;
	private float highdensity = 1.5f;
	
	public DensityCupcake(Context context) {
		this.context = context;
	}
	
	@Override
	public Density getDensity() {
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"density=" + metrics.density);
		return  metrics.density == mediumdensity ? Density.mdpi : 
			metrics.density==highdensity ? Density.hdpi : 
			metrics.density==lowdensity ? Density.ldpi : Density.unknown;
		 
	}

}
