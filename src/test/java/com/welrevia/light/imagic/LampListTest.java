/*
 * Robolectric tests for MainActivity's start, scan and add flow and for the RFLampDevice commands,
 * run against a simulated lamp whose written bytes are read per characteristic id. Each test turns
 * Bluetooth on, clears the static group flag and builds a fresh activity through start(). Adding
 * starts from the popup: the add button lists advertising lamps, and tapping one links it, after
 * which the row and saved record follow. The last tests call device commands and Tools helpers
 * directly and compare the exact bytes or values they produce.
 */
package com.welrevia.light.imagic;

import static com.welrevia.light.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;

import com.ralsatia.light.R;
import com.welrevia.light.Ui;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.entity.Timing;

import host.Lamp;
import host.Phone;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, scan, add and the lamp link on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LampListTest {
	private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");

	@Before
	public void phone() {
		Phone.bluetoothOn();
		MyApp.isGroupControl = false;
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startsOnEmptyList() {
		MainActivity main = start();
		assertEquals(0, ((ListView) main.findViewById(R.id.mlistView1)).getAdapter().getCount());
		assertEquals(main.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listsSavedLampsByNameOrAddressWithoutTheSeedRow() {
		// A saved lamp without a name is listed by its address.
		Ui.saveLamp("AA:BB:CC:DD:EE:02", "Desk");
		Ui.saveLamp("AA:BB:CC:DD:EE:03", null);
		ListView list = start().findViewById(R.id.mlistView1);
		assertEquals(Arrays.asList("Desk", "AA:BB:CC:DD:EE:03"), Ui.texts(list, R.id.tv_listitem));
	}

	@Test
	public void addsTheLampTappedInThePopupAndSavesItOnceConnected() {
		MainActivity main = start();
		main.findViewById(R.id.add_main).performClick();
		// Advertising twice still gives a single popup entry.
		lamp.advertise();
		lamp.advertise();
		ListView inRange = Ui.popup().findViewById(R.id.lv_devicelist);
		assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01"), Ui.texts(inRange, R.id.tv_devicelistitemaddress));
		Ui.click(inRange, 0);
		// Tapping a lamp closes the popup and opens exactly one link.
		assertNull(Ui.popup());
		assertEquals(1, lamp.links().size());
		ListView list = main.findViewById(R.id.mlistView1);
		assertEquals(Arrays.asList(lamp.address), Ui.texts(list, R.id.tv_listitem));
		assertEquals(MainActivity.STATE_CLOSE, ((com.welrevia.light.entity.MyDevice) list.getAdapter().getItem(0)).getMainstate());
		// One linked lamp gives a connected-device count of 2, the same count the reconnect test
		// expects after reconnecting.
		assertEquals(2, MyApp.getInstance().getConnectdevice().size());
		assertTrue(Ui.saved(lamp.address) != null);
	}

	@Test
	public void ignoresRecordsThatFailTheCheck() {
		MainActivity main = start();
		main.findViewById(R.id.add_main).performClick();
		// Three altered records are sent: one with a different type byte, one cut to 16 bytes, and
		// one with byte 9 overwritten. None of them may reach the popup list.
		lamp.advertise(lamp.scanRecord((byte) 0xD1));
		lamp.advertise(Arrays.copyOf(lamp.scanRecord(Lamp.TYPE), 16));
		byte[] masked = lamp.scanRecord(Lamp.TYPE);
		masked[9] = 0x5A;
		lamp.advertise(masked);
		assertEquals(0, ((ListView) Ui.popup().findViewById(R.id.lv_devicelist)).getAdapter().getCount());
	}

	@Test
	public void reconnectsASavedLampAndReleasesItWhenTheLinkDrops() {
		Ui.saveLamp(lamp.address, null);
		MainActivity main = start();
		ListView list = main.findViewById(R.id.mlistView1);
		lamp.advertise();
		idle();
		assertEquals(MainActivity.STATE_CLOSE, ((com.welrevia.light.entity.MyDevice) list.getAdapter().getItem(0)).getMainstate());
		lamp.dropLink();
		idle();
		// After the drop the row stays but is no longer STATE_CLOSE, and MyApp no longer holds the
		// lamp device.
		assertFalse(MainActivity.STATE_CLOSE.equals(((com.welrevia.light.entity.MyDevice) list.getAdapter().getItem(0)).getMainstate()));
		assertNull(MyApp.getInstance().getLampDevice(lamp.address));
		lamp.advertise();
		idle();
		// Reconnecting opens a second link, yet the connected-device count stays at 2 rather than
		// growing.
		assertEquals(2, lamp.links().size());
		assertEquals(MainActivity.STATE_CLOSE, ((com.welrevia.light.entity.MyDevice) list.getAdapter().getItem(0)).getMainstate());
		assertEquals(2, MyApp.getInstance().getConnectdevice().size());
	}

	@Test
	public void keepsTheColourAndPaletteTheLampSends() {
		MainActivity main = start();
		Ui.addLamp(main, lamp);
		RFLampDevice device = MyApp.getInstance().getLampDevice(lamp.address);
		device.sendReadCurrentColor();
		device.sendReadRedColorArray();
		device.sendReadGreenColorArray();
		device.sendReadBlueColorArray();
		// The per-lamp colour map is a private field of MainActivity, so it is read by reflection.
		// The colour and the three palette arrays must match what the lamp holds.
		HashMap<String, byte[]> colours = ReflectionHelpers.getField(main, "colorhashmap");
		assertArrayEquals(lamp.value("ffb2"), colours.get(lamp.address));
		assertArrayEquals(lamp.value("ffb9"), MyApp.getInstance().lampColors.get(lamp.address).redBytes);
		assertArrayEquals(lamp.value("ffba"), MyApp.getInstance().lampColors.get(lamp.address).greenBytes);
		assertArrayEquals(lamp.value("ffbb"), MyApp.getInstance().lampColors.get(lamp.address).blueBytes);
	}

	@Test
	public void byte2HexWritesUpperCaseBytesSpaced() {
		// Each byte becomes two upper-case hex digits, with single spaces between bytes, so 15
		// prints as 0F and -1 as FF.
		assertEquals("D0 00 0F FF", Tools.byte2Hex(new byte[] { (byte) 0xD0, 0, 15, -1 }));
		// Index i of the red, green and blue arrays forms colour i, with each byte read unsigned.
		// Index 0 is (-1, 0, 1), giving rgb(255, 0, 1). Index 1 is (0, -128, -1), giving rgb(0,
		// 128, 255).
		assertEquals(Arrays.asList(Color.rgb(255, 0, 1), Color.rgb(0, 128, 255)), Tools.getColorListByBytes(
				new byte[] { -1, 0 }, new byte[] { 0, (byte) 128 }, new byte[] { 1, -1 }));
	}

	@Test
	public void commandsWriteTheLampProtocol() {
		Ui.addLamp(start(), lamp);
		RFLampDevice device = MyApp.getInstance().getLampDevice(lamp.address);
		device.sendLampColor(Color.rgb(1, 2, 3), 9);
		// The second argument comes first, then red, green and blue; this write marks the device
		// on.
		assertArrayEquals(new byte[] { 9, 1, 2, 3 }, lamp.value("ffb2"));
		assertTrue(device.onOffState);
		device.sendByteColor(new byte[] { (byte) 0xD0, 0, 0, 0 });
		assertArrayEquals(new byte[] { (byte) 0xD0, 0, 0, 0 }, lamp.value("ffb2"));
		// A colour write whose first byte is 0xD0 leaves onOffState false.
		assertFalse(device.onOffState);
		device.sendstate(Color.rgb(4, 5, 6));
		// sendstate and sendMyMode both write a zero first byte followed by the colour's
		// components.
		assertArrayEquals(new byte[] { 0, 4, 5, 6 }, lamp.value("ffb2"));
		device.sendMyMode(Color.rgb(7, 8, 9));
		assertArrayEquals(new byte[] { 0, 7, 8, 9 }, lamp.value("ffb2"));
		device.intervals[2] = 55;
		device.sendMode(4);
		// sendMode writes the mode and then the four intervals; only index 2 was changed, and the
		// others read 30.
		assertArrayEquals(new byte[] { 4, 30, 30, 55, 30 }, lamp.value("ffb3"));
		byte[] palette = { 1, 2, 3, 4, 5, 6, 7, 8 };
		device.setRedColorArray(palette);
		device.setGreenColorArray(palette);
		device.setBlueColorArray(palette);
		// The same palette must reach ffb9, ffba and ffbb.
		for (String id : new String[] { "ffb9", "ffba", "ffbb" })
			assertArrayEquals(palette, lamp.value(id));
		device.sendTiming(timing("18:30", "60", "0", true), timing("23:05", "600", "6", false));
		// The expected bytes form two 9-byte blocks, one per timing: on flag, hour, minute,
		// duration high and low bytes, mode, and three zeros. A duration of 600 becomes 2 and 88,
		// since 2 × 256 + 88 = 600.
		assertArrayEquals(new byte[] { 1, 18, 30, 0, 60, 0, 0, 0, 0, 0, 23, 5, 2, 88, 6, 0, 0, 0 },
				lamp.value("ffbf"));
	}

	/**
	 * Builds a Timing from the start time, duration and mode strings and the on flag.
	 */
	private static Timing timing(String start, String duration, String mode, boolean on) {
		Timing timing = new Timing();
		timing.setStarttime(start);
		timing.setDuration(duration);
		timing.setMode(mode);
		timing.setState(on);
		return timing;
	}
}
