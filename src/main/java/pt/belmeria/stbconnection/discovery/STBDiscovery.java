/*
 * Finds set-top boxes on the current Wi-Fi network and reports them through intents. The
 * constructor hands a Runnable to settask that checks Wi-Fi, reads the gateway MAC, then either
 * probes boxes already stored for that gateway or scans the subnet. The scan does this in advanced
 * mode or when no stored box answers. scannetwork starts one probe thread per host number; a probe
 * that reads a "hello" greeting on port 8082 calls process, which identifies the box through
 * getBoxInformation, stores it and appends it to finalboxlist. Probe threads share threadsfinished
 * under a one-permit semaphore, and the thread that brings it to maxthreads autoconnects and sends
 * the final list. stop interrupts every probe thread and cancels every registered HTTP client.
 */
package pt.belmeria.stbconnection.discovery;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import pt.belmeria.stbconnection.control.STBConnectionService;
import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HTTPClient;
import pt.belmeria.stbconnection.util.HandledException;

public class STBDiscovery extends ThreadedTask {
	/**
	 * When true, process sends an exit key to the box between failed information attempts.
	 */
	public static boolean USE_EXIT				= STBConnectionCurrentConfiguration.USE_EXIT;
	String gatewayMAC;
	WifiManager wifiManager;
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	/**
	 * Used both as the attempt count in process and as the HTTP attempt count for the set request
	 * in getBoxInformation.
	 */
	int maxretries = 2;
	private ArrayList<Thread> threads = new ArrayList<Thread>();
	/**
	 * One-permit semaphore created at the start of each run; probe threads hold it while counting
	 * and while sending progress or the final result.
	 */
	Semaphore semaphore;
	volatile int threadsfinished;
	volatile int maxthreads;
	/**
	 * Hosts 1 to 253 are probed, so maxthreads becomes 254 - 1 = 253.
	 */
	int threadupperthreshold = 254; // exclusive
	int threadinferiorthreshold = 1; // inclusive
	String setURL_PREFIX; // Used to set Action to the RoseButton Server
	String getURL_PREFIX;
	/**
	 * Probe threads append to this list under its own monitor; the run replaces it before a scan
	 * starts.
	 */
	ArrayList<DataBoxInfo> finalboxlist = new ArrayList<DataBoxInfo>();
	/**
	 * Every client from newHttpClient is kept here so stop can cancel requests still in flight.
	 */
	private final ArrayList<HTTPClient> httpclients = new ArrayList<HTTPClient>();
	boolean advancedmode;
    /**
     * The discovery work is wrapped in a Runnable and passed to settask rather than run in the
     * constructor.
     */
    public STBDiscovery(boolean advancedmode) {
    	this.advancedmode = advancedmode;
    	Runnable r = new Runnable() {
			public void run() {
				try {
					if (!STBConnectionCurrentConfiguration.isWifiOn(context)) {
						SendIntentError("no wifi");
					} else {
						Intent i = new Intent();
						i.setAction(STBConnectionService.ACTION_STB_STATE);
						i.addCategory(STBConnectionService.CATEGORY_TOPRESENTATION);
						SendIntent(i);
					
						wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						gatewayMAC = STBDiscoveryUtils.getGatewayMAC(wifiManager);
						
						// A missing gateway MAC is reported only if Wi-Fi is now off; otherwise
						// the run continues with a null gateway.
						if (gatewayMAC == null) {
							if (!STBConnectionCurrentConfiguration.isWifiOn(context)) {
								SendIntentError("no gateway mac");
							}
						}
						
						if (DEBUG) Log.e( "BoxFoundService", "Gateway MAC :" + gatewayMAC);
						// Must exist before scannetwork starts probe threads, because each
						// finishing probe acquires it.
						semaphore = new Semaphore(1);
						finalboxlist = new ArrayList<DataBoxInfo>();
						// Both prefixes are read later by getBoxInformation and pullingRBSLink
						// from probe threads.
						setURL_PREFIX = RoseButton.GetURL(STBDiscovery.this.context) + "set.ashx?";
						getURL_PREFIX = RoseButton.GetURL(STBDiscovery.this.context) + "getinfo.ashx?";
						if (advancedmode) {
							scannetwork();
						} else {
							ArrayList<DataBoxInfo> stblist = checkforknownnetwork();
							if (DEBUG) {							
								Log.e(STBConnectionCurrentConfiguration.TAG, stblist.size() + " stbs on this network");
							}
							// No stored box answered a ping, so the whole subnet is scanned
							// instead.
							if (stblist.size() == 0) {
								scannetwork();
							} else {
								// A manual disconnect suppresses autoconnect, but the sorted list
								// is still sent as the final result.
								if (!STBConnectionCurrentConfiguration.wasManuallyDisconnected(context)) {
									autoconnect(stblist);
								}
								Bundle b = new Bundle();
								Collections.sort(stblist);
								b.putParcelableArrayList(action, stblist);
								SendIntent(b,true);
							}
						}
					}
				} catch(HandledException e) {
					if (!stop) {
						SendIntentError(e.getMessage());
					}
				} catch (Exception e) {
					if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
						e.printStackTrace();
					}
					if (!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		settask(r);
    }

    /**
     * Interrupting the probe threads ends their sleeps and blocked waits, and cancelling the
     * clients aborts pending HTTP calls.
     */
    @Override
    public void stop() {
    	super.stop();
    	interrupt();
    	synchronized(threads) {
    		for(Thread t : threads) {
    			t.interrupt();
    		}
    	}

    	synchronized (httpclients) {
    		for (HTTPClient c : httpclients) {
    			c.cancel();
    		}
    	}

    }

    private HTTPClient newHttpClient() {
    	HTTPClient c = new HTTPClient();
    	synchronized (httpclients) {
    		httpclients.add(c);
    	}
    	return c;
    }
    
    /**
     * With one box it is chosen outright; with several, the first whose in-use value is above zero
     * is chosen. For example, in-use values 0,1,1 select the second box, and all zeros select
     * none, so nothing is connected. The new task id is sent in a non-final intent.
     */
    void autoconnect(ArrayList<DataBoxInfo> stblist) {
    	if (DEBUG) {
    		Log.e(STBConnectionCurrentConfiguration.TAG, "discovery autoconnecting");
    	}
    	if (stblist.size() > 0) {
    		DataBoxInfo dbi = null;
    		if (stblist.size() == 1) {
    			dbi = stblist.get(0);
    		} else {
    			for(DataBoxInfo dbitemp:stblist) {
					if (dbitemp.getInUse() > 0) {
						dbi = dbitemp;
						break;
					}
    			}
    		}
    		if (dbi != null) {
    			int id = STBConnectionService.ConnectSTB(context, dbi);
    			Bundle b = new Bundle();
    			b.putInt(STBConnectionService.EXTRA_NEWTASKID, id);
    			SendIntent(b,false);
    		}
    	}
    }

	/**
	 * Lazily obtains the Wi-Fi manager and gateway MAC, loads the boxes stored for that gateway
	 * and keeps only those that answer a ping. Any exception is swallowed, so the caller gets an
	 * empty list, which makes it fall back to a scan.
	 */
	public ArrayList<DataBoxInfo> checkforknownnetwork() {
		ArrayList<DataBoxInfo> boxlist = new ArrayList<DataBoxInfo>();
		try
		{
			if (wifiManager == null) {
				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			if (gatewayMAC == null) {
				gatewayMAC = STBDiscoveryUtils.getGatewayMAC(wifiManager);
			}
			if (gatewayMAC != null)
			{
				if (DEBUG) {
					Log.e("BoxFoundService", "Gateway MAC :" + gatewayMAC);
				}
				BoxInfoInterface BoxInfobd = new BoxInfoInterface(context);
				Vector<DataBoxInfo> vlist = BoxInfobd.getDataBoxListByGateway(gatewayMAC);
				for (int i = 0; i < vlist.size(); i++) {
					// A short 3 s ping is tried first, then a 10 s ping before the box is treated
					// as gone.
					boolean ping = STBDiscoveryUtils.sendPing(vlist.get(i).getboxIP(), 3000);
					if (!ping) {
						ping = STBDiscoveryUtils.sendPing(vlist.get(i).getboxIP(), 10000);
					}
					if (!ping) {
						// significa que bd# nao esta na rede
						BoxInfobd.removeBoxFromDataBase(gatewayMAC,vlist.get(i).getboxMac());
						// Removing shifts the next entry into index i, so i is decremented to
						// revisit that index.
						vlist.remove(vlist.get(i));
						i--;						
					}

					Bundle b = new Bundle();
					// Progress uses the current, possibly shrunken list size: with 4 boxes, the
					// first gives 25. The last gives 100, which is not sent because the final
					// result follows.
					double pctd = 100d * ((double)(i + 1)/(double)(vlist.size()));
					if (DEBUG) {
						Log.e(STBConnectionCurrentConfiguration.TAG,"pctd=" + pctd);
					}
					int pct = (int) pctd;
					if (pct < 100) {
						b.putInt(STBConnectionService.EXTRA_PROGRESS, pct);
						SendIntent(b, false);
					}

				}
				for (DataBoxInfo dbi:vlist) {
					boxlist.add(dbi);
				}
			} else {
				if (DEBUG) {
					Log.e(STBConnectionCurrentConfiguration.TAG, "no gateway mac, checkforknownnetwork failed");
				}
			}
		} catch (HandledException he) {
		} catch (Exception e) {
			if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
		}
		return boxlist;
	}

		/**
		 * Builds each host address by appending the host number to the string from
		 * getMyNetworkAddress and starts one probe thread per address. Any failure is rethrown as
		 * a HandledException for the run's error handling.
		 */
		private void scannetwork() throws HandledException
		{
			try
			{
				if (!STBConnectionCurrentConfiguration.isWifiOn(context)) {
					if (DEBUG) {
						Log.e("STBDiscovery", "wifi is not on!");
					}
				}

				maxthreads = threadupperthreshold - threadinferiorthreshold;

				for (int i = threadinferiorthreshold; i < threadupperthreshold; i++) { // Go through the subnet's host addresses and probe each one
					if (stop) break;
					String mynetworkadress = null;
					int jmaxretries = 3;
					// Up to 3 reads, 1 s apart, while the address still starts with "0" or "127",
					// since the interface may not have its address yet.
					for (int j = 0; j < jmaxretries; j++) {
						mynetworkadress = STBDiscoveryUtils.getMyNetworkAddress(wifiManager);
						if (mynetworkadress.startsWith("0") || mynetworkadress.startsWith("127")) {
							Thread.sleep(1000);
						} else {
							break;
						}
					}
					// Still invalid after the retries, so the scan aborts and no further probes
					// start.
					if (mynetworkadress.startsWith("0") || mynetworkadress.startsWith("127")) {
						throw new Exception("invalid network ip: " + mynetworkadress);
					}
					if (mynetworkadress.equals(mynetworkadress + i)) {
						if (DEBUG) {
							Log.e(STBConnectionCurrentConfiguration.TAG,"skipping " + mynetworkadress + i);
						}
					} else { // TODO : check if IP is broadcast
						Runnable r = probefactory(mynetworkadress + i);
						Thread t = new Thread(r);
						// Registered before start so stop can interrupt it even if it has just
						// been created.
						synchronized (threads) {
							threads.add(t);
						}
						if (stop) break;
						t.start();
						// Pauses 200 ms after every tenth host number to spread out thread starts.
						if (i % 10 == 0) {
							Thread.sleep(200);
						}
					}
				}
			} catch(Exception e) {
				if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
					e.printStackTrace();
				}
				throw new HandledException(e);
			}

		}
		/**
		 * Each probe tries two fresh sockets to port 8082, first with a 3 s and then with a 2 s
		 * connect timeout. It then polls for up to 5 s for the characters of "hello" in order.
		 * Whatever the outcome, an unstopped probe counts itself as finished.
		 */
		Runnable probefactory(final String ip) {
			
			Runnable run = new Runnable() {
				public void run() {							
					Socket socket = null;
					try {
						if (stop) {
							return;
						}
						boolean connected = false;
						try {
							socket = new Socket();
							InetSocketAddress remoteAddr = new InetSocketAddress(ip, 8082);
							socket.connect(remoteAddr, 3000);
							if (DEBUG) {
								Log.e(STBConnectionCurrentConfiguration.TAG, "connection opened at " + ip);
							}
							connected = true;
						} catch(Exception e) {

						}
						if (!connected) {
							// A socket whose connect failed cannot be reused, so it is closed and
							// a new one is created.
							if (socket != null) {
								try { socket.close(); } catch (Exception ce) { }
							}
							try {
								socket = new Socket();
								InetSocketAddress remoteAddr = new InetSocketAddress(ip, 8082);
								socket.connect(remoteAddr, 2000);
								if (DEBUG) {
									Log.e(STBConnectionCurrentConfiguration.TAG, "connection opened at " + ip);
								}
								connected = true;
							} catch(Exception e) {
								
							}
							
							
						}

						if (connected && !stop) {
							// let's wait for "hello" msg
							BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192);
							boolean detected = false;
							char[] hello = new char[] {'h', 'e', 'l', 'l', 'o'};
							int counter = 0;
							long start = Calendar.getInstance().getTimeInMillis();
							// The loop polls reader.ready, so it keeps checking stop instead of
							// blocking in read.
							while (Calendar.getInstance().getTimeInMillis() - start < 5 * 1000) {
								if (stop) break;
								
								if (reader.ready()) {									
									char ch = (char) reader.read();
									if (ch == -1) {
										if (DEBUG) {
											Log.e(STBConnectionCurrentConfiguration.TAG, "endofs");
										}
										break;
									}
									// Each matching character advances counter; a stream starting
									// "help" fails at the fourth character, since 'p' is not 'l',
									// and the probe gives up.
									if (ch == hello[counter]) {
										if (DEBUG) {
											Log.e(STBConnectionCurrentConfiguration.TAG, "equal");
										}
										counter++;
										if (counter == hello.length) {
											if (DEBUG) {
												Log.e(STBConnectionCurrentConfiguration.TAG, ip + " detected");
											}
											detected = true;
											break;
										}
									} else {
										if (DEBUG) {
											Log.e(STBConnectionCurrentConfiguration.TAG, "not equal");
										}
										break;
									}
								}								
							}
							if (detected && !stop) {
								process(ip);
							}
						}
					} catch (Exception e) {
						if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
							e.printStackTrace();
						}
					} 

					if (socket != null) {
						try { socket.close(); } catch (Exception ce) { }
					}

					// A stopped probe is not counted, so a stopped scan never sends a final list.
					if (!stop) {
						try {
							semaphore.acquire();
							threadsfinished++;
							if (DEBUG) {
								Log.e(STBConnectionCurrentConfiguration.TAG, ip + " threadfinished=" + threadsfinished + " max=" + maxthreads);
							}
							// With maxthreads 253, the 253rd finishing probe autoconnects and
							// sends the final list; earlier ones only report progress.
							if (threadsfinished >= maxthreads) { // finished searching a sub network
								autoconnect(finalboxlist);
								Bundle b = new Bundle();
								b.putParcelableArrayList(action, finalboxlist);
								SendIntent(b, true);
							} else {
								Bundle b = new Bundle();
								// For example, 100 finished out of 253 gives 39.5, truncated to
								// 39.
								double pctd = 100d * ((double)(threadsfinished)/(double)(maxthreads));
								int pct = (int) pctd;
								if (pct < 100) {
									b.putInt(STBConnectionService.EXTRA_PROGRESS, pct);
									SendIntent(b, false);
								}
							}
						} catch (Exception e) {
							if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
								e.printStackTrace();
							}
						}
						// Released outside the try so the permit is returned even when sending
						// fails.
						semaphore.release();
					}
				}
			};
			return run;
		}
		
		/**
		 * Identifies a greeted host by its MAC, then tries getBoxInformation up to maxretries
		 * times. Between failures it connects to the box, optionally sends exit, and waits 1 s.
		 * The box is then saved to the database, its in-use state is resolved and it is appended
		 * to finalboxlist. A null MAC ends the call with nothing recorded.
		 */
		void process(String ip) throws HandledException
		{
			try {
			String BoxMACAddress = null;

			BoxMACAddress = STBDiscoveryUtils.getSTBMac(ip);

			if (BoxMACAddress != null) {
				if (DEBUG) {Log.e("BoxFoundService", "Box MAC :" + BoxMACAddress);}

				DataBoxInfo tempBoxInfo = null;
				for(int i = 0; i < maxretries; i++){
					tempBoxInfo = getBoxInformation(ip);
					if (tempBoxInfo != null) break;
					if (stop) return;
					STBManager stbmanager = new STBManager(gatewayMAC, ip, 8082, false);
					stbmanager.connect();
					if (USE_EXIT) {
						stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.exit);
					}
					stbmanager.disconnect();
					Thread.sleep(1000);
				}
				if (stop) return;
				BoxInfoInterface BoxInfobd = new BoxInfoInterface(context);

				// Even when every attempt failed, the box is recorded with an empty DataBoxInfo
				// carrying only IP, MAC and gateway.
				if (tempBoxInfo == null) {
					tempBoxInfo = new DataBoxInfo();					
				}
				tempBoxInfo.setboxIP(ip);
				tempBoxInfo.setboxName(ip);
				tempBoxInfo.setboxMac(BoxMACAddress);
				tempBoxInfo.setgatewayMac(gatewayMAC);
				BoxInfobd.addToDataBase(gatewayMAC, ip, tempBoxInfo.getboxType(), BoxMACAddress, ip, 
											tempBoxInfo.getboxGuid(), false, tempBoxInfo.sharingallowed,Calendar.getInstance().getTimeInMillis());
				// The in-use flag is copied only when the database's in-use box for this gateway
				// has the same MAC and the value is exactly 1.
				DataBoxInfo dbi = BoxInfobd.getDataBoxInUse(gatewayMAC);
				if (dbi != null) {
					String bmac = dbi.getboxMac();
					if (bmac != null) {
						if (bmac.equals(tempBoxInfo.getboxMac())) {
							int inuse = dbi.getInUse();
							if (inuse == 1) {
								tempBoxInfo.setInUse(inuse);
							}
						}
					}
				}
				DataBoxInfo stbinuse = STBConnectionCurrentConfiguration.getCurrentSTB();
				boolean samebox = false;
				// When some box is current, a detection with the same GUID refreshes it. Any other
				// detected box disconnects the current manager, creates a new STBManager for this
				// IP and becomes the current box.
				if (stbinuse != null && tempBoxInfo != null) {
					if (stbinuse.getboxGuid() != null) {
						if (stbinuse.getboxGuid().equals(tempBoxInfo.getboxGuid())) {
							samebox = true;
							tempBoxInfo.setInUse(1);
							STBConnectionCurrentConfiguration.setCurrentSTB(tempBoxInfo);
						} 
					}
					if (!samebox) {
						STBManager.getinstance().disconnect();
						new STBManager(gatewayMAC, tempBoxInfo.getboxIP(), 8082, true);
						tempBoxInfo.setInUse(1);
						STBConnectionCurrentConfiguration.setCurrentSTB(tempBoxInfo);
					}
				}
				synchronized(finalboxlist) {
					finalboxlist.add(tempBoxInfo);
				}
			} else {
				if (DEBUG) {
					Log.e(STBConnectionCurrentConfiguration.TAG,"box mac not found");
				}
			}
			} catch(HandledException e) {
				throw e;
			} catch(Exception e) {
				if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
					e.printStackTrace();
				}
				throw new HandledException(e);
			}
		}

		/**
		 * Sends the set request, triggers the rose button on the box, then polls the info URL and
		 * parses the XML reply with STBInfoParser. Returns null on any failure along this path.
		 */
		private DataBoxInfo getBoxInformation(String ip) {

			DataBoxInfo myboxinfo = null;

		
			try {
				
				if (DEBUG) { Log.e("BoxFoundService", "getBoxInformation"); }	
				
				// Create SAX Parser to parse the getinfo answer
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					// External entities are disabled where the parser supports it; unsupported
					// features are ignored.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser does not support disabling external entities
				}
				SAXParser saxParser = factory.newSAXParser();

				// Set connection to RoseButton
				String AndroidSTBLink = STBDiscoveryUtils.setActionURL(context,setURL_PREFIX);

				String response = null;
				String AndroidSTBLinkResponse;

				// The client is registered so stop() can cancel the request in flight.
				HTTPClient httpclient = newHttpClient();
				int i = 0;
				while(i < maxretries) {
					try {
						response = httpclient.sendHTTPRequest(AndroidSTBLink, null, false, 10);
						break;
					} catch(HandledException e) {
						// With maxretries 2, a second failed request throws "max retries reached",
						// which the outer catch turns into a null result.
						if (i == maxretries - 1) {
							throw new HandledException("max retries reached");
						}
					}
					i++;
				}

				if (DEBUG) { Log.e( "BoxFoundService", "getBoxInformation server response :" + response); }

				if(response != null) {

					// Wait for 500ms
					Thread.sleep(500);

					// Send ROSE to STB
					STBManager stbmanager = new STBManager(gatewayMAC, ip, 8082, false);
					stbmanager.connect();

					boolean sent = stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
					if (DEBUG) {
						String logmsg = sent?"sent rosebutton":"NOT sent rosebutton";
						Log.e(STBConnectionCurrentConfiguration.TAG, logmsg);
					}
					if (!sent) {
						// One resend is tried if the first rose button command was not sent.
						sent = stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
						if (DEBUG) {
							String logmsg = sent?"sent rosebutton":"NOT sent rosebutton";
							Log.e(STBConnectionCurrentConfiguration.TAG, logmsg);
						}
					}
					stbmanager.disconnect();
					if (sent) {
						// Wait for 500ms
						Thread.sleep(500);

					// Poll RoseButton Server for the Type of STB 
					String getInfoLink = pullingRBSLink(getURL_PREFIX,ip);

					if (DEBUG) {Log.e( "BoxFoundService", "getBoxInformation getInfoLink :" + getInfoLink);	}

					int pullingcounter = 0;

						AndroidSTBLinkResponse = null;
					// Up to 5 polls, each after a 1.5 s sleep, so about 7.5 s of waiting plus
					// request time; each poll registers a new client so stop can cancel it.
					while (AndroidSTBLinkResponse == null && pullingcounter < 5 && !stop) {
							Thread.sleep(1500);
							try {
								httpclient = newHttpClient();
								AndroidSTBLinkResponse = httpclient.sendHTTPRequest(getInfoLink, null, false, 5);
								if (DEBUG) {
									String logmsg = "counter=" + pullingcounter + " resp=" + AndroidSTBLinkResponse;
									Log.e(STBConnectionCurrentConfiguration.TAG, logmsg);
								}
							} catch(Exception e) {
								if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
									e.printStackTrace();
								}
							}
							pullingcounter++;
					}

					if (DEBUG) {
						String logXML = "getBoxInformation :: pulling :" + pullingcounter + " XML response :\n"+AndroidSTBLinkResponse;
						Log.e("BoxFoundService",logXML);
						if (AndroidSTBLinkResponse != null) {
							// Splitting on "<" logs the XML roughly one tag per line.
							String[] lines = AndroidSTBLinkResponse.split("<");
							
							for(String line:lines) {
								Log.e(STBConnectionCurrentConfiguration.TAG, line);
							}
						}
					}
						
					if (AndroidSTBLinkResponse != null && !stop) {
					// turn the getinfo XML response into an input stream for the parser
					STBInfoParser handler = new STBInfoParser();
					InputStream getInfoResponseInputStream = STBDiscoveryUtils.StringToInputStream(AndroidSTBLinkResponse);

					//parse
					saxParser.parse(getInfoResponseInputStream, handler);
					myboxinfo = handler.output;
					}
					
					}
				}

			} catch (Exception e) {
				if (STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
					e.printStackTrace();
				}
			}

			return myboxinfo;
		}
		private String pullingRBSLink(String link_base, String ipbox) {

			Date d = new Date();
		    long ts = d.getTime();			

			String md5 = STBDiscoveryUtils.md5(ts + ipbox + RoseButton.getRoseButtonSecret(context));
			String getInfoLink = link_base + "type=MESSAGE-GET-INFO&application=remote-android&version=3&ipaddress=" + ipbox + "&tok=" + md5 + "&n=" + ts;
			return getInfoLink;
		}

}
