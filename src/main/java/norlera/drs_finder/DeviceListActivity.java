package norlera.drs_finder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists APEX-L1 devices found by Bluetooth discovery. When a device is chosen
 * by the user, or the previously saved device is found, its MAC address is
 * sent back to the parent Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";
	private static final boolean D = true;

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	
	private boolean discovery_started = false;
	private LinearLayout linearlayout;
	
	private SharedPreferences pref = null;
	
	// Device connection progress dialog 
	private ProgressDialog progDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		   // Main.orientation rotations 0, 90 and 270 all lock portrait and only 180 locks
		   // reverse portrait; any other value leaves the orientation unset.
		   if(Main.orientation == Surface.ROTATION_0)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if(Main.orientation == Surface.ROTATION_90)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if(Main.orientation == Surface.ROTATION_180)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else if(Main.orientation == Surface.ROTATION_270)
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		   
		Log.e(TAG, "++ RRRRR2 ++");
		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle("Dr's Finder");
		View title_bar = getWindow().findViewById(android.R.id.title);
		if(title_bar != null) {
			setTitleColor(Color.WHITE);
			ViewParent title_bar_parent = title_bar.getParent();
			if( title_bar_parent != null && (title_bar_parent instanceof View) ) {
				View parentView = (View)title_bar_parent;
				parentView.setBackgroundColor(Color.GRAY);
			}
		}
		setContentView(R.layout.device_list);

		linearlayout = findViewById(R.id.LinearLayout02);	
		progDialog = new ProgressDialog(this);
		
		// Set result CANCELED incase the user backs out
		setResult(Activity.RESULT_CANCELED);

		
		// Device connection wait 
		if( Main.device_list_show_flag != true && progDialog.isShowing() == false)
		{
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("please wait....");
			progDialog.show();
		}
		
		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions and unregistered once in onDestroy;
		// onReceive tells them apart by action.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Query the currently paired devices
		mBtAdapter.getBondedDevices();
		
		// discovery_started starts false for each new instance, so every onCreate starts a fresh
		// discovery.
		if( discovery_started == false )
		{
			discovery_started = true;
			doDiscovery();
		} 

    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		if( Main.device_list_show_flag != true && mBtAdapter.isDiscovering() && progDialog.isShowing() == false) {
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("please wait....");
			progDialog.show();
		}		
	}

	@Override
	protected void onStop() { 
		super.onStop();

		Log.e(TAG, "++ DeviceListActivity STOP ++");
		
	}    
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			// Discovery belongs to the shared adapter and would keep running after this Activity
			// is gone unless cancelled here.
			mBtAdapter.cancelDiscovery();
		}
		if(progDialog.isShowing() == true)
		{
			progDialog.dismiss();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (D) Log.d(TAG, "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery because it's costly and we're about to connect
			if(mBtAdapter.isDiscovering())	
				mBtAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			// Assumes each list row ends with the address as the text added by the receiver, name
			// + "\n" + address; a Bluetooth MAC string such as "00:11:22:33:44:55" is 17
			// characters, so any row shorter than that would throw here.
			String address = info.substring(info.length() - 17);

			// Create the result Intent and include the MAC address
			doConnect(address);

		}
	};

	/**
	 * The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if(device.getName() != null)
						{
							// Only devices whose name contains "APEX-L1" are listed; unnamed
							// devices are skipped before the name is read again.
							if(device.getName().length() > 0 && device.getName().indexOf("APEX-L1") > -1)
							{

								boolean dupli_flag = false;

								for( int i = 0; i < mNewDevicesArrayAdapter.getCount(); i++)
								{
									String list_str = mNewDevicesArrayAdapter.getItem(i);
									// Duplicates are matched by the address that ends each row, so
									// devices with the same name are each listed.
									if( list_str.endsWith(device.getAddress()) )
									{
										dupli_flag = true;
									}
								}

								if(dupli_flag == false)
								{
									// No duplicated device address. --> Insert
									Log.e(TAG, "!!!!! GET ADDRESS " + device.getAddress());
									// Add the name and address to an array adapter to show in a ListView
									mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
									
									// Auto connect to the previously saved device
									SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
									// The default keeps a device from auto-connecting only when no
									// address was saved; a device that really reports this address
									// would still match.
									if(device.getAddress().equals(pref.getString("bt_address", "00:00:00:00:00:00")) == true)
									{
										// Insert matched BT device 
										Main.auto_connect_flag = true;
										if (mBtAdapter.isDiscovering()) {
											mBtAdapter.cancelDiscovery();
										}
										if(progDialog.isShowing() == true)
										{
											progDialog.dismiss();
										}

										// Returning right after doConnect skips any further work
										// for this broadcast; finish() has already been requested,
										// so no other device is added.
										doConnect(device.getAddress());
										return;
									}
								
								}
							}
						}
								
			// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.e(TAG, "!!!!! ACTION_DISCOVERY_FINISHED");
				
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// When the list is not meant to be shown up front, the window is made visible only
				// once discovery has ended and the user must choose.
				if( Main.device_list_show_flag != true)	setVisible(true);
				if(progDialog.isShowing() == true) {
					progDialog.dismiss();
				}
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					// No device found
					DeviceListActivity.this.setResult(Main.REQUEST_NO_DEVICES, intent);
					finish();
				}
			}
		}
	};
	
	/**
	 * Returns the chosen address to the parent under EXTRA_DEVICE_ADDRESS with RESULT_OK; used
	 * both for a user click and for auto-connect to the saved device.
	 */
	private void doConnect(String address) {
		if (D) Log.d(TAG, "doConnect()");
		// Create the result Intent and include the MAC address
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

		// Set result and finish this Activity
		setResult(Activity.RESULT_OK, intent);
		finish();
		Log.e(TAG, "++ DeviceListActivity click STOP ++");
	}    
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
			switch(keyCode)
			{	
							
				case KeyEvent.KEYCODE_BACK:
					if (mBtAdapter.isDiscovering()) {
						mBtAdapter.cancelDiscovery();
					}
					Intent intent = new Intent();
					// REQUEST_CONNECT_CANCEL marks a back-key exit, distinct from RESULT_CANCELED,
					// which is only the default set in onCreate.
					setResult(Main.REQUEST_CONNECT_CANCEL, intent);
					finish();
					break;
			}
				
			return super.onKeyDown(keyCode, event);
	}
	
}
