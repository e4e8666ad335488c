/*
 * Serves an image for a /media/ URL. The path after the prefix is resolved by LinkTranslator to a
 * Media item, which ImageProcessor turns into a file that is streamed back with long-lived cache
 * headers. Unknown links and non-image media get 404, and failures while resolving or processing
 * get 500.
 */
package pt.belmeria.stbremote.playto.httphandlers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.ImageProcessor;
import pt.belmeria.stbremote.playto.LinkTranslator;
import pt.belmeria.stbremote.playto.MediaProcessor;

public class MediaHandler implements HttpRequestHandler  {
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	public static final String PATTERN = "/media*";
	public static final String PATTERN_URL = "/media/";
	Context context;
	
    public MediaHandler(Context context) {
		super();
		this.context = context;
	}

	public void handle(
      final HttpRequest request, 
      final HttpResponse response, 
      final HttpContext context) throws HttpException, IOException {

		if (DEBUG)
		{
		  Log.e(STBRemoteCurrentConfiguration.TAG, "handling page request");
		}
		if (DEBUG)
		{
			Header[] headena = request.getAllHeaders();
			for (Header h : headena) {
				Log.e(STBRemoteCurrentConfiguration.TAG, "header="+h.getName()+" v="+h.getValue());
			}
		}
		try {
			   // Strips the 7-character "/media/" prefix, e.g. "/media/abc" gives "abc", and any
			   // query string stays attached; a URI such as "/media" matches the registry pattern
			   // but is shorter than the prefix, so substring throws and the generic catch answers
			   // 500.
			   final String uriString = request.getRequestLine().getUri().substring(PATTERN_URL.length());
			   if (DEBUG)
			   {
			       Log.e(STBRemoteCurrentConfiguration.TAG, "requested page="+uriString);
			   }
			   MediaProcessor.Media media = LinkTranslator.getMedia(uriString);
			   if (media!=null)
			   {
				   if (DEBUG)
				   {
				       Log.e(STBRemoteCurrentConfiguration.TAG, "file=" + media.url);
				   }
				   if (media.type == MediaProcessor.Media.Type.image)
				   {
				       // this.context is required because the HttpContext parameter named context
				       // hides the Android Context field.
				       ImageProcessor imageprocessor = new ImageProcessor(this.context);
				       // process returns the path of the file to send.
				       File processedfile = new File(imageprocessor.process(media));
				       // false keeps the processed file on disk after it is sent.
				       CustomFileEntity se = new CustomFileEntity(processedfile, imageprocessor.getContentType().toString(), false);
				       se.setContentType(imageprocessor.getContentType().toString());
				       HttpRequestHandlerUtils.AddNoExpirationHeaders(response);
				       response.setEntity(se);
				   }
				   else
				   {
				       // Only images are served; any other media type is answered 404.
				       response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				   }
			   }
			   else
			   {
			       response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			   }
		} catch (HandledException e) {
			// A HandledException is answered 500 without a trace; any other exception is also
			// answered 500 and printed only when DEBUG_SHOW_EXCEPTIONS is set.
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception s) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
			{
			   s.printStackTrace();
			}
		  	response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}


     };
}
