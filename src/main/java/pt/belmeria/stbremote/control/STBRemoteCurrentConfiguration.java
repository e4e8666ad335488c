/*
 * Holds app-wide debug switches and constants, plus static helpers that keep small settings in the
 * default SharedPreferences. These settings are a generated device id, the last message-check
 * time, one stored cloud message, legal and tutorial flags, and vibration. Other helpers ask the
 * platform for Wi-Fi, mobile and general network state and read this package's version info. A few
 * calls delegate to task, user-manager and webservice classes. Every preference write uses commit,
 * which writes synchronously.
 */
package pt.belmeria.stbremote.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.tasks.MeofrontPopulation;
import pt.belmeria.stbremote.control.tasks.PopulateChannelList;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.CloudMessage;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.rms.RMSWebservice;

public class STBRemoteCurrentConfiguration {
	
	public static String TAG = "STBRemote";
	public static boolean TESTING_MODE = false;
	public static boolean DEBUG_CONTROLLER = false;
	public static boolean DEBUG_SHOW_EXCEPTIONS = false;
	/**
	 * Captures DEBUG_CONTROLLER's value at class initialisation; later assignments to
	 * DEBUG_CONTROLLER do not change it.
	 */
	static boolean DEBUG = DEBUG_CONTROLLER;
	
	static boolean DEBUG_EVERYTHING = true;
	
	public static boolean USE_EXIT =false;
	
	
	public static int DATABASE_VERSION = 1;
	/**
	 * These four are final copies taken when the class loads, so reassigning DATABASE_VERSION at
	 * run time does not change them.
	 */
	public static final int DATABASE_VERSION_CHANNELS = DATABASE_VERSION;
	public static final int DATABASE_VERSION_USERS = DATABASE_VERSION;
	public static final int DATABASE_VERSION_APPLICATIONS = DATABASE_VERSION;
	public static final int DATABASE_VERSION_STBS = DATABASE_VERSION;
	
	public static final int CACHE_TIMEOUT = 1000*60*10;
	
	public static final int CLOUDMESSAGESPERIOD = 1;
	
	public static final int SHARING_ALLOWED_VERIFICATION_PERIOD = 12;
	
	public static boolean DEFAULT_SHARING = true;
	
	/**
	 * The id is built only once and then persisted, so every later call returns the same stored
	 * string. It joins a fixed prefix, the platform ANDROID_ID and the creation time in
	 * milliseconds, so clearing app data yields a different id even on the same device.
	 */
	public static String getAndroidID(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("androidid")) {
			String toreturn = prefs.getString("androidid",null);
			if (toreturn!=null) {
				return toreturn;
			}
		}
		
		String toreturn = "MEOREMOTE_"+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+"_"+Calendar.getInstance().getTimeInMillis();
		prefs.edit().putString("androidid", toreturn).commit();
		if (DEBUG) {
			Log.e(TAG,"generated androidid="+toreturn);
		}
		
		return toreturn;
		
	}
	
	/**
	 * Example: with a stored check 36 hours ago, daysdiff is 1.5, which exceeds
	 * CLOUDMESSAGESPERIOD of 1, so it returns true; 12 hours ago gives 0.5 and false. A missing or
	 * non-positive timestamp also returns true.
	 */
	public static boolean ShouldCheckForMessages(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("checkformessages")) {
			long milis = prefs.getLong("checkformessages",-1);
			if (milis>0) {
				long now = Calendar.getInstance().getTimeInMillis();
				double daysdiff = ((double)(now-milis)/1000/60/60/24);
				if (DEBUG) {
					Log.e(TAG,"daysdiff="+daysdiff);
				}
				if ( daysdiff > CLOUDMESSAGESPERIOD) {
					return true;
				}
				return false;
			}
		}
		return true;
	}
	public static void setCheckedForMessages(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putLong("checkformessages", Calendar.getInstance().getTimeInMillis()).commit();
	}
	
	
	/**
	 * Only one message is kept; a new call overwrites all four keys.
	 */
	public static void putCloudMessage(Context context,CloudMessage message) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("cloudmessage_title", message.title);
		editor.putString("cloudmessage_desc", message.description);
		editor.putString("cloudmessage_uri", message.uri);
		editor.putLong("cloudmessage_date", message.when);
		
		editor.commit();
	}
	public static CloudMessage getCloudMessage(Context context) {
		CloudMessage toreturn = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Presence of the title key alone decides whether a message exists; missing other keys
		// come back as null, or -1 for the date.
		if (prefs.contains("cloudmessage_title")) {
			toreturn = new CloudMessage();
			toreturn.title = prefs.getString("cloudmessage_title", null);
			toreturn.description = prefs.getString("cloudmessage_desc", null);
			toreturn.uri = prefs.getString("cloudmessage_uri", null);
			toreturn.when = prefs.getLong("cloudmessage_date", -1);
		}
		return toreturn;
	}
	public static void clearCloudMessage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		
		editor.remove("cloudmessage_title");
		editor.remove("cloudmessage_desc");
		editor.remove("cloudmessage_uri");
		editor.remove("cloudmessage_date");
		
		editor.commit();
	}

	public static boolean AcceptedLegal(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("acceptedlegal")) {
			return prefs.getBoolean("acceptedlegal", false);
		}
		return false;
	}
	public static void setLegalAccepted(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("acceptedlegal", true).commit();
	}
	
	public static boolean ShownTutorial(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("showntutorial")) {
			return prefs.getBoolean("showntutorial", false);
		}
		return false;
	}
	public static void setShownTutorial(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("showntutorial", true).commit();
	}
	
	/**
	 * Chooses a cache size from the VM heap limit. For example, a maxMemory of 24 MiB is above 16
	 * MiB and at most 32 MiB, so it returns 60; an unlimited heap, reported as Long.MAX_VALUE, or
	 * anything above 48 MiB, gives 1000.
	 */
	public static int getCacheMaximumItems() {
		int maximumcacheitems = 60;
		long maxmem = Runtime.getRuntime().maxMemory();
		if (maxmem == Long.MAX_VALUE) {
			if (DEBUG){
				Log.e(TAG,"Long.MAX_VALUE");
			}
			maximumcacheitems = 1000;
		}
		else {
			if (DEBUG) {
				Log.e(TAG,"max mem="+maxmem);
			}
			if (maxmem<=1024*1024*16) {
				maximumcacheitems = 30;
			}
			else if (maxmem<=1024*1024*32) {
				maximumcacheitems = 60;
			}
			else if (maxmem<=1024*1024*48) {
				maximumcacheitems = 70;
			}
			else {
				maximumcacheitems = 1000;
			}
		}
		
		if (DEBUG) {
			Log.e(TAG,"maximumcacheitems="+maximumcacheitems);
		}
		return maximumcacheitems;
	}
	
	
	public static boolean isMeoInteractiveAvailable(Context context){
		return MeofrontPopulation.hasbeenupdated(context);
	}
	public static boolean isChannelsListAvailable(Context context){
		return PopulateChannelList.hasbeenupdated(context);
	}
	
	/**
	 * The result starts as the adapter's enabled state and is then narrowed. With connection info
	 * present, it also needs a non-null BSSID and a COMPLETED supplicant state. When
	 * getConnectionInfo returns null, the enabled state alone is returned.
	 */
	public static boolean isWifiOn(Context context){
		
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo wi = wm.getConnectionInfo();
		
		
		boolean wifistate = wm.isWifiEnabled();
		
		
		if (wifistate && wi!=null) {
			
			if (wi.getBSSID()==null) {
				wifistate = false;
			}
			if (wi.getSupplicantState()!=SupplicantState.COMPLETED) {
				wifistate = false;
			}
		}
		
		if (DEBUG) {
			Log.e(TAG,"wifi connectivity is "+wifistate);
		}
		return wifistate;
	
	}
	
	public static boolean isMobileNetworkOn(Context context) {
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info!=null) {
			// The type name is checked case-insensitively first, and the TYPE_MOBILE constant is
			// used as a fallback when the name does not match.
			if (info.getTypeName()!=null && info.getTypeName().equalsIgnoreCase("mobile")) {
				if (DEBUG) {
					Log.e(TAG,"mobile network connectivity is "+ info.isConnected());
				}
				return info.isConnected();
			}
			else if (info.getType()==ConnectivityManager.TYPE_MOBILE) {
				if (DEBUG) {
					Log.e(TAG,"mobile network connectivity is "+ info.isConnected());
				}
				return info.isConnected();
			}
			
		}
		if (DEBUG) {
			Log.d("a","mobile network connectivity is not available");
		}
		return false;
	}
	
	/**
	 * True only when there is an active network and it reports connected; no active network gives
	 * false.
	 */
	public static boolean isNetworkOn(Context context){
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info!=null) {
			if (DEBUG) {
				Log.e(TAG,"network connectivity is "+ info.isConnected());
			}
			return info.isConnected();
		}
		if (DEBUG) {
			Log.d("a","network connectivity is not available");
		}
		return false;
		
	}
	
	public static boolean isUserLoggedIn(Context context) {
		return RMSWebservice.isUserLoggedIn(context);
	}
	
	/**
	 * Returns the first user flagged isdefault, or null when none is flagged or when loading the
	 * users fails.
	 */
	public static User getCurrentUser(Context context){
		try{
			
			ArrayList<User> users = UserManager.getAllUsers(context);
			for (User user:users) {
				if (user.isdefault) {
					return user;					
				}
			}
			
			return null;
		}
		catch (HandledException e) {
			
		}
		catch (Exception e) {
			if (DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
		}
		
		return null;
		
	}
	
	/**
	 * Yields 0 if the package info cannot be read.
	 */
	public static int getApplicationPackageCode(Context context){
		int toreturn = 0;
		try{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			toreturn = info.versionCode;
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
		}
		return toreturn;
	}
	
	/**
	 * Yields null if the package info cannot be read.
	 */
	public static PackageInfo getApplicationPackage(Context context) {
		PackageInfo toreturn = null;
		try {
			PackageManager pm = context.getPackageManager();
			toreturn = pm.getPackageInfo(context.getPackageName(), 0);
			
			
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
		}
		return toreturn;
		
	}
	
	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean isVibrationEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains("vibrationenabled")) {
			boolean toreturn = prefs.getBoolean("vibrationenabled", true);
			if (DEBUG) {
				Log.e(TAG,"isVibrationEnabled "+toreturn);
			}
			return toreturn;
		}
		if (DEBUG) {
			Log.e(TAG,"isVibrationEnabled default");
		}
		return true;
	}
	public static void setVibrationEnabled(Context context,boolean vibrate) {
		if (DEBUG) {
			Log.e(TAG,"setVibrationEnabled "+vibrate);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("vibrationenabled", vibrate).commit();
	}
	
	public static boolean USE_GC = false;
}
