/*
 * Robolectric tests that drive the box list screen, FoundBoxs, either from Remote5 or launched
 * directly. They check two things: what BoxInfoInterface stores under the gateway's BSSID, and the
 * connection state held in STBConnectionCurrentConfiguration. Each test runs on its own Host,
 * whose waitFor polls a condition until it holds or its time runs out, and the host is closed
 * after every test. The helpers list, row and connectedTo wrap the wait for a filled adapter, the
 * lookup of a row by IP and the check of current box plus state. The first-run flags are set
 * before Remote5 is launched.
 */
package pt.belmeria.oitvremote.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.BoxInfoInterface;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager.STBConnectionState;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/** Finding the boxes, connecting and the box list, against the box stand-ins on the test network. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own Host.
	 */
	Host host = new Host();

	/**
	 * Runs after every test, including one whose assertion threw, so the host is always closed.
	 */
	@After
	public void close() {
		host.close();
	}

	@Test
	public void discoveryOnStartFindsBothBoxesAndPickingOneConnects() {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		Remote5 remote = host.launch(Remote5.class, null);
		// With nothing stored yet, Remote5 starts another activity on its own; the wait allows 60
		// s for it, and follow hands back that activity as the box list.
		assertTrue(host.waitFor(60000, () -> shadowOf(remote).peekNextStartedActivity() != null));
		FoundBoxs boxes = (FoundBoxs) host.follow();

		// Boxes are stored per gateway, so they are read back with the same BSSID the host
		// reports.
		Vector<DataBoxInfo> stored = new BoxInfoInterface(host.app).getDataBoxListByGateway(Host.BSSID);
		assertEquals(2, stored.size());
		for (DataBoxInfo box : stored) {
			boolean two = box.getboxIP().equals("10.77.0.2");
			assertEquals(two ? "STANDIN-BOX-GUID-0002" : "STANDIN-BOX-GUID-0003", box.getboxGuid());
			assertEquals(two ? DataBoxInfo.BoxType.dvr : DataBoxInfo.BoxType.display, box.getBoxType());
			assertEquals(two, box.getSharingAllowed());
		}

		ListView list = (ListView) boxes.findViewById(R.id.boxdiscoverylv);
		assertTrue(host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		int row = ((DataBoxInfo) list.getAdapter().getItem(0)).getboxIP().equals("10.77.0.2") ? 0 : 1;
		shadowOf(list).performItemClick(row);
		// The connection is made asynchronously, so the test polls the static state, and once it
		// is connected the list screen must finish itself.
		assertTrue(host.waitFor(20000, () -> STBConnectionCurrentConfiguration.getSTBState() == STBConnectionState.connected));
		assertTrue(host.waitFor(5000, boxes::isFinishing));
		// Making remote current again lets pump run its pending work before its status text is
		// read.
		host.current = remote;
		host.pump();
		assertEquals(remote.getString(R.string.remote5_stbstatusconnected),
				((TextView) remote.findViewById(R.id.text_connected)).getText().toString());

		// the next start: the stored boxes are found again and the one in use connects without asking
		host.close();
		Remote5 again = host.launch(Remote5.class, null);
		assertTrue(host.waitFor(30000, () -> STBConnectionCurrentConfiguration.getCurrentSTB() != null
				&& STBConnectionCurrentConfiguration.getSTBState() == STBConnectionState.connected));
		assertEquals("10.77.0.2", STBConnectionCurrentConfiguration.getCurrentSTB().getboxIP());
		assertTrue(shadowOf(again).peekNextStartedActivity() == null);
	}

	/**
	 * Waits up to 60 s for an adapter holding exactly count rows, so callers can index the rows
	 * safely; the test fails if that never happens.
	 */
	ListView list(FoundBoxs boxes, int count) {
		ListView list = (ListView) boxes.findViewById(R.id.boxdiscoverylv);
		assertTrue(host.waitFor(60000, () -> list.getAdapter() != null && list.getAdapter().getCount() == count));
		return list;
	}

	/**
	 * Returns the first row whose box has that IP; a missing box fails the test here instead of
	 * returning -1.
	 */
	int row(ListView list, String ip) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((DataBoxInfo) list.getAdapter().getItem(i)).getboxIP().equals(ip))
				return i;
		throw new AssertionError("no row for " + ip);
	}

	/**
	 * The null check comes first because there is no current box after a disconnect; both the IP
	 * and the connected state must match.
	 */
	boolean connectedTo(String ip) {
		DataBoxInfo current = STBConnectionCurrentConfiguration.getCurrentSTB();
		return current != null && current.getboxIP().equals(ip)
				&& STBConnectionCurrentConfiguration.getSTBState() == STBConnectionState.connected;
	}

	@Test
	public void boxListConnectsDisconnectsRefreshesAndRenames() {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		Remote5 remote = host.launch(Remote5.class, null);
		// Tapping the connection status text opens the box list.
		remote.findViewById(R.id.text_connected).performClick();
		FoundBoxs boxes = (FoundBoxs) host.follow();
		ListView list = list(boxes, 2);
		shadowOf(list).performItemClick(row(list, "10.77.0.3"));
		assertTrue(host.waitFor(20000, () -> connectedTo("10.77.0.3") && boxes.isFinishing()));

		// open it again: the box in use is ticked, and a tap on it disconnects
		host.current = remote;
		// Remote is made current before the click so that follow picks up the activity started
		// from it.
		remote.findViewById(R.id.text_connected).performClick();
		FoundBoxs again = (FoundBoxs) host.follow();
		ListView list2 = list(again, 2);
		// Waits for the row to be flagged in use (1), for no connect action to be in progress and
		// for the connection to hold, so the tap below acts on a settled connection.
		assertTrue(host.waitFor(20000, () -> ((DataBoxInfo) list2.getAdapter().getItem(row(list2, "10.77.0.3"))).getInUse() == 1
				&& !STBRemoteControl.isActionInProgress(STBRemoteControl.ACTION_CONNECT_STB) && connectedTo("10.77.0.3")));
		shadowOf(list2).performItemClick(row(list2, "10.77.0.3"));
		// Tapping the box in use disconnects it: the state leaves connected and no current box
		// remains.
		assertTrue(host.waitFor(20000, () -> STBConnectionCurrentConfiguration.getSTBState() != STBConnectionState.connected
				&& STBConnectionCurrentConfiguration.getCurrentSTB() == null));

		// refresh rescans the network
		int from = Host.boxLog("10.77.0.2").size();
		again.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(host.waitFor(60000, () -> Host.boxLog("10.77.0.2", from).contains("info reported")));
		ListView list3 = list(again, 2);

		// a long press renames a box, and the name stays
		int two = row(list3, "10.77.0.2");
		// The long click is fired straight through the listener, with the row's view and with its
		// index as both position and id.
		list3.getOnItemLongClickListener().onItemLongClick(list3, list3.getChildAt(two), two, two);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.entry)).setText("Sala");
		// The positive button saves the text typed into the rename prompt.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(60000, () -> list.getAdapter() != null
				&& "Sala".equals(((DataBoxInfo) list3.getAdapter().getItem(row(list3, "10.77.0.2"))).getboxName())));
		for (DataBoxInfo box : new BoxInfoInterface(host.app).getDataBoxListByGateway(Host.BSSID))
			assertEquals(box.getboxIP().equals("10.77.0.2") ? "Sala" : "10.77.0.3", box.getboxName());
	}

	@Test
	public void addingABoxByItsAddress() {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		// Launched directly, the list starts searching behind a dialog; cancelling it at once and
		// letting 3 s pass must leave nothing stored.
		FoundBoxs boxes = host.launch(FoundBoxs.class, null);
		ShadowDialog.getLatestDialog().cancel(); // the user stops the search at once
		host.run(3000);
		assertEquals(0, new BoxInfoInterface(host.app).getDataBoxListByGateway(Host.BSSID).size());

		// Item 4 opens the dialog for adding a box by its address.
		boxes.onOptionsItemSelected(new RoboMenuItem(4));
		DialogAddNewSTB dialog = (DialogAddNewSTB) ShadowDialog.getLatestDialog();
		EditText address = (EditText) dialog.findViewById(R.id.dialogaddnewstb_ipaddress_et_1);
		// An address of only three parts is refused with the error toast, and the dialog stays
		// open for another try.
		address.setText("10.77.0");
		dialog.findViewById(R.id.dialogaddnewstb_ipaddress_gobutton).performClick();
		host.pump();
		assertEquals(boxes.getString(R.string.dialogaddnewstb_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// A complete address connects, and the box is stored once, marked manual, and shown as the
		// only row.
		address.setText("10.77.0.3");
		dialog.findViewById(R.id.dialogaddnewstb_ipaddress_gobutton).performClick();
		assertTrue(host.waitFor(30000, () -> connectedTo("10.77.0.3")));
		Vector<DataBoxInfo> stored = new BoxInfoInterface(host.app).getDataBoxListByGateway(Host.BSSID);
		assertEquals(1, stored.size());
		assertEquals("STANDIN-BOX-GUID-0003", stored.get(0).getboxGuid());
		assertTrue(stored.get(0).getmanual()); // added by its address
		assertEquals("10.77.0.3", ((DataBoxInfo) list(boxes, 1).getAdapter().getItem(0)).getboxIP());
	}
}
