package pt.belmeria.stbremote.playto.httphandlers;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.LinkTranslator;
import pt.belmeria.stbremote.playto.MediaProcessor;

/**
 * Serves no content. A known key is answered with a 302 to the media's own URL.
 */
public class RedirectHandler implements HttpRequestHandler
{
	public static final String PATTERN = "/redirect*";	
	public static final String PATTERN_URL = "/redirect/";
	
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
		
	/**
	 * Constructor
	 */
	public RedirectHandler() {
		
	}
	
	/**
	 * Handles the http request
	 */
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		// Headers are fetched only for debug logging.
		Header headers[] = null;
		if (DEBUG) {
			headers = request.getAllHeaders();
			for(Header h : headers) {
				Log.e(STBRemoteCurrentConfiguration.TAG, "header=" + h.getName() + " v=" + h.getValue());
			}
		}
		String uriString = request.getRequestLine().getUri();
		// Assumes the URI begins with "/redirect/". The remainder is the media key.
		uriString = uriString.substring(PATTERN_URL.length());
		
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "requested page=" + uriString);
		
		/* try to get the media pointed to uri */
		MediaProcessor.Media m = LinkTranslator.getMedia(uriString);
		if (m != null) {
			response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
			// Spaces are not allowed raw in a URI, so they are encoded as '%20'. All other
			// characters are passed through unchanged.
			response.addHeader("Location", m.url.replace(" ", "%20"));
		} else {
			/* object not found */
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
	}
}
