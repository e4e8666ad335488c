/*
 * Resolves an Android string resource id to its text through the given context's resources, and
 * keeps package-level static encryption and debug settings.
 */
package pt.belmeria.stbremote.security;

import android.content.Context;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class ResourceManager {
	
	static boolean ENCRYPTION = false;
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	static String ENCRYPTION_PREFIX = "encrypted_";
	static byte formatVersion = 1;
		
	public static String getString(Context context, int resourceid)
	{
		return context.getResources().getString(resourceid);
	}

}
