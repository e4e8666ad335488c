/*
 * Background task that replaces any existing STB connection with a new one to the given box and
 * port. The Wi-Fi gateway MAC is read first and passed to the new STBManager, and the listener is
 * attached only after connect returns. The address form also discards the old manager and clears
 * the manual-disconnect flag. The DataBoxInfo form instead marks the box in use, saves it as the
 * box session and sets it as the current STB.
 */
package pt.belmeria.stbconnection.control.tasks;

import android.content.Context;
import android.net.wifi.WifiManager;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.BoxSession;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.discovery.STBDiscoveryUtils;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;

public class ConnectSTB extends ThreadedTask {

	public ConnectSTB(final STBConnectionManager.STBConnectionStateListener stblistener,final String address,
			final int boxport) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					STBManager stbmanager = STBManager.getinstance();
					// Failures while dropping the old connection are ignored so they cannot block
					// the new one.
					try {
						if (stbmanager != null)
							stbmanager.disconnect();
						STBManager.discardSTBManager();
						
					} catch (Exception e) {
					}
					WifiManager wifiman = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					String gatewaymac = STBDiscoveryUtils
							.getGatewayMAC(wifiman);

					STBManager sb = new STBManager(gatewaymac, address,
							boxport);
					// If connect throws, the listener is never attached and an error is sent
					// instead of success.
					sb.connect();
					sb.setstbstatechangelistener(stblistener);

					// Reconnecting clears the flag that records a user disconnect.
					STBConnectionCurrentConfiguration.wasManuallyDisconnected(context, false);
										
					SendIntent(null, true);
				} catch (HandledException e) {
					if (!stop)
						if (!stop)
							SendIntentError(e.getMessage());
				} catch (Exception e) {
					if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
				}

			}
		};
		settask(r);
	}

	
	public ConnectSTB(final STBConnectionManager.STBConnectionStateListener stblistener,final DataBoxInfo dbi,
			final int boxport) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					STBManager stbmanager = STBManager.getinstance();
					try {
						if (stbmanager != null)
							stbmanager.disconnect();
					} catch (Exception e) {
					}
					WifiManager wifiman = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					String gatewaymac = STBDiscoveryUtils
							.getGatewayMAC(wifiman);

					STBManager sb = new STBManager(gatewaymac, dbi.getboxIP(),
							boxport);
					sb.connect();
					sb.setstbstatechangelistener(stblistener);

					BoxSession sessionBox = new BoxSession(context);
					// The box is marked in use before it is saved, so the stored session carries
					// that flag.
					dbi.setInUse(1);
					sessionBox.setBoxSession(dbi);
					STBConnectionCurrentConfiguration.setCurrentSTB(dbi);
					SendIntent(null, true);
				} catch (HandledException e) {
					if (!stop)
						SendIntentError(e.getMessage());
				} catch (Exception e) {
					if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
						e.printStackTrace();
					if (!stop)
						SendIntentError(e.getMessage());
				}

			}
		};
		settask(r);
	}

	@Override
	public void stop() {
		super.stop();
		// Interrupting the thread cuts short a connect that is blocked.
		interrupt();
	}
}
