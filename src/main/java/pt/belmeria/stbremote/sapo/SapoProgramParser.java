/*
 * Reads a programme listing through SAX callbacks and keeps only Programs on channels the app
 * already stores, each with the start times that are still upcoming or still running. The
 * constructor caches the stored channel acronyms. startElement opens a field by setting its flag
 * and a fresh buffer, and characters appends text to the open field. endElement clears the flag
 * or, when Program closes, builds and filters the Program into output_simple. Start times come
 * from Value children of StartTime and are moved one hour later when their own date falls in DST;
 * output_simple is never cleared, so one instance gathers from every document it parses.
 */
package pt.belmeria.stbremote.sapo;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pt.belmeria.stbconnection.util.HandledException;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;

public class SapoProgramParser implements ContentHandler, ErrorHandler {

	// control variables
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	
	// fields
	StringBuffer acronym;	
	/**
	 * Text of the Channel element; endElement looks it up in chancache to decide whether the
	 * Program is kept.
	 */
	StringBuffer callleter;
	StringBuffer channelname;
	StringBuffer description;
	StringBuffer duration;
	StringBuffer programid;
	StringBuffer starttime;
	StringBuffer title;
	
	// output
	/** the output structure (one-dimensional) */ 
	public ArrayList <Program> output_simple = new ArrayList<Program>();

	// helper structures
	/** the acronyms of the known channels (used as a set) */
	HashMap <String, String> chancache = new HashMap<String, String>();
	
	// flags
	boolean isprogram = false;
	boolean iscallleter = false;
	boolean ischannelname = false;
	boolean isdescription = false;
	boolean isduration = false;
	boolean isprogramid = false;
	boolean isstarttime = false;
	boolean istitle = false;
	boolean isvalue = false;
	
	
	// whether DST is in effect now; start times in DST get a 1h offset, checked per start time
	boolean indst;
	
	/**
	 * Raw Value texts gathered from the current Program's StartTime; cleared when each Program
	 * opens and read when it closes.
	 */
	ArrayList <String> starttimes = new ArrayList<String>();

	/**
	 * Taken once when the parser is built, so every start time in the document is judged against
	 * that same moment rather than the time each Program is parsed.
	 */
	Calendar today= Calendar.getInstance();

	/**
	 * Builds chancache from all stored channels, unsorted, with a placeholder value per acronym,
	 * so channel matching in endElement depends on the channel list present at construction time.
	 */
	public SapoProgramParser(Context c) {
		// get channel acronyms
		try {
			ArrayList<Channel> chans = ChannelsManager.RetrieveChannels(c, ChannelsManager.SearchType.all, ChannelsManager.SortMethod.unsorted);
			for (Channel chan : chans) {
				chancache.put(chan.acronym, "a");
			}
		} catch (HandledException e) {
			// no channels available: the cache stays empty
		}
		
	    // DST is checked here for the current moment. Each start time is checked again for
	    // its own date when it is parsed.
	    Calendar c1 = Calendar.getInstance(); 
	    TimeZone tz = c1.getTimeZone(); 
	     indst = tz.inDaylightTime( c1.getTime() ); 
	    if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "in DST "+indst);
	}



	/**
	 * Routes text to the buffer of the first open field in this order, appending because SAX may
	 * split one element's text over several calls; StartTime text counts only inside a Value
	 * child, so whitespace between Values is dropped.
	 */
	public void characters(char[] ch, int start, int length)	throws SAXException {
		if (isstarttime) {
			if (isvalue) {
				starttime.append(new String(ch, start, length));
			}
		} else if (iscallleter) {
			callleter.append(new String(ch, start, length));
		} else if (ischannelname) {
			channelname.append(new String(ch, start, length));
		} else if (isdescription) {
			description.append(new String(ch, start, length));
		} else if (isduration) {
			duration.append(new String(ch, start, length));
		} else if (isprogramid) {
			programid.append(new String(ch, start, length));
		} else if (istitle) {
			title.append(new String(ch, start, length));		
		}
	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("Program")) {
			// if the channel we are looking for is in the provided data to the parser, grab it
			isprogram = false;

			// Programs on channels missing from chancache are discarded whole, before any start
			// time is parsed.
			if (chancache.containsKey(callleter.toString())) {
				Program program = new Program();
				program.callleter = callleter.toString();
				program.description = description.toString();
				// Duration is taken as seconds, since it is added with Calendar.SECOND below;
				// empty or non-numeric text makes Long.parseLong throw NumberFormatException out
				// of endElement.
				program.duration = Long.parseLong(duration.toString());
				program.programid = programid.toString();
				program.starttimes = new ArrayList<Date>();
				program.callleter = callleter.toString();
				program.title = title.toString();
	
				for (String st : starttimes) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// The T separator becomes a space and the trailing Z is dropped, so the
						// text is read as local time in the device's default zone; a value that
						// still fails the pattern throws, is caught below, and only that start
						// time is lost.
						Date d = format.parse(st.replace("T", " ").replace("Z" , ""));
						Calendar programdate = Calendar.getInstance();
						programdate.setTime(d);
						
						// Example: a start read as 20:30 on a date that is in DST in the device
						// zone becomes 21:30.
						if (programdate.getTimeZone().inDaylightTime(d)) {
							if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "offsetting for DST");
							programdate.add(Calendar.HOUR_OF_DAY, 1);
							d = new Date(programdate.getTimeInMillis());
						}
						
						Calendar endtime = (Calendar) programdate.clone();
						endtime.add(Calendar.SECOND, (int)program.duration);
						
						// Keeps a start that lies after today, or one already begun but still
						// running: a 20:30 start with Duration 3600 ends at 21:30, so with today
						// at 21:00 it is kept and at 21:45 it is dropped.
						if (programdate.after(today)) program.starttimes.add(d);
						else if (programdate.before(today) && endtime.after(today)) program.starttimes.add(d);
					} catch (Exception ex) {
						if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) ex.printStackTrace();
					}
				}
				
				// A Program with no start time left after filtering is not output.
				if (program.starttimes.size()>0) {
					output_simple.add(program);
				}
				
			}
		} else if (localName.equalsIgnoreCase("Channel")) {
			iscallleter = false;
		} else if (localName.equalsIgnoreCase("ChannelName")) {
			ischannelname = false;
		} else if (localName.equalsIgnoreCase("Description")) {
			isdescription = false;
		} else if (localName.equalsIgnoreCase("Duration")) {
			isduration = false;
		} else if (localName.equalsIgnoreCase("ProgramId")) {
			isprogramid = false;
		} else if (localName.equalsIgnoreCase("Title")) {
			istitle = false;
		} else if (localName.equalsIgnoreCase("Value") && isstarttime == true) {
			isvalue = false;
			// Each closing Value adds one start time; a Value outside StartTime is ignored here
			// and in startElement.
			starttimes.add(starttime.toString());
		} else if (localName.equalsIgnoreCase("StartTime")) {
			isstarttime = false;
		}
	}

	public void endPrefixMapping(String arg0) throws SAXException {

	}

	public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
	throws SAXException {

	}

	public void processingInstruction(String arg0, String arg1)
	throws SAXException {

	}

	public void setDocumentLocator(Locator arg0) {

	}

	public void skippedEntity(String arg0) throws SAXException {

	}

	public void startDocument() throws SAXException {

	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Each field's buffer is replaced when its start tag arrives, so a field present in a
		// Program never carries text from an earlier one.
		if (localName.equalsIgnoreCase("Program")) {
			isprogram = true;
			starttimes.clear();
		} else if (localName.equalsIgnoreCase("Channel")) {
			callleter = new StringBuffer();
			iscallleter = true;
		} else if (localName.equalsIgnoreCase("ChannelName")) {
			channelname = new StringBuffer();
			ischannelname = true;
		} else if (localName.equalsIgnoreCase("Description")) {
			description = new StringBuffer();
			isdescription = true;
		} else if (localName.equalsIgnoreCase("Duration")) {
			duration = new StringBuffer();
			isduration = true;
		} else if (localName.equalsIgnoreCase("ProgramId")) {
			programid = new StringBuffer();
			isprogramid = true;
		} else if (localName.equalsIgnoreCase("Title")) {
			title = new StringBuffer();
			istitle = true;	
		} else if (localName.equalsIgnoreCase("Value") && isstarttime == true) {
			isvalue = true;
			starttime = new StringBuffer();
		} else if (localName.equalsIgnoreCase("StartTime")) {
			isstarttime = true;
		}
	}

	public void startPrefixMapping(String arg0, String arg1)
	throws SAXException {

	}


	// ERROR INTERFACES
	public void error(SAXParseException arg0) throws SAXException {	
	}

	/**
	 * Parse errors, fatal errors and warnings are swallowed; nothing is logged or rethrown.
	 */
	public void fatalError(SAXParseException arg0) throws SAXException {

	}

	public void warning(SAXParseException arg0) throws SAXException {

	}


}
