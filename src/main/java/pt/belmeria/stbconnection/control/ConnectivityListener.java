/*
 * Turns system connectivity and Wi-Fi broadcasts into STBConnectionService.NetworkStateChanged
 * calls for the wifi network type, and only while STBConnectionService.applicationstarted is set.
 * A connectivity broadcast reports Wi-Fi up when the network is connected and is Wi-Fi by name or
 * by type. A supplicant DISCONNECTED state or a Wi-Fi DISABLING state reports it down. Every other
 * path only writes log lines when DEBUG is on.
 */
package pt.belmeria.stbconnection.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class ConnectivityListener extends BroadcastReceiver {

	/**
	 * Copied from the configuration when the receiver object is created, so later changes to the
	 * configuration flag do not affect this instance.
	 */
	boolean DEBUG= STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	
	@Override
	public void onReceive(Context context, Intent intent) {

        String action= intent.getAction();
        
        if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, action+"");
        
        if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){

        	NetworkInfo ni= (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, ni.toString());
        	
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "state="+ni.getState());
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "detailedstate="+ni.getDetailedState());
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "isavailable="+ni.isAvailable());
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "isconnected="+ni.isConnected());
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "isconnecting="+ni.isConnectedOrConnecting());
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "typeint="+ni.getType());
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "typestring="+ni.getTypeName());
        	
        	boolean notify= false;
        	
        	// Requires both the CONNECTED state and isConnected; a CONNECTING network sends no
        	// notification.
        	if (ni.getState()== NetworkInfo.State.CONNECTED && ni.isConnected()){
        		// The type name is tried first, case-insensitively, with the numeric TYPE_WIFI as
        		// a fallback; for example, a name of "wifi" or type TYPE_WIFI both count, while a
        		// mobile network leaves notify false.
        		if (ni.getTypeName()!= null &&
        			ni.getTypeName().equalsIgnoreCase("WIFI"))
        			notify= true;
        		else if (ni.getType()== ConnectivityManager.TYPE_WIFI)
        			notify= true;
        	}
        	
        	// The up-notification is sent only after the service has marked the application
        	// started.
        	if (STBConnectionService.applicationstarted && notify){
        	
        		STBConnectionService.NetworkStateChanged(context, STBConnectionService.NetworkType.wifi, true);
        	}
        }
        
        // This chain is separate from the connectivity check above, so a connectivity broadcast
        // goes through that block and matches none of these branches.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
        	
        	String o= intent.getStringExtra(WifiManager.EXTRA_WIFI_STATE);
        	
        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "o="+o);
        }else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
        	
        	SupplicantState state= (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        	
        	// Only the DISCONNECTED supplicant state reports Wi-Fi down; scanning, associating and
        	// other states are ignored.
        	if (state== SupplicantState.DISCONNECTED && STBConnectionService.applicationstarted){
        		
        		STBConnectionService.NetworkStateChanged(context, STBConnectionService.NetworkType.wifi, false);	
        	}
        }else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){

			// The state is read from WifiManager at receive time rather than from the broadcast's
			// extras.
			WifiManager mgr= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int wifi_state= mgr.getWifiState();
			
			// Only DISABLING reports Wi-Fi down; DISABLED, ENABLED, ENABLING and UNKNOWN lead to
			// logging only.
			if (wifi_state== WifiManager.WIFI_STATE_DISABLING && STBConnectionService.applicationstarted) 
				STBConnectionService.NetworkStateChanged(context, STBConnectionService.NetworkType.wifi, false);	
			
			if (DEBUG){
				if (wifi_state== WifiManager.WIFI_STATE_DISABLED)
					Log.e(STBConnectionCurrentConfiguration.TAG, "WIFI_STATE_DISABLED");
				else if (wifi_state== WifiManager.WIFI_STATE_DISABLING)
					Log.e(STBConnectionCurrentConfiguration.TAG, "WIFI_STATE_DISABLING");
				else if (wifi_state== WifiManager.WIFI_STATE_ENABLED)
					Log.e(STBConnectionCurrentConfiguration.TAG, "WIFI_STATE_ENABLED");
				else if (wifi_state== WifiManager.WIFI_STATE_ENABLING)
					Log.e(STBConnectionCurrentConfiguration.TAG, "WIFI_STATE_ENABLING");
				else if (wifi_state== WifiManager.WIFI_STATE_UNKNOWN)
					Log.e(STBConnectionCurrentConfiguration.TAG, "WIFI_STATE_UNKNOWN");
			}

			// The connection info is fetched only to log when it is null.
			WifiInfo wi= mgr.getConnectionInfo();
			
			if (wi== null)
				if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "wifiinfo null");
        }
	}

}
