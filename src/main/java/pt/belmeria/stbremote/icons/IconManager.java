/*
 * Keeps a local cache of channel icons, with a database row per channel acronym that points at a
 * PNG in the app's private file area. InsertChannelIcon either records a file path it is given, or
 * builds an icon URL from the configured folder, downloads the image over HTTP, writes it to disk
 * and records it. RetrieveChannelIcon and RetrieveChannelIconFromChannelName look the row up by
 * acronym or by name and decode its file. RemoveChannelIcon drops the row and its file. Public
 * entry points report failures as HandledException, wrapping any other exception.
 */
package pt.belmeria.stbremote.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.datamodel.Channel;

public class IconManager
{
	/**
	 * Read once when the class is initialised, so later changes to the configuration flag do not
	 * switch logging here.
	 */
	static boolean DEBUG=STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	/**
	 * Registers an icon file that already exists, so nothing is downloaded; a channel whose
	 * acronym already has a row is left unchanged.
	 */
	public static void InsertChannelIcon(Context context,Channel c,String filepath) throws HandledException
	{
		if (DEBUG)
		Log.e(STBRemoteCurrentConfiguration.TAG,"InsertChannelIcon"+c.toString());
		IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
		IconDatabaseAdapter.DBEntry entry = iconbase.getEntry(c.acronym);
		if (entry == null)
		{
			Insert(context, c, filepath);
		}
	}
	
	/**
	 * Downloads and caches the icon only when no row exists for the channel's acronym, so calling
	 * it again for a cached channel costs a single database lookup.
	 */
	public static void InsertChannelIcon(Context context,Channel c) throws HandledException
	{
		try
		{
			if (DEBUG)
			Log.e(STBRemoteCurrentConfiguration.TAG,"InsertChannelIcon"+c.toString());
			IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
			IconDatabaseAdapter.DBEntry entry = iconbase.getEntry(c.acronym);
			if (entry == null)
			{
				String mediaroom_IMGs_folder = STBRemoteURLManager.getInstance_2().getCallLetter();
				// Stores the unescaped URL on the channel as a side effect; only the local copy
				// passed to the download has its spaces escaped.
				c.iconurl=  mediaroom_IMGs_folder + c.acronym + ".png";
				String url = knownproblems(c.acronym,c.iconurl);
				Bitmap bm = RetrieveImageFromURL(url);
				// decodeStream gives null for a 200 response whose body is not a decodable image,
				// so that case is turned into an error here instead of caching nothing.
				if (bm == null)
				{
					throw new Exception("bitmap null");
				}
				Insert(context,c,bm);
			}
		}
		catch (HandledException he)
		{
			// Rethrown as is, so the generic catch below does not wrap it a second time.
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Fetches one image with a fresh client per call. For status 200 it returns the decoded
	 * bitmap, which can still be null if the body does not decode; for other statuses it throws
	 * HandledException with the message 404 or unspecified_error.
	 */
	static Bitmap RetrieveImageFromURL(String url) throws HandledException
	{
		if (DEBUG)
		Log.e(STBRemoteCurrentConfiguration.TAG,"RetrieveImageFromURL retrieving "+url);
		Bitmap bm = null;
		HttpClient client = null;
		try
		{
			client = new DefaultHttpClient();
			// Both connecting and waiting for data are limited to 30000 ms, so a stalled server
			// fails the call after at most that long per wait.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
			HttpGet method = new HttpGet();
			method.setURI(new URI(url));
			HttpResponse httpresponse = client.execute(method);
			if (httpresponse.getStatusLine().getStatusCode()==200)
			{
				InputStream is = httpresponse.getEntity().getContent();
				try
				{
					bm = BitmapFactory.decodeStream(is);
				}
				finally
				{
					// Closes the body stream even when decoding throws, before the connection
					// manager is shut down in the outer finally.
					is.close();
				}
			}
			else if (httpresponse.getStatusLine().getStatusCode()==404)
			{
				throw new HandledException("404");
			}
			else
			{
				throw new HandledException("unspecified_error");
			}
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
		finally
		{
			// Runs on every path, including the thrown status errors, and releases the client's
			// connections; client is null only if the constructor itself failed.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return bm;

	}
	
	/**
	 * Returns null, without throwing, when the row has no filename, and an acronym with no row
	 * goes to fromstaticicon instead. A row whose file is missing makes openFileInput throw, which
	 * reaches the caller as HandledException.
	 */
	public static Bitmap RetrieveChannelIcon(Context context,String acronym) throws HandledException
	{
		try
		{
			Bitmap bm = null;
			IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
			IconDatabaseAdapter.DBEntry entry = iconbase.getEntry(acronym);
			if (entry != null)
			{
				if (entry.filename != null)
				{
					// openFileInput resolves the stored name inside the app's private files
					// directory, where WriteFile creates downloaded icons.
					FileInputStream fis = context.openFileInput(entry.filename);
					try
					{
						bm = BitmapFactory.decodeStream(fis);
					}
					finally
					{
						fis.close();
					}
				}
			}
			else
			{
				//try to fetch in static icons
				bm = fromstaticicon(context, acronym);
			}
			
			
			if (bm == null)
			{
				if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"bitmap is null");
			}
			return bm;
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Same flow as RetrieveChannelIcon, but the row is found by channel name through
	 * getEntryFromName, and the fallback receives that name.
	 */
	public static Bitmap RetrieveChannelIconFromChannelName(Context context,String acronymfromname) 
	throws HandledException
	{
		try
		{
			Bitmap bm = null;
			IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
			IconDatabaseAdapter.DBEntry entry = iconbase.getEntryFromName(acronymfromname);
			if (entry != null)
			{
				if (entry.filename != null)
				{
					FileInputStream fis = context.openFileInput(entry.filename);
					try
					{
						bm = BitmapFactory.decodeStream(fis);
					}
					finally
					{
						fis.close();
					}
				}
			}
			else
			{
				//try to fetch in static icons
				bm = fromstaticicon(context, acronymfromname);
			}
			
			if (bm == null)
			{
				if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"bitmap is null");
			}
			return bm;
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}

	/**
	 * Checks again for an existing row, so a direct call also cannot create a second row for one
	 * acronym; the row keeps the acronym as cacheid, plus the channel name and id.
	 */
	static void Insert(Context context,Channel c,String filepath) throws HandledException 
	{
		try
		{
			IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
			IconDatabaseAdapter.DBEntry entry = iconbase.getEntry(c.acronym);
			if (entry == null)
			{
				entry = new IconDatabaseAdapter.DBEntry();
				entry.cacheid=c.acronym;
				entry.name = c.name;
				entry.secondid= c.channelid;
				entry.filename= filepath;
				iconbase.insertEntry(entry);
			}
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Like the path variant, but the bitmap is first written to a new file and the generated file
	 * name is stored.
	 */
	static void Insert(Context context,Channel c,Bitmap icon) throws HandledException 
	{
		try
		{
			IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
			IconDatabaseAdapter.DBEntry entry = iconbase.getEntry(c.acronym);
			if (entry == null)
			{
				entry = new IconDatabaseAdapter.DBEntry();
				entry.cacheid=c.acronym;
				entry.name = c.name;
				entry.secondid= c.channelid;
				// The file is written before the row is inserted, so a failed write leaves no row
				// behind.
				entry.filename= WriteFile(context,icon);
				iconbase.insertEntry(entry);
			}
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Saves the bitmap as PNG in private mode, so only this app can read it, under a name from
	 * FileNameGenerator; returns that name for the database row.
	 */
	static String WriteFile(Context context,Bitmap bm) throws HandledException
	{
		String filename = FileNameGenerator();
		try
		{
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so compress ignores the quality argument 80.
			bm.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.close();
			if (DEBUG) Log.e("UDROID","FileSystemLayer.FileSystemManager.WriteFile: Written in "+filename);
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			if (DEBUG) Log.e("UDROID","FileSystemLayer.FileSystemManager.WriteFile:"+e.getMessage());
			throw new HandledException(e);
		}
		return filename;
	}
	/**
	 * Deletes by plain name in the app's private files directory. deleteFile reports a missing
	 * file by returning false, which is discarded here, so only thrown exceptions become
	 * HandledException.
	 */
	static void DeleteFile(Context context,String filepath) throws HandledException
	{
		if (DEBUG) Log.d("UDROID","FileSystemLayer.FileSystemManager.DeleteFile: deleting "+filepath);
		try
		{
			context.deleteFile(filepath);
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			if (DEBUG) Log.e("UDROID","FileSystemLayer.FileSystemManager.DeleteFile: "+e.getMessage());
			throw new HandledException(e);
		}
	}

	/**
	 * The name is the current time in milliseconds since the epoch, written as a decimal string
	 * with no extension.
	 */
	static String FileNameGenerator()
	{
		String ret = Long.toString( new Date().getTime() );
		if (DEBUG) Log.d("UDROID","FileSystemLayer.FileSystemManager.FileNameGenerator: generated "+ret);
		return ret;
	}

	/**
	 * Does nothing when the acronym has no row.
	 */
	public static void RemoveChannelIcon(Context context, String acronym) throws HandledException 
	{
		try
		{
			IconDatabaseAdapter iconbase = new IconDatabaseAdapter(context);
			IconDatabaseAdapter.DBEntry entry = iconbase.getEntry(acronym);
			if (entry !=null)
			{
				if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"removing "+entry.cacheid+" filename="+entry.filename);
				// The row goes first, so if DeleteFile then throws, the acronym is already gone
				// from lookups and later retrievals take the fallback path.
				iconbase.removeEntry(entry);
				DeleteFile(context, entry.filename);
			}
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
				e.printStackTrace();
			}
			throw new HandledException(e);
		}
	}
	
	static Bitmap fromstaticicon(Context context,String acronym)
	{
        return null;
	}
	
	/**
	 * Builds the icon URL from the configured call-letter folder plus the acronym and .png,
	 * without downloading; context is not read.
	 */
	public static String GetIconURL(Context context,Channel channel)
	{
		String iconurl = "";
		String mediaroom_IMGs_folder = STBRemoteURLManager.getInstance_2().getCallLetter();
		// Overwrites channel.iconurl with the unescaped URL, while the returned value has its
		// spaces escaped.
		channel.iconurl=  mediaroom_IMGs_folder + channel.acronym + ".png";
		iconurl = knownproblems(channel.acronym,channel.iconurl);
		
		return iconurl;
	}
	
	/**
	 * Same as GetIconURL, but uses the folder from getWhatsOnTVIcons and a different file suffix.
	 */
	public static String GetIconURLSocialNetworks(Context context,Channel channel)
	{
		String iconurl = "";
		String mediaroom_IMGs_folder = STBRemoteURLManager.getInstance_2().getWhatsOnTVIcons();
		channel.iconurl=  mediaroom_IMGs_folder + channel.acronym + "_meo.png";
		iconurl = knownproblems(channel.acronym,channel.iconurl);
		
		return iconurl;
	}
	
	/**
	 * Only spaces are escaped: acronym "A B" with folder F gives F + "A%20B.png". Other characters
	 * pass through unchanged, and the acronym argument is not read.
	 */
	static String knownproblems(String acronym,String urlinicial)
	{
		String ret= urlinicial;
		//filter unsupported chars
		ret = ret.replace(" ", "%20");
		return ret;
	}
}
