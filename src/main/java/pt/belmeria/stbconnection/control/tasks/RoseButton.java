/*
 * Builds a signed request that writes an action message for a set-top box to a remote service,
 * sends it over HTTP with retries, and then presses remote keys on the box through STBManager.
 * Each action constructor wraps this work in a Runnable that it hands to settask. The Runnable
 * first runs checkpreconditions, which may autoconnect to a known box or rediscover the box GUID.
 * It then builds the URL with setAction, sends it, vibrates and sends the key sequence. The target
 * box is either the one bound by setTargetSTB (workingstb and workingstbmanager) or the shared
 * STBManager singleton together with the configured current STB. Results go out through SendIntent
 * or SendIntentError, and stop cancels the HTTP client and discovery processor kept in fields.
 */
package pt.belmeria.stbconnection.control.tasks;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pt.belmeria.stbconnection.control.ThreadedTask;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.config.STBConnectionURLManager;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.discovery.NewSTBProcessor;
import pt.belmeria.stbconnection.discovery.STBDiscovery;
import pt.belmeria.stbconnection.discovery.STBDiscoveryUtils;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HTTPClient;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbconnection.util.VibrationManager;

public class RoseButton extends ThreadedTask
{
	/**
	 * Copied from the configuration once per instance, so later configuration changes do not
	 * affect an existing task.
	 */
	private boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	
	public static boolean USE_EXIT = STBConnectionCurrentConfiguration.USE_EXIT;
	
	/**
	 * In the string constructor, tune wraps the action as "tune:[ACTION]" in upper case and direct
	 * passes it through unchanged.
	 */
	public enum ActionType
	{
		tune,
		direct,
		command
	}
	
	public boolean socketconnected = false;
	
	NewSTBProcessor processor;
	
	DataBoxInfo workingstb;
	
	STBManager workingstbmanager;
	
	public RoseButton()
	{
		
	}
		
	/**
	 * Example with tune and "abc+1": correctAction gives "abcplus_symbol1", upper-casing gives
	 * "ABCPLUS_SYMBOL1", and the action sent is "tune:[ABCPLUS_SYMBOL1]".
	 */
	public RoseButton(final String action, final ActionType type)
	{
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"RoseButton(final Channel channel)");
					
					boolean conditionsmet = checkpreconditions();
					
					if(!conditionsmet)
					{
						if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"RoseButton(final Channel channel) conditions not met");
						if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"RoseButton(final Channel channel) stop="+stop);
						// The stop flag suppresses error reports once the task has been cancelled;
						// a failed precondition reports an empty message.
						if(!stop)
							SendIntentError("");
						return;
					}
					
					STBManager sm = STBManager.getinstance();
					
					//*** ACTION ***
					String sURLEnc2 = correctAction(action);
					String url2 = null;
					if(type == ActionType.tune)
					{
						url2 = setAction("tune:["+sURLEnc2.toUpperCase()+"]");	
					}
					else if(type == ActionType.direct)
					{
						url2 = setAction(sURLEnc2);	
					}
					
					// After two failed attempts send throws a HandledException, which skips the
					// vibration and key presses and is reported by the catch below.
					send(url2);
					vibrate();
					
					if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"guid="+getGUID()+" url="+url2);
					
					// With USE_EXIT, two exit keys 300 ms apart are sent before the rosebutton
					// presses.
					if(USE_EXIT)
					{
						sm.sendcommand(RemoteKeyManager.RemoteCommand.exit);
						Thread.sleep(300);
						sm.sendcommand(RemoteKeyManager.RemoteCommand.exit);
						Thread.sleep(300);
					}
					
					// The rosebutton key is sent twice, 300 ms apart, and success is reported only
					// after every key has been sent.
					sm.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
					Thread.sleep(300);
					sm.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
					
					SendIntent(true);
				}
				catch(HandledException handledexception)
				{
					if(!stop)
						SendIntentError(handledexception.getMessage());
				}
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		
		settask(runnable);
	}
		
	/**
	 * The action is looked up by the command's toString in a one-entry map, so only a command
	 * whose string is "vod" has an action. Any other command gives a null action, which setAction
	 * fails to encode, and that failure is reported through SendIntentError.
	 */
	public RoseButton(final RemoteKeyManager.RemoteCommand remotecommand)
	{
		
	HashMap<String, String> applicationsmap = new HashMap<String, String>() ;
	// The template is sent as it stands; the $(...) markers are not filled in here.
	applicationsmap.put("vod", "page:http://app.iptv.example/LocadoraPF/public/default.aspx?deviceid=$(dev)&Account=$(acct)&launchorig=menu");
				
				
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"RoseButton(final RemoteCommand remotecommand) ");
					
					boolean conditionsmet = checkpreconditions();
					
					if(!conditionsmet)
					{
						if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"RoseButton(final String application) conditions not met");
						if(!stop)
							SendIntentError("");
						return;
					}
					
					STBManager sm = STBManager.getinstance();
					
					String action = applicationsmap.get(remotecommand.toString());
					if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"action="+action);
					
					String url2 = setAction(action);
					
					
					send(url2);
					vibrate();
					
					if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"guid="+getGUID()+" url="+url2);
					
					if(USE_EXIT)
					{
						sm.sendcommand(RemoteKeyManager.RemoteCommand.exit);
						Thread.sleep(300);
						sm.sendcommand(RemoteKeyManager.RemoteCommand.exit);
						Thread.sleep(300);
					}
					
					sm.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
					Thread.sleep(300);
					sm.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
					
					SendIntent(true);
				}
				catch (Exception e)
				{
					if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
					if(!stop)
						SendIntentError(e.getMessage());
				}
			}
		};
		
		settask(runnable);
	}
	
	/**
	 * The Context is not used; the value comes from the URL manager singleton.
	 */
	public static String getRoseButtonSecret(final Context c)
	{
		final String key = STBConnectionURLManager.getInstance().getRoseButtonSecret();
		return key;
	}
	
	HTTPClient client;
	
	/**
	 * Prefers the box bound by setTargetSTB, then the configured current STB, and returns null if
	 * neither is set.
	 */
	public String getGUID()
	{
		if(workingstb != null)
			return workingstb.getboxGuid();
		if(STBConnectionCurrentConfiguration.getCurrentSTB() != null)
			return STBConnectionCurrentConfiguration.getCurrentSTB().getboxGuid();
		return null;  
	}
		
	public static String GetURL(final Context c)
	{
		final String url = STBConnectionURLManager.getInstance().getRoseButton();
		return url;
	}
	
	/**
	 * Every "+" is replaced with the literal text "plus_symbol", for example "a+b" becomes
	 * "aplus_symbolb". A null action throws.
	 */
	String correctAction(final String action)
	{
		return action.replace("+", "plus_symbol");
	}
	
	/**
	 * Binds this task to one box with its own STBManager on port 8082 and connects at once. A
	 * connect failure propagates, but workingstb stays set.
	 */
	public void setTargetSTB(final DataBoxInfo dbi) throws HandledException
	{
		workingstb = dbi;
		workingstbmanager = new STBManager(workingstb.getGatewayMac(), workingstb.getboxIP(), 8082);
		workingstbmanager.connect();
	}
	
	public STBManager getCurrentSTBManager()
	{
		if(workingstbmanager != null)
			return workingstbmanager;
		return STBManager.getinstance();
	}
	
	/**
	 * Returns false when there is no box or no GUID, or when reconnecting the bound manager fails.
	 * Only a real null GUID is rejected here, not the text "null".
	 */
	public boolean checkpreconditions(final DataBoxInfo dbi)
	{
		
		if((dbi == null)||(dbi.getboxGuid() == null))
			return false;
		
		try
		{
			workingstbmanager.connect();
				
		}
		catch(final HandledException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Without a bound box, this path makes sure the singleton manager exists and that a usable
	 * GUID can be read, recovering either one when it is missing.
	 */
	public boolean checkpreconditions()
	{
		if(workingstb != null)
			return checkpreconditions(workingstb);
		
		STBManager sm = STBManager.getinstance();
		
		// A null singleton means there is no connection, and autoconnect is tried only if the user
		// did not disconnect manually.
		if(sm == null)
		{
			boolean connected = false;
			if(!STBConnectionCurrentConfiguration.wasManuallyDisconnected(context)) 
				connected = autoconnect();
			if(!connected)
			{
				if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"no stb!");
				return false;
			}
			sm = STBManager.getinstance();
		}
		
		String guid = getGUID();
		// A GUID containing "null" is treated as missing, for example one built from a null part.
		if((guid == null)||(guid.contains("null")))
		{

			if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"recovering parameters");
			boolean recovered = recoverparameters();
				
			if(!recovered)
			{
				if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"no guid!");
				return false;
			}
		}
		
		// The GUID is read again because recoverparameters may have replaced the current STB.
		guid = getGUID();
		if((sm == null)||(guid == null)||(guid.equals("null")))
			return false;
		
		return true;
	}
	
	/**
	 * With one known box, that box is used. With several, the first whose getInUse() is 1 is used.
	 * With none, or with no box in use, the result is false. The chosen box becomes the current
	 * STB, and an STBManager is built from the Wi-Fi gateway MAC, the box IP and port 8082.
	 */
	boolean autoconnect()
	{
		final ArrayList<DataBoxInfo> array = checkforknownnetwork();
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final String gatewaymac = STBDiscoveryUtils.getGatewayMAC(wm);
		
		if(array.size() == 1)
		{
			final DataBoxInfo dbi = array.get(0);					
			STBConnectionCurrentConfiguration.setCurrentSTB(dbi);					
			new STBManager(gatewaymac, dbi.getboxIP(), 8082);
			if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"autoconnected");
			return true;
		}
		else if(array.size() > 1)
		{
			// several boxes known: pick the one currently in use
			for(final DataBoxInfo dbi : array)
			{
				if(dbi.getInUse() == 1)
				{
					STBConnectionCurrentConfiguration.setCurrentSTB(dbi);
					new STBManager(gatewaymac, dbi.getboxIP(), 8082);
					if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"autoconnected in use");
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Works on workingstb rather than the argument. It re-runs discovery against workingstb's IP
	 * and replaces workingstb with the result, which may be null. It returns true only when the
	 * new info has a GUID that is neither null nor "null".
	 */
	boolean recoverparameters(final DataBoxInfo dbi)
	{
		if(workingstb != null)
		{
			
			final String ip = workingstb.getboxIP();
			processor = new NewSTBProcessor(context, ip);
			try
			{
				workingstb = processor.process(false);
				if((workingstb != null)&&(workingstb.getboxGuid() != null)&&(!workingstb.getboxGuid().equals("null")))
				{
					return true;
				}
			}
			catch(final HandledException e)
			{
	
			}
			
			return false;
		}
		return false;
	}
	
	/**
	 * Uses the bound box if there is one. Otherwise it rediscovers the box at the singleton's
	 * current IP and stores it as the current STB. Every failure returns false.
	 */
	boolean recoverparameters()
	{
		try
		{
    		if(workingstb != null)
    		{
    			return recoverparameters(workingstb);
    		}
    		else
    		{
    			final STBManager sm = STBManager.getinstance();
    			if(sm != null)
    			{
    				
    				final String ip = sm.getcurrentip();
    				processor = new NewSTBProcessor(context, ip);
					final DataBoxInfo dbi = processor.process(false);
					if((dbi != null)&&(dbi.getboxGuid() != null)&&(!dbi.getboxGuid().equals("null")))
					{
						STBConnectionCurrentConfiguration.setCurrentSTB(dbi);
						return true;
					}
    			}
    		}
		}
		catch(final HandledException e)
		{
			
		} 
		catch (Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Runs a known-network check using this task's id and context.
	 */
	public ArrayList<DataBoxInfo> checkforknownnetwork()
    {
		final STBDiscovery dsc = new STBDiscovery(false); 
		dsc.settaskparameters(taskid, context, null, null, null);
    	return dsc.checkforknownnetwork();
    }

	
	public void vibrate()
	{
		if(STBConnectionCurrentConfiguration.isVibrationEnabled(context))
			VibrationManager.Vibrate(context);
	}

	/**
	 * Builds base + "set.ashx?action=" + encoded action + fixed parameters + guid + timestamp +
	 * token. The token is the md5 of the concatenated timestamp, GUID, raw (unencoded) action and
	 * secret, for example md5("1000" + guid + action + secret) when the timestamp is 1000. Any
	 * failure is rethrown as a HandledException.
	 */
	public String setAction(final String sURL) throws HandledException 
	{
		try
		{
			final Date now = new Date();
			
			final String sURLEnc = URLEncoder.encode(sURL, "UTF-8");
	
			final long ts = now.getTime();
			final String rosebuttonurl = GetURL(context);
	
			final String sSetURL = rosebuttonurl + "set.ashx?action=" 
					+ sURLEnc 
					+ "&type=MESSAGE-WRITE&application=remote-android&version=3"
					+ "&guid=" + getGUID() 
					+ "&n=" + ts+"&tok=" 
					+ md5(ts+getGUID()+sURL+getRoseButtonSecret(context));
			
			return sSetURL;
		}
		catch(Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}

	/**
	 * Returns lowercase hex with two characters per byte, 32 characters in all. The bytes come
	 * from getBytes with the platform default charset.
	 */
	public String md5(final String s) throws HandledException 
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("MD5");
	
			digest.update(s.getBytes());
			final byte messageDigest[] = digest.digest();
	
			// Create Hex String
			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
	
				// Pads small bytes: 0x0a would otherwise become "a" rather than "0a".
				if((messageDigest[i] & 0xFF) < 0x10)  hexString.append("0"); 
	
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			return hexString.toString();
		}
		catch(Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}
	
	/**
	 * Makes at most two attempts with a timeout value of 10 and a 500 ms pause between them. The
	 * last failure is replaced by "send max reached", and an interrupted pause becomes "canceled".
	 */
	protected String send(final String urlString) throws HandledException
	{
		for(int maxretries = 2, retrycount = 0; retrycount < maxretries; retrycount++)
		{
			try
			{
				final String resp = send(urlString,10);
				
				return resp;
			}
			catch(final HandledException e)
			{
				if(retrycount == maxretries-1)
					throw new HandledException("send max reached");
				
				try
				{
					Thread.sleep(500);
				}
				catch(final Exception d)
				{
					throw new HandledException("canceled");
				}
			}
		}
		
		throw new HandledException("error sending");
	}
	
    protected String send(final String urlString, final int timeout) throws HandledException
    {
    	try
    	{
    		if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"sending="+urlString);
    		
    		// A new client is made for each attempt and kept in the field so that stop() can
    		// cancel the request in progress.
    		client = new HTTPClient();
    		
			final String resp = client.sendHTTPRequest(urlString, null, true, timeout);
			
			if(DEBUG) Log.e(STBConnectionCurrentConfiguration.TAG,"resp="+resp);
			
			return resp;
    	}
    	catch(final HandledException e)
    	{
    		throw e;
    	}
    }
    
    /**
     * Cancels the parent task first, then aborts any HTTP request or discovery in progress,
     * ignoring errors from either.
     */
    public void stop()
    {
    	super.stop();
    	
		try
		{
			if(client != null)
				client.cancel();
			if(processor != null)
				processor.stop();
		}
		catch(Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		}
    }
}
