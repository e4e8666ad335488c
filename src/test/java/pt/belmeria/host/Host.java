package pt.belmeria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import pt.belmeria.oitvremote.control.OiTVRemoteControl;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.stbconnection.control.STBConnectionService;
import pt.belmeria.stbconnection.control.config.STBConnectionCurrentConfiguration;
import pt.belmeria.stbconnection.discovery.BoxInfoInterface;
import pt.belmeria.stbconnection.stbinterface.STBConnectionManager;
import pt.belmeria.stbconnection.stbinterface.STBManager;
import pt.belmeria.stbremote.channels.ChannelsManager;
import pt.belmeria.stbremote.control.STBRemoteControl;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;
import pt.belmeria.stbremote.epg.EPGCache;
import pt.belmeria.stbremote.playto.WebServer;
import pt.belmeria.stbremote.rms.RMSWebservice;

/**
 * The host's part that Android plays for the app and Robolectric does not: it runs the services the
 * app starts, idles the main looper so that broadcasts arrive, gives the phone the Wi-Fi of the
 * test network (only while its bridge 10.77.0.1 is up on this machine), and follows the activities
 * the app opens. The tests and the start driver share it.
 */
public class Host {
	public static final String PHONE = "10.77.0.1";
	public static final String BSSID = "02:77:00:00:00:01";

	public final Application app = RuntimeEnvironment.getApplication();
	ServiceController<OiTVRemoteControl> service;
	int startid;
	public Activity current;
	/** The screens launched, the current one last. */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	public Host() {
		setNetwork(bridgeUp());
	}

	/** True when the test network's bridge holds the phone's address on this machine. */
	public static boolean bridgeUp() {
		try {
			return NetworkInterface.getByInetAddress(InetAddress.getByName(PHONE)) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Wi-Fi on the test network, or no Wi-Fi (then the network is a mobile one). */
	public void setNetwork(boolean wifi) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (wifi) {
			try {
				shadowOf(info).setInetAddress(InetAddress.getByName(PHONE));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			shadowOf(info).setBSSID(BSSID);
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		}
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Hands every started intent to the one service, as Android would, and idles the main looper. */
	public void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(OiTVRemoteControl.class).create();
			service.get().onStartCommand(intent, 0, ++startid);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds or the time is up; returns the condition's last answer. */
	public boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void run(long millis) {
		waitFor(millis, () -> false);
	}

	/** Starts an activity as the launcher or another screen would, resumed and visible. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		if (intent == null)
			intent = new Intent(app, type);
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		T activity = screen.get();
		current = activity;
		pump();
		return activity;
	}

	/** Opens the activity that the current one last started, if any, and returns the current one. */
	@SuppressWarnings("unchecked")
	public Activity follow() {
		Intent next = shadowOf(current).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				current = launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	/**
	 * As follow, and the screen beneath stops, as on Android when a full screen opens over it: its
	 * receivers go, so the results of the new screen's tasks reach only the new screen. back()
	 * starts it again (stopping a stopped screen does nothing).
	 */
	public Activity followCovering() {
		ActivityController<? extends Activity> under = screens.get(screens.size() - 1);
		if (follow() != under.get())
			under.pause().stop();
		return current;
	}

	/**
	 * The Back key, or the current screen's own finish: it ends and the one under it comes to the
	 * front again (stopped first, since follow leaves it running under the other; restarting starts
	 * it), and is returned.
	 */
	public Activity back() {
		screens.remove(screens.size() - 1).pause().stop().destroy();
		// screens under it that finished themselves meanwhile are gone too
		while (screens.get(screens.size() - 1).get().isFinishing())
			screens.remove(screens.size() - 1).pause().stop().destroy();
		ActivityController<? extends Activity> under = screens.get(screens.size() - 1);
		under.pause().stop().restart().resume();
		current = under.get();
		pump();
		return current;
	}

	/**
	 * Ends what a test left running in the process, whose statics outlive the test as they would
	 * not outlive a real restart: the tasks, the box connection, the current box, the operator
	 * session, the play-to web server, the channel lists and the guide kept in memory.
	 */
	public void close() {
		STBConnectionService.CancelAllActions();
		if (WebServer.getInstance() != null) {
			WebServer.getInstance().stop();
			WebServer.discardInstance();
		}
		STBManager.discardSTBManager();
		STBConnectionCurrentConfiguration.setCurrentSTB(null);
		STBConnectionCurrentConfiguration.wasManuallyDisconnected(app, false);
		new RMSWebservice(app).logout();
		EPGCache.getInstance().clear();
		try {
			Field cache = ChannelsManager.class.getDeclaredField("cache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A box stored and in use, as an earlier run leaves it (added by its address through the
	 * service), then Remote5 started past the first-run screens, which connects to it.
	 */
	public Remote5 connectBox(String ip) {
		STBRemoteCurrentConfiguration.setLegalAccepted(app);
		STBRemoteCurrentConfiguration.setShownTutorial(app);
		STBRemoteControl.AddSTBManually(app, ip);
		if (!waitFor(30000, () -> new BoxInfoInterface(app).getDataBoxListByGateway(BSSID).size() > 0))
			throw new IllegalStateException("box " + ip + " not added");
		Remote5 remote = launch(Remote5.class, null);
		if (!waitFor(30000, () -> STBConnectionCurrentConfiguration.getCurrentSTB() != null
				&& STBConnectionCurrentConfiguration.getSTBState() == STBConnectionManager.STBConnectionState.connected))
			throw new IllegalStateException("box " + ip + " not connected");
		return remote;
	}

	/** A finger's tap on a view: down, a short hold, up (the view's own click follows from it). */
	public void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			return;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		pump();
	}

	/** The lines a box stand-in has logged so far (stubs/run/box-ADDRESS.log). */
	public static List<String> boxLog(String ip) {
		try {
			Path log = Path.of("stubs/run/box-" + ip + ".log");
			return Files.exists(log) ? Files.readAllLines(log) : List.of();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The lines a box has logged since the count 'from' (an earlier boxLog(ip).size()). */
	public static List<String> boxLog(String ip, int from) {
		List<String> all = boxLog(ip);
		return all.subList(Math.min(from, all.size()), all.size());
	}

	/** A zone without daylight saving in which it is hh:mm now. */
	public static TimeZone zoneAt(int hh, int mm) {
		ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
		int diff = Math.floorMod(hh * 60 + mm - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
		return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(diff * 60));
	}

	/** Draws the current screen, with the dialog shown over it, into a PNG file. */
	public File screenshot(File png) throws Exception {
		View decor = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
