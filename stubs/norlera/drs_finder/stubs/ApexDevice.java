/*
 * Stand-in for the measuring device, an APEX-L1 that the app finds and reads over Bluetooth.
 * Robolectric's adapter finds it during discovery (the broadcasts the adapter sends), and over
 * the socket that the app connects it sends readings as frames built the way Main's rx reads
 * them. It can also refuse a connection and drop the link.
 */
package norlera.drs_finder.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class ApexDevice {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public final BluetoothDevice device;

	public ApexDevice(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	/** Discovery finds this device. */
	public void found(Context context) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** Discovery ends. */
	public static void discoveryFinished(Context context) {
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** The socket of the device's serial port: Robolectric hands the app the same one. */
	private BluetoothSocket socket() throws IOException {
		return device.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	/** The next connection attempt fails. */
	public void refuse() throws IOException {
		socket().close();
	}

	/** The device closes its end of the link. */
	public void drop() throws IOException {
		shadowOf(socket()).getInputStreamFeeder().close();
	}

	/**
	 * Sends one line of a readings file: "+1.25 0.5" (value and level) as the frame it
	 * stands for, a line that starts with '$' as it stands; CR LF after each.
	 */
	public void send(String line) throws IOException {
		sendRaw((line.startsWith("$") ? line : frame(line)) + "\r\n");
	}

	/** Sends the characters as they stand, so that a frame can be split or broken. */
	public void sendRaw(String text) throws IOException {
		shadowOf(socket()).getInputStreamFeeder().write(text.getBytes(StandardCharsets.US_ASCII));
		shadowOf(socket()).getInputStreamFeeder().flush();
	}

	/** Whether the app has read everything sent. */
	public boolean taken() {
		try {
			return socket().getInputStream().available() == 0;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The frame for a value and a level: "$GD,AD," the sign and d.dd, two commas, the level
	 * d.d at 14 to 16, a comma, '*' at 18, then the XOR of characters 1 to 17 as two
	 * uppercase hex digits.
	 */
	public static String frame(String reading) {
		String[] parts = reading.trim().split("\\s+");
		double value = Double.parseDouble(parts[0]);
		double level = Double.parseDouble(parts[1]);
		String body = String.format(Locale.ROOT, "GD,AD,%c%4.2f,,%3.1f,", value < 0 ? '-' : '+', Math.abs(value), level);
		int xor = 0;
		for (char c : body.toCharArray()) {
			xor ^= c;
		}
		return String.format("$%s*%02X", body, xor);
	}
}
