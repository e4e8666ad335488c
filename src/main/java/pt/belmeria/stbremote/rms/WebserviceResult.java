package pt.belmeria.stbremote.rms;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Body of a recording schedule or unschedule reply: a result element that reads "success" when
 * the recording was set or removed, and the data elements that go with it. For a schedule they
 * are the account id, the programme id and the new event id, in that order.
 */
public class WebserviceResult {

	String result;
	ArrayList<String> data = new ArrayList<String>();

	public WebserviceResult(Document document) {
		NodeList results = document.getElementsByTagName("result");
		if (results.getLength() > 0)
			result = results.item(0).getTextContent().trim();

		NodeList datalist = document.getElementsByTagName("data");
		for (int i = 0; i < datalist.getLength(); i++)
			data.add(datalist.item(i).getTextContent().trim());
	}

	public boolean resultIsRecordingSuccess() {
		return "success".equalsIgnoreCase(result);
	}

	public String[] getDataForRecordingSuccess() {
		return data.toArray(new String[data.size()]);
	}
}
