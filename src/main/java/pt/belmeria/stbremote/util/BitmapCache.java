/*
 * Holds one lazily created instance shared across the app. getInstance(Context) creates it on the
 * first call and returns that same object afterwards, while getInstance() only returns it and
 * yields null until the Context overload has run once.
 */
package pt.belmeria.stbremote.util;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapCache {

	boolean DEBUG = false;
	static BitmapCache singleton=null;
	
	private BitmapCache(Context c) {

	}

	public static BitmapCache getInstance() {
		return singleton;
	}
	
	public static BitmapCache getInstance(Context c) {
		if (singleton!=null) {
			return singleton;
		}
		else {
			singleton = new BitmapCache(c);
			return singleton;
		}
	}

	public Bitmap get( String url ) {
		return null;
	}

	public void put( String url, Bitmap obj ) {
		
	}
	
	public void clear() {
		
	}
	

}
