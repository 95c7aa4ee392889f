/*
 * Check launch and Bluetooth start-up: after setup Main shows its spinner, keeps the screen on in
 * portrait and then paints frame 1 with the side images at both edges. Without Bluetooth it toasts
 * and finishes; with it, Main turns the adapter on, creates its ControlService and asks for
 * DeviceListActivity.
 */
package norlera.drs_finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.WindowManager;
import norlera.drs_finder.stubs.Phone;
import norlera.drs_finder.stubs.ScreenSurface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 and 2: launch, and Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsTheSpinnerAndPaintsTheBaseFrame() throws Exception {
		Phone phone = new Phone();
		ProgressDialog spinner = ReflectionHelpers.getField(phone.main, "progDialog");
		assertTrue(spinner.isShowing());
		assertEquals("please wait....", shadowOf(spinner).getMessage().toString());
		assertTrue((phone.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.main.getRequestedOrientation());

		phone.waitFor("the base frame", () -> phone.frame() == 1);
		Bitmap screen = ScreenSurface.shown();
		// Column 2 is the third from the left and width - 3 the third from the right; each must
		// show both the top and the bottom image colour of its side.
		assertTrue(column(screen, 2, phone.colour(R.drawable.apex_l_t)) && column(screen, 2, phone.colour(R.drawable.apex_l_b)));
		int right = screen.getWidth() - 3;
		assertTrue(column(screen, right, phone.colour(R.drawable.apex_r_t)) && column(screen, right, phone.colour(R.drawable.apex_r_b)));
	}

	/** Whether the column x of the screen shows the colour. */
	private static boolean column(Bitmap screen, int x, int colour) {
		// Scans the whole height and stops at the first match, so only presence is checked, not
		// where the colour sits in the column.
		for (int y = 0; y < screen.getHeight(); y++) {
			if (screen.getPixel(x, y) == colour) return true;
		}
		return false;
	}

	@Test
	public void withoutBluetoothItToastsAndFinishes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create runs, so the toast and the finish are checked as create leaves them.
		Main main = Robolectric.buildActivity(Main.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void bluetoothIsTurnedOnThenTheDeviceListAskedFor() throws Exception {
		Phone phone = new Phone();
		// Phone launches with the adapter off; peek leaves the request in place for the checks
		// below, and by then the adapter must be on and the service made.
		phone.waitFor("Main to ask for the list", () -> shadowOf(phone.main).peekNextStartedActivityForResult() != null);
		IntentForResult request = shadowOf(phone.main).peekNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		assertTrue(phone.adapter.isEnabled());
		assertNotNull(ReflectionHelpers.getField(phone.main, "mApexControlService"));
	}
}
