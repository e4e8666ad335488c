/*
 * Abstract provider of service addresses and credentials, reached through a static holder: the
 * application installs a concrete subclass with putInstance, and callers such as the network check
 * fetch it with getInstance.
 */
package pt.belmeria.stbconnection.control.config;

import android.content.Context;

public abstract class STBConnectionURLManager {
	static STBConnectionURLManager singleton;
	
	public static STBConnectionURLManager getInstance()
	{
		// Null until putInstance has been called.
		return singleton;
	}
	public static void putInstance(STBConnectionURLManager newsingleton)
	{
		singleton = newsingleton;
	}
	
	public abstract String getMEONetworkValidation();

	public abstract String getRoseButton();

	public abstract String getRoseButtonSecret();

	/**
	 * Subclasses use this to read their values from string resources.
	 */
	protected String retrieve(Context ctx, int resid)
	{		
		return ctx.getString(resid);
	}
}
