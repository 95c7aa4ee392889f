/*
 * Check how Main reacts when ControlService's link fails to open or drops, and the exit dialog:
 * which dialog shows, what its buttons lead to, and what exit shuts down.
 */
package norlera.drs_finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import norlera.drs_finder.stubs.ApexDevice;
import norlera.drs_finder.stubs.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 8 and 9: the link fails or drops, and exit. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	@Test
	public void aRefusedConnectionShowsConnectionFailAndYesSearchesAgain() throws Exception {
		Phone phone = new Phone();
		ApexDevice apex = new ApexDevice("APEX-L1 A", "00:11:22:33:44:0A");
		// refuse closes the device's socket beforehand, so the app's connect fails, nothing is
		// saved and connection_fail shows; yes asks for the list again.
		apex.refuse();
		phone.choose(phone.search(apex), 0);
		String fail = phone.main.getString(R.string.connection_fail);
		phone.waitFor("connection_fail", () -> fail.equals(Phone.dialogTitle()));
		assertNull(phone.savedAddress());

		phone.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Main.device_list_show_flag);
		phone.openList();
	}

	@Test
	public void aDroppedLinkShowsDisconnected() throws Exception {
		Phone phone = new Phone();
		ApexDevice apex = new ApexDevice("APEX-L1 A", "00:11:22:33:44:0A");
		phone.connect(apex);
		// One reading first, so the link is known to carry data; drop then ends the input stream,
		// ControlService reads -1 and reports state 0, and Main shows disconnected.
		apex.send("+1.50 0.5");
		phone.settle(apex);
		apex.drop();
		String disconnected = phone.main.getString(R.string.disconnected);
		phone.waitFor("disconnected", () -> disconnected.equals(Phone.dialogTitle()));
		assertEquals(ControlService.STATE_NONE, phone.linkState());
	}

	@Test
	public void backAsksAndOnlyYesEndsTheApp() throws Exception {
		Phone phone = new Phone();
		phone.openList();
		assertTrue(phone.adapter.isDiscovering());
		Phone.back(phone.main);
		assertEquals(phone.main.getString(R.string.exit), Phone.dialogTitle());
		// No keeps the timer thread and the process alive; yes ends the timer within 5 s, stops
		// discovery, turns Bluetooth off and kills the process.
		phone.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(phone.timer().isAlive());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		Phone.back(phone.main);
		phone.answer(AlertDialog.BUTTON_POSITIVE);
		phone.timer().join(5000);
		assertFalse(phone.timer().isAlive());
		assertFalse(phone.adapter.isDiscovering());
		assertFalse(phone.adapter.isEnabled());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
