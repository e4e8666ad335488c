/*
 * Holds process-wide settings and state for the connection library in static fields, and answers
 * environment questions from Android system services. The task classes use it to share the current
 * set-top box, the manual-disconnect flag and the debug switches. Vibration preference reads and
 * writes go through default shared preferences under keys prefixed with TAG. The state, cache-size
 * and network queries compute fresh answers on each call from the STB manager, runtime memory,
 * WifiManager and ConnectivityManager.
 */
package pt.belmeria.stbconnection.control.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import pt.belmeria.stbconnection.control.STBConnectionService;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;

public class STBConnectionCurrentConfiguration {
	public static boolean DEBUG_CONTROLLER = false;
	/**
	 * show exceptions even they are treated.
	 */
	public static boolean DEBUG_SHOW_EXCEPTIONS = false;
	/**
	 * Copied once when the class initialises, so assigning DEBUG_CONTROLLER later does not change
	 * this class's logging.
	 */
	static boolean DEBUG = DEBUG_CONTROLLER;
	public static String TAG = "STBConnection";
	public static boolean DEBUG_EVERYTHING = true;
	public static boolean USE_EXIT = false;
	public static int DATABASE_VERSION_STBS = 1;
	public static final int SHARING_ALLOWED_VERIFICATION_PERIOD =12;
	public static boolean DEFAULT_SHARING = true;
	/**
	 * Use a garbage collector on cache.
	 */
	public static boolean USE_GC = false;
	public static final int CLOUDMESSAGESPERIOD = 1;
	
	/**
	 * The box chosen by the application; it is kept only in static memory and is null until
	 * setCurrentSTB is called.
	 */
	static DataBoxInfo currentstb;
	
	
	/**
	 * Service class provided through setService
	 */
	public static Class<?> serviceclass;	
	/**
	 * Only stores the class; nothing here reads serviceclass.
	 */
	public static void setService(Class<?> service)
	{
		serviceclass = service;
	}

	
	/**
	 * Set the debug tag
	 * @param intag
	 */
	public static void setTag(String intag){
		TAG = intag;
	}

	/**
	 * Kept in memory only, so it reads false again after the process restarts; the Context
	 * arguments of both accessors are not used.
	 */
	static boolean manually_disconnected = false;
	public static boolean wasManuallyDisconnected(Context context)
	{		
		return manually_disconnected;
	}

	public  static void wasManuallyDisconnected(Context context,boolean wasmanualydisconnected)
	{		
		manually_disconnected = wasmanualydisconnected;
	}
	
	/**
	 * Prepends the current TAG, so with the default tag "vibrationenabled" becomes
	 * "STBConnectionvibrationenabled"; calling setTag changes every key, and values stored under
	 * the old tag are no longer found.
	 */
	private static String getPreferenceWithPrefix(String key)
	{
		return new StringBuilder(String.valueOf(TAG)).append(key).toString(); 
	}

	/**
	 * Returns true when nothing has been stored yet, so vibration is on by default.
	 */
	public static boolean isVibrationEnabled(Context context) {
		boolean res = true;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.contains(getPreferenceWithPrefix("vibrationenabled")))
		{
			res = preferences.getBoolean(getPreferenceWithPrefix("vibrationenabled"), true);
			if (DEBUG)
				Log.e(TAG, "isVibrationEnabled " + res);			
		}
		else
			if (DEBUG)
				Log.e(TAG, "isVibrationEnabled default");
		return res;
	}
	
	public static void setVibrationEnabled(Context context,boolean vibrationenabled)
	{
		if (DEBUG)
			Log.e(TAG, "setVibrationEnabled " + vibrationenabled);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a later read on any thread sees the new value.
		preferences.edit().putBoolean(getPreferenceWithPrefix("vibrationenabled"), vibrationenabled).commit();
	}
	
	

	/**
	 * Get what you earlier stored with setCurrentSTB the current stb
	 * @return
	 */
	public static DataBoxInfo getCurrentSTB() {
		return currentstb;
	}

	/**
	 * store the current stb on your application, to verify it later if it
	 * is still the same as the current connected
	 * @param current
	 */
	public static void setCurrentSTB(DataBoxInfo current) {
		currentstb = current;		
	}

	/**
	 * Sizes the cache from the VM heap limit: up to 16 MB gives 30 items, up to 32 MB gives 60, up
	 * to 48 MB gives 70, and anything larger gives 1000; a 24 MB heap therefore yields 60.
	 */
	public static int getCacheMaximumItems() {
		long maxmem = Runtime.getRuntime().maxMemory();
		int maximumcacheitems = 30;
		// maxMemory returns Long.MAX_VALUE when the runtime has no heap limit, which is treated
		// like a large heap.
		if (maxmem==Long.MAX_VALUE) {
			if (DEBUG) Log.e(TAG,"Long.MAX_VALUE");
			maximumcacheitems = 1000;
		} else {
			if (DEBUG) Log.e(TAG,"max mem=" + maxmem);
			if (maxmem<=(1024*1024*16)) {
				maximumcacheitems = 30;
			} else if (maxmem<=(1024*1024*32)) {
				maximumcacheitems = 60;
			} else if (maxmem<=(1024*1024*48)) {
				maximumcacheitems = 70;
			} else
				maximumcacheitems = 1000;
		}
		if (DEBUG) Log.e(TAG,"maximumcacheitems=" + maximumcacheitems);
		return maximumcacheitems;
	}

	/**
	 * A live manager's own state wins; without one, a running discovery action reports discovery,
	 * and otherwise the state is unavailable.
	 */
	public static STBConnectionManager.STBConnectionState getSTBState() {
		STBManager stbManager = STBManager.getinstance();
		STBConnectionManager.STBConnectionState currentstate = null;
		if (stbManager != null)
			currentstate = stbManager.getCurrentState();
		else if(STBConnectionService.isActionInProgress(STBConnectionService.ACTION_STB_DISCOVERY))
			currentstate = STBConnectionManager.STBConnectionState.discovery;
		else
			currentstate = STBConnectionManager.STBConnectionState.unavailable;
		return currentstate;
	}

	/**
	 * Counts Wi-Fi as on only when it is enabled and associated: the BSSID must be present and the
	 * supplicant state must be COMPLETED.
	 */
	public static boolean isWifiOn(Context context) {
		WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		
		boolean wifistate = wifimanager.isWifiEnabled();
		if (wifistate)
		{
			// Without connection info, the result is simply whether Wi-Fi is enabled.
			if (wifiinfo!=null)
			{
				if (wifiinfo.getBSSID()==null) wifistate=false;
				if (wifiinfo.getSupplicantState()!=SupplicantState.COMPLETED) wifistate=false;
			}
		}
		if (DEBUG)
			Log.e(TAG,"wifi connectivity is " + wifistate);
		return wifistate;
	}



	/**
	 * Looks only at the active network, so a connected mobile radio reports false while Wi-Fi is
	 * the active network.
	 */
	public static boolean isMobileNetworkOn(Context context) {
		ConnectivityManager connectman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ninfo = connectman.getActiveNetworkInfo();		
		if (ninfo!=null) {
			// A type name of "mobile" in any case is matched first; the TYPE_MOBILE constant is
			// the fallback for other names.
			if (ninfo.getTypeName()!=null && ninfo.getTypeName().equalsIgnoreCase("mobile")) {
					if (DEBUG)
						Log.e(TAG,"mobile network connectivity is " + ninfo.isConnected());
					return ninfo.isConnected();
				}
			else
				if (ninfo.getType()== ConnectivityManager.TYPE_MOBILE) {
					if (DEBUG)
						Log.e(TAG,"mobile network connectivity is " + ninfo.isConnected());
					return ninfo.isConnected();	
				}
		} 			
		if (DEBUG)
			Log.d("a","mobile network connectivity is not available");
		return false;
		
	}

	/**
	 * True when any active network, of any type, is connected; no active network gives false.
	 */
	public static boolean isNetworkOn(Context context) {
		ConnectivityManager connectman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ninfo = connectman.getActiveNetworkInfo();		
		if (ninfo!=null) {
			if (DEBUG)
				Log.e(TAG,"network connectivity is " + ninfo.isConnected());
			return ninfo.isConnected();	
		} else if (DEBUG) Log.d("a","network connectivity is not available");
		return false;
	}

}
