package pt.belmeria.stbremote.rms;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.belmeria.stbremote.epg.EPGUtil;

/**
 * SAX handler that looks for the programme playing now in an RMS guide reply (the form EPGParser
 * reads). Each closing program element replaces output, and when that programme is playing now
 * the parse is stopped with SaxBreakOutException, so output holds it. Otherwise output ends as the
 * last programme of the reply, or null if there was none. year, month and day are the guide's
 * date, as in EPGParser.
 */
public class CurrentProgramParser extends DefaultHandler {

	public RMSEPGItem output;
	public int year;
	public int month;
	public int day;

	RMSEPGItem item;
	StringBuffer text;

	/**
	 * Thrown out of the parse once the current programme is found; the caller catches it.
	 */
	public static class SaxBreakOutException extends SAXException {
		public SaxBreakOutException() {
			super("current program found");
		}
	}

	public CurrentProgramParser() {
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH) + 1;
		day = now.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Names are matched case-insensitively on localName.
		String name = localName;
		if (name.equalsIgnoreCase("program"))
			item = new RMSEPGItem();
		text = new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = localName;
		String value = text.toString().trim();
		if (item == null) {
			if (name.equalsIgnoreCase("date")) {
				int[] date = EPGParser.readdate(value);
				if (date != null) {
					year = date[0];
					month = date[1];
					day = date[2];
				}
			}
		} else if (name.equalsIgnoreCase("program")) {
			// Playing now is decided on the reply's full times (yyyyMMddHHmm), before they become
			// "HH:mm": a programme from the evening before has the clock times of one on now.
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
				item.starttimedate = format.parse(item.starttime).getTime();
				item.endtimedate = format.parse(item.endtime).getTime();
			} catch (Exception e) {}
			boolean playing = item.starttime != null && item.endtime != null && EPGUtil.isplaying(item);
			item.transformtime();
			output = item;
			item = null;
			if (playing)
				throw new SaxBreakOutException();
		} else {
			EPGParser.readprogramfield(item, name, value);
		}
		text = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (text != null)
			text.append(ch, start, length);
	}
}
