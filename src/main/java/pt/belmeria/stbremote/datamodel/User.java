/*
 * Holds a user account's credentials and flags, and converts it field by field to and from a
 * Parcel and to and from a UserDatabase.DBEntry row.
 */
package pt.belmeria.stbremote.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import pt.belmeria.stbremote.database.UserDatabase;

public class User implements Parcelable{
	public String username;
	public String password;
	public String accountname;
	public boolean isdefault;
	public String accountid;
	

	/**
	 * Builds a new User with each field copied, so changing a field on the copy leaves this object
	 * unchanged. The strings are shared, which Java's immutable strings allow.
	 */
	public User clone() {
		User u = new User();
		u.username = username;
		u.password = password;
		u.accountname = accountname;
		u.isdefault = isdefault;
		u.accountid= accountid;
		return u;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(accountname);
		dest.writeSerializable(isdefault);
		dest.writeString(accountid);
	}

	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {

	}

	/**
	 * Must read in the same order writeToParcel writes: username, password, accountname, isdefault
	 * as a serialized Boolean, then accountid.
	 */
	public User(Parcel in) {
		username = in.readString();
		password = in.readString();
		accountname = in.readString();
		isdefault = (Boolean) in.readSerializable();
		accountid = in.readString();
	}
	
	public static User toModel(UserDatabase.DBEntry entry) {
		User u = new User();
		u.isdefault = entry.isdefault;
		u.password = entry.password;
		u.username = entry.username;
		u.accountname = entry.accountname;
		u.accountid = entry.accountid;
		return u;
	}

	/**
	 * Inverse of toModel, so the two methods must be kept in step field for field.
	 */
	public static UserDatabase.DBEntry toDatabase(User u) {
		UserDatabase.DBEntry entry = new UserDatabase.DBEntry();
		entry.isdefault = u.isdefault;
		entry.password = u.password;
		entry.username = u.username;
		entry.accountname = u.accountname;
		entry.accountid = u.accountid;
		return entry;
	}
	
}
