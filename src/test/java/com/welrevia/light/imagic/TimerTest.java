/*
 * Checks a lamp page's timer tab and the timing window under Robolectric. The set-up gives the
 * lamp 18 timer bytes with only byte 9 set, then opens the timer tab, which lists two saved timers
 * with the lamp's on flags. Tests edit a row through its popup wheels and toggle a row's switch.
 * They then read back the rows, the MyDevice saved for the lamp and the ffbf bytes sent to it.
 */
package com.welrevia.light.imagic;

import static com.welrevia.light.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.Ui;
import com.welrevia.light.entity.MyDevice;

import host.Lamp;
import host.Phone;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The timer tab and the timing window. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");
	private MainFrangmentActivity controller;
	private ListView timers;

	@Before
	public void openTheTimerTab() {
		Phone.bluetoothOn();
		MyApp.isGroupControl = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ui.addLamp(main, lamp);
		// Two blocks of nine bytes, one per timer, each starting with its on flag: byte 9 marks
		// the second timer on and leaves the first off.
		byte[] lampTimers = new byte[18];
		lampTimers[9] = 1;
		lamp.set("ffbf", lampTimers);
		controller = Ui.open(main, (ListView) main.findViewById(R.id.mlistView1), 0, MainFrangmentActivity.class);
		controller.findViewById(R.id.bt_mintime).performClick();
		idle();
		timers = controller.findViewById(R.id.lv_timefrangment);
	}

	/** The switch icon of the row as the list shows it after its next layout. */
	private int switchIcon(int row) {
		// A fresh layout at the same size rebinds the rows, so a switch changed since the last
		// layout shows its new icon.
		Ui.layout(timers, timers.getWidth(), timers.getHeight());
		return shadowOf(((ImageButton) timers.getChildAt(row).findViewById(R.id.bt_timingitem)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheSavedTimersAndTheLampsOnFlags() {
		assertEquals(Arrays.asList("18:30", "23:00"), Ui.texts(timers, R.id.tv_timings));
		assertEquals(Arrays.asList(controller.getString(R.string.brightness), controller.getString(R.string.turnoff)),
				Ui.texts(timers, R.id.tv_timingstate));
		assertEquals(Arrays.asList(controller.getString(R.string.chang_mode2), controller.getString(R.string.chang_mode3)),
				Ui.texts(timers, R.id.tv_timingdur));
		assertEquals(R.drawable.bt_mainoff, switchIcon(0));
		assertEquals(R.drawable.bt_mainon, switchIcon(1));
	}

	@Test
	public void editingATimerStoresTheWheelsDurationAndMode() {
		Ui.click(timers, 0);
		View editor = Ui.popup();
		WheelView hours = editor.findViewById(R.id.hour);
		WheelView minutes = editor.findViewById(R.id.mins);
		// The wheels open on the row's time: item index equals the hour and the minute, 18 and 30.
		assertEquals(18, hours.getCurrentItem());
		assertEquals(30, minutes.getCurrentItem());
		TextView mode = editor.findViewById(R.id.tv_wheelview);
		assertEquals(controller.getString(R.string.brightness), mode.getText().toString());
		assertEquals(Color.YELLOW, ((Button) editor.findViewById(R.id.bt_wheelviewtime2)).getCurrentTextColor());
		// Left steps from brightness to turnoff; two steps right pass brightness and reach
		// moonshine.
		editor.findViewById(R.id.bt_wheelviewleft).performClick();
		assertEquals(controller.getString(R.string.turnoff), mode.getText().toString());
		editor.findViewById(R.id.bt_wheelviewright).performClick();
		editor.findViewById(R.id.bt_wheelviewright).performClick();
		assertEquals(controller.getString(R.string.moonshine), mode.getText().toString());
		editor.findViewById(R.id.bt_wheelviewtime3).performClick();
		assertEquals(Color.YELLOW, ((Button) editor.findViewById(R.id.bt_wheelviewtime3)).getCurrentTextColor());
		// In the WheelView here, each 48 px of drag is one item. 250 px up is 5 items, 18 to 23;
		// 1210 px down is 25 items back, 30 to 5. That gives 23:05.
		Ui.drag(hours, 10, 300, 10, 50);
		Ui.drag(minutes, 10, 0, 10, 1210);
		// Dismissing the popup stores the edit and refreshes the list.
		shadowOf(controller.getApplication()).getLatestPopupWindow().dismiss();
		idle();
		assertEquals(Arrays.asList("23:05", "23:00"), Ui.texts(timers, R.id.tv_timings));
		assertEquals(controller.getString(R.string.moonshine), Ui.texts(timers, R.id.tv_timingstate).get(0));
		assertEquals(controller.getString(R.string.chang_mode3), Ui.texts(timers, R.id.tv_timingdur).get(0));
		MyDevice saved = Ui.saved(lamp.address);
		assertEquals("23:05", saved.getStart1());
		// The third duration button gives 600, shown as chang_mode3 like the second row.
		assertEquals("600", saved.getDur1());
		assertEquals("1", saved.getTimingmode1());
	}

	@Test
	public void aTimerSwitchedOnIsStoredAndSentToTheLamp() {
		Ui.row(timers, 0).findViewById(R.id.bt_timingitem).performClick();
		assertEquals(1, Ui.saved(lamp.address).getState1());
		assertEquals(R.drawable.bt_mainon, switchIcon(0));
		// Both timers' 18 bytes are sent. Each block holds the flag, hour and minute, then a
		// two-byte duration: 0,60 is 60 for the first row, and 2,88 is 2 x 256 + 88 = 600 for the
		// second.
		assertArrayEquals(new byte[] { 1, 18, 30, 0, 60, 0, 0, 0, 0, 1, 23, 0, 2, 88, 6, 0, 0, 0 }, lamp.value("ffbf"));
		Ui.row(timers, 0).findViewById(R.id.bt_timingitem).performClick();
		assertEquals(0, Ui.saved(lamp.address).getState1());
	}

	@Test
	public void timingWindowIsABottomWindowOfSeventyPercent() {
		TimingSettingActivity window = Robolectric.buildActivity(TimingSettingActivity.class).setup().get();
		WindowManager.LayoutParams frame = window.getWindow().getAttributes();
		// Full display width, and 70 percent of its height truncated to an int.
		assertEquals(window.getWindowManager().getDefaultDisplay().getWidth(), frame.width);
		assertEquals((int) (window.getWindowManager().getDefaultDisplay().getHeight() * 0.7), frame.height);
		assertEquals(Gravity.BOTTOM, frame.gravity);
		assertTrue(window.findViewById(R.id.hour) instanceof WheelView);
		assertTrue(window.onCreateOptionsMenu(new RoboMenu(window)));
	}
}
