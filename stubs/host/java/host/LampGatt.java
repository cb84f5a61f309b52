// Host stand-in (test classpath): Robolectric's GATT client answers writes but not reads; a read
// here is answered from the lamp's characteristic, as the lamp would answer it.
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class LampGatt extends ShadowBluetoothGatt {

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Answered from the characteristic passed in, not requested from a remote device as
		// Android does.
		return readIncomingCharacteristic(characteristic);
	}
}
