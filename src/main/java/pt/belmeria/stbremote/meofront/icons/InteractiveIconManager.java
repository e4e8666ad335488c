/*
 * Caches channel icons as PNG files in app-private storage and records each file's name in
 * IconDatabaseAdapter under the channel's call letter. InsertChannelIcons decodes raw image bytes
 * and hands the bitmap to Insert, which writes it with WriteFile under a name from
 * FileNameGenerator and then adds the index row. RetrieveChannelIcon looks the call letter up and
 * decodes the stored file, and RemoveIcon deletes the file before its row. Each operation builds a
 * fresh adapter, and each adapter call opens and closes the database by itself.
 */
package pt.belmeria.stbremote.meofront.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.meofront.icons.IconDatabaseAdapter.DBEntry;

public class InteractiveIconManager {
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER; 
	
	public static void InsertChannelIcons(Context context, String call_letter, byte[] s) 
			throws HandledException
	{
        try
        {
        	if (DEBUG)
        		Log.e(STBRemoteCurrentConfiguration.TAG, "InteractiveIconManager inserting " + call_letter);
			IconDatabaseAdapter database = new IconDatabaseAdapter(context);
			// When an entry is already cached, the bytes are not decoded at all; Insert repeats
			// the same lookup before writing.
			DBEntry entry = database.getEntry(call_letter);
			if (entry==null)
			{
				// decodeByteArray returns null for bytes it cannot decode; that null then makes
				// bitmap.compress in WriteFile throw, which WriteFile turns into a
				// HandledException after deleting the empty file.
				Bitmap bitmap = BitmapFactory.decodeByteArray(s, 0, s.length);
				Insert(context, call_letter, bitmap);
			}
		}
		catch (HandledException e)
		{
			throw e;
		}
	}
	/**
	 * Downloads the resource at link with a fresh HTTP client and decodes the body as a bitmap,
	 * which is null if the body is not a decodable image.
	 */
	static Bitmap RetrieveImageFromURL(String link) throws HandledException
	{
		Bitmap bitmap=null;
		if (DEBUG)
    		Log.e(STBRemoteCurrentConfiguration.TAG, "retrieving " + link);
		try
		{
			HttpClient client = new DefaultHttpClient();    
			try
			{
			HttpGet request = new HttpGet();
			// An invalid link makes new URI throw URISyntaxException, which the outer catch wraps
			// in HandledException.
			URI link_final = new URI(link);
			request.setURI(link_final);
			HttpResponse response = client.execute(request);
			// The body is read fully here, before the finally block shuts the connection manager
			// down, so the returned bitmap no longer depends on the connection.
			bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
			return bitmap;
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	public static Bitmap RetrieveChannelIcon(Context context, String call_letter) throws HandledException
	{
		try
		{
			if (DEBUG)
        		Log.e(STBRemoteCurrentConfiguration.TAG, "InteractiveIconManager retrieving " + call_letter);
			Bitmap bitmap=null;
			IconDatabaseAdapter database = new IconDatabaseAdapter(context);
			// A null entry means the call letter has no cached icon, and the method then returns
			// null without touching storage.
			DBEntry entry = database.getEntry(call_letter);
			if (entry!=null)
			{
				// A row whose file is missing makes openFileInput throw FileNotFoundException,
				// which the generic catch wraps in HandledException.
				FileInputStream fis = context.openFileInput(entry.filename);
				try
				{
					// decodeStream returns null if the file is not a decodable image, so callers
					// must handle a null bitmap even when an entry exists.
					bitmap = BitmapFactory.decodeStream(fis);
				}
				finally
				{
					fis.close();
				}
			}
			
			if (bitmap==null && DEBUG)	
				Log.e(STBRemoteCurrentConfiguration.TAG, "bitmap is null");
			return bitmap;
		}
		catch (HandledException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	
    static void Insert(Context context, String call_letter, Bitmap bitmap) throws HandledException
    {
		try
		{
			IconDatabaseAdapter database = new IconDatabaseAdapter(context);
			DBEntry entry = database.getEntry(call_letter);
			if (entry==null)
			{
				entry = new DBEntry();
				entry.cacheid = call_letter;
				// The file is written first so that its generated name is known when the row is
				// built.
				entry.filename = WriteFile(context, bitmap);
				database.insertEntry(entry);
			}
			
		}
		catch (HandledException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e); 
		}
	}
    static String WriteFile(Context context, Bitmap bm) throws HandledException
    {
    	String filename = FileNameGenerator();
		try
		{
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				// PNG is lossless, so Android ignores the quality argument for this format.
				bm.compress(CompressFormat.PNG, 80, fos); //80 = quality
			}
			catch (Exception e)
			{
				// The stream is closed and the partly written file deleted before rethrowing, so a
				// failed compress leaves no orphan file behind.
				fos.close();
				context.deleteFile(filename);
				throw e;
			}
	        fos.close();
	        if (DEBUG)
	    		Log.e("UDROID", "FileSystemLayer.FileSystemManager.WriteFile: Written in " + filename);
			return filename;
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			if (DEBUG)
				Log.e("UDROID", "FileSystemLayer.FileSystemManager.WriteFile:" + e.getMessage());
			throw new HandledException(e);                
		}
    }
    static void DeleteFile(Context context, String filename) throws HandledException
    {
		if (DEBUG)
    		Log.e("UDROID", "FileSystemLayer.FileSystemManager.DeleteFile: deleting " + filename);
		try 
		{
			// Context.deleteFile reports a missing file by returning false rather than throwing,
			// so deleting an absent file succeeds silently.
			context.deleteFile(filename);
		} 
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			if (DEBUG)
				Log.e("UDROID", "FileSystemLayer.FileSystemManager.DeleteFile: " + e.getMessage());
			throw new HandledException(e);
		}
    }
    /**
     * Starts at 0 in each process and is only changed inside the synchronized generator; for
     * example, two calls while the clock reads 1000 return "1000" then "1001".
     */
    private static long lastGeneratedName;
    static synchronized String FileNameGenerator()
    {
    	// The name is the current time in milliseconds, raised past the last name given when
    	// needed, so two writes in the same millisecond get distinct names.
    	long t = Math.max((new Date()).getTime(), lastGeneratedName + 1);
    	lastGeneratedName = t;
    	String s = Long.toString(t);
    	if (DEBUG)
    		Log.d("UDROID", "FileSystemLayer.FileSystemManager.FileNameGenerator: generated " + s);        
    	return s;
    }

	public static void RemoveIcon(Context context, String acronym) throws HandledException 
	{
		try
		{
			IconDatabaseAdapter database = new IconDatabaseAdapter(context);
			DBEntry entry=database.getEntry(acronym);
			if (entry!=null)
			{
				if (DEBUG)
					Log.e(STBRemoteCurrentConfiguration.TAG, "removing " + entry.cacheid + " filename=" + entry.filename);
				// The file is deleted first; if that deletion throws, the row is kept and the call
				// letter still resolves through the index.
				DeleteFile(context, entry.filename);
				database.removeEntry(entry);
			}
			
		}
		catch (HandledException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e); 
		}
	}

}
