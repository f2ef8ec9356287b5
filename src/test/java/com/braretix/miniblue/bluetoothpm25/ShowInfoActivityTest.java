/*
 * Each test plays a sensor through Robolectric's Bluetooth shadows and checks what the screens
 * show. open builds ShowInfoActivity bound to a real BluetoothLeService; connected adds a service
 * holding the ffe1 characteristic, reports the connection and idles the main looper so the
 * service's broadcasts reach the activity; notifyValue then pushes further readings. Results are
 * read back as plain strings through values and state, and written bytes through a replaced GATT
 * callback.
 */
package com.braretix.miniblue.bluetoothpm25;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * The scanner and the readings screen. Robolectric's Bluetooth shadows play the phone; the test plays the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowInfoActivityTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";

	private BluetoothAdapter adapter;
	/**
	 * Read, notify and write-without-response properties, so the characteristic can give an
	 * initial value, send notifications and take the sensor switch writes.
	 */
	private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
			UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
	/**
	 * Same UUID as CLIENT_CHARACTERISTIC_CONFIG in BluetoothLeService, so
	 * setCharacteristicNotification finds it and its value shows whether notifications were turned
	 * on or off.
	 */
	private final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);

	/** ShowInfoActivity with the address, bound to the real BluetoothLeService. */
	static ShowInfoActivity open(String address) {
		Application app = RuntimeEnvironment.getApplication();
		// Any bindService for BluetoothLeService gets this binder, so the activity talks to a real
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		Intent intent = new Intent(app, ShowInfoActivity.class).putExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS, address);
		ShowInfoActivity activity = Robolectric.buildActivity(ShowInfoActivity.class, intent).setup().get();
		// Delivers the service connection and other work posted to the main thread during setup.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Before
	public void setUp() {
		adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// JUnit makes a new test instance per test, so the fresh characteristic gets the
		// descriptor once per test.
		characteristic.addDescriptor(config);
	}

	private BluetoothGatt gatt() {
		// The first GATT client opened for ADDRESS, which these tests treat as the service's
		// connection.
		return shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
	}

	/** Opens the screen for the sensor, which connects with the ffe1 characteristic holding value. */
	private ShowInfoActivity connected(String value) {
		ShowInfoActivity activity = open(ADDRESS);
		// The service UUID is random, so only the characteristic's ffe1 UUID is fixed.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		// Set before the connection so the read after service discovery returns it, e.g.
		// "0.2,20,50\r\n" becomes "0.2 20 50".
		characteristic.setValue(value);
		shadowOf(gatt()).addDiscoverableService(service);
		// Without this the shadow would not accept the notification switch on this characteristic.
		shadowOf(gatt()).allowCharacteristicNotification(characteristic);
		// Fires onConnectionStateChange as connected, which makes BluetoothLeService start service
		// discovery.
		shadowOf(gatt()).notifyConnection(ADDRESS);
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private void notifyValue(String value) {
		// BluetoothLeService.broadcastData reads characteristic.getValue(), not the byte array
		// passed on, so the value must be set first.
		characteristic.setValue(value);
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic, value.getBytes());
		shadowOf(getMainLooper()).idle();
	}

	private static String values(ShowInfoActivity activity) {
		return ((TextView) activity.findViewById(R.id.PM2_5Value)).getText() + " " + ((TextView) activity.findViewById(R.id.TemperatureValue)).getText()
				+ " " + ((TextView) activity.findViewById(R.id.HumidityValue)).getText();
	}

	/** The connection state, and the images of SwitchButton and scanButton. */
	private static String state(ShowInfoActivity activity) {
		// E.g. "Connected on disconnectbluetooth": state text, then the resource names of the two
		// button backgrounds.
		return ((TextView) activity.findViewById(R.id.ConnectionState)).getText() + " "
				+ activity.getResources().getResourceEntryName(shadowOf(activity.findViewById(R.id.SwitchButton).getBackground()).getCreatedFromResId()) + " "
				+ activity.getResources().getResourceEntryName(shadowOf(activity.findViewById(R.id.scanButton).getBackground()).getCreatedFromResId());
	}

	@Test
	public void scanListsEachDeviceOnceAndOpensItsReadings() {
		ShowInfoActivity screen = open(null);
		shadowOf(screen).clickMenuItem(R.id.menu_scan);
		assertEquals(BluetoothScanActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.scanButton).performClick();
		Intent scan = shadowOf(screen).getNextStartedActivity();
		assertEquals(BluetoothScanActivity.class.getName(), scan.getComponent().getClassName());

		// Granted before building, because BluetoothScanActivity checks permissions in onResume
		// and would not scan otherwise.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<BluetoothScanActivity> controller = Robolectric.buildActivity(BluetoothScanActivity.class, scan).setup();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("PM sensor");
		// The same device reported twice with different signal strengths must give a single row.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
		// Runs the runOnUiThread posts from the scan callback.
		shadowOf(getMainLooper()).idle();

		ListView list = controller.get().getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("PM sensor\n" + ADDRESS, list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		Intent readings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ShowInfoActivity.class.getName(), readings.getComponent().getClassName());
		assertEquals("PM sensor", readings.getStringExtra(ShowInfoActivity.EXTRAS_DEVICE_NAME));
		assertEquals(ADDRESS, readings.getStringExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS));
		assertTrue(controller.get().isFinishing());
		controller.pause();
		// Pausing must stop the scan it started.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withoutBluetoothTheScreensClose() {
		// With Bluetooth disabled the scanner closes and shows a toast; without Bluetooth support
		// the readings screen closes.
		shadowOf(adapter).setEnabled(false);
		assertTrue(Robolectric.buildActivity(BluetoothScanActivity.class).setup().get().isFinishing());
		assertEquals("Bluetooth is off or missing", ShadowToast.getTextOfLatestToast());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(open(ADDRESS).isFinishing());
	}

	@Test
	public void connectShowsConnectedAndReadsNothingFromADeviceWithoutFfe1() {
		ShowInfoActivity activity = open(ADDRESS);
		shadowOf(gatt()).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadowOf(gatt()).notifyConnection(ADDRESS);
		shadowOf(getMainLooper()).idle();
		assertEquals("Connected on disconnectbluetooth", state(activity));
		// No assertion: the test passes when switching with no ffe1 characteristic does not throw.
		activity.findViewById(R.id.SwitchButton).performClick();
	}

	@Test
	public void readingsFillTheValuesAndTurnTheLightRed() {
		ShowInfoActivity activity = connected("0.2,20,50\r\n");
		ImageView light = activity.findViewById(R.id.imageViewLight);
		assertEquals("0.2 20 50", values(activity));
		// At PM2.5 0.2 no light image is set; at 12 the red light shows and at 0.3 it is cleared
		// again.
		assertNull(light.getDrawable());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

		notifyValue("12,25,60\r\n");
		assertEquals("12 25 60", values(activity));
		assertEquals(R.drawable.lightr, shadowOf(light.getDrawable()).getCreatedFromResId());

		notifyValue("0.3,25,60\r\n");
		assertNull(light.getDrawable());
		// A space-separated line and a line with only two fields both leave the previous readings
		// in place.
		notifyValue("13 26 61\r\n");
		notifyValue("13,26\r\n");
		assertEquals("0.3 25 60", values(activity));
	}

	@Test
	public void sensorSwitchWritesZeroThenOne() {
		ShowInfoActivity activity = connected("12,25,60\r\n");
		final List<String> written = new ArrayList<String>();
		// From here the shadow reports each write to this recorder instead of the service's
		// callback.
		shadowOf(gatt()).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic sent, int status) {
				written.add(sent.getStringValue(0));
			}
		});

		activity.findViewById(R.id.SwitchButton).performClick();
		assertEquals(Arrays.asList("0"), written);
		// Switching off writes "0", disables notifications on the device and resets the readings
		// to N/A; switching on writes "1" and enables them.
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, config.getValue());
		assertEquals("Connected off disconnectbluetooth", state(activity));
		assertEquals("N/A N/A N/A", values(activity));

		activity.findViewById(R.id.SwitchButton).performClick();
		assertEquals(Arrays.asList("0", "1"), written);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		assertEquals("Connected on disconnectbluetooth", state(activity));
	}

	@Test
	public void disconnectAsksFirstAndYesDisconnects() {
		ShowInfoActivity activity = connected("12,25,60\r\n");

		activity.findViewById(R.id.scanButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure you want to disconnect?", shadowOf(dialog).getMessage().toString());
		// Declining the dialog keeps the connection and the display unchanged.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(gatt()).isConnected());
		assertEquals("Connected on disconnectbluetooth", state(activity));

		activity.findViewById(R.id.scanButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Confirming disconnects, shows the scan image again and clears the readings and the
		// light.
		assertFalse(shadowOf(gatt()).isConnected());
		assertEquals("Disconnected off scanbluetooth", state(activity));
		assertEquals("N/A N/A N/A", values(activity));
		assertNull(((ImageView) activity.findViewById(R.id.imageViewLight)).getDrawable());
	}
}
