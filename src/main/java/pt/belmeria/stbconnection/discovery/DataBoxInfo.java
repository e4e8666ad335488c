/*
 * Holds what is known about one set-top box on a gateway's network: addresses, name, identifier,
 * in-use and manual flags, and the sharing permission with the time it was last checked. It moves
 * between Android components as a Parcelable and sorts by the last number of its IP address. The
 * box type is kept twice, as a raw string and as a BoxType enum. The string-taking constructor and
 * setboxType derive the enum from the string, while the enum-taking forms leave the string
 * untouched.
 */
package pt.belmeria.stbconnection.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;

public class DataBoxInfo implements Parcelable, Comparable {

	private String gatewayMac = null;
	private String boxIP = null;
	private String boxMac = null;
	private String boxName = null;
	private String boxType = null;
	private String boxGuid = null;
	private int inUse = 0;
	private BoxType boxtype = BoxType.unknown;

	boolean manual = false;

	/**
	 * Starts at the configured default, while sharingallowedlastcheck starts at 0 until it is set.
	 */
	boolean sharingallowed = STBConnectionCurrentConfiguration.DEFAULT_SHARING;
	long sharingallowedlastcheck;

	public DataBoxInfo() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
	 * other shifts every later value.
	 */
	public DataBoxInfo(Parcel in) {
		gatewayMac = in.readString();
		boxIP = in.readString();
		boxMac = in.readString();
		boxName = in.readString();
		boxType = in.readString();
		boxGuid = in.readString();
		inUse = in.readInt();
		boxtype = (BoxType) in.readSerializable();
		// manual and sharingallowed are written with writeSerializable as boxed Booleans, so they
		// are read back the same way and unboxed.
		manual = (boolean) (Boolean) in.readSerializable();
		sharingallowed = (boolean) (Boolean) in.readSerializable();
		sharingallowedlastcheck = Long.valueOf(in.readLong());
	}

	public DataBoxInfo(
			String GatewayMac, 
			String BoxIP, 
			String BoxMac, 
			String BoxName, 
			String BoxTypeName, 
			String BoxGuid, 
			int inuse,
			boolean manual
			) {
		gatewayMac = GatewayMac;
		boxIP = BoxIP;
		boxMac = BoxMac;
		boxName = BoxName;
		boxType = BoxTypeName;
		boxGuid = BoxGuid;
		inUse = inuse;
		this.manual = manual;		
			// "display" is checked before "dvr", so "dvr-display" becomes display. A non-null name
			// containing neither word keeps the field's initial unknown.
			if(BoxTypeName!=null) {
				if(BoxTypeName.contains("display")) boxtype = BoxType.display;
				else if(BoxTypeName.contains("dvr")) boxtype = BoxType.dvr;
		}
		else {
				boxtype = BoxType.unknown;
		}
	}

	/**
	 * Takes the enum directly and leaves the string boxType null, so getboxType() and toString()
	 * show null for boxes built this way.
	 */
	public DataBoxInfo(
			String GatewayMac, 
			String BoxIP, 
			String BoxMac, 
			String BoxName,
			BoxType BoxType, 
			String BoxGuid, 
			int inuse,
			boolean manual
			) {
		gatewayMac = GatewayMac;
		boxIP = BoxIP;
		boxMac = BoxMac;
		boxName = BoxName;
		boxtype = BoxType;
		boxGuid = BoxGuid;
		inUse = inuse;
		this.manual = manual;
	}

	public int getInUse() {
		return inUse;
	}

	public void setInUse(int use) {
		inUse = use;
	}

	public String getGatewayMac() {
		return gatewayMac;
	}

	public String getboxGuid() {
		// The literal text "null" is treated as no GUID, so callers comparing GUIDs get a real
		// null instead.
		if(boxGuid!=null && boxGuid.equals("null")) return null;
		return boxGuid;
	}

	public String getboxIP() {
		return boxIP;
	}

	public String getboxMac() {
		return boxMac;
	}

	public String getboxName() {
		return boxName;
	}

	public String getboxType() {
		return boxType;
	}

	public BoxType getBoxType() {
		return boxtype;
	}

	public boolean getmanual() {
		return manual;
	}

	public void setboxGuid(String guid) {
		boxGuid = guid;
	}

	public void setboxType(String type) {
		boxType = type;
		// Unlike the constructor, a non-null type containing neither word leaves the previous enum
		// value in place instead of resetting it to unknown.
		if(type!=null) {
			if(type.contains("display")) boxtype = BoxType.display;
			else if(type.contains("dvr")) boxtype = BoxType.dvr;
		}
		else {
			boxtype = BoxType.unknown;
		}
	}

	public void setBoxType(BoxType type) {
		boxtype = type;
	}
	
	public void setboxName(String name) {
		boxName = name;
	}

	public void setmanual(boolean man) {
		manual = man;
	}

	public void setboxMac(String name) {
		boxMac = name;
	}

	public void setboxIP(String name) {
		boxIP = name;
	}

	public void setgatewayMac(String name) {
		gatewayMac = name;
	}

	/**
	 * Required by Parcelable. createFromParcel goes through the Parcel constructor, so both must
	 * agree on field order.
	 */
	public static final Creator<DataBoxInfo> CREATOR
	= new Creator<DataBoxInfo>() {
		public DataBoxInfo createFromParcel(Parcel in) {
			return new DataBoxInfo(in);
		}

		public DataBoxInfo[] newArray(int size) {
			return new DataBoxInfo[size];
		}
	};


	public String toString() {
		return "Gateway :" + gatewayMac
				+ " BoxName :" + boxName
				+ " BoxIP :" + boxIP
				+ " BoxMac :" + boxMac
				+ " BoxType :" + boxType
				+ " BoxGuid :" + boxGuid;
	}

	public void setSharingAllowed(boolean sharingAllowed) {
		this.sharingallowed = sharingAllowed;
	}

	public boolean getSharingAllowed() {
		return this.sharingallowed;
	}
	 
	public long getSharingAllowedLastChecked() {
		return this.sharingallowedlastcheck;
	}

	public void setSharingAllowedLastChecked(long sharingAllowedLastChecked) {
		this.sharingallowedlastcheck = sharingAllowedLastChecked;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is ignored. Fields go out in the fixed order the Parcel constructor
	 * reads, ending with the long check time.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gatewayMac);
		dest.writeString(boxIP);
		dest.writeString(boxMac);
		dest.writeString(boxName);
		dest.writeString(boxType);
		dest.writeString(boxGuid);
		dest.writeInt(inUse);
		dest.writeSerializable(boxtype);
		dest.writeSerializable(manual);
		dest.writeSerializable(sharingallowed);
		dest.writeLong(sharingallowedlastcheck);
	}

	public enum BoxType {
		unknown,
		dvr,
		display
	}

	@Override
	public int compareTo(Object another) {
		int ret = 0;
		if(another instanceof DataBoxInfo) {
			DataBoxInfo anotherinfo = (DataBoxInfo)another;
			String[] splitip0 = getboxIP().split("\\.");
			int host0 = Integer.parseInt(splitip0[splitip0.length-1]);
			String[] splitip1 = anotherinfo.getboxIP().split("\\.");
			int host1 = Integer.parseInt(splitip1[splitip1.length-1]);
			if(host0 > host1) ret = 1;
			else if(host0 < host1) ret = -1;
		}
		return ret;
	}

}
