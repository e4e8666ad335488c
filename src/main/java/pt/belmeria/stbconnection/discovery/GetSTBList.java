/*
 * Runs as a threaded task that builds the list of known boxes for the current gateway and drops
 * any that no longer answer a ping. It then sorts the rest by the last IP number and sends them
 * back in a Bundle under the inherited action key. A failure is sent as an error message unless
 * the task was stopped.
 */
package pt.belmeria.stbconnection.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class GetSTBList extends ThreadedTask {
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;

	/**
	 * Both are looked up on the first call and reused by later calls on the same instance.
	 */
	WifiManager wifiManager;
	String gatewayMAC;

	public GetSTBList() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					ArrayList<DataBoxInfo> stblist = checkforknownnetwork();
					if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, stblist.size() + " stbs on this network");
					Bundle b = new Bundle();
					// Sorting uses DataBoxInfo.compareTo, so the order follows the last octet of
					// each box's IP.
					Collections.sort(stblist);
					b.putParcelableArrayList(action, stblist);
					SendIntent(b, true);
				}
				catch(Exception e) {
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
					if(!stop)SendIntentError(e.getMessage());
				}
			}
		};

		settask(r);
	}
	
	public ArrayList<DataBoxInfo> checkforknownnetwork() {
		ArrayList<DataBoxInfo> boxlist = new ArrayList<DataBoxInfo>();
		try {
			if( wifiManager == null ) wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

			if(gatewayMAC == null) gatewayMAC = STBDiscoveryUtils.getGatewayMAC(wifiManager);

			if(gatewayMAC != null) {
				if( DEBUG ) Log.e("BoxFoundService", "Gateway MAC :" + gatewayMAC);

				BoxInfoInterface BoxInfobd = new BoxInfoInterface(context);
				Vector<DataBoxInfo> vlist = BoxInfobd.getDataBoxListByGateway(gatewayMAC);

				// Each stored box is pinged with a 5000 timeout. One that fails is deleted from
				// the database and from the list.
				for(int i=0; i< vlist.size(); i++){
					if(!STBDiscoveryUtils.sendPing(vlist.get(i).getboxIP(), 5000)) {
						BoxInfobd.removeBoxFromDataBase(gatewayMAC, vlist.get(i).getboxMac());
						vlist.remove(vlist.get(i));
						// Steps back after a removal so the element that shifted into slot i is
						// still checked. With [A, B] and A failing, i goes to -1, then 0, and B is
						// pinged.
						i--;
					}
				}

				for(DataBoxInfo dbi : vlist) {
					boxlist.add(dbi);
				}
			}
			else {
				if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, "no gateway mac, checkforknownnetwork failed");
			}
		}
		catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			// Wraps any failure so the task's Runnable catches it and reports it through
			// SendIntentError.
			throw new RuntimeException(e.getMessage(), e);
		}
		// Empty when there is no gateway MAC.
		return boxlist;
	}
}
