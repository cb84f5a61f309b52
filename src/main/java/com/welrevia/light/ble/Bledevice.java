package com.welrevia.light.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * GATT link to one lamp. Connecting starts in the constructor; once the lamp's services are
 * found the link broadcasts ACTION_GATT_CONNECTED and reads the colour on ffb2, a dropped link
 * ACTION_GATT_DISCONNECTED, and every value read or notified ACTION_DATA_AVAILABLE. Each
 * broadcast also goes to the delegate.
 */
public class Bledevice {
	/**
	 * Receivers filter on these exact strings, so changing one silences every receiver registered
	 * for it.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.rfstar.kevin.service.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_DATA_AVAILABLE = "com.rfstar.kevin.service.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.rfstar.kevin.service.EXTRA_DATA";
	public static final String EXTRA_CHARACTERISTIC = "com.rfstar.kevin.service.characteristic";
	/**
	 * Every link sends the same actions; this address is how receivers tell lamps apart.
	 */
	public static final String EXTRA_ADDRESS = "seraddress";
	public static final UUID SERVICE_UUID = uuid("ffb0");

	protected Context context;
	public BluetoothDevice device;
	public String deviceMac;
	protected BluetoothGatt gatt;
	private RFStarBLEBroadcastReceiver delegate;

	public interface RFStarBLEBroadcastReceiver {
		void onReceive(Context context, Intent intent, String macData, String uuid);
	}

	public Bledevice(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
		this.deviceMac = device.getAddress();
		// callback is already set here, because field initializers run before the constructor
		// body.
		gatt = device.connectGatt(context, false, callback);
	}

	/** The full UUID of the lamp's 16-bit id, such as "ffb2". */
	public static UUID uuid(String shortId) {
		// Base Bluetooth UUID: "ffb2" gives 0000ffb2-0000-1000-8000-00805f9b34fb, so shortId must
		// be exactly four hex digits.
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	public void setBLEBroadcastDelegate(RFStarBLEBroadcastReceiver delegate) {
		this.delegate = delegate;
	}

	/** Writes value to the characteristic; before the services are found there is none. */
	protected void write(String shortId, byte[] value) {
		BluetoothGattCharacteristic characteristic = characteristic(shortId);
		if (characteristic != null) {
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}
	}

	/** Asks for the characteristic's value, which arrives as ACTION_DATA_AVAILABLE. */
	protected void read(String shortId) {
		BluetoothGattCharacteristic characteristic = characteristic(shortId);
		if (characteristic != null)
			gatt.readCharacteristic(characteristic);
	}

	private BluetoothGattCharacteristic characteristic(String shortId) {
		// Before discovery, or on a lamp without the ffb0 service, this gives null and the write
		// or read is skipped.
		BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
		return service == null ? null : service.getCharacteristic(uuid(shortId));
	}

	public void disconnectedDevice() {
		gatt.disconnect();
		// After close this link cannot be used again; reconnecting needs a new Bledevice.
		gatt.close();
	}

	public void disconnectedDevice(String address) {
		if (deviceMac.equals(address))
			disconnectedDevice();
	}

	private void broadcast(Intent intent, String uuid) {
		intent.putExtra(EXTRA_ADDRESS, deviceMac);
		context.sendBroadcast(intent);
		if (delegate != null)
			delegate.onReceive(context, intent, deviceMac, uuid);
	}

	private void broadcastData(BluetoothGattCharacteristic characteristic) {
		String uuid = characteristic.getUuid().toString();
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		// A copy, so a later read or notification updating the characteristic does not change
		// bytes a receiver already holds.
		intent.putExtra(EXTRA_DATA, characteristic.getValue().clone());
		intent.putExtra(EXTRA_CHARACTERISTIC, uuid);
		broadcast(intent, uuid);
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Connected is not reported yet: reads and writes need the ffb0 service, so
			// ACTION_GATT_CONNECTED waits for discovery.
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				broadcast(new Intent(ACTION_GATT_DISCONNECTED), null);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, and the link stays up with no service to use.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_GATT_CONNECTED), null);
				// The lamp reports its colour, which the screens resend when switching it on.
				read("ffb2");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads are dropped without a broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastData(characteristic);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic);
		}
	};
}
