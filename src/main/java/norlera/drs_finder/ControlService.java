package norlera.drs_finder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The Bluetooth link to the measuring device. connect opens an RFCOMM socket to the device's
 * serial port service on a thread of its own; once connected, a second thread reads the socket
 * and hands each chunk to Main's handler as MESSAGE_READ until a read fails. Every change of
 * state reaches Main as MESSAGE_STATE_CHANGE with the new state in arg1.
 */
public class ControlService {
	// Debugging
	private static final String TAG = "ControlService";

	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States, as Main reads them from arg1 (1, listen, is never entered: this side only connects)
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	/**
	 * Socket of the current link. A thread whose socket is no longer this one has been
	 * superseded by a later connect and reports nothing.
	 */
	private BluetoothSocket mSocket = null;

	public ControlService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Closes any earlier link, then connects to the device on a thread of its own.
	 */
	public synchronized void connect(BluetoothDevice device) {
		close();
		setState(STATE_CONNECTING);
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "socket create failed", e);
			setState(STATE_NONE);
			return;
		}
		final BluetoothSocket socket = mSocket;
		final String name = device.getName();
		new Thread() {
			@Override
			public void run() {
				try {
					socket.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					end(socket);
					return;
				}
				if (connected(socket, name)) {
					new Thread() {
						@Override
						public void run() {
							read(socket);
						}
					}.start();
				}
			}
		}.start();
	}

	private synchronized boolean connected(BluetoothSocket socket, String name) {
		if (socket != mSocket) return false;
		Message msg = mHandler.obtainMessage(Main.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Main.DEVICE_NAME, name);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
		return true;
	}

	private void read(BluetoothSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int bytes;
			// -1: the device has closed its end of the link
			while ((bytes = in.read(buffer)) > -1) {
				mHandler.obtainMessage(Main.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
			}
		} catch (IOException e) {
			Log.e(TAG, "link lost", e);
		}
		end(socket);
	}

	/**
	 * A link has ended: if it is still the current one, its socket is closed and state 0 is
	 * reported.
	 */
	private synchronized void end(BluetoothSocket socket) {
		if (socket != mSocket) return;
		close();
		setState(STATE_NONE);
	}

	private void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			mSocket = null;
		}
	}

	/**
	 * Writes the value to the device while connected.
	 */
	public synchronized void send(int val) {
		if (mState != STATE_CONNECTED) return;
		try {
			mSocket.getOutputStream().write(val);
		} catch (IOException e) {
			Log.e(TAG, "send failed", e);
		}
	}
}
