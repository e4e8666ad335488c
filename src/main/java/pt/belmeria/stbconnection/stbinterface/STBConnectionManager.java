/*
 * Keeps one TCP connection to a set-top box, writes key presses as text lines, and tracks a state
 * that is pushed to one listener on a fresh thread per change. connect opens the socket, creates
 * the one-permit semaphore that serializes writers, and starts a background thread that probes an
 * idle link or reconnects a lost one. Sends and probes flip the state on success or failure.
 * disconnect stops the probe thread, frees any waiters and closes the socket.
 */
package pt.belmeria.stbconnection.stbinterface;

import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.util.HandledException;

public class STBConnectionManager {
	
	/**
	 * Runs on a new thread for each change, so callbacks may overlap and arrive out of order.
	 */
	public interface STBConnectionStateListener {
		public void stbconnectionstatechanged(STBConnectionState currentstate);
	}
	
	boolean DEBUG = false;
	
	public enum STBConnectionState { connected, disconnected, connecting, disconnecting, unavailable, discovery }
	
	/**
	 * While true, send and sendtest write nothing and report neither success nor failure.
	 */
	boolean disabled = false;
	boolean connected = false;
	
	/**
	 * Milliseconds: 50 s between probes while connected, 5 s between reconnect attempts otherwise.
	 */
	int probesleepnormal = 50000;
	int probesleepnoconnection = 5000;
	int disconnecttime = 120000;
	
	volatile boolean probe = true;
	long lastsent = 0;
	long lastforeignsent = 0;
	
	boolean probingenabled = true;
	
	boolean keepalive = true;
	
    STBConnectionState currentstate = STBConnectionState.unavailable;
	
	Socket socket;
	
	String address;
	int port;
	
	/**
	 * Created with one fair permit in connect; until then it is null, and acquire and release do
	 * nothing.
	 */
	Semaphore socketsemaphore;
	
	STBConnectionStateListener listener;
	
	/**
	 * A loop whose thread no longer matches this field exits, so a new connect retires the old
	 * probe thread.
	 */
	volatile Thread probingthread;
	
	// probes an idle connection periodically and tries to reconnect while disconnected
	Runnable probingrunnable = new Runnable() {
		
        @Override
        public void run() {
            while (probe && Thread.currentThread() == probingthread) {
            	try {
                	long now = Calendar.getInstance().getTimeInMillis();    
                    if (connected) {
                        if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "socket probe sleeping " + probesleepnormal); 
                        Thread.sleep(probesleepnormal);
                        // Taken after the sleep, so no other holder is blocked while the probe
                        // waits.
                        acquireexclusivity();
                        if ((now-lastsent)>probesleepnormal) {
                        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "probing socket");
                        	// Key 0 is the probe; if the write fails, connectionfailed clears
                        	// connected and the next round reconnects.
                        	send(0, false);
                        	if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "probe successful");
                        	currentstate = STBConnectionState.connected;
                        	launchlistener(STBConnectionState.connected);
                        }
                    } else {
                        if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "socket probe sleeping " + probesleepnoconnection); 
                        Thread.sleep(probesleepnoconnection);
                        acquireexclusivity();
                        // true lets reconnect discard its socket if this thread was replaced or
                        // disconnect ran meanwhile.
                        reconnect(true);
                    }
                } catch (HandledException e) {
                	
                } catch (InterruptedException e) {
                	
				} catch (Exception e) {
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
				}
            	releaseexclusivity();
            }
        }
    	
    };
	
	public STBConnectionManager(String address, int port) {
		this.address = address;
		this.port = port;
    }
	
	public void connect() throws HandledException {
		try {
            // The listener sees connecting before the blocking open; on failure it sees
            // disconnected and the exception is wrapped.
            currentstate = STBConnectionState.connecting;
            launchlistener(currentstate);
			socket = new Socket(address, port);
            socket.setTcpNoDelay(true);
            connected = true;
            currentstate = STBConnectionState.connected;
            // A fresh semaphore on each connect, so the extra permits released by an earlier
            // disconnect do not carry over.
            socketsemaphore = new Semaphore(1, true);
            if (probingenabled) {
	            probingthread = new Thread(probingrunnable);
	            probe = true;
	            probingthread.start();
            }
            launchlistener(STBConnectionState.connected);
            if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "connected");
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
            connected = false;
            currentstate = STBConnectionState.disconnected;
            launchlistener(currentstate);
			throw new HandledException(e);
		}
	}	
	
	void reconnect() throws HandledException {
		reconnect(false);
	}

	void reconnect(boolean fromprobe) throws HandledException {
		try {
            if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "reconnecting..");
            currentstate = STBConnectionState.connecting;
            launchlistener(currentstate);
			// Opened outside the lock so a slow connect does not hold up disconnect.
			Socket newsocket = new Socket(address, port);
			synchronized (this) {
				// Uses the same lock that disconnect takes to clear probe, so a socket opened
				// during or after disconnect is closed instead of installed.
				if (!probe || (fromprobe && Thread.currentThread() != probingthread)) {
					newsocket.close();
					return;
				}
				try { if (socket != null) socket.close(); } catch (Exception ignored) { }
				socket = newsocket;
			}
            socket.setTcpNoDelay(true);
            connected = true;
            connectionsuccessful();
            currentstate = STBConnectionState.connected;
            launchlistener(STBConnectionState.connected);
            if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "reconnected..");
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
            currentstate = STBConnectionState.disconnected;
            launchlistener(currentstate);
			throw new HandledException(e);
		}       
	}
	
	public void disconnect() throws HandledException {
		try {
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "disconnecting..");
			connected = false;
			currentstate = STBConnectionState.disconnecting;
			launchlistener(currentstate);
			// Releases 100 permits so threads blocked in acquireexclusivity wake instead of
			// waiting on a socket about to close.
			if (socketsemaphore != null) socketsemaphore.release(100);
			if (probingenabled) {
				if (probingthread != null) {
					synchronized (this) { probe = false; }
					// The interrupt cuts the probe's sleep short; with probe false, the loop then
					// ends.
					probingthread.interrupt();
				}
			}
			synchronized (this) { if (socket != null) socket.close(); }
			currentstate = STBConnectionState.disconnected;
            launchlistener(STBConnectionState.disconnected);
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "disconnected");
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}
	
	void sendtest() throws HandledException {
		try {
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "test sending");
			if(!disabled){
				OutputStream output = socket.getOutputStream();
				String text = "garbage";
				output.write(text.getBytes());
				output.flush();
				connectionsuccessful();
			}
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			connected = false;
			connectionfailed();
			throw new HandledException(e);
		}
	}
	
	/**
	 * For example, send(49, false) writes "key=49\n" in the platform default charset. Each success
	 * sets the state to connected and starts a listener thread. Any failure, including a null
	 * socket before connect, sets it to disconnected and throws HandledException.
	 */
	public void send(int key, boolean foreign) throws HandledException {
		try {
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "sending " + key);
			if(!disabled) {
				OutputStream output = socket.getOutputStream();
				String text = "key="+key+"\n";
				output.write(text.getBytes());
				output.flush();
				lastsent = Calendar.getInstance().getTimeInMillis();
				// The probe passes false, so only sends flagged by callers move lastforeignsent.
				if (foreign) lastforeignsent = Calendar.getInstance().getTimeInMillis();
				connectionsuccessful();
			}
		} catch (Exception e) {
			connected = false;
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			connectionfailed();
			throw new HandledException(e);
		}
	}
	
	/**
	 * Reads currentstate rather than the connected flag, so connecting and disconnecting both
	 * count as not connected.
	 */
	public boolean isconnected() {
		return currentstate == STBConnectionState.connected;
	}
	
	/**
	 * Blocks until the permit is free; an interrupt while waiting comes back as HandledException.
	 */
	public void acquireexclusivity() throws HandledException {
		try {
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "exclusivity acquired");
			if (socketsemaphore != null) {
				socketsemaphore.acquire();
			}
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}
	
	public void releaseexclusivity() {
		if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "exclusivity released");
		if (socketsemaphore != null) socketsemaphore.release();
	}
	
	public void setstbstatechangelistener(STBConnectionStateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Does nothing until a listener is set, and earlier changes are not replayed.
	 */
	void launchlistener(final STBConnectionState state) {
		if (listener != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "launching listener..");
					listener.stbconnectionstatechanged(state);
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}
	
	public STBConnectionState getCurrentState() {
		return currentstate;
	}
	
	void connectionfailed() {
		connected = false;
        currentstate = STBConnectionState.disconnected;
        launchlistener(STBConnectionState.disconnected);
	}
	
	void connectionsuccessful() {
		connected = true;
        currentstate = STBConnectionState.connected;
        launchlistener(STBConnectionState.connected);
	}

	public void keepalive(boolean keepalive) {
		if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "keep connection alive=" + keepalive);
		this.keepalive = keepalive;
	}

	public boolean iskeepalive() {
		return keepalive;
	}

	
}
