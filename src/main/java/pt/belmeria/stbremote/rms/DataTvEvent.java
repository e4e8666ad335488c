/*
 * Turns one recording event into a Parcelable object, either from a DOM element or from a Parcel.
 * The DOM constructor walks the event's direct children and hands the program element to
 * readprogram, which hands details to readdetails; each level only fills fields of the shared
 * program object. The Parcel constructor and writeToParcel form a pair that must list the same
 * eight strings in the same order, and CREATOR rebuilds objects through that constructor.
 */
package pt.belmeria.stbremote.rms;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parcelable scheduled recording, read from one event element of the RMS recordings reply:
 * eventId, channelId, channelName and program, whose id and details (name, description,
 * startTime as yyyyMMddHHmm, duration in seconds) end up in program and program.details. Element
 * names are matched case-insensitively; a missing one leaves its field null.
 */
public class DataTvEvent implements Parcelable {

	public String eventId;
	public String channelId;
	public String channelName;
	/**
	 * Created with the object, so readprogram, readdetails and the Parcel constructor can assign
	 * into program and program.details without null checks; both stay non-null even when the reply
	 * has no program element.
	 */
	public EventProgram program = new EventProgram();

	public static class EventProgram {
		public String id;
		public ProgramDetails details = new ProgramDetails();
	}

	public static class ProgramDetails {
		public String name;
		public String description;
		public String startTime;
		public String duration;
	}

	public DataTvEvent(Node event) {
		NodeList children = event.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text and comment nodes get names such as "#text" that match no branch, so whitespace
			// between elements is skipped; when a name repeats, the later value wins.
			String name = child.getNodeName();
			if (name.equalsIgnoreCase("eventId"))
				eventId = text(child);
			else if (name.equalsIgnoreCase("channelId"))
				channelId = text(child);
			else if (name.equalsIgnoreCase("channelName"))
				channelName = text(child);
			else if (name.equalsIgnoreCase("program"))
				readprogram(child);
		}
	}

	void readprogram(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String name = child.getNodeName();
			if (name.equalsIgnoreCase("id"))
				program.id = text(child);
			else if (name.equalsIgnoreCase("details"))
				readdetails(child);
		}
	}

	void readdetails(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String name = child.getNodeName();
			if (name.equalsIgnoreCase("name"))
				program.details.name = text(child);
			else if (name.equalsIgnoreCase("description"))
				program.details.description = text(child);
			else if (name.equalsIgnoreCase("startTime"))
				program.details.startTime = text(child);
			else if (name.equalsIgnoreCase("duration"))
				program.details.duration = text(child);
		}
	}

	static String text(Node node) {
		// getTextContent joins the text of all descendants, so markup nested in a field is
		// flattened, and trim drops the indentation of pretty-printed XML.
		return node.getTextContent().trim();
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	public DataTvEvent(Parcel in) {
		eventId = in.readString();
		channelId = in.readString();
		channelName = in.readString();
		// The field initializers have already run here, so program and program.details exist
		// before these reads.
		program.id = in.readString();
		program.details.name = in.readString();
		program.details.description = in.readString();
		program.details.startTime = in.readString();
		program.details.duration = in.readString();
	}

	public static final Parcelable.Creator<DataTvEvent> CREATOR = new Parcelable.Creator<DataTvEvent>() {
		public DataTvEvent createFromParcel(Parcel in) {
			return new DataTvEvent(in);
		}

		public DataTvEvent[] newArray(int size) {
			return new DataTvEvent[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Adding a field means writing it at the same position here and in the Parcel constructor, or
	 * every later field is read shifted.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eventId);
		dest.writeString(channelId);
		dest.writeString(channelName);
		dest.writeString(program.id);
		dest.writeString(program.details.name);
		dest.writeString(program.details.description);
		dest.writeString(program.details.startTime);
		dest.writeString(program.details.duration);
	}
}
