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
		host.run(Long.getLong("start.millis", 15000));
		host.follow();
		File png = host.screenshot(new File("target/start.png"));
		System.out.println("START: showing " + host.current.getClass().getSimpleName()
				+ (host.bridgeUp() ? " on the test network" : " without Wi-Fi (test network down)")
				+ "; screen at " + png.getAbsolutePath());
	}
}
