package pt.belmeria.oitvremote.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.epg.DialogProgramDetails2;
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.presentation.Definitions;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.datamodel.Channel;
import pt.belmeria.stbremote.epg.EPGUtil;
import pt.belmeria.stbremote.rms.RMSEPGItem;
import pt.belmeria.stbremote.rms.RMSWebservice;
import pt.belmeria.stbremote.social.SocialPost;

/**
 * Sharing what is on: the share key asks box 10.77.0.2 through the operator's what's-on-TV
 * stand-in, a programme is posted to Facebook (the SDK's local stand-in) or to Twitter (the
 * stand-in on api.twitter.com, its accounts in stubs/data/twitter/users), and the settings log the
 * two networks in and out.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	static final String BOX = "10.77.0.2";
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/** The channel list loaded, as the first start's channel download leaves it. */
	void channels() {
		STBRemoteControl.PopulateChannelList(host.app);
		assertTrue(host.waitFor(60000, () -> STBRemoteCurrentConfiguration.isChannelsListAvailable(host.app)));
	}

	/** Today's guide of a channel from the operator, as the guide screen gets it. */
	ArrayList<RMSEPGItem> guide(Channel channel) throws Exception {
		Calendar c = Calendar.getInstance();
		return new RMSWebservice(host.app).RetrieveEPG(channel.channelid, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The post of a programme on today's guide, the one on now or one beside it, as the guide's
	 * details dialog hands it to the Facebook or Twitter screen.
	 */
	SocialPost guidePost(String acronym, boolean onNow) throws Exception {
		SocialPost post = new SocialPost();
		post.channel = ChannelsManager.RetrieveChannel(host.app, acronym);
		List<RMSEPGItem> guide = guide(post.channel);
		for (int i = 0; i < guide.size() && post.epgitem == null; i++)
			if (EPGUtil.isplaying(guide.get(i)))
				post.epgitem = guide.get(onNow ? i : i + 1 < guide.size() ? i + 1 : i - 1);
		post.setDefaults(host.app);
		return post;
	}

	/** The posts the Facebook stand-in has published, each as the feed dialog's parameters. */
	List<JSONObject> facebookPosts() throws Exception {
		List<JSONObject> posts = new ArrayList<>();
		for (Map.Entry<String, ?> e : host.app.getSharedPreferences("facebook_standin", 0).getAll().entrySet())
			if (e.getKey().startsWith("post."))
				posts.add(new JSONObject((String) e.getValue()));
		return posts;
	}

	/** Waits for an alert with that message, then closes it with its button. */
	void alerted(int message) {
		String text = host.app.getString(message);
		assertTrue(text, host.waitFor(30000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& text.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.pump();
	}

	Dialog dialog(Class<? extends Dialog> type) {
		assertTrue(type.getSimpleName(), host.waitFor(30000, () -> type.isInstance(ShadowDialog.getLatestDialog())
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	/** The Twitter screen's login dialog, filled in and sent, then the sign-in page it opens. */
	void twitterLogin(TwitterActivity3 screen, String user, String password) throws Exception {
		Dialog login = dialog(SocialLoginDialog.class);
		((EditText) login.findViewById(R.id.twittereditText1)).setText(user);
		((EditText) login.findViewById(R.id.twittereditText2)).setText(password);
		host.tap(login.findViewById(R.id.twitterbutton1));
		signIn((WebView) screen.findViewById(R.id.twitterbrowser_view2), user, password);
	}

	/**
	 * Plays the sign-in page in the WebView, which Robolectric does not load: the page the app
	 * opens is fetched from the stand-in, its client sees it start and finish, the page's form is
	 * sent as the user signing in would send it, and the client is led to where the stand-in
	 * redirects (the app's callback address with an oauth_verifier).
	 */
	void signIn(WebView web, String user, String password) throws Exception {
		assertTrue(host.waitFor(30000, () -> String.valueOf(shadowOf(web).getLastLoadedUrl())
				.startsWith("https://api.twitter.com/oauth/authorize?oauth_token=")));
		String url = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		client.onPageFinished(web, url);

		Matcher action = Pattern.compile("<form [^>]*action=\"([^\"]+)\"").matcher(html);
		Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"").matcher(html);
		assertTrue(action.find() && token.find());
		HttpURLConnection form = (HttpURLConnection) new URL(action.group(1)).openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		form.getOutputStream().write(("oauth_token=" + token.group(1) + "&session%5Busername_or_email%5D="
				+ URLEncoder.encode(user, "UTF-8") + "&session%5Bpassword%5D=" + URLEncoder.encode(password, "UTF-8"))
				.getBytes(StandardCharsets.UTF_8));
		String next = form.getHeaderField("Location");
		assertNotNull("signed in", next);
		if (!client.shouldOverrideUrlLoading(web, next))
			web.loadUrl(next);
		client.onPageStarted(web, next, null);
		client.onPageFinished(web, next);
	}

	/** An account's statuses on the Twitter stand-in, newest first, as JSON text. */
	static String timeline(String user) throws Exception {
		URL url = new URL("http://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=" + user);
		return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void theShareKeyShowsTheProgrammeOnTheTunedChannelAndPostsItToFacebook() throws Exception {
		Remote5 remote = host.connectBox(BOX);
		((ViewPager) remote.findViewById(R.id.horizontalgestures)).setCurrentItem(249, false);
		host.pump();
		host.tap(remote.findViewById(R.id.logowallemptyviewbutton));
		GridView wall = (GridView) remote.findViewById(R.id.allchannelsgridview);
		assertTrue(host.waitFor(60000, () -> wall.getAdapter() != null && wall.getAdapter().getCount() == 7));
		int from = Host.boxLog(BOX).size();
		shadowOf(wall).performItemClick(2); // NOT
		assertTrue(host.waitFor(15000, () -> Host.boxLog(BOX, from).contains("shows channel NOT")));

		host.tap(remote.findViewById(R.id.key_socialshare));
		host.follow();
		Dialog details = dialog(DialogProgramDetails2.class);
		Channel not = ChannelsManager.RetrieveChannel(host.app, "NOT");
		RMSEPGItem now = null;
		for (RMSEPGItem item : guide(not))
			if (EPGUtil.isplaying(item))
				now = item;
		assertEquals(now.name, ((TextView) details.findViewById(R.id.prog_name)).getText().toString());
		assertEquals("Notícias 24", ((TextView) details.findViewById(R.id.prog_channel)).getText().toString());
		// the broadcast on now, though the same title comes back in the day's guide
		assertTrue(((TextView) details.findViewById(R.id.prog_time)).getText().toString().contains(now.getStartTimeForDisplay()));
		assertTrue(Host.boxLog(BOX, from).stream().anyMatch(l -> l.startsWith("shows page:http://127.0.0.1:8091/whatsontv/NowOnMyTV.aspx?")));

		host.tap(details.findViewById(R.id.program_details_btn_facebook));
		assertTrue(host.follow() instanceof PostCurrentProgramOnFacebook);
		alerted(R.string.postcurrentprogramonfacebook_sentmessagetext);
		JSONObject post = facebookPosts().get(0);
		assertEquals("Estou a ver na OiTV - " + now.name + " - no canal Notícias 24.", post.getString("message"));
		assertEquals(now.name + " - Notícias 24", post.getString("name"));
		assertEquals(now.description, post.getString("description"));
		assertEquals("http://127.0.0.1:8091/social/channel/NOT", post.getString("link"));
		assertEquals("http://127.0.0.1:8091/whatsontv/icons/NOT.png", post.getString("picture"));
	}

	@Test
	public void programmesOfTheGuideArePostedToFacebookAfterLoggingInOnce() throws Exception {
		channels();
		SocialPost other = guidePost("FILM", false);
		Intent intent = new Intent(host.app, PostCurrentProgramOnFacebook.class).putExtra("EXTRA_POST", other);
		host.launch(PostCurrentProgramOnFacebook.class, intent);
		alerted(R.string.postcurrentprogramonfacebook_sentmessagetext);
		JSONObject post = facebookPosts().get(0);
		assertEquals("Vou ver na OiTV - " + other.epgitem.name + " - no canal Filmes.", post.getString("message"));
		assertEquals(other.epgitem.name + " - Filmes", post.getString("name"));

		// logged in now: the session is checked, and the next post goes out
		intent.putExtra("EXTRA_POST", guidePost("KIDS", true));
		host.launch(PostCurrentProgramOnFacebook.class, intent);
		alerted(R.string.postcurrentprogramonfacebook_sentmessagetext);
		assertEquals(2, facebookPosts().size());
	}

	@Test
	public void aProgrammeOfTheGuideIsTweetedOnceAndTheSameTweetAgainIsRefused() throws Exception {
		channels();
		SocialPost now = guidePost("FILM", true);
		Intent intent = new Intent(host.app, TwitterActivity3.class).putExtra(TwitterActivity3.EXTRA_POST, now);
		TwitterActivity3 screen = host.launch(TwitterActivity3.class, intent);
		twitterLogin(screen, "rui_tv", "rui456");
		EditText message = (EditText) dialog(SocialMessageDialog.class).findViewById(R.id.dialogsocialmessageet);
		assertEquals("Estou a ver na OiTV - " + now.epgitem.name + " - no canal Filmes. 8w.ks.sl.pt", message.getText().toString());
		// the user adds a word of their own (new on every run, as the stand-in keeps earlier statuses)
		String text = "Recomendo! " + System.currentTimeMillis() + " " + message.getText();
		message.setText(text);
		host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogsocialmessageb));
		alerted(R.string.twitteractivity3_sentmessagetext);
		assertTrue(timeline("rui_tv").startsWith("[{\"created_at\":") && timeline("rui_tv").contains("\"text\":\"" + text + "\""));

		// the same again, already logged in: the network refuses the repeated status
		host.launch(TwitterActivity3.class, intent);
		message = (EditText) dialog(SocialMessageDialog.class).findViewById(R.id.dialogsocialmessageet);
		message.setText(text);
		host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogsocialmessageb));
		alerted(R.string.twitteractivity3_errorduplicatetext);
		// the post dialog opens again with the text as sent, the link not added a second time
		assertEquals(text, ((EditText) dialog(SocialMessageDialog.class).findViewById(R.id.dialogsocialmessageet)).getText().toString());
		assertEquals(1, timeline("rui_tv").split(Pattern.quote(text)).length - 1);
	}

	/** The settings' social rows: each network's name and whether it is logged in. */
	static List<String> networks(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.definitions_social_item_tv)).getText()
					+ (((CheckBox) list.getChildAt(i).findViewById(R.id.definitions_social_item_tb)).isChecked() ? "*" : ""));
		return rows;
	}

	@Test
	public void theSettingsLogEachNetworkInAndOutAfterAsking() throws Exception {
		STBRemoteCurrentConfiguration.setLegalAccepted(host.app);
		STBRemoteCurrentConfiguration.setShownTutorial(host.app);
		host.setNetwork(false);
		Remote5 remote = host.launch(Remote5.class, null);
		remote.onOptionsItemSelected(new RoboMenuItem(10)); // MENU_HELP, "Definições"
		Definitions settings = (Definitions) host.follow();
		host.tap(settings.findViewById(R.id.definitions_socials));
		ManageSocialNetworks manage = (ManageSocialNetworks) host.follow();
		ListView list = (ListView) manage.findViewById(R.id.socialnetworks_lv);
		assertTrue(host.waitFor(5000, () -> networks(list).equals(List.of("Facebook", "Twitter"))));

		shadowOf(list).performItemClick(0);
		host.follow();
		assertTrue(host.waitFor(10000, () -> host.current.isFinishing()));
		assertEquals("Conta adicionada com sucesso.", ShadowToast.getTextOfLatestToast());
		host.back();
		shadowOf(list).performItemClick(1);
		twitterLogin((TwitterActivity3) host.follow(), "ana_tv", "ana123");
		assertTrue(host.waitFor(30000, () -> host.current.isFinishing()));
		assertEquals(host.app.getString(R.string.twitteractivity3_successful_auth), ShadowToast.getTextOfLatestToast());
		host.back();
		assertTrue(host.waitFor(5000, () -> networks(list).equals(List.of("Facebook*", "Twitter*"))));

		for (int i = 0; i < 2; i++) {
			shadowOf(list).performItemClick(i);
			AlertDialog question = (AlertDialog) dialog(AlertDialog.class);
			assertEquals(host.app.getString(i == 0 ? R.string.managesocialnetworks_facebookconfirmtext
					: R.string.managesocialnetworks_twitterconfirmtext), shadowOf(question).getMessage().toString());
			question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.pump();
		}
		assertEquals(List.of("Facebook", "Twitter"), networks(list));
	}
}
