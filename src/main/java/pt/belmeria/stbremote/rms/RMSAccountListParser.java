package pt.belmeria.stbremote.rms;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the RMS login reply: the session id and one Account per account element, with
 * the account's id child. Names are matched case-insensitively.
 */
public class RMSAccountListParser extends DefaultHandler {

	public ArrayList<Account> output = new ArrayList<Account>();
	public String sessionid;

	Account account;
	StringBuffer text;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String name = localName;
		if (name.equalsIgnoreCase("account"))
			account = new Account();
		text = new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = localName;
		if (name.equalsIgnoreCase("sessionid")) {
			sessionid = text.toString().trim();
		} else if (name.equalsIgnoreCase("id") && account != null) {
			account.id = text.toString().trim();
		} else if (name.equalsIgnoreCase("account")) {
			output.add(account);
			account = null;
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
