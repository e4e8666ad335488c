/*
 * Collects one program entry from an XML stream as a SAX content and error handler. startElement
 * raises a flag and opens a fresh buffer for Title, StartTime, EndTime or Duration. characters
 * appends text to the buffer whose flag is set, and endElement lowers that flag. When a Program
 * element closes, the buffered values are copied into a new RMSEPGItem stored in output, and all
 * four buffers are set to null. Since each closing Program replaces output, it ends up holding the
 * item from the last Program in the document, or null if none closed; element names are matched by
 * local name, ignoring case.
 */
package pt.belmeria.stbremote.sapo;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pt.belmeria.stbremote.rms.RMSEPGItem;

public class CurrentProgramParser implements ContentHandler, ErrorHandler{

	/**
	 * Null until the first Program element ends; replaced, not appended to, on each later one.
	 */
	public RMSEPGItem output;

	boolean istitle = false;
	boolean isstartdate = false;
	boolean isenddate = false;
	boolean isduration = false;

	StringBuffer titlebuffer;
	StringBuffer startdatebuffer;
	StringBuffer enddatebuffer;
	StringBuffer durationbuffer;

	/**
	 * SAX may hand one element's text over in several calls, so text is appended rather than
	 * assigned; the if-else order means only the first raised flag in this order receives a chunk.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (istitle) {
			titlebuffer.append(new String(ch, start, length));
		} else if (isduration) {
			durationbuffer.append(new String(ch, start, length));
		} else if (isstartdate) {
			startdatebuffer.append(new String(ch, start, length));
		} else if (isenddate) {
			enddatebuffer.append(new String(ch, start, length));
		}

	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Title")) {

			istitle = false;

		} else if (localName.equalsIgnoreCase("StartTime")) {
			isstartdate = false;
		} else if (localName.equalsIgnoreCase("EndTime")) {
			isenddate = false;
		} else if (localName.equalsIgnoreCase("Duration")) {
			isduration = false;
		} else if (localName.equalsIgnoreCase("Program")) {
			// A field whose buffer is null or empty keeps the default of a new RMSEPGItem.
			output = new RMSEPGItem();

			// A Duration with non-numeric text makes Integer.parseInt throw out of endElement.
			if (durationbuffer != null && !(durationbuffer.toString().equals("")))
				output.duration = Integer.parseInt(durationbuffer.toString());

			if (startdatebuffer != null && !(startdatebuffer.toString().equals("")))
				{
					// Keeps hours and minutes of the part after the first space: text whose time
					// part is 21:30:00 gives 21:30.
					String[] times = startdatebuffer.toString().split(" ")[1].split(":");
					output.starttime = new StringBuilder(times[0]).append(":").append(times[1]).toString();
				}
			if (enddatebuffer != null && !(enddatebuffer.toString().equals("")))
				{
					String[] times = enddatebuffer.toString().split(" ")[1].split(":");
					output.endtime = new StringBuilder(times[0]).append(":").append(times[1]).toString();
				}
			if (titlebuffer != null && !(titlebuffer.toString().equals("")))
				output.name = titlebuffer.toString();
			// Nulling the buffers stops a value from one Program carrying into a following Program
			// that lacks that element.
			titlebuffer = startdatebuffer = enddatebuffer = durationbuffer = null;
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
		if (localName.equalsIgnoreCase("Title")) {
			istitle = true;
			titlebuffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("StartTime")) {
			isstartdate = true;
			startdatebuffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("Duration")) {
			isduration = true;
			durationbuffer = new StringBuffer();
		} else if (localName.equalsIgnoreCase("EndTime")) {
			isenddate = true;
			enddatebuffer = new StringBuffer();
		}
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	/**
	 * All three error callbacks do nothing, so this handler itself raises no exception for parse
	 * errors.
	 */
	public void error(SAXParseException exception) throws SAXException {
		
	}

	public void fatalError(SAXParseException exception) throws SAXException {
	
		
	}

	public void warning(SAXParseException exception) throws SAXException {
		
		
	}

}
