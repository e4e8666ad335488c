/*
 * Serves stored pages for requests under '/page/'. handle strips that prefix and passes the rest
 * to LinkTranslator.getPage. A found page is returned as UTF-8 with the mediaroom content type and
 * no-expiration headers; a missing page gets a 404.
 */
package pt.belmeria.stbremote.playto.httphandlers;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.ContentType;
import pt.belmeria.stbremote.playto.LinkTranslator;

public class PageHandler implements HttpRequestHandler
{
	public static final String PATTERN = "/page*";	
	public static final String PATTERN_URL = "/page/";
	
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
		
	/**
	 * Constructor
	 */
	public PageHandler() {
		
	}
	
	/**
	 * Handles the http request
	 */
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "handling page request");

		if (DEBUG) {
			Header headers[] = request.getAllHeaders();
			for(Header h : headers) {
				Log.e(STBRemoteCurrentConfiguration.TAG, "header=" + h.getName() + " v=" + h.getValue());
			}
		}
		String uriString = request.getRequestLine().getUri();
		// The key is everything after '/page/', query string included, so '/page/x?y=1' looks up
		// 'x?y=1'.
		uriString = uriString.substring(PATTERN_URL.length());
		
		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "requested page=" + uriString);
		
		/* try to get the page if it exists for the uri */
		String page = LinkTranslator.getPage(uriString);
		if (page != null) {
			StringEntity se = new StringEntity(page, HTTP.UTF_8);
			// The page is sent with the mediaroom content type rather than a generic text type.
			se.setContentType(ContentType.mediaroom.toString());
			HttpRequestHandlerUtils.AddNoExpirationHeaders(response);
			response.setEntity(se);
		} else {
			/* object not found */
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
	}
}
