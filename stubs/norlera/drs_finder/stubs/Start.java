/*
 * The start: runs the app as a phone would, on Robolectric with the stand-ins of this folder,
 * from launch to live readings and exit. It sends each line of a readings file (stubs/readings.txt,
 * or another with -Dreadings=PATH) from the stand-in device and prints what Main drew for it.
 * Run by Maven outside the plain test run: mvn -q test -Dtest=Start (see README.md).
 */
package norlera.drs_finder.stubs;

import android.app.AlertDialog;
import android.widget.ListView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import norlera.drs_finder.DeviceListActivity;
import norlera.drs_finder.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		List<String> readings = Files.readAllLines(Paths.get(System.getProperty("readings", "stubs/readings.txt")));
		Phone phone = new Phone();
		say("launched: spinner " + (ShadowDialog.getLatestDialog().isShowing() ? "showing" : "not showing"));
		phone.waitFor("the base frame to be painted", () -> phone.frame() == 1);
		say("painted: frame " + phone.frame());

		ApexDevice apex = new ApexDevice("APEX-L1 0001", "00:11:22:33:44:55");
		DeviceListActivity list = phone.search(apex);
		say("Bluetooth on: " + phone.adapter.isEnabled() + "; the list found "
				+ String.valueOf(((ListView) list.findViewById(R.id.new_devices)).getAdapter().getItem(0)).replace("\n", " / ")
				+ "; title: " + list.getTitle());
		phone.choose(list, 0);
		phone.waitFor("Main to connect", () -> apex.device.getAddress().equals(phone.savedAddress()));
		say("connected; bt_address saved: " + phone.savedAddress());

		for (String line : readings) {
			if (line.trim().isEmpty()) continue;
			apex.send(line);
			phone.settle(apex);
			say(String.format("sent %-26s -> frame %2d, texts %s", line, phone.frame(), ScreenSurface.texts()));
		}

		Phone.back(phone.main);
		phone.waitFor("the exit dialog", () -> Phone.dialogTitle() != null);
		say("back: dialog \"" + Phone.dialogTitle() + "\"; answered yes");
		phone.answer(AlertDialog.BUTTON_POSITIVE);
		phone.waitFor("app_end", () -> !phone.adapter.isEnabled());
		phone.timer().join(5000);
		say("app_end: Bluetooth on " + phone.adapter.isEnabled() + ", process killed " + ShadowProcess.wasKilled(android.os.Process.myPid())
				+ ", timer running " + phone.timer().isAlive());
	}

	private static void say(String text) {
		System.out.println("[start] " + text);
	}
}
