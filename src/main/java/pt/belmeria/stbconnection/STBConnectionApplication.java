/*
 * Base application that, when the process starts, pushes the subclass-supplied log tag, service
 * class and URL manager into the shared static configuration used by the connection classes.
 */
package pt.belmeria.stbconnection;

import android.app.Application;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.control.config.STBConnectionURLManager;

public abstract class STBConnectionApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		STBConnectionCurrentConfiguration.setTag(getTAG());
		STBConnectionCurrentConfiguration.setService(getService());
		STBConnectionURLManager.putInstance(getSTBConnectionURLManager());
	}
	
	public abstract String getTAG();
	
	public abstract Class<?> getService();
	
	public abstract STBConnectionURLManager getSTBConnectionURLManager();
		
}
