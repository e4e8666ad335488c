/*
 * Turns a shared YouTube link into a playable MP4 media entry. process first queries the
 * get_video_info endpoint and reads its form-encoded stream map, and if that yields nothing it
 * fetches the watch page, scrapes title, description and date, and reads the stream map embedded
 * there as JSON. Both parsers split the map into per-format query strings with getUrlParameters,
 * keep mp4 entries by itag and return the URL of the highest filled slot. A separate path loads
 * the page in a WebView on its own looper thread and blocks on webviewmedia until a JavaScript
 * callback, a load error or cancelWebView notifies it. The HTTP client, the cancel flags and the
 * WebView fields are instance state shared by these paths, so cancel can stop whichever one is
 * running.
 */
package pt.belmeria.stbremote.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import pt.belmeria.stbconnection.util.HTTPClient;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbconnection.util.StringUtils;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.MediaProcessor;

public class YoutubeProvider extends MediaProvider {

	public YoutubeProvider(Context context, Intent intent, Uri data) {
		super(context, intent, data);
	}
	/**
	 * Holds the client of the request in flight so cancel can abort it; each fetch replaces it
	 * with a new one.
	 */
	HTTPClient client;
	
	@Override
	public void cancel() {
		// Set before the abort, so process, seeing a null result afterwards, throws instead of
		// moving on to the next method.
		cancel = true;
		if (client!=null) {
			client.cancel();
		}
		cancelWebView();
	}

	/**
	 * Checked by process between methods and never reset, so a canceled instance stays canceled.
	 */
	boolean cancel = false;
	
	@Override
	public MediaProcessor.Media process() throws HandledException {
		try {
			MediaProcessor.Media m = methodGetVideo();
			if (m==null) {
				if (cancel) {
					throw new Exception("canceled");
				}
				// Fallback to scraping the watch page. onlyinfo is false, so the result is null
				// when the page has no usable mp4 stream.
				m = methodParsePage(false);
				if (m==null) {
					if (cancel) {
						throw new Exception("canceled");
					}
					m = null;
				}
			}
			return(m);
		}
		catch (HandledException he) {
			// Rethrown as is to avoid double wrapping; any other exception, including the canceled
			// marker, becomes a HandledException.
			throw(he);
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw(new HandledException(e));
		}
	}

    public static boolean isHandled(Intent intent) {
    	boolean b = false;
    	try {
        	if (isSingle(intent)) {
        		String type = getType(intent);
        		URL url = getURL(intent);
        		if (type!=null && url!=null && type.equals("text/plain")) {
        			String host = url.getHost();
        			if (host.toLowerCase().endsWith("youtube.com")) {
        				b = true;
        			}
        		}
        	}
    	}
    	catch (HandledException he) {
    		
    	}
    	return(b);
    }
    
    /**
     * Called by methodParsePage just before it sets year, month, day and time, which overwrite
     * every field set here.
     */
    public static void safeCalendar(Calendar cal) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, 1);
		cal.set(Calendar.SECOND, 1);
	}

    // Returns the text after the first match of splitby1, up to the next match of splitby2.
    private static String inbtwn(String wholestr, String splitby1, String splitby2) {
    	String infobetween=null;
    	String[] thesplit;
    	try {
    		// splitby1 and splitby2 are regular expressions. Example:
    		// ("a=1&url_encoded_fmt_stream_map=X&b=2", "url_encoded_fmt_stream_map=", "&") gives
    		// "X"; when splitby1 is absent or ends the text, thesplit has no second element and
    		// null is returned.
    		thesplit = wholestr.split(splitby1);
    		try {
    			infobetween=thesplit[1].split(splitby2)[0] ;
    		}catch (Exception e) {
    			infobetween=thesplit[1] ;
    		}
    	} catch(Exception e){/*nothing */}

    	return infobetween;
    	}
    
    MediaProcessor.Media methodParsePage(boolean onlyinfo) throws HandledException {
		try {
			String url = getContent();
			// Mobile links are rewritten to the desktop watch page, keeping everything after the
			// first "v=". A link without "v=" throws here and surfaces as a HandledException.
			if (url.contains("m.youtube.com")) {
				String[] spl = url.split("v=");
				url = "https://www.youtube.com/watch?v=" + spl[1];
			}
			url = url.replace("http://", "https://");

			client = new HTTPClient();
			String html = client.sendHTTPRequest(url, null, false, 10);

			String title = null;
			// Title is the text between the first <title> and the next </title>, HTML-unescaped.
			int i = html.indexOf("<title>");
			if (i>-1) {
				int j = html.indexOf("</title>",i);
				if (j>-1) {
					title = StringUtils.substring(html, i+"<title>".length(), j);
					title = unescapeHTML(title);
				}
			}

			String description = null;
			// Description is the meta content attribute up to the next double quote.
			i = html.indexOf("<meta name=\"description\" content=\"");
			if (i>-1) {
				int j = html.indexOf("\"", i+"<meta name=\"description\" content=\"".length());
				if (j>-1) {
					description = StringUtils.substring(html, i+"<meta name=\"description\" content=\"".length(), j);
					description = unescapeHTML(description);
				}
			}

			long date=0;
			String datestr;
			// The date comes from a body class such as "date-YYYYMMDD xx": it is used only when
			// the class has at least two space-separated tokens and the first is exactly eight
			// characters.
			i = html.indexOf("<body id=\"\" class=\"date-");
			if (i>-1) {
				int j = html.indexOf(">",i);
				if (j>-1) {
					datestr = StringUtils.substring(html, i+"<body id=\"\" class=\"date-".length(), j);
					String[] segments = datestr.split(" ");
					if (segments.length>1) {
						datestr = segments[0];
						if (DEBUG) {
							Log.e("a","date=" + datestr);
						}
						if (datestr.length()==8) {
							int year = Integer.parseInt(datestr.substring(0,4));
							int month = Integer.parseInt(datestr.substring(4,6));
							int day = Integer.parseInt(datestr.substring(6,8));
							if (DEBUG) {
								Log.e("a","year=" + year);
								Log.e("a","month=" + month);
								Log.e("a","day=" + day);
							}
							Calendar cal = Calendar.getInstance();
							safeCalendar(cal);
							cal.set(Calendar.YEAR, year);
							// The parsed month is 1-based and Calendar months are 0-based, so "04"
							// becomes Calendar month 3.
							cal.set(Calendar.MONTH, month-1);
							cal.set(Calendar.DAY_OF_MONTH, day);
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							// Local midnight of that day in milliseconds; date stays 0 when no
							// usable date was found.
							date = cal.getTimeInMillis();
						}
					}
					
				}
			}
			
			// Metadata is filled before the stream lookup, so callers passing onlyinfo true always
			// get a non-null Media without a URL.
			MediaProcessor.Media m = new MediaProcessor.Media();
			m.type = MediaProcessor.Media.Type.video;
			m.contenttype = ContentType.mp4;
			m.provider = MediaProcessor.Media.Provider.remote;
			m.urltype = MediaProcessor.Media.URLType.redirect;

			if (title!=null) {
				m.title = title;
			}
			else {
				m.title = getSubject();
			}
			if (m.title!=null) {
				// Removes the " - YouTube" title suffix in the four listed casings only.
				m.title = m.title.replace("- YouTube", "");
				m.title = m.title.replace("- youtube", "");
				m.title = m.title.replace("- Youtube", "");
				m.title = m.title.replace("- YOUTUBE", "");
			}
			if (description!=null) {
				m.description = description;
			}
			m.Date = date;
			
			if (!onlyinfo) {
				String finalurl = parse_stream_map2(html);
				if (finalurl!=null) {
					if (DEBUG) {
						Log.e("a","finalurl=" + finalurl);
						Log.e("a","title=" + title);
						Log.e("a","description=" + description);
						Log.e("a","date=" + date);
					}
					m.url = finalurl.replace("\n", "").trim();
				}
				else {
					// Null tells process that this method found no mp4 stream.
					m = null;
				}
			}

		return(m);
		}
		catch (HandledException he) {
			throw(he);
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw(new HandledException(e));
		}
	}

    MediaProcessor.Media methodGetVideo() throws HandledException {
		MediaProcessor.Media m = null;
		try {
			String url = getContent();
			// The video id runs from the first "v=" to the next "&", e.g. "watch?v=abc123&t=5"
			// gives "abc123".
			String videoid = url.split("v=")[1].split("&")[0];
			if (DEBUG) {
				Log.e("a","videoid=" + videoid);
			}
			
			String get = "https://www.youtube.com/get_video_info?asv=3&hl=en_US&el=embedded&video_id=" + videoid;

			client = new HTTPClient();
			String html = client.sendHTTPRequest(get, null, false, 15);

			// Null when the response has no mp4 stream; m then stays null and process tries the
			// page scrape.
			String mp4url = parse_stream_map1(html);
			if (mp4url!=null) {
				String finalurl = new String(mp4url);
				// The same response is read as a query string for the title and timestamp fields.
				Map<String, String> map = getUrlParameters(html);
				m = new MediaProcessor.Media();
				m.url = finalurl.replace("\n", "").trim();
				m.type = MediaProcessor.Media.Type.video;
				m.contenttype = ContentType.mp4;
				m.provider = MediaProcessor.Media.Provider.remote;
				m.urltype = MediaProcessor.Media.URLType.redirect;
				m.title = map.get("title");
				if (m.title==null) {
					m.title = getSubject();
				}
				if (m.title!=null) {
					m.title = m.title.replace("- YouTube", "");
					m.title = m.title.replace("- youtube", "");
					m.title = m.title.replace("- Youtube", "");
					m.title = m.title.replace("- YOUTUBE", "");
				}
				String timestamp = map.get("timestamp");
				if (timestamp!=null) {
					// Stored as parsed, with no conversion; a non-numeric value fails the whole
					// method even though a stream was found.
					m.Date = Long.parseLong(timestamp);
				}
			}
			return(m);
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw(new HandledException(e));
		}
	}
    
    final static String AMPERSAND = "&";
    final static String QUOTE = "\"";
    /**
     * Form-encoded key read by parse_stream_map1; the JSON key below is read by parse_stream_map2.
     */
    final static String STREAM_MAP_PARAM = "url_encoded_fmt_stream_map=";
    final static String STREAM_MAP_JSON_KEY = "url_encoded_fmt_stream_map\":";
    

    String parse_stream_map1(String steam_map) throws HandledException {
		try {
			int iinit = steam_map.indexOf(STREAM_MAP_PARAM);
			// Runs only when the key occurs after the first character of the text.
			if (iinit>0) {

				// The value up to the next "&" is decoded once, exposing a comma-separated list of
				// per-format entries, each itself a query string.
				String fmt_url_map = inbtwn(steam_map, STREAM_MAP_PARAM, "&");
				if (fmt_url_map != null) {
					fmt_url_map = java.net.URLDecoder.decode(fmt_url_map, "UTF-8");
				}

				String dl_mp4_360p = null;
				String dl_mp4_720p = null;
				String dl_mp4_1080p = null;
				String dl_mp4_3072p = null;

				String[] fmt_arr = fmt_url_map.split(",");
				for (String fmt : fmt_arr) {

					Map<String, String> m = null;

					// getUrlParameters already decodes each value, so sig and type are decoded a
					// second time below.
					m = getUrlParameters(fmt);

					String signature = null;
					if (m.containsKey("sig")) {
						signature = m.get("sig");
						signature = java.net.URLDecoder.decode(signature, "UTF-8");
					}

					String itag = m.get("itag");

					String url = null;
					if (m.containsKey("url")) {
						url = m.get("url");
					}

					String type = null;
					if (m.containsKey("type")) {
						type = m.get("type");
						type = java.net.URLDecoder.decode(type, "UTF-8");
					}

					if (type != null && type.contains("video/mp4")) {

						// A signature is appended as a signature parameter unless the URL already
						// carries one; a sig= parameter is renamed. Example: url "...?id=1" with
						// sig "ABC" becomes "...?id=1&signature=ABC".
						if (signature != null && url != null) {
							if (!url.contains("sig=") && !url.contains("signature=")) {
								url += "&signature=" + signature;
							} else if (url.contains("sig=")) {
								url = url.replace("sig=", "signature=");
							}
						}

						// The itag picks one of four slots; a later entry with the same itag
						// overwrites an earlier one and other itags are dropped.
						if (itag.equals("18")) {
							dl_mp4_360p = url;
						} 
						else if (itag.equals("22")) {
							dl_mp4_720p = url;
						} 
						else if (itag.equals("37")) {
							dl_mp4_1080p = url;
						} 
						else if (itag.equals("38")) {
							dl_mp4_3072p = url;
						}
					}
				}

				// Preference order follows the slot names: 3072p, then 1080p, 720p, 360p.
				String finalurl = null;
				if (dl_mp4_3072p != null) {
					finalurl = dl_mp4_3072p;
				} 
				else if (dl_mp4_1080p != null) {
					finalurl = dl_mp4_1080p; 
				} 
				else if (dl_mp4_720p != null) {
					finalurl = dl_mp4_720p;
				} 
				else if (dl_mp4_360p != null) {
					finalurl = dl_mp4_360p;
				}

				if (finalurl != null) {
					return(finalurl);
				} 
			} 
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw(new HandledException(e));
		}
		return(null);
	}

		
    
    static String parse_stream_map2(String steam_map) throws HandledException {
		try {
			String fmt_url_map = null;
			if (steam_map.contains(STREAM_MAP_JSON_KEY)) {
				int idx = steam_map.indexOf(STREAM_MAP_JSON_KEY);
				if (idx!=-1) {
					// middleidx is the first quote at least one character past the key's colon,
					// and the value runs to the following quote; for key": "v" this yields v.
					int middleidx = steam_map.indexOf(QUOTE, idx + STREAM_MAP_JSON_KEY.length() + 1);
					int endidx = steam_map.indexOf(QUOTE, middleidx + 1);
					if (endidx!=-1) {
						fmt_url_map = steam_map.substring(middleidx + 1, endidx);
					}
				}
			}

			if (fmt_url_map != null) {
				// JSON-escaped ampersands become "&" so each entry parses as a query string;
				// unlike parse_stream_map1, the list itself is not URL-decoded.
				if (fmt_url_map.contains("\\u0026")) {
					fmt_url_map = fmt_url_map.replace("\\u0026", AMPERSAND);
				}

				String dl_mp4_360p = null;
				String dl_mp4_720p = null;
				String dl_mp4_1080p = null;
				String dl_mp4_3072p = null;

				String[] fmt_arr = fmt_url_map.split(",");
				for (String fmt : fmt_arr) {

					Map<String, String> m = null;

					m = getUrlParameters(fmt);

					String signature = null;
					if (m.containsKey("sig")) {
						signature = m.get("sig");
						signature = java.net.URLDecoder.decode(signature, "UTF-8");
					}

					String itag = m.get("itag");

					String url = null;
					if (m.containsKey("url")) {
						url = m.get("url");
						// The url value is decoded once more here, which parse_stream_map1 does
						// not do.
						url = java.net.URLDecoder.decode(m.get("url"), "UTF-8");
					}

					String type = null;
					if (m.containsKey("type")) {
						type = m.get("type");
						type = java.net.URLDecoder.decode(type, "UTF-8");
					}

					if (type != null && type.contains("video/mp4")) {

						if (signature != null && url != null) {
							if (!url.contains("sig=") && !url.contains("signature=")) {
								url += "&signature=" + signature;
							} 
							else if (url.contains("sig=")) {
								url = url.replace("sig=", "signature=");
							}
						}

						if (itag.equals("18")) {
							dl_mp4_360p = url;
						} 
						else if (itag.equals("22")) {
							dl_mp4_720p = url;
						} 
						else if (itag.equals("37")) {
							dl_mp4_1080p = url;
						} 
						else if (itag.equals("38")) {
							dl_mp4_3072p = url;
						}
					}
				}

				String finalurl = null;
				if (dl_mp4_3072p != null) {
					finalurl = dl_mp4_3072p;
				} 
				else if (dl_mp4_1080p != null) {
					finalurl = dl_mp4_1080p; 
				} 
				else if (dl_mp4_720p != null) {
					finalurl = dl_mp4_720p;
				} 
				else if (dl_mp4_360p != null) {
					finalurl = dl_mp4_360p;
				}

				if (finalurl != null) {
					return(finalurl);
				} 
			} 
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw(new HandledException(e));
		}
		return(null);
	}

	/**
	 * Metadata result and monitor shared by the waiting thread and the WebView callbacks;
	 * methodWebView assigns it before starting the worker thread.
	 */
	MediaProcessor.Media webviewmedia;
	
    /**
     * The page is loaded in a WebView on its own looper thread. The calling thread blocks on
     * webviewmedia until showHTML, onReceivedError or cancelWebView notifies it, so this must not
     * run on the UI thread. methodParsePage(true) never returns null, so the monitor object
     * exists.
     */
    MediaProcessor.Media methodWebView() throws HandledException {
    	try {
    		webviewmedia = methodParsePage(true);
    		Runnable r = new Runnable() {
				public void run() {
					// WebView callbacks need a looper on this thread. The looper is kept so
					// cancelWebView can quit it, which ends loop() and the thread.
					Looper.prepare();
					looper = Looper.myLooper();
					
					// Same link normalisation as methodParsePage.
					String url = getContent();
					if (url.contains("m.youtube.com")) {
						String[] spl = url.split("v=");
						url = "https://www.youtube.com/watch?v=" + spl[1];
					}
					url = url.replace("http://", "https://");

					mWebView = new WebView(getContext());
			        mWebView.setWebViewClient(webviewclient);
			        // The name HTMLOUT must match the object used by the javascript in
			        // onPageFinished.
			        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
			        mWebView.getSettings().setJavaScriptEnabled(true);
			        mWebView.getSettings().setSavePassword(false);
			        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:18.0) Gecko/20100101 Firefox/18.0");
			        mWebView.loadUrl(url);
			        
			        // Processes WebView callbacks until cancelWebView quits this looper.
			        Looper.loop();
				}
			};
			webviewthread = new Thread(r);
			webviewthread.start();
			
			synchronized(webviewmedia) {
				// Flags and url are rechecked around each wait, so a notify sent before waiting
				// starts, or a spurious wakeup, cannot leave the thread stuck or returning early.
				while (!webviewerror && !webviewcanceled && webviewmedia.url==null) {
					webviewmedia.wait();
				}
			}
			
			if (webviewerror || webviewcanceled) {
				cancelWebView();
				throw new HandledException("");
			}
			// Tears the WebView down on success too. It also sets webviewcanceled, so the WebView
			// path cannot run a second time on this instance.
			cancelWebView();
			return(webviewmedia);
		}
		catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
				e.printStackTrace();
			}
			throw(new HandledException(e));
		}
    }
    
    /**
     * Can run more than once: each resource is checked, released and cleared. The final notify
     * wakes a blocked methodWebView, which then throws because webviewcanceled is set.
     */
    void cancelWebView() {
    	webviewcanceled = true;
    	if (webviewthread!=null) {
    		// Runs on the caller's thread; the worker's loop ends through looper.quit below.
    		webviewthread.interrupt();
    		webviewthread = null;
		}
		if (mWebView!=null) {
			mWebView.stopLoading();
			mWebView.destroy();
			mWebView = null;
		}
		if (looper!=null) {
			looper.quit();
			looper = null;
		}
		// Notifies only once methodWebView has created the monitor object.
		if (webviewmedia!=null) {
			synchronized(webviewmedia) {
				webviewmedia.notify();
			}
		}
    }
    
    /**
     * Set by methodWebView so cancelWebView can end the worker; the looper is assigned on the
     * worker thread and read by whichever thread cancels.
     */
    Thread webviewthread;
    Looper looper;
    
    /**
     * Parses the query part of a url (or a bare query string) into a map of decoded parameters.
     * 
     * @param urlstr
     * the url or query string to parse
     * 
     * @return  map of the url parameters
     * @throws  HandledException
     * 
     */
    public static Map<String, String> getUrlParameters(String urlstr) throws HandledException
    {
    	try {
    		Map<String, String> map = new HashMap<String, String>();
    		
            String urlParameters = urlstr;
            // Only the text after the first "?" is parsed; a bare query string is used whole.
            if (urlParameters.contains("?")) {
                int idx = urlParameters.indexOf("?");
                if (idx!=-1) {
                	urlParameters = urlParameters.substring(idx+1);
                }
            }
            String[] ss = urlParameters.split(AMPERSAND);
            for (String s : ss) {
            	// Only the text between the first and second "=" is kept, e.g. "sig=AB==" gives
            	// value "AB". A part without "=" maps to "", and a repeated key keeps its last
            	// value.
            	String[] s2 = s.split("=");
            	String key = URLDecoder.decode(s2[0], "UTF-8");
            	String value = "";
            	if (s2.length>1) {
            		value = URLDecoder.decode(s2[1], "UTF-8");
            	}
            	map.put(key, value);
            }
            return(map);
        }
    	catch (Exception e) {
    		if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) {
    			e.printStackTrace();
    		}
    		throw(new HandledException(e));
    	}
    }
    
    /**
     * Receives the rendered page HTML from the javascript injected in onPageFinished.
     */
    class MyJavaScriptInterface {
        
    	/**
    	 * Called only from page javascript, never from Java code.
    	 */
    	@SuppressWarnings("unused")
        public void showHTML(String url, String html) {
        	try {
				synchronized(webviewmedia) {
					// Looks for the form-encoded stream map inside the page HTML.
					String mp4 = parse_stream_map1(html);
					if (mp4!=null) {
						webviewmedia.url = mp4;
					}
					else {
						webviewerror = true;
					}
	        		// Wakes the waiting thread on success and failure alike; the url or
	        		// webviewerror tells it which.
	        		webviewmedia.notify();
				}
			}
        	catch (HandledException e) {
        		if (DEBUG) {
        			e.printStackTrace();
        		}
        		// Flag set before the notify so the woken loop sees the failure.
        		webviewerror = true;
        		synchronized(webviewmedia) {
        			webviewmedia.notify();
        		}
			}
        }
    }
    /**
     * Written by callbacks, read by the waiting loop under the monitor; never reset on this
     * instance.
     */
    boolean webviewerror = false;
    boolean webviewcanceled = false;
    
    WebView mWebView;
 
    WebViewClient webviewclient = new WebViewClient() {
    	
    	// Set once any loaded resource URL contains youtube.com/generate and never cleared; it
    	// gates HTML extraction in onPageFinished.
    	boolean yes = false;

    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    		// SSL errors cancel the load rather than proceed with it.
    		handler.cancel();
    	}

    	@Override
    	public void onLoadResource(WebView view, String url) {
    		if (DEBUG) {
    			Log.e("a","onLoadResource " + url);
    		}
    		if (url.contains("youtube.com/generate")) {
    			yes = true;
    		}
    	}
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		if (DEBUG) {
    			Log.e("a","onReceivedError errorCode " + description + " " + failingUrl);
    		}
    		// Any reported load error ends the wait with failure.
    		webviewerror = true;
    		synchronized(webviewmedia) {
    			webviewmedia.notify();
    		}
    	}
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// False lets the WebView follow redirects itself.
        	return(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	if (DEBUG) {
        		Log.e("a","onPageFinished " + url);
        	}
        	// Without the flag a finished page does nothing, and the waiting thread keeps waiting
        	// until an error or cancel.
        	if (yes) {
        		// Hands the loaded page's html back to MyJavaScriptInterface.showHTML
        		view.loadUrl("javascript:window.HTMLOUT.showHTML('" + url + "','<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        	}
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
        	if (DEBUG) {
        		Log.e("a","onPageStarted " + url);
        	}
        }
    };
}
