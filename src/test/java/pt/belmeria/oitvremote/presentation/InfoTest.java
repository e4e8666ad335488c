/*
 * Drives Remote5 through the first run, the settings' tutorial and about screens, the vibration
 * setting and the cloud message check. The helpers read Robolectric's queues and dialogs: started
 * drains the starts the given activity has asked for, so each call sees only new ones, and shown
 * yields the latest dialog only while it is on screen. The cloud message tests combine the dialogs
 * shown with a log file of the server's answer to each device, which asks parses.
 */
package pt.belmeria.oitvremote.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * The first run (legal terms, tutorial), the tutorial and about screens reached from the settings,
 * the vibration setting, and the operator's cloud message from its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	static final String BOX = "10.77.0.2";
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/** The activities started since the last call, as Android would have been asked to open them. */
	List<Intent> started(Activity activity) {
		List<Intent> all = new ArrayList<>();
		// getNextStartedActivity removes each intent it returns, so the loop empties the queue and
		// a second call right after returns an empty list.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			all.add(i);
		return all;
	}

	boolean startedOne(Activity activity, Class<?> type) {
		// Built on started, so it also empties the queue; intents with no component, such as a
		// view of a web page, never match.
		return started(activity).stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
	}

	Dialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was created but has since closed counts as none.
		return d != null && d.isShowing() ? d : null;
	}

	String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunShowsTheLegalTermsThenTheTutorialAndNeitherAgain() {
		Remote5 remote = host.launch(Remote5.class, null);
		Dialog legal = shown();
		assertTrue(legal instanceof DialogLegal);
		host.tap(legal.findViewById(R.id.buttonlegalconditions));
		// The conditions button must ask for an ACTION_VIEW of the legal page; any other start
		// queued with it is ignored.
		assertTrue(started(remote).stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
				&& "http://127.0.0.1:8091/legal".equals(String.valueOf(i.getData()))));

		// Back on the terms closes the app
		remote = host.launch(Remote5.class, null);
		// pump runs the queued work so that isFinishing reflects the back press.
		shown().onBackPressed();
		host.pump();
		assertTrue(remote.isFinishing());

		remote = host.launch(Remote5.class, null);
		host.tap(shown().findViewById(R.id.buttonlegalaccept));
		// Accepting closes the terms and starts the tutorial; on the next launch neither appears,
		// so both are remembered across launches.
		assertNull(shown());
		assertTrue(startedOne(remote, Tutorial.class));

		remote = host.launch(Remote5.class, null);
		assertFalse(shown() instanceof DialogLegal);
		assertFalse(startedOne(remote, Tutorial.class));
	}

	Definitions settings(Remote5 remote) {
		remote.onOptionsItemSelected(new RoboMenuItem(10)); // MENU_HELP, the settings
		return (Definitions) host.follow();
	}

	@Test
	public void tutorialFromTheSettingsStepsThroughItsScreensAndExits() {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		Definitions settings = settings(host.launch(Remote5.class, null));
		host.tap(settings.findViewById(R.id.rel_2));
		Tutorial tutorial = (Tutorial) host.follow();
		View forward = tutorial.findViewById(R.id.b_forward), back = tutorial.findViewById(R.id.b_back);
		TextView text = (TextView) tutorial.findViewById(R.id.first_text);
		// forward skips 8 and 9; back from 10 skips 9 and 8
		int[] order = { R.string.tut_0, R.string.tut_1, R.string.tut_2, R.string.tut_3, R.string.tut_4,
				R.string.tut_5, R.string.tut_6, R.string.tut_7, R.string.tut_10 };
		assertEquals(tutorial.getString(order[0]), text.getText().toString());
		for (int i = 1; i < order.length; i++) {
			host.tap(forward);
			assertEquals(tutorial.getString(order[i]), text.getText().toString());
		}
		assertEquals(View.GONE, forward.getVisibility());
		// Walking back over order from its second-last entry checks that back from tut_10 lands on
		// tut_7, skipping the same two screens forward skipped.
		for (int i = order.length - 2; i >= 0; i--) {
			host.tap(back);
			assertEquals(tutorial.getString(order[i]), text.getText().toString());
		}
		// At the first screen back is INVISIBLE, while at the last screen forward is GONE.
		assertEquals(View.INVISIBLE, back.getVisibility());
		// Steps forward to the last screen again, where the exit button is then used.
		while (forward.getVisibility() == View.VISIBLE)
			host.tap(forward);
		host.tap(tutorial.findViewById(R.id.b_exit));
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void aboutFromTheSettingsShowsTheAppsNameAndVersion() {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		Definitions settings = settings(host.launch(Remote5.class, null));
		host.tap(settings.findViewById(R.id.about_us));
		About about = (About) host.follow();
		assertEquals("Controle TV v1.0", text(about.getWindow().getDecorView(), R.id.title_mv));
	}

	/** Sends OK to the box and says whether the phone vibrated for it. */
	boolean okVibrates(Remote5 remote) {
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// cancel clears any vibration left from earlier taps, so only this OK press is measured.
		vibrator.cancel();
		int from = Host.boxLog(BOX).size();
		host.tap(remote.findViewById(R.id.key_ok));
		// Waiting for the key line after from proves the press reached the box before the vibrator
		// is read 300 ms later.
		assertTrue(host.waitFor(5000, () -> Host.boxLog(BOX, from).contains("key 13")));
		host.run(300);
		return shadowOf(vibrator).isVibrating();
	}

	void toggleVibration(Remote5 remote, boolean expected) {
		Definitions settings = settings(remote);
		host.tap(settings.findViewById(R.id.definitions_vibration));
		assertEquals(expected, ((CheckBox) settings.findViewById(R.id.definitions_vibration_checkbox)).isChecked());
		// onBackPressed leaves the settings, and host.back brings Remote5 to the front for the
		// next key press.
		settings.onBackPressed();
		host.back();
	}

	@Test
	public void vibrationTurnedOffInTheSettingsStopsAndOnBringsBackTheKeysVibration() {
		Remote5 remote = host.connectBox(BOX);
		assertTrue(okVibrates(remote));
		toggleVibration(remote, false);
		assertFalse(okVibrates(remote));
		toggleVibration(remote, true);
		assertTrue(okVibrates(remote));
	}

	/** What the operator's stand-in answered this device, one line per ask. */
	static List<String> asks(String device) {
		try {
			Path log = Path.of("stubs/run/cloudmessage.log");
			List<String> lines = new ArrayList<>();
			// A missing log file counts as no asks; the answer is the text after " -> ", which is
			// 4 characters long, e.g. "ask <id> -> none" yields "none".
			for (String l : Files.exists(log) ? Files.readAllLines(log) : List.<String>of())
				if (l.startsWith("ask " + device + " -> "))
					lines.add(l.substring(l.indexOf(" -> ") + 4));
			return lines;
		} catch (Exception e) {
			// Read errors are rethrown unchecked so that the helper can be called inside waitFor
			// lambdas.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void cloudMessageShowsOnceTheLegalTermsAndTutorialAreDone() {
		String device = STBRemoteCurrentConfiguration.getAndroidID(host.app);
		Remote5 remote = host.launch(Remote5.class, null);
		// The message is fetched at launch, before the terms are accepted, but it appears only
		// once the tutorial is closed and Remote5 is back in front.
		assertTrue(host.waitFor(20000, () -> asks(device).equals(List.of("partilhar-2024"))));
		host.run(500);
		assertTrue(shown() instanceof DialogLegal);
		host.tap(shown().findViewById(R.id.buttonlegalaccept));
		Tutorial tutorial = (Tutorial) host.follow();
		tutorial.onBackPressed();
		host.back();

		Dialog msg = shown();
		assertTrue(msg instanceof CloudMessageDialog);
		View root = msg.getWindow().getDecorView();
		assertEquals("Novidade: partilhe na televisão", text(root, R.id.cloudmessagedialog_title));
		assertEquals("Já pode ver na sua box as fotografias e os vídeos do telefone.", text(root, R.id.cloudmessagedialog_text));
		assertEquals("http://127.0.0.1:8091/novidades/partilhar", text(root, R.id.cloudmessagedialog_uri));
		host.tap(root.findViewById(R.id.cloudmessagedialog_ok));
		// OK dismisses the message, and no other dialog takes its place.
		assertNull(shown());
	}

	@Test
	public void operatorIsAskedAtMostOnceADayAndNoMessageShowsNothing() {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		String device = STBRemoteCurrentConfiguration.getAndroidID(host.app);
		host.launch(Remote5.class, null);
		assertTrue(host.waitFor(20000, () -> shown() instanceof CloudMessageDialog));
		host.tap(shown().findViewById(R.id.cloudmessagedialog_ok));

		// the next start the same day: no ask, and the dismissed message does not come back
		host.launch(Remote5.class, null);
		host.run(2000);
		// The log still holds only one ask, so the second launch on the same day did not ask
		// again.
		assertEquals(List.of("partilhar-2024"), asks(device));
		assertNull(shown());

		// a day later: asked again, the operator has nothing new, nothing shows
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putLong("checkformessages", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		// The last check was just backdated by 25 hours (90,000,000 ms), more than a day, so this
		// launch asks again.
		host.launch(Remote5.class, null);
		assertTrue(host.waitFor(20000, () -> asks(device).size() == 2));
		assertEquals("none", asks(device).get(1));
		host.run(1000);
		assertNull(shown());
	}
}
