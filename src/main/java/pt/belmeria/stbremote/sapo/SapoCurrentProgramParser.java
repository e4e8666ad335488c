/*
 * Reads a guide XML stream with SAX and keeps the programs that are currently on air. For every
 * Program element it builds a Program object with duration and start time, asks EPGUtil.isplaying
 * about it, and only then copies description, title and channel and appends it to output. Flags
 * set in startElement route text from characters into StringBuffers, endElement lowers them, and
 * the Program end uses whatever the buffers hold at that moment. The start time comes only from
 * text of a Value element nested inside StartTime; element names are matched by local name,
 * ignoring case.
 */
package pt.belmeria.stbremote.sapo;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.epg.EPGUtil;

public class SapoCurrentProgramParser implements ContentHandler, ErrorHandler {

	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;
	
	/**
	 * Grows over the whole parse, one entry per accepted Program, in document order.
	 */
	public ArrayList<Program> output = new ArrayList<Program>();

	boolean iscallletter = false;
	boolean isprogram = false;
	boolean isdescription = false;
	boolean isshortdescription = false;
	boolean isduration = false;
	boolean isprogramid = false;
	boolean isstarttime = false;
	boolean isendtime = false;
	boolean istitle = false;
	boolean isvalue = false;
	
	// are we in dst?
	boolean indst;
	
	/**
	 * Records whether the default time zone is in daylight time at construction and logs it when
	 * DEBUG is set.
	 */
	public SapoCurrentProgramParser() {
		Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        indst = tz.inDaylightTime(cal.getTime());
		
        if (DEBUG)
				Log.e(STBRemoteCurrentConfiguration.TAG,"in DST "+indst);
	}
	
	// variaveis temporarias para guardar a informacao do programa em processamento
	
	StringBuffer callletter;
	StringBuffer description;
	StringBuffer duration;
	StringBuffer programid;
	StringBuffer starttime;
	StringBuffer endtime;
	StringBuffer title;
	StringBuffer shortdescription;

	/**
	 * Start time text is taken only while both StartTime and Value are open; the if-else order
	 * gives each chunk to one buffer only.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (isdescription) {
			description.append(new String(ch, start, length));
		} else if (isduration) {
			duration.append(new String(ch, start, length));
		} else if (istitle) {
			title.append(new String(ch, start, length));
		} else if (isstarttime && isvalue) {
			starttime.append(new String(ch, start, length));
		} else if (iscallletter) {
			callletter.append(new String(ch, start, length));
		}

	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("Program")) {

			isprogram = false;

			Program temp = new Program();

			// A Duration with non-numeric text makes Long.parseLong throw out of endElement.
			if(duration != null && !(duration.toString().equals("")))	
				temp.duration = Long.parseLong(duration.toString());
			
			if (starttime != null && !(starttime.toString().equals(""))) {
				try {
					
					// Turns a value like yyyy-MM-ddT20:30:00Z into yyyy-MM-dd 20:30:00 so the
					// pattern below accepts it; SimpleDateFormat then reads it in the device's
					// default time zone.
					String dateNOw = starttime.toString().replace("T", " ").replace("Z", "").replace("\n", "").trim();
					
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date startDate = formater.parse(dateNOw);
					
					// In DST one hour is added, e.g. a parsed 20:30 becomes 21:30. Outside DST the
					// parsed value is used unchanged.
					if (TimeZone.getDefault().inDaylightTime(startDate)) {
						if (DEBUG)
							Log.e(STBRemoteCurrentConfiguration.TAG,"offsetting for DST");
						Calendar cal = Calendar.getInstance();
						cal.setTime(startDate);
						cal.add(Calendar.HOUR_OF_DAY,1); 
						Date temp2 = new Date(cal.getTimeInMillis());
						temp.starttime = temp2;
					} else {
						temp.starttime = startDate;
					}
					
				} catch (Exception e) {
					// An unparsable start time is printed only when DEBUG_SHOW_EXCEPTIONS is set;
					// temp.starttime then stays null when isplaying is asked.
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS){
						e.printStackTrace();
					}
				}
			}
			
			// Only duration and start time are set at this point, so these are what isplaying has
			// to go on; text fields are copied only for accepted programs.
			if (EPGUtil.isplaying(temp)) {
			
				if(description != null && !(description.toString().equals("")))
					temp.description = description.toString();
				
				if(title != null && !(title.toString().equals("")))
					temp.title = title.toString();
				
				if(callletter != null && !(callletter.toString().equals("")))
					temp.callleter = callletter.toString();
				
				output.add(temp);
			}
			// Only duration and title are cleared here; the other buffers are replaced when their
			// next opening element arrives.
			duration = title = null;


		} else if (localName.equalsIgnoreCase("Description")) {
			isdescription = false;
		} else if (localName.equalsIgnoreCase("Duration")) {
			isduration = false;
		} else if (localName.equalsIgnoreCase("Value")) {
			isvalue = false;
		} else if (localName.equalsIgnoreCase("Title")) {
			istitle = false;
		} else if (localName.equalsIgnoreCase("StartTime")) {
			isstarttime = false;
		} else if (localName.equalsIgnoreCase("Channel")) {
			iscallletter = false;
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {

	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("Program")) {
			isprogram = true;

		} else if (localName.equalsIgnoreCase("Description")) {
			description = new StringBuffer();
			isdescription = true;
		} else if (localName.equalsIgnoreCase("Duration")) {
			duration = new StringBuffer();
			isduration = true;
		} else if (localName.equalsIgnoreCase("Title")) {
			title = new StringBuffer();
			istitle = true;
		} else if (localName.equalsIgnoreCase("StartTime")) {
			// No buffer is made here; the Value element opened inside StartTime creates it.
			isstarttime = true;
		} else if (localName.equalsIgnoreCase("Channel")) {
			iscallletter = true;
			callletter = new StringBuffer();
		} else if (localName.equalsIgnoreCase("Value")) {
			isvalue = true;
			// Every Value element starts a new starttime buffer, but characters fills it only
			// while StartTime is also open.
			starttime = new StringBuffer();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		
	}

	public void error(SAXParseException exception) throws SAXException {
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		
	}

	public void warning(SAXParseException exception) throws SAXException {
	}

}
