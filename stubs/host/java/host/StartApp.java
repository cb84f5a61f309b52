// The start (README): runs the manifest's launcher activity on Robolectric as the phone, with
// Bluetooth LE on and one stand-in lamp advertising, and prints what the screen lists; it adds
// the lamp as a user would and saves a picture of the screen as target/start.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.imagic.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.bluetoothOn();
		Lamp lamp = new Lamp("C8:FD:19:00:00:01");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lamps = main.findViewById(R.id.mlistView1);
		print("Lamp list", lamps);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.add_main).performClick();
		// The lamp advertises only after the tap, because it reaches only scans already running
		// and the tap starts the scan.
		lamp.advertise();
		ListView inRange = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_devicelist);
		print("Lamps in range (after tapping add)", inRange);

		shadowOf(inRange).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		print("Lamp list (after tapping the lamp)", lamps);

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/start.png");
	}

	private static void print(String title, ListView list) {
		System.out.println(title + ":");
		ListAdapter rows = list.getAdapter();
		if (rows.getCount() == 0)
			System.out.println("  (empty)");
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			StringBuilder line = new StringBuilder("  -");
			for (int id : new int[] { R.id.tv_listitem, R.id.tv_devicelistitemname, R.id.tv_devicelistitemaddress }) {
				TextView text = row.findViewById(id);
				if (text != null)
					line.append(' ').append(text.getText());
			}
			Object item = rows.getItem(i);
			if (item instanceof MyDevice)
				line.append(MainActivity.STATE_CLOSE.equals(((MyDevice) item).getMainstate()) ? " [lit]" : " [unlit]");
			System.out.println(line);
		}
	}
}
