/*
 * Adapts the shared remote-control application base for this build. It installs its own message
 * localization at startup and supplies the control service class, a log tag and a URL manager
 * backed by string resources.
 */
package pt.belmeria.oitvremote;

import pt.belmeria.oitvremote.control.OiTVRemoteControl;
import pt.belmeria.oitvremote.social.OIMessageLocalization;
import pt.belmeria.stbremote.STBRemoteApplication;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.social.MessageLocalization;

public class OITVRemoteApplication extends STBRemoteApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	    // Installed only after the base onCreate has run.
	    MessageLocalization.setLocalization(new OIMessageLocalization());
	}
	
	@Override
	public Class<?> getService() {
		return OiTVRemoteControl.class;
	}
	
	@Override
	public String getTAG() {
		return "oiremote";
	}

	@Override
	public STBRemoteURLManager getSTBRemoteURLManager() {
		return new OIURLManager(this);
	}
}
