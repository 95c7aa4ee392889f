/*
 * Run the device list through Phone and check both sides of its result: which found devices become
 * rows, the code and address the list finishes with, and what Main then shows or saves. Each test
 * builds a new Phone, so Main's static flags start afresh.
 */
package norlera.drs_finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ListView;
import norlera.drs_finder.stubs.ApexDevice;
import norlera.drs_finder.stubs.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3, 4, 5 and 6: the device search, a pick, auto-connect and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private static final String ADDRESS = "00:11:22:33:44:0A";

	@Test
	public void onlyApexDevicesAreListedOnceEachAsNameAndAddress() throws Exception {
		Phone phone = new Phone();
		ApexDevice apex = new ApexDevice("APEX-L1 A", ADDRESS);
		// Six finds: one device twice, a second device of that name at another address, a non-APEX
		// name and a null name. Three rows remain, in the order found, each as name, line break,
		// address.
		DeviceListActivity list = phone.search(
				apex,
				new ApexDevice("APEX-L1 A", "00:11:22:33:44:0B"),
				new ApexDevice("Headset", "00:11:22:33:44:0C"),
				new ApexDevice(null, "00:11:22:33:44:0D"),
				apex,
				new ApexDevice("APEX-L1 B", "00:11:22:33:44:0E"));
		ListView rows = list.findViewById(R.id.new_devices);
		assertEquals(3, rows.getCount());
		assertEquals("APEX-L1 A\n" + ADDRESS, rows.getItemAtPosition(0));
		assertEquals("APEX-L1 A\n00:11:22:33:44:0B", rows.getItemAtPosition(1));
		assertEquals("APEX-L1 B\n00:11:22:33:44:0E", rows.getItemAtPosition(2));
		assertEquals(list.getString(R.string.select_device), list.getTitle().toString());
	}

	@Test
	public void noApexDeviceGivesResult4AndTheNoneFoundDialog() throws Exception {
		Phone phone = new Phone();
		DeviceListActivity list = phone.search(new ApexDevice("Headset", "00:11:22:33:44:0C"));
		phone.returnList(list);
		// Finding only a non-APEX device makes the list finish by itself with REQUEST_NO_DEVICES,
		// and Main answers with none_found; its negative button kills the process.
		assertEquals(Main.REQUEST_NO_DEVICES, shadowOf(list).getResultCode());
		assertEquals(phone.main.getString(R.string.none_found), Phone.dialogTitle());

		phone.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void aTapConnectsAndTheAddressIsSavedOnceConnected() throws Exception {
		Phone phone = new Phone();
		ApexDevice apex = new ApexDevice("APEX-L1 A", ADDRESS);
		// Holding the socket's connect keeps Main in STATE_CONNECTING, so the spinner and the
		// still-unsaved address can be checked before unblockConnect lets the link come up.
		shadowOf(apex.device.createRfcommSocketToServiceRecord(null)).blockConnect();
		DeviceListActivity list = phone.search(apex);
		phone.tap(list, 0);
		// The tap alone sets RESULT_OK and the address, before Main has tried to connect.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		phone.returnList(list);
		phone.waitFor("Main to connect", () -> phone.linkState() == ControlService.STATE_CONNECTING);
		ProgressDialog spinner = ReflectionHelpers.getField(phone.main, "progDialog");
		assertTrue(spinner.isShowing());
		// bt_address is written only once the link is up, and the spinner closes at that point.
		assertNull(phone.savedAddress());
		shadowOf(apex.device.createRfcommSocketToServiceRecord(null)).unblockConnect();
		phone.waitFor("the address to be saved", () -> ADDRESS.equals(phone.savedAddress()));
		assertFalse(spinner.isShowing());
	}

	@Test
	public void theSavedDeviceIsReturnedWithoutATap() throws Exception {
		Phone phone = new Phone();
		// commit writes the address before the list opens, so the list can match it among the
		// finds.
		phone.main.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("bt_address", ADDRESS).commit();
		DeviceListActivity list = phone.search(new ApexDevice("APEX-L1 A", "00:11:22:33:44:0E"), new ApexDevice("APEX-L1 A", ADDRESS));
		// The saved address is the second find, yet the list finishes without a tap, returns that
		// address rather than the first row's, and sets auto_connect_flag.
		assertTrue(list.isFinishing());
		assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(Main.auto_connect_flag);

		phone.returnList(list);
		phone.waitFor("Main to connect", () -> phone.linkState() == ControlService.STATE_CONNECTED);
	}

	@Test
	public void backInTheListAsksToSearchAgainAndSearchOpensItUpFront() throws Exception {
		Phone phone = new Phone();
		DeviceListActivity list = phone.openList();
		Phone.back(list);
		phone.returnList(list);
		// Back in a list whose discovery never ended gives REQUEST_CONNECT_CANCEL and
		// search_cancel. Yes sets device_list_show_flag, and Main asks for the list again, which
		// openList waits for.
		assertEquals(Main.REQUEST_CONNECT_CANCEL, shadowOf(list).getResultCode());
		assertEquals(phone.main.getString(R.string.search_cancel), Phone.dialogTitle());

		phone.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Main.device_list_show_flag);
		phone.openList();
	}
}
