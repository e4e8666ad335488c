package pt.belmeria.oitvremote;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.presentation.Remote5;

/**
 * The start command's driver (run by ./start, not by the test suite): starts the app as the
 * launcher would, lets it work for a while, writes a PNG of the screen it shows and says where it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch(Remote5.class, null);
		long end = System.currentTimeMillis() + Long.getLong("start.millis", 20000);
		host.run(2000);
		show(host);
		// each screen the app opens on its own (the box list after discovery) is followed and shown
		while (System.currentTimeMillis() < end) {
			host.run(1000);
			if (host.follow() != null && host.current != shown) {
				host.run(Math.min(8000, Math.max(0, end - System.currentTimeMillis())));
				show(host);
			}
		}
	}

	Object shown;

	void show(Host host) throws Exception {
		shown = host.current;
		String name = host.current.getClass().getSimpleName();
		File png = host.screenshot(new File("target/start-" + name + ".png"));
		System.out.println("START: showing " + name
				+ (Host.bridgeUp() ? " on the test network" : " without Wi-Fi (test network down)")
				+ "; screen at " + png.getAbsolutePath());
	}
}
