/*
 * Resolves a shared video page link into a playable HD stream and its metadata through three
 * requests to the video site. The clip id is the last path segment of the link. The first request
 * loads clip XML, which may reject the clip and which supplies a request signature and expiry.
 * These build a play URL whose redirect target becomes the media URL. A last API request supplies
 * the title, description and upload date. A single client object serves all requests so cancel can
 * abort whichever is running.
 */
package pt.belmeria.stbremote.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.MediaProcessor;
import pt.belmeria.stbremote.util.HTTPClient;

public class VimeoProvider extends MediaProvider {

	/**
	 * Reused for all three requests in process; null until process first runs.
	 */
	HTTPClient client;
	
	public VimeoProvider(Context context, Intent intent, Uri uri) {
		super(context, intent, uri);
	}

	@Override
	public MediaProcessor.Media process() throws HandledException {
		
		try {
			
			URL url = this.getURL();
			
			String urlstring = url.toString();
			
			String[] parts = urlstring.split("/");
			
			// The last path segment is the clip id; for a link ending in /12345 it is 12345, and
			// since split drops trailing empty strings, a trailing slash still yields 12345.
			String id = parts[parts.length-1];
			
			
			String scrapeurl = "http://www.vimeo.com/moogaloop/load/clip:" + id;
		
			client = new HTTPClient();
			String xml = client.sendHTTPRequest(scrapeurl, null, false, 10);
			
			if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "xml=" + xml);
			
			// A clip blocked from embedding cannot be played, so an invalid record is returned.
			if (xml.contains("<error_id>embed_blocked</error_id>")) {				
				MediaProcessor.Media media = new MediaProcessor.Media();
				media.isvalid = false;
				return media;
			}
			
			// Clips flagged isHD 0 are rejected; the play URL below always requests the hd
			// quality.
			if (xml.contains("<isHD>0</isHD>")) {			// no HD
				MediaProcessor.Media media = new MediaProcessor.Media();
				media.isvalid = false;
				return media;
			}
				
				
			// get request_signature
			
			String request_signature = null;
			String request_signature_expires = null;
			
			int pos1 = xml.indexOf("<request_signature>");
			if (pos1 > -1) {
				int pos2 = xml.indexOf("</request_signature>");
				if (pos2 > -1) {
					request_signature = xml.substring(pos1 + "<request_signature>".length(), pos2);
				}
			}
			
			pos1 = xml.indexOf("<request_signature_expires>");
			if (pos1 > -1) {
				int pos2 = xml.indexOf("</request_signature_expires>");
				if (pos2 > -1) {
					request_signature_expires = xml.substring(pos1 + "<request_signature_expires>".length(), pos2);
				}
			}	
	
			// Both values go into the play URL path, so a missing one ends with an invalid record.
			if (request_signature == null || request_signature_expires == null) {
				MediaProcessor.Media media = new MediaProcessor.Media();
				media.isvalid = false;
				return media;
			}
			

			// scrap the link we will play
			scrapeurl = "http://www.vimeo.com/moogaloop/play/clip:" + id + "/" + request_signature + "/" + request_signature_expires +"/" + "?q=hd" ;
			
			// get the redirect target
			String redirect = client.getRedirectUrl(scrapeurl, 10);

			if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "redirect=" + redirect);
			
			// scrap video title and description

			if (STBRemoteCurrentConfiguration.USE_GC) System.gc();


			// The second XML response replaces the first; only title, description and upload_date
			// are read from it.
			scrapeurl = "http://vimeo.com/api/v2/video/" + id + ".xml" ;
			
			xml = client.sendHTTPRequest(scrapeurl, null, false, 10);

			
			// title
			String title = null;
			
			pos1 = xml.indexOf("<title>");			
			if (pos1 > -1) {
				int pos2 = xml.indexOf("</title>", pos1);
				if (pos2 > -1) {
					// Takes the first title element; if none is found, the share subject is used
					// below.
					title = xml.substring(pos1 + "<title>".length(), pos2);
				}
			}			

			// description
			String description = null;
			
			pos1 = xml.indexOf("<description>");			
			if (pos1 > -1) {
				int pos2 = xml.indexOf("</description>", pos1);
				if (pos2 > -1) {
					description = xml.substring(pos1 + "<description>".length(), pos2);
				}
			}	
			
			// get the date
			// 2012-08-21 09:17:52
			
			long date = 0;
			
			pos1 = xml.indexOf("<upload_date>");			
			if (pos1 > -1) {
				int pos2 = xml.indexOf("</upload_date>", pos1);
				if (pos2 > -1) {
					String timestamp = xml.substring(pos1 + "<upload_date>".length(), pos2);
					
					// Parsed in the device's default time zone; for example 2012-08-21 09:17:52
					// becomes that local time in milliseconds since the epoch, and unparseable
					// text makes the call fail with HandledException.
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateobj = dateformat.parse(timestamp);
					date = dateobj.getTime();
				}
			}				

			// we have it ready to play
			MediaProcessor.Media media = new MediaProcessor.Media();
			media.url = redirect;
			media.type = MediaProcessor.Media.Type.video;
			media.provider = MediaProcessor.Media.Provider.remote;
			media.urltype = MediaProcessor.Media.URLType.redirect;
			media.contenttype = ContentType.mp4;
			if (title != null) {
				media.title = title;
			} else {
				media.title = getSubject();
			}
			
			if (media.title != null)
				media.title = media.title.replace("on Vimeo", "");
			
			media.Date = date;
			// Assigned even when null, unlike the other provider, which keeps the default when no
			// description is found.
			media.description = description;
			
			return media;
			
		} catch (HandledException e) {
			throw e;
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}	

	@Override
	public void cancel() {
		// Aborts whichever of the requests is running.
		if (client != null) client.cancel();		
	}
	
	public static boolean isHandled(Intent intent) {
		
		boolean result = false;
		
		try{
			if (isSingle(intent)) {
				String type = getType(intent);
				URL url = getURL(intent);
				
				if (type != null && url != null) {

					if (type.equals("text/plain")) {
						String host = url.getHost();
						// Matches any host ending with vimeo.com in lower case, including www and
						// other subdomains; only single text/plain shares qualify.
						if (host.toLowerCase().endsWith("vimeo.com")) {
							result = true;
						}
					}
				}
			}
		} catch (HandledException e) {
			// intent is not handleable by Vimeo provider, so we're good with this
		}

		return result;
	}
}
