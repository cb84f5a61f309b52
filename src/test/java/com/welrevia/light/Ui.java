package com.welrevia.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.imagic.MyApp;

import host.Lamp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a user does on the screens, for the tests. */
public class Ui {

	public static void idle() {
		// Runs the main-thread tasks queued so far; nothing runs there on its own.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's worker threads finish while the main thread keeps running. */
	public static void waitFor(BooleanSupplier done) {
		// Gives up after 5 seconds, checking every 20 ms.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Results of worker threads are posted to the main thread, so it has to run each turn.
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what was posted along with the result that ended the wait.
		idle();
	}

	public static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A dismissed popup stays the latest one, so it counts as absent here.
		return popup.isShowing() ? popup.getContentView() : null;
	}

	/** A row of the list as its adapter draws it. */
	public static View row(ListView list, int position) {
		// Without a convertView the row is freshly drawn from the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	public static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		// Counts from the adapter, not the laid-out children, so rows off screen are included.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		return texts;
	}

	public static void click(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** Taps add, waits for the lamp's advertisement and taps it; the link comes up. */
	public static void addLamp(Activity screen, Lamp lamp) {
		screen.findViewById(R.id.add_main).performClick();
		lamp.advertise();
		ListView inRange = popup().findViewById(R.id.lv_devicelist);
		// A newly advertised lamp is appended, so it is the last row.
		click(inRange, inRange.getAdapter().getCount() - 1);
	}

	public static void saveLamp(String address, String name) {
		MyDevice device = new MyDevice();
		device.setAddress(address);
		DeviceDao dao = new DeviceDao(RuntimeEnvironment.getApplication());
		dao.addDevice(device);
		device.setName(name);
		dao.updateDevice(device);
	}

	public static MyDevice saved(String address) {
		// Reads MyApp's list of saved lamps, not the database.
		for (MyDevice device : MyApp.getInstance().getConnectdevice())
			if (address.equals(device.getAddress()))
				return device;
		return null;
	}

	/** Lays the view out at the given size, so its children can be touched. */
	public static void layout(View view, int width, int height) {
		// Without a layout every width is 0 and no touch hits a child.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** A finger drag from one point to another, as down, move and up. */
	public static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		// All three events share one down time, so they form a single gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Taps the list row and brings up the screen it starts. */
	public static <T extends Activity> T open(Activity screen, ListView list, int position, Class<T> type) {
		click(list, position);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// The started screen is checked before it is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The colour of a view's drawn centre pixel. */
	public static int centre(android.widget.ImageView view) {
		// Works only on a BitmapDrawable; any other drawable fails the cast.
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Long-presses the row, types the name into the rename dialog and confirms. */
	public static void rename(ListView list, int position, String name) {
		// The listener gets no row view and id 0, so it must work from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		android.widget.EditText field = dialog.findViewById(R.id.et_rename);
		field.requestFocus();
		idle();
		field.setText(name);
		// The rename dialog confirms with its negative button.
		dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Swipes the row left and taps its delete item. */
	public static void swipeDelete(ListView list, int position) {
		layout(list, 320, 400);
		// Children are indexed from the first visible row, not from 0.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// A 160-pixel right-to-left drag through the row's middle.
		drag(list, 200, y, 40, y);
		// The menu is the row's second child, and its first child is delete.
		View menu = ((android.view.ViewGroup) row).getChildAt(1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		((android.view.ViewGroup) menu).getChildAt(0).performClick();
	}
}
