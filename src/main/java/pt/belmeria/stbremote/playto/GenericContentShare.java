/*
 * Prepares and triggers sharing of content to a set-top box. init checks the button's
 * preconditions, obtains the shared STB manager and waits for the local web server to come up.
 * sendToSTB then registers a page action and drives the box with remote key commands. init must
 * succeed before sendToSTB or the server accessors are used, since they read the fields it sets.
 * Any exception other than HandledException is wrapped in one.
 */
package pt.belmeria.stbremote.playto;

import android.util.Log;

import pt.belmeria.stbconnection.control.tasks.RoseButton;
import pt.belmeria.stbconnection.stbinterface.RemoteKeyManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class GenericContentShare extends RoseButton {

	WebServer fileserver;
	
	STBManager stbmanager;
	
	private final static boolean DEBUG=STBRemoteCurrentConfiguration.DEBUG_CONTROLLER; 
	
	public GenericContentShare(){
		super();
	}
	
	/**
	 * Polls the server every 100 ms, up to 20 times (about two seconds), and fails with "timed
	 * out" if it is still not connected. The stop flag aborts with "canceled", both while waiting
	 * and right after the server connects.
	 */
	public void init() throws HandledException{
		try {
			boolean conditionsmet=checkpreconditions();
			if(!conditionsmet){
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "RoseButton(final String application) conditions not met");
				throw new Exception("conditions not met");
			}
			
			stbmanager=STBManager.getinstance();
			if(stbmanager==null){
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "stbmanager null");
				throw new Exception("stbmanager null");
			}
			
			fileserver=WebServer.getInstance(context);
			if(!fileserver.isconnected())
				fileserver.start();
			int count=0;
			int max=20;
			while(true){
				if(fileserver.isconnected()){
					if(stop) throw new Exception("canceled");
					break;
				}
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "waiting for file server");
				Thread.sleep(100);
				count++;
				if(count==max) throw new Exception("timed out");
				if(stop) throw new Exception("canceled");
			}
		} catch (HandledException e) {
			throw e; 
		}catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	
	/**
	 * Adds the "page:" prefix when it is missing (for example "abc" becomes "page:abc"), passes
	 * the action to setAction and sends the resulting URL. It then connects to the box if needed
	 * and sends exit twice and the rose button key twice, with pauses between them.
	 */
	public void sendToSTB(String pageurl) throws HandledException{
		try {
			if(!pageurl.startsWith("page:")) pageurl="page:"+pageurl;
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "action="+pageurl);
			String url=setAction(pageurl);
			send(url);
			vibrate();
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "guid="+getGUID()+" url="+url);
			if(!stbmanager.isconnected()) 
				stbmanager.connect();
			
			stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.exit); 
			Thread.sleep(500);
			stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.exit);
			Thread.sleep(500);
			stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
			Thread.sleep(300);
			stbmanager.sendcommand(RemoteKeyManager.RemoteCommand.rosebutton);
				
		} catch (HandledException e) {
			throw e; 
		}catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)e.printStackTrace();
			throw new HandledException(e); 
		}
	}
	
	public WebServer getFileServer(){
		return fileserver;
	}
	
	public STBManager getSTBManager(){
		return stbmanager;
	}
	
	/**
	 * These delegate to the server that init stores, and throw NullPointerException if init has
	 * not run.
	 */
	public String getServerAddress() throws HandledException{
		return fileserver.getServerAddress();
	}
	
	public int getServerPort(){
		return fileserver.getServerPort();
	}

}
