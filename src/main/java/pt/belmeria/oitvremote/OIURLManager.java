/*
 * Answers each address or value query of the base URL manager by looking up one string resource
 * through the stored context with the inherited retrieve helper. This keeps the endpoints and keys
 * in resources rather than in code. Every getter is independent and keeps no state beyond the
 * context, so calls can come in any order.
 */
package pt.belmeria.oitvremote;

import android.content.Context;

import pt.belmeria.stbremote.control.STBRemoteURLManager;

public class OIURLManager extends STBRemoteURLManager {
	/**
	 * Needed by every getter to resolve its resource, so it must be set before any lookup; the
	 * constructor is the only place that assigns it.
	 */
	Context context;
	public OIURLManager(Context context) {
		this.context = context;
	}
	@Override
	public String getServiceName() {
		return retrieve(context,R.string.servicename);
	}

	@Override
	public String getRoseButton() {
		return retrieve(context,R.string.rosebuttondefaulturl);
	}

	@Override
	public String getCallLetter() {
		return retrieve(context,R.string.Call_letters_service_new);	}

	@Override
	public String getWhatsOnTVIcons() {
		return retrieve(context,R.string.whatsontvfacebookicons);
	}

	@Override
	public String getWhatsOnTV() {
		return retrieve(context,R.string.whatsontv);
	}

	@Override
	public String getInteractiveCategories() {
		return retrieve(context,R.string.meointeractivelinkGetCategorys);
	}

	@Override
	public String getInteractiveApps() {
		return retrieve(context,R.string.meointeractivelinkGetApplicationList);
	}

	@Override
	public String getRoseButtonSecret() {
		return retrieve(context,R.string.rosebuttonsecret);
	}

	@Override
	public String getPlayTo() {
		return retrieve(context,R.string.meoremoteplayto);
	}

	@Override
	public String getRMS() {
		return retrieve(context,R.string.rms_host_uri);
	}

	@Override
	public String getRMSSecure() {
		return retrieve(context,R.string.rms_host_uri_secure);
	}

	@Override
	public String getCloudMessaging() {
		return retrieve(context,R.string.cloudmessaging);
	}

	@Override
	public String getFacebookIcons() {
		return retrieve(context,R.string.facebookicons);
	}

	@Override
	public String getFacebookDefault() {
		return retrieve(context,R.string.facebookiconsdefault);
	}

	@Override
	public String getInteractiveIcons() {
		return retrieve(context,R.string.meointeractiveicones);
	}

	/**
	 * Unlike the other getters, this one reads no resource and always returns null, so callers get
	 * no address for this query and must handle null.
	 */
	@Override
	public String getMEONetworkValidation() {
		return null;
	}

}
