/*
 * Tests that drive the remote screen through the Host harness against one box and read back what
 * reached it. Each test first notes the box log's length, then acts by tapping keys, typing into
 * the hidden text field or pressing the VOD key, and inspects only the log lines added after that
 * point. Key tests wait until enough "key " lines have arrived, then require an exact match, so
 * any missing, extra or reordered press fails. The last test asks for the connection state by
 * broadcast and checks the answer.
 */
package pt.belmeria.oitvremote.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.stbremote.control.STBRemoteControl;

/** Keys, text, the VOD rose button and the connection state, sent to the box stand-in 10.77.0.2. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {
	static final String BOX = "10.77.0.2";
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/**
	 * Returns the codes of the key presses logged since index from: only lines starting with "key
	 * " count, and those four characters are cut off, so "key 38" becomes "38".
	 */
	List<String> keysSince(int from) {
		List<String> keys = new ArrayList<>();
		for (String line : Host.boxLog(BOX, from))
			if (line.startsWith("key "))
				keys.add(line.substring(4));
		return keys;
	}

	@Test
	public void keysOfEachPageReachTheBoxInOrder() {
		Remote5 remote = host.connectBox(BOX);
		// Lines already logged while connecting are left out of every later keysSince(from).
		int from = Host.boxLog(BOX).size();
		ViewPager pager = (ViewPager) remote.findViewById(R.id.horizontalgestures);
		// a page each (0 arrows and colours, 1 digits, 2 playback), swiped to as a user would
		int[][] pages = { { R.id.key_up, R.id.key_ok, R.id.key_left, R.id.key_channelup, R.id.key_volumedown,
				R.id.key_red, R.id.key_blue, R.id.key_back, R.id.key_power },
				{ R.id.key_num1, R.id.key_num9, R.id.key_num0, R.id.key_volumeup_2 },
				{ R.id.key_playpause, R.id.key_record, R.id.key_stop, R.id.key_forward }, { R.id.key_guide } };
		for (int page = 0; page < pages.length; page++) {
			// Page 0 of the table is pager item 250, and each later page is the next item.
			pager.setCurrentItem(250 + page);
			for (int key : pages[page]) {
				host.tap(remote.findViewById(key));
				// Lets each tap be handled before the next one, so the presses stay in table
				// order.
				host.run(600);
			}
		}
		// Eighteen codes, one per key in the table, in the same order (9 + 4 + 4 + 1 keys).
		List<String> expected = List.of("38", "13", "37", "33", "174", "140", "143", "8", "233", "49", "57", "48",
				"175", "179", "225", "123", "121", "112");
		// Waits only for the count; the exact comparison below then rejects wrong or extra codes.
		assertTrue(host.waitFor(10000, () -> keysSince(from).size() >= expected.size()));
		assertEquals(expected, keysSince(from));
	}

	@Test
	public void typedTextReachesTheBoxAsMultiTapPresses() {
		Remote5 remote = host.connectBox(BOX);
		int from = Host.boxLog(BOX).size();
		remote.onOptionsItemSelected(new RoboMenuItem(12)); // MENU_KEYBOARD
		EditText text = (EditText) remote.findViewById(R.id.invisibileedittext);
		for (char c : "tv 9".toCharArray()) {
			text.append(String.valueOf(c));
			// An empty field shows the app has taken the character, so the next one is appended on
			// its own.
			assertTrue(host.waitFor(5000, () -> text.getText().length() == 0));
		}
		// t: 8 once; v: 8 three times (after a pause on the same key); space: 0; 9: after w x y z
		List<String> expected = List.of("56", "56", "56", "56", "48", "57", "57", "57", "57", "57");
		assertTrue(host.waitFor(15000, () -> keysSince(from).size() >= expected.size()));
		assertEquals(expected, keysSince(from));
	}

	@Test
	public void lettersTypedAtOnceAllReachTheBox() {
		Remote5 remote = host.connectBox(BOX);
		int from = Host.boxLog(BOX).size();
		remote.onOptionsItemSelected(new RoboMenuItem(12)); // MENU_KEYBOARD
		((EditText) remote.findViewById(R.id.invisibileedittext)).append("tv"); // both before the next poll
		// Both letters sit on key 8, so t takes 1 press and v takes 3: four presses, the same as
		// when typed one at a time.
		List<String> expected = List.of("56", "56", "56", "56");
		assertTrue(host.waitFor(15000, () -> keysSince(from).size() >= expected.size()));
		assertEquals(expected, keysSince(from));
	}

	@Test
	public void vodKeyOpensTheRoseButtonPageOnTheBox() {
		Remote5 remote = host.connectBox(BOX);
		int from = Host.boxLog(BOX).size();
		host.tap(remote.findViewById(R.id.key_vod));
		assertTrue(host.waitFor(15000, () -> Host.boxLog(BOX, from).stream().anyMatch(l -> l.startsWith("shows page:"))));
		// Checked only once the page line has arrived, so the key press is already in the log by
		// then.
		assertTrue(Host.boxLog(BOX, from).contains("key 237"));
	}

	@Test
	public void connectionStateAnswersWhetherTheBoxIsConnected() {
		host.connectBox(BOX);
		List<Boolean> answers = new ArrayList<>();
		IntentFilter filter = STBRemoteControl.RetrieveIntentFilterControlToPresentation();
		// Without this action the receiver would not hear the connection-state answer.
		filter.addAction(STBRemoteControl.ACTION_RETRIEVE_CONNECTION_STATE);
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as false, so only an explicit true passes the check below.
				answers.add(intent.getBooleanExtra("isconnected", false));
			}
		}, filter);
		STBRemoteControl.RetrieveConnectionState(host.app);
		assertTrue(host.waitFor(5000, () -> !answers.isEmpty()));
		assertTrue(answers.get(0));
	}
}
