/*
 * Decides whether an EPG item or program has ended or is on air now. Items that have start and end
 * timestamps are checked against them. Otherwise the text start and end times are parsed into
 * hours and minutes and compared with the current clock time, including spans that cross midnight.
 */
package pt.belmeria.stbremote.epg;

import android.util.Log;

import java.util.Calendar;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.sapo.Program;

public class EPGUtil {
	static boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	/**
	 * Both timestamps must be above zero. An item lacking either one is reported as not expired.
	 */
	public static boolean hasexpired(RMSEPGItem epgitem){
		if(epgitem.starttimedate > 0 && epgitem.endtimedate > 0){ //new epgs
			Calendar now = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(epgitem.endtimedate);
			return now.after(end);
		}else{ //old epgs
			return false;
		}
	}
	
	public static boolean hasexpired(int starthour, int startmin,int endhour, int endmin){
		return false;
	}
	
	/**
	 * With timestamps the bounds are exclusive: an item is on air only strictly after its start
	 * and strictly before its end.
	 */
	public static boolean isplaying(RMSEPGItem epgitem)
	{
		if(epgitem.starttimedate > 0 && epgitem.endtimedate > 0){ //new epgs
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(epgitem.starttimedate);
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(epgitem.endtimedate);
			Calendar now = Calendar.getInstance();
			return now.after(start) && now.before(end);
		}else{ //old epgs
			return isplaying_backup(epgitem);
		}
		
	}
	
	
	static boolean isplaying_backup(RMSEPGItem epgitem)
	{
		int starthour;
		int startmin;
		int endhour;
		int endmin;
		// Without a colon, the hour sits at characters 8-9 and the minute at 10-11, e.g.
		// "201001011930" gives 19:30. With a colon, "19:30" is split on it.
		if (!epgitem.starttime.contains(":")) {
			starthour = Integer.parseInt(epgitem.starttime.substring(8, 10));
			startmin = Integer.parseInt(epgitem.starttime.substring(10, 12));
			endhour = Integer.parseInt(epgitem.endtime.substring(8, 10));
			endmin = Integer.parseInt(epgitem.endtime.substring(10, 12));
		} else {
			starthour = Integer.parseInt(epgitem.starttime.split(":")[0]);
			startmin = Integer.parseInt(epgitem.starttime.split(":")[1]);
			endhour = Integer.parseInt(epgitem.endtime.split(":")[0]);
			endmin = Integer.parseInt(epgitem.endtime.split(":")[1]);
		}
		return isplaying(starthour, startmin, endhour, endmin);
	}
	
	public static boolean isplaying(Program program) {
		Calendar c = Calendar.getInstance();
		c.setTime(program.starttime);

		int starthour = c.get(Calendar.HOUR_OF_DAY);
		int startmin = c.get(Calendar.MINUTE);
		// Duration is added as seconds, so the end rolls over the clock, e.g. 23:30 plus 5400
		// gives 01:00.
		c.add(Calendar.SECOND, (int) program.duration);
		int endhour = c.get(Calendar.HOUR_OF_DAY);
		int endmin = c.get(Calendar.MINUTE);
				
		return isplaying(starthour, startmin, endhour, endmin);
	}

	public static boolean isplaying(int starthour, int startmin, int endhour, int endmin) {
		// An end hour below the start hour means the span crosses midnight, e.g. 23:30 to 01:00
		// checked at 00:15 is on air because currenthour < endhour.
		int currenthour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int currentmin = Calendar.getInstance().get(Calendar.MINUTE);
		//if its passover midnight
		if (endhour < starthour) {
			if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"endhour<starthour");
			if (starthour <= currenthour) {
				if(DEBUG)Log.e(STBRemoteCurrentConfiguration.TAG,"starthour<=currenthour");
				if (starthour == currenthour) {
					if (currentmin>=startmin)
						return true;
				} else if (endhour < currenthour) {
					return true;
				} else if (endhour == currenthour && endmin > currentmin) {
					return true;
				}
			} else if (currenthour < endhour || (endhour == currenthour && endmin > currentmin)) {
				return true;
			}
		} 
		//if it doesnt passover midnight
		else {
			if ((currenthour > starthour && currenthour < endhour)) 
				 return true;
			// Covers a start in the current hour: 10:15-11:00 at 10:20 is true, while 10:15-10:45
			// at 10:50 fails the minute test and gives false.
			if (currenthour == starthour && currentmin>=startmin
					&& (currenthour < endhour || currentmin < endmin)) 
				return true;
			if (currenthour > starthour && currenthour == endhour 
					&& currentmin<endmin) 
				return true;
		}
		return false;
	}

	public static void safeCalendar(Calendar calendar) {
		// Calendar months are zero-based, so month 1 here is February.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, 1);
		calendar.set(Calendar.SECOND, 1);
	}

}
