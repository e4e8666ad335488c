package pt.belmeria.stbremote.social;

import android.content.Context;

// helper class to set custom default message for each language
public abstract class MessageLocalization {

	/**
	 * When set, SocialPost.setDefaults hands all of its text-building to this instance. A null
	 * instance restores the built-in texts.
	 */
	static MessageLocalization singleton;

	public static void setLocalization(MessageLocalization singleton) {
		MessageLocalization.singleton = singleton;
	}

	public static MessageLocalization getInstance() {
		return singleton;
	}

	public abstract void setDefaults(Context context, SocialPost post);
}
