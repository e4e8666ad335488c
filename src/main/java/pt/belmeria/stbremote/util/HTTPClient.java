/*
 * Wraps the Apache HttpClient to fetch strings, streams, images, header info and redirect targets,
 * turning every failure into HandledException. HTTPS URLs, or any URL with forcepost set, are sent
 * as a form-encoded POST through a client with its own scheme registry; everything else goes out
 * as a GET carrying the caller's headers. Each request stores its connection manager, GET request
 * and response stream in instance fields, overwriting the previous ones, so cancel() and
 * cleanup(), possibly called from another thread, act on the latest request. Static helpers read a
 * stream as UTF-8 and split a URL's query into a multimap.
 */
package pt.belmeria.stbremote.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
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

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class HTTPClient {

	/**
	 * Content-Type header value and entity length of a response; the length is negative when the
	 * server did not declare one.
	 */
	public static class DataInfo {
		public String type;
		public long contentlength;
	}
		
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	/**
	 * Last GET, connection manager and open body stream; cancel() and cleanup() release these, so
	 * they must be set before execute for an abort to reach the live request.
	 */
	HttpGet httpget;
	ClientConnectionManager connman;
	InputStream is;

	volatile boolean finished = false;
	
	/**
	 * Set by cancel() from another thread and read by the image retry loop to stop retrying;
	 * volatile so that write is seen.
	 */
	volatile boolean stop = false;

	/**
	 * Delegates with no form values and forcepost off, so an https URL still becomes a POST with
	 * no body, and the headers apply only to plain GETs.
	 */
	public String sendHTTPRequest(String urlString, HashMap<String,String> headers, boolean tryproxy, int timeout) throws HandledException {
		return sendHTTPRequest(urlString, headers, tryproxy, timeout, null, false);
	}

	/**
	 * Returns the open body stream on a 200 with an entity, leaving the connection alive; the
	 * caller must read it and then call cleanup(). Any other status, or no entity, shuts the
	 * manager down and returns null.
	 */
	public InputStream sendHTTPRequestIS(String urlString, HashMap<String,String> headers, boolean tryproxy, int timeout, HashMap<String,String> values, boolean forcepost) throws HandledException {

		try {

			String url = urlString;

			if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"sendHTTPRequest to " + url);

			if ( urlString.toLowerCase().startsWith("https") || forcepost ) {

				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"sending encrypted or forceposted");

				// Builds an HTTP/1.1 UTF-8 client with a thread-safe manager that knows http on 80
				// and https on 443; the timeout is set on these params after the manager is built
				// but before the client is created from them.
				HttpParams params = new BasicHttpParams();  
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
				HttpProtocolParams.setContentCharset(params, "UTF-8");  
				HttpProtocolParams.setUseExpectContinue(params, true);  
				SchemeRegistry supportedSchemes = new SchemeRegistry();  
				supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
				supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));  
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);  
				// Timeout is in seconds, so 5 gives 5000 ms for both connect and socket read; 0
				// keeps the library defaults.
				if (timeout != 0) {
					HttpConnectionParams.setConnectionTimeout(params, timeout*1000);            
					HttpConnectionParams.setSoTimeout(params, timeout*1000);
				}
				HttpClient httpclient = new DefaultHttpClient(ccm,params);
				HttpPost httppost = new HttpPost(url);
				// Form fields come from values in map iteration order; headers are not applied on
				// this branch.
				if (values != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					Set<String> headerlist = values.keySet();
					for (String headerit: headerlist ) {
						String value = values.get(headerit);
						nameValuePairs.add(new BasicNameValuePair(headerit, value));
					}
					UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs);
					httppost.setEntity(urlEntity);
				}
				connman = httpclient.getConnectionManager();
				HttpResponse resp = httpclient.execute(httppost);
				if (resp.getStatusLine().getStatusCode()==200) {
					HttpEntity entity = resp.getEntity();
					// The stream is also kept in the field is, so cleanup() can close it.
					if (entity != null) {
						is = entity.getContent();
						return is;
					}
				}
				connman.shutdown();
				return null;

			}
			else {
				HttpClient httpclient = new DefaultHttpClient();

				if (timeout != 0) {
					if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"httpclient setting timeout =" + timeout);
					HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout*1000);            
					HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout*1000); 

				}

				httpget = new HttpGet(url);


				// Only the GET branch copies caller headers; setHeader replaces any header of the
				// same name.
				if (headers != null) {
					Set<String> headerlist = headers.keySet();
					for (String headerit: headerlist ) {
						String value = headers.get(headerit);
						httpget.setHeader(headerit, value);
					}
				}

				connman = httpclient.getConnectionManager();

				HttpResponse resp = httpclient.execute(httpget);

				if (resp.getStatusLine().getStatusCode()==200) {
					HttpEntity entity = resp.getEntity();
					if (entity != null) {
						is = entity.getContent();
						return is;
					}
				}
				connman.shutdown();
				return null;

			}
		}
		catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			// Shutdown errors are swallowed so that the original exception is the one wrapped and
			// thrown.
			try {connman.shutdown();} catch(Exception ex) {}
			throw new HandledException(e);
		}

	}
	
	/**
	 * Same routing as the stream variant, but BasicResponseHandler reads the whole body into a
	 * String and throws for any status of 300 or above, which ends up wrapped as HandledException.
	 * The manager is shut down after each request.
	 */
	public String sendHTTPRequest(String urlString, HashMap<String,String> headers, boolean tryproxy, int timeout, HashMap<String,String> values, boolean forcepost) throws HandledException {
		try {

			String url = urlString;

			if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"sendHTTPRequest to " + url);

			String responseBody="";

			if ( urlString.toLowerCase().startsWith("https") || forcepost ) {

				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"sending encrypted or forceposted");

				HttpParams params = new BasicHttpParams();  
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
				HttpProtocolParams.setContentCharset(params, "UTF-8");  
				HttpProtocolParams.setUseExpectContinue(params, true);  
				SchemeRegistry supportedSchemes = new SchemeRegistry();  
				supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
				supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));  
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);  
				if (timeout != 0) {
					HttpConnectionParams.setConnectionTimeout(params, timeout*1000);            
					HttpConnectionParams.setSoTimeout(params, timeout*1000);
				}
				HttpClient httpclient = new DefaultHttpClient(ccm,params);
				HttpPost httppost = new HttpPost(url);
				if (values != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					Set<String> headerlist = values.keySet();
					for (String headerit: headerlist ) {
						String value = values.get(headerit);
						nameValuePairs.add(new BasicNameValuePair(headerit, value));
					}
					UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs);
					httppost.setEntity(urlEntity);
				}
				connman = httpclient.getConnectionManager();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseBody = httpclient.execute(httppost, responseHandler);
				connman.shutdown();

			}
			else {
				HttpClient httpclient = new DefaultHttpClient();

				if (timeout != 0) {
					if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"httpclient setting timeout =" + timeout);
					HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout*1000);            
					HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout*1000); 

				}

				httpget = new HttpGet(url);


				if (headers != null) {
					Set<String> headerlist = headers.keySet();
					for (String headerit: headerlist ) {
						String value = headers.get(headerit);
						httpget.setHeader(headerit, value);
					}
				}

				connman = httpclient.getConnectionManager();

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseBody = httpclient.execute(httpget, responseHandler);
				connman.shutdown();

			}

			return responseBody;
		}
		catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			try {connman.shutdown();} catch(Exception ex) {}
			throw new HandledException(e);
		}
	}

	
	/**
	 * Issues a GET only to read the Content-Type and declared length; the body is never consumed
	 * and the finally block shuts the client down, releasing the connection.
	 */
	public DataInfo getDataInfo( String url, int timeout ) throws HandledException {

		HttpClient httpclient = null;
		try {
			DefaultHttpClient httpClient = new  DefaultHttpClient() ;

			HttpParams params = new BasicHttpParams();  
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
			HttpProtocolParams.setContentCharset(params, "UTF-8");  
			HttpProtocolParams.setUseExpectContinue(params, true);   

			if (timeout != 0) {
				HttpConnectionParams.setConnectionTimeout(params, timeout*1000);            
				HttpConnectionParams.setSoTimeout(params, timeout*1000);
			}

			httpclient = new DefaultHttpClient(params);
			HttpGet httpget = new HttpGet(url);

			HttpContext localContext = new BasicHttpContext(); 

			HttpResponse response = httpclient.execute(httpget, localContext);
			// Anything but 200 fails with the status line as the message, for example "HTTP/1.1
			// 404 Not Found".
			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) throw new IOException(response.getStatusLine().toString());
					
			DataInfo dataandtype = new DataInfo();
			// A response without a Content-Type header throws NullPointerException here, which is
			// wrapped like any other failure.
			dataandtype.type = response.getEntity().getContentType().getValue();
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "type=" + dataandtype.type);
			
			dataandtype.contentlength = response.getEntity().getContentLength();
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "contentlength=" + dataandtype.contentlength);			
			
			return dataandtype;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new HandledException(e);
		}
		finally {
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
	}

	
	public String getRedirectUrl( String url, int timeout ) throws HandledException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			if (timeout != 0) {
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout*1000);
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout*1000);
			}
			HttpGet httpget = new HttpGet(url);

			HttpContext localContext = new BasicHttpContext(); 

			// The local context is what collects the redirected request and host; without it the
			// final hop could not be read back.
			HttpResponse response = httpclient.execute(httpget, localContext);
			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) throw new IOException(response.getStatusLine().toString());
			HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);     
			HttpHost currentHost = (HttpHost)  localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);     
			String currentUrl = currentHost.toURI() + currentReq.getURI();
			return currentUrl;
		}
		catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Sets stop before aborting so a retrying image download sees it; the abort and shutdown are
	 * each guarded because either field may be null or already closed.
	 */
	public void cancel() {

		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,"canceled");

		stop = true;
		try {httpget.abort();} catch(Exception e) {if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();}
		try {connman.shutdown();}catch(Exception e) {if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();}

	}

	/**
	 * Closes the stream handed out by sendHTTPRequestIS and shuts down its manager; a null manager
	 * or an already closed stream only triggers the guarded catch.
	 */
	public void cleanup() {
		try {
			if (is!=null)
				is.close();
		} catch (Exception e) {if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();}
		
		try { 
			connman.shutdown(); 
		}catch (Exception e) {if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();}

	}
		
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and closes it; an empty stream yields
	 * "".
	 */
	public static String convertStreamToString(InputStream is) throws HandledException {
		try {
			final int bufferSize = 1024;
			final char[] buffer = new char[bufferSize];
			final StringBuilder out = new StringBuilder();
			Reader in = new BufferedReader( new InputStreamReader(is, "UTF-8"), bufferSize );
			// read returns -1 at end of stream, and it never returns 0 here because the requested
			// length is always 1024.
			for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) {
				out.append( buffer, 0, numRead);
			}
			is.close();
			return out.toString();
		} 
		catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}

	/**
	 * Downloads and decodes an image with fixed 10 s timeouts and resets stop for this call.
	 * Status errors and zero-sized bitmaps throw at once, while I/O failures and a null decode get
	 * one more attempt unless cancel() has run.
	 */
	public Bitmap RetrieveImageFromURL(String link) throws HandledException {

		if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,String.valueOf(Thread.currentThread().getId()) + " " + "retrieving " + link);

		int maxretries = 2;
		stop = false;

		for(int i=0;i<maxretries;i++) {

			try {

				DefaultHttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);  
				HttpConnectionParams.setSoTimeout(client.getParams(), 10000);

				connman = client.getConnectionManager();
				httpget = new HttpGet();		
				httpget.setURI( new URI( link ) );
				HttpResponse response = client.execute( httpget );


				// A 404 reports just "404"; other statuses report the code and reason phrase, for
				// example "500 Internal Server Error". Neither is retried.
				if (response.getStatusLine().getStatusCode()!=200) {
					if (response.getStatusLine().getStatusCode()==404) throw new HandledException("404");
					else throw new HandledException("" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());

				}

				Bitmap bm = BitmapFactory.decodeStream( response.getEntity().getContent() );

				// Throwing a plain Exception sends a failed decode to the retry path rather than
				// the immediate rethrow.
				if (bm == null) throw new Exception("invalid decode");

				if (bm.getWidth()>0 && bm.getHeight()>0) {
					return bm;
				}
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,String.valueOf(Thread.currentThread().getId()) + " " + "invalid bitmap!");
				throw new HandledException("invalid bitmap!");

			} catch( HandledException he) {
				throw he;
			}
			catch(Exception e) {
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG,String.valueOf(Thread.currentThread().getId()) + " " + "failed=" + link);
				if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
				// i==1 is the second and last attempt, so the first generic failure retries and
				// the second one throws; a cancel throws on the first.
				if (i==1||stop) throw new HandledException(e);
			}
			finally {
				// Runs after decoding, so a returned bitmap is already fully read before its
				// connection is shut down.
				connman.shutdown();
			}
		}
		// With maxretries at 2 and the i==1 check, the loop exits only by return or throw, so this
		// line runs only if those two values stop matching.
		throw new HandledException("no bitmap");

	}

	public static Map<String,List<String>> getUrlParameters(String url)	throws HandledException {
		try {
			Map<String,List<String>> params = new HashMap<String,List<String>>();
			String[] urlParts = url.split("\\?");
			if (urlParts.length > 1) {
				String query = urlParts[1];
				for (String param : query.split("&")) {
					String pair[] = param.split("=");
					// URLDecoder also turns "+" into a space, so "a+b" becomes "a b".
					String key = URLDecoder.decode(pair[0], "UTF-8");
					String value = "";
					if (pair.length > 1) {
						value = URLDecoder.decode(pair[1], "UTF-8");
					}

					List<String> values = params.get(key);
					if (values == null) {
						values = new ArrayList<String>();
						params.put(key, values);
					}
					values.add(value);

				}
			}

			return params;
		} 
		catch(Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}

	}

}
