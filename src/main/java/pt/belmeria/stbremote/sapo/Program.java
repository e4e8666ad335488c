/*
 * Holds one program's guide data in public fields, can be written to and rebuilt from an Android
 * Parcel, and sorts by start time through compareTo. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order, because a Parcel stores values by position, not by
 * name. The two Dates and the starttimes list travel as Serializable values, so null values also
 * round-trip.
 */
package pt.belmeria.stbremote.sapo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class Program implements Parcelable , Comparable{

	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	

	public String description;
	public String shortdescription;
	public long duration;
	public String programid;
	public Date starttime;
	public Date endtime;
	public String title;
	public String callleter;
	public ArrayList <Date> starttimes;



	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(description);
		parcel.writeString(shortdescription);
		parcel.writeLong(duration);
		parcel.writeString(programid);
		parcel.writeSerializable(starttime);
		parcel.writeSerializable(endtime);
		parcel.writeString(title);
		parcel.writeString(callleter);
		parcel.writeSerializable(starttimes);
	}

	/**
	 * Parcelable requires this static CREATOR field; it rebuilds instances through the Parcel
	 * constructor and allocates typed arrays.
	 */
	public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
		public Program createFromParcel(Parcel in) {
			return new Program(in);
		}

		public Program[] newArray(int size) {
			return new Program[size];
		}
	};


	public Program() {}

	public Program(Parcel in) {
		description = in.readString();
		shortdescription = in.readString();
		duration = in.readLong();
		programid = in.readString();
		starttime = (Date) in.readSerializable();
		endtime = (Date) in.readSerializable();
		title = in.readString();
		callleter = in.readString();
		starttimes = (ArrayList<Date>) in.readSerializable();
	}

	
	/**
	 * Orders by starttime, falling back to the first entry of starttimes. It returns 0 when this
	 * object has neither, when the other has neither, when both times are equal, or when another
	 * is not a Program (logged only if DEBUG). For example, a program at 20:00 compared with one
	 * at 21:00 gives -1, and the reverse gives 1.
	 */
	public int compareTo(Object another) {
		
		int result = 0;
		
		if (another instanceof Program) {
			Program f = (Program) another;
			
			Date c1 = null;
			Date c2 = null;
			
			if (this.starttime != null) {
				c1 = this.starttime;
			} else if (this.starttimes != null) {
				c1 = this.starttimes.get(0);
			}
			
			if (c1 != null) {
				if (f.starttime != null) {
					c2 = f.starttime;
				} else if (f.starttimes != null) {
					c2 = f.starttimes.get(0);
				}
			} else {
				return result;
			}
			
			if (c2 != null) {
				if (c1.before(c2)) {
					result = -1;
				} else if (c1.after(c2)){
					result = 1;
				}
			}
			
		} else if (DEBUG){
			Log.e(STBRemoteCurrentConfiguration.TAG,"wrong class for comparison "+another.getClass());
		}
		
		return result;
	}


}
