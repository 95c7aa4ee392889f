/*
 * Stand-in for what the phone itself does around the app, on Robolectric: it launches Main in a
 * fresh process (Main keeps its state in static fields, which a new process starts anew), runs
 * the main thread's queue while the app's threads work, starts the activity that Main asks for,
 * hands its result back as Android does, and reads back what the screen shows.
 */
package norlera.drs_finder.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import norlera.drs_finder.ControlService;
import norlera.drs_finder.DeviceListActivity;
import norlera.drs_finder.Main;
import norlera.drs_finder.R;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
	private static final long WAIT_MS = 20000;
	private static final Map<Field, Object> FRESH = new HashMap<>();

	static {
		for (Field field : Main.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				FRESH.put(field, ReflectionHelpers.getStaticField(field));
			}
		}
	}

	/** The Main launched last: launching another ends its process first. */
	private static Phone running;

	public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	public final Main main;
	private IntentForResult listRequest;
	/** The colours of the middle column's pieces, by piece number. */
	private int[] pieces;

	/** Launches Main in a fresh process, with Bluetooth off as the app finds it. */
	public Phone() throws InterruptedException {
		if (running != null) {
			running.timer().interrupt();
			running.timer().join(WAIT_MS);
			if (running.timer().isAlive()) throw new AssertionError("the last run's timer thread did not end");
			((Handler) ReflectionHelpers.getField(running.main, "mHandler")).removeCallbacksAndMessages(null);
		}
		FRESH.forEach(ReflectionHelpers::setStaticField);
		shadowOf(adapter).setEnabled(false);
		main = Robolectric.buildActivity(Main.class).setup().get();
		running = this;
	}

	/** Runs the main thread's queue until the step has come; fails naming it after 20 s. */
	public void waitFor(String step, BooleanSupplier done) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			step();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for: " + step);
		}
	}

	/**
	 * Runs the main thread's queue until the app has taken what the device sent and parsed every
	 * whole frame of it, then 50 ms more, for the timer to draw what it parsed.
	 */
	public void settle(ApexDevice device) {
		StringBuffer received = ReflectionHelpers.getField(main, "rcv_str");
		waitFor("the app to take and parse what the device sent", () -> {
			String text = received.toString().replaceAll("[\r\n]", "");
			int header = text.indexOf("$GD,AD,");
			return device.taken() && (header < 0 || text.length() - header < 21);
		});
		for (int n = 0; n < 10; n++) {
			step();
		}
	}

	/** Waits until Main asks for the device list, then starts it as Android would. */
	public DeviceListActivity openList() {
		waitFor("Main to ask for DeviceListActivity", () -> {
			listRequest = shadowOf(main).getNextStartedActivityForResult();
			return listRequest != null;
		});
		if (!listRequest.intent.getComponent().getClassName().equals(DeviceListActivity.class.getName())) {
			throw new AssertionError("Main asked for " + listRequest.intent.getComponent());
		}
		return Robolectric.buildActivity(DeviceListActivity.class, listRequest.intent).setup().get();
	}

	/**
	 * Opens the list that Main asks for; discovery finds the devices, then ends.
	 */
	public DeviceListActivity search(ApexDevice... found) {
		DeviceListActivity list = openList();
		for (ApexDevice device : found) {
			device.found(list);
		}
		ApexDevice.discoveryFinished(list);
		waitFor("discovery to end", () -> list.isFinishing() || list.getTitle().equals(list.getString(R.string.select_device)));
		return list;
	}

	/** A tap on a row of the list, and its result handed back to Main. */
	public void choose(DeviceListActivity list, int row) {
		tap(list, row);
		returnList(list);
	}

	/** Searches, finds the device, taps it and waits until Main has connected to it. */
	public void connect(ApexDevice device) {
		choose(search(device), 0);
		waitFor("Main to connect", () -> device.device.getAddress().equals(savedAddress()));
	}

	/** The address saved as bt_address in the pref preferences. */
	public String savedAddress() {
		return main.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("bt_address", null);
	}

	/** The state of Main's link to the device: 0 none, 2 connecting, 3 connected. */
	public int linkState() {
		ControlService service = ReflectionHelpers.getField(main, "mApexControlService");
		return service == null ? 0 : service.getState();
	}

	/** A tap on a row of the list. */
	public void tap(DeviceListActivity list, int row) {
		ListView rows = list.findViewById(R.id.new_devices);
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(row);
	}

	/** Hands the list's result back to Main, once the list has finished. */
	public void returnList(DeviceListActivity list) {
		waitFor("the device list to finish", list::isFinishing);
		shadowOf(main).receiveResult(listRequest.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** The back key, pressed on an activity. */
	public static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The title of the dialog shown last, or null when none shows. */
	public static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		ShadowAlertDialog shadow = Shadow.extract(dialog);
		return shadow.getTitle() == null ? null : shadow.getTitle().toString();
	}

	/** Presses a button of the dialog shown last: AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	public void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		step();
	}

	/**
	 * The frame that the middle column shows, 1 to 22, read from the screen's colours: frames 1
	 * to 11 are tops over apex_b, frames 12 to 22 are bottoms under apex_11; 0 before the first
	 * paint.
	 */
	public int frame() {
		Bitmap screen = ScreenSurface.shown();
		if (screen == null) return 0;
		int left = Main.getBitmapOfWidth(main, R.drawable.apex_l_t);
		int middle = Main.getBitmapOfWidth(main, R.drawable.apex_01);
		int right = Main.getBitmapOfWidth(main, R.drawable.apex_r_t);
		// three quarters across the middle column, clear of the texts
		int x = screen.getWidth() * (left + middle * 3 / 4) / (left + middle + right);
		int background = screen.getPixel(x, 0);
		int top = 0;
		int bottom = 0;
		int last = background;
		for (int y = 0; y < screen.getHeight(); y++) {
			int colour = screen.getPixel(x, y);
			if (colour == background || colour == last) continue;
			last = colour;
			int piece = piece(colour);
			if (top == 0) {
				top = piece;
			} else if (piece != top) {
				bottom = piece;
				break;
			}
		}
		return bottom == 23 ? top : bottom;
	}

	/** The colour of a placeholder image. */
	public int colour(int image) {
		return BitmapFactory.decodeResource(main.getResources(), image).getPixel(0, 0);
	}

	/** The piece of the middle column nearest in colour: 1 to 22, or 23 for apex_b. */
	private int piece(int colour) {
		if (pieces == null) {
			pieces = new int[24];
			for (int n = 1; n <= 23; n++) {
				String name = n == 23 ? "apex_b" : String.format("apex_%02d", n);
				pieces[n] = colour(main.getResources().getIdentifier(name, "drawable", main.getPackageName()));
			}
		}
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int n = 1; n <= 23; n++) {
			int image = pieces[n];
			int distance = Math.abs(Color.red(image) - Color.red(colour)) + Math.abs(Color.green(image) - Color.green(colour))
					+ Math.abs(Color.blue(image) - Color.blue(colour));
			if (distance < bestDistance) {
				best = n;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Main's timer thread. */
	public Thread timer() {
		return ReflectionHelpers.getField(main, "timer");
	}

	/** Lets 5 ms pass, on the main thread's clock and in real time for the app's own threads. */
	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
