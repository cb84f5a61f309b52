/*
 * Robolectric tests for what MainActivity's list and buttons do once a lamp is connected:
 * renaming, swipe deletion, the row and master on/off buttons, the share and shop popups, and
 * leaving with back. Setup clears the static group flag, builds the activity and adds one
 * connected lamp through Ui.addLamp, so row 0 is that lamp in every test. lit() and masterIcon()
 * read row state and the master button's drawable. Lamp output is checked through the bytes each
 * simulated lamp holds.
 */
package com.welrevia.light.imagic;

import static com.welrevia.light.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralsatia.light.R;
import com.welrevia.light.Ui;
import com.welrevia.light.entity.MyDevice;

import host.Lamp;
import host.Phone;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/** What the main screen does with connected lamps. */
@RunWith(RobolectricTestRunner.class)
public class LampListJobsTest {
	/**
	 * The ffb2 contents of a switched-off lamp.
	 */
	private static final byte[] BLACK = { 0, 0, 0, 0 };
	private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");
	private MainActivity main;
	private ListView list;

	@Before
	public void startWithConnectedLamp() {
		Phone.bluetoothOn();
		MyApp.isGroupControl = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.mlistView1);
		Ui.addLamp(main, lamp);
	}

	/**
	 * True when the row's main state equals STATE_CLOSE, the state a connected or switched-on lamp
	 * shows.
	 */
	private boolean lit(int position) {
		return MainActivity.STATE_CLOSE.equals(((MyDevice) list.getAdapter().getItem(position)).getMainstate());
	}

	private int masterIcon() {
		return shadowOf(((ImageButton) main.findViewById(R.id.bt_switchmain_bottom)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void renamesALampOnLongPress() {
		Ui.rename(list, 0, "Desk");
		assertEquals(Arrays.asList("Desk"), Ui.texts(list, R.id.tv_listitem));
		assertEquals("Desk", Ui.saved(lamp.address).getName());
	}

	@Test
	public void swipingARowLeftAndTappingDeleteRemovesTheLamp() {
		Ui.swipeDelete(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertNull(Ui.saved(lamp.address));
		// Deletion closes the lamp's GATT link as well as removing the row and the saved record.
		assertTrue(((ShadowBluetoothGatt) Shadow.extract(lamp.links().get(0))).isClosed());
	}

	@Test
	public void rowButtonSwitchesTheLampOffAndBackToItsColour() {
		// Change mode 0 is set before the row button is tried.
		main.sendBroadcast(new Intent("musicmodechanged").putExtra("changmode", 0));
		idle();
		Ui.row(list, 0).findViewById(R.id.bt_listitem).performClick();
		assertArrayEquals(BLACK, lamp.value("ffb2"));
		// Switching off also writes 3 as the first ffb3 byte; the master icon is read only after
		// idle() lets queued work run.
		assertEquals(3, lamp.value("ffb3")[0]);
		assertFalse(lit(0));
		idle();
		assertEquals(R.drawable.switchoff, masterIcon());
		Ui.row(list, 0).findViewById(R.id.bt_listitem).performClick();
		assertArrayEquals(new byte[] { (byte) 0xD0, -1, -1, -1 }, lamp.value("ffb2"));
		assertTrue(lit(0));
		idle();
		assertEquals(R.drawable.switch_mainbottom2, masterIcon());
	}

	@Test
	public void masterSwitchTurnsEveryLampOffAndOn() {
		Lamp second = new Lamp("AA:BB:CC:DD:EE:02");
		Ui.addLamp(main, second);
		// The second lamp gets its own colour before the master switch turns every lamp off.
		second.set("ffb2", new byte[] { 0, 10, 20, 30 });
		main.findViewById(R.id.bt_switchmain_bottom).performClick();
		assertArrayEquals(BLACK, lamp.value("ffb2"));
		assertArrayEquals(BLACK, second.value("ffb2"));
		assertFalse(lit(0) || lit(1));
		Lamp third = new Lamp("AA:BB:CC:DD:EE:03");
		// A third lamp joins while the others are off.
		Ui.addLamp(main, third);
		// Switching on restores the second lamp's earlier {0, 10, 20, 30} and gives the first and
		// third lamps the white bytes, so every row is lit again.
		main.findViewById(R.id.bt_switchmain_bottom).performClick();
		assertArrayEquals(new byte[] { (byte) 0xD0, -1, -1, -1 }, lamp.value("ffb2"));
		assertArrayEquals(new byte[] { 0, 10, 20, 30 }, second.value("ffb2"));
		assertArrayEquals(new byte[] { (byte) 0xD0, -1, -1, -1 }, third.value("ffb2"));
		assertTrue(lit(0) && lit(1) && lit(2));
	}

	@Test
	public void shareButtonsHandTheShareTextToTheShareSheet() {
		// Each share button gets the same check: a chooser wrapping an ACTION_SEND intent with the
		// share text and the app name as subject, and the popup closed afterwards.
		for (int button : new int[] { R.id.bt_sina, R.id.bt_weixin, R.id.bt_quanzi, R.id.bt_qqweibo, R.id.bt_qzone }) {
			main.findViewById(R.id.bt_share).performClick();
			Ui.popup().findViewById(button).performClick();
			Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(main.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(main.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertNull(Ui.popup());
		}
	}

	@Test
	public void mallButtonsOpenTheShops() {
		for (String shop : new String[] { "http://www.jd.com/", "http://www.taobao.com/" }) {
			main.findViewById(R.id.bt_mall).performClick();
			// The shop button is chosen by whether the expected link mentions jd, which pairs each
			// button with the link it must open.
			Ui.popup().findViewById(shop.contains("jd") ? R.id.bt_jd : R.id.bt_taobao).performClick();
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(shop, view.getDataString());
		}
	}

	@Test
	public void backTwiceLeaves() {
		// The first back press only warns with a toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(main.getString(R.string.back_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
	}
}
