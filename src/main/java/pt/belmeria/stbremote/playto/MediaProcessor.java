/*
 * Turns an Android share intent into a list of Media entries for playback. getMedia reads the
 * intent action: ACTION_SEND goes through processsingle and yields a one-element list,
 * ACTION_SEND_MULTIPLE goes through processmultiple, and any other action yields null.
 * processsingle picks the first provider class whose static isHandled accepts the intent and asks
 * it to process the intent. Each provider created is stored in mediaprovider, so stop() can cancel
 * the one created last.
 */
package pt.belmeria.stbremote.playto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.ContentType;
import pt.belmeria.stbremote.media.LocalMediaFileSystemProvider;
import pt.belmeria.stbremote.media.MediaProvider;
import pt.belmeria.stbremote.media.SapoProvider;
import pt.belmeria.stbremote.media.VimeoProvider;
import pt.belmeria.stbremote.media.YoutubeProvider;

public class MediaProcessor {
	/**
	 * Null when the no-argument constructor is used; it is passed to every provider as it is.
	 */
	Context context;
	/**
	 * Holds only the most recently created provider. In a multiple share each URI replaces it, so
	 * stop() cancels only the current one.
	 */
	MediaProvider mediaprovider;
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	public MediaProcessor() {
	}
	public MediaProcessor(Context context) {
		this.context=context;
	}

	/**
	 * Plain data holder filled in by a provider. isvalid starts true, and processmultiple drops
	 * entries whose provider cleared it.
	 */
	public static class Media {
		public enum Type {video,image,audio,stream}
		public enum URLType {direct,redirect,local}
		public enum Provider{remote,local}
		public enum Plurality{single,multiple}
		public ContentType contenttype;
		public Type type;
		public String url;
		public String translatedurl;
		public String title;
		public String description;
		public URLType urltype;
		public boolean isvalid=true;
		public Provider provider;
		public int orientation; 
		public long Date;
	}
	public void stop() {
		if(mediaprovider!=null) 
			mediaprovider.cancel();
	}
	/**
	 * Returns null when the action is neither SEND nor SEND_MULTIPLE, or when a single share finds
	 * no provider. The lines before the second action test only read and log values; the returned
	 * list comes from processsingle or processmultiple.
	 */
	ArrayList<Media> getMedia(Intent intent) throws HandledException {
		try {
		String action = intent.getAction();
		Set<String> categories = intent.getCategories(); 
		Uri uri = intent.getData();
		String datastring = intent.getDataString();
		String scheme = intent.getScheme();
		String type = intent.getType();
		Uri stream=null;
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) ) {
			if(intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
			     ArrayList<Uri> uriArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			     if(DEBUG) {
				     for(Uri uri1:uriArray) {
				    	 Log.e(STBRemoteCurrentConfiguration.TAG,  "uri="+uri1);
				     }
			     }
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			if(intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
			     stream = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		
		// Logs every extra key, whether or not DEBUG is set.
		if(intent.getExtras()!=null) {
			Set<String> bundlekeys = intent.getExtras().keySet();
			for(String key:bundlekeys) {
				Log.e(STBRemoteCurrentConfiguration.TAG,  "extra="+key);
			}
		}
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "subject="+subject);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "text="+text);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "stream="+stream);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "action="+action);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "uri="+uri);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "datastring="+datastring);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "scheme="+scheme);
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,  "type="+type);
		if(DEBUG&&categories!=null) Log.e(STBRemoteCurrentConfiguration.TAG,  "cats="+categories.toArray());
		
		// A SEND intent returns a list only when processsingle produced a Media; otherwise control
		// falls through to return null.
		if(Intent.ACTION_SEND.equals(action)) {
			Media media = processsingle(intent);
			if(media!=null) {
				ArrayList<Media> list = new ArrayList<Media>();
				list.add(media);
				return list;
			}
		} else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			return processmultiple(intent);
		}
		return null;
		} catch(Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}

	/**
	 * Returns null, never an empty list, when there is no EXTRA_STREAM or when every URI is
	 * rejected. isHandled sees only the intent, not the URI, so all URIs in one share go to the
	 * same provider class. For example, three URIs give three calls to the same provider type.
	 */
	ArrayList<Media> processmultiple(Intent intent) throws HandledException {
		if(intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
				ArrayList<Uri> uriArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				ArrayList<Media> medias = new ArrayList<Media>();
		     for(Uri u:uriArray) {
		    	 Media media = processsingle(intent, u);
		    	 if(media!=null && media.isvalid) 
		    		 medias.add(media);
		     }
		     if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "medias size="+medias.size());
		     if(medias.size()>0) return medias;
		}
		return null;
	}
	/**
	 * Passes a null URI to the chosen provider.
	 */
	Media processsingle(Intent intent) throws HandledException {
		return processsingle(intent,null);
	}
	Media processsingle(Intent intent, Uri uri) throws HandledException {
		try {
		Media media=null;
			// Order matters because the first provider that accepts the intent wins. If none
			// accepts it, media stays null and null is returned.
			if(YoutubeProvider.isHandled(intent)) {
				mediaprovider = new YoutubeProvider(context, intent, uri);
				media = mediaprovider.process();
	    	 } else if(LocalMediaFileSystemProvider.isHandled(intent)) {
	    		 mediaprovider = new LocalMediaFileSystemProvider(context,intent, uri);
	    		 media = mediaprovider.process();
	    	 } else if(VimeoProvider.isHandled(intent)) {
	    		 mediaprovider = new VimeoProvider(context,intent, uri);
	    		 media = mediaprovider.process();
	    	 } else if(SapoProvider.isHandled(intent)) {
	    		 mediaprovider = new SapoProvider(context,intent, uri);
	    		 media = mediaprovider.process();
	    	 }
	    	 return media;
	    } catch(HandledException e) {
	    	throw e;
	    } 
	}
}
