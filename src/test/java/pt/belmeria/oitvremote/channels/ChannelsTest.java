/*
 * Each test builds its own Host, connects Remote5 to the box at BOX, turns to the logo wall and
 * loads the channel list from the operator's services, then drives the app through taps, menu
 * items and dialogs. Results are checked through what the screens show and through the lines the
 * box logs, read with Host.boxLog. The tests cover the wall's order, tuning, how favourites
 * reorder and persist, a stopped population task, and an unreachable channel service. The @After
 * close resets the process statics, so no test sees another's session, connection or cached
 * channels.
 */
package pt.belmeria.oitvremote.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.OIURLManager;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.favorites.AddFavorites;
import pt.belmeria.oitvremote.favorites.Favorites;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.channels.ChannelsManager.SearchType;
import pt.belmeria.stbremote.channels.ChannelsManager.SortMethod;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteURLManager;
import pt.belmeria.stbremote.control.tasks.PopulateChannelList;
import pt.belmeria.stbremote.datamodel.Channel;

/**
 * The channel list from the operator's stand-in (RMS and the logos), the logo wall, favourites and
 * tuning the box stand-in 10.77.0.2 to a channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsTest {
	/**
	 * The address connectBox adds and connects to; the tuning checks read the lines logged under
	 * it.
	 */
	static final String BOX = "10.77.0.2";
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Host, with Wi-Fi set
	 * only while the test network's bridge is up.
	 */
	Host host = new Host();

	@After
	public void close() {
		// Without this, the channel cache, the box connection and the operator session would carry
		// into the next test.
		host.close();
	}

	/** Remote5 on its logo wall page. */
	Remote5 logoWall() {
		// Throws if the box is not added, or not connected, within 30 s each.
		Remote5 remote = host.connectBox(BOX);
		((ViewPager) remote.findViewById(R.id.horizontalgestures)).setCurrentItem(249, false);
		// Lets the page change and anything it posts run before the caller looks at the wall.
		host.pump();
		return remote;
	}

	/** The logo wall's button loads the list behind the percent dialog; the wall then fills. */
	GridView populate(Remote5 remote) {
		host.tap(remote.findViewById(R.id.logowallemptyviewbutton));
		// Taken right after the tap, while the progress dialog is still the latest one, so later
		// dialogs cannot replace it.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// One sample per pump. The check below needs at least one value strictly between 0 and
		// 100, so a dialog that jumps from 0 straight to the end fails.
		List<Integer> progress = new ArrayList<>();
		GridView wall = (GridView) remote.findViewById(R.id.allchannelsgridview);
		assertTrue(host.waitFor(60000, () -> {
			progress.add(dialog.getProgress());
			return wall.getAdapter() != null && wall.getAdapter().getCount() > 0;
		}));
		assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 100));
		// The dialog is dismissed once the wall has items.
		assertTrue(!dialog.isShowing());
		return wall;
	}

	@Test
	public void theLogoWallButtonLoadsTheChannelsWithTheirLogos() {
		Remote5 remote = logoWall();
		GridView wall = populate(remote);
		// With no favourites, the wall keeps the operator's list order.
		assertEquals(List.of("UM", "DOIS", "NOT", "DESP", "FILM", "KIDS", "MUS"), shown(wall));
		for (int i = 0; i < 6; i++)
			assertTrue(wall.getAdapter().getView(i, null, wall) instanceof ImageView);
		// the operator has no logo for MUS: its acronym stands in its place
		RelativeLayout noLogo = (RelativeLayout) wall.getAdapter().getView(6, null, wall);
		// The placeholder is a layout whose first child is the text view holding the acronym.
		assertEquals("MUS", ((TextView) noLogo.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, remote.findViewById(R.id.logowallemptyviewbutton).getVisibility());
		assertEquals(View.GONE, remote.findViewById(R.id.logowallemptyview).getVisibility());
	}

	/** The acronyms a list or the wall shows, in order. */
	static List<String> shown(AdapterView<?> view) {
		List<String> acronyms = new ArrayList<>();
		// A view with no adapter yields an empty list, which the error test relies on.
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++)
			acronyms.add(((Channel) view.getAdapter().getItem(i)).acronym);
		return acronyms;
	}

	/** A long press on the item showing this acronym, then the answer yes to the question it asks. */
	String longPressAndConfirm(AdapterView<?> view, String acronym) {
		int i = shown(view).indexOf(acronym);
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(i), i, 0);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is read before the positive click closes the dialog.
		String text = shadowOf(question).getMessage().toString();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delivers the result of the change, so the lists refresh before the caller's next check.
		host.pump();
		return text;
	}

	@Test
	public void tappingALogoOrAFavouriteTunesTheBox() throws Exception {
		Remote5 remote = logoWall();
		GridView wall = populate(remote);
		// Only the lines logged after this count, so earlier tunings cannot satisfy the check.
		int from = Host.boxLog(BOX).size();
		shadowOf(wall).performItemClick(shown(wall).indexOf("NOT"));
		assertTrue(host.waitFor(15000, () -> Host.boxLog(BOX, from).contains("shows channel NOT")));

		// Marked straight in the store rather than through the wall.
		ChannelsManager.SetFavorite(host.app, "MUS", true);
		remote.onOptionsItemSelected(new RoboMenuItem(8)); // MENU_FAVS
		// Remote5 is stopped beneath, so the list results reach only the Favorites screen.
		Favorites favourites = (Favorites) host.followCovering();
		ListView list = (ListView) favourites.findViewById(R.id.favoriteslist);
		assertTrue(host.waitFor(10000, () -> shown(list).equals(List.of("MUS"))));
		int from2 = Host.boxLog(BOX).size();
		shadowOf(list).performItemClick(0);
		assertTrue(host.waitFor(15000, () -> Host.boxLog(BOX, from2).contains("shows channel MUS")));
	}

	@Test
	public void favouritesChosenOnTheWallAndTheFavouritesScreenStayAfterARestart() {
		Remote5 remote = logoWall();
		GridView wall = populate(remote);
		assertEquals("Adicionar Filmes aos favoritos?", longPressAndConfirm(wall, "FILM"));
		// A new favourite moves to the front of the wall.
		assertTrue(host.waitFor(10000, () -> shown(wall).get(0).equals("FILM")));
		longPressAndConfirm(wall, "KIDS");
		// Favourites come first, in the order they were added, then the other channels in list
		// order.
		assertTrue(host.waitFor(10000, () -> shown(wall).subList(0, 3).equals(List.of("FILM", "KIDS", "UM"))));
		assertEquals("Remover Filmes dos favoritos?", longPressAndConfirm(wall, "FILM"));
		// Once removed, FILM goes back to its place in list order.
		assertTrue(host.waitFor(10000, () -> shown(wall).equals(List.of("KIDS", "UM", "DOIS", "NOT", "DESP", "FILM", "MUS"))));

		remote.onOptionsItemSelected(new RoboMenuItem(8)); // MENU_FAVS
		Favorites favourites = (Favorites) host.followCovering();
		ListView list = (ListView) favourites.findViewById(R.id.favoriteslist);
		assertTrue(host.waitFor(10000, () -> shown(list).equals(List.of("KIDS"))));

		// "add": every channel, the favourites ticked; a tap ticks or unticks one
		favourites.findViewById(R.id.buttonaddfavorite).performClick();
		AddFavorites add = (AddFavorites) host.followCovering();
		ListView all = (ListView) add.findViewById(R.id.newfavoriteslist);
		// Seven rows, one for each channel.
		assertTrue(host.waitFor(10000, () -> all.getChildCount() == 7));
		// DOIS is tapped twice, ticked and then unticked, so only MUS is newly ticked. The pause
		// lets each change land before the next tap.
		for (String acronym : new String[] { "MUS", "DOIS", "DOIS" }) {
			shadowOf(all).performItemClick(shown(all).indexOf(acronym));
			host.run(500);
		}
		List<Boolean> ticks = new ArrayList<>();
		for (int i = 0; i < all.getChildCount(); i++)
			ticks.add(((CheckBox) all.getChildAt(i).findViewById(R.id.favoritecheckbox2)).isChecked());
		// Two ticks in all: KIDS, kept from before, and MUS, just added.
		assertEquals(List.of(false, false, false, false, false, true, true), ticks);

		// Ends AddFavorites and restarts Favorites, whose list then reloads from the store.
		host.back();
		assertTrue(host.waitFor(10000, () -> shown(list).equals(List.of("KIDS", "MUS"))));
		assertEquals("Remover Miúdos dos favoritos?", longPressAndConfirm(list, "KIDS"));
		assertTrue(host.waitFor(10000, () -> shown(list).equals(List.of("MUS"))));

		// Clears the in-memory channel cache and the session, so the relaunch below shows only
		// what was stored.
		host.close();
		Remote5 again = host.launch(Remote5.class, null);
		((ViewPager) again.findViewById(R.id.horizontalgestures)).setCurrentItem(249, false);
		GridView wall2 = (GridView) again.findViewById(R.id.allchannelsgridview);
		// MUS leads after the restart, so the favourite chosen on the favourites screens was kept.
		assertTrue(host.waitFor(10000, () -> shown(wall2).equals(List.of("MUS", "UM", "DOIS", "NOT", "DESP", "FILM", "KIDS"))));
	}

	@Test
	public void aPopulationStoppedAfterItHadNothingToDoLeavesTheListAndFavourites() throws Exception {
		populate(logoWall());
		ChannelsManager.SetFavorite(host.app, "MUS", true);
		// the list is fresh, so this run only reports success; a stop after it must not clear the store
		PopulateChannelList task = new PopulateChannelList();
		task.settaskparameters(1, host.app, STBRemoteControl.CATEGORY_TOPRESENTATION, STBRemoteControl.CATEGORY_TOPRESENTATIONWITHERROR,
				STBRemoteControl.ACTION_POPULATECHANNELLIST);
		// Starts on a list that populate has just filled, with MUS marked as a favourite.
		task.start();
		host.run(500);
		task.stop();
		host.run(6000); // past stop()'s 5 s clean-up
		// All seven channels and the favourite survive the stop.
		assertEquals(7, ChannelsManager.RetrieveChannels(host.app, SearchType.all, SortMethod.unsorted).size());
		assertEquals("MUS", ChannelsManager.RetrieveChannels(host.app, SearchType.favorites, SortMethod.unsorted).get(0).acronym);
	}

	@Test
	public void aChannelListTheOperatorCannotGiveEndsInTheErrorAndLeavesTheWallEmpty() {
		Remote5 remote = logoWall();
		// the channel list's service unreachable, as when the operator's server is down
		STBRemoteURLManager.putInstance(new OIURLManager(host.app) {
			@Override
			public String getRMS() {
				return "http://127.0.0.1:9/rms/";
			}
		});
		host.tap(remote.findViewById(R.id.logowallemptyviewbutton));
		// Waits for a dialog other than the progress one to be showing, which is the error alert.
		assertTrue(host.waitFor(30000, () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(remote.getString(R.string.templateutil_defaulterror),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		GridView wall = (GridView) remote.findViewById(R.id.allchannelsgridview);
		// After the failure the wall stays empty, and the empty view and its load button stay
		// visible.
		assertTrue(shown(wall).isEmpty());
		assertEquals(View.VISIBLE, remote.findViewById(R.id.logowallemptyviewbutton).getVisibility());
		assertEquals(View.VISIBLE, remote.findViewById(R.id.logowallemptyview).getVisibility());
	}
}
