package pt.belmeria.oitvremote.social;

import android.content.Context;

import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.social.MessageLocalization;
import pt.belmeria.stbremote.social.SocialPost;

/**
 * This operator's texts for a social post, installed by OITVRemoteApplication in place of
 * SocialPost's built-in ones. The service name takes "na" ("Estou a ver na ..."), every post gets
 * a link, and a channel's picture is the channel logo from the icon folder of the posts.
 */
public class OIMessageLocalization extends MessageLocalization {

	/**
	 * Fills message, title, url, remoteimage and description of a channel, recording (dvr) or
	 * on-demand (vod) post. Message, title and url are always set; remoteimage and description
	 * keep a value the caller already gave. For example a channel post for "News", playing now on
	 * channel "One", gets the message "Estou a ver na S - News - no canal One." and the title
	 * "News - One", where S is the service name.
	 */
	@Override
	public void setDefaults(Context context, SocialPost post) {
		STBRemoteURLManager urls = STBRemoteURLManager.getInstance();
		String servicename = urls.getServiceName();

		// A channel post takes its title from the programme guide.
		if (post.type == SocialPost.Type.channel && post.epgitem != null && post.epgitem.name != null) {
			post.title = post.epgitem.name;
		}
		String subject = post.title != null ? " - " + post.title : "";
		String onchannel = post.channel != null && post.channel.name != null ? " - no canal " + post.channel.name : "";

		if (post.type == SocialPost.Type.channel) {
			if (isplaying(post)) {
				post.message = "Estou a ver na " + servicename + subject + onchannel + ".";
			}
			else {
				post.message = "Vou ver na " + servicename + subject + onchannel + ".";
			}
		}
		else if (post.type == SocialPost.Type.dvr) {
			post.message = "Estou a ver uma grava\u00e7\u00e3o na " + servicename + subject + onchannel + ".";
		}
		else {
			post.message = "Estou a ver um v\u00eddeo on demand na " + servicename + subject + ".";
		}

		// The title names what is watched, then the channel and its number when they are known.
		if (post.type != SocialPost.Type.vod) {
			String title = post.title;
			if (post.channel != null && post.channel.name != null) {
				title = title != null ? title + " - " + post.channel.name : post.channel.name;
			}
			if (post.channelnumber != null) {
				title = title != null ? title + " - Canal " + post.channelnumber : "Canal " + post.channelnumber;
			}
			post.title = title;
		}
		if (post.title == null) {
			post.title = servicename;
		}

		// The link is the channel's page in the icon folder, or the default page without a channel.
		if (post.channel != null && post.channel.acronym != null) {
			post.url = urls.getFacebookIcons() + post.channel.acronym;
			if (post.remoteimage == null) {
				post.remoteimage = (urls.getWhatsOnTVIcons() + post.channel.acronym + ".png").replace(" ", "%20");
			}
		}
		else {
			post.url = urls.getFacebookDefault();
		}

		if (post.description == null) {
			if (post.epgitem != null && post.epgitem.description != null) {
				post.description = post.epgitem.description;
			}
			else {
				post.description = post.message;
			}
		}
	}

	/**
	 * A guide entry whose times cannot be read counts as not playing.
	 */
	static boolean isplaying(SocialPost post) {
		if (post.epgitem == null) {
			return false;
		}
		try {
			return EPGUtil.isplaying(post.epgitem);
		}
		catch (RuntimeException e) {
			return false;
		}
	}
}
