/*
 * Builds the guide for one chosen day from a SAX stream, turning Program elements into RMSEPGItem
 * entries. startElement opens a fresh buffer and raises a flag for Title, StartTime, EndTime, Id,
 * Duration and Description. characters fills the buffer of the raised flag, and endElement lowers
 * it. When Program closes, the text is copied into an item, start and end are parsed as dates, and
 * a day filter against the year, month and day given to the constructor decides whether it joins
 * output. Element names are matched case-sensitively.
 */
package pt.belmeria.stbremote.sapo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pt.belmeria.stbremote.rms.RMSEPGItem;

public class SapoEPGParser implements ContentHandler, ErrorHandler {

	public ArrayList<RMSEPGItem> output = new ArrayList<RMSEPGItem>();
	/**
	 * targetmonth is 1-based (January is 1), matching the Calendar.MONTH + 1 values it is compared
	 * with in the filter.
	 */
	int targetmonth, targetyear, targetday;
	
	

	boolean istitle = false;
	boolean isstarttime = false;
	boolean isendtime = false;
	boolean isid = false;
	boolean isduration = false;
	boolean isdescription = false;

	StringBuffer titlebuffer;
	StringBuffer starttimebuffer;
	StringBuffer endtimebuffer;
	StringBuffer idbuffer;
	StringBuffer durationbuffer;
	StringBuffer descriptionbuffer;

	public SapoEPGParser(int year, int month, int day) {
		targetmonth = month;
		targetyear = year;
		targetday = day;
	}
	
	/**
	 * Text may arrive in several chunks, hence append; only the first raised flag in this order
	 * receives a chunk.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (istitle) {
			titlebuffer.append(new String(ch, start, length));
		} else if (isendtime) {
			endtimebuffer.append(new String(ch, start, length));
		} else if (isstarttime) {
			starttimebuffer.append(new String(ch, start, length));
		} else if (isid) {
			idbuffer.append(new String(ch, start, length));
		} else if (isduration) {
			durationbuffer.append(new String(ch, start, length));
		} else if (isdescription) {
			descriptionbuffer.append(new String(ch, start, length));
		}

	}

	public void endDocument() throws SAXException {
		
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("Title")) {
			istitle = false;
		} else if (localName.equals("StartTime")) {
			isstarttime = false;
		} else if (localName.equals("EndTime")) {
			isendtime = false;
		} else if (localName.equals("Id")) {
			isid = false;
		} else if (localName.equals("Duration")) {
			isduration = false;
		} else if (localName.equals("Description")) {
			isdescription = false;
		} else if (localName.equals("Program")) {
			
			// cria o item
			RMSEPGItem temp = new RMSEPGItem();
			if(titlebuffer != null && !(titlebuffer.toString().equals("")))
				temp.name = titlebuffer.toString();
			if (starttimebuffer != null && !(starttimebuffer.toString().equals(""))) {
				// Expects date and time separated by exactly one space; any other shape leaves
				// temp.starttime unset.
				String[] times = starttimebuffer.toString().split(" ");
				if (times.length==2) {
					String[] times2 = times[1].split(":");
					if (times2.length == 2) {
						// Seconds are dropped when present, so 21:30:00 and 21:30 both give 21:30.
						temp.starttime = new StringBuilder(times2[0]).append(":").append(times2[1]).toString();
					} else if (times2.length ==3) {
						temp.starttime = new StringBuilder(times2[0]).append(":").append(times2[1]).toString();
					}
				}
			}
			
			if (endtimebuffer != null && !(endtimebuffer.toString().equals(""))) {
				String[] times = endtimebuffer.toString().split(" ");
				if (times.length == 2) {
					String[] times2 = times[1].split(":");
					if (times2.length == 2) {
						temp.endtime = new StringBuilder(times2[0]).append(":").append(times2[1]).toString();
					} else if (times2.length == 3) {
						temp.endtime = new StringBuilder(times2[0]).append(":").append(times2[1]).toString();
					}
				}
			}
			
			if (idbuffer != null && !(idbuffer.toString().equals("")))
				temp.id = idbuffer.toString();
			// This parse sits outside the try below, so a Duration with non-numeric text throws
			// out of endElement.
			if (durationbuffer != null && !(durationbuffer.toString().equals("")))
				temp.duration = Integer.parseInt(durationbuffer.toString());
			if (descriptionbuffer != null && !(descriptionbuffer.toString().equals("")))
				temp.description = descriptionbuffer.toString();
			
			// se o programa exibido é criado no dia seleccionado
			
			try {
				int localstartyear,
					localstartmonth,
					localstartday,
					localstarthour,
					localstartminute,
					localendyear,
					localendmonth,
					localendday,
					localendhour,
					localendminute;
				
				// Stays false if anything below throws, so a Program with missing or unparsable
				// start or end text is never added.
				boolean add = false;

				SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Both times are read in the device's default time zone.
				Date startDate = formater.parse(starttimebuffer.toString());
				Calendar startcal = Calendar.getInstance();
				startcal.setTime(startDate);
				
				startDate = formater.parse(endtimebuffer.toString());
				Calendar endcal = Calendar.getInstance();
				endcal.setTime(startDate);
				
				localstartyear = startcal.get(Calendar.YEAR);
				localstartmonth = startcal.get(Calendar.MONTH)+1;
				localstartday = startcal.get(Calendar.DAY_OF_MONTH);
				localstarthour = startcal.get(Calendar.HOUR_OF_DAY);
				localstartminute = startcal.get(Calendar.MINUTE);
				
				localendyear = endcal.get(Calendar.YEAR);
				localendmonth = endcal.get(Calendar.MONTH)+1;
				localendday = endcal.get(Calendar.DAY_OF_MONTH);
				localendhour = endcal.get(Calendar.HOUR_OF_DAY);
				localendminute = endcal.get(Calendar.MINUTE);
				
				// A start in a month other than targetmonth is added only if it is on the day
				// before the target day and crosses midnight. The day checks below apply only
				// within targetmonth.
				if (localstartmonth != targetmonth) {
					// Example: for target day 1 of a month, prevcal lands on the last day of the
					// month before, so a program starting there at 23:30 and ending at 00:30
					// qualifies because 0 < 23.
					Calendar prevcal = Calendar.getInstance();
					// clear() resets every field first, so prevcal carries no time of day from the
					// current moment.
					prevcal.clear();
					prevcal.set(targetyear, targetmonth-1, targetday);
					prevcal.add(Calendar.DAY_OF_MONTH, -1);
					if (localstartyear == prevcal.get(Calendar.YEAR)
							&& localstartmonth == prevcal.get(Calendar.MONTH)+1
							&& localstartday == prevcal.get(Calendar.DAY_OF_MONTH)
							&& localendhour < localstarthour) {
						add = true;
					}
				} else {
					// A start one day earlier counts only if the end hour is below the start hour,
					// meaning the program runs past midnight: 23:00 to 01:00 passes since 1 < 23.
					if (localstartday == targetday-1)  {
						if (localendhour < localstarthour) {
							add = true;	
						}
					} else if (localstartday == targetday)  {
						
						// Any program starting on the target day is kept, whatever its end.
						add = true;	
						
					} 
					
					// se o dia seleccionado for hoje
					if( (targetday == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ) ) {

						// exclui os programas que terminam hoje antes da hora actual
						if (localendday == targetday && localendhour < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
							// Only hours are compared: with the clock at 14:10, a program ending
							// at 14:50 stays because 14 < 14 is false, while one ending at 13:59
							// is dropped.
							add = false;
						}
					}
				}
					
				if (add) {
					output.add(temp);
				}
				
			} catch (Exception e) {
				// Parse failures are printed and the item is skipped; later Program elements are
				// still processed.
				e.printStackTrace();
			}
			// Clears four buffers so their text does not carry into the next Program; idbuffer and
			// descriptionbuffer are replaced only when their next element opens.
			titlebuffer = starttimebuffer = endtimebuffer = durationbuffer = null;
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
		if (localName.equals("Title")) {
			istitle = true;
			titlebuffer = new StringBuffer();
		} else if (localName.equals("StartTime")) {
			isstarttime = true;
			starttimebuffer = new StringBuffer();
		} else if (localName.equals("EndTime")) {
			isendtime = true;
			endtimebuffer = new StringBuffer();
		} else if (localName.equals("Id")) {
			isid = true;
			idbuffer = new StringBuffer();
		} else if (localName.equals("Duration")) {
			isduration = true;
			durationbuffer = new StringBuffer();
		} else if (localName.equals("Description")) {
			isdescription = true;
			descriptionbuffer = new StringBuffer();
		}
		
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		
	}

	/**
	 * The error callbacks do nothing, so this handler raises no exception for parse errors itself.
	 */
	public void error(SAXParseException exception) throws SAXException {
		
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		
		
	}

	public void warning(SAXParseException exception) throws SAXException {
		
		
	}

}
