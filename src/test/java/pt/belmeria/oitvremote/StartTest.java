package pt.belmeria.oitvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.belmeria.host.Host;
import pt.belmeria.oitvremote.presentation.DialogLegal;
import pt.belmeria.oitvremote.presentation.Remote5;
import pt.belmeria.stbremote.control.STBRemoteURLManager;

/** The start: the application, then the launcher's Remote5 with the first-run legal dialog over it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsRemote5WithLegalDialog() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof OITVRemoteApplication);
		// the one URL manager is published for the remote as for the connection layer
		assertNotNull(STBRemoteURLManager.getInstance_2());
		assertEquals("http://127.0.0.1:8091/rosebutton/", STBRemoteURLManager.getInstance().getRoseButton());

		Host host = new Host();
		Remote5 remote = host.launch(Remote5.class, null);
		assertNotNull(remote.findViewById(R.id.key_ok));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogLegal);
		assertTrue(dialog.isShowing());
	}
}
