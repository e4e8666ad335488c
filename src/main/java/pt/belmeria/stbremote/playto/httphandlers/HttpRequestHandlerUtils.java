/*
 * Adds caching headers so clients keep a response: fixed Date and Last-Modified values, an Expires
 * date one month from now, a long public max-age and no byte-range support. The Expires value is
 * built by hand from Calendar fields into the HTTP date layout.
 */
package pt.belmeria.stbremote.playto.httphandlers;

import java.util.Calendar;

import org.apache.http.HttpResponse;

public class HttpRequestHandlerUtils {
	public static void AddNoExpirationHeaders(HttpResponse response) {
		response.addHeader("Date", "Fri, 25 Feb 2011 18:06:28 GMT");
		response.addHeader("Last-Modified", "Fri, 25 Feb 2011 18:06:28 GMT");
		final Calendar nextmonth = Calendar.getInstance();
		// Calendar clamps the day when the next month is shorter, e.g. day 31 becomes 30 if that
		// month has 30 days.
		nextmonth.add(Calendar.MONTH, 1);
		int year = nextmonth.get(Calendar.YEAR);
		int month = nextmonth.get(Calendar.MONTH);
		int day = nextmonth.get(Calendar.DAY_OF_MONTH);
		int dayofweek = nextmonth.get(Calendar.DAY_OF_WEEK);
		String dayofweek_s = null;
		// English abbreviations are picked by comparing with Calendar constants, so the header
		// does not depend on the device locale.
		if (dayofweek==Calendar.SUNDAY)
		{
			dayofweek_s = "Sun";
		}
		else if (dayofweek == Calendar.MONDAY)
		{
			dayofweek_s = "Mon";
		}
		else if (dayofweek == Calendar.TUESDAY)
		{
			dayofweek_s = "Tue";
		}
		else if (dayofweek == Calendar.WEDNESDAY)
		{
			dayofweek_s = "Wed";
		}
		else if (dayofweek == Calendar.THURSDAY)
		{
			dayofweek_s = "Thu";
		}
		else if (dayofweek == Calendar.FRIDAY)
		{
			dayofweek_s = "Fri";
		}
		else if (dayofweek == Calendar.SATURDAY)
		{
			dayofweek_s = "Sat";
		}
		String month_s = null;
		// Calendar.MONTH is zero-based; matching on the named constants avoids an off-by-one.
		if (month == Calendar.JANUARY)
		{
			month_s = "Jan";
		}
		else if (month == Calendar.FEBRUARY)
		{
			month_s = "Feb";
		}
		else if (month == Calendar.MARCH)
		{
			month_s = "Mar";
		}
		else if (month == Calendar.APRIL)
		{
			month_s = "Apr";
		}
		else if (month == Calendar.MAY)
		{
			month_s = "May";
		}
		else if (month == Calendar.JUNE)
		{
			month_s = "Jun";
		}
		else if (month == Calendar.JULY)
		{
			month_s = "Jul";
		}
		else if (month == Calendar.AUGUST)
		{
			month_s = "Aug";
		}
		else if (month == Calendar.SEPTEMBER)
		{
			month_s = "Sep";
		}
		else if (month == Calendar.OCTOBER)
		{
			month_s = "Oct";
		}
		else if (month == Calendar.NOVEMBER)
		{
			month_s = "Nov";
		}
		else if (month == Calendar.DECEMBER)
		{
			month_s = "Dec";
		}
		// The day is not zero-padded, so day 5 gives "5"; the time of day is the same fixed value
		// used in the Date header.
		response.addHeader("Expires", dayofweek_s + ", "+day+" " +month_s+" "+year+" 18:06:28 GMT");
		response.addHeader("Accept-Ranges", "none");
		response.addHeader("Cache-control", "public, max-age=262974383");
	}
}
