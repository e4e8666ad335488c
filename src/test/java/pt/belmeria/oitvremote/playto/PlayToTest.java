/*
 * Checks sharing from other apps to a box: each test builds an intent as another app would,
 * resolves it through the manifest, starts PlayToActivity and reads what the box logged while
 * fetching. Photos are real image files that photo writes to external storage, so the sizes in the
 * log come from decoding them. The helpers share one pattern: note the box log length first, act,
 * then wait on Host and inspect only the lines after that index. sent, fetched and alert are the
 * points where a test reads the outcome.
 */
package pt.belmeria.oitvremote.playto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.presentation.DialogLegal;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.stbconnection.discovery.BoxInfoInterface;
import pt.belmeria.stbconnection.discovery.DataBoxInfo;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.media.YoutubeProvider;
import pt.belmeria.stbremote.playto.MediaProcessor;

/**
 * Sharing photos and video links from other apps to the box: the box stand-in fetches the list
 * from the phone's web server and what it names; the video sites are the public-hosts stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayToTest {
	static final String BOX = "10.77.0.2";
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/** A photo as a camera leaves it on the phone's storage. */
	static Uri photo(String name, int width, int height, Color color) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		File file = new File(dir, name);
		// The format follows the extension: a name ending in .png is written as PNG, any other
		// name as JPEG.
		ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
		return Uri.fromFile(file);
	}

	/** Another app's share: resolved through the manifest's filters, as Android would, and started. */
	PlayToActivity share(Intent intent) {
		List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(intent, 0);
		// Exactly one activity must match, which checks that the manifest's filters accept this
		// action and type; the explicit component then sends the launch to that match.
		assertEquals(1, found.size());
		intent.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
		return host.launch(PlayToActivity.class, intent);
	}

	static Intent send(String type) {
		return new Intent(Intent.ACTION_SEND).setType(type);
	}

	/**
	 * Waits for the share to end with "sent" and for the box to log n lines of what it fetched for
	 * it: the list, then a line for each file.
	 */
	List<String> sent(PlayToActivity playto, String box, int from, int n) {
		// Order matters: first the activity must finish with the sent toast, then the box lines
		// are waited for separately. n counts the list line plus one line per fetched file, e.g. 3
		// for one photo (list, image, thumbnail).
		assertTrue(host.waitFor(40000, playto::isFinishing));
		assertEquals(playto.getString(R.string.playto_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(host.waitFor(20000, () -> fetched(box, from).size() >= n));
		return fetched(box, from);
	}

	static List<String> fetched(String box, int from) {
		// Keeps only lines whose first word is one of the four fetch kinds followed by a space;
		// any other box traffic is dropped.
		return Host.boxLog(box, from).stream().filter(l -> l.matches("(playto|ImageUrl|ThumbUrl|VideoUrl) .*")).collect(Collectors.toList());
	}

	/** Whether the screen shows an alert with this text. */
	boolean alert(int text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Yields false when no alert exists yet; the text is read from android.R.id.message, the
		// view where AlertDialog shows its message.
		return dialog != null && dialog.isShowing()
				&& host.app.getString(text).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void firstPhotoShareShowsTheLegalNoticeThenTheBoxFetchesThePhoto() throws Exception {
		// a box added by its address earlier, in use but not connected now; the legal terms were never accepted
		STBRemoteControl.AddSTBManually(host.app, BOX);
		// The box is only added by address, so the test waits up to 30 s for it to appear in the
		// stored list for the current gateway before sharing.
		assertTrue(host.waitFor(30000, () -> new BoxInfoInterface(host.app).getDataBoxListByGateway(Host.BSSID).size() > 0));
		int from = Host.boxLog(BOX).size();
		PlayToActivity playto = share(send("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("praia.jpg", 640, 480, Color.BLUE)));

		DialogLegal legal = (DialogLegal) ShadowDialog.getLatestDialog();
		assertTrue(legal.isShowing());
		legal.findViewById(R.id.buttonlegalaccept).performClick();
		List<String> log = sent(playto, BOX, from, 3);
		assertTrue(STBRemoteCurrentConfiguration.AcceptedLegal(host.app));
		assertEquals("playto picture: 1 items", log.get(0));
		assertTrue(log.get(1), log.get(1).matches("ImageUrl \\d+ bytes 640x480"));
		// 640x480 brought to 65 high is 86.7 wide, and the expected thumbnail is 87x65, keeping
		// the photo's 4:3 shape.
		assertTrue(log.get(2), log.get(2).matches("ThumbUrl \\d+ bytes 87x65"));
	}

	@Test
	public void threePhotosAtOnceBecomeASlideshow() throws Exception {
		host.connectBox(BOX);
		int from = Host.boxLog(BOX).size();
		ArrayList<Uri> photos = new ArrayList<>(List.of(photo("a.jpg", 800, 600, Color.RED), photo("b.jpg", 2000, 1000, Color.GREEN),
				photo("c.png", 300, 400, Color.YELLOW)));
		PlayToActivity playto = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos));
		List<String> log = sent(playto, BOX, from, 7);
		assertEquals("playto slideshow: 3 items", log.get(0));
		// each photo within 1024x576 (a larger one halved until it fits), and its thumbnail
		List<String> sizes = log.subList(1, log.size()).stream().map(l -> l.replaceAll(" \\d+ bytes", "")).collect(Collectors.toList());
		// Traced: 800x600 is taller than 576, so it is halved once to 400x300; 2000x1000 is wider
		// than 1024, so it is halved once to 1000x500; 300x400 already fits and is kept. Every
		// thumbnail here stays within 105 wide and 65 high.
		assertEquals(List.of("ImageUrl 400x300", "ThumbUrl 88x65", "ImageUrl 1000x500", "ThumbUrl 105x53", "ImageUrl 300x400",
				"ThumbUrl 48x65"), sizes);
	}

	@Test
	public void videoLinksAreResolvedThroughTheirSitesAndTheBoxIsSentTheirAddress() {
		host.connectBox(BOX);
		String[][] links = {
				{ "Vejam isto: https://www.youtube.com/watch?v=Xq3aBc7Dk2E&feature=share",
						"VideoUrl redirect https://www.youtube.com/videoplayback?id=Xq3aBc7Dk2E&itag=22&signature=" },
				// not embeddable: read off its watch page
				{ "Elétrico 28 https://www.youtube.com/watch?v=Lp9Zt4Wq0Rs", "VideoUrl redirect https://www.youtube.com/videoplayback?id=Lp9Zt4Wq0Rs&itag=18&signature=" },
				{ "http://vimeo.com/52347891", "VideoUrl redirect http://vimeo.com/media/52347891-hd.mp4" },
				{ "http://videos.sapo.pt/Kd8vQ2xYpLm4", "VideoUrl redirect http://media-proxy.example/sapomedia/rd3.videos.sapo.pt/Rn3kT8wPz2QvYb/mov/1" } };
		for (String[] link : links) {
			// The log index is taken per link, so each link's two lines are read on their own and
			// never mixed with the previous link's.
			int from = Host.boxLog(BOX).size();
			PlayToActivity playto = share(send("text/plain").putExtra(Intent.EXTRA_TEXT, link[0]));
			List<String> log = sent(playto, BOX, from, 2);
			assertEquals(link[0], "playto video: 1 items", log.get(0));
			// Only the prefix is compared, because the address sent ends with a signature whose
			// value this test does not fix.
			assertTrue(log.get(1), log.get(1).startsWith(link[1]));
		}
	}

	@Test
	public void aVideoReadOffItsWatchPageHasItsDescriptionAndDay() throws Exception {
		// a zone in which it is afternoon now, when the day's midnight is not its noon
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so the finally block restores it and later tests keep
		// their zone.
		TimeZone.setDefault(Host.zoneAt(15, 0));
		try {
			// not embeddable: read off its watch page
			Intent link = send("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=Lp9Zt4Wq0Rs");
			// The provider is called directly, without PlayToActivity or a box, to read the fields
			// it fills in.
			MediaProcessor.Media video = new YoutubeProvider(host.app, link, null).process();
			assertEquals("Uma viagem no elétrico 28, da Graça aos Prazeres.", video.description);
			// Formatted in the zone just set, the time must come out as exactly midnight, so
			// video.Date has to be the start of that day in local time rather than midnight
			// shifted by the zone's offset.
			assertEquals("2013-04-12 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(video.Date)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void textThatIsNoLinkIsNotSupported() {
		host.connectBox(BOX);
		share(send("text/plain").putExtra(Intent.EXTRA_TEXT, "Jantar às oito?"));
		assertTrue(host.waitFor(30000, () -> alert(R.string.playtoactivity_notsupportedtext)));
	}

	@Test
	public void aBoxThatBlocksSharingIsNotSentAnything() throws Exception {
		host.connectBox("10.77.0.3");
		int from = Host.boxLog("10.77.0.3").size();
		share(send("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("rio.jpg", 320, 240, Color.CYAN)));
		assertTrue(host.waitFor(30000, () -> alert(R.string.playtoactivity_notallowedtext)));
		// An empty fetch list shows that the refusing box never asked the phone for the photo.
		assertEquals(List.of(), fetched("10.77.0.3", from));
	}

	@Test
	public void withTwoBoxesAndNoneConnectedTheChooserSendsToThePickedOne() throws Exception {
		// The terms are stored as accepted beforehand, so the chooser listing both boxes is the
		// dialog the share is expected to raise.
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		int from2 = Host.boxLog(BOX).size(), from3 = Host.boxLog("10.77.0.3").size();
		PlayToActivity playto = share(send("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("serra.jpg", 320, 240, Color.GRAY)));
		assertTrue(host.waitFor(60000, () -> ShadowDialog.getLatestDialog() instanceof DialogChooseSTB));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choosestblv);
		assertEquals(2, list.getAdapter().getCount());
		// The order of the two boxes in the adapter is not fixed here, so the row is picked by
		// address.
		int row = ((DataBoxInfo) list.getAdapter().getItem(0)).getboxIP().equals(BOX) ? 0 : 1;
		shadowOf(list).performItemClick(row);
		assertEquals("playto picture: 1 items", sent(playto, BOX, from2, 3).get(0));
		// The box not picked must log no fetch after its own start index.
		assertEquals(List.of(), fetched("10.77.0.3", from3));
	}

	@Test
	public void thePickedBoxStillGetsThePhotoWhenTheScreenTurnsWhileItConnects() throws Exception {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		int from = Host.boxLog(BOX).size();
		Intent intent = send("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("ria.jpg", 320, 240, Color.GRAY))
				.setComponent(new ComponentName(host.app, PlayToActivity.class));
		// The activity is built directly rather than through share, so its controller is at hand
		// for recreate.
		ActivityController<PlayToActivity> screen = Robolectric.buildActivity(PlayToActivity.class, intent).setup();
		assertTrue(host.waitFor(60000, () -> ShadowDialog.getLatestDialog() instanceof DialogChooseSTB));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choosestblv);
		shadowOf(list).performItemClick(((DataBoxInfo) list.getAdapter().getItem(0)).getboxIP().equals(BOX) ? 0 : 1);
		screen.recreate(); // turned before the box's connect result comes
		// screen.get() is the new instance after recreate; the share must still finish through it,
		// and the picked box must fetch the photo.
		assertEquals("playto picture: 1 items", sent(screen.get(), BOX, from, 3).get(0));
	}

	@Test
	public void playToKeyOpensTheGallery() {
		Remote5 remote = host.connectBox(BOX);
		ComponentName gallery = new ComponentName("com.google.android.gallery3d", "com.android.gallery3d.app.Gallery");
		// The gallery component is registered with the package manager so that an intent naming it
		// can resolve.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(gallery);
		host.tap(remote.findViewById(R.id.key_playto));
		Intent started = shadowOf(remote).getNextStartedActivity();
		assertEquals(gallery, started.getComponent());
	}
}
