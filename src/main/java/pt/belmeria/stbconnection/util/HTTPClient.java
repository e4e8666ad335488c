/*
 * Wraps the Apache HTTP client to fetch a URL as a string, as an open stream, as a decoded bitmap,
 * as its content type and length, or as the address reached after redirects, turning failures into
 * HandledException. HTTPS URLs, or any URL when forcepost is set, go out as a POST with the values
 * map form-encoded; all other URLs go out as a GET carrying the headers map. The instance keeps
 * the latest connection manager, GET request and response stream in fields, so cancel and cleanup
 * act on whichever request last set them. A caller of sendHTTPRequestIS must call cleanup once it
 * has read the stream. The static helpers read a stream into text and split a URL's query into
 * parameters.
 */
package pt.belmeria.stbconnection.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class HTTPClient {
	/**
	 * Stream handed out by sendHTTPRequestIS; it is only closed by cleanup.
	 */
	InputStream is;
	/**
	 * Connection manager of the most recent request that set it; each such request replaces it, so
	 * shutting it down only affects that latest request.
	 */
	ClientConnectionManager connman;
	/**
	 * Latest GET request, kept so cancel can abort it; POST requests do not set it, so for those
	 * cancel can only shut down connman.
	 */
	HttpGet httpget;
	volatile boolean finished = false;
	/**
	 * Set by cancel and cleared at the start of RetrieveImageFromURL; while set, a failed image
	 * download is not retried.
	 */
	volatile boolean stop=false;
	/**
	 * Read once, when the instance is created.
	 */
	boolean DEBUG = STBConnectionCurrentConfiguration.DEBUG_CONTROLLER;
	
	/**
	 * Result of getDataInfo; contentlength is negative when the server does not state a length.
	 */
	static public class DataInfo{
		public String type;
		public long contentlength;
	}
	
	/**
	 * Passes no form values and no forcepost, so an http URL is fetched with GET and an https URL
	 * with an empty POST.
	 */
	public String sendHTTPRequest(String urlString, HashMap<String, String> headers, boolean tryproxy, int timeoutseconds) throws HandledException {
		return this.sendHTTPRequest(urlString, headers, tryproxy, timeoutseconds, null, false);
	}
	
	/**
	 * Returns the open body stream on status 200, or null after shutting down the connection on
	 * any other status or on a missing body.
	 */
	@SuppressWarnings("deprecation")
	public InputStream sendHTTPRequestIS(String urlString, HashMap<String, String> headers, boolean tryproxy, int timeoutseconds, HashMap<String, String> values, boolean forcepost) throws HandledException {
		try {
			InputStream ret = null;

			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG,"sendHTTPRequest to "+urlString);


			// The scheme test ignores case, so "HTTPS:" also takes this branch; forcepost sends a
			// plain http URL here too. On this branch only values are sent and the headers map is
			// not applied.
			if (urlString.toLowerCase().startsWith("https") || forcepost) {
				
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG,"sending encrypted or forceposted");
				
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				// Asks the client to send an Expect: 100-continue header before the form body.
				HttpProtocolParams.setUseExpectContinue(params, true);
				// The registry lets the manager open both plain and TLS sockets on the default
				// ports 80 and 443.
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, supportedSchemes);

				// Zero keeps the library defaults; otherwise seconds become milliseconds for both
				// the connect and the read timeout, e.g. 15 gives 15000.
				if (timeoutseconds != 0) {
					HttpConnectionParams.setConnectionTimeout(params, timeoutseconds * 1000);
					HttpConnectionParams.setSoTimeout(params, timeoutseconds * 1000);
				}

				HttpClient httpclient = new DefaultHttpClient(cm, params);
				HttpPost httppost = new HttpPost(urlString);

				if (values != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					// Each map entry becomes one form field; the order follows the HashMap and is
					// not fixed.
					Set<String> headerlist = values.keySet();
					for (Iterator<String> iter = headerlist.iterator(); iter.hasNext();) {
						String header = iter.next();
						String value = values.get(header);
						nameValuePairs.add(new BasicNameValuePair(header, value));
					}

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
					httppost.setEntity(entity);
				}

				// Stored before execute so that cancel, or the catch block, can shut it down while
				// execute is still blocked.
				connman = httpclient.getConnectionManager();
				HttpResponse response = httpclient.execute(httppost);

				// The connection is left open here because the returned stream reads from it; it
				// is released only through cleanup or cancel.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						is = entity.getContent();
						// the connection stays open while the caller reads the stream
						return is;
					}
				}

				// drop all connections
				connman.shutdown();
			} else {
				HttpClient httpclient = new DefaultHttpClient();

				if (timeoutseconds != 0) {
					if(DEBUG)
						Log.e(STBConnectionCurrentConfiguration.TAG,"httpclient setting timeout ="+timeoutseconds);
					
					HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutseconds * 1000);
					HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeoutseconds * 1000);
				}

				// Kept in the field so cancel can abort it from another thread.
				httpget = new HttpGet(urlString);

				// setHeader replaces any header of the same name instead of adding a second one.
				if (headers != null) {
					Set<String> headerlist = headers.keySet();
					for (Iterator<String> iter = headerlist.iterator(); iter.hasNext();) {
						String header = iter.next();
						String value = headers.get(header);
						httpget.setHeader(header, value);
					}
				}

				connman = httpclient.getConnectionManager();
				HttpResponse response = httpclient.execute(httpget);

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						this.is = entity.getContent();
						// the connection stays open while the caller reads the stream
						return is;
					}
				}

				// drop all connections
				connman.shutdown();
			}

			// Reached only when no stream was returned, so the value is null.
			return ret;
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			// A failure while shutting down is ignored, so the caller gets the original exception.
			try{
				connman.shutdown();
			} catch (Exception ex) {
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Reads the whole body into a string with BasicResponseHandler, which throws for any status of
	 * 300 or above; that exception ends up wrapped in HandledException.
	 */
	@SuppressWarnings("deprecation")
	public String sendHTTPRequest(String urlString, HashMap<String, String> headers, boolean tryproxy, int timeoutseconds, HashMap<String, String> values, boolean forcepost) throws HandledException {
		try {
			String retstr = null;

			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG,"sendHTTPRequest to "+urlString);


			if (urlString.toLowerCase().startsWith("https") || forcepost) {
				
				if(DEBUG)
					Log.e(STBConnectionCurrentConfiguration.TAG,"sending encrypted or forceposted");
				
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				HttpProtocolParams.setUseExpectContinue(params, true);
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, supportedSchemes);

				if (timeoutseconds != 0) {
					HttpConnectionParams.setConnectionTimeout(params, timeoutseconds * 1000);
					HttpConnectionParams.setSoTimeout(params, timeoutseconds * 1000);
				}

				HttpClient httpclient = new DefaultHttpClient(cm, params);
				HttpPost httppost = new HttpPost(urlString);

				if (values != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					Set<String> headerlist = values.keySet();
					for (Iterator<String> iter = headerlist.iterator(); iter.hasNext();) {
						String header = iter.next();
						String value = values.get(header);
						nameValuePairs.add(new BasicNameValuePair(header, value));
					}

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
					httppost.setEntity(entity);
				}

				connman = httpclient.getConnectionManager();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// The body is fully read at this point, so the connection can be shut down right
				// after.
				retstr = httpclient.execute(httppost, responseHandler);

				// drop all connections
				connman.shutdown();
			} else {
				HttpClient httpclient = new DefaultHttpClient();

				if (timeoutseconds != 0) {
					if(DEBUG)
						Log.e(STBConnectionCurrentConfiguration.TAG,"httpclient setting timeout ="+timeoutseconds);
					
					HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutseconds * 1000);
					HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeoutseconds * 1000);
				}

				httpget = new HttpGet(urlString);

				if (headers != null) {
					Set<String> headerlist = headers.keySet();
					for (Iterator<String> iter = headerlist.iterator(); iter.hasNext();) {
						String header = iter.next();
						String value = headers.get(header);
						httpget.setHeader(header, value);
					}
				}

				connman = httpclient.getConnectionManager();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				retstr = httpclient.execute(httpget, responseHandler);

				// drop all connections
				connman.shutdown();
			}
			
			return (retstr);
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			try{
				connman.shutdown();
			} catch (Exception ex) {
			}
			throw new HandledException(e);
		}
	}
	
	/**
	 * Issues a GET on its own client and reads only the Content-Type and Content-Length headers;
	 * the finally block shuts down the client without reading the body. It does not set connman,
	 * so cancel cannot stop it.
	 */
	public DataInfo getDataInfo(String url, int timeoutseconds) throws HandledException{
		HttpClient httpclient = null;
		try {
			HttpClient client = new DefaultHttpClient();

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			if (timeoutseconds != 0) {
				HttpConnectionParams.setConnectionTimeout(params, timeoutseconds * 1000);
				HttpConnectionParams.setSoTimeout(params, timeoutseconds * 1000);
			}

			// The timeouts only take effect because this params object is given to the client
			// here.
			httpclient = new DefaultHttpClient(params);
			HttpGet httpget = new HttpGet(url);

			HttpContext context = new BasicHttpContext();
			HttpResponse response = httpclient.execute(httpget, context);

			// Any status other than 200 becomes an IOException and is wrapped like every other
			// failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(response.getStatusLine().toString());
			}

			final DataInfo dataandtype = new DataInfo();
			
			// A response without a Content-Type header fails here and is reported as a
			// HandledException.
			dataandtype.type = response.getEntity().getContentType().getValue();
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG,"type="+dataandtype.type);

			dataandtype.contentlength = response.getEntity().getContentLength();
			if(DEBUG)
				Log.e(STBConnectionCurrentConfiguration.TAG,"contentlength="+dataandtype.contentlength);
			
			return dataandtype;
		} catch (Exception e) {
			// Unlike the other methods, this prints the stack trace whatever the debug flag says.
			e.printStackTrace();
			throw new HandledException(e);
		} finally {
			// httpclient stays null only if the failure came before it was built.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		
	}
	
	/**
	 * The default client follows redirects. Once the request has run, the context holds the last
	 * request sent and its target host, and joining the two gives the final address.
	 */
	public String getRedirectUrl(String url, int timeoutseconds)  throws HandledException{
		HttpClient client = new DefaultHttpClient();
		try {
			if (timeoutseconds != 0) {
				HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutseconds * 1000);
				HttpConnectionParams.setSoTimeout(client.getParams(), timeoutseconds * 1000);
			}

			HttpGet httpget = new HttpGet(url);

			HttpContext context = new BasicHttpContext();
			HttpResponse response = client.execute(httpget, context);

			// Redirect statuses have already been followed, so this only rejects a final response
			// that is not 200.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(response.getStatusLine().toString());
			}

			// the context holds the last request and host after redirects
			final HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			final HttpHost currentHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			// The host part (scheme, name and port if one is set) comes first, followed by the
			// path and query of the last request.
			final String currentUrl = currentHost.toURI() + currentReq.getURI();
			
			return currentUrl;
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
			throw new HandledException(e);
		} finally {
			// Runs on success as well, so the client's connections are always released before
			// returning.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Method to safely cancel an ongoing HTTP transmission
	 */
	public void cancel() {
		if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG,"canceled");
		
		// Set before aborting, so a retry loop that fails because of the abort sees the flag and
		// stops.
		stop=true;
        
		try{
			// Throws if no GET has been made yet; the exception is caught so the shutdown below
			// still runs.
			httpget.abort();
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
        
		try{
			// Also covers POST requests, which only leave their manager in connman.
			connman.shutdown();
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
	}
	
	public void cleanup() {
		try{
			// Closing the stream first frees the connection it reads from; the manager is then
			// shut down.
			if(is != null)
				is.close();
		}catch(Exception e){
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
		
		try{
			connman.shutdown();
		} catch (Exception e) {
			if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the stream as UTF-8 in chunks of up to 1024 chars. The stream is closed only after a
	 * successful read; on failure it is left open.
	 */
	public static String convertStreamToString(InputStream is) throws HandledException {
        /*
         * To convert the InputStream to String we use the
         * Reader.read(char[] buffer) method. We iterate until the
         * Reader return -1 which means there's no more data to
         * read. We use the StringWriter class to produce the string.
         */
        try {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            is.close();
            return writer.toString();
        } catch (Exception e) {
        	if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
        		e.printStackTrace();
        	throw new HandledException(e);
        }
    }
	
	/**
	 * Retrieve image from a remote address.
	 * 
	 * @param link the image address
	 * 
	 * @throws HandledException Reasons: "404" when does not exist, "invalid bitmap!" when the image has no size
	 * 
	 * @return the image
	 */
    public Bitmap RetrieveImageFromURL(String link) throws HandledException {
    	
    	if(DEBUG)
			Log.e(STBConnectionCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"retrieving "+link);
    	
        Bitmap bm;
        
        // Clears a flag left over from an earlier cancel, so this download gets its retry.
        stop = false;
        // attempt to retrieve the image 2 times
        int currentRetryCount = 0;
        // Only plain exceptions are retried, such as a timeout, a bad URI or an undecodable image;
        // a HandledException for a status code or an empty size is thrown at once. Trace: the
        // first attempt times out with count 0, which is not 1, so count becomes 1; a second
        // failure finds count equal to 1 and throws.
        int maxRetryCount= 2;
        
        while (currentRetryCount < maxRetryCount) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                
                // connection and read time-out of 10 seconds
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
        		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
        		
        		// Both fields are refreshed on each attempt, so cancel acts on the attempt in
        		// progress.
        		connman = httpclient.getConnectionManager();
        		
        		httpget = new HttpGet();
        		httpget.setURI(new URI(link));
        		
                HttpResponse response = httpclient.execute(httpget);
                
                if (response.getStatusLine().getStatusCode() == 200) {
                	// Decodes straight from the response stream; data that cannot be decoded gives
                	// null, which raises a plain exception and so counts as a retryable failure.
                	bm= BitmapFactory.decodeStream(response.getEntity().getContent());
                	
                	// if it gets NULL, things went wrong and we must raise an exception here
                	if(bm == null)
                		throw new Exception("invalid decode");
                	
                	if(bm.getWidth() <= 0 || bm.getHeight() <= 0){
                    	if(DEBUG)
                			Log.e(STBConnectionCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"invalid bitmap!");
                		throw new HandledException("invalid bitmap!");
                	}
                } else {
                	// A 404 gives the message "404"; any other status gives the code and reason,
                	// e.g. "500 Internal Server Error".
                	if(response.getStatusLine().getStatusCode() == 404)
                		throw new HandledException("404");
                	else
                		throw new HandledException(Integer.toString(response.getStatusLine().getStatusCode())+" "+response.getStatusLine().getReasonPhrase());
                }
                
                // if we got here, everything went ok, so we can exit
                return bm;
            } catch (HandledException e){
            	// Rethrown unchanged so it skips the retry logic below; the finally block still
            	// shuts down the connection.
            	throw e;
            } catch (Exception e) {
            	if(DEBUG)
        			Log.e(STBConnectionCurrentConfiguration.TAG,Thread.currentThread().getId()+" "+"failed="+link);
            	if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
            		e.printStackTrace();
                
                // if the final retry failed too, we give up trying, so raise
                // the exception
                if (currentRetryCount == maxRetryCount-1 || stop) {
                	throw new HandledException(e);
                }else{
                    ++currentRetryCount;
                }
            } finally {
                // Also runs after the return, releasing the connection once the bitmap has been
                // decoded.
                connman.shutdown();
            }
        }

        throw new HandledException("no bitmap");
    }
    
    
    /**
     * Returns the request parameters, if any, of the passed url.
     * 
     * @param url - the full url
     * 
     * @return the parameters
     */
    public static Map<String, List<String>> getUrlParameters(String url) throws HandledException {
        try {
        	Map<String, List<String>> params = new HashMap<String, List<String>>();
            // Only the text between the first and the second "?" is parsed. For "a?x=1&x=2&y" the
            // result is {x=[1, 2], y=[""]}; for "a?" the split leaves one part, so the map is
            // empty.
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                	// In "k=a=b" the value is "a" and the rest is dropped; an empty piece from
                	// "&&" adds an empty key with an empty value.
                	String pair[] = param.split("=");
                	// URLDecoder turns "+" into a space and decodes %-escapes; a malformed escape
                	// throws and is wrapped.
                	String key = URLDecoder.decode(pair[0], "UTF-8");
                	String value = "";
                	if (pair.length > 1) {
                		value = URLDecoder.decode(pair[1], "UTF-8");
                	}
    
                	// Repeated keys collect their values in the order they appear.
                	List<String> values = params.get(key);
                	if (values == null) {
                		values = new ArrayList<String>();
                		params.put(key, values);
                	}
                	
                	values.add(value);
                }
            }
            return params;
        } catch (Exception e) {
        	if(STBConnectionCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
        		e.printStackTrace();
        	throw new HandledException(e);
        }
    }
    
    
}
