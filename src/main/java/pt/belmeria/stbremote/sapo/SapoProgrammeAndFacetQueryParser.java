/*
 * Reads a programme search response through SAX callbacks, turning each Program element into a
 * Program with its still-relevant start times and collecting facet Items from FacetFields.
 * startElement opens a field by setting its flag and a fresh buffer, and characters appends text
 * to the open field. endElement clears the flag or, at Program end, builds the object and groups
 * it by channel acronym in programsmap and channelnamesmap. When FacetFields closes, each facet is
 * paired with the programs of its acronym and named from channelnamesmap into output, while
 * output_simple lists every kept Program in document order; outputs and caches are never cleared,
 * so one instance gathers from every document it parses.
 */
package pt.belmeria.stbremote.sapo;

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

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Facet;

public class SapoProgrammeAndFacetQueryParser implements ContentHandler, ErrorHandler {

	// control variables
	boolean DEBUG = STBRemoteCurrentConfiguration.DEBUG_CONTROLLER;

	// helpers for parsing
	/** the cached facet as its being created */
	Facet facet;
	
	// fields
	/** the channel acronym of the facet item being parsed */
	StringBuffer acronym;	
	/**
	 * Channel element text; it keys programsmap and channelnamesmap and must equal a facet acronym
	 * for the Program to reach output.
	 */
	StringBuffer callleter;
	StringBuffer channelname;
	StringBuffer description;
	StringBuffer duration;
	StringBuffer programid;
	StringBuffer provider;
	StringBuffer score;
	StringBuffer starttime;
	StringBuffer title;
	
	
	// output
	/** the output structure */ 
	public HashMap <Facet, ArrayList <Program> > output = new HashMap<Facet, ArrayList<Program>>();
	/** the output structure (one-dimensional) */ 
	public ArrayList <Program> output_simple = new ArrayList<Program>();

	// helper structures
	/** a map holding the programs already parsed, indexed by channel acronym */
	HashMap <String, ArrayList<Program>> programsmap = new HashMap<String, ArrayList<Program>>(); 
	/** a map from channel acronyms to channel names */
	HashMap <String, String> channelnamesmap = new HashMap<String, String>();
	/** a list holding cached facets as they're being parsed */
	ArrayList <Facet> facets = new ArrayList <Facet>();
	
	// flags
	boolean isfacets = false;
	boolean isfacet = false;
	boolean isprogram = false;
	boolean isscore = false;
	boolean iscallleter = false;
	boolean ischannelname = false;
	boolean isdescription = false;
	boolean isduration = false;
	boolean isprogramid = false;
	boolean isprovider = false;
	boolean isstarttime = false;
	boolean istitle = false;
	boolean isvalue = false;
	
	/**
	 * Value texts of the current Program's StartTime, cleared at each Program start.
	 */
	ArrayList <String> starttimes = new ArrayList<String>();

	/**
	 * Fixed at construction; all start-time filtering compares against this moment.
	 */
	Calendar today= Calendar.getInstance();

	public SapoProgrammeAndFacetQueryParser() {
	}



	/**
	 * Text goes to the first active flag in this order, so facet acronym text is taken only when
	 * no Program field is open, and StartTime text only inside a Value.
	 */
	public void characters(char[] ch, int start, int length)	throws SAXException {
		if (isstarttime) {
			if (isvalue) starttime.append(new String(ch, start, length));
		} else if (isscore) {
			score.append(new String(ch, start, length));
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
		} else if (isprovider) {
			provider.append(new String(ch, start, length));
		} else if (istitle) {
			title.append(new String(ch, start, length));		
		} else if (isfacet) {
			acronym.append(new String(ch, start, length));
		}
	}

	public void endDocument() throws SAXException {
		
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("Program")) {
			isprogram = false;
			Program program = new Program();					
			program.callleter = callleter.toString();
			program.description = description.toString();
			// Duration is read as seconds, as the Calendar.SECOND addition below shows; empty or
			// non-numeric text throws NumberFormatException out of endElement.
			program.duration = Long.parseLong(duration.toString());
			program.programid = programid.toString();
			program.starttimes = new ArrayList<Date>();
			program.callleter = callleter.toString();
			program.title = title.toString();

			for (String st : starttimes) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// T becomes a space and Z is dropped, so the text is parsed as local time in
					// the device's default zone; a failing value is caught below and only that
					// start time is lost.
					Date d = format.parse(st.replace("T", " ").replace("Z" , ""));
					
				    // DST is decided per start time, against that start time's own date in the
				    // device zone. One hour is added only when that date is in DST.
				    TimeZone tz = Calendar.getInstance().getTimeZone(); 
				    boolean indst = tz.inDaylightTime(d);
					Calendar programdate = Calendar.getInstance();
					programdate.setTime(d);
					
					if (indst) {
						if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "offsetting for DST");						
						// Example: a start read as 20:30 on a DST date is stored as 21:30.
						programdate.add(Calendar.HOUR_OF_DAY, 1);
						d = new Date(programdate.getTimeInMillis());
					}
					
					Calendar endtime = (Calendar) programdate.clone();
					endtime.add(Calendar.SECOND, (int)program.duration);
					
					// Keeps future starts and ones still running: a 20:30 start with Duration 3600
					// ends 21:30, kept if today is 21:00, dropped if it is 21:45.
					if (programdate.after(today)) program.starttimes.add(d);
					else if (programdate.before(today) && endtime.after(today)) program.starttimes.add(d);
				} catch (Exception ex) {
					if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) ex.printStackTrace();
				}
			}
			
			// Only Programs with a remaining start time are grouped; channelnamesmap keeps the
			// ChannelName of the last such Program per acronym, and output_simple receives every
			// one regardless of facets.
			if (program.starttimes.size()>0) {
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "putting "+program.callleter+" to map");
				channelnamesmap.put(program.callleter, channelname.toString());
				ArrayList <Program> programs = programsmap.get(program.callleter);
				if (programs==null) {
					programs = new ArrayList<Program>(); 
					programsmap.put(program.callleter, programs);
				}
				programs.add(program);
				output_simple.add(program);
			}
		} else if (localName.equalsIgnoreCase("Item") && isfacets) {
			isfacet = false;
			// "&amp;" is turned back into "&" before the acronym is looked up against program
			// channel keys.
			if (acronym!=null && acronym.length() > 0) facet.acronym = acronym.toString().replace("&amp;", "&");
			// The facet is added even when its text was empty, in which case its acronym stays
			// whatever a new Facet holds.
			facets.add(facet);
		} else if (localName.equalsIgnoreCase("FacetFields")) {
			// Matching happens here, so only Programs parsed before FacetFields closes can appear
			// in output; later ones reach only output_simple.
			isfacets = false;
			
			for (Facet f : facets) {
				if (DEBUG) Log.e(STBRemoteCurrentConfiguration.TAG, "getting "+f.acronym+" from map");
				// A facet whose acronym has no kept Program is left out of output; a matched facet
				// maps to the same list object programsmap holds, so later additions to that
				// channel show through.
				ArrayList<Program> programs = programsmap.get(f.acronym);
				if (programs!=null) {
					f.channelname = channelnamesmap.get(f.acronym);
					// upscaled channels are left out
					if (!f.channelname.toLowerCase().contains("upscale")) output.put(f, programs);
				}

			}
						
		} else if (localName.equalsIgnoreCase("Score")) {
			isscore = false;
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
		if (localName.equalsIgnoreCase("Program")) {
			isprogram = true;
			starttimes.clear();
		} else if (localName.equalsIgnoreCase("Score")) {
			score = new StringBuffer();
			isscore = true;	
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
		} else if (localName.equalsIgnoreCase("FacetFields")) {
			isfacets = true;
		} else if (localName.equalsIgnoreCase("Item") && isfacets) {
			facet = new Facet();
			// The count attribute must be present and numeric or Integer.parseInt throws; for
			// example count="12" with text CH1 yields a facet of count 12 and acronym CH1.
			facet.count = Integer.parseInt(attributes.getValue("count"));
			acronym = new StringBuffer();
			isfacet = true;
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
