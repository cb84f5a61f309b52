// Host stand-in (test classpath): a colour lamp in radio range. It advertises through the phone's
// LE scan callbacks, accepts a GATT link, and serves the lamp service, whose characteristics keep
// what is written and answer reads with it. A lamp just powered up shows D0 00 00 00 on ffb2.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Lamp {
	public static final byte TYPE = (byte) 0xD0;
	public final String address;
	public final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(uuid("ffb0"),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);

	public Lamp(String address) {
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		for (String id : new String[] { "ffb2", "ffb3", "ffb9", "ffba", "ffbb", "ffbf" }) {
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			service.addCharacteristic(characteristic);
		}
		set("ffb2", new byte[] { TYPE, 0, 0, 0 });
		set("ffb3", new byte[5]);
		set("ffb9", new byte[] { (byte) 255, 0, 0, 0, 0, 0, 0, 0 });
		set("ffba", new byte[] { 0, (byte) 255, 0, 0, 0, 0, 0, 0 });
		set("ffbb", new byte[] { 0, 0, (byte) 255, 0, 0, 0, 0, 0 });
		set("ffbf", new byte[18]);
		// A link the phone opens is answered once the phone's main thread runs again.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			final ShadowBluetoothGatt lampSide = Shadow.extract(gatt);
			lampSide.addDiscoverableService(service);
			new Handler(Looper.getMainLooper()).post(() -> lampSide.notifyConnection(address));
		});
	}

	public static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	/** The scan record: bytes 9..16 are the mask (0), the address bytes and the lamp type. */
	public byte[] scanRecord(byte type) {
		byte[] record = new byte[20];
		String[] parts = address.split(":");
		for (int i = 0; i < 6; i++)
			record[10 + i] = (byte) Integer.parseInt(parts[i], 16);
		record[16] = type;
		return record;
	}

	/** Sends the record to every LE scan the phone is running. */
	public void advertise(byte[] record) {
		// Unlike a real device, which keeps advertising, this reaches only scans already running,
		// once, always at signal strength -50.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter())
				.getLeScanCallbacks())
			callback.onLeScan(device, -50, record);
	}

	public void advertise() {
		advertise(scanRecord(TYPE));
	}

	/** The links the phone has opened to this lamp, oldest first. */
	public List<BluetoothGatt> links() {
		return shadowOf(device).getBluetoothGatts();
	}

	/** The lamp goes out of range: its open link drops. */
	public void dropLink() {
		for (BluetoothGatt gatt : links()) {
			ShadowBluetoothGatt lampSide = Shadow.extract(gatt);
			if (lampSide.isConnected())
				lampSide.notifyDisconnection(address);
		}
	}

	public byte[] value(String shortId) {
		return service.getCharacteristic(uuid(shortId)).getValue();
	}

	public void set(String shortId, byte[] value) {
		service.getCharacteristic(uuid(shortId)).setValue(value);
	}
}
