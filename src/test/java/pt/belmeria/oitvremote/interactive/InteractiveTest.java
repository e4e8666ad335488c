/*
 * Drives the remote's interactive-apps screen under Robolectric. Each test connects a box through
 * Host, then opens the catalogue from Remote5's menu by way of the buffer activity. It then checks
 * the grid, what a tap makes the box log, or the disconnected case. Host supplies the app, the
 * waits and the box logs. Box log positions are taken before each action, so only lines logged
 * after it are checked.
 */
package pt.belmeria.oitvremote.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.stbconnection.control.STBConnectionService;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager.STBConnectionState;
import pt.belmeria.stbremote.applications.ApplicationCategory;
import pt.belmeria.stbremote.control.STBRemoteControl;

/** The operator's interactive apps: the catalogue from the operator stand-in, an app opened on box 10.77.0.2. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveTest {
	static final String BOX = "10.77.0.2";
	Host host = new Host();

	@After
	public void close() {
		host.close();
		// switch_to_first_screen is static, so a value set in one test would still hold in the
		// next test in the same JVM; resetting it keeps every test starting from false.
		Remote5.switch_to_first_screen = false;
	}

	/** Remote5's menu, interactive (MENU_MEOFRONT); the buffer loads what it must and opens the tabs. */
	RemoteFrontT openInteractive(Remote5 remote) {
		remote.onOptionsItemSelected(new RoboMenuItem(2));
		// The menu starts the buffer first; the wait gives it up to 60 s to load and queue its own
		// start of the tabs screen, and follow then returns that screen.
		Activity buffer = host.follow();
		assertTrue(host.waitFor(60000, () -> shadowOf(buffer).peekNextStartedActivity() != null));
		return (RemoteFrontT) host.follow();
	}

	@Test
	public void catalogueLoadsIntoTabsWithIconsAndIsStoredForTheNextVisit() {
		Remote5 remote = host.connectBox(BOX);
		RemoteFrontT front = openInteractive(remote);
		GridView grid = (GridView) front.findViewById(R.id.gridview_default);
		// the one category this app's task stores, as a tab, showing the stand-in's four apps
		// (stubs/data/interactive), each with the icon the stand-in served
		assertEquals("Default", front.getTabHost().getCurrentTabTag());
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Notícias", ((ApplicationCategory) grid.getAdapter().getItem(0)).getName());
		for (int i = 0; i < 4; i++) {
			ImageView icon = (ImageView) grid.getAdapter().getView(i, null, grid);
			// Robolectric reports -1 for a drawable not built from any resource id, so the icon
			// came from decoded image data rather than a bundled drawable.
			assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId()); // not the fallback R.drawable.icon
			assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		}

		// the next visit opens the tabs at once from what is stored, with no download
		remote.onOptionsItemSelected(new RoboMenuItem(2));
		Intent intent = shadowOf(remote).getNextStartedActivity();
		// The second visit is replayed by hand: the intent Remote5 queued is built into a fresh
		// buffer, which must start the tabs screen straight away during setup.
		MeoInteractivoBuffer buffer = Robolectric.buildActivity(MeoInteractivoBuffer.class, intent).setup().get();
		assertEquals(RemoteFrontT.class.getName(), shadowOf(buffer).getNextStartedActivity().getComponent().getClassName());
		// Every queued service start is drained, and none may carry the population action, which
		// would mean the catalogue was fetched again.
		for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; )
			assertFalse(STBRemoteControl.ACTION_MEOFRONT_POPULATION.equals(started.getAction()));
	}

	@Test
	public void tappingAnAppOpensItsUrlOnTheBoxAndTheRemoteGoesBackToItsFirstPage() {
		Remote5 remote = host.connectBox(BOX);
		ViewPager pager = (ViewPager) remote.findViewById(R.id.horizontalgestures);
		// Position 252 fails the first-page check below, since (252 - 250) % 4 is 2, so passing
		// that check later proves the pager really moved.
		pager.setCurrentItem(252);
		RemoteFrontT front = openInteractive(remote);
		// Only box log lines after this index are searched, so earlier connection traffic cannot
		// satisfy the wait.
		int from = Host.boxLog(BOX).size();
		shadowOf((GridView) front.findViewById(R.id.gridview_default)).performItemClick(1);
		assertTrue(host.waitFor(20000, () -> front.isFinishing()
				&& Host.boxLog(BOX, from).contains("shows page:http://10.77.0.1:8091/interactive/app/meteo")));

		// Remote5 comes back to the front and swipes to its first page
		assertEquals(remote, host.back());
		assertEquals(0, (pager.getCurrentItem() - 250) % 4);
	}

	@Test
	public void withNoBoxConnectedATapSendsNothingAndTheStatusBarSaysSo() {
		Remote5 remote = host.connectBox(BOX);
		RemoteFrontT front = openInteractive(remote);
		STBConnectionService.DisconnectSTB(host.app, true);
		// Waits until the shared connection state leaves connected, then lets 500 ms pass so the
		// status text can update before it is read.
		assertTrue(host.waitFor(10000, () -> STBConnectionCurrentConfiguration.getSTBState() != STBConnectionState.connected));
		host.run(500);
		assertEquals(front.getString(R.string.remote5_stbstatusdisconnected),
				((TextView) front.findViewById(R.id.text_connected2)).getText().toString());

		int from = Host.boxLog(BOX).size();
		shadowOf((GridView) front.findViewById(R.id.gridview_default)).performItemClick(0);
		// The tap must queue no service start; after 3 s the screen must still be open and the box
		// log unchanged.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.run(3000);
		assertFalse(front.isFinishing());
		assertTrue(Host.boxLog(BOX, from).isEmpty());
	}
}
