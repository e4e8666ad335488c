package pt.belmeria.stbremote.control;

import android.content.Context;

import pt.belmeria.stbconnection.control.config.STBConnectionURLManager;

/**
 * Holds one process-wide instance set through putInstance. Until putInstance runs, getInstance and
 * getInstance_2 return null. Subclasses supply every service address and name, while retrieve
 * resolves a string resource id through the given Context.
 */
public abstract class STBRemoteURLManager extends STBConnectionURLManager {
	
	static STBRemoteURLManager singleton = null;
	
	public static STBRemoteURLManager getInstance(){
		return getInstance_2();
	}
	
	public static STBRemoteURLManager getInstance_2() {
		
		return singleton;
	}
	
	public static void putInstance(STBRemoteURLManager instance) {
		singleton = instance;
	}
	
	
	
	
	public abstract String getRMS();
	public abstract String getRMSSecure();
	
	@Override
	protected String retrieve(Context context,int stringid) {
		return context.getString(stringid);
	}
	
	@Override
	public abstract String getRoseButton();
	
	@Override
	public abstract String getRoseButtonSecret();
	
	
	
	

	public abstract String getCallLetter();
	public abstract String getWhatsOnTV();
	
	public abstract String getPlayTo();
	
	public abstract String getWhatsOnTVIcons();
	
	
	public abstract String getInteractiveApps();
	public abstract String getInteractiveCategories();
	public abstract String getInteractiveIcons();
	
	
	public abstract String getCloudMessaging();

	public abstract String getServiceName();

	
	
	public abstract String getFacebookIcons();
	public abstract String getFacebookDefault();
	
}
