/*
 * Turns a programme detail response into a flat list of Program objects through SAX callbacks.
 * startElement sets a field flag and a fresh buffer, and characters appends text to the open
 * field. endElement clears the flag or, when Program closes, copies the non-empty buffers into a
 * new Program appended to output. Anything nested in Flags or Values is skipped, and start and end
 * times are read as plain local date-times with no shifting or filtering; output is never cleared,
 * so one instance gathers every Program it is fed.
 */
package pt.belmeria.stbremote.sapo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

public class SapoProgrammeQueryParser implements ContentHandler, ErrorHandler {

	// fields
	StringBuffer description;
	StringBuffer shortdescription;
	StringBuffer duration;
	StringBuffer programid;
	StringBuffer callletter;
	StringBuffer starttime;
	StringBuffer endtime;
	StringBuffer title;
	
	// output
	/** the output structure (one-dimensional) */ 
	public ArrayList <Program> output = new ArrayList<Program>();

	// flags
	boolean iscallletter = false;
	boolean isprogram = false;
	boolean isdescription = false;
	boolean isshortdescription = false;
	boolean isduration = false;
	boolean isprogramid = false;
	boolean isstarttime = false;
	boolean isendtime = false;
	boolean istitle = false;
	/**
	 * Set while a Flags element is open; together with isvalues it blocks all start tags and text,
	 * so Ids and other fields nested there never overwrite the program's own.
	 */
	boolean isflags = false;
	boolean isvalues = false;
	

	public SapoProgrammeQueryParser() {
	}



	/**
	 * Text is dropped inside Flags or Values; otherwise it goes to the first open field in this
	 * order, appended because SAX may deliver it in pieces.
	 */
	public void characters(char[] ch, int start, int length)	throws SAXException {
		if (!isflags && !isvalues) {
			if (isdescription) {
				description.append(new String(ch, start, length));
			} else if (isshortdescription) {
				shortdescription.append(new String(ch, start, length));
			} else if (isduration) {
				duration.append(new String(ch, start, length));
			} else if (isprogramid) {
				programid.append(new String(ch, start, length));
			} else if (istitle) {
				title.append(new String(ch, start, length));	
			} else if (isendtime) {
				endtime.append(new String(ch, start, length));	
			} else if (isstarttime) {
				starttime.append(new String(ch, start, length));	
			} else if (iscallletter) {
				callletter.append(new String(ch, start, length));
			}
		}
	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("Program")) {
			isprogram = false;

			// Each field is copied only when its buffer exists and is non-empty, so absent fields
			// keep the Program defaults; buffers persist across Programs and are replaced only
			// when their element opens again, so a Program lacking, say, Title gets the previous
			// Program's title text.
			Program program = new Program();
			
				if (description!=null && !description.toString().equals("")) program.description = description.toString();
				if (shortdescription!=null && !shortdescription.toString().equals("")) program.shortdescription = shortdescription.toString();

				// Non-empty, non-numeric Duration text makes Long.parseLong throw
				// NumberFormatException out of endElement.
				if (duration!=null && !duration.toString().equals("")) program.duration = Long.parseLong(duration.toString());
				if (programid!=null && !programid.toString().equals("")) program.programid = programid.toString();
				
				if (starttime!=null && !starttime.toString().equals("")) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// No T or Z rewrite, DST shift or time filter happens here: the text must
						// already match yyyy-MM-dd HH:mm:ss and is read in the default zone,
						// otherwise the exception is caught and starttime stays unset.
						Date d = format.parse(starttime.toString());
						program.starttime = d;
					} catch (Exception ex) {
						if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) ex.printStackTrace();
					}
				}
				
				if (endtime!=null && !endtime.toString().equals("")) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date d = format.parse(endtime.toString());
						program.endtime = d;
					} catch (Exception ex) {
						if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS) ex.printStackTrace();
					}
				}
		
				if (title!=null && !title.toString().equals("")) program.title = title.toString();
				if (callletter!=null && !callletter.toString().equals("")) program.callleter = callletter.toString();
				
				// Every closing Program is output, even one whose fields are all empty.
				output.add(program);

		} else if (localName.equalsIgnoreCase("Description")) {
			isdescription = false;
		} else if (localName.equalsIgnoreCase("ShortDescription")) {
			isshortdescription = false;
		} else if (localName.equalsIgnoreCase("Duration")) {
			isduration = false;
		} else if (localName.equalsIgnoreCase("Id") && !isflags && !isvalues) {
			isprogramid = false;
		} else if (localName.equalsIgnoreCase("Title")) {
			istitle = false;	
		} else if (localName.equalsIgnoreCase("StartTime")) {
			isstarttime = false;	
		} else if (localName.equalsIgnoreCase("EndTime")) {
			isendtime = false;	
		} else if (localName.equalsIgnoreCase("Flags")) {
			isflags = false;	
		} else if (localName.equalsIgnoreCase("Values")) {
			isvalues = false;	
		} else if (localName.equalsIgnoreCase("ChannelSigla")) {
			iscallletter = false;	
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
		// elements nested in Flags or Values are ignored
		if (!isflags && !isvalues) {
			if (localName.equalsIgnoreCase("Program")) {
				isprogram = true;
			} else if (localName.equalsIgnoreCase("Description")) {
				description = new StringBuffer();
				isdescription = true;
			} else if (localName.equalsIgnoreCase("ShortDescription")) {
				shortdescription = new StringBuffer();
				isshortdescription = true;
			} else if (localName.equalsIgnoreCase("Duration")) {
				duration = new StringBuffer();
				isduration = true;
			} else if (localName.equalsIgnoreCase("Id")) {
				programid = new StringBuffer();
				isprogramid = true;
			} else if (localName.equalsIgnoreCase("Title")) {
				title = new StringBuffer();
				istitle = true;	
			} else if (localName.equalsIgnoreCase("StartTime")) {
				isstarttime = true;	
				starttime = new StringBuffer();
			} else if (localName.equalsIgnoreCase("EndTime")) {
				isendtime = true;
				endtime = new StringBuffer();
			} else if (localName.equalsIgnoreCase("Flags")) {
				isflags = true;
			} else if (localName.equalsIgnoreCase("Values")) {
				isvalues = true;	
			} else if (localName.equalsIgnoreCase("ChannelSigla")) {
				iscallletter = true;	
				callletter = new StringBuffer();
			}}}

	public void startPrefixMapping(String arg0, String arg1) throws SAXException {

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
