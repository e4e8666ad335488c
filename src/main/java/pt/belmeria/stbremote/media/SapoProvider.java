/*
 * Turns a shared video or photo page link into a playable media record by scraping that page. For
 * video hosts it downloads the page, pulls out the stream address, rebuilds it into a proxy URL,
 * and adds the description and date found in the page. For photo hosts it needs no download: it
 * copies the uid query value into a fixed image URL. Any other host, or a page missing the
 * expected markers, yields a record with isvalid false. The client field links process and cancel,
 * so cancel can abort the download in progress.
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
import pt.belmeria.stbremote.util.StringUtils;

public class SapoProvider extends MediaProvider {

	/**
	 * Set only in the video branch of process and left null before that, so cancel has nothing to
	 * abort until a page download starts.
	 */
	HTTPClient client;
	
	public SapoProvider(Context context, Intent intent, Uri uri) {
		super(context, intent, uri);
	}

	@Override
	public MediaProcessor.Media process() throws HandledException {
		try {
			
			URL url = this.getURL();

			String urlstring = url.toString();
			String host = url.getHost();
			if (host.contains("videos.sapo.pt")) {
							
				// get final uri via scrapper
				client = new HTTPClient();
				// The page source holds the stream address as the first quoted argument of a
				// videoVerifyMrec call.
				String pagesource = client.sendHTTPRequest(urlstring, null, false, 10);
				
				int pos1 = pagesource.indexOf("videoVerifyMrec(\"");
				int pos2 = -1;
				if (pos1 > -1) {
					pos1 += "videoVerifyMrec(\"".length();
					pos2 = pagesource.indexOf("\"", pos1);
				}
				// pos2 stays -1 when either the marker or its closing quote is missing, so this
				// one check covers both cases.
				if (pos2 < 0) {
					MediaProcessor.Media invalid = new MediaProcessor.Media();
					invalid.isvalid = false;
					return invalid;
				}
				
				// Takes the text between the opening and closing quote and appends the mp4
				// extension hint.
				urlstring = StringUtils.substring(pagesource, pos1, pos2) + "?ext=.mp4";
				
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "sapo url=" + urlstring);
				
				// extract the random name of the video from its url
				pos1 = urlstring.indexOf("sapo.pt/") + "sapo.pt/".length();
				pos2 = urlstring.indexOf("/", pos1);
				
				String randname = StringUtils.substring(urlstring, pos1, pos2);
				
				
				// The extracted segment goes into a fixed proxy address, which becomes the final
				// media URL in place of the page's own address.
				urlstring = "http://media-proxy.example/sapomedia/rd3.videos.sapo.pt/" + randname + "/mov/1";
				
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "sapo url=" + urlstring);
				
				// description
				// <meta property="og:description" content="

				String description = null;
				pos1 = pagesource.indexOf("<meta property=\"og:description\" content=\"");
				if (pos1 > -1) {
					// The closing marker is searched from the tag start; if either marker is
					// absent, description stays null.
					pos2 = pagesource.indexOf("\"/>", pos1);
					if (pos2 > -1) {
						description = StringUtils.substring(pagesource, pos1 + "<meta property=\"og:description\" content=\"".length(), pos2);
					}
				}

				// Stays 0 when the page shows no date.
				long date = 0;
				
				
				// <span>Data:</span>06/05/12&nbsp;
				pos1 = pagesource.indexOf("Data:</span>");
				if (pos1 > -1) {
					pos2 = pagesource.indexOf("&nbsp", pos1);
					if (pos2 > -1) {
						String timestamp = StringUtils.substring(pagesource, pos1 + "Data:</span>".length(), pos2).trim();
						if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "date=" + timestamp);
						
						// Day first with a two-digit year; text that does not parse throws
						// ParseException, which the generic catch below wraps in HandledException.
						SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy");						
						Date dateobj = dateformat.parse(timestamp);
						date = dateobj.getTime();
					}
				}	
				
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "description=" + description);
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "date=" + date);
				
				
				MediaProcessor.Media media = new MediaProcessor.Media();
				media.url = urlstring;
				media.provider = MediaProcessor.Media.Provider.remote;
				media.type = MediaProcessor.Media.Type.video;
				// Video records are tagged redirect, while the photo branch uses direct.
				media.urltype = MediaProcessor.Media.URLType.redirect;
				media.contenttype = ContentType.mp4;
				media.title = getSubject();
				
				// getSubject may give null, so the site suffix is stripped only from a real title.
				if (media.title != null)
					media.title = media.title.replace("- SAPO Vídeos", "");
				
				media.Date = date;
				if (description != null) {
					media.description = description;
				}
					
				return media;				
			} else if (host.contains("fotos.sapo.pt")){
				
				// The uid match must start after index 0; if it is absent or at 0, control falls
				// through to the invalid record.
				int position = urlstring.indexOf("uid=");
				
				if (position > 0) {
					int removePosition = urlstring.indexOf("&", position);
					if (removePosition < 0) removePosition = urlstring.length();
					
					// The end index simplifies to removePosition, so uid is the text from after
					// uid= up to the next ampersand or the string end; for example ?uid=AB12&x=1
					// gives AB12.
					String uid = urlstring.substring(position + 4, position + 4 + removePosition - position - 4);
					
					
					urlstring = "http://fotos.sapo.pt/" + uid + "/1280";
					
		
					if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "final url=" + urlstring);
					
					MediaProcessor.Media media = new MediaProcessor.Media();
					media.url = urlstring;
					media.type = MediaProcessor.Media.Type.image;
					media.urltype = MediaProcessor.Media.URLType.direct;
					media.title = getSubject();
					return media;
				}
			}
			
			// Reached for any other host, and for photo links without a usable uid.
			MediaProcessor.Media media = new MediaProcessor.Media();
			media.isvalid = false;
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
		// Aborts the download started by the latest process call.
		if (client != null) client.cancel();
	}


	
	/**
	 * Returns true only for a single text/plain share whose URL host ends with videos.sapo.pt,
	 * compared in lower case; a HandledException from the intent helpers counts as not handled.
	 */
	public static boolean isHandled(Intent intent) {
		
		boolean result = false;
		
		try{
			if (isSingle(intent)) {
				String type = getType(intent);
				URL url = getURL(intent);
				
				if (type != null && url != null) {

					if (type.equals("text/plain")) {
						String host = url.getHost();
						if (host.toLowerCase().endsWith("videos.sapo.pt")) {
							result = true;
						}
					}
				}
			}
		} catch (HandledException e) {
			// intent is not handleable by Sapo provider, so we're good with this
		}

		return result;
	}
}
