/*
 * Maps the default display's densityDpi bucket to the Density enum by exact match against the low,
 * medium and high constants. Any other bucket, such as 320 dpi, comes back as unknown.
 */
package pt.belmeria.stbremote.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import pt.belmeria.stbremote.util.DensityManager.Density;
import pt.belmeria.stbremote.util.DensityManager.DensityDiscovery;

public class DefaultDensity implements DensityDiscovery {

	Context context;
	
	public DefaultDensity(Context context) {
		this.context = context;
	}
	
	@Override
	public Density getDensity() {
		// Asks the window manager for the current display metrics; the Context must be able to
		// supply the window service.
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM ? Density.mdpi : 
				metrics.densityDpi==DisplayMetrics.DENSITY_HIGH ? Density.hdpi : 
				metrics.densityDpi==DisplayMetrics.DENSITY_LOW ? Density.ldpi : Density.unknown;
		
	}

}
