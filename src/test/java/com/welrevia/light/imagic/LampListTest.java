package com.welrevia.light.imagic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralsatia.light.R;

import host.Lamp;
import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LampListTest {

	@Before
	public void phone() {
		Phone.bluetoothOn();
		MyApp.isGroupControl = false;
	}

	@Test
	public void startsOnEmptyList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.mlistView1);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(main.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addsAdvertisingLamp() {
		Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.add_main).performClick();
		lamp.advertise();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView found = popup.getContentView().findViewById(R.id.lv_devicelist);
		assertEquals(1, found.getAdapter().getCount());
		shadowOf(found).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.findViewById(R.id.mlistView1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, lamp.links().size());
		assertEquals(1, MyApp.getInstance().getConnectdevice().size() - 1);
	}
}
