package pt.belmeria.stbremote;

import pt.belmeria.stbconnection.STBConnectionApplication;
import pt.belmeria.stbconnection.control.config.STBConnectionURLManager;
import pt.belmeria.stbremote.control.STBRemoteURLManager;

/**
 * Base application of the remote: asks the subclass for one URL manager and publishes it both as the
 * remote's manager (STBRemoteURLManager) and as the connection layer's (STBConnectionURLManager).
 */
public abstract class STBRemoteApplication extends STBConnectionApplication {

	STBRemoteURLManager urlmanager;

	@Override
	public void onCreate() {
		urlmanager = getSTBRemoteURLManager();
		STBRemoteURLManager.putInstance(urlmanager);
		super.onCreate();
	}

	public abstract STBRemoteURLManager getSTBRemoteURLManager();

	@Override
	public STBConnectionURLManager getSTBConnectionURLManager() {
		return urlmanager;
	}
}
