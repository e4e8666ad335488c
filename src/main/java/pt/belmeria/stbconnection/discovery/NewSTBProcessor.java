/*
 * Checks whether a given IP is a set-top box and, if it is, collects its details. process opens
 * TCP port 8082, waits up to five seconds for the text "hello", fetches the box MAC and then calls
 * getBoxInformation. getBoxInformation sends a set request over HTTP, presses the rose button on
 * the box and polls for an XML info reply to parse. The result can be stored in the local database
 * and merged into the currently selected box. stop() sets a flag that is checked between the slow
 * steps.
 */
package pt.belmeria.stbconnection.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HTTPClient;
import pt.belmeria.stbconnection.util.HandledException;

public class NewSTBProcessor {

	public static boolean USE_EXIT = STBConnectionCurrentConfiguration.USE_EXIT;
    private String setURL_PREFIX;
	private String getURL_PREFIX;
	private String gatewayMAC;
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;

	boolean stop;
	HTTPClient httpclient;

	Context context;
	String ip;

	public NewSTBProcessor(Context context, String ip) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String gatewaymac = STBDiscoveryUtils.getGatewayMAC(wifiManager);
		String setURL_PREFIX = RoseButton.GetURL(context) + "set.ashx?";
		String getURL_PREFIX = RoseButton.GetURL(context) + "getinfo.ashx?";

		this.ip = ip;
		this.context = context;
		this.gatewayMAC = gatewaymac;
		this.getURL_PREFIX = getURL_PREFIX;
		this.setURL_PREFIX = setURL_PREFIX;
	}

	/**
	 * Attempt count shared by the info retries in process and the HTTP set-request retries in
	 * getBoxInformation.
	 */
	int maxretries = 2;

	public void stop() {
		stop = true;
	}

	public DataBoxInfo process(boolean setmanual) throws HandledException {
		return process(setmanual,true);
	}

	/**
	 * Returns null when the box cannot be reached, does not send hello, has no MAC, or the
	 * processor was stopped. With handledatabase false, the result is also null when every info
	 * attempt failed.
	 */
	public DataBoxInfo process(boolean setmanual, boolean handledatabase) throws HandledException {
		boolean connected = false;


		Socket socket = null;
		try {
			socket = new Socket();
			InetSocketAddress remoteAddr = new InetSocketAddress (ip, 8082);

			// A failed or timed-out connect (5000 ms) is swallowed and only leaves connected
			// false, so the method falls through to return null.
			socket.connect(remoteAddr, 5000);
			connected = true;
		}
		catch(Exception ignore){}

		try {
			if(connected && !stop) {
				BufferedReader bu = new BufferedReader(new InputStreamReader(socket.getInputStream()),8192);

				char[] hello = new char[] {'h','e','l','l','o'};
				int counter = 0;

				boolean detected = false;
				long start = Calendar.getInstance().getTimeInMillis();
				// Reads one character at a time for up to 5000 ms, going round again whenever
				// nothing is ready.
				while( (Calendar.getInstance().getTimeInMillis() - start) < 5000L && !stop) {
					if(!bu.ready())continue;

					char ch = (char) bu.read();

					if(ch == -1) {
						if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, "endofs");
						break;
					}

					// The stream must start with exactly hello. The first mismatch, such as "help"
					// failing at 'p', ends the check with detected false.
					if( ch != hello[counter] ) {
						if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, "not equal");
						break;
					}
					else if( ch == hello[counter] ) {
						if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, "equal");
					}

					// counter reaches 5 only after h, e, l, l, o arrive in order, and that is the
					// one way detected gets set.
					if(++counter != hello.length) continue;

					// reaching this point means hello have been found
					if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, ip + " detected");
					detected = true;
					break;
				}

				if(detected && !stop) {
					String BoxMACAddress = STBDiscoveryUtils.getSTBMac(ip);
					if (BoxMACAddress != null) {

						if( DEBUG ) Log.e("BoxFoundService", "Box MAC :" + BoxMACAddress);

						DataBoxInfo info = null;

						// Makes at most maxretries (2) attempts. After a failed attempt the box
						// gets an exit key (when USE_EXIT) over a fresh connection, followed by a
						// one-second pause.
						for(int i=0;i<maxretries;i++) {
							info = getBoxInformation(ip);
							if(info!=null)break;
							if(stop) return null;

							// need to reset stb state
							STBManager stbmanager = new STBManager(gatewayMAC,ip,8082,false);
							stbmanager.connect();
							if(USE_EXIT) {
								stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.exit);
							}
							stbmanager.disconnect();
							Thread.sleep(1000L);
						}

						if(stop)return null;

						if(handledatabase) {
							BoxInfoInterface BoxInfobd = new BoxInfoInterface(context);

							// When every attempt failed, a blank record is still stored, filled
							// only with the addresses below, so its type and GUID are null.
							if(info == null) info = new DataBoxInfo();

							// The IP doubles as the display name, both in this object and in the
							// addToDataBase call.
							info.setboxIP(ip);
							info.setboxName(ip);
							info.setboxMac(BoxMACAddress);
							info.setgatewayMac(gatewayMAC);

							// The current time is saved as the sharing check time, while info's
							// own sharingallowedlastcheck keeps its parsed value.
							BoxInfobd.addToDataBase(
									gatewayMAC,
									ip,
									info.getboxType(),
									BoxMACAddress,
									ip,
									info.getboxGuid(),
									setmanual,
									info.sharingallowed,
									Calendar.getInstance().getTimeInMillis()
									);

							// A selected box that has a GUID is matched by GUID and replaced by
							// the new record marked in use. One without a GUID is matched by IP
							// and only takes the new GUID, sharing values and type.
							DataBoxInfo stbinuse = STBConnectionCurrentConfiguration.getCurrentSTB();
							if(stbinuse!=null && info!=null) {
								if(stbinuse.getboxGuid()!=null) {
									if(stbinuse.getboxGuid().equals(info.getboxGuid())) {
										info.setInUse(1);
										STBConnectionCurrentConfiguration.setCurrentSTB(info);
									}
								}
								else {
									if(stbinuse.getboxIP().equals(info.getboxIP())) {
										stbinuse.setboxGuid(info.getboxGuid());
										stbinuse.setSharingAllowed(info.getSharingAllowed());
										stbinuse.setSharingAllowedLastChecked(info.getSharingAllowedLastChecked());
										stbinuse.setBoxType(info.getBoxType());
									}
								}
							}
						}
						return info;
					}
					else {
						if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, "box mac not found");
					}
				}
			}
		}
		catch(HandledException e) {
			// HandledException passes through unchanged, and any other exception is wrapped into
			// one, so callers handle a single checked type.
			throw e;
		}
		catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e);
		}
		finally {
			// Runs on every path, including the early returns after stop, so the probe socket is
			// closed.
			if(socket != null) {
				try { socket.close(); } catch(Exception ignore){}
			}
		}
		return null;
	}

	/**
	 * Returns null on any failure, because every exception ends in the catch at the bottom. That
	 * includes the HandledException thrown once the set retries run out.
	 */
	private DataBoxInfo getBoxInformation(String ip) {
		DataBoxInfo myboxinfo = null;

		try {
			if (DEBUG) Log.e("BoxFoundService","getBoxInformation");

			int pullingcounter = 0;
			String pullingResponse = null;

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the box information response needs no external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception ignore){}
			SAXParser saxParser = factory.newSAXParser();

			String AndroidSTBLink = STBDiscoveryUtils.setActionURL(context, setURL_PREFIX);	

			String response = null;	
			
			httpclient = new HTTPClient();

			for(int i=0;i<maxretries;i++) {
				try {
					response = httpclient.sendHTTPRequest(AndroidSTBLink, null, false, 10);
					break;
				}
				catch(HandledException e) {
					// Only the last attempt's failure becomes an error. Earlier failures just
					// retry.
					if(i==(maxretries-1)) throw new HandledException("max retries reached");
					else {
						continue;
					}
				}
			}
			if (DEBUG)Log.e("BoxFoundService", "getBoxInformation server response :" + response);

			if( response != null ) {
				Thread.sleep(500L);

				STBManager stbmanager = new STBManager(gatewayMAC,ip,8082,false);
				stbmanager.connect();
				boolean sent = stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
				if(DEBUG) {
					if(sent) Log.e(STBConnectionCurrentConfiguration.TAG, "sent rosebutton");
					else Log.e(STBConnectionCurrentConfiguration.TAG, "NOT sent rosebutton");
				}
				// The rose-button key is sent at most twice over one connection. If both sends
				// fail, nothing is polled and null is returned.
				if(!sent) {
					sent = stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
					if(DEBUG) {
						if(sent) Log.e(STBConnectionCurrentConfiguration.TAG, "sent rosebutton");
						else Log.e(STBConnectionCurrentConfiguration.TAG, "NOT sent rosebutton");
					}
				}
				stbmanager.disconnect();

				if(!sent)return null;

				Thread.sleep(500L);

				String getInfoLink = pullingRBSLink(this.getURL_PREFIX, ip);

				if (DEBUG)Log.e("BoxFoundService", "getBoxInformation getInfoLink :" + getInfoLink);

				// Polls up to 5 times, waiting 1.5 s before each request, until a response
				// arrives. A request error only counts as an empty round.
				while(pullingResponse == null && pullingcounter < 5 && !stop) {
					Thread.sleep(1500L);

					try {
						httpclient = new HTTPClient();
						pullingResponse = httpclient.sendHTTPRequest(getInfoLink, null, false, 5000);
						if(DEBUG)Log.e(STBConnectionCurrentConfiguration.TAG, "counter="+pullingcounter+" resp="+pullingResponse);
					}
					catch(Exception e){if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();}
					pullingcounter++;
				}

				if (DEBUG)Log.e("BoxFoundService", "getBoxInformation :: pulling :" + pullingcounter + " XML response :\n" + pullingResponse);
				
				if(DEBUG) {
					if(pullingResponse!=null) {
						String []split = pullingResponse.split("<");
						for(String s : split) {
							Log.e(STBConnectionCurrentConfiguration.TAG,s);
						}
					}
				}
				
				// The parsed record is read from the handler's output field after parse returns.
				if(pullingResponse != null && !stop) {
					STBInfoParser handler_local = new STBInfoParser();

					InputStream inputStream = STBDiscoveryUtils.StringToInputStream(pullingResponse);
					saxParser.parse(inputStream, handler_local);
					myboxinfo = handler_local.output;
				}

			}

		}
		catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
		}
		return myboxinfo;
	}

	private String pullingRBSLink(String link_base, String ipbox) {
		
		Date d = new Date();	
		long ts = d.getTime();	
		String md5 = STBDiscoveryUtils.md5(ts + ipbox + RoseButton.getRoseButtonSecret(context));

		String url = link_base + "type=MESSAGE-GET-INFO&application=remote-android&version=3&ipaddress=" + ipbox + "&tok=" + md5 + "&n=" + ts;

		return url;
	}
}
