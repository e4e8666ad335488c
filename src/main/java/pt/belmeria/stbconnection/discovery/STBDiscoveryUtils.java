package pt.belmeria.stbconnection.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbconnection.util.HTTPClient;
import pt.belmeria.stbconnection.util.HandledException;

public class STBDiscoveryUtils 
{
	/**
	 * Read once when the class loads; later changes to the configuration flag have no effect here.
	 */
	static boolean DEBUG= STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	/**
	 * Get the MAC address of the box by looking up its IP address in the ARP list.
	 * @param boxIP the IP address of the box
	 * @return The MAC address of the box if found, null otherwise.
	 */
	public static String getSTBMac(String boxIP)
	{
		if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"getting getARPList");} 
		ArrayList<ARPFields> arplist = getARPList();
		if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"getting getMACFromARPList");}
		// Returns null when no ARP entry carries this IP.
		return getMACFromARPList(boxIP,arplist) ;
	}
	/**
	 * A method that can be used to get the MAC address of the MAIN WAN GATEWAy
	 * @return the MAC address of the AP or router
	 */
	public static String getGatewayMAC(WifiManager wifimanager)
	{
		String result = null;
		WifiInfo wifi = wifimanager.getConnectionInfo();
		if(wifi!=null)
		{
			result = wifi.getBSSID();
		}
		return result;
	}
	/**
	 * Reads the data available on a stream, waiting at most timeoutms for it to arrive.
	 * @param in
	 * @return
	 * @throws HandledException
	 */
	public static String nonblockinginpustreamreader(InputStream in, int timeoutms)throws HandledException
	{
		try{
			StringBuffer sb = new StringBuffer();
			DataInputStream dis = new DataInputStream(in);
			int ch = 0;
			boolean needtowait = true;
			boolean canceled = false;
			// The timeout runs from this moment, not from the last byte received; if nothing
			// arrives in time, an empty string is returned instead of an exception.
			long last = Calendar.getInstance().getTimeInMillis();
			if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"nonblockinginpustreamreader starting read");} 
			// Busy-polls available() without sleeping between checks.
			while(needtowait && !canceled)
			{
				ch = dis.available();
				if(ch>0)
				{
					// Once any data is available, reading continues until a zero byte or end of
					// stream, so read() may block here past timeoutms.
					while((ch=dis.read())>0)
					{
						// Each byte becomes one char, so only single-byte text comes through
						// unchanged.
						sb.append((char)ch);
					}
					needtowait = false;
					break;
				}
				long now = Calendar.getInstance().getTimeInMillis();
				if(now-last>timeoutms)
				{
					canceled = true;
				}
				else
				{
					canceled = false;
				}
				if(canceled)
				{
					if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"nonblockinginpustreamreader canceled");} 
					break;
				}
			}
			if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"nonblockinginpustreamreader finished");} 
			return sb.toString();
		}
		catch (Exception e) 
		{  
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	/**
	 * send ping to a stb: connects to port 8082 and waits for a "hello" from the box
	 * @param boxIP
	 * @return
	 * @throws HandledException
	 */
	public static boolean sendPing(String boxIP, int timeout) throws  HandledException
	{
		Socket socket = null;
		try
		{
			if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"sending ping to "+boxIP);} 
			boolean boxfound = false;
			int socket_port = 8082;
			// A failed or timed-out connect is swallowed, so an unreachable box yields false
			// rather than an exception.
			try
			{
				socket = new Socket();
				InetSocketAddress rem = new InetSocketAddress(boxIP, socket_port);
				// The timeout argument bounds only the connect; the reply wait below is fixed at
				// 5000 ms.
				socket.connect(rem,timeout);
				if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"connection opened at "+boxIP);} 
				boxfound = true;
			}
			catch (Exception e) 
			{
				
			}
			if(boxfound)
			{
				BufferedReader bu = new BufferedReader(new InputStreamReader(socket.getInputStream()),8192);
				char[] hello = new char[]{'h','e','l','l','o'};
				int counter = 0;
				int val = 0;
				char ch = 0;
				long start = Calendar.getInstance().getTimeInMillis();
				// Busy-polls ready(); a box that connects but stays silent costs the full 5
				// seconds.
				while(Calendar.getInstance().getTimeInMillis()-start< 5000)
				{
					if(bu.ready())
					{
						val = bu.read();
						ch = (char)val;
						if(val==-1)
						{
							if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"endofs");} 
							break;
						}
						// The reply must start with exactly "hello"; the first differing character
						// ends with false, and nothing after the fifth character is read.
						if(ch!=hello[counter])
						{
							if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"not equal");} 
							break;
						}
						else if(ch==hello[counter])
						{
							if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"equal");} 
						}
						counter = counter +1;
						if(counter==hello.length)
						{
							if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,boxIP+" detected");} 
							return true;
						}
					}	
				}
			}
			return false;
		} 
		catch (Exception e) 
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
		finally
		{
			if(socket!=null)
			{
				try
				{
					socket.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	/**
	 * This method is responsabled to get the MAC address from an ARP ipv4 table
	 * @param boxIP the IP address in format String
	 * @param arpList the ARP table parsed in an Arraylist
	 * @return The MAC address of the IP, retried from the ARP table
	 */
	public static String getMACFromARPList(String boxIP, ArrayList<ARPFields> arpList)
	{
		String result = null;
		if(DEBUG){Log.e("BoxFound","getMACFromARPList");}
		try 
		{
			// There is no break, so if several entries share the IP, the last one wins.
			for (ARPFields arpFields : arpList) 
			{
				String temp = arpFields.getIPaddress();
				// Entries with a null IP are skipped.
				if(temp!=null)
				{
					if(temp.equals(boxIP))
					{
						result = arpFields.getHWaddress();
					}
				}
			}
		} 
		catch (Exception e)
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * This method transforms an integer into a Netowrk Int Address
	 * This is used when retrieve the address from an WifiManager
	 * @param i
	 * @return
	 */
	public static String intToIp(int i) 
	{
       return (( i & 0xFF)+ "." +
               ((i >> 8 ) & 0xFF) + "." +
               ((i >> 16 ) & 0xFF) + "." +
               ( i >> 24 & 0xFF)) ;
	} 
	
	/**
	 * This method parses the arp table message and returns a ArrayList containing
	 * sets of ARPFields
	 * @return
	 */
	public static ArrayList<ARPFields> getARPList()
	{
		ArrayList<ARPFields> arpList = new ArrayList<ARPFields>();
		//section to read past ARP entries
		try 
		{
			
			FileReader fstream;

			// Linux ARP cache: a header line, then one line per entry listing IP, HW type, flags,
			// HW address, mask and device.
			fstream = new FileReader("/proc/net/arp");
					StringBuffer buf = new StringBuffer();
					String response = null;
					int ch = 0;
					try
					{
					while(ch!=-1)
					{
						ch = fstream.read();
						// Zero characters are dropped; -1 ends the loop.
						if(ch>0)
						{
							buf.append((char)ch);
						}
					}
					}
					finally
					{
						fstream.close();
					}
					response = buf.toString();
					
			    	if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,"response");} 
			    	if(DEBUG){Log.e(STBConnectionCurrentConfiguration.TAG,""+response);}
			    	if(response!=null)
			    	{
			    		String[] array = response.split("\n");
				    	for (int i = 0; i < array.length; i++) 
				    	{
				    		// Every line is added, including the header and lines without ':',
				    		// which come back with no fields set; split drops the empty string
				    		// after the final newline.
				    		ARPFields temp = arpTableParserLine(array[i]);
							arpList.add(temp);
						}
			    	}
		} 
		catch (Exception e) 
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
		}
		// Never null; empty if the file cannot be read.
		return arpList;
	}
	/**
	 * This method parses an line from the arp message
	 * @param line
	 * @return
	 */
	public static ARPFields arpTableParserLine(String line)
	{
		ArrayList<String> param = new ArrayList<String>();
		ARPFields arpFields = new ARPFields();
		//if line does not have ":" is posibel to not have a MAC field
		if(line.indexOf(':')>=0)
		{
			try 
			{
				boolean prevspace = false;
				char[] cline = line.toCharArray();
				StringBuilder record = new StringBuilder();
				// Splits on runs of spaces only; tabs stay inside tokens, and a leading space
				// yields an empty first token.
				for (int i = 0; i < cline.length; i++) 
				{
					//prev was not space
					if(!prevspace)
					{
						//case space
						if(cline[i]==' ')
						{
							String temptoken = record.toString();
							param.add(temptoken);
							prevspace = true;
						}
						//case not space
						else
						{
							record.append(cline[i]);
						}
					}
					//prev was space
					else
					{
						if(cline[i]!=' ')
						{
							record = new StringBuilder();
							record.append(cline[i]);
							prevspace = false;
						}
					}
				}
				param.add(record.toString());
				// Needs at least six tokens; with fewer, get() throws, the exception is swallowed,
				// and the fields set so far are kept.
				arpFields.setIPaddress(param.get(0));
				arpFields.setHWtype(param.get(1));
				arpFields.setFlags(param.get(2));
				arpFields.setHWaddress(param.get(3));
				arpFields.setMask(param.get(4));
				arpFields.setDevice(param.get(5));
			} 
			catch (Exception e) 
			{
				if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				{
					e.printStackTrace();
				}
			}
		}
		return arpFields;
	}
	
	/**
	 * Convert a String to an inputStream
	 * @param s
	 * @return
	 */
	public static InputStream StringToInputStream(String s) 
	{
		 byte[] bytes = s.getBytes();
		 InputStream is = new ByteArrayInputStream(bytes);
		 return is;
	}
	
	/**
	 * This creates a complete URL to request the box information
	 * @param sURL
	 * @return
	 */
	public static String setActionURL(Context context, String sURL) 
	{
 		if(DEBUG){Log.e("BoxFoundService","setActionURL");} 
		String mURL =sURL;
		String sSetURL=null;
		Date d = new Date();
		String serviceLocalURL = sURL;
		try 
		{		
			URLEncoder.encode(mURL, "UTF-8");
			long ts = d.getTime();
			
			// sURL is appended to without a separator, so it must already end in '?' or '&'. n and
			// tok share one timestamp: tok is md5 of n's decimal text followed by the RoseButton
			// secret, e.g. n=1000 gives md5("1000"+secret).
			sSetURL= serviceLocalURL+"type=MESSAGE-NEED-INFO&application=remote-android&version=3"+
				"&n="+ts+
				"&tok="+md5(""+ts+RoseButton.getRoseButtonSecret(context));
		} 
		catch (Exception e) 
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
		}
		if(DEBUG){Log.e("BoxFoundService","setActionURL Out");} 
		// Null when building the URL throws.
		return sSetURL;
	}
	/**
	 * This method computes the MD5 hex digest of a message
	 * @param s
	 * @return
	 */
	public static String md5(String s) 
	{
		if(DEBUG){Log.e("BoxFoundService","md5");} 
		try 
		{
	        // Create MD5 Hash
			
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
           // The string is turned into bytes with the platform default charset.
           digest.update(s.getBytes());
           byte messageDigest[] = digest.digest();
	
           // Create Hex String
           StringBuffer hexString = new StringBuffer();
           for (int i=0; i<messageDigest.length; i++)
           {
         	  // Bytes below 0x10 get a leading '0', so every byte gives two hex digits and the
         	  // result is always 32 characters, e.g. 0x0A gives "0a".
         	  if((messageDigest[i] & 0xFF) < 0x10)
         	  {
         		  hexString.append("0");
         	  }
               hexString.append(Integer.toHexString(messageDigest[i] & 0xFF));
           }
           return hexString.toString();
            }
		catch (Exception e) 
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
		}
		if(DEBUG){Log.e("BoxFoundService","md5 Out");} 
		// Reached only when MD5 is unavailable or s is null.
		return null;
	}
	
	/**
	 * Simple GET HTTP requrests wit time control.
	 * @param urlString
	 * @param timeoutinseconds
	 * @return
	 * @throws HandledException
	 */
	public static String sendHTTPRequest(String urlString , int timeoutinseconds)throws HandledException
	{
		if(DEBUG){Log.e("BoxFoundService","sendHTTPRequest to "+urlString);} 
		try 
		{
			HTTPClient h = new HTTPClient();
			// The timeout is passed through in seconds, unchanged.
			String response = h.sendHTTPRequest(urlString, null, true, timeoutinseconds);
			return response;	
		} 
		catch (HandledException e) 
		{
			throw e;
		}
	}
	
	/**
	 * This method search for the network address from the phone. For example a phone in "10.0.0.18" will have a network address of "10.0.0."
	 * @param wifimanager
	 * @return
	 */
	public static String getMyNetworkAddress(WifiManager wifimanager)
	{
		String result = null;
		try 
		{
			// Throws when Wi-Fi is not enabled; that is caught below, so the result is then null.
			String myip = getMyAddress(wifimanager);
			char[] myip2 = myip.toCharArray();
			int index = -1;
			for (int i = myip2.length-1; i >=0 ; i--) 
			{
				if(myip2[i]=='.')
				{
					index = i;
					break;
				}
			}
			if(index>-1)
			{
				// Keeps the trailing dot; the prefix comes from the text only, not from a netmask.
				result = myip.substring(0, index+1);
			}
		} 
		catch (Exception e) 
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Gets device IP address
	 * @param wifiManager
	 * @return
	 * @throws HandledException 
	 */
	public static String getMyAddress(WifiManager wifiManager) throws HandledException
	{
		String myIP = null;
		try 
		{
        	// Any state other than ENABLED, including ENABLING, is treated as an error.
        	if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) 
        	{
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            myIP = Formatter.formatIpAddress(ipAddress);
        	}
       	else
       	{
       		throw new Exception("WifiManager.WIFI_STATE_ENABLED not enabled");
       	}
		} 
		catch (Exception e) 
		{
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
		return myIP;
	}
}
