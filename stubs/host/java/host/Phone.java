// Host stand-in (test classpath): what the phone itself supplies and Robolectric leaves off, a
// Bluetooth LE radio that is switched on, and services that are created when the app starts them.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class Phone {

	public static void bluetoothOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();

	/** Creates each service the app has started since, once, and hands it its start intent. */
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, service);
			}
			// Android gives each start a new, rising start id; here every start gets flags 0 and
			// id 1.
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** The running instance of a service the app started. */
	public static Service service(Class<? extends Service> type) {
		return running.get(type.getName()).get();
	}
}
