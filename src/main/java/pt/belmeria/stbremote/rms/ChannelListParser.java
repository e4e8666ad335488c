package pt.belmeria.stbremote.rms;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the RMS channel list: one RMSDataChannel per channel element, from its id,
 * acronym, name, description, category, iconurl and order children. Names are matched
 * case-insensitively; an order that is missing or not a number stays 0.
 */
public class ChannelListParser extends DefaultHandler {

	public ArrayList<RMSDataChannel> output = new ArrayList<RMSDataChannel>();

	RMSDataChannel channel;
	StringBuffer text;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String name = localName;
		if (name.equalsIgnoreCase("channel"))
			channel = new RMSDataChannel();
		text = new StringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = localName;
		if (channel != null) {
			String value = text.toString().trim();
			if (name.equalsIgnoreCase("channel")) {
				output.add(channel);
				channel = null;
			} else if (name.equalsIgnoreCase("id")) {
				channel.id = value;
			} else if (name.equalsIgnoreCase("acronym")) {
				channel.acronym = value;
			} else if (name.equalsIgnoreCase("name")) {
				channel.name = value;
			} else if (name.equalsIgnoreCase("description")) {
				channel.description = value;
			} else if (name.equalsIgnoreCase("category")) {
				channel.category = value;
			} else if (name.equalsIgnoreCase("iconurl")) {
				channel.iconurl = value;
			} else if (name.equalsIgnoreCase("order")) {
				try {
					channel.order = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					channel.order = 0;
				}
			}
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
