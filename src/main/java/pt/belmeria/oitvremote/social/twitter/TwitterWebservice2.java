package pt.belmeria.oitvremote.social.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Calendar;

import pt.belmeria.oitvremote.social.twitter.TwitterWrapper.TwitterErrorReason;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.util.StringUtils;

/**
 * 
 * auth flow
 * 
 * 1) get a request token using the oauth consumer key and secret
 * 2) present the authorization URL to the user so the application gets authorized;
 * the callback URL is then loaded with an oauth_verifier appended
 * 3) with the verifier and the request token the access token is requested
 * 4) with the access token authenticated requests can be performed
 * 
 * the authorization page is loaded in a webview, the login form is filled in with the
 * given username and password and the verifier is intercepted from the resulting page
 * 
 */
public class TwitterWebservice2 extends ActivityTemplate {
	static final boolean DEBUG=false;

	TwitterWrapper twitterwebservice;

	private TwitterErrorListener errorlistener;
	String lasturl=null;

	//authentication data
	String username;
	String password;

	volatile boolean cancel=false;
	volatile boolean done =false;
	boolean timedout=false;

	/* 
	 * thread running the current twitter operation
	 * 
	 */
	Thread operatingthread;
	/* 
	 * timeout guard
	 * 
	 */
	Thread timeoutthread;

	/* 
	 * webview used for the authentication flow
	 * 
	 */
	public WebView webview;



	WebViewClient webviewclient =new WebViewClient(){

		final int timeout =60000;
		Runnable timeoutrunnable =new Runnable(){
			@Override
			public void run() {
				while(!done && !cancel){
					try{
						//actively check each second
						Thread.sleep(1000);
						long now = Calendar.getInstance().getTimeInMillis();
						double diff = (now) - (pagestarted);
						if(diff>timeout && !done && !cancel){
							timedout=true;
							runOnUiThread(new Runnable(){
								public void run(){
									webview.stopLoading();
									if(errorlistener!=null){
										errorlistener.onTwitterError(TwitterErrorReason.undefined);
									}
								}
							});
							break;
						}
					}catch(InterruptedException e){
						
					}
				}
				done=false;
				timeoutthread=null;
				timeoutguard=false;
			}
		};	
		long pagestarted;
		boolean timeoutguard=false;
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			lasturl = url;
			pagestarted= Calendar.getInstance().getTimeInMillis();
			//timeout control because twitter tends to be unresponsive
			if(!timeoutguard){
				timeoutguard=true;
				timeoutthread = new Thread(timeoutrunnable);
				timeoutthread.start();
			}
			if(url.contains("tvremote.example") ){
				if(url.contains("oauth_verifier")){
					webview.stopLoading();	
				}

			}
		};
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(cancel || timedout){
				return;
			}
			if(url.startsWith("https://api.twitter.com/oauth/authorize?oauth_token") ){
				if(!isLoggedIn()){
					//dom access to perform authentication
					view.loadUrl("javascript:document.getElementById('username_or_email').value='"+escapeJs(username)+"';");
					view.loadUrl("javascript:document.getElementById('password').value='"+escapeJs(password)+"';");
					view.loadUrl("javascript:document.getElementById('allow').click();");
				}

			}else if(url.startsWith("https://api.twitter.com/oauth/authorize") ){
				//usual webservice redirect- we still need to get the oauth_verifier and finish the oauth workflow
				if(!isLoggedIn()){
					//getting html
					view.loadUrl("javascript:window.HTMLOUT.showHTML('"+url+"','<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

				}
			}else if(url.startsWith("https://twitter.com/oauth/authenticate?oauth_token")){


				view.loadUrl("javascript:document.getElementById('allow').click();");


			}else{
				//finished authentication?
				if(url.contains("tvremote.example") ){
					String[] parameters = url.split("\\?");
					if(parameters.length==2){
						String parms = parameters[1];
						parameters = parms.split("&");
						for(String s : parameters){
							String[] sides = s.split("=");
							if(sides.length==2){
								if(sides[0].equals("oauth_verifier")){
									done=true;
									authphase2(sides[1]);
									break;
								}
							}
						}
					}


				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if(errorlistener!=null && !cancel){
				done=true;
				errorlistener.onTwitterError(TwitterErrorReason.undefined);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url); 
			return true;
		}
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			//invalid certificates are never trusted
			handler.cancel();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

	}

	@Override
	public void onStart() {
		super.onStart();

		twitterwebservice = new TwitterWrapper(this);
	}

	/**
	 * creates the twitter wrapper without the activity lifecycle to check the stored login
	 */
	public static boolean isLoggedIn(Context context){
		TwitterWrapper tw = new TwitterWrapper(context);
		return tw.isLoggedIn();
	}
	
	public void reset(){
		twitterwebservice = new TwitterWrapper(this);
	}

	public boolean isLoggedIn(){
		return twitterwebservice.isLoggedIn();
	}
	

	public static void logout(Context context){
		TwitterWrapper.logout(context);
	}

	public void canceltwitteroperation(){
		try{
			cancel=true;
			if(webview!=null){
				webview.stopLoading();
			}
			if(operatingthread!=null){
				operatingthread.interrupt();
			}
			if(timeoutthread!=null){
				timeoutthread.interrupt();	
			}
		}catch(Exception e){
			//
		}
		twitterwebservice.cancel();
	}

	@SuppressWarnings("deprecation")
	private static  void clearCookiesForDomain(Context context,String domainfamily) {
	    CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
	    cookieSyncMngr.sync();
	    CookieManager cookieManager=CookieManager.getInstance();
	    final String cookiestring = cookieManager.getCookie (domainfamily);
	    if(cookiestring!=null){
	    	final String cookiearray[] = cookiestring.split(";");
	        for (int y=0; y < cookiearray.length; y++){
	        	String cookieset[] = cookiearray[y].split ("=");
	            if (cookieset.length>0){
	            	//expire the cookie by setting a date in the past
	            	cookieManager.setCookie (domainfamily, cookieset[0].trim ()+"=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
	            }

	        }
	        cookieManager.removeExpiredCookie ();
	    }
	}
	
	void removeCookie(Context context){
		clearCookiesForDomain(context,"twitter.com");
		clearCookiesForDomain(context,".twitter.com");
		clearCookiesForDomain(context,"https://twitter.com");
		clearCookiesForDomain(context,"https://.twitter.com");
	}

	/**
	 * escapes a value so it can be placed inside a single quoted javascript string
	 */
	private static String escapeJs(String value){
		if(value==null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * makes sure the twitter authorization page is requested over https
	 */
	private static String toHttps(String url){
		if(url!=null && url.startsWith("http://api.twitter.com/")){
			return "https://"+url.substring("http://".length());
		}
		return url;
	}


	/**
	 * sets up the webview and starts the oauth flow with the given credentials
	 */
	public void authenticate(WebView webview,String username,String password){


		this.webview=webview;
		this.username=username;
		this.password=password;

		webview.clearFormData();
		removeCookie(context);
		webview.getSettings().setLoadsImagesAutomatically(false);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

		webview.getSettings().setSavePassword(false);
		try{
			Method m = WebSettings.class.getMethod("setLoadWithOverviewMode", boolean.class);
			if(m!=null){
				m.invoke(webview.getSettings(), true);
			}
		}catch(Exception e){
			//
		}
		webview.getSettings().setUseWideViewPort(true);

		webview.requestFocus(View.FOCUS_DOWN);
		webview.setWebViewClient(webviewclient);

		authphase1();
	}

	class MyJavaScriptInterface{
		/**
		 * method used to retrieve the source of html pages to fetch data to be used in the natural workflow
		 * @param html the html source of the webpage
		 */
		public void showHTML(String url,String html) {
			if(cancel || timedout){
				return;
			}
			if(isLoggedIn()){
				//we are already logged in
				return;
			}
			if(html.contains("<div class=\"error notice")){
				//failed authentication probably by invalid username and password
				done=true;
				if(errorlistener!=null){
					errorlistener.onTwitterError(TwitterErrorReason.login);

				}
				return;
			}
			if(html.contains("Invalid user name or password")){
				done=true;
				if(errorlistener!=null){
					errorlistener.onTwitterError(TwitterErrorReason.login);

				}
				return;
			}

			int codeindex = html.indexOf("<code>");
			if(codeindex>-1){
				int endcode = html.indexOf("</code>", codeindex);
				if(endcode>-1){
					String code = StringUtils.substring(html, codeindex+"<code>".length(), endcode);
					//login is OK with the verifier token in code
					//now we need to get the access token and map it to this application
					done=true;
					authphase2(code);
					return;
				}
			}
		}
	}

	/**
	 * 1st part of the auth process
	 */
	void authphase1(){
		Runnable r =new Runnable(){
			public void run(){
				try{
					final String url = toHttps(twitterwebservice.authenticate());
					if(cancel){
						return;
					}
					if(url!=null){
						//authentication is required
						runOnUiThread(new Runnable(){
							public void run(){
								done=false;
								timedout=false;
								webview.loadUrl(url);
							}
						});						
					}else{
						if(errorlistener!=null && !cancel){
							errorlistener.onTwitterError(TwitterErrorReason.undefined);
						}
					}
				}catch(final HandledException e){
						if(errorlistener!=null && !cancel){
							runOnUiThread(new Runnable(){
							public void run(){
								if(e.output!=null){
									errorlistener.onTwitterError((TwitterErrorReason) e.output);
								}else{
									errorlistener.onTwitterError(TwitterErrorReason.undefined);
								}
							}
							});
						}
				}catch(Exception e){
					if(errorlistener!=null && !cancel){
							runOnUiThread(new Runnable(){
								public void run(){
									errorlistener.onTwitterError(TwitterErrorReason.undefined);
								}
							});
					}
				}
			}
		};
		operatingthread = new Thread(r);
		operatingthread.start();
	}

	void authphase2(final String pin){
		Runnable r =new Runnable(){
			public void run(){
				try{
					twitterwebservice.finishAuthentication(pin);
					if(cancel){
						return;
					}
					if(operationlistener!=null && !cancel){
							runOnUiThread(new Runnable(){
								public void run(){
									operationlistener.onTwitterOperationComplete(TwitterOperationStatus.success);
								}
							});
					}
				}catch(final HandledException e){
						if(errorlistener!=null && !cancel){
							runOnUiThread(new Runnable(){
							public void run(){
								if(e.output!=null){
									errorlistener.onTwitterError((TwitterErrorReason) e.output);
								}else{
									errorlistener.onTwitterError(TwitterErrorReason.undefined);
								}
							}
							});
						}
				}catch(Exception e){
					if(errorlistener!=null && !cancel){
							runOnUiThread(new Runnable(){
								public void run(){
									errorlistener.onTwitterError(TwitterErrorReason.undefined);
								}
							});
					}
				}
			}
		};
		operatingthread = new Thread(r);
		operatingthread.start();
	}

	public static interface TwitterErrorListener{
		/**
		 * invoked when a twitter operation fails
		 */
		public void onTwitterError(TwitterErrorReason reason);
	}
	public void setOnTwitterErrorListener(TwitterErrorListener listener){
		this.errorlistener=listener;
	}

	public static interface TwitterOperationListener{
		/**
		 * invoked when a twitter operation completes
		 */
		public void onTwitterOperationComplete(TwitterOperationStatus returnstatus);
	}

	public static enum TwitterOperationStatus{
		success,//operation was a success
		processing,
		canceled
	}
	private TwitterOperationListener operationlistener;
	public void setOnTwitterOperationListener(TwitterOperationListener operationlistener){
		this.operationlistener=operationlistener;
	}
	public void postStatus(final String msg){
		Runnable r =new Runnable(){
			public void run(){
				try{
					twitterwebservice.postStatus(msg);
					if(operationlistener!=null && !cancel){
						runOnUiThread(new Runnable(){
							
							public void run() {
								operationlistener.onTwitterOperationComplete(TwitterOperationStatus.success);
							}
						});
						
					}
				}catch(final HandledException e){
					if(errorlistener!=null && !cancel){
						runOnUiThread(new Runnable(){
							public void run(){
								if(e.output!=null){
									errorlistener.onTwitterError((TwitterErrorReason) e.output);
								}else{
									errorlistener.onTwitterError(TwitterErrorReason.undefined);
								}
							}
						});
					}
				}
			}
		};
		operatingthread = new Thread(r);
		operatingthread.start();
	}

}
