package pt.belmeria.stbremote.rms;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the RMS backup login reply, which carries a session id and a single account id.
 * Names are matched case-insensitively.
 */
public class RMSAccountListParserBackup extends DefaultHandler {

	public String sessionid;
	public String accountid;

	StringBuffer text;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = localName;
		if (name.equalsIgnoreCase("sessionid"))
			sessionid = text.toString().trim();
		else if (name.equalsIgnoreCase("accountid"))
			accountid = text.toString().trim();
		text = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (text != null)
			text.append(ch, start, length);
	}
}
