/*
 * Serves a thumbnail image for a /thumb/ URL, following the same path as MediaHandler: the path
 * after the prefix is resolved by LinkTranslator, image media are passed through ImageProcessor
 * and the resulting file is streamed with long-lived cache headers. The difference is that process
 * is called with the extra arguments 105, 65 and true. Unknown links and non-image media get 404;
 * exceptions get 500.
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

public class MediaThumbnailHandler implements HttpRequestHandler  {
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	public static final String PATTERN = "/thumb*";
	public static final String PATTERN_URL = "/thumb/";
	Context context;
	
    public MediaThumbnailHandler(Context context) {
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
			   // Strips the 7-character "/thumb/" prefix, e.g. "/thumb/abc" gives "abc"; a shorter
			   // URI such as "/thumb" makes substring throw, and the generic catch answers 500.
			   final String uriString = request.getRequestLine().getUri().substring(PATTERN_URL.length());
			   if (DEBUG)
			   {
			       Log.e(STBRemoteCurrentConfiguration.TAG, "requested page="+uriString);
			   }
			   // If getMedia returns null, the link is unknown and the answer is 404.
			   MediaProcessor.Media media = LinkTranslator.getMedia(uriString);
			   if (media == null)
			   {
			       response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			       // Returning here leaves the 404 set just above as the whole response, with no
			       // entity.
			       return;
			   }
			   if (DEBUG)
			   {
				   Log.e(STBRemoteCurrentConfiguration.TAG, "file=" + media.url);
			   }
			   if (media.type == MediaProcessor.Media.Type.image)
			   {
			   
				   	// this.context is needed because the HttpContext parameter named context hides
				   	// the Android Context field.
				   	ImageProcessor imageprocessor = new ImageProcessor(this.context);
				   	// Unlike MediaHandler, passes 105, 65 and true to process; the returned path
				   	// names the file to stream.
				   	File processedfile = new File(imageprocessor.process(media, 105, 65, true));
					// false keeps the generated file after sending.
					CustomFileEntity se = new CustomFileEntity(processedfile, imageprocessor.getContentType().toString(), false);
					se.setContentType(imageprocessor.getContentType().toString());
					// Same cache headers as full images, so clients can reuse the thumbnail
					// without asking again.
					HttpRequestHandlerUtils.AddNoExpirationHeaders(response);
					response.setEntity(se);
			   }
			   else
			   {
			       // Non-image media have no thumbnail here and are answered 404.
			       response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			   }
		} catch (HandledException e) {
			// A HandledException is answered 500 without a trace; other exceptions are printed
			// only when DEBUG_SHOW_EXCEPTIONS is set and also answered 500.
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
