package pt.belmeria.stbconnection.stbinterface;

import android.util.Log;

import java.util.Calendar;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.util.HandledException;

/**
 * The connection to one set top box, remembered with the network (gateway MAC) it was found on.
 * Translates remote commands and typed characters into key presses. One manager at a time is the
 * current one, which the tasks use.
 */
public class STBManager extends STBConnectionManager {
	
	static volatile STBManager currentinstance;
	
	/**
	 * Milliseconds to wait before the next character on the same digit key, so the box ends the
	 * previous letter instead of cycling on it. A different key ends it at once.
	 */
	static final long SAMEKEYDELAY = 1500;
	
	String gatewaymac;
	
	RemoteKeyManager remotekeymanager = new RemoteKeyManager();
	
	int lastcharacterkey = -1;
	long lastcharactertime = 0;
	
	/**
	 * Does not connect; the first command does. Becomes the current manager.
	 */
	public STBManager(String gatewaymac, String ip, int port) {
		this(gatewaymac, ip, port, true);
	}
	
	/**
	 * A manager made with makecurrent false is a temporary one, e.g. for a discovery probe, and
	 * leaves the current manager alone.
	 */
	public STBManager(String gatewaymac, String ip, int port, boolean makecurrent) {
		super(ip, port);
		this.gatewaymac = gatewaymac;
		if (makecurrent) currentinstance = this;
	}
	
	/**
	 * Null when no box is selected.
	 */
	public static STBManager getinstance() {
		return currentinstance;
	}
	
	/**
	 * Clears the current manager. If it still holds a connection, or its probe thread is still
	 * trying to reconnect, it is disconnected; errors while doing so are ignored.
	 */
	public static void discardSTBManager() {
		STBManager old = currentinstance;
		currentinstance = null;
		if ((old != null) && (old.connected || (old.probe && old.probingthread != null))) {
			try {
				old.disconnect();
			} catch (HandledException e) {
			}
		}
	}
	
	/**
	 * Returns false when the key could not be written; the connection is then marked down and the
	 * next command reconnects. Throws when connecting fails.
	 */
	public boolean sendcommand(RemoteKeyManager.RemoteCommand rc) throws HandledException {
		int key = remotekeymanager.RetrieveCommandKey(rc);
		openexclusive();
		try {
			send(key, true);
			return true;
		} catch (HandledException e) {
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "command not sent " + rc);
			return false;
		} finally {
			releaseexclusivity();
		}
	}
	
	/**
	 * Types one character by pressing its digit key as many times as the multi-press table says.
	 * Upper case is typed as lower case; a character with no key is ignored. The socket is held for
	 * the whole character, so characters from concurrent tasks do not interleave.
	 */
	public void sendcharacterbuffered(char c) throws HandledException {
		char lc = Character.toLowerCase(c);
		int key = remotekeymanager.RetrieveCharacterRemoteKey(lc);
		int repetitions = remotekeymanager.RetrieveCharacterRemoteKeyRepetitions(lc);
		if (key < 0 || repetitions < 1) {
			if (DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG, "no key for " + c);
			return;
		}
		// Letters and space hold the digit 0..9, digits already hold the key code 48..57.
		if (key <= 9) key = remotekeymanager.RetrieveNumber(key);
		openexclusive();
		try {
			if (key == lastcharacterkey) {
				long wait = lastcharactertime + SAMEKEYDELAY - Calendar.getInstance().getTimeInMillis();
				if (wait > 0) Thread.sleep(wait);
			}
			for (int i = 0; i < repetitions; i++) {
				send(key, true);
			}
			lastcharacterkey = key;
			lastcharactertime = Calendar.getInstance().getTimeInMillis();
		} catch (InterruptedException e) {
			throw new HandledException(e);
		} finally {
			releaseexclusivity();
		}
	}
	
	/**
	 * The gateway MAC of the network this manager was made on.
	 */
	public String getCurrentNetwork() {
		return gatewaymac;
	}
	
	public String getcurrentip() {
		return address;
	}
	
	/**
	 * Connects a manager that was never connected or was disconnected, then takes the socket. A
	 * connection that dropped is reopened here rather than waiting for the probe thread.
	 * The caller must release exclusivity.
	 */
	void openexclusive() throws HandledException {
		synchronized (this) {
			if (!isconnected() && (probingthread == null || !probe)) connect();
		}
		acquireexclusivity();
		if (!isconnected()) {
			try {
				reconnect();
			} catch (HandledException e) {
				releaseexclusivity();
				throw e;
			}
		}
	}
}
