package pt.belmeria.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for Android's default SAX parser factory on the JVM host: the JDK's parser, made
 * namespace-aware as Android's is, so that the app's handlers get localName filled.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		jdk.setNamespaceAware(awareness);
	}

	@Override
	public boolean isNamespaceAware() {
		return jdk.isNamespaceAware();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
