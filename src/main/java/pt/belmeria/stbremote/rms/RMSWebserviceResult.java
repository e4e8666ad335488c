package pt.belmeria.stbremote.rms;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * Outcome of an RMS operation, read from the first code element of any reply:
 * "ok", "504" (bad credentials) or "505" (session expired). Anything else, a missing code or a
 * reply that is not XML gives undefined.
 */
public class RMSWebserviceResult {

	public enum OperationCode {
		ok,
		code_504,
		code_505,
		undefined
	}

	public OperationCode operactioncode = OperationCode.undefined;

	public RMSWebserviceResult(String xml) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			NodeList codes = document.getElementsByTagName("code");
			if (codes.getLength() > 0) {
				String code = codes.item(0).getTextContent().trim();
				if (code.equalsIgnoreCase("ok"))
					operactioncode = OperationCode.ok;
				else if (code.equals("504"))
					operactioncode = OperationCode.code_504;
				else if (code.equals("505"))
					operactioncode = OperationCode.code_505;
			}
		} catch (Exception e) {
			if (STBRemoteCurrentConfiguration.DEBUG_SHOW_EXCEPTIONS)
				e.printStackTrace();
		}
	}
}
