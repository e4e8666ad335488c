/*
 * Holds one social share (message, title, description, link, images, channel and guide entry) and
 * fills in default text for it. Callers set the type and the source fields, then call setDefaults.
 * setDefaults either hands the post to a registered MessageLocalization, or builds the text itself
 * from the type, the channel and the guide item. Parcelable support lets the finished post travel
 * inside a Bundle. The field order in writeToParcel and in the Parcel constructor must stay
 * identical.
 */
package pt.belmeria.stbremote.social;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.icons.IconManager;
import pt.belmeria.stbremote.rms.RMSEPGItem;

public class SocialPost implements Parcelable{
	
	//channel, dvr or vod
	public enum Type {
		vod, 
		channel,
		dvr
	}
	
	public String message;
	public Channel channel;
	public RMSEPGItem epgitem;

	public String url;
	public String description;
	public String title;	

	public String remoteimage;
	public String localimage; 
	public String channelnumber;

	public Type type = Type.channel;
	
	public SocialPost()
	{
	}

	public void setDefaults(Context context)
	{
		// A registered localization takes over completely, so none of the built-in Portuguese
		// defaults below are applied.
		if (MessageLocalization.getInstance()!=null) {
			MessageLocalization.getInstance().setDefaults(context, this);
		} else {
			String servicename = STBRemoteURLManager.getInstance().getServiceName();

			// For a channel post, a playing guide item gives the present-tense wording and any
			// other case the future wording. The epgitem name replaces any title set earlier.
			if (type==Type.channel) {
				boolean isplaying = false;
				if (epgitem != null) {
					isplaying = EPGUtil.isplaying(epgitem);
					title = epgitem.name;
				}

				if (isplaying)
					message = "Estou a ver no " + servicename;
				else
					message = "Vou ver no " + servicename;
				if (title != null)
					message += " - " + title;

				if (channel != null) {
					message += " - no canal " + channel.name;
				}
				message += ".";

				if (title == null && epgitem!=null)
					title = epgitem.name;

				// The title grows in steps. For example, guide name News, channel name X and
				// number 5 give "News - X - Canal 5". With no guide name, it starts from the
				// channel name alone.
				if (channel!=null)
					title = (title == null ? "" : title + " - ") + channel.name;
				
				if (channelnumber!=null)
					title = (title == null ? "" : title + " - ") + "Canal " + channelnumber;

				// The icon URL is set only when a local channel icon exists and no image was
				// supplied. A HandledException from the icon lookup leaves remoteimage null.
				if (channel!=null&&remoteimage==null) {
					try {
						if (IconManager.RetrieveChannelIcon(context, channel.acronym)!=null)
							remoteimage = IconManager.GetIconURLSocialNetworks(context, channel); 
					} catch (HandledException e) {
					}
				}

				String facebookicons = STBRemoteURLManager.getInstance().getFacebookIcons();

				// The link is the icons base URL plus the channel acronym, or the configured
				// default link when there is no channel.
				if (channel!=null)
					url = facebookicons + channel.acronym;
				else
					url = STBRemoteURLManager.getInstance().getFacebookDefault();

				// A description the caller supplied is kept. Otherwise the guide text is used, and
				// failing that the message built above.
				if (description==null) {
					if (epgitem!=null)
						description = epgitem.description;
					else
						description = message;
				}
			} else if (type == Type.dvr) {
				// The dvr and vod branches only build the message from the caller's title. A null
				// title appears as the text null through string concatenation.
				message = "Estou a ver no " + servicename + " - "+ title + ".";
			} else if (type == Type.vod) {
				message = "Estou a ver no " + servicename + " - "+ title;
			}
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Any change to one method
	 * must be mirrored in the other, or the fields shift.
	 */
	public SocialPost(Parcel in) {
		message = in.readString();
		channel = in.readParcelable(Channel.class.getClassLoader());
		url = in.readString();
		description = in.readString();
		remoteimage = in.readString();
		title = in.readString();
		epgitem = in.readParcelable(getClass().getClassLoader());
		channelnumber = in.readString();
		// The enum was written with writeSerializable, so it comes back as a Serializable and must
		// be cast.
		type = (Type)in.readSerializable();
		localimage = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
		dest.writeParcelable(channel, 0);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(remoteimage);
		dest.writeString(title);
		dest.writeParcelable(epgitem, 0);
		dest.writeString(channelnumber);
		dest.writeSerializable(type);
		dest.writeString(localimage);
	}

	public static final Parcelable.Creator<SocialPost> CREATOR = new Parcelable.Creator<SocialPost>() {
		public SocialPost createFromParcel(Parcel in) {
			return new SocialPost(in);
		}

		public SocialPost[] newArray(int size) {
			return new SocialPost[size];
		}
	};
	
}
