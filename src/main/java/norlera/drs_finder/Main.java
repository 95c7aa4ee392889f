/*
 * Runs a full-screen display that brings up Bluetooth, lets the user pick a device, and turns
 * framed text received from it into a distance value shown as one of 22 image frames plus text.
 * onStart launches a timer thread that steps through timer_state and draws on the SurfaceView
 * itself. It posts setup work to the main thread through mHandler: sizing, image loading,
 * Bluetooth enable, service creation and the device list. Connection events and received bytes
 * reach mHandler from ControlService, and the bytes collect in rcv_str, which rx parses into
 * length_value and two display strings. The timer's last state maps length_value to
 * location_diplay_state and redraws only when that state or the text changes.
 */
package norlera.drs_finder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Acts as the click listener that setOnClickListener attaches to every Button it finds in a view
 * tree.
 */
public class Main extends Activity implements View.OnClickListener  {
		// Debugging
		private static final String TAG = "MainController";
		/**
		 * Gates the Log.i and Log.d calls; the Log.e calls are made regardless.
		 */
		private static final boolean D = true;		
		// Intent request codes
		private static final int REQUEST_CONNECT_DEVICE = 1;
		/**
		 * Request codes are passed to startActivityForResult and matched on requestCode in
		 * onActivityResult.
		 */
		private static final int REQUEST_ENABLE_BT = 2;
		/**
		 * These two are compared with resultCode, not requestCode, under REQUEST_CONNECT_DEVICE,
		 * alongside Activity.RESULT_OK.
		 */
		public static final int REQUEST_CONNECT_CANCEL = 3;
		public static final int REQUEST_NO_DEVICES = 4;

		
		// Message types sent from the ControlService Handler
		public static final int MESSAGE_STATE_CHANGE = 1;
		/**
		 * For MESSAGE_READ, msg.obj carries a byte array and msg.arg1 the count of valid bytes at
		 * its start.
		 */
		public static final int MESSAGE_READ = 2;
		/**
		 * The device name arrives in the message's Bundle under the DEVICE_NAME key.
		 */
		public static final int MESSAGE_DEVICE_NAME = 4;
		public static final int MESSAGE_TOAST = 5;
		// Key names received from the ControlService Handler
		public static final String DEVICE_NAME = "device_name";
		public static final String TOAST = "toast";	
			
		private String mConnectedDeviceName = null;
		// Local Bluetooth adapter
		private BluetoothAdapter mBluetoothAdapter = null;
		// Member object for the services
		private ControlService mApexControlService = null;
		
		/**
		 * Receive buffer: mHandler appends each MESSAGE_READ chunk and rx trims it after matching
		 * a header. Both run on the main thread through mHandler, so they never interleave.
		 */
		private StringBuffer rcv_str = new StringBuffer("");
		
		private main_view mv;
		
		/**
		 * Holds the last signed value parsed by rx, and the timer thread reads it to pick the
		 * frame. Starting at 500 keeps the display in state 1 until the first valid frame arrives.
		 */
		static int length_value = 500;
		// 画面
		public static int orientation;

		private TextView mRcv;
		private TextView mDEBUG;
		private TextView mDEBUG2;
		private static TextView  mStatus;
		private TextView mLength;
		private  Button btn1;
		private  Button btnc;		
		
		private  int  bar1;
		private  LinearLayout  layout1;
		
		private boolean bluetooth_start_flag = false;
		/**
		 * mHandler sets these two flags, and they decide which dialog, if any, a drop to state 0
		 * or 1 shows; connected_flag also gates parsing in timer state 7.
		 */
		private boolean bluetooth_connecting_flag = false;
		private boolean  connected_flag = false;
		
		private  int bluetooth_start_count= 0;
		private  int start_count= 0;
		private  int read_count= 0;
		private  int display_count = 0;
		private  int debug_count;
		/**
		 * Index of the next image that image_load will decode; timer state 1 resets it to 0 and
		 * state 2 polls it.
		 */
		private  int image_load_state = 0;
		private boolean image_load_start_flag = false;

		private Canvas canvas  = new Canvas();
		private SurfaceView surfaceView;
		
		/**
		 * start() fills these from the display metrics. deviceWidth drives the image scale and
		 * text sizes, and deviceHeight drives the vertical placement in start_draw.
		 */
		private float deviceDpi;
		private int deviceWidth;
		private int deviceHeight;
		
		/**
		 * image_load produces these scaled bitmaps one per call; the five pieces here plus
		 * img_buffer1 form the frame that start_draw paints.
		 */
		private static  Bitmap img_buffer_L_top;
		private static  Bitmap img_buffer_L_bottom;
		private static  Bitmap img_buffer_R_top;
		private static  Bitmap img_buffer_R_bottom;	
		private static  Bitmap img_buffer_bottom;
		
		/**
		 * doDraw chooses among these middle-column frames by location_diplay_state. img_buffer1 to
		 * 11 are tops, sized with image_height_01_top; img_buffer12 to 22 are bottoms, sized with
		 * image_height_01_bottom.
		 */
		private static  Bitmap img_buffer1;
		private static  Bitmap img_buffer2;
		private static  Bitmap img_buffer3;
		private static  Bitmap img_buffer4;
		private static  Bitmap img_buffer5;
		private static  Bitmap img_buffer6;
		private static  Bitmap img_buffer7;
		private static  Bitmap img_buffer8;
		private static  Bitmap img_buffer9;
		private static  Bitmap img_buffer10;
		private static  Bitmap img_buffer11;
		private static  Bitmap img_buffer12;
		private static  Bitmap img_buffer13;
		private static  Bitmap img_buffer14;
		private static  Bitmap img_buffer15;
		private static  Bitmap img_buffer16;
		private static  Bitmap img_buffer17;
		private static  Bitmap img_buffer18;
		private static  Bitmap img_buffer19;
		private static  Bitmap img_buffer20;
		private static  Bitmap img_buffer21;
		private static  Bitmap img_buffer22;

		private ImageView  image_view1;
		private ImageView  image_view2;
		
		/**
		 * start_draw computes these positions and doDraw uses them; they stay unset until timer
		 * state 3 has run.
		 */
		private int img_y_position;
		private int text_x_location;
		private int text_y_location;
		
		private int text_x_level;
		private int text_y_level;		
		
		private float text_size1;
		private float text_size2;
		private float text_size3;
		
		/**
		 * rx cuts these three-character strings from each valid frame. Each _previous copy starts
		 * at a value the initial text does not contain, so the first check in timer state 7 sees a
		 * change and draws.
		 */
		private static String length_display_buffer = "0.0";
		private static String length_display_buffer_previous = "5.5";		

		private static String level_setting_display_buffer = "0.0";	
		private static String level_setting_display_buffer_previous = "5.5";
		
		/**
		 * Frame index 1 to 22, set by timer state 7 from length_value; comparing it with the
		 * previous value skips redraws when nothing changed.
		 */
		private static int location_diplay_state = 200;
		private static int location_diplay_state_previous = 0;
		private static int location_diplay_left_flag = 0;
		
		/**
		 * image_load sets this once the last image, index 26, is decoded. Until then timer state 7
		 * keeps posting image_load instead of parsing and drawing.
		 */
		private static boolean  image_load_end_flag = false;
		
		private static boolean  start_image_flag = false;
		private static int  start_image_count = 0;
		
		private  SharedPreferences pref = null;
		/**
		 * Address picked in the device list; it is written to preferences under bt_address only
		 * when the connection reaches state 3.
		 */
		private static String connect_address;
		
		/**
		 * When false, the reconnect dialogs set device_list_show_flag before scanning again.
		 */
		static boolean  auto_connect_flag = false;
		private static boolean  auto_connect_fail_flag = false;
		
		/**
		 * Step of the timer thread's state machine, 0 to 7; it only moves forward and then stays
		 * at 7.
		 */
		private int timer_state = 0;
		
		static boolean  device_list_show_flag = false;
		
		/**
		 * One spinner shared by startup, Bluetooth enable and connecting. It is dismissed on
		 * connect, on a drop to idle, or when the device search is cancelled or finds nothing.
		 */
		private ProgressDialog  progDialog;

		/**
		 * surface_view's constructor sets these, so the timer thread can lock and post canvases
		 * without holding a view reference.
		 */
		private static Context   surface_Context;
		private static  SurfaceHolder   surface_Holder;
	
		/**
		 * Scale factor from the images' widths in density units to the screen width, computed in
		 * start().
		 */
		private static float resolution_rate = 0;
		
    	/**
    	 * start() computes these scaled piece sizes and passes them to image_buffer_set; the three
    	 * column widths add up to roughly deviceWidth.
    	 */
    	private static int image_width_l = 0;
    	private static int image_width_r = 0;
    	private static int image_width_01 = 0;
    	
    	private static int image_height_l_top = 0;
    	private static int image_height_l_bottom = 0;
    	
    	private static int image_height_r_top = 0;
    	private static int image_height_r_bottom = 0;
    	
    	private static int image_height_01_top = 0;
    	private static int image_height_01_bottom = 0;
    	
	   /**
	    * Locks the orientation to the current portrait direction and keeps the screen on. It
	    * finishes early when the device has no Bluetooth adapter. The XML layout is set only long
	    * enough to look up image_view1; the final content is a surface_view, whose constructor
	    * publishes the holder the timer thread draws into.
	    */
	   @Override
	    public void onCreate(Bundle savedInstanceState) 
	   	
	   	{
	        super.onCreate(savedInstanceState);
	        setTitle("Dr's Finder");
	        // Recolours the window title bar only when the theme provides one; otherwise
	        // findViewById gives null and this is skipped.
	        View titleView = getWindow().findViewById(android.R.id.title);
	            if(titleView != null) {
	                setTitleColor(Color.WHITE);
	                ViewParent parent = titleView.getParent();
	                if (parent instanceof View) {
	                	((View)parent).setBackgroundColor(Color.GRAY);
	                	}
	                 }

	            // スリープしないで画面の向きを固定する
	            setContentView(R.layout.main);
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();      
	            // Rotations 0, 90 and 270 all lock to portrait and only 180 locks to reverse
	            // portrait, so the screen stays fixed while the activity runs.
	            orientation = display.getRotation();
	            if (orientation == Surface.ROTATION_0) {
	                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            } 	            
	            else if (orientation == Surface.ROTATION_90) {
	                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            } 
	            else if (orientation == Surface.ROTATION_180) {
	                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	            } 
	            else if (orientation == Surface.ROTATION_270) {
	                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            } 
	            image_view1 = this.findViewById(R.id.FrameLayout);
		 	    // Get local Bluetooth adapter
		 	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 	    // If the adapter is null, then Bluetooth is not supported
		 	    if (mBluetoothAdapter == null) {
		        Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		        // Returns before progDialog and the drawing surface are created.
		        finish();
		        return;
		 	    }
		 	    else{
		 		// Stops any discovery already running before the app starts its own device search.
		 		if (mBluetoothAdapter.isDiscovering()) {
		 		   mBluetoothAdapter.cancelDiscovery();
		 			}	
		 	    }
		 	    
		 	    // Progress Dialog
		 	    progDialog = new ProgressDialog(Main.this);
		 	   
		       Log.e(TAG, "++ CCCCC ++");

		      
		       super.onCreate(savedInstanceState);
		       // Replaces the XML layout with the surface the timer thread draws on.
		       setContentView(new surface_view(this));           

	    }
	     
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }	 
	          
		
	    /**
	     * Shows the spinner and starts the timer thread. A Thread can be started only once; onStop
	     * always ends the process through app_end, so this does not run twice in one process.
	     */
	    @Override
	    public void onStart() {
	        super.onStart();
	        Log.e(TAG, "++ ON START ++");
	        
	        if (!progDialog.isShowing()) {
				// スピナーのスタイルでダイアログ表示
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setMessage("please wait....");
				progDialog.show();
	        }  
	        
		   // Initialize the timer  control thread
		   timer.start();       
	    }

		/**
		 * Leaving the activity in any way ends the whole app, because app_end kills the process.
		 */
		@Override
		protected void onStop()
	    {
	    	super.onStop();
	    	Log.e(TAG, "++ STOP ++");
	    	app_end();
	    }	  
	
		/**
		 * Runs on the main thread through start_runnable in timer state 1. Each resource width is
		 * divided by the density and the three results are summed; deviceWidth over that sum gives
		 * resolution_rate. Example: widths 300, 600 and 300 at density 2 give 150 + 300 + 150 =
		 * 600. On a 1080 px screen the rate is 1.8, and image_width_l becomes 150 × 1.8 = 270.
		 */
		public void start()
		{
		    DisplayMetrics displayMetrics = new DisplayMetrics();   
		    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		    deviceWidth = displayMetrics.widthPixels;
		    deviceHeight = displayMetrics.heightPixels;
		    deviceDpi = displayMetrics.density;
		    
		    // 画面幅に合わせた画像の拡大率
		    int left_width = (int)(getBitmapOfWidth(this,R.drawable.apex_l_t)/deviceDpi);
		    int mid_width = (int)(getBitmapOfWidth(this,R.drawable.apex_01)/deviceDpi);
		    int right_width = (int)(getBitmapOfWidth(this,R.drawable.apex_r_t)/deviceDpi);
		    
		    float total_width = left_width + mid_width + right_width; 
		    resolution_rate = deviceWidth/total_width;

		    image_width_l = (int)((getBitmapOfWidth(this,R.drawable.apex_l_t)/deviceDpi)*resolution_rate);
			image_width_r = (int)((getBitmapOfWidth(this,R.drawable.apex_r_t)/deviceDpi)*resolution_rate);
			image_width_01 = (int)((getBitmapOfWidth(this,R.drawable.apex_01)/deviceDpi)*resolution_rate);
			
			// Heights use the same rate as the widths, so every piece keeps its aspect ratio. Each
			// column has a top and a bottom piece.
			image_height_l_top = (int)((getBitmapOfHeight(this,R.drawable.apex_l_t)/deviceDpi)*resolution_rate);
			image_height_l_bottom = (int)((getBitmapOfHeight(this,R.drawable.apex_l_b)/deviceDpi)*resolution_rate);

			image_height_r_top = (int)((getBitmapOfHeight(this,R.drawable.apex_r_t)/deviceDpi)*resolution_rate);
			image_height_r_bottom = (int)((getBitmapOfHeight(this,R.drawable.apex_r_b)/deviceDpi)*resolution_rate);

			image_height_01_top = (int)((getBitmapOfHeight(this,R.drawable.apex_01)/deviceDpi)*resolution_rate);
			image_height_01_bottom = (int)((getBitmapOfHeight(this,R.drawable.apex_b)/deviceDpi)*resolution_rate);
			
	        // Shows the spinner again if it was dismissed meanwhile.
	        if (!progDialog.isShowing()) {
				// スピナーのスタイルでダイアログ表示
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setMessage("please wait....");
				progDialog.show();
	        } 
			
		}


		/**
		 * Interrupts the timer thread, stops discovery and turns the Bluetooth adapter off if it
		 * is on. It then kills this process, so nothing after the call runs. onStop, the exit
		 * buttons of every dialog and the back-key confirmation all call it.
		 */
		public void app_end()
		{	
			Log.e(TAG, "++ end ++");
			if(timer !=null)
				{
				if(timer.isAlive()){   timer.interrupt(); }
				}	
			if (mBluetoothAdapter.isDiscovering()) 
			{
        	      mBluetoothAdapter.cancelDiscovery();
			}   
			if (mBluetoothAdapter.isEnabled()) 
			{
				mBluetoothAdapter.disable();
			}		
			android.os.Process.killProcess(android.os.Process.myPid());       
		}
		
	/**
	 * With inJustDecodeBounds set, decodeResource fills only the out size fields and allocates no
	 * pixels. Any exception is logged and yields 0.
	 */
	public static int getBitmapOfWidth( Context context, int bit_map ){
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(context.getResources(), bit_map, options);
	        return options.outWidth;
	    } catch(Exception e) {
	    	Log.e(TAG, "!! erroe !!");
	        return 0;
	    }
	}
		
	/**
	 * Same as getBitmapOfWidth, but reports the height.
	 */
	public static int getBitmapOfHeight( Context context, int bit_map ){
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(context.getResources(), bit_map, options);
	        return options.outHeight;
	    } catch(Exception e) {
	    	Log.e(TAG, "!! erroe !!");
	        return 0;
	    }
	}		
		
		
		/**
		 * Decodes the resource in full and returns a filtered copy scaled to exactly x by y, so
		 * each piece matches the sizes start() computed.
		 */
		private Bitmap image_buffer_set(int r_id,int x,int y)	
		{
		Bitmap img_dummy;		
		img_dummy = BitmapFactory.decodeResource(getResources(),  r_id); 
		img_dummy = Bitmap.createScaledBitmap(img_dummy,x,y,true);
		return img_dummy;
		}	 
	 
		 /**
		  * This handler is created with the activity on the main thread, so handleMessage and
		  * every Runnable posted to it run on the UI thread. That is why the timer thread routes
		  * all view, dialog and Bluetooth work through it.
		  */
		 private final Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case MESSAGE_STATE_CHANGE:
	                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	                // arg1 carries the ControlService state; protocol_send also checks for
	                // STATE_CONNECTED.
	                switch (msg.arg1) {
	                case ControlService.STATE_CONNECTED:
	                {
                        if (progDialog.isShowing()) {
                        	progDialog.dismiss();
            	        }
	                	// The address is saved only after a successful connection, so a failed
	                	// attempt never overwrites the stored bt_address.
	                	connected_flag = true;
	                	// 接続したアドレスを保存
	                	SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
	                	SharedPreferences.Editor editor = pref.edit();
	                	editor.putString("bt_address", connect_address);
	                	editor.commit();
	                	bluetooth_connecting_flag = false;
	                    break;
	                }
	                   
	                case ControlService.STATE_CONNECTING:
	                	// Marks an attempt as in progress, so a later drop to 0 or 1 is reported
	                	// as a failed connection.
	                	bluetooth_connecting_flag = true;
	                    if (!progDialog.isShowing()) {
	    				// スピナーのスタイルでダイアログ表示
	    				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    				progDialog.setMessage("please wait....");
	    				progDialog.show();
	    	            }  	                    
	                break;
	                
	                    
	                // A drop to listen or none shows a dialog only if an attempt or a connection
	                // was active. connected_flag chooses the lost-connection dialog; otherwise the
	                // connection-failure dialog is shown. In both, the yes button rescans and the
	                // other button ends the app.
	                case 1: // listen
	                case ControlService.STATE_NONE:
                        if (progDialog.isShowing()) {
                        	progDialog.dismiss();
            	        }                	                	
	                	if((bluetooth_connecting_flag == true)||(connected_flag == true))
	                	{
	                		if(connected_flag == true)
	                			{
			                	new AlertDialog.Builder(Main.this)
			                	.setTitle(R.string.disconnected)
			                	.setMessage(R.string.connection_attempts)
			                	.setCancelable(false)
			                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                    	public void onClick(DialogInterface dialog, int whichButton){
			                    		if(auto_connect_flag == false){device_list_show_flag = true;}
			                    		bluetooth_scan();
			                    	}
			                    })
			                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			                    	public void onClick(DialogInterface dialog, int whichButton){
					        			   app_end();
			                    		}
			                    })
			                    .show();	                			
	                			}
	                		else{
			                	new AlertDialog.Builder(Main.this)
			                	.setTitle(R.string.connection_fail)
			                	.setMessage(R.string.connection_attempts)
			                	.setCancelable(false)
			                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                    	public void onClick(DialogInterface dialog, int whichButton){
			                    		if(auto_connect_flag == false){device_list_show_flag = true;}
			                    		bluetooth_scan();
			                    	}
			                    })
			                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			                    	public void onClick(DialogInterface dialog, int whichButton){
					        			   app_end();
			                    		}
			                    })
			                    .show();		                			
	                			}
	                	}
	                	// Clearing both flags here means repeated idle states after the first show
	                	// no further dialogs.
	                	bluetooth_connecting_flag = false;
	                	connected_flag = false;
	                break;
	                                        
	                default:
	                break;
	                }
	            break;
	                
	            case MESSAGE_DEVICE_NAME:
	                // save the connected device's name
	                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
	                break;
	                
	            case MESSAGE_TOAST:
	                break;
	                
	            case MESSAGE_READ:
	               byte[] readBuf = (byte[]) msg.obj;
	               // construct a string from the valid bytes in the buffer
	               String readMessage = new String(readBuf, 0, msg.arg1);
	               rcv_str.append(readMessage);
	               break;
	            }
	    }
	    };		 
		 
		 
	    /**
	     * Device-list results arrive under REQUEST_CONNECT_DEVICE. RESULT_OK carries the chosen
	     * address and starts a connection. REQUEST_CONNECT_CANCEL and REQUEST_NO_DEVICES, as
	     * result codes, dismiss the spinner and offer a new search or exit.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if(D) Log.d(TAG, "onActivityResult " + resultCode);
	        switch (requestCode) {
	        case REQUEST_CONNECT_DEVICE:
	            if (resultCode == Activity.RESULT_OK) {
	                // Get the device MAC address
	                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	                // Kept so mHandler can save it once state 3 is reported.
	                connect_address = address;
	                // Get the BLuetoothDevice object
	                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	                // Attempt to connect to the device
	                mApexControlService.connect(device);

	            }
	            
	            
	            if (resultCode == REQUEST_CONNECT_CANCEL) {
	                if (progDialog.isShowing()) {
	                	progDialog.dismiss();
	    	        }  	            	
	            	new AlertDialog.Builder(Main.this)
                	.setTitle(R.string.search_cancel)
                	.setMessage(R.string.search_again)
                	.setCancelable(false)
	                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton){
	                		// Searching again from here sets device_list_show_flag whatever
	                		// auto_connect_flag is.
	                		device_list_show_flag = true;
	                		bluetooth_scan();
	                	}
	                })
	                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton){
			        			   app_end();
	                		}
	                })
	                .show();		                		
	            	
	        		if(D) Log.i(TAG, "!!! connect cancel !!!");	
	            }	 
	            
	            
	            if (resultCode == REQUEST_NO_DEVICES) {
	                if (progDialog.isShowing()) {
	                	progDialog.dismiss();
	    	        }  	            	
	            	new AlertDialog.Builder(Main.this)
                	.setTitle(R.string.none_found)
                	.setMessage(R.string.search_again)
                	.setCancelable(false)
	                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton){
	                		device_list_show_flag = true;
	                		bluetooth_scan();
	                	}
	                })
	                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int whichButton){
			        			   app_end();
	                		}
	                })
	                .show();		                		
	            	
	        		if(D) Log.i(TAG, "!!! no devices !!!");	
	            }	             

	            break;
	            
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	        	Log.e(TAG, "!! REQUEST_ENABLE_BT !!");
	            // The service is created only once; bluetooth_start and bluetooth_scan use the
	            // same null check.
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up an Apex control session
	        	   if (mApexControlService == null) {mApexControlService = new ControlService(this, mHandler);}
	        	}
	            
	            else {
	                // User did not enable Bluetooth or an error occured
	                Log.d(TAG, "BT not enabled");
	                finish();
	            }
	        }
	    }

	    /**
	     * Returns only the direct children, in index order; an empty group gives an empty array.
	     */
	    private View[] getChildViews(ViewGroup root) {
	        // root の子view（孫は含まれない）の数だけインスタンスたてる
	        View[] views = new View[root.getChildCount()];
	        // views に全部いれる
	        for (int i = 0; i < views.length; i++) {
	            views[i] = root.getChildAt(i);
	        }
	        return views;
	    }

	    /**
	     * Walks the tree depth-first, attaching this activity to every Button and recursing into
	     * nested groups. Other views are left untouched.
	     */
	    private void setOnClickListener(final ViewGroup root) {
	        View[] views = getChildViews(root);
	        for (View child : views) {
	            if (child instanceof Button) { // root の子 view が Button (orそのサブクラス) の場合はセットする
	                child.setOnClickListener(this);
	            } else if (child instanceof ViewGroup) { // root の子 view が ViewGroup (orそのサブクラス)の場合は再帰的に探索する
	                setOnClickListener((ViewGroup) child);
	            }
	        }
	    }
	    
	    @Override
	    public void onClick(View v) {
	        // ボタンが押された場合
	        boolean is_button = v instanceof Button;
	    }     
	
	    /**
	     * Sends only while ControlService reports STATE_CONNECTED; otherwise the value is dropped
	     * without any error. mApexControlService must already exist.
	     */
	    private void protocol_send(int val)
	    {
	        // 接続中のみ送信
	        if( mApexControlService.getState() == ControlService.STATE_CONNECTED)
	        {
	        	mApexControlService.send(val);
	        }       
	    }

		/**
		 * Turns the adapter on without asking the user. enable() returns before the adapter is
		 * ready, which is why timer state 5 keeps retrying bluetooth_start until isEnabled is
		 * true.
		 */
		public void bluetooth_on()
		{
	 	    if (!mBluetoothAdapter.isEnabled()) {
	 	    	mBluetoothAdapter.enable();
			    if (!progDialog.isShowing()) {
					// スピナーのスタイルでダイアログ表示
					progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progDialog.setMessage("please wait....");
					progDialog.show();
		        }
			}			
		}	

		/**
		 * Sets bluetooth_start_flag only once the adapter reports enabled; the timer thread waits
		 * on that flag before moving on to the scan step.
		 */
		public void bluetooth_start() 
		{
	 	    if (mBluetoothAdapter.isEnabled()) {
	        	bluetooth_start_flag  = true;
	        	if (mApexControlService == null) {mApexControlService = new ControlService(this, mHandler);}
	        }			
		}	
		
		/**
		 * Opens DeviceListActivity for a result, which comes back through onActivityResult under
		 * REQUEST_CONNECT_DEVICE. Does nothing while the adapter is off.
		 */
		public void bluetooth_scan() 
		{
	 	    if (mBluetoothAdapter.isEnabled()) {
	        	if (mApexControlService == null) {mApexControlService = new ControlService(this, mHandler);}
	        	Intent serverIntent = new Intent(this, DeviceListActivity.class);
	        	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	        }	           
				
		}			

		// 起動処理と描画を順に進めるタイマースレッド
		private Thread timer = new Thread()
	     {
	         // Each pass locks at most one canvas into c, and the finally block posts it, so every
	         // lockCanvas is paired with unlockCanvasAndPost even when drawing throws. Exceptions
	         // are printed and the loop goes on; it exits only when it sees the interrupt flag
	         // set, which an interrupt during a sleep sets again.
	         public void run()
	         {
	             while(!Thread.currentThread().isInterrupted())
	             {
	                 Canvas c = null;
	                 try{
	                    switch(timer_state){

	                    	 // wait
						 case 0:
							 // State 0: a short pause before setup begins.
							 Thread.sleep(100);
							 timer_state++;						 
							 break;
							 
						case 1:
		        			 // State 1: sizing runs on the main thread, and image_load_state is
		        			 // reset so loading starts at the first image.
		        			 mHandler.post(start_runnable);           //call mHandler
		        			 image_load_state = 0;
		        			 timer_state++;
							 Thread.sleep(10);	        			 
		        			 break;

		        			 
						case 2:
							// State 2: posts one image load per pass until indices 0 to 5 are
							// done, which are exactly the pieces start_draw needs. Several posts
							// can be queued before the count is seen above 5, so loading may
							// already be past index 6 when state 3 begins; state 7 carries on from
							// there.
							mHandler.post(image_load);
		        			if(image_load_state > 5){timer_state++;}
							Thread.sleep(10);			        			 
		        			break;
		        			
		        			
						case 3:
		        			 // State 3: first paint of the whole base frame. It also computes the
		        			 // text positions doDraw relies on, so doDraw must not run before it.
		        			 c = surface_Holder.lockCanvas(null); 
		        			 synchronized(surface_Holder) { 
		        				 start_draw(c); 
		        			 } 
		        			 timer_state++;
							 Thread.sleep(10);	        			 
		        			 break;	
		        			 
		        			 
						case 4:
		        			 c = surface_Holder.lockCanvas(null); 
		        			 synchronized(surface_Holder) { 
		        				 start_draw(c); 
		        			 }			        			 			        			 
		        			 // State 4: asks for Bluetooth on, then clears bluetooth_start_flag so
		        			 // state 5 waits for a fresh confirmation.
		        			 mHandler.post(bluetooth_on_runnable); 
		        			 bluetooth_start_flag = false;	
		        			 timer_state++;
							 Thread.sleep(100);	        			 
		        			 break;			
		        			 
		        			 
						case 5:
		        			 c = surface_Holder.lockCanvas(null); 
		        			 synchronized(surface_Holder) { 
		        				 start_draw(c); 
		        			 }
		        			 // State 5: repaints and retries bluetooth_start every 100 ms until
		        			 // the adapter is on and the flag is set.
		        			 mHandler.post(bluetooth_start_runnable);
		        			 if(bluetooth_start_flag  == true){timer_state++;}
							 Thread.sleep(100);	        			 
		        			 break;		        			 
		        			 		        			 
							case 6:
			        			 // State 6: opens the device list once; later scans come only from
			        			 // the dialogs.
			        			 mHandler.post(bluetooth_scan_runnable); 
			        			 timer_state++;
								 Thread.sleep(100);	        			 
			        			 break;			
			        			 
							case 7:
			        			 // State 7, repeated forever: first finish loading the remaining
			        			 // images. After that it parses received data, only while
			        			 // connected, and redraws when needed.
			        			 if(image_load_end_flag == false){
			        			     mHandler.post(image_load);	 
				        			}
			        			 else{			        			 
				        			 	if(connected_flag == true){mHandler.post(rx);}	

				        			 // Maps length_value to a frame: above 400 is state 1 and 200
				        			 // to 400 is state 2. Then come steps of 20 down to 100
				        			 // (states 3 to 7), steps of 10 down to 50 (8 to 12) and steps
				        			 // of 5 down to 10 (13 to 20). −5 to 9 is state 21 and
				        			 // anything below −5 is 22. Example: 150 lies in 140 to 159,
				        			 // giving state 5. In state 1 the previous value is forced to
				        			 // 100, so the test below always sees a change and redraws on
				        			 // every pass.
				        			 if(length_value >400){location_diplay_state = 1;
				        			 							location_diplay_state_previous = 100;
				        			 }
				        			 else  if((length_value <= 400) && (length_value >= 200)){location_diplay_state = 2;}
				        			 else  if((length_value < 200) && (length_value >= 180)){location_diplay_state = 3;}
				        			 else  if((length_value < 180) && (length_value >= 160)){location_diplay_state = 4;}
				        			 else  if((length_value < 160) && (length_value >= 140)){location_diplay_state = 5;}
				        			 else  if((length_value < 140) && (length_value >= 120)){location_diplay_state = 6;}
				        			 else  if((length_value < 120) && (length_value >= 100)){location_diplay_state = 7;}
				        			 else  if((length_value < 100) && (length_value >= 90)){location_diplay_state = 8;}
				        			 else  if((length_value < 90) && (length_value >= 80)){location_diplay_state = 9;}
				        			 else  if((length_value < 80) && (length_value >= 70)){location_diplay_state = 10;}
				        			 else  if((length_value < 70) && (length_value >= 60)){location_diplay_state = 11;}
				        			 else  if((length_value < 60) && (length_value >= 50)){location_diplay_state = 12;}
				        			 else  if((length_value < 50) && (length_value >= 45)){location_diplay_state = 13;}
				        			 else  if((length_value < 45) && (length_value >= 40)){location_diplay_state = 14;}
				        			 else  if((length_value < 40) && (length_value >= 35)){location_diplay_state = 15;}
				        			 else  if((length_value < 35) && (length_value >= 30)){location_diplay_state = 16;}
				        			 else  if((length_value < 30) && (length_value >= 25)){location_diplay_state = 17;}
				        			 else  if((length_value < 25) && (length_value >= 20)){location_diplay_state = 18;}
				        			 else  if((length_value < 20) && (length_value >= 15)){location_diplay_state = 19;}
				        			 else  if((length_value < 15) && (length_value >= 10)){location_diplay_state = 20;}
				        			 else  if((length_value < 10) && (length_value >= -5)){location_diplay_state = 21;}
				        			 else  location_diplay_state = 22;
				        			 // Redraws when the frame changes or when either text no
				        			 // longer contains its previous value. For these equal-length
				        			 // strings that means the text differs: "124" after "123"
				        			 // redraws, while "123" after "123" does not. The previous
				        			 // values are stored before drawing.
				        			 if(((location_diplay_state != location_diplay_state_previous) || (length_display_buffer.indexOf(length_display_buffer_previous) <= -1))
				        					|| (level_setting_display_buffer.indexOf(level_setting_display_buffer_previous) <= -1))
				        			 	{
				        				location_diplay_state_previous = location_diplay_state; 
				        				length_display_buffer_previous = length_display_buffer;
				        				level_setting_display_buffer_previous = level_setting_display_buffer;
				        				 c = surface_Holder.lockCanvas(null);
				        				 synchronized(surface_Holder) { doDraw(c);	}
				        			    }
				        					                			 
				        			 }
									 // Polls every 10 ms while images are still loading and
									 // nothing is connected, otherwise every 1 ms.
									 if((image_load_end_flag == false) && (connected_flag == false)){Thread.sleep(10);}
									 else{Thread.sleep(1);} 
			        			 break;								 
	                    	}

	                 }catch(InterruptedException e){
	                     Thread.currentThread().interrupt();
	                 }catch(Exception e){
	                     e.printStackTrace();
	                 }finally{

	                     if (c != null) {
	                         surface_Holder.unlockCanvasAndPost(c); 
	                     
	                     }
	                 }

	             }

	         }
	     };
		 
	     /**
	      * Sends the value 3 through protocol_send, so it has an effect only while connected.
	      */
	     private Runnable  readData = new Runnable() 
	     {
	    	 public void run() {protocol_send(3);}
	     }; 

	     // "$GD,AD," で始まる21文字の電文を解析する
	     private Runnable  rx = new Runnable() 
	     {
	    	 // Parses at most one frame per call. It needs the header plus at least 21 characters
	    	 // counted from it, so a partial frame stays in rcv_str for a later pass.
	    	 public void run() {
	    			char chk_code;
	    			char cal_chk;					 
	                    
	                    	String rx_buffer =rcv_str.toString();

	                    	// Removes line breaks so that positions inside the frame count only
	                    	// payload characters.
	                    	rx_buffer = rx_buffer.replaceAll("\\x0a|\\x0d","");           	
	                    	rx_buffer = rx_buffer.replaceAll("\\x0d|\\x0a","");
	                    	
	                    	int pointer = rx_buffer.indexOf("$GD,AD,");
	                    	
	                    	if((pointer > -1) && (rx_buffer.length() - pointer >= 21))
	                    	{
	                    			// Trims the shared buffer so the header just matched is not
	                    			// found again; only the 21-character copy in rx_buffer is
	                    			// parsed below.
	                    			rcv_str.delete(0, pointer + 7);   
	                    			rx_buffer = rx_buffer.substring(pointer, pointer + 21);

	                    // Position 18 must hold the '*' that ends the checked part; otherwise the
	                    // frame is ignored.
	                    if(rx_buffer.charAt(18) == '*')
	                    	{
                     		cal_chk = 0;

                     		// XOR of characters 1 to 17, everything between '$' and '*'. Example:
                     		// if those characters XOR to 0x4B, the two characters after '*' must
                     		// be "4B".
                     		for(int n = 1; n < 18; n++)
                     		{
                     			chk_code = rx_buffer.charAt(n);
                     			cal_chk = (char)(chk_code ^cal_chk);
                     		}

                         	String buf = "";
                         	buf += rx_buffer.charAt(19);              	
                         	buf += rx_buffer.charAt(20);
                         	// チェックサムが16進数か確認
                         	if ((((buf.charAt(0) >= '0') && (buf.charAt(0) <= '9')) || (buf.charAt(0) >= 'A') &&  (buf.charAt(0) <= 'F')) && (((buf.charAt(1) >= '0') && (buf.charAt(1) <= '9')) || (buf.charAt(1) >= 'A') &&  (buf.charAt(1) <= 'F')))
                         	{
	                        	 // Compares the sent checksum with the computed one. Only
	                        	 // uppercase hex passed the test above, so a lowercase checksum
	                        	 // never reaches here.
	                        	 if(Integer.parseInt(buf,16) == cal_chk)
	                        	 {
	                        		 	buf = "";
			                     		// Builds the value from characters 8, 10 and 11, skipping
			                     		// 9. Character 7 sets the sign: '+' keeps it positive and
			                     		// anything else negates it. Example: characters 7 to 11
			                     		// reading "+1.25" give 125, and with a leading '-' they
			                     		// give −125.
			                     		buf += rx_buffer.charAt(8);
			                     		buf += rx_buffer.charAt(10);
			                     		buf += rx_buffer.charAt(11);
			                            int lenth_buffer = Integer.parseInt(buf);
				                     	if((rx_buffer.charAt(7)) ==  '+'){ length_value = lenth_buffer;}
				                     	else{ length_value = lenth_buffer * -1; }
				
				                     	buf = "";
				                     	// The displayed length is characters 8 to 10, so the same
				                     	// example shows "1.2".
				                     	buf += rx_buffer.charAt(8);
				                     	buf += rx_buffer.charAt(9);
				                     	buf += rx_buffer.charAt(10);    
				           					length_display_buffer = buf;
				           					
				           					
					                 	buf = "";
					                 	// Characters 14 to 16 become the level text drawn above
					                 	// the length reading.
					                 	buf += rx_buffer.charAt(14);
					                 	buf += rx_buffer.charAt(15);
					                 	buf += rx_buffer.charAt(16);    
					                 	level_setting_display_buffer = buf;
					              				
				        			 }               	            			 
                         		}
                         	
                        }
	                    	}
	                    
	    		}
	     };       
	     
	     /**
	      * These wrappers let the timer thread run setup methods on the main thread through
	      * mHandler.post.
	      */
	     private Runnable  start_runnable = new Runnable() 
	     {
	    	 public void run() {start();}
	     };    
	     
	     private Runnable  bluetooth_on_runnable = new Runnable() 
	     {
	    	 public void run() {bluetooth_on();}
	     }; 	
	     
	     private Runnable  bluetooth_start_runnable = new Runnable() 
	     {
	    	 public void run() {bluetooth_start();}
	     }; 	   
	     
	     private Runnable  bluetooth_scan_runnable = new Runnable() 
	     {
	    	 public void run() {bluetooth_scan();}
	     }; 	
	     
	     
	     // 呼ばれるたびに画像を1枚ずつ読み込む
	     private Runnable  image_load = new Runnable() 
	     {
	    	 // Loads exactly one image per call, chosen by image_load_state, and always advances
	    	 // the index. Index 26 sets image_load_end_flag; later calls match no case and only
	    	 // raise the counter.
	    	 public void run() 
	    	 {
				switch(image_load_state){
				case 0:
					img_buffer_L_top = image_buffer_set(R.drawable.apex_l_t,image_width_l,image_height_l_top);
					break;
					
				case 1:
					img_buffer_L_bottom = image_buffer_set(R.drawable.apex_l_b,image_width_l,image_height_l_bottom);
					break;
					
				case 2:
					img_buffer_R_top = image_buffer_set(R.drawable.apex_r_t,image_width_r,image_height_r_top);
					break;
					
				case 3:
					img_buffer_R_bottom = image_buffer_set(R.drawable.apex_r_b,image_width_r,image_height_r_bottom);
					break;	

				case 4:
					img_buffer_bottom = image_buffer_set(R.drawable.apex_b,image_width_01,image_height_01_bottom);
					break;	
					
				case 5:
					// Indices 5 to 15 use the top height and 16 to 26 the bottom height, matching
					// where doDraw places each piece.
					img_buffer1 = image_buffer_set(R.drawable.apex_01,image_width_01,image_height_01_top);
					break;
					
				case 6:
					img_buffer2 = image_buffer_set(R.drawable.apex_02,image_width_01,image_height_01_top);
					break;
					
				case 7:
					img_buffer3 = image_buffer_set(R.drawable.apex_03,image_width_01,image_height_01_top);
					break;
					
				case 8:
					img_buffer4 = image_buffer_set(R.drawable.apex_04,image_width_01,image_height_01_top);
					break;	
					
				case 9:
					img_buffer5 = image_buffer_set(R.drawable.apex_05,image_width_01,image_height_01_top);
					break;
					
				case 10:
					img_buffer6 = image_buffer_set(R.drawable.apex_06,image_width_01,image_height_01_top);
					break;
					
				case 11:
					img_buffer7 = image_buffer_set(R.drawable.apex_07,image_width_01,image_height_01_top);
					break;
					
				case 12:
					img_buffer8 = image_buffer_set(R.drawable.apex_08,image_width_01,image_height_01_top);
					break;
					
				case 13:
					img_buffer9 = image_buffer_set(R.drawable.apex_09,image_width_01,image_height_01_top);
					break;	
			
				case 14:
					img_buffer10 = image_buffer_set(R.drawable.apex_10,image_width_01,image_height_01_top);
					break;
					
				case 15:
					img_buffer11 = image_buffer_set(R.drawable.apex_11,image_width_01,image_height_01_top);
					break;
					
				case 16:
					img_buffer12 = image_buffer_set(R.drawable.apex_12,image_width_01,image_height_01_bottom);
					break;
					
				case 17:
					img_buffer13 = image_buffer_set(R.drawable.apex_13,image_width_01,image_height_01_bottom);
					break;
					
				case 18:
					img_buffer14 = image_buffer_set(R.drawable.apex_14,image_width_01,image_height_01_bottom);
					break;
					
				case 19:
					img_buffer15 = image_buffer_set(R.drawable.apex_15,image_width_01,image_height_01_bottom);
					break;
					
				case 20:
					img_buffer16 = image_buffer_set(R.drawable.apex_16,image_width_01,image_height_01_bottom);
					break;
					
				case 21:
					img_buffer17 = image_buffer_set(R.drawable.apex_17,image_width_01,image_height_01_bottom);
					break;
					
				case 22:
					img_buffer18 = image_buffer_set(R.drawable.apex_18,image_width_01,image_height_01_bottom);
					break;
					
				case 23:
					img_buffer19 = image_buffer_set(R.drawable.apex_19,image_width_01,image_height_01_bottom);
					break;
					
				case 24:
					img_buffer20 = image_buffer_set(R.drawable.apex_20,image_width_01,image_height_01_bottom);
					break;
					
				case 25:
					img_buffer21 = image_buffer_set(R.drawable.apex_21,image_width_01,image_height_01_bottom);
					break;
					
				case 26:
					img_buffer22 = image_buffer_set(R.drawable.apex_22,image_width_01,image_height_01_bottom);
					image_load_end_flag = true;
					break;					
					
					}	        			 
				 image_load_state++;
									

	    		}
	     }; 	 	   
	     
		/**
		 * Paints the grey background and all six pieces in three columns: left at x 0, middle
		 * after the left width, right after the left and middle widths. Each column's top sits
		 * above its bottom. Must run before doDraw, because it sets img_y_position and the text
		 * geometry.
		 */
		private void start_draw(Canvas c){
					 	
			Paint paint = new Paint(); 
			// Centres the left column vertically, then keeps 80% of that offset to shift it
			// upward. Example: a 1920 px screen with pieces 600 and 400 tall gives (1920 − 1000) /
			// 2 = 460, then 368.
			img_y_position = (deviceHeight - (img_buffer_L_top.getHeight() + img_buffer_L_bottom.getHeight()))/2;
			img_y_position = (int)(img_y_position * 0.8);


			c.drawColor(Color.rgb(68, 69, 69)); 			
	 		c.drawBitmap(img_buffer_L_top, 0,  img_y_position, paint); 	 	
	 		c.drawBitmap(img_buffer_L_bottom, 0,  img_y_position + img_buffer_L_top.getHeight(), paint); 
	 		
	 		c.drawBitmap(img_buffer1, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
	 		c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 

	 		c.drawBitmap(img_buffer_R_top, img_buffer_L_top.getWidth() + img_buffer1.getWidth(),  img_y_position , paint); 	
	 		c.drawBitmap(img_buffer_R_bottom, img_buffer_L_top.getWidth() + img_buffer1.getWidth(),  img_y_position + img_buffer_R_top.getHeight(), paint); 
	 		
            // Text sizes are 14%, 22% and 14% of the screen width; on a 1080 px screen that is
            // 151.2, 237.6 and 151.2.
            float size_rate = 14;
            size_rate /= 100;
            text_size1 = deviceWidth * size_rate;
            size_rate = 22;
            size_rate /= 100;
            text_size2 = deviceWidth * size_rate;
            
            size_rate = 14;
            size_rate /= 100;
            text_size3 = deviceWidth * size_rate;
            
            // The length text starts at 2% of the total image width from the left edge. Its
            // baseline is at 75% of the left column's bottom edge.
            text_x_location = (int)((img_buffer_L_top.getWidth() + img_buffer1.getWidth() + img_buffer_R_top.getWidth())*0.02);
            text_y_location = (int)((img_y_position + img_buffer_L_top.getHeight() + img_buffer_L_bottom.getHeight())*0.75);

            // The level text sits half the large text size further right and 0.9 of it higher, so
            // it appears above the length reading.
            text_x_level = (int)( text_x_location + (text_size2/2) );
            text_y_level =  (int)( text_y_location - (text_size2*0.9) );
			
		}			

		/**
		 * Repaints the middle column for the current state, then the left column and the texts.
		 * States 1 to 11 change the top piece over the shared bottom. From 12 on, the top stays
		 * img_buffer11 and the bottom piece changes instead.
		 */
		private void doDraw(Canvas c){
					 	
			Paint paint = new Paint(); 

			if(location_diplay_state == 1){	

				 	c.drawBitmap(img_buffer1, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 		   
				}
			else if(location_diplay_state == 2){
				 	c.drawBitmap(img_buffer2, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 3){
				 	c.drawBitmap(img_buffer3, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 4){
				 	c.drawBitmap(img_buffer4, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 5){
				 	c.drawBitmap(img_buffer5, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position  + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 6){
				 	c.drawBitmap(img_buffer6, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position  + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 7){
				 	c.drawBitmap(img_buffer7, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 8){
				 	c.drawBitmap(img_buffer8, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 9){
				 	c.drawBitmap(img_buffer9, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 10){
				 	c.drawBitmap(img_buffer10, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 11){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer_bottom, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 12){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer12, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 13){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer13, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 14){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer14, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 15){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer15, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 16){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer16, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 17){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer17, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 18){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer18, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 19){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer19, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 20){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer20, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else if(location_diplay_state == 21){
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
				 	c.drawBitmap(img_buffer21, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			else{
				 	c.drawBitmap(img_buffer11, img_buffer_L_top.getWidth(),  img_y_position , paint); 	
			 		c.drawBitmap(img_buffer22, img_buffer_L_top.getWidth(),  img_y_position + img_buffer1.getHeight(), paint); 	
				}
			
	 		c.drawBitmap(img_buffer_L_top, 0,  img_y_position, paint); 	 	
	 		c.drawBitmap(img_buffer_L_bottom, 0,  img_y_position + img_buffer_L_top.getHeight(), paint); 
				


             paint.setColor(Color.rgb(252, 209, 8));            
             paint.setTextSize(text_size3);
             // The level text is drawn in yellow at text_size3 in every state.
             c.drawText(level_setting_display_buffer, text_x_level,  text_y_level, paint);
             
             
		 	 	// Below −5 shows OVER in red, and −5 to 9 shows APEX, the same range as state 21.
		 	 	// Any other value shows the length text in large slanted type.
		 	 	if(length_value < -5)
		 	 	{
		            paint.setColor(Color.RED);       				 	
		            paint.setTextSize(text_size1);
		            c.drawText("OVER", text_x_location,  text_y_location, paint);
                 }
               	else if((length_value <= 9) && (length_value >= -5))
               	{
		            paint.setColor(Color.rgb(252, 209, 8));       				 	
		            paint.setTextSize(text_size1);
		            c.drawText("APEX", text_x_location,  text_y_location, paint);
               	}
            	else
               	{
		            paint.setTextSkewX(-0.2f); 
		            paint.setTextSize(text_size2); 
		            // In state 1, above 400, a grey "0.0" is shown instead of the received digits.
		            if(location_diplay_state == 1)
		            {
			            paint.setColor(Color.rgb(105, 105, 105));
		            	c.drawText("0.0", text_x_location,  text_y_location, paint);
		            }
		            else{
		            paint.setColor(Color.rgb(255, 255, 255));
		            c.drawText(length_display_buffer, text_x_location,  text_y_location, paint);
			             } 
			                
             	}

	 	} 
	 	
	    /**
	     * The back key shows an exit confirmation whose yes button calls app_end and is consumed
	     * here; every other key is passed on to the default handling.
	     */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

	    	switch (keyCode) {   	
	        case KeyEvent.KEYCODE_BACK:
	        	// 終了確認
	        	new AlertDialog.Builder(Main.this)
	        	.setTitle(R.string.exit)
	        	.setMessage(R.string.exit_ask)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton){
	        			   app_end();
	            		}
	            })
	            .setNegativeButton(R.string.no,null)
	            .show();
	        return true;
	    		}
	        return super.onKeyDown(keyCode, event);
	    }
	    /**
	     * A plain view with a yellow background; it paints a red bar bar1 pixels tall across
	     * layout1's width.
	     */
	    class main_view extends View    		
			{
		    public main_view(Context context) {

		        super(context);
		        setBackgroundColor(Color.YELLOW);		       
		    }
		    @Override
		    protected void onDraw(Canvas canvas) {

		        super.onDraw(canvas);

		        Paint paint = new Paint();

		        paint.setColor(Color.RED);

		        canvas.drawRect(0, 0, layout1.getWidth(), bar1, paint); 

		    }		
			}		
	    
			/**
			 * Publishes its holder and context in static fields when constructed. The callbacks do
			 * nothing, so the timer thread draws whenever it reaches a drawing state.
			 */
			private static class surface_view extends SurfaceView implements SurfaceHolder.Callback 
			{

				public surface_view(Context context) {
	            super(context);
	            surface_Holder = getHolder();
	            surface_Context = context;
	            surface_Holder.addCallback(this);
				}
				public void surfaceCreated(SurfaceHolder holder) {}
				public void surfaceChanged(SurfaceHolder holder, 	int format, int width, int height) {}
				public void surfaceDestroyed(SurfaceHolder holder) {}
			}	
	}
