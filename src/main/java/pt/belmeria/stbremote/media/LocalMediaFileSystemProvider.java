/*
 * Turns an image shared to the app through an Intent into a Media record that describes a local
 * file. process chooses a path from the shared MIME type and the URI. Content URIs are resolved
 * through the MediaStore image columns. File URIs are accepted only if they lie under external
 * storage and exist with an image extension. Each path fills url, content type, title and date,
 * and yields null when the URI cannot be resolved. isHandled checks an Intent statically, before a
 * provider is built, for URIs of the kinds these paths accept.
 */
package pt.belmeria.stbremote.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.MediaProcessor.Media;

public class LocalMediaFileSystemProvider extends MediaProvider
{
	public LocalMediaFileSystemProvider(Context context, Intent shareintent, Uri uri)
	{
		super(context,shareintent,uri);
	}

	/**
	 * With an image MIME type, any content or file URI is tried; otherwise only MediaStore
	 * external image content URIs and file URIs are. Either way the record is marked as a local
	 * image, and an unmatched scheme returns null.
	 */
	@Override
	public Media process() throws HandledException 
	{
		String type = getType();
		Uri uri = getUri();
		if (type.contains("image/")) 
		{
			Media ret = new Media();
			ret.provider = Media.Provider.local;
			ret.type = Media.Type.image;
			ret.urltype = Media.URLType.local;
			String media = uri.toString();
			if (media.toString().startsWith("content"))
			{
				ret = fromcontent(ret,uri);
				return ret;
			}
			else if (media.toString().startsWith("file"))
			{
				ret = fromfile(ret,uri);
				return ret;
			}
		}
		else
		{
			Media ret = new Media();
			ret.provider = Media.Provider.local;
			ret.type = Media.Type.image;
			ret.urltype = Media.URLType.local;
			String media = uri.toString();
			if (media.toString().startsWith("content://media/external/images/"))
			{
				ret = fromcontent(ret,uri);
				return ret;
			}
			else if (media.toString().startsWith("file"))
			{
				ret = fromfile(ret,uri);
				return ret;
			}	
		}
		return null;
	}
	
	/**
	 * Reads only the first row returned for the URI; a null cursor, an empty result or a non-image
	 * record yields null.
	 */
	Media fromcontent(Media media,Uri uri)
	{
		if (media.type == Media.Type.image)
		{
			ContentResolver cr = getContext().getContentResolver();
			String[] proj =  {MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_ADDED,MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.TITLE,MediaStore.Images.Media.DESCRIPTION,MediaStore.Images.Media.ORIENTATION};
			Cursor cursor = cr.query(uri,proj, null, null, null);
		
			if (cursor !=null)
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int column_dateadded = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
				int column_datetaken = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
				int column_title = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
				int column_description = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
				int column_orientation = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
				if (cursor.moveToFirst()) 
				{
					String path = cursor.getString(column_index);
					long date_added = cursor.getLong(column_dateadded);
					long date_taken = cursor.getLong(column_datetaken);
					String title = cursor.getString(column_title);
					String description = cursor.getString(column_description);
					int orientation = cursor.getInt(column_orientation);
					if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"media path="+path);
					
					// url becomes the DATA column's filesystem path, not the content URI.
					media.url = path;
					
					
					media.orientation = orientation;
					if (DEBUG)
					Log.e(STBRemoteCurrentConfiguration.TAG,"orientation="+orientation);
					
					
					// The extension decides the content type; the intent's MIME type is used only
					// when the extension is not one of the recognised image extensions.
					media.contenttype = getContentType(media.url);
					if (media.contenttype == null)
					{
						media.contenttype = ContentType.fromMIME(getType());
					}
					// DATE_TAKEN is already in milliseconds while DATE_ADDED is in seconds, hence
					// the *1000: an added value of 1000 becomes 1000000 ms. When neither value is
					// positive, Date is left as it was.
					if (date_taken>0)
					{
						media.Date = date_taken;
						if (DEBUG)
						{
							Date datex = new Date(media.Date);
							Calendar cx = Calendar.getInstance();
							cx.setTime(datex);
							Log.e(STBRemoteCurrentConfiguration.TAG,"media date="+media.Date +" "+cx.toString());
						}
					}
					else if (date_added>0)
					{
						media.Date = date_added * 1000L;
						if (DEBUG)
						{
							Date datex = new Date(media.Date);
							Calendar cx = Calendar.getInstance();
							cx.setTime(datex);
							Log.e(STBRemoteCurrentConfiguration.TAG,"media date="+media.Date +" "+cx.toString());
						}
					}
			
					if (title!=null)
					{
						media.title = title;
					}
					else
					{
						//extrair o ultimo bocado após a ultima /
						String parse[]=media.url.split("/");
						// For "/sdcard/DCIM/a.jpg" the last element is "a.jpg"; a url with no
						// slash is used whole.
						if (parse.length>1)
						{
							media.title=parse[parse.length-1];
						}
						else
						{
							media.title=media.url;
						}
					}
					
					media.description = description;
					
					if (media.title==null)
					{
						media.title = getSubject();
					}
				}
				else
				{
					media = null;
				}
				// Closed on both the found and the empty branches.
				cursor.close();
			}
			else
			{
				media = null;
			}
		}
		else
		{
			media = null;
		}
		return media;
	
	}
	/**
	 * Accepts a path under the external storage root, or under that root with "mnt/" removed, so
	 * root "/mnt/sdcard" also matches "/sdcard/..."; the file must exist and have an image
	 * extension, otherwise the result is null.
	 */
	Media fromfile(Media media,Uri uri)
	{
		if (media.type == Media.Type.image)
		{
			String root = Environment.getExternalStorageDirectory().toString();
			if ( uri.getPath().contains(root) || uri.getPath().contains(root.replace("mnt/", "") ) )
			{
				File f = new File(uri.getPath());
				String filepath = f.getAbsolutePath();
				 ContentType ctype = getContentType(filepath);
				 if (f.exists() && ContentType.isImage(ctype))
				 {
					 media.url = filepath;
					 if (DEBUG)
						Log.e(STBRemoteCurrentConfiguration.TAG," media.mediaurl="+media.url);
			
					 media.contenttype = ctype;
					 if (media.contenttype == null)
					{
						media.contenttype = ContentType.fromMIME(getType());
					}
					 String [] split = media.url.split("/");
					 if (split.length>1)
					 {
						 media.title = split[split.length-1];
					 }
					 else
					 {
						 media.title = media.url;
					 }
					 // The file's last-modified time, in milliseconds like DATE_TAKEN.
					 media.Date = f.lastModified();
					 
				 }
				 else
				 {
					 media = null;
				 }
			}
			else
			{
				media = null;
			}
			
		}
		else
		{
			media = null;
		}
		return media;
	
	}
	
	/**
	 * Takes the text after the last slash, which must contain exactly one dot: "a.jpg" gives jpeg,
	 * while "a.b.jpg", "a" and "A.JPG" give null.
	 */
	ContentType getContentType(String url)
	{
		 String [] split = url.split("/");
		 if (split.length>0)
		 {
			 String filename = split[split.length-1];
			 split = filename.split("\\.");
			 if (split.length == 2)
			 {
				 String extension = split[1];
				 ContentType ret =  ContentType.fromExtension(extension);
				 return ret;
			}
		}
		return null;
	}
	
	/**
	 * True when storage is mounted read-write or read-only and its root directory exists and can
	 * be read.
	 */
	boolean externalmediaacessible()
	{
		boolean check1 = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		boolean check2 = Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
		if (check1 || check2)
		{
			// the media is at least readable
			File root = Environment.getExternalStorageDirectory();
			if (root.exists() && root.canRead())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void cancel() {
	}

	/**
	 * With an image MIME type and one stream, that URI must be content: or file:; with several
	 * streams, one such URI is enough. Any other type is accepted only with several streams, one
	 * of them a MediaStore external image URI or a file: URI, so a single non-image stream returns
	 * false.
	 */
	public static boolean isHandled(Intent shareintent)
	{
			String type = MediaProvider.getType(shareintent);
			if (type != null && type.contains("image/"))
			{
				if (isSingle(shareintent))
				{
					Uri streamuri = MediaProvider.getUri(shareintent);
					String filepath = streamuri.toString();
					if (filepath.startsWith("content:") || filepath.startsWith("file:"))
					{
						return true;
					}
				}
				else
				{
					ArrayList<Uri> uris = MediaProvider.getUris(shareintent);
					if (uris != null)
					{
						for (Uri u : uris)
						{
							String filepath = u.toString();
							if (filepath.startsWith("content:") || filepath.startsWith("file:"))
							{
								return true;
							}
						}
					}

				}
			}
			else if (!isSingle(shareintent))
			{
				ArrayList<Uri> uris = getUris(shareintent);
				if (uris != null)
				{
					for (Uri u : uris)
					{
						String filepath = u.toString();
						if (filepath.startsWith("content://media/external/images/") || filepath.startsWith("file:"))
						{
							return true;
						}
					}
				}
			}
		
		return false;
	}

}
