/*
 * Scan results flow from the LE scan callback, through a hop to the UI thread, into two lists kept
 * in step: mDevices holds the devices and mDeviceNames holds the rows shown, so a list position
 * picks the same device in both. Scanning is tied to the visible lifetime: onCreate only asks for
 * permissions, onResume starts the scan and onPause stops it, both gated by the same permitted()
 * check. A tap hands the device at that position to ShowInfoActivity.
 */
package com.braretix.miniblue.bluetoothpm25;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Scans for BLE devices while shown and lists each one once. Picking one opens ShowInfoActivity
 * with its name and address in place of the one that opened this screen.
 */
public class BluetoothScanActivity extends ListActivity {

	// From Android 12 scanning and connecting have permissions of their own; scan results still
	// need the location permission unless the manifest disavows location.
	private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION }
			: new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Same order as the rows of mDeviceNames; both are appended together, so onListItemClick can
	 * index this list by row position.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDeviceNames;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The duplicate check and both appends run together on the UI thread, so the two lists
			// cannot drift apart and the ArrayAdapter is only changed there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BluetoothDevice equality goes by address, so a device reported again (e.g.
					// at -60 then -50 dBm) adds no second row.
					if (mDevices.contains(device)) return;
					mDevices.add(device);
					String name = device.getName();
					// A row reads as the name, or the unknown-device text when the name is null,
					// then a newline and the address, e.g. "PM sensor" over its address.
					mDeviceNames.add((name != null ? name : getString(R.string.unknown_device)) + "\n" + device.getAddress());
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// A finish() during onCreate goes straight to onDestroy, so onResume never calls
		// startLeScan on a null or disabled adapter.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Toast.makeText(this, R.string.bluetooth_unavailable, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mDeviceNames);

		// The answer comes before the next onResume, which then starts the scan.
		if (!permitted()) {
			requestPermissions(PERMISSIONS, 1);
		}
	}

	private boolean permitted() {
		// Before Android 6 permissions are granted at install and checkSelfPermission does not
		// exist.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		for (String permission : PERMISSIONS) {
			// Every listed permission must be granted; one missing one means no scan at all.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (permitted()) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The stop uses the same condition as the start, so it only runs when onResume could have
		// started the scan.
		if (permitted()) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is valid here because each row was added together with its device.
		final BluetoothDevice device = mDevices.get(position);
		final Intent intent = new Intent(this, ShowInfoActivity.class);
		intent.putExtra(ShowInfoActivity.EXTRAS_DEVICE_NAME, device.getName());
		intent.putExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
		// Clears whatever is above an existing ShowInfoActivity so it takes the new device;
		// finish() removes this screen as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
