/*
 * Shows PM2.5, temperature and humidity read from a BLE device through a bound BluetoothLeService,
 * and lets the user switch the sensor on or off or disconnect. onCreate binds the service with the
 * address from the launching intent, and onServiceConnected initializes it and connects.
 * Connection changes, service discovery and incoming data arrive as broadcasts to
 * mGattUpdateReceiver, which is registered only between onResume and onPause. Discovery subscribes
 * to the ffe1 characteristic, and displayData parses each data broadcast into the three text
 * views. The switch button writes "0" or "1" to that same characteristic and tracks the state in
 * bSensorOn.
 */
package com.braretix.miniblue.bluetoothpm25;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

public class ShowInfoActivity extends Activity {
	private final static String TAG = ShowInfoActivity.class.getSimpleName();

	/**
	 * Intent extra keys the launching activity must fill; getStringExtra returns null when a key
	 * is missing, and that null is passed on to connect.
	 */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private TextView mConnectionState;
	private TextView mPM25Value;
	private TextView mTemperatureValue;
	private TextView mHumidityValue;
	private ImageView mImageViewLight;
    
	private String mDeviceName;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set only by the receiver's connected and disconnected branches; it decides what
	 * scanbutton_click does and whether sendDataToBLE writes anything.
	 */
	private boolean mConnected = false;
	/**
	 * Characteristic currently subscribed for notifications; null until discovery finds one with
	 * the NOTIFY property.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Starts true. SwitchButton_click flips it; a new connection sets it true again, as it shows
     * the on image and discovery turns notifications back on.
     */
    private boolean bSensorOn = true;
    
	/**
	 * Resets the readings to N/A and hides the light image; called on disconnect and when the
	 * sensor is switched off.
	 */
	private void clearUI() {
	    mPM25Value.setText("N/A");
	    mTemperatureValue.setText("N/A");
	    mHumidityValue.setText("N/A");
	    mImageViewLight.setImageDrawable(null);
	}


	/**
	 * setText with an int looks up a string resource; posting through runOnUiThread keeps the view
	 * change on the main thread whichever thread calls.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionState.setText(resourceId);
			}
		});
	}
	
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// mBluetoothLeService is null until this callback, so onResume skips its reconnect on
			// first start and the connect below makes the first attempt.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}

			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Android calls this when the service's process goes away unexpectedly, not on
			// unbindService.
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Each action string must match one added in makeGattUpdateIntentFilter; otherwise its
			// branch never fires.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				bSensorOn = true;
				updateConnectionState(R.string.connected);
				
				Button switchButton = (Button)findViewById(R.id.SwitchButton);
				switchButton.setBackgroundResource(R.drawable.on);
				
				ImageButton imgBtn = (ImageButton)findViewById(R.id.scanButton);
				imgBtn.setBackgroundResource(R.drawable.disconnectbluetooth);
				// Makes the system rebuild the options menu through onCreateOptionsMenu.
				invalidateOptionsMenu();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				updateConnectionState(R.string.disconnected);
				
				Button switchButton = (Button)findViewById(R.id.SwitchButton);
				switchButton.setBackgroundResource(R.drawable.off);
				
				ImageButton imgBtn = (ImageButton)findViewById(R.id.scanButton);
				imgBtn.setBackgroundResource(R.drawable.scanbluetooth);
				invalidateOptionsMenu();
				clearUI();
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
                // Find the data characteristic and request a read and notifications on it.
                List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
                
                // Null means the service has no GATT services to offer; then nothing is read or
                // subscribed.
                if (gattServices == null) return;
			    
					BluetoothGattCharacteristic rxCharacteristic = null;
					// Stays 0 when no service has the characteristic, so both property checks
					// below fail and nothing is requested.
					int rxProperties = 0;
			        // loops through available GATT Services.
		            for (BluetoothGattService gattService : gattServices) {

				    	// The first service that carries the characteristic wins; the break stops
				    	// the search there.
				    	rxCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
				    	if (rxCharacteristic != null)
				    	{
				    		rxProperties = rxCharacteristic.getProperties();
				    		break;
				    	}
			        }
					
				    if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				    	// Any earlier subscription is turned off and forgotten before the read, so
				    	// a repeated discovery leaves at most the one set up below.
				    	if (mNotifyCharacteristic != null) {
				    		mBluetoothLeService.setCharacteristicNotification(
				    				mNotifyCharacteristic, false);
				    		mNotifyCharacteristic = null;
				    	}
				    	mBluetoothLeService.readCharacteristic(rxCharacteristic);
				    }
					// With properties READ and NOTIFY both set, both blocks run: a one-off read is
					// requested, then notifications are enabled and the characteristic is
					// remembered for the switch button.
					if ((rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = rxCharacteristic;
						mBluetoothLeService.setCharacteristicNotification(
								rxCharacteristic, true);
					}
			        
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			   // The extra key must match the one the service puts in the broadcast; displayData
			   // needs a non-null string.
			   final String str_Data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
			   displayData(str_Data);
			}
		}
	};

	/**
	 * Expects "pm,temp,hum", optionally followed by CRLF. For example, "12,25,60\r\n" fills all
	 * three fields as text, and a PM value of 0.5 or more switches the light image to red; a lower
	 * one clears it. Data without a comma is ignored.
	 */
	private void displayData(String data) {

		String strDisp = data;
		if ( data.contains(",") == false )
		{
			return;
		}
		// Cut off the trailing line break, if any.
		int lineEnd = strDisp.indexOf("\r\n");
		if (lineEnd >= 0) {
			strDisp = strDisp.substring(0, lineEnd);
		}
    	String[] strArray = strDisp.split(",");
    	
		// Other field counts change nothing: "12,25" gives 2 fields and "12,25,60,1" gives 4.
		if (strArray.length == 3) {
			mPM25Value.setText(strArray[0]);
        	mTemperatureValue.setText(strArray[1]);
        	mHumidityValue.setText(strArray[2]);
        	
        	if (!mPM25Value.getText().equals("N/A")) 
        	{
	        	// Parses the text just set from strArray[0]; Float.parseFloat accepts forms such
	        	// as "12" or "0.7" and throws NumberFormatException on non-numeric text.
	        	float f = Float.parseFloat(mPM25Value.getText().toString());
	        	if (f >= 0.5)
	        	{
	        		
	        		mImageViewLight.setImageResource(R.drawable.lightr);
	        	}
	        	else
	        	{
	        		mImageViewLight.setImageDrawable(null);
	        	}

        	}
        	
        	}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_show_info);
		
		TextView tx = (TextView)findViewById(R.id.txAir);
		tx.setTypeface(AirApplication.TheSansLP8ExBld);
		
		TextView tx1 = (TextView)findViewById(R.id.txTracker);
		tx1.setTypeface(AirApplication.TheSansLP3Lig);
		
		TextView tx2 = (TextView)findViewById(R.id.txMini);
		tx2.setTypeface(AirApplication.TheSansLP6SeBldIT);
		
		TextView tx3 = (TextView)findViewById(R.id.txCorporation);
		tx3.setTypeface(AirApplication.TheSansLP7Bld);
		
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		// Initialize the Service that will eventually provide the GATT updates.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; binding finishes later, in
		// onServiceConnected.
		bindService(gattServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);

		// These fields are set here in onCreate, before onResume registers the receiver that uses
		// them.
		mConnectionState = (TextView) findViewById(R.id.ConnectionState);
		
	    mPM25Value = (TextView) findViewById(R.id.PM2_5Value);
	    mTemperatureValue = (TextView) findViewById(R.id.TemperatureValue);
	    mHumidityValue = (TextView) findViewById(R.id.HumidityValue);

	    mImageViewLight = (ImageView) findViewById(R.id.imageViewLight);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		// Same destination as scanbutton_click when disconnected, but without checking mConnected.
		case R.id.menu_scan: 
	
			    Intent intent = new Intent(this, BluetoothScanActivity.class);
			    startActivity(intent);
			    return true;

		default:
			return super.onOptionsItemSelected(item);
			

		}
	}


	public void scanbutton_click(View view){
		

        // While connected, the same button asks whether to disconnect instead, matching the icon
        // the receiver sets.
        if ( mConnected == false )
        {
		    Intent intent = new Intent(this, BluetoothScanActivity.class);
		    startActivity(intent);
        }
        else
        {
    		AlertDialog.Builder builder;
    		// The Material alert theme exists from API 21 on; older versions use the default
    		// dialog theme.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
    			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
    		} else {
    			builder = new AlertDialog.Builder(this);
    		}
    		builder.setTitle("Disconnect entry")
                    .setMessage("Are you sure you want to disconnect?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

    				    @Override
    				    public void onClick(DialogInterface dialog, int which){
	    				    // The views are not changed here; the receiver's disconnected branch
	    				    // updates them.
	    				    mBluetoothLeService.disconnect();
    				    }
    			    }
    			 )
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){

    				@Override
    				public void onClick(DialogInterface dialog, int which){
	    				// do nothing
    				}
    			}
    			)
                 .setIconAttribute(android.R.attr.alertDialogIcon)
                 .show();
    		
        }

	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts sent while the activity is paused
		// are not handled.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Null on first start because binding finishes later; onServiceConnected does the connect
		// in that case.
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	public void aboutbutton_click(View view){
	    Intent intent = new Intent(this, AboutActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * The command is written first and notifications are set afterwards. sendDataToBLE turns
	 * notifications off before writing, so in the "1" branch the enable call that follows it is
	 * what turns them back on.
	 */
	public void SwitchButton_click(View view){
		
		Button switchButton = (Button)view;

			if ( bSensorOn )
			{				
				sendDataToBLE( "0" );
				
				mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, false);
				switchButton.setBackgroundResource(R.drawable.off);
				bSensorOn = !bSensorOn;
			
				// Blanks the readings left over from before the sensor was switched off.
				clearUI();
			}
			else {
				sendDataToBLE( "1" );
				
				mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic, true);
				
				switchButton.setBackgroundResource(R.drawable.on);
				
				bSensorOn = !bSensorOn;
			}

		
	}
		

	/**
	 * Static because it uses no instance state; the actions must match the strings compared in
	 * onReceive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Writes the string to the ffe1 characteristic of the first service that has it, the same one
	 * used for reading. Does nothing when not connected or when no service has it.
	 */
	void sendDataToBLE( String strSend )
	{
        Log.d(TAG, "Sending result=" + strSend);

        if ( mConnected )
        {
	        // loops through available GATT Services.
            List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
            if (gattServices == null) return;
	        for (BluetoothGattService gattService : gattServices) {
	
				// get characteristic when UUID matches RX/TX UUID
				BluetoothGattCharacteristic txCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
	            // Services without the characteristic are skipped.
	            if (txCharacteristic == null) continue;
	            
		    	// Notifications are turned off before the write, but mNotifyCharacteristic is kept
		    	// so the caller can turn them on again.
		    	if (mNotifyCharacteristic != null) {
		    		mBluetoothLeService.setCharacteristicNotification(
		    				mNotifyCharacteristic, false);
		    	}
                txCharacteristic.setValue(strSend);
		    	mBluetoothLeService.writeCharacteristic(txCharacteristic);
				
				// Returning after the first write means only one characteristic receives the
				// value.
				return;
	        }
        }
		
	}
	

}
