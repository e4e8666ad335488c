package pt.belmeria.stbremote.rms;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Parcelable EPG programme. starttime and endtime are "HH:mm" for guide items, or yyyyMMddHHmm for
 * an item built from a scheduled recording until transformtime() is called. setTime() fills the
 * hour and minute fields from them. starttimedate and endtimedate are epoch milliseconds, 0 when
 * unknown; RMSWebservice fills them for guide items. duration is in seconds.
 */
public class RMSEPGItem implements Parcelable {

	public String id;
	public String name;
	public String description;
	public String starttime;
	public String endtime;
	public int duration;
	public boolean hasrecordscheduled = false;
	public String eventid;

	public int starthour;
	public int startmin;
	public int endhour;
	public int endmin;

	public long starttimedate;
	public long endtimedate;

	public RMSEPGItem() {
	}

	/**
	 * Item for a scheduled recording. The times stay yyyyMMddHHmm, with the end worked out as start
	 * plus duration, and both instants are set. A start or duration that does not parse leaves
	 * them unset.
	 */
	public RMSEPGItem(DataTvEvent event) {
		id = event.program.id;
		eventid = event.eventId;
		hasrecordscheduled = true;
		name = event.program.details.name;
		description = event.program.details.description;
		starttime = event.program.details.startTime;
		try {
			duration = Integer.parseInt(event.program.details.duration.trim());

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
			Date start = format.parse(starttime);
			starttimedate = start.getTime();
			endtimedate = starttimedate + duration * 1000L;
			endtime = format.format(new Date(endtimedate));
		} catch (Exception e) {
			starttimedate = 0;
			endtimedate = 0;
		}
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	public RMSEPGItem(Parcel in) {
		id = in.readString();
		name = in.readString();
		description = in.readString();
		starttime = in.readString();
		endtime = in.readString();
		duration = in.readInt();
		hasrecordscheduled = in.readInt() == 1;
		eventid = in.readString();
		starthour = in.readInt();
		startmin = in.readInt();
		endhour = in.readInt();
		endmin = in.readInt();
		starttimedate = in.readLong();
		endtimedate = in.readLong();
	}

	public static final Parcelable.Creator<RMSEPGItem> CREATOR = new Parcelable.Creator<RMSEPGItem>() {
		public RMSEPGItem createFromParcel(Parcel in) {
			return new RMSEPGItem(in);
		}

		public RMSEPGItem[] newArray(int size) {
			return new RMSEPGItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(starttime);
		dest.writeString(endtime);
		dest.writeInt(duration);
		dest.writeInt(hasrecordscheduled ? 1 : 0);
		dest.writeString(eventid);
		dest.writeInt(starthour);
		dest.writeInt(startmin);
		dest.writeInt(endhour);
		dest.writeInt(endmin);
		dest.writeLong(starttimedate);
		dest.writeLong(endtimedate);
	}

	/**
	 * Fills starthour, startmin, endhour and endmin from starttime and endtime. A null time leaves
	 * its fields as they are.
	 */
	public void setTime() {
		if (starttime != null) {
			int[] t = hourandminute(starttime);
			starthour = t[0];
			startmin = t[1];
		}
		if (endtime != null) {
			int[] t = hourandminute(endtime);
			endhour = t[0];
			endmin = t[1];
		}
	}

	/**
	 * Turns yyyyMMddHHmm times into "HH:mm", e.g. "201203151930" into "19:30". Other text is kept.
	 */
	public void transformtime() {
		starttime = fordisplay(starttime);
		endtime = fordisplay(endtime);
	}

	public String getStartTimeForDisplay() {
		return fordisplay(starttime);
	}

	public String getEndTimeForDisplay() {
		return fordisplay(endtime);
	}

	/**
	 * Percentage of the programme already shown, 0 to 100. Without the instants it works on the
	 * clock times, taking an end before the start as the next day.
	 */
	public int getProgress() {
		long elapsed;
		long total;
		if (starttimedate > 0 && endtimedate > 0) {
			elapsed = System.currentTimeMillis() - starttimedate;
			total = endtimedate - starttimedate;
		} else {
			try {
				setTime();
			} catch (Exception e) {
				return 0;
			}
			Calendar now = Calendar.getInstance();
			int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			int start = starthour * 60 + startmin;
			int end = endhour * 60 + endmin;
			if (end < start) {
				// after midnight now, so the current time is on the next day too
				if (current < end)
					current += 24 * 60;
				end += 24 * 60;
			}
			elapsed = current - start;
			total = end - start;
		}
		if (total <= 0 || elapsed <= 0)
			return 0;
		if (elapsed >= total)
			return 100;
		return (int) (elapsed * 100 / total);
	}

	/**
	 * "HH:mm" (or "HH:mm:ss") or yyyyMMddHHmm to {hour, minute}.
	 */
	static int[] hourandminute(String time) {
		if (time.contains(":")) {
			String[] parts = time.split(":");
			return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
		}
		return new int[] { Integer.parseInt(time.substring(8, 10)), Integer.parseInt(time.substring(10, 12)) };
	}

	static String fordisplay(String time) {
		if (time == null || time.contains(":") || time.length() < 12)
			return time;
		return time.substring(8, 10) + ":" + time.substring(10, 12);
	}
}
