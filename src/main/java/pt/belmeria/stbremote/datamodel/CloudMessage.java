package pt.belmeria.stbremote.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message from the operator shown once to the user: title, text, an optional link and when it
 * was sent (epoch milliseconds).
 */
public class CloudMessage implements Parcelable {
	public String title;
	public String description;
	public String uri;
	public long when;

	public CloudMessage() {

	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them.
	 */
	public CloudMessage(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		when = in.readLong();
	}

	public static final Parcelable.Creator<CloudMessage> CREATOR = new Creator<CloudMessage>() {
		public CloudMessage createFromParcel(Parcel in) {
			return new CloudMessage(in);
		}

		public CloudMessage[] newArray(int size) {
			return new CloudMessage[size];
		}
	};

	public int describeContents() {

		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeLong(when);
	}

}
