/*
 * Runs an embedded HTTP server on a port chosen by the OS and keeps a screen-dim wake lock held
 * while connections keep arriving. The constructor wires response interceptors and a
 * pattern-to-handler registry into one HttpService. start() spawns the accepting thread, which
 * serves one request per accepted socket and starts the wake-lock thread when none is marked as
 * running. Both threads share isRunning, lastrequest and the connection list with stop(), which
 * ends them by clearing the flag, interrupting them, shutting down tracked connections and closing
 * the listening socket. One instance is kept in a static field and handed out by getInstance.
 */
package pt.belmeria.stbremote.playto;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import pt.belmeria.stbconnection.discovery.STBDiscoveryUtils;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.playto.httphandlers.MediaHandler;
import pt.belmeria.stbremote.playto.httphandlers.MediaThumbnailHandler;
import pt.belmeria.stbremote.playto.httphandlers.MeoFotosHandler;
import pt.belmeria.stbremote.playto.httphandlers.PageHandler;
import pt.belmeria.stbremote.playto.httphandlers.RedirectHandler;

public class WebServer {
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	/**
	 * Port 0 asks the OS for any free port; getServerPort reports the one actually bound.
	 */
	static final int DEFAULT_PORT = 0;

	private static final String PATTERN_ALL = "*";

	/**
	 * Listening socket of the current accept thread, set only by that thread; stop() closes it so
	 * a pending accept() ends.
	 */
	ServerSocket serverSocket;
	/**
	 * Time in ms of the last accepted connection, written by the accept thread and compared
	 * against max by the wake-lock thread.
	 */
	long lastrequest;

	/**
	 * Null until getInstance(Context) runs, and again after discardInstance.
	 */
	static WebServer singleton;
	private boolean isRunning = Boolean.FALSE;
	private Context context = null;
	private BasicHttpProcessor httpproc = null;
	private BasicHttpContext httpContext = null;
	private HttpService httpService = null;
	private HttpRequestHandlerRegistry registry = null;
	
	/**
	 * Idle limit in ms: the wake lock is released once more than this has passed since
	 * lastrequest.
	 */
	int max = 120000; // 2 minutes

	public WebServer(Context context) {
		setContext(context);
		// Set up the HTTP protocol processor
		  httpproc = new BasicHttpProcessor();
		  // A single context object is reused for every request this server handles.
		  httpContext = new BasicHttpContext();
		  // Required protocol interceptors
		  httpproc.addInterceptor(new ResponseDate());
		  httpproc.addInterceptor(new ResponseServer());
		  httpproc.addInterceptor(new ResponseContent());
		  httpproc.addInterceptor(new ResponseConnControl());

		  
		  // Set up the HTTP service
		  httpService = new HttpService(
		    httpproc, 
		    new DefaultConnectionReuseStrategy(),
		    new DefaultHttpResponseFactory()
		    );
		   
		  // Set up request handlers
		  registry = new HttpRequestHandlerRegistry();
		  // Each pattern ends in '*' so it matches by prefix, e.g. "/page/x" reaches PageHandler;
		  // handlers get the full URI and strip their own prefix.
		  registry.register("/redirect*", new RedirectHandler());
		  registry.register("/page*", new PageHandler());
		  registry.register(MediaHandler.PATTERN, new MediaHandler(context));
		  registry.register("/meofotos*", new MeoFotosHandler(context));
		  registry.register(MediaThumbnailHandler.PATTERN, new MediaThumbnailHandler(context));
		  
		  // Without this resolver the service has no handler to dispatch requests to.
		  httpService.setHandlerResolver(registry);
		
	}
	
	public static WebServer getInstance()
	{
		// Returns null if no instance has been created yet or it was discarded.
		return singleton;
	}

	public static WebServer getInstance(Context context) {
		WebServer singleton;
		// The context argument is used only when creating the instance; later calls ignore it and
		// return the existing one.
		if (WebServer.singleton != null)
		{
			singleton = WebServer.singleton;
		}
		else
		{
			singleton = WebServer.singleton = new WebServer(context);
		}
		return singleton;
	}
	
	public static void discardInstance()
	{
		// Only drops the reference and does not stop the server, so call stop() first if its
		// threads should end.
		singleton = null;
	}
	
	public void start()
	{
		// Stopping first ends any previous accept thread and closes its socket; that thread also
		// leaves its loop because serverthread no longer points to it.
		this.stop();
		isRunning = Boolean.TRUE;
    	serverthread = new Thread(acceptingsocket);
    	serverthread.start();
	}
	
	public void stop()
	{
		if (DEBUG)
		{
		    Log.e(STBRemoteCurrentConfiguration.TAG, "shutting down server");
		}
		isRunning = Boolean.FALSE;
		if (serverthread!=null)
		{
			// Interrupting does not release a thread blocked in accept(); closing the socket below
			// does.
			serverthread.interrupt();
		}
		if (keepscreenonthread!=null)
		{
			// The interrupt makes the wake-lock thread's sleep throw, and its catch block releases
			// the lock.
			keepscreenonthread.interrupt();
		}

    	try {
    		// Locked on the list because the accept thread adds and removes entries concurrently;
    		// each shutdown has its own try so one failure does not skip the rest.
    		synchronized (this.currentconnections) {
	    		for (DefaultHttpServerConnection con : this.currentconnections) {
	    			try {
	    				con.shutdown();
	    			} catch (Exception ec) {
					    if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
					    {
					        ec.printStackTrace();
					    }
	    			}
				}
	    		this.currentconnections.clear();
    		}
    		if (serverSocket!=null)
    		{
    			// Closing makes a blocked accept() throw; the accept loop's inner catch swallows
    			// it and then the false isRunning ends the loop.
    			serverSocket.close();
    		}
    	}
    	catch (Exception s)
    	{
		    if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
		    {
		        s.printStackTrace();
		    }
    	}
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Set while a wake-lock thread is marked as running; the accept thread starts a new one only
	 * when this is false.
	 */
	boolean keepingscreenon = false;
	/**
	 * Holds a screen-dim wake lock until the server stops or no connection has arrived for more
	 * than max ms.
	 */
	Runnable keepscreenon = new Runnable()
	{
		public void run()
		{
			PowerManager.WakeLock wl = null;
			try
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MEORemote");
				if (DEBUG)
				{
					Log.e(STBRemoteCurrentConfiguration.TAG, "acquiring wake lock");
				}
				wl.acquire();
				if (DEBUG)
				{
					Log.e(STBRemoteCurrentConfiguration.TAG, "acquired wake lock");
				}
				if (DEBUG)
				{
				    Log.e(STBRemoteCurrentConfiguration.TAG, "isRunning="+isRunning);
				}
				// With max 120000 and lastrequest at 0, a check at now 120000 keeps the lock and
				// the first check after that, near 121000, breaks; each new connection moves
				// lastrequest forward and extends the hold.
				while (isRunning)
				{
					Thread.sleep(1000);
					long now = Calendar.getInstance().getTimeInMillis();
					if (now - lastrequest > max)
					{
						if (DEBUG)
						{
						    Log.e(STBRemoteCurrentConfiguration.TAG, "releasing wake lock");
						}
						break;
					}
				}
				if (DEBUG)
				{
				    Log.e(STBRemoteCurrentConfiguration.TAG, "releasing wake lock");
				}
				wl.release();
				if (DEBUG)
				{
				    Log.e(STBRemoteCurrentConfiguration.TAG, "released wake lock");
				}
			} catch (Exception e)
			{
			    if (STBRemoteCurrentConfiguration.DEBUG_CONTROLLER)
				{
					e.printStackTrace();
				}
				if (DEBUG)
				{
				    Log.e(STBRemoteCurrentConfiguration.TAG, "released wake lock");
				}
				wl.release();
			}
			// Clearing both lets the next accepted connection start a fresh wake-lock thread.
			WebServer.this.keepingscreenon = false;
			WebServer.this.keepscreenonthread = null;
		}
	};
	Thread keepscreenonthread;
	
	Thread serverthread;
	Runnable acceptingsocket = new Runnable() {

	  @Override
	  public void run() {
		  ServerSocket ownSocket = null;
		  try {
		  ownSocket = new ServerSocket(DEFAULT_PORT);
		  // Only the thread that start() most recently recorded publishes its socket, so a stale
		  // thread cannot overwrite the current one's.
		  if (serverthread == Thread.currentThread()) serverSocket = ownSocket;
		  ownSocket.setReuseAddress(true);
		  // The identity check makes an older accept thread exit once start() has replaced
		  // serverthread.
		  while (isRunning && serverthread == Thread.currentThread()) {
		   try {
		    Socket socket = ownSocket.accept();
		    // Refreshed before the wake-lock check so a newly started wake-lock thread sees a
		    // current time.
		    lastrequest = Calendar.getInstance().getTimeInMillis();
		    if (!keepingscreenon)
			{
		    	keepingscreenon = true;
		    	keepscreenonthread = new Thread(keepscreenon);
		    	keepscreenonthread.start();
			}
			if (DEBUG)
			{
			  Log.e(STBRemoteCurrentConfiguration.TAG, "accepted connection");
			}
		    DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
		    synchronized (currentconnections)
			{
		    	// Registered before binding so stop() can shut the connection down even while its
		    	// request is being served.
		    	currentconnections.add(serverConnection);
			}
		    serverConnection.bind(socket, new BasicHttpParams());
		    try {
		     // Serves exactly one request; the finally block then removes and closes the
		     // connection, so it is never reused for a second request.
		     httpService.handleRequest(serverConnection, httpContext);
		    } finally {
		    synchronized (currentconnections)
			{
				currentconnections.remove(serverConnection);
			}
		    serverConnection.shutdown();
		    }
		   } catch (Exception s) {
			    // A failure here only drops this client; the loop goes on accepting.
			    if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				{
				s.printStackTrace();
				}
		   }
		  }

		  ownSocket.close();
		 } catch (Exception s) {
				if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				{
					s.printStackTrace();
				}
		    try {
					ownSocket.close();
				} catch (Exception e2) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
					{
					e2.printStackTrace();
					}
				}

		 }
	  }
	 };

	 /**
	  * Connections currently being served, guarded by synchronizing on the list itself.
	  */
	 ArrayList<DefaultHttpServerConnection> currentconnections = new ArrayList<DefaultHttpServerConnection>();

	public int getServerPort() {
		// Needs serverSocket to be set; isconnected checks for null before calling this.
		return serverSocket.getLocalPort();
	}
	public String serveraddress;
	public String getServerAddress() throws HandledException {
		// Looks up the Wi-Fi address again on every call and stores it in serveraddress.
		serveraddress = STBDiscoveryUtils.getMyAddress((WifiManager) context.getSystemService(Context.WIFI_SERVICE)); 
		return serveraddress;
	}

	public boolean isconnected()
	{
		// The checks short-circuit left to right, so getServerPort runs only on a non-null bound
		// socket; a port above 0 confirms a real port was assigned.
		return isRunning && serverSocket != null && serverSocket.isBound() && getServerPort() > 0;
	}
}
