/*
 * Keeps scaled copies of media files in a temporary directory under the app's cache directory, and
 * indexes them in a static map from source URL to the list of copies made for it. Callers ask
 * getNewCacheItem for a fresh empty temp file and its record, write the file themselves, then
 * register it with putCacheItem. Later lookups go through hasItem and getItem, which drop an entry
 * whose file has vanished. Because the map is static, every FileCache instance shares one index,
 * while cleanup deletes old files by modification time without touching the map.
 */
package pt.belmeria.stbremote.playto;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.ContentType;

public class FileCache {
	
	/**
	 * Keyed by source URL, with one record per stored size in each list. A record can outlive its
	 * file; getItem detects that case.
	 */
	static HashMap<String, ArrayList<CacheItem>> itemcache=new HashMap<String, ArrayList<CacheItem>>();
	
	/**
	 * Age limit for cleanup in milliseconds: 1000*60*10 = 600000.
	 */
	int timediff=1000*60*10;//10 minutos
	boolean DEBUG=STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	File tempfilesdir;
	
	/**
	 * Only builds the path <cache dir>/tempdir and does not create it; getCacheDir and cleanup
	 * create it on demand.
	 */
	public FileCache(Context context) {
		File filesdir = context.getCacheDir();
		String dirtyh=filesdir.getAbsolutePath();
		if(!dirtyh.endsWith("/") || !dirtyh.endsWith("\\"))
			dirtyh+="/";
		dirtyh+="tempdir";
		tempfilesdir= new File(dirtyh);
	}
	
	public File getCacheDir() {
		if(!tempfilesdir.exists())
			tempfilesdir.mkdirs();
		return tempfilesdir;
	}
	
	/**
	 * Deletes each file in the temp directory that was last modified more than timediff ago.
	 * Records in itemcache are left as they are, and getItem later notices the missing files.
	 */
	public void cleanup(){
		if(!tempfilesdir.exists())
			tempfilesdir.mkdirs();
		long now=Calendar.getInstance().getTimeInMillis();
		File[] files=tempfilesdir.listFiles();
		int count=0;
		for (File file : files) {
			// Example: a file modified 11 minutes ago gives 660000 > 600000 and is deleted, while
			// one modified 9 minutes ago stays.
			if((now-file.lastModified())>timediff){
				file.delete();
				count++;
				}
		}
		if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG, "file cache cleaned up "+count+" files");
		
	}
	
	/**
	 * Creates an empty file in the temp directory and returns a record pointing at it, stamped
	 * with the current time. The record is not indexed until putCacheItem is called, and any
	 * failure is wrapped in HandledException.
	 */
	public CacheItem getNewCacheItem(String url) throws HandledException{
		try {
			
			// createTempFile inserts its own unique part between the generated prefix and the
			// suffix "abc", so two calls in the same millisecond still get distinct files.
			File f=File.createTempFile(generator(), "abc",tempfilesdir);
			String localfilename=f.getAbsolutePath();
		
			CacheItem ci= new CacheItem(url, localfilename, Calendar.getInstance().getTimeInMillis());
			return ci;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	
	/**
	 * Like the one-argument form, but also records the content type and pixel size, which getItem
	 * and removeCacheItem match on.
	 */
	public CacheItem getNewCacheItem(String url, ContentType ct, int width, int height) throws HandledException{
		try {
			
			File f=File.createTempFile(generator(), "abc",tempfilesdir);
			String localfilename=f.getAbsolutePath();
		
			CacheItem ci= new CacheItem(url, ct, width, height, localfilename, Calendar.getInstance().getTimeInMillis());
			return ci;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	
	
	
	/**
	 * True once any record list was stored for the URL, even if that list is now empty or its
	 * files were deleted.
	 */
	public boolean hasItem(String url){
		return (itemcache.containsKey(url));
	}
	
	/**
	 * Returns the record only when the URL has exactly one stored copy and that file still exists.
	 * A record whose file is gone is removed and null is returned. With zero or several copies the
	 * result is null.
	 */
	public CacheItem getItem(String url){
		if(itemcache.containsKey(url)){
			ArrayList<CacheItem> items=itemcache.get(url);
			if(items!=null){
				if(items.size()==1){
					CacheItem ci = items.get(0);
					File f= new File(ci.localfilename);
					if(f.exists()){
						return ci;
					}
					else{
						items.remove(0);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first copy whose width or height equals the requested one; a match on either
	 * dimension is enough. If that copy's file is missing, it is removed and null is returned
	 * without scanning further. Example: asking for 1024x576 matches a stored 1024x768 copy.
	 */
	public CacheItem getItem(String url, int width, int height){
		if(itemcache.containsKey(url)){
			ArrayList<CacheItem> items=itemcache.get(url);
			if(items!=null){
				int size=items.size();
				for(int i=0;i<size;i++){
					CacheItem ci=items.get(i);
					if(ci.width==width || ci.height==height){
						File f= new File(ci.localfilename);
						if(!f.exists()){
							items.remove(i);
							ci=null;
						}
						return ci;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes the first copy of the same URL whose width and height are both equal to the given
	 * record's. Does nothing when no copy matches.
	 */
	public void removeCacheItem(CacheItem ci){
		if(itemcache.containsKey(ci.url)){
			ArrayList<CacheItem> items=itemcache.get(ci.url);
			if(items!=null){
				int size=items.size();
				for(int i=0;i<size;i++){
					CacheItem testci=items.get(i);
					if(ci.width==testci.width && ci.height==testci.height){
						items.remove(testci);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Registers a record under its URL after removing a stored copy of the same size, so repeated
	 * puts of one size replace each other rather than pile up.
	 */
	public void putCacheItem(CacheItem ci){
		ArrayList<CacheItem> al= new ArrayList<CacheItem>();
		if(itemcache.containsKey(ci.url)){
			al=itemcache.get(ci.url);
		}
		else{
			al=new ArrayList<CacheItem>();
		}
		// When the URL is already known, this edits the same list object that al refers to,
		// because removeCacheItem reads that list from the map.
		removeCacheItem(ci); //PARA NÃO EXISTIR REPETICOES
		al.add(ci);
		itemcache.put(ci.url, al);
		
	}
	
	/**
	 * Generates a name prefix for a temporary cache file from the current time.
	 *
	 * @return a generated name
	 */
	static String generator() {
	    long id=Calendar.getInstance().getTimeInMillis(); 
	    if(id<0) id=-id;
		// Seeded with the time, so calls made in the same millisecond yield the same prefix; the
		// file name stays unique through createTempFile.
		Random r = new Random(id);
	    String newid=Long.toString(id);
	    long newrandom=r.nextLong();
	    if(newrandom<0) newrandom=-newrandom;
		newid=newid+Long.toString(newrandom);
	    return newid;
	}
	
	
	/**
	 * Record of one cached file: the source URL, content type, stored pixel size, absolute path of
	 * the local copy, and creation time in epoch milliseconds.
	 */
	static public class CacheItem{
		public String url;
		public ContentType contenttype;
		public int width;
		public int height;
		public String localfilename;
		public long date;
	
		
		public CacheItem(String url, ContentType ct, int width, int height, String localfilename, long date){
			this.url=url;
			this.contenttype=ct;
			this.width=width;
			this.height=height;
			this.localfilename=localfilename;
			this.date=date;
		}
		
		/**
		 * Leaves contenttype null and width and height at 0, so the sized lookups match such a
		 * record only when asked for a width or height of 0.
		 */
		public CacheItem(String url, String localfilename, long date){
			this.url=url;
			this.localfilename=localfilename;
			this.date=date;
		}
	}

}
