/*
 * Robolectric tests for GroupActivity, a second screen listing lamps, driven against simulated
 * lamps and phone Bluetooth from the host package. Each test turns Bluetooth on and clears
 * MyApp.isGroupControl first. start() builds the activity and caches its list view; calling it
 * again builds a fresh screen that rereads saved lamps. Lamp output is checked through the bytes
 * each simulated lamp holds under ids such as ffb2 and ffb3. Row state is checked through each
 * MyDevice's main state.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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

/** The second lamp-list screen, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {
	/**
	 * One lamp shared by every test; the one test that needs a second lamp creates it locally.
	 */
	private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");
	private GroupActivity screen;
	private ListView list;

	@Before
	public void phone() {
		Phone.bluetoothOn();
		// The flag is static, so a value left by an earlier test would otherwise carry into this
		// one.
		MyApp.isGroupControl = false;
	}

	private void start() {
		screen = Robolectric.buildActivity(GroupActivity.class).setup().get();
		list = screen.findViewById(R.id.mlistView1);
	}

	/**
	 * A row counts as lit when its main state equals the close string, which is the state a
	 * connected or switched-on lamp shows; row indexes follow adapter order.
	 */
	private boolean lit(int row) {
		return screen.getString(R.string.close).equals(((MyDevice) list.getAdapter().getItem(row)).getMainstate());
	}

	@Test
	public void listsSavedLampsOrSaysThereAreNone() {
		start();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());
		// start() runs again so that a new screen reads the record just saved.
		Ui.saveLamp(lamp.address, "Desk");
		start();
		assertEquals(Arrays.asList("Desk"), Ui.texts(list, R.id.tv_listitem));
	}

	@Test
	public void addsConnectsReconnectsAndReleasesALamp() {
		start();
		Ui.addLamp(screen, lamp);
		assertEquals(Arrays.asList(lamp.address), Ui.texts(list, R.id.tv_listitem));
		assertTrue(lit(0));
		assertTrue(Ui.saved(lamp.address) != null);
		// Dropping the link keeps the row but turns it off and removes the lamp from MyApp's live
		// devices.
		lamp.dropLink();
		idle();
		assertFalse(lit(0));
		assertNull(MyApp.getInstance().getLampDevice(lamp.address));
		screen.findViewById(R.id.add_main).performClick();
		lamp.advertise();
		idle();
		// The add button is tapped before the lamp advertises again; the reconnect then opens a
		// second link to the same lamp, so the count goes from 1 to 2.
		assertEquals(2, lamp.links().size());
		assertTrue(lit(0));
	}

	@Test
	public void renamesAndDeletesALamp() {
		start();
		Ui.addLamp(screen, lamp);
		Ui.rename(list, 0, "Desk");
		assertEquals("Desk", Ui.saved(lamp.address).getName());
		assertEquals(Arrays.asList("Desk"), Ui.texts(list, R.id.tv_listitem));
		Ui.swipeDelete(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertNull(Ui.saved(lamp.address));
		// Deleting the row also closes the lamp's first link, checked through Robolectric's GATT
		// shadow.
		assertTrue(((ShadowBluetoothGatt) Shadow.extract(lamp.links().get(0))).isClosed());
	}

	@Test
	public void rowButtonAndMasterSwitchTurnLampsOffAndOn() {
		// These are the expected ffb2 contents: four zero bytes when off, and the white bytes
		// written when a lamp is switched on.
		byte[] black = { 0, 0, 0, 0 }, white = { (byte) 0xD0, -1, -1, -1 };
		Lamp second = new Lamp("AA:BB:CC:DD:EE:02");
		Ui.saveLamp(lamp.address, "Desk");
		Ui.saveLamp(second.address, "Shelf");
		start();
		lamp.advertise();
		second.advertise();
		idle();
		ImageButton master = screen.findViewById(R.id.bt_switchmain_bottom);
		master.performClick();
		assertArrayEquals(black, lamp.value("ffb2"));
		assertArrayEquals(black, second.value("ffb2"));
		assertFalse(lit(0) || lit(1));
		master.performClick();
		assertArrayEquals(white, lamp.value("ffb2"));
		assertArrayEquals(white, second.value("ffb2"));
		assertTrue(lit(0) && lit(1));
		// Change mode 1 is set before the row buttons are tried; LampListJobsTest does the same
		// with mode 0.
		screen.sendBroadcast(new Intent("musicmodechanged").putExtra("changmode", 1));
		idle();
		// Each row button turns off only its own lamp; idle() lets queued work finish before that
		// row is checked.
		for (int row = 0; row < 2; row++) {
			Ui.row(list, row).findViewById(R.id.bt_listitem).performClick();
			idle();
			assertFalse(lit(row));
		}
		assertArrayEquals(black, lamp.value("ffb2"));
		// Switching off also leaves 3 as the first ffb3 byte.
		assertEquals(3, lamp.value("ffb3")[0]);
		// With every row off the master button shows switchoff; turning one row back on brings
		// back switch_mainbottom2.
		assertEquals(R.drawable.switchoff, shadowOf(master.getDrawable()).getCreatedFromResId());
		Ui.row(list, 0).findViewById(R.id.bt_listitem).performClick();
		idle();
		assertArrayEquals(white, lamp.value("ffb2"));
		assertTrue(lit(0));
		assertEquals(R.drawable.switch_mainbottom2, shadowOf(master.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingAConnectedLampOpensItsController() {
		Ui.saveLamp(lamp.address, "Desk");
		start();
		lamp.advertise();
		idle();
		MainFrangmentActivity controller = Ui.open(screen, list, 0, MainFrangmentActivity.class);
		assertEquals("Desk", ((TextView) controller.findViewById(R.id.tv_devicename)).getText().toString());
	}

	@Test
	public void shareMallBackAndLeaving() {
		start();
		screen.findViewById(R.id.bt_share).performClick();
		Ui.popup().findViewById(R.id.bt_qzone).performClick();
		// The share chooser comes from the application's started-activity queue, and the text is
		// read from the intent wrapped in its EXTRA_INTENT; the shop intent comes from the
		// screen's own queue.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(screen.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
		screen.findViewById(R.id.bt_mall).performClick();
		Ui.popup().findViewById(R.id.bt_taobao).performClick();
		assertEquals("http://www.taobao.com/", shadowOf(screen).getNextStartedActivity().getDataString());
		// The first back press only shows a toast; the second one finishes the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(screen.getString(R.string.back_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(screen.isFinishing());
		// A fresh screen is built because the previous one is already finishing.
		start();
		screen.findViewById(R.id.group_back).performClick();
		assertTrue(screen.isFinishing());
	}
}
