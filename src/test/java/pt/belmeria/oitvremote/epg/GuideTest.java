/*
 * Robolectric tests of the programme guide: Now on TV and its search (CurrentPrograms), a
 * channel's day guide (EPGList), programme details (DialogProgramDetails2), the recordings list
 * (RecordingsSchedule), and the XML parsers and EPGUtil.isplaying on their own. Most tests reach
 * the screens through Remote5, either connected to BOX through host.connectBox or on a mobile
 * network, and then use helpers that tap, follow the covering activity and poll with host.waitFor
 * until the lists fill. Effects on the box are read from Host.boxLog, starting at an offset taken
 * before the action, and recordings are checked with RMSWebservice directly. Tests that depend on
 * the clock replace the default TimeZone and restore it in finally. Tests that need an account
 * store one through UserManager and pick it in LoginUserSelecter.
 */
package pt.belmeria.oitvremote.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.adapters.SearchProgrammeAdapter;
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.presentation.LoginUserSelecter;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.database.UserManager;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.datamodel.User;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.rms.CurrentProgramParser;
import pt.belmeria.stbremote.rms.DataTvEvent;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.sapo.Program;
import pt.belmeria.stbremote.sapo.SapoCurrentProgramParser;
import pt.belmeria.stbremote.social.SocialPost;

/**
 * The programme guide: Now on TV, a channel's guide by day, programme details, recordings and the
 * search, against the operator's RMS stand-in (stubs/data/rms), the public guide's search stand-in
 * (services.sapo.pt) and the box stand-in 10.77.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	/**
	 * The box that the connected tests tune, and whose log they read.
	 */
	static final String BOX = "10.77.0.2";
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/** Remote5 past the first-run screens, connected to the box or on a mobile network. */
	Remote5 remote(boolean box) {
		// connectBox does the whole setup for the box case; otherwise the network is set to mobile
		// and the first-run flags are set before launch.
		if (box)
			return host.connectBox(BOX);
		host.setNetwork(false);
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		return host.launch(Remote5.class, null);
	}

	/** Now on TV from Remote5's menu (it loads the channel list itself); waits for the rows' programmes. */
	CurrentPrograms nowOnTv(Remote5 remote) {
		remote.onOptionsItemSelected(new RoboMenuItem(5)); // MENU_GUIDE
		CurrentPrograms screen = (CurrentPrograms) host.followCovering();
		ListView rows = (ListView) screen.findViewById(R.id.currentchannels_lv);
		// Ready only when at least one row exists and every shown row has a title; the final check
		// keeps an empty list from passing.
		assertTrue(host.waitFor(60000, () -> {
			for (int i = 0; i < rows.getChildCount(); i++)
				if (text(rows.getChildAt(i), R.id.currentprogramtitle).isEmpty())
					return false;
			return rows.getChildCount() > 0;
		}));
		return screen;
	}

	/** A channel's guide, opened by tapping its row on Now on TV; waits for its programmes. */
	EPGList guideOf(CurrentPrograms screen, String acronym) {
		ListView rows = (ListView) screen.findViewById(R.id.currentchannels_lv);
		// Each adapter item is a Channel, and the row with the matching acronym is clicked;
		// followCovering then yields the EPGList that the click opened.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((Channel) rows.getAdapter().getItem(i)).acronym.equals(acronym))
				shadowOf(rows).performItemClick(i);
		EPGList guide = (EPGList) host.followCovering();
		assertTrue(host.waitFor(30000, () -> programmes(guide).getAdapter() != null && programmes(guide).getCount() > 0));
		return guide;
	}

	static ListView programmes(EPGList guide) {
		return (ListView) guide.findViewById(R.id.lv_epg);
	}

	static RMSEPGItem item(ListView list, int i) {
		return (RMSEPGItem) list.getAdapter().getItem(i);
	}

	/** The position of the programme on now. */
	static int onNow(ListView list) {
		// Scans from the top and returns the first programme EPGUtil.isplaying accepts; a guide
		// with none fails the test.
		for (int i = 0; i < list.getCount(); i++)
			if (EPGUtil.isplaying(item(list, i)))
				return i;
		throw new AssertionError("nothing on now");
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The guide's date label for today plus some days. */
	static String day(int plus) {
		// Day and month are plain integers joined with dots and followed by the year, so there are
		// no leading zeros, matching the guide's label.
		LocalDate d = LocalDate.now().plusDays(plus);
		return d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear();
	}

	static String date(EPGList guide) {
		return ((TextView) guide.findViewById(R.id.tv_epg_date)).getText().toString();
	}

	/** An arrow tapped, and the guide of the day it leads to shown. */
	void arrow(EPGList guide, int id, int expectedday) {
		// Taps the arrow and then waits until the label shows the expected day, so each call both
		// moves and confirms.
		host.tap(guide.findViewById(id));
		assertTrue(host.waitFor(20000, () -> day(expectedday).equals(date(guide))));
	}

	/** The details of the programme at that position of the guide. */
	DialogProgramDetails2 details(ListView list, int i) {
		shadowOf(list).performItemClick(i);
		return (DialogProgramDetails2) ShadowDialog.getLatestDialog();
	}

	/** Waits for a shown alert with that message. */
	AlertDialog alert(String message) {
		// The list carries the match out of the lambda; add returns true, which ends the wait.
		// Only AlertDialogs that are showing and have a non-null message are compared.
		List<AlertDialog> found = new ArrayList<>();
		assertTrue(message, host.waitFor(20000, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
						&& message.equals(shadowOf((AlertDialog) d).getMessage().toString()))
					return found.add((AlertDialog) d);
			return false;
		}));
		return found.get(0);
	}

	/** Chooses the only stored account in the chooser that has opened. */
	void chooseAccount() {
		LoginUserSelecter chooser = (LoginUserSelecter) ShadowDialog.getLatestDialog();
		ListView accounts = (ListView) chooser.findViewById(R.id.loginuser_selecter_accounts_lv);
		assertTrue(host.waitFor(10000, () -> accounts.getChildCount() == 2)); // the account and the footer
		// Child 0 is the stored account; the wait afterwards confirms the chooser closed once it
		// was picked.
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		assertTrue(host.waitFor(20000, () -> !chooser.isShowing()));
	}

	void store(String username, String password) throws Exception {
		User u = new User();
		u.username = username;
		u.password = password;
		// The account name is set to the username.
		u.accountname = username;
		UserManager.Insert(host.app, u);
	}

	/** Minutes of the day of "HH:mm". */
	static int minutes(String hhmm) {
		// For example "22:30" is 81000 seconds, which is 1350 minutes.
		return LocalTime.parse(hhmm).toSecondOfDay() / 60;
	}

	@Test
	public void nowOnTvShowsEachChannelsProgrammeOnNowWithItsTimeAndProgress() {
		ListView rows = (ListView) nowOnTv(remote(false)).findViewById(R.id.currentchannels_lv);
		assertEquals("Canal Um", text(rows.getChildAt(0), R.id.currentprogramchannel));
		int now = LocalTime.now().toSecondOfDay() / 60;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// The row's time reads "start | end", split on the spaced bar.
			String[] times = text(row, R.id.currentprogramtime).split(" \\| ");
			int start = minutes(times[0]), end = minutes(times[1]);
			// If start < end, now must lie in [start, end). A programme running past midnight
			// wraps instead: 23:30–00:30 gives start 1410 and end 30, so it is on when now ≥ 1410
			// or now < 30.
			assertTrue(times[0] + "-" + times[1], start < end ? start <= now && now < end : now >= start || now < end);
			assertEquals(View.VISIBLE, row.findViewById(R.id.currentprogram_progressbar).getVisibility());
		}
	}

	@Test
	public void nowOnTvTakesTheProgrammeOnNowWhenTheDayOpensWithOneFromTheEveningBefore() throws Exception {
		// a zone in which it is 23:xx now, when the evening before's 22:30-00:15 has the clock times of one on now
		TimeZone zone = TimeZone.getDefault();
		// Offset = floorMod(35 − utcHour, 24) − 12, so the local hour is always 23. For example,
		// at 10 UTC this gives 25 mod 24 = 1, minus 12 = −11, and 10 − 11 is 23 of the evening
		// before.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(35 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24) - 12)));
		try {
			// Dates use yyyyMMdd, and each start or end is the date followed by HHmm.
			String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
			String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
			String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
			// At 23:xx the first programme's clock times, 22:30–00:15, would also cover now, so
			// only its full date-times let the parser pass it over for the 23:00 one.
			String reply = "<epg><channelId>104</channelId><date>" + today + "</date>"
					+ "<program><title>Futebol em Direto</title><startTime>" + yesterday + "2230</startTime><endTime>" + today + "0015</endTime></program>"
					+ "<program><title>Resumo Desportivo</title><startTime>" + today + "0015</startTime><endTime>" + today + "2300</endTime></program>"
					+ "<program><title>Jogo da Noite</title><startTime>" + today + "2300</startTime><endTime>" + tomorrow + "0045</endTime></program></epg>";
			// read as RMSWebservice reads the day's guide for the programme on now
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			CurrentProgramParser parser = new CurrentProgramParser();
			reader.setContentHandler(parser);
			try {
				// The parser may stop early by throwing SaxBreakOutException; the exception is
				// swallowed, and output holds the result either way.
				reader.parse(new InputSource(new StringReader(reply)));
			} catch (CurrentProgramParser.SaxBreakOutException e) {
			}
			assertEquals("Jogo da Noite 23:00", parser.output.name + " " + parser.output.starttime);
		} finally {
			// The zone is restored even when an assertion fails, so later tests see the original
			// default.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aProgrammeOfThePublicGuideIsOnNowFromItsUtcStartUntilItsEndMinuteAndPastMidnight() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// the "on now" search answers starts in UTC; in UTC, which has no daylight saving, they are the clock's own
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			// The start is 10 minutes ago and Duration is 1800 s (30 minutes), so the programme
			// runs from −10 to +20 minutes around now and must be the one entry reported on now.
			String start = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(10).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
			String reply = "<SearchResponse><Programs><Program><Channel>UM</Channel><Title>Telejornal</Title><Duration>1800</Duration>"
					+ "<StartTime><Value>" + start + "</Value></StartTime></Program></Programs></SearchResponse>";
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			SapoCurrentProgramParser parser = new SapoCurrentProgramParser();
			reader.setContentHandler(parser);
			reader.parse(new InputSource(new StringReader(reply)));
			assertEquals(1, parser.output.size());

			// a programme with clock times only, as the public guide's day list gives them
			RMSEPGItem item = new RMSEPGItem();
			item.starttime = "20:00";
			item.endtime = "20:30";
			// With the zone from Host.zoneAt(20, 45), 20:00–20:30 must not count as playing; with
			// zoneAt(0, 10), 23:30–00:30 must count, which tests wrapping past midnight.
			TimeZone.setDefault(Host.zoneAt(20, 45));
			assertFalse(EPGUtil.isplaying(item));
			item.starttime = "23:30";
			item.endtime = "00:30";
			TimeZone.setDefault(Host.zoneAt(0, 10));
			assertTrue(EPGUtil.isplaying(item));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aChannelsGuideShowsItsDayMovesByDaysChangesChannelAndTunesTheBox() {
		CurrentPrograms screen = nowOnTv(remote(true));
		// Row 0's title is taken before the UM guide opens, so the guide's on-now programme must
		// match what Now on TV showed.
		String umNow = text(((ListView) screen.findViewById(R.id.currentchannels_lv)).getChildAt(0), R.id.currentprogramtitle);
		EPGList guide = guideOf(screen, "UM");
		ListView list = programmes(guide);
		assertEquals(day(0), date(guide));
		// getView builds the on-now row afresh, so its name and progress bar can be read whether
		// or not it is on screen.
		View row = list.getAdapter().getView(onNow(list), null, list);
		assertEquals(umNow, text(row, R.id.tv_name));
		assertEquals(View.VISIBLE, row.findViewById(R.id.epg_item_progressbar).getVisibility());

		// a week ahead at most, and back
		for (int d = 1; d <= 7; d++)
			arrow(guide, R.id.btn_epg_arrow_right, d);
		host.tap(guide.findViewById(R.id.btn_epg_arrow_right));
		host.run(1000);
		assertEquals(day(7), date(guide));
		arrow(guide, R.id.btn_epg_arrow_left, 6);

		// another channel from the logo wall
		host.tap(guide.findViewById(R.id.channels_list));
		GridView wall = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.allchannelsgridview);
		for (int i = 0; i < wall.getAdapter().getCount(); i++)
			if (((Channel) wall.getAdapter().getItem(i)).acronym.equals("FILM"))
				shadowOf(wall).performItemClick(i);
		Set<String> films = Set.of("O Longo Inverno", "Corrida Louca");
		// Day 6's first FILM programme must have one of these two titles.
		assertTrue(host.waitFor(20000, () -> films.contains(item(programmes(guide), 0).name)));
		assertEquals(day(6), date(guide));

		int from = Host.boxLog(BOX).size();
		// Watch must tune the box, which the log entries after from must report.
		host.tap(guide.findViewById(R.id.watch_channel));
		assertTrue(host.waitFor(15000, () -> Host.boxLog(BOX, from).contains("shows channel FILM")));
	}

	@Test
	public void detailsShowTheProgrammeWatchTunesTheBoxWhileItIsOnAndTheSocialButtonsOpenThePosting() {
		EPGList guide = guideOf(nowOnTv(remote(true)), "NOT");
		ListView list = programmes(guide);
		RMSEPGItem now = item(list, onNow(list));
		DialogProgramDetails2 details = details(list, onNow(list));
		assertEquals(now.name, text(details, R.id.prog_name));
		assertEquals("Notícias 24", text(details, R.id.prog_channel));
		// The time line is "Início: " + start + "| Fim: " + end, with no space before the bar.
		assertEquals("Início: " + now.starttime + "| Fim: " + now.endtime, text(details, R.id.prog_time));
		assertEquals(now.description, text(details, R.id.prog_desc));
		View watch = details.findViewById(R.id.program_details_watch);
		// The watch button is visible for the programme on now; for tomorrow's programme below it
		// is GONE.
		assertEquals(View.VISIBLE, watch.getVisibility());
		int from = Host.boxLog(BOX).size();
		watch.performClick();
		assertTrue(host.waitFor(15000, () -> Host.boxLog(BOX, from).contains("shows channel NOT")));

		// The first social button closes the dialog and starts the posting activity, with a
		// SocialPost extra carrying the programme and its channel.
		details.findViewById(R.id.program_details_btn_facebook).performClick();
		assertFalse(details.isShowing());
		Intent facebook = shadowOf(guide).getNextStartedActivity();
		assertEquals(PostCurrentProgramOnFacebook.class.getName(), facebook.getComponent().getClassName());
		SocialPost post = facebook.getParcelableExtra("EXTRA_POST");
		assertEquals(now.name + " NOT", post.epgitem.name + " " + post.channel.acronym);

		// tomorrow's first programme: not on now, so no watch button
		arrow(guide, R.id.btn_epg_arrow_right, 1);
		RMSEPGItem later = item(list, 0);
		details = details(list, 0);
		assertEquals(View.GONE, details.findViewById(R.id.program_details_watch).getVisibility());
		details.findViewById(R.id.program_details_btn_twitter).performClick();
		Intent twitter = shadowOf(guide).getNextStartedActivity();
		assertEquals(TwitterActivity3.class.getName(), twitter.getComponent().getClassName());
		post = twitter.getParcelableExtra(TwitterActivity3.EXTRA_POST);
		assertEquals(later.name + " NOT", post.epgitem.name + " " + post.channel.acronym);
	}

	@Test
	public void aLaterProgrammeIsRecordedAfterChoosingAnAccountMarkedAndCancelledOneOnNowOrOverIsNot() throws Exception {
		store("ana", "ana123");
		EPGList guide = guideOf(nowOnTv(remote(false)), "DESP");
		ListView list = programmes(guide);
		int now = onNow(list);
		// With no account in use, recording the programme on now opens the chooser first, and only
		// then the "already started" refusal.
		details(list, now).findViewById(R.id.btn_record_prog).performClick();
		// no account in use: the chooser first, then the refusal
		chooseAccount();
		// The neutral button closes the refusal alert.
		alert(host.app.getString(R.string.dialogprogramdetails_alreadystartedtext)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		if (now > 0) { // something is over today (not so in the first half hour of the day)
			details(list, now - 1).findViewById(R.id.btn_record_prog).performClick();
			alert(host.app.getString(R.string.dialogprogramdetails_alreadyfinishedtext)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}

		// in two days, whose first programme (on most days one from the evening before) has not begun
		arrow(guide, R.id.btn_epg_arrow_right, 1);
		arrow(guide, R.id.btn_epg_arrow_right, 2);
		RMSEPGItem first = item(list, 0);
		DialogProgramDetails2 details = details(list, 0);
		assertEquals("Gravar", text(details, R.id.btn_record_prog_tv));
		details.findViewById(R.id.btn_record_prog).performClick();
		// Confirming the prompt must switch the label to cancel, show the scheduled toast and put
		// the programme among the operator's recordings.
		alert("Agendar a gravação de " + first.name + "?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(20000, () -> "Cancelar gravação".equals(text(details, R.id.btn_record_prog_tv))));
		assertEquals("Gravação agendada.", ShadowToast.getTextOfLatestToast());
		assertTrue(recorded(first));
		details.dismiss();
		// After the dialog closes, the row's recording marker is VISIBLE; after cancelling it is
		// INVISIBLE.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.btn_recinfo).getVisibility());

		DialogProgramDetails2 again = details(list, 0);
		assertEquals("Cancelar gravação", text(again, R.id.btn_record_prog_tv));
		again.findViewById(R.id.btn_record_prog).performClick();
		alert("Cancelar a gravação de " + first.name + "?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(20000, () -> "Gravar".equals(text(again, R.id.btn_record_prog_tv))));
		assertEquals("Gravação cancelada.", ShadowToast.getTextOfLatestToast());
		assertFalse(recorded(first));
		again.dismiss();
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.btn_recinfo).getVisibility());
	}

	/** Whether the operator has the programme among the account's recordings. */
	boolean recorded(RMSEPGItem item) throws Exception {
		// Matches the programme id and checks that the recording's startTime ends with the item's
		// start without its colon, so "22:00" is compared as "2200".
		for (DataTvEvent e : new RMSWebservice(host.app).RetrieveScheduledRecordings())
			if (e.program.id.equals(item.id) && e.program.details.startTime.endsWith(item.starttime.replace(":", "")))
				return true;
		return false;
	}

	@Test
	public void recordingsFromTheMenuListTheAccountsRecordingsAndOneIsCancelledFromItsDetails() throws Exception {
		store("rui", "rui456");
		Remote5 remote = remote(false);
		RoboMenu menu = new RoboMenu(host.app);
		remote.onCreateOptionsMenu(menu);
		// Item 11 must be titled "Gravações"; selecting it asks for an account before the list
		// opens.
		assertEquals("Gravações", menu.findItem(11).getTitle().toString()); // MENU_RECORDINGS
		remote.onOptionsItemSelected(menu.findItem(11));
		chooseAccount();
		RecordingsSchedule screen = (RecordingsSchedule) host.followCovering();
		ListView list = (ListView) screen.findViewById(R.id.lv_epg);
		// Exactly one recording is expected for this account.
		assertTrue(host.waitFor(20000, () -> list.getAdapter() != null && list.getCount() == 1));

		// the operator's one recording for this account: tomorrow at 22:00 on Canal Dois
		DataTvEvent event = (DataTvEvent) list.getAdapter().getItem(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Canal Dois", text(row, R.id.channel));
		assertEquals(event.program.details.name, text(row, R.id.prog_name));
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		// Month abbreviations are indexed by month − 1, and the date text must begin "dd Mon yyyy
		// - " for tomorrow.
		String[] months = { "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez" };
		assertTrue(text(row, R.id.prog_date).startsWith(String.format("%02d %s %d - ", tomorrow.getDayOfMonth(),
				months[tomorrow.getMonthValue() - 1], tomorrow.getYear())));

		shadowOf(list).performItemClick(0);
		DialogProgramDetails2 details = (DialogProgramDetails2) ShadowDialog.getLatestDialog();
		assertEquals(event.program.details.name, text(details, R.id.prog_name));
		assertEquals("Cancelar gravação", text(details, R.id.btn_record_prog_tv));
		details.findViewById(R.id.btn_record_prog).performClick();
		alert("Cancelar a gravação de " + event.program.details.name + "?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the cancel must empty the list and close the dialog, and the operator must
		// then report no recordings.
		assertTrue(host.waitFor(20000, () -> list.getCount() == 0 && !details.isShowing()));
		assertTrue(new RMSWebservice(host.app).RetrieveScheduledRecordings().isEmpty());

		// the operator's recording back, for later runs against the same stand-in
		String t = event.program.details.startTime;
		// startTime is cut into year (0–4), month (4–6), day (6–8), hour (8–10) and minute (10–12)
		// to schedule the same programme again.
		new RMSWebservice(host.app).ScheduleRecording(event.program.id, Integer.parseInt(t.substring(0, 4)),
				Integer.parseInt(t.substring(4, 6)), Integer.parseInt(t.substring(6, 8)), Integer.parseInt(t.substring(8, 10)),
				Integer.parseInt(t.substring(10, 12)));
	}

	@Test
	public void recordingsOpenedBeforeTheChannelListAndALoginAskForAnAccountAndStayOpenAfterIt() throws Exception {
		store("rui", "rui456");
		// Launched directly, the screen has no channel list and no login yet.
		host.setNetwork(false);
		RecordingsSchedule screen = host.launch(RecordingsSchedule.class, null);
		// the channel list is loaded first, then the chooser opens
		assertTrue(host.waitFor(60000, () -> ShadowDialog.getLatestDialog() instanceof LoginUserSelecter));
		chooseAccount();
		ListView list = (ListView) screen.findViewById(R.id.lv_epg);
		assertTrue(host.waitFor(20000, () -> list.getAdapter() != null && list.getCount() == 1));
		// After the account is chosen, the screen must still be open, not finished.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void searchListsTheProgrammesWhoseTitleHoldsTheWordsWithTheirDatesAndADateOpensItsDetails() {
		CurrentPrograms screen = nowOnTv(remote(false));
		TextView box = (TextView) screen.findViewById(R.id.currentprogramssearchbox);
		ListView rows = (ListView) screen.findViewById(R.id.currentchannels_lv);
		box.setText("JORNAL");
		// Only the key-up of Enter is dispatched, and it starts the search.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Results have arrived once the rows' adapter is replaced by a SearchProgrammeAdapter.
		assertTrue(host.waitFor(30000, () -> rows.getAdapter() instanceof SearchProgrammeAdapter));
		List<String> found = new ArrayList<>();
		int telejornal = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			Program p = (Program) rows.getAdapter().getItem(i);
			found.add(p.callleter + " " + p.title);
			if (p.title.equals("Telejornal"))
				telejornal = i;
		}
		// The set comparison ignores order, and the size check rules out duplicates.
		assertEquals(Set.of("UM Telejornal", "NOT Jornal da Hora"), Set.copyOf(found));
		assertEquals(2, found.size());

		// its dates under it; a tap asks for one, whose details open
		View row = rows.getAdapter().getView(telejornal, null, rows);
		LinearLayout dates = (LinearLayout) row.findViewById(R.id.dateslayout);
		Program programme = (Program) rows.getAdapter().getItem(telejornal);
		assertTrue(programme.starttimes.size() > 7);
		// There is one date child per start time plus two more; more than seven starts means the
		// list spans over a week.
		assertEquals(programme.starttimes.size(), dates.getChildCount() - 2);
		shadowOf(rows).performItemClick(telejornal);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Chooser item i matches date child i + 2, so item 1 is compared with child 3.
		assertEquals(text(dates.getChildAt(3), R.id.tv_date), shadowOf(chooser).getItems()[1].toString());
		shadowOf(chooser).clickOnItem(1);
		assertTrue(host.waitFor(20000, () -> ShadowDialog.getLatestDialog() instanceof DialogProgramDetails2));
		DialogProgramDetails2 details = (DialogProgramDetails2) ShadowDialog.getLatestDialog();
		assertEquals("Telejornal", text(details, R.id.prog_name));
		assertEquals("Canal Um", text(details, R.id.prog_channel));
		Calendar start = Calendar.getInstance();
		start.setTime(programme.starttimes.get(1));
		// The start is shown as HH:mm in the default zone, which is read here through Calendar.
		assertTrue(text(details, R.id.prog_time).startsWith(
				String.format("Início: %02d:%02d|", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE))));
		details.dismiss();

		box.setText("xyzzy");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		String none = host.app.getString(R.string.currentprograms_noresults);
		// A query that matches nothing must end in the no-results toast.
		assertTrue(host.waitFor(30000, () -> none.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The programmes that the search with facets answers for the query, once the channel list is in. */
	@SuppressWarnings("unchecked")
	ArrayList<Program> searchWithFacets(String query) {
		// The channel list is loaded and confirmed available before searching.
		STBRemoteControl.PopulateChannelList(host.app);
		assertTrue(host.waitFor(60000, () -> STBRemoteCurrentConfiguration.isChannelsListAvailable(host.app)));
		List<Intent> answers = new ArrayList<>();
		// The receiver takes only broadcasts with both the search action and the presentation
		// category, and the first one's "simple" extra is returned.
		IntentFilter filter = new IntentFilter(STBRemoteControl.ACTION_SEARCH_PROGRAMS_AND_FACETS);
		filter.addCategory(STBRemoteControl.CATEGORY_TOPRESENTATION);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
		STBRemoteControl.SearchProgramsAndFacets(host.app, query, false);
		assertTrue(host.waitFor(30000, () -> answers.size() > 0));
		return (ArrayList<Program>) answers.get(0)
				.getSerializableExtra(STBRemoteControl.SearchProgramsAndFacetsReturnValues.simple.toString());
	}

	@Test
	public void theSearchWithFacetsAnswersTheMatchingProgrammesAtTheirTimesInTheGuide() throws Exception {
		ArrayList<Program> programs = searchWithFacets("jornal");
		List<String> found = new ArrayList<>();
		for (Program p : programs)
			found.add(p.callleter + " " + p.title);
		assertEquals(Set.of("UM Telejornal", "NOT Jornal da Hora"), Set.copyOf(found));
		assertEquals(2, found.size());

		// each start is a start of that programme in the operator's guide of its day
		for (Program p : programs) {
			// The last start is split in the default zone, and the operator guide of that day is
			// fetched with 101 for UM and 103 otherwise.
			Date start = p.starttimes.get(p.starttimes.size() - 1);
			Calendar c = Calendar.getInstance();
			c.setTime(start);
			boolean inguide = false;
			for (RMSEPGItem item : new RMSWebservice(host.app).RetrieveEPG(p.callleter.equals("UM") ? "101" : "103",
					c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))) {
				// setTime fills starthour and startmin before the comparison; the |= means any one
				// matching item is enough.
				item.setTime();
				inguide |= item.id.equals(p.programid) && item.starthour == c.get(Calendar.HOUR_OF_DAY)
						&& item.startmin == c.get(Calendar.MINUTE);
			}
			assertTrue(p.title + " " + start, inguide);
		}
	}

	@Test
	public void theSearchWithFacetsFindsATitleTypedInCapitalsWithAccents() {
		List<String> found = new ArrayList<>();
		// An uppercase, accented query must still find exactly this one title.
		for (Program p : searchWithFacets("MÁGICA"))
			found.add(p.callleter + " " + p.title);
		assertEquals(List.of("KIDS A Floresta Mágica"), found);
	}
}
