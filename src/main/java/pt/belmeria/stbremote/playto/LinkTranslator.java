package pt.belmeria.stbremote.playto;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.ContentType;

public class LinkTranslator {

	
	static boolean DEBUG=STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	
	
	/**
	 * No method in this class removes entries, so each key stays resolvable while the class is
	 * loaded.
	 */
	static HashMap<String, Object> translation=new HashMap<String, Object>();
	
	
	/**
	 * Direct media keep their own URL and are not stored. Redirect and local media get a key and a
	 * /redirect/ or /media/ URL. Any other urltype, including null, returns null.
	 */
	public static String putMedia(String address, int port, MediaProcessor.Media media){	
		String url=null;
		String key=null;
		if(media.urltype==MediaProcessor.Media.URLType.direct) {
			url=media.url;
		}
		else
		if(media.urltype==MediaProcessor.Media.URLType.redirect){
			key=generator();
			key+=ContentType.getExtension(media.contenttype);
			translation.put(key, media);
			url = "http://"+address+":"+port+"/redirect/"+key;
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "url="+url);
		}
		else
		if(media.urltype==MediaProcessor.Media.URLType.local){
			key=generator();
			key+=ContentType.getExtension(media.contenttype);
			translation.put(key, media);
			url = "http://"+address+":"+port+"/media/"+key;
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "url="+url);
		}
		return url;
	}
	
	/**
	 * Expects the stored key with its extension, not the full URL.
	 */
	public static MediaProcessor.Media getMedia(String url){
		if(translation.containsKey(url))
			return (MediaProcessor.Media)translation.get(url);
		else return null;
	}
	
	
	public static String putMediaThumbnail(String address, int port, MediaProcessor.Media media){
		String key=generator();
		key+=ContentType.getExtension(media.contenttype);
		translation.put(key, media);
		String url = "http://"+address+":"+port+"/thumb/"+key;
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "url="+url);
		return url;
	}
	
	public static MediaProcessor.Media getMediaThumbnail(String url){
		if(translation.containsKey(url))
			return (MediaProcessor.Media)translation.get(url);
		return null;
	}
	
	
	public static String putPage(String address, int port, String page){
		String key=generator();
		key+=ContentType.getExtension(ContentType.mediaroom);
		translation.put(key, page);
		String url = "http://"+address+":"+port+"/page/"+key;
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "url="+url);
		return url;
	}
	
	public static String getPage(String url){
		if(translation.containsKey(url))
			return (String)translation.get(url);
		return null;
	}
	
	public static String putMEOFotosXML(String address, int port, ArrayList<MediaProcessor.Media> medias){	
		return putMEOFotosXMLAbstract(address, port, medias);
	}
	
	/**
	 * Both overloads store their argument under an xml key. The list form is read back with
	 * getMEOFotosXML, and the single form with getMEOFotosXMLSingle, which casts the value to
	 * Media.
	 */
	public static String putMEOFotosXML(String address, int port, MediaProcessor.Media media){
		return putMEOFotosXMLAbstract(address, port, media);
	}
	
	private static String putMEOFotosXMLAbstract(String address, int port, Object media){	
		String key=generator();
		key+=ContentType.getExtension(ContentType.xml);
		translation.put(key, media);
		String url = "http://"+address+":"+port+"/meofotos/"+key;
		if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "url="+url);
		return url;
	}
	
	public static Object getMEOFotosXML(String url){
		if(translation.containsKey(url))
			return translation.get(url);
		else return null;
	}
	
	public static MediaProcessor.Media getMEOFotosXMLSingle(String url){
		if(translation.containsKey(url))
			return (MediaProcessor.Media) translation.get(url);
		else return null;
	}
	
	
	/**
	 * Generates a key, not yet used in the translation table, from the current time and a random number.
	 *
	 * @return a generated key
	 */
	static String generator() {
	    long id=Calendar.getInstance().getTimeInMillis(); 
	    if(id<0) id=-id;
		// The key is the decimal time followed by the decimal of a non-negative random long, so it
		// runs to about 32 digits.
		SecureRandom r = new SecureRandom();
	    String newid=Long.toString(id);
	    long newrandom=r.nextLong();
	    if(newrandom<0) newrandom=-newrandom;
		newid=newid+Long.toString(newrandom);
		// On a clash, it calls itself recursively to draw a fresh key.
		if(translation.containsKey(newid)) 
			newid=generator();
	    return newid;
	}

}
