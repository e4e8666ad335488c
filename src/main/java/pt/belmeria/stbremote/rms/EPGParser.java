package pt.belmeria.stbremote.rms;

import java.util.ArrayList;
import java.util.Calendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an RMS guide reply: the guide's date (yyyyMMdd) into year, month (1-12) and day,
 * and one RMSEPGItem per program element, in reply order. Times arrive as yyyyMMddHHmm and are
 * kept as "HH:mm". A reply without a date leaves today's date. Names are matched
 * case-insensitively.
 */
public class EPGParser extends DefaultHandler {

	public ArrayList<RMSEPGItem> output = new ArrayList<RMSEPGItem>();
	public int year;
	public int month;
	public int day;

	RMSEPGItem item;
	StringBuffer text;

	public EPGParser() {
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH) + 1;
		day = now.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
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
				int[] date = readdate(value);
				if (date != null) {
					year = date[0];
					month = date[1];
					day = date[2];
				}
			}
		} else if (name.equalsIgnoreCase("program")) {
			item.transformtime();
			output.add(item);
			item = null;
		} else {
			readprogramfield(item, name, value);
		}
		text = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (text != null)
			text.append(ch, start, length);
	}

	/**
	 * Sets the item field that a child of program stands for. An eventId marks the programme as
	 * scheduled for recording; a duration that is not a number stays 0.
	 */
	static void readprogramfield(RMSEPGItem item, String name, String value) {
		if (name.equalsIgnoreCase("id")) {
			item.id = value;
		} else if (name.equalsIgnoreCase("title")) {
			item.name = value;
		} else if (name.equalsIgnoreCase("description")) {
			item.description = value;
		} else if (name.equalsIgnoreCase("startTime")) {
			item.starttime = value;
		} else if (name.equalsIgnoreCase("endTime")) {
			item.endtime = value;
		} else if (name.equalsIgnoreCase("duration")) {
			try {
				item.duration = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				item.duration = 0;
			}
		} else if (name.equalsIgnoreCase("eventId") && value.length() > 0) {
			item.eventid = value;
			item.hasrecordscheduled = true;
		}
	}

	/**
	 * yyyyMMdd to {year, month, day}, or null when the text is not such a date.
	 */
	static int[] readdate(String value) {
		try {
			if (value.length() != 8)
				return null;
			return new int[] { Integer.parseInt(value.substring(0, 4)),
					Integer.parseInt(value.substring(4, 6)),
					Integer.parseInt(value.substring(6, 8)) };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
