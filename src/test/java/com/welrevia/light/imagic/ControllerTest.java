/*
 * Drives the single-lamp controller screen under Robolectric against a simulated Lamp whose
 * characteristic bytes are read back with lamp.value. Each test starts from openTheController,
 * which turns Bluetooth on, resets the media library, adds the lamp through the main screen's
 * popup and opens its controller. The checks cover ffb2 (colour as white, red, green, blue) and
 * ffb3 (mode byte followed by four intervals), the fields saved in MyDevice, and drawn pixels or
 * icons. Where the app writes from worker threads, the tests poll with Ui.waitFor instead of
 * asserting at once.
 */
package com.welrevia.light.imagic;

import static com.welrevia.light.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.Ui;
import com.welrevia.light.imagic.sticker.RGBView;

import host.Lamp;
import host.MediaLibrary;
import host.Phone;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The controller of one lamp: tabs, on/off, colour and scenes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerTest {
	/**
	 * The tests expect this colour to be picked at the centre (150, 150) of the colour picture
	 * when it is laid out at 300 by 300.
	 */
	private static final int ORANGE = 0xFFFF8000;
	/**
	 * No name is ever saved for this lamp, so the controller shows this address as its title.
	 */
	private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");
	private MainActivity main;
	private MainFrangmentActivity controller;

	@Before
	public void openTheController() {
		Phone.bluetoothOn();
		MediaLibrary.clear();
		MediaLibrary.install();
		// The flag is static and outlives each test. DeviceListAdapter reads it, so it is reset
		// here to make the add popup list advertising lamps.
		MyApp.isGroupControl = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ui.addLamp(main, lamp);
		controller = open();
	}

	private MainFrangmentActivity open() {
		// Row 0 is the only lamp added in setup.
		return Ui.open(main, (ListView) main.findViewById(R.id.mlistView1), 0, MainFrangmentActivity.class);
	}

	private static int icon(View button) {
		// Identifies a button's current icon by the drawable resource it was created from.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	private static byte[] rgb(int colour) {
		// The ffb2 layout with white set to 0, the same layout RFLampDevice.sendLampColor writes.
		return new byte[] { 0, (byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour) };
	}

	private void lampShows(int colour) {
		// Polls for up to five seconds, because some colours are written from worker threads.
		Ui.waitFor(() -> Arrays.equals(rgb(colour), lamp.value("ffb2")));
	}

	/** Touches the colour image of the given layout at (x, y). */
	private static void touchColours(View layout, float x, float y) {
		// The colour image is the layout's first child. It is laid out at 300 by 300 so that the
		// touch coordinates land on known pixels, and a single DOWN event is enough to pick a
		// colour.
		View image = ((LinearLayout) layout).getChildAt(0);
		Ui.layout(image, 300, 300);
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void opensOnTheSceneTabAndEachTabButtonShowsItsTab() {
		assertEquals(lamp.address, ((TextView) controller.findViewById(R.id.tv_devicename)).getText().toString());
		int[] buttons = { R.id.bt_mincolor, R.id.bt_minstate, R.id.bt_minmusic, R.id.bt_mintime };
		int[] lit = { R.drawable.color2, R.drawable.state2, R.drawable.music2, R.drawable.time2 };
		String[] tabs = { "color", "state", "music", "time" };
		// Index 1, the "state" tab, is the one shown on opening, so it is checked first and
		// without a click; the other three are then clicked in turn.
		for (int tab : new int[] { 1, 0, 2, 3 }) {
			if (tab != 1)
				controller.findViewById(buttons[tab]).performClick();
			idle();
			// The tab fragments are private fields, so they are read by name through reflection.
			assertFalse(((Fragment) ReflectionHelpers.getField(controller, tabs[tab])).isHidden());
			for (int other = 0; other < 4; other++) {
				// Exactly the active tab's button must show its lit icon, and every other button
				// its plain one.
				boolean highlighted = icon(controller.findViewById(buttons[other])) == lit[other];
				assertEquals(other == tab, highlighted);
			}
		}
	}

	@Test
	public void onOffButtonStopsAndBlacksOutThenSendsTheLastColour() {
		View button = controller.findViewById(R.id.bt_minon);
		// The first tap stops the mode (ffb3 byte 0 becomes 3) and sends black.
		button.performClick();
		assertEquals(3, lamp.value("ffb3")[0]);
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, lamp.value("ffb2"));
		assertEquals(R.drawable.switch_mainbottom, icon(button));
		// With no colour chosen yet, the second tap sends white.
		button.performClick();
		assertArrayEquals(rgb(Color.WHITE), lamp.value("ffb2"));
		assertEquals(R.drawable.switch_mainbottom2, icon(button));
		controller.findViewById(R.id.RelativeLayout_yuedu).performClick();
		// The scene sets currentcolor from a worker thread, so the test waits before switching off
		// and on again.
		Ui.waitFor(() -> controller.currentcolor == Color.rgb(22, 39, 95));
		button.performClick();
		button.performClick();
		// Off then on resends the scene's colour.
		assertArrayEquals(rgb(Color.rgb(22, 39, 95)), lamp.value("ffb2"));
	}

	@Test
	public void pickingAColourSendsItAtItsBrightnessAndKeepsIt() {
		controller.findViewById(R.id.bt_mincolor).performClick();
		idle();
		touchColours(controller.findViewById(R.id.rgbLayout), 150, 150);
		// The expected colour is ORANGE brought back at its own computed lightness, pinned below
		// as 254, 119, 0.
		int sent = ColorTools.restoreColor(ColorTools.countLight(ORANGE), ORANGE);
		lampShows(sent);
		assertEquals(Color.rgb(254, 119, 0), sent);
		// The colour is saved off the main thread, so the test waits for the saved record.
		Ui.waitFor(() -> Ui.saved(lamp.address).getCurrentcolor() == sent);
		assertEquals(sent, controller.currentcolor);
		View ring = controller.findViewById(R.id.baiquanView);
		// Renders the ring into a bitmap so that its centre pixel can be checked.
		Bitmap drawn = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(drawn));
		assertEquals(sent, drawn.getPixel(ring.getWidth() / 2, ring.getHeight() / 2));
		// A fresh controller must restore the saved colour on its ring.
		controller = open();
		controller.findViewById(R.id.bt_mincolor).performClick();
		idle();
		assertEquals(sent, ((LampImageView2) controller.findViewById(R.id.baiquanView)).getColor());
	}

	@Test
	public void colourViewsMadeInCodeDrawAndKeepTheirOwnPictures() {
		// These views are built in code with no XML attributes.
		LampImageView2 ring = new LampImageView2(controller);
		ring.setColor(ORANGE);
		Ui.layout(ring, 300, 300);
		Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(drawn));
		assertEquals(ORANGE, drawn.getPixel(150, 150));
		// Recycling a view that was never drawn must not throw.
		new ImageRGBView(controller, R.drawable.rgb, colour -> {}).recycle();
		new RGBView(controller, R.drawable.rgb, (slot, colour) -> {}).recycle();
		int[] picked = new int[1];
		View picker = new ImageRGBView(controller, R.drawable.rgb, colour -> picked[0] = colour);
		LinearLayout holder = new LinearLayout(controller);
		holder.addView(picker);
		touchColours(holder, 150, 150);
		assertEquals(ORANGE, picked[0]);
		// Building another RGBView after two have been recycled must not throw.
		new RGBView(controller, R.drawable.rgb, (slot, colour) -> {});
	}

	@Test
	public void releasingTheBrightnessBarSendsTheColourAtThatLightness() {
		controller.findViewById(R.id.bt_mincolor).performClick();
		idle();
		SeekBar bar = controller.findViewById(R.id.seekBar1);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// A pick at the corner sets the bar's maximum to 100, and a pick at the centre orange sets
		// it to 80.
		touchColours(controller.findViewById(R.id.rgbLayout), 3, 3);
		drag.onStartTrackingTouch(bar);
		assertEquals(100, bar.getMax());
		touchColours(controller.findViewById(R.id.rgbLayout), 150, 150);
		drag.onStartTrackingTouch(bar);
		assertEquals(80, bar.getMax());
		bar.setProgress(50);
		// Letting go at 50 sends ORANGE restored at lightness 50.
		drag.onStopTrackingTouch(bar);
		lampShows(ColorTools.restoreColor(50, ORANGE));
	}

	@Test
	public void aLampThatIsNotLinkedGetsNothingSentAndItsMusicTabOpens() throws InterruptedException {
		// A saved lamp that is never linked.
		Ui.saveLamp("AA:BB:CC:DD:EE:02", null);
		Intent open = new Intent(main, MainFrangmentActivity.class).putExtra("address", "AA:BB:CC:DD:EE:02");
		controller = Robolectric.buildActivity(MainFrangmentActivity.class, open).setup().get();
		// A scene tap on an unlinked lamp only shows the connecting toast.
		controller.findViewById(R.id.RelativeLayout_mingliang).performClick();
		assertEquals(main.getString(R.string.connecting_device), ShadowToast.getTextOfLatestToast());
		// With no palette colours and MyApp.mac set to the unlinked lamp, the music tab starts
		// from nothing. The default handler captures a crash on any thread, and the sleep gives
		// worker threads time to run. The finally block restores the handler so later tests are
		// unaffected.
		MyApp.getInstance().lampColors.clear();
		MyApp.mac = "AA:BB:CC:DD:EE:02";
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			controller.findViewById(R.id.bt_minmusic).performClick();
			idle();
			Thread.sleep(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
	}

	@Test
	public void scenesSendTheirColoursAndModes() {
		// The six scene rows, each paired with the colour it must send.
		int[] rows = { R.id.RelativeLayout_mingliang, R.id.RelativeLayout1_yueguang, R.id.RelativeLayout_yuedu,
				R.id.RelativeLayout_lenglie, R.id.RelativeLayout_wennuan, R.id.RelativeLayout1_meihuo };
		int[] colours = { Color.rgb(255, 255, 255), Color.rgb(246, 227, 161), Color.rgb(22, 39, 95),
				Color.rgb(16, 163, 144), Color.rgb(231, 83, 18), Color.rgb(153, 27, 63) };
		for (int i = 0; i < rows.length; i++) {
			// ffb3 is cleared before each row so that mode 3 must be written again every time.
			lamp.set("ffb3", new byte[5]);
			controller.findViewById(rows[i]).performClick();
			lampShows(colours[i]);
			assertEquals(3, lamp.value("ffb3")[0]);
		}
		// The mode rows send mode bytes 2, 1 and 4 and set changmode to the row's index, with the
		// default interval of 30 for every mode.
		int[] modes = { R.id.RelativeLayout_jianbian, R.id.RelativeLayout_baoshan, R.id.RelativeLayout1_manshan };
		byte[] sent = { 2, 1, 4 };
		for (int i = 0; i < modes.length; i++) {
			controller.findViewById(modes[i]).performClick();
			byte mode = sent[i];
			int index = i;
			Ui.waitFor(() -> lamp.value("ffb3")[0] == mode && controller.changmode == index);
			assertArrayEquals(new byte[] { mode, 30, 30, 30, 30 }, lamp.value("ffb3"));
		}
	}

	@Test
	public void editedSlotKeepsItsNameAndColour() {
		// A long press on slot 1 opens its editor popup.
		controller.findViewById(R.id.RelativeLayout_binaji1).performLongClick();
		View editor = Ui.popup();
		touchColours(editor.findViewById(R.id.rgbLayout_bianji), 150, 150);
		// The editor sends the picked colour to the lamp as soon as it is touched.
		int picked = ColorTools.restoreColor(ColorTools.countLight(ORANGE), ORANGE);
		lampShows(picked);
		EditText name = editor.findViewById(R.id.et_bianji);
		name.requestFocus();
		name.setText("Party");
		editor.findViewById(R.id.bt_bianjiconfim).performClick();
		assertEquals("Party", ((TextView) controller.findViewById(R.id.tv_bianji1)).getText().toString());
		// The lamp-head image is tinted with the slot's colour.
		assertEquals(picked, Ui.centre((ImageView) controller.findViewById(R.id.iv_dengtou)));
		assertEquals("Party", Ui.saved(lamp.address).getMode1());
		assertEquals(picked, Ui.saved(lamp.address).getColor1());
		// ffb2 is blanked so that the next tap must visibly resend the colour.
		lamp.set("ffb2", new byte[4]);
		controller = open();
		// After reopening, a short tap on an edited slot sends its saved colour.
		controller.findViewById(R.id.RelativeLayout_binaji1).performClick();
		lampShows(picked);
		controller.findViewById(R.id.RelativeLayout_bianji3).performLongClick();
		editor = Ui.popup();
		// A pick at the corner gives white.
		touchColours(editor.findViewById(R.id.rgbLayout_bianji), 3, 3);
		lampShows(Color.WHITE);
		((EditText) editor.findViewById(R.id.et_bianji)).setText("Night light");
		editor.findViewById(R.id.bt_bianjiconfim).performClick();
		assertEquals(Color.WHITE, Ui.saved(lamp.address).getColor3());
		for (int reopened = 0; reopened < 2; reopened++) {
			// ffb2 is set to orange so the white resend shows. A short tap on an edited slot must
			// not open the editor, and this is checked before and after reopening.
			lamp.set("ffb2", rgb(picked));
			controller.findViewById(R.id.RelativeLayout_bianji3).performClick();
			lampShows(Color.WHITE);
			assertNull(Ui.popup());
			controller = open();
		}
		// Slot 2 was never edited, so a short tap opens its editor.
		controller.findViewById(R.id.RelativeLayout_bianji2).performClick();
		assertNotNull(Ui.popup().findViewById(R.id.bt_bianjiconfim));
	}
}
