/*
 * Holds one TV channel's data, lets it travel between Android components as a Parcelable, and
 * sorts channels by their order field.
 */
package pt.belmeria.stbremote.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable, Comparable{
	public String name;
	public String channelid;
	public String acronym;
	public String iconurl;
	public boolean isfavorite=false;
	public String category;
	public String description;
	public int order;
	
	@Override
	public String toString()
	{
		return name;
	}
	
	public Channel() {
		
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so changing one method
	 * without the other misreads every field after the change. isfavorite travels as a serialized
	 * Boolean, so it is unboxed here.
	 */
	public Channel(Parcel in) {
		name = in.readString();
		channelid = in.readString();
		acronym = in.readString();
		isfavorite = (Boolean) in.readSerializable();
		iconurl = in.readString();
		category = in.readString();
		description = in.readString();
		order=in.readInt();
	}

	public static final Parcelable.Creator<Channel> CREATOR = new Creator<Channel>() {
		public Channel createFromParcel(Parcel in) {
			return new Channel(in);
		}

		public Channel[] newArray(int size) {
			return new Channel[size];
		}
	};

	public int describeContents() {

		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(channelid);
		dest.writeString(acronym);
		dest.writeSerializable(isfavorite);
		dest.writeString(iconurl);
		dest.writeString(category);
		dest.writeString(description);
		dest.writeInt(order);
	}

	/**
	 * Sorts ascending by order, e.g. orders 3 and 7 give -1. Any argument that is not a Channel
	 * compares as equal (0).
	 */
	public int compareTo(Object another) {
		int ret=0;
		if (another instanceof Channel) {
			Channel f = (Channel) another;
			if (order > f.order)
				ret = 1;
			else if (order < f.order)
				ret = -1;
			else
				ret = 0;
		}
		return ret;
	}

}
