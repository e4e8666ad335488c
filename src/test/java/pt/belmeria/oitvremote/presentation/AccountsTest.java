/*
 * Exercises operator accounts through the settings screen and the login chooser, with credentials
 * checked by the RMS web service. Accounts are either typed into UserAccountDialog with submit, or
 * written into the database with store as an earlier run would leave them. accounts, shows and row
 * read the settings' row layout to find names, the default mark and a row to tap. alerted and
 * confirm close the dialogs the app raises, so the calls must follow the order in which the
 * screens appear.
 */
package pt.belmeria.oitvremote.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.epg.RecordingsSchedule;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.rms.RMSWebservice;

/**
 * Operator accounts: added, edited, deleted, logged in and out in the settings, and chosen in the
 * account chooser, checked against the RMS stand-in (its users are in stubs/data/rms/users).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/** Remote5 past the first-run screens, on a mobile network (so no box list opens over it). */
	Remote5 remote() {
		host.setNetwork(false);
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		return host.launch(Remote5.class, null);
	}

	/** The settings, opened from Remote5's menu. */
	Definitions settings(Remote5 remote) {
		remote.onOptionsItemSelected(new RoboMenuItem(10)); // MENU_HELP, "Definições"
		return (Definitions) host.follow();
	}

	/** An account stored by an earlier run. */
	void store(String username, String password, String name, boolean isdefault) throws Exception {
		User u = new User();
		u.username = username;
		u.password = password;
		u.accountname = name;
		u.isdefault = isdefault;
		// Written through UserManager, so the account exists before the settings are opened.
		UserManager.Insert(host.app, u);
	}

	/** The names of the settings' account rows, the default one marked with '*'. */
	static List<String> accounts(Definitions settings) {
		List<String> names = new ArrayList<>();
		LinearLayout list = (LinearLayout) settings.findViewById(R.id.accounts_lv);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_ajuda);
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.iv_img);
			// Children without the name view are skipped; a row counts as default when its icon
			// was built from ic_conta_activa, e.g. "Casa" is listed as "Casa*".
			if (name != null)
				names.add(name.getText()
						+ (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_conta_activa ? "*" : ""));
		}
		return names;
	}

	boolean shows(Definitions settings, String... names) {
		// The list must equal the names exactly and in order, marks included, within 20 s; with no
		// names it waits for no rows.
		return host.waitFor(20000, () -> accounts(settings).equals(List.of(names)));
	}

	static View row(Definitions settings, String name) {
		LinearLayout list = (LinearLayout) settings.findViewById(R.id.accounts_lv);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_ajuda);
			// Returns the row's definitions_item_master view, which takes taps and long presses,
			// rather than the name view that matched.
			if (tv != null && tv.getText().toString().equals(name))
				return list.getChildAt(i).findViewById(R.id.definitions_item_master);
		}
		throw new AssertionError("no row " + name);
	}

	void submit(UserAccountDialog dialog, String username, String password, String name) {
		((EditText) dialog.findViewById(R.id.dialogregister_useret)).setText(username);
		((EditText) dialog.findViewById(R.id.dialogregister_pwket)).setText(password);
		((EditText) dialog.findViewById(R.id.dialogregister_account)).setText(name);
		host.tap(dialog.findViewById(R.id.dialogregister_button));
	}

	/** Waits for an alert with that message and closes it with its only button. */
	void alerted(int message) {
		String text = host.app.getString(message);
		// Passes only for a latest dialog that is an AlertDialog, is showing and has exactly this
		// message; its neutral button then dismisses it.
		assertTrue(text, host.waitFor(20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& text.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// pump lets the work queued by the positive button run before the test checks its result.
		host.pump();
	}

	@Test
	public void addedAccountIsCheckedByTheServiceListedAndTheFirstBecomesTheDefault() {
		Definitions settings = settings(remote());
		assertTrue(host.waitFor(10000, () -> settings.findViewById(R.id.rel_1) != null)); // the footer
		host.tap(settings.findViewById(R.id.rel_1));
		UserAccountDialog dialog = (UserAccountDialog) ShadowDialog.getLatestDialog();

		submit(dialog, "ana", "", "Casa");
		// An empty password raises the fill-in alert and a wrong one raises the invalid-account
		// alert; the same dialog stays open for each retry, and no row appears until the
		// credentials pass.
		alerted(R.string.useraccountdialog_insertdatatext);
		submit(dialog, "ana", "errada", "Casa");
		alerted(R.string.useraccountdialog_invalidaccount);
		assertEquals(List.of(), accounts(settings));

		submit(dialog, "ana", "ana123", "Casa");
		// The first account added is marked default without the user choosing it.
		assertTrue(shows(settings, "Casa*"));
		assertFalse(dialog.isShowing());
		assertEquals(host.app.getString(R.string.useraccountdialog_successfulaccount), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressEditsAnAccountWithCheckedCredentialsOrDeletesIt() throws Exception {
		store("ana", "ana123", "Casa", true);
		store("rui", "rui456", "Escritório", false);
		Definitions settings = settings(remote());
		assertTrue(shows(settings, "Casa*", "Escritório"));

		row(settings, "Escritório").performLongClick();
		// Item 1 of the long-press menu edits and item 0 deletes; the edit dialog opens with the
		// stored username filled in.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Editar
		UserAccountDialog dialog = (UserAccountDialog) ShadowDialog.getLatestDialog();
		assertEquals("rui", ((EditText) dialog.findViewById(R.id.dialogregister_useret)).getText().toString());
		submit(dialog, "rui", "rui456", "Sala");
		assertTrue(shows(settings, "Casa*", "Sala"));

		row(settings, "Sala").performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Apagar
		confirm();
		// Only a prefix is checked, because this test does not fix whether the remaining account
		// keeps its default mark.
		assertTrue(host.waitFor(20000, () -> accounts(settings).size() == 1 && accounts(settings).get(0).startsWith("Casa")));
	}

	@Test
	public void tappingRowsLogsInAnotherUserThenOutAndRemoteShowsWhoIsIn() throws Exception {
		store("ana", "ana123", "Casa", true);
		store("rui", "rui456", "Escritório", false);
		Remote5 remote = remote();
		Definitions settings = settings(remote);
		assertTrue(shows(settings, "Casa*", "Escritório"));

		host.tap(row(settings, "Escritório"));
		// Tapping a row that is not the default logs that user in, and the default mark moves to
		// the logged-in row.
		assertTrue(shows(settings, "Casa", "Escritório*"));
		assertTrue(RMSWebservice.hasActiveSession());
		assertEquals(remote, host.back());
		TextView who = (TextView) remote.findViewById(R.id.log_in);
		assertEquals(View.VISIBLE, who.getVisibility());
		// Back in front, Remote5's header shows the authenticated label followed by the account
		// name.
		assertEquals(remote.getString(R.string.remote5_authenticated) + " Escritório", who.getText().toString());

		Definitions again = settings(remote);
		assertTrue(shows(again, "Casa", "Escritório*"));
		host.tap(row(again, "Escritório"));
		// Tapping the logged-in row asks to end the session; after confirming, no row is marked
		// and the header is hidden.
		confirm(); // terminar sessão
		assertTrue(shows(again, "Casa", "Escritório"));
		assertFalse(RMSWebservice.hasActiveSession());
		host.back();
		assertEquals(View.GONE, who.getVisibility());
	}

	@Test
	public void chooserLogsInTheChosenAccountAndTheScreenGoesOn() throws Exception {
		store("rui", "rui456", "Escritório", false);
		Remote5 remote = remote();
		remote.onOptionsItemSelected(new RoboMenuItem(11)); // MENU_RECORDINGS, which needs a login
		LoginUserSelecter chooser = (LoginUserSelecter) ShadowDialog.getLatestDialog();
		ListView list = (ListView) chooser.findViewById(R.id.loginuser_selecter_accounts_lv);
		assertTrue(host.waitFor(10000, () -> list.getChildCount() == 2)); // the account and the footer
		assertEquals("Escritório", ((TextView) list.getChildAt(0).findViewById(R.id.tv_ajuda)).getText().toString());

		// Choosing the row logs that account in, closes the chooser and lets Remote5 go on to the
		// recordings screen it was asked for.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(host.waitFor(20000, () -> !chooser.isShowing()));
		Intent next = shadowOf(remote).getNextStartedActivity();
		assertEquals(RecordingsSchedule.class.getName(), next.getComponent().getClassName());
		assertTrue(RMSWebservice.hasActiveSession());
		assertEquals("rui", STBRemoteCurrentConfiguration.getCurrentUser(host.app).username);
	}
}
