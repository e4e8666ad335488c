/*
 * Builds a page for one Media by loading a template from the app's assets under playto/ and
 * replacing placeholder tokens in it. Videos use videoplayer.mrml and images use imageviewer.mrml;
 * any other type throws, and the error reaches the caller as a HandledException. Titles and
 * descriptions pass through Util.sanitize before insertion, while the URL is inserted as it is.
 */
package pt.belmeria.stbremote.playto;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class PageBuilder {


	public static String buildPage(Context context, MediaProcessor.Media media, String address, int serverport) throws HandledException {
		try {
		String page=null;
		String tuneurl;
		String replace;
		String title;
		String description;
		 if(media.type==MediaProcessor.Media.Type.video) {
			String assetfilename = "videoplayer.mrml";
			String mediaurl = media.translatedurl;
			// String.replace swaps every occurrence of the token tuneurl. For example, a
			// translatedurl of abc turns tuneurl into tuneurl="abc".
			tuneurl = "tuneurl=\""+mediaurl+"\"";
			page = readasset(context,assetfilename);
			page = page.replace("tuneurl", tuneurl);
			if(media.title!=null) {
				 title = sanitize(media.title);
				 // The title panel flag becomes true here or false in the else branch, depending
				 // only on whether a title exists.
				 page = page.replace("TITLE_PANEL_VISIBLE","true");
				 page = page.replace("TITLE_REPLACE",title);
				 // DESCRIPTION_REPLACE stays in the page when the title is
				 // null.
				 if(media.description!=null) {
					 description = sanitize(media.description);
					 page = page.replace("DESCRIPTION_REPLACE",description);
				 } else
					 page = page.replace("DESCRIPTION_REPLACE","");
			} else 
				page = page.replace("TITLE_PANEL_VISIBLE","false");
		} else if(media.type==MediaProcessor.Media.Type.image) {
			String assetfilename = "imageviewer.mrml";
			String mediaurl = media.translatedurl;
			page = readasset(context,assetfilename);
			// The imageurl token becomes url="..." with the translated URL.
			replace = "url=\""+mediaurl+"\"";
			page = page.replace("imageurl", replace);
			// The image page always replaces TITLE_REPLACE, with an empty string when there is no
			// title.
			if(media.title!=null) { title= sanitize(media.title); } else title="";
			page = page.replace("TITLE_REPLACE",title);
		 } else 
			 throw new Exception("unimplemented");
		return page;
		} catch(HandledException e) {
			throw e;
		} catch(Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
		
	}
	
	
	private static String sanitize(String txt) throws HandledException {
		return Util.sanitize(txt);
	}

	/**
	 * Reads the whole asset into memory 1024 bytes at a time. toString() decodes the bytes with
	 * the platform default charset.
	 */
	static String readasset(Context context, String filename) throws HandledException 
	{
		try {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open("playto/"+filename);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        while((len = inputStream.read(buf)) != -1)
        {
                outputStream.write(buf,0,len);
        }
        String theString  = outputStream.toString();
        outputStream.close();
        inputStream.close();
        return theString;
	    }catch(Exception e) {
	    	if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
	    	throw new HandledException(e);
	    }
	}

}
