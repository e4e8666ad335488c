/*
 * Handles a share sent to the set-top box on a task that the constructor builds and hands to the
 * inherited settask. The task first checks issharingallowed and then asks MediaProcessor for the
 * shared media. One valid item goes through preparesingleitem and several go through
 * preparemeofotos; both build a play-to URL whose xmlUrl parameter comes from
 * LinkTranslator.putMEOFotosXML and pass it to sendToSTB. The outcome is reported as an
 * OperationResult in a bundle, or as an error message unless stop is set.
 */
package pt.belmeria.stbremote.playto;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.BoxSession;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.discovery.NewSTBProcessor;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.control.STBRemoteURLManager;

public class ShareExternalMediaToSTB extends GenericContentShare {
	/**
	 * Assigned inside the task, so stop() can find it still null.
	 */
	MediaProcessor processor;
	NewSTBProcessor stbprocessor;
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	public enum OperationResult {notsupported,notvalid,success,notallowed}
	public ShareExternalMediaToSTB(final Intent intent) {
		super();
	    Runnable r = new Runnable() {
	        @Override
	        public void run() {
	       try {
	    	   init();
	    	   // Stays notsupported when getMedia returns null, since processmultiple never
	    	   // returns an empty list.
	    	   ShareExternalMediaToSTB.OperationResult operationresult = ShareExternalMediaToSTB.OperationResult.notsupported;
	    	   if(issharingallowed()) {
	        	processor = new MediaProcessor(context);
	        	ArrayList<MediaProcessor.Media> medias = processor.getMedia(intent);
		 	    if(medias!=null && medias.size()==1) {
		 	    	MediaProcessor.Media media = medias.get(0);
		 		   // Only a single item is checked for validity here, because processmultiple has
		 		   // already dropped invalid entries.
		 		   if(media.isvalid) {
		 			   preparesingleitem(media);
		 			   operationresult = ShareExternalMediaToSTB.OperationResult.success;
		 		   } else {
		 			  operationresult = ShareExternalMediaToSTB.OperationResult.notvalid; 
		 		   }
		 	    } else {
		 	    	// Several items are always sent as one slideshow, whatever their types.
		 	    	if(medias!=null && medias.size()>1) {
		 	    		preparemeofotos(medias);	  
		 	    		operationresult = ShareExternalMediaToSTB.OperationResult.success;
		 	    	}
		 	    }
	    	   }  else {
	    		   operationresult=OperationResult.notallowed;
	    	   }
	    	   
	    	    Bundle b = new Bundle();
	    	    // The result is stored under the inherited action key.
	    	    b.putSerializable(action,operationresult);
	    	    SendIntent(b,true);
	    	    
		       } catch(HandledException e) {
		    	   // Errors are not reported once stop has been set.
		    	   if(!stop)SendIntentError(e.getMessage());
		       } catch(Exception e) {
		  	    	if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
		    	   if(!stop)SendIntentError(e.getMessage());
		       }
	        }
	     };
	    
	    settask(r);
	}

	/**
	 * With no current box, the method returns DEFAULT_SHARING. Otherwise it reads the stored
	 * last-check time in milliseconds; when that time is zero, it falls back to the saved session
	 * for the gateway MAC. A fetched box info that is null also falls back to DEFAULT_SHARING.
	 */
	protected boolean issharingallowed() throws HandledException {
		try {
		if(STBConnectionCurrentConfiguration.getCurrentSTB()!=null) {
			//check last update
			DataBoxInfo dbi = STBConnectionCurrentConfiguration.getCurrentSTB();
			double lastupdate = dbi.getSharingAllowedLastChecked();
			if(lastupdate==0) {
				// something's wrong 
				if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "something wrong, fetching");
				BoxSession bsession = new BoxSession(context);
				DataBoxInfo dbitemp =  bsession.getBoxLastSession(dbi.getGatewayMac());
				if(dbitemp!=null) {
					lastupdate = dbitemp.getSharingAllowedLastChecked();
					if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "something wrong, fetched "+lastupdate);
				}
			}
			// If lastupdate is still zero, diffHours is the whole epoch time in hours, far above
			// 12, so a fresh check is forced.
			double now = Calendar.getInstance().getTimeInMillis();
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "lastupdate="+ lastupdate +" now="+now);
			
			// Divides by 3,600,000 ms per hour. For example, a gap of 46,800,000 ms gives 13.0,
			// which is over 12 and triggers a new query.
			double diffHours = (now - lastupdate) / (1000 * 60 * 60);
			if(STBRemoteCurrentConfiguration.DEBUG_CONTROLLER) Log.e(STBRemoteCurrentConfiguration.TAG, "diffHours="+diffHours);
			if(diffHours>12.0) {
				// do a check
				if(STBRemoteCurrentConfiguration.DEBUG_CONTROLLER) 
					Log.e(STBRemoteCurrentConfiguration.TAG, "SHARING_ALLOWED_VERIFICATION_PERIOD expired");
				String ip = STBManager.getinstance().getcurrentip();
				if(STBRemoteCurrentConfiguration.DEBUG_CONTROLLER) Log.e(STBRemoteCurrentConfiguration.TAG, "checking for authorization");
				
				stbprocessor = new NewSTBProcessor(context,ip);
				// Queries the box at the current IP. A null result skips the return and falls back
				// to DEFAULT_SHARING.
				DataBoxInfo temp = stbprocessor.process(false);
				if(temp!=null) {
					// everything is in order, update
					DataBoxInfo stbinuse = STBConnectionCurrentConfiguration.getCurrentSTB();
					// The fresh info replaces the stored current box only when the GUIDs match,
					// but its sharing flag is returned either way.
					if(stbinuse!=null && stbinuse.getboxGuid().equals(temp.getboxGuid())) {
						temp.setInUse(1); // restore inUse
						STBConnectionCurrentConfiguration.setCurrentSTB(temp);
					}
					if(STBRemoteCurrentConfiguration.DEBUG_CONTROLLER) Log.e(STBRemoteCurrentConfiguration.TAG, "authorization="+temp.getSharingAllowed());
					return temp.getSharingAllowed();
				}
			} else {
				DataBoxInfo stbinuse = STBConnectionCurrentConfiguration.getCurrentSTB();
				if(stbinuse!=null) {
					return stbinuse.getSharingAllowed();
				}
			}
		} else {
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "CurrentConfiguration.getCurrentSTB()==null");
		}
		return STBRemoteCurrentConfiguration.DEFAULT_SHARING;
		} catch(HandledException e) {
			throw e;
		} catch(Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}

	void preparesingleitem(MediaProcessor.Media media) throws HandledException {
		try {
		// Builds getPlayTo() + "&operationType=" + picture or video + "&xmlUrl=" + the XML URL +
		// the device suffix. For audio or stream media, operationType is left empty.
		String meofotosurl = STBRemoteURLManager.getInstance_2().getPlayTo()+"&operationType=";
		if(media.type==MediaProcessor.Media.Type.image) {
			// picture
			meofotosurl+="picture";
		} else if(media.type==MediaProcessor.Media.Type.video) {
			// videoplayer
			meofotosurl+="video";
		}
		meofotosurl+="&xmlUrl="; // xml url gets appended to this part
		meofotosurl += LinkTranslator.putMEOFotosXML(getServerAddress(),getServerPort(),media);
		meofotosurl += "&deviceId=$(dev)&launchorig=MeoRemote.Android";
		
		sendToSTB(meofotosurl);
		} catch(HandledException e){
			throw e;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}
	/**
	 * Uses the same URL layout as preparesingleitem, with operationType fixed to slideshow and the
	 * XML built from the whole list.
	 */
	void preparemeofotos(ArrayList<MediaProcessor.Media> medias) throws HandledException {
		String meofotosurl = STBRemoteURLManager.getInstance_2().getPlayTo()+"&operationType=";
		meofotosurl+="slideshow";
		meofotosurl+="&xmlUrl="; // xml url gets appended to this part
		String xmlurl=null;
		try {
			xmlurl = LinkTranslator.putMEOFotosXML(getServerAddress(),getServerPort(),medias);
			if(DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "xmlurl="+xmlurl);
			meofotosurl+=xmlurl;
			meofotosurl += "&deviceId=$(dev)&launchorig=MeoRemote.Android";
			
			sendToSTB(meofotosurl);
		}  catch(HandledException e){
			throw e;
		} catch (Exception e) {
			if(STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) e.printStackTrace();
			throw new HandledException(e);
		}
	}

	@Override
	public void stop() {
		// Calls the base stop first, then cancels whichever processors the task has created so
		// far; either may still be null.
		super.stop();
		if(processor!=null) {
			processor.stop();
		}
		if(stbprocessor!=null) stbprocessor.stop();
	}
}
