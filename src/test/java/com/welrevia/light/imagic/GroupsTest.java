/*
 * Robolectric tests for lamp groups on MainActivity. Setup saves two unnamed lamps, builds the
 * activity and connects both lamps. toggle() flips the screen between single lamps and groups.
 * pick() opens the add popup, ticks lamps by popup row and confirms, then hands the name to
 * name(), which fills and confirms the newest dialog. Results are read three ways: the list rows,
 * MyApp's lampGroups in memory, and the lamp_group string in the state preferences. Groups and the
 * group flag live in shared application state, so one test clears them by hand to simulate a
 * restart.
 */
package com.welrevia.light.imagic;

import static com.welrevia.light.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralsatia.light.R;
import com.welrevia.light.Ui;
import com.welrevia.light.adapter.DeviceListAdapter;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.MyDevice;

import host.Lamp;
import host.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lamp groups on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	private final Lamp first = new Lamp("AA:BB:CC:DD:EE:01");
	private final Lamp second = new Lamp("AA:BB:CC:DD:EE:02");
	private MainActivity main;
	private ListView list;

	@Before
	public void startWithTwoConnectedLamps() {
		Phone.bluetoothOn();
		// The flag is static and is reset so that every test starts in single-lamp mode.
		MyApp.isGroupControl = false;
		// Null names make the rows show addresses. The lamps advertise only after the activity
		// exists, and idle() lets both connections complete.
		Ui.saveLamp(first.address, null);
		Ui.saveLamp(second.address, null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.mlistView1);
		first.advertise();
		second.advertise();
		idle();
	}

	private void toggle() {
		main.findViewById(R.id.main_group_lamps_control).performClick();
	}

	/**
	 * In the popup, row 0 is the first lamp and row 1 the second; the member checks below rely on
	 * that.
	 */
	private ListView openPopup() {
		main.findViewById(R.id.add_main).performClick();
		return Ui.popup().findViewById(R.id.lv_devicelist);
	}

	/** Picks lamps by their place in the popup, confirms and enters the name. */
	private Dialog pick(String name, int... lamps) {
		ListView popup = openPopup();
		for (int lamp : lamps)
			Ui.click(popup, lamp);
		// Confirming a valid pick opens the naming dialog that name() fills.
		Ui.popup().findViewById(R.id.popup_confirm).performClick();
		return name(name);
	}

	/**
	 * Acts on the newest dialog, so it must run right after that dialog opens. The dialog is
	 * returned so a caller can check that it stayed open after a refused name.
	 */
	private Dialog name(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editgroupname)).setText(name);
		dialog.findViewById(R.id.alertdialog_btn_confirm).performClick();
		return dialog;
	}

	/**
	 * Reads member addresses in stored order from MyApp state rather than from the screen.
	 */
	private List<String> members(int group) {
		List<String> addresses = new ArrayList<String>();
		for (MyDevice device : MyApp.getInstance().lampGroups.get(group).devices)
			addresses.add(device.getAddress());
		return addresses;
	}

	/**
	 * Returns the lamp_group entry from the state preferences, or an empty string when it is
	 * absent.
	 */
	private String saved() {
		return main.getSharedPreferences("state", Context.MODE_PRIVATE).getString("lamp_group", "");
	}

	@Test
	public void groupButtonSwitchesBetweenGroupsAndLamps() {
		ImageView button = main.findViewById(R.id.main_group_lamps_control);
		// In group mode the button shows lighton and the list is empty, since no group exists yet;
		// toggling back restores both lamp rows.
		toggle();
		assertEquals(R.drawable.lighton, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.open_mode_in_lamp_group_controling), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		toggle();
		assertEquals(R.drawable.main_group_lamps_control, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.open_mode_in_one_lamp_controling), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void createsAGroupNamedByTheHintAndReadsItBackAfterARestart() {
		toggle();
		// An empty name gives the group the light_group string followed by its number, which is 1
		// for the first group.
		pick("", 0, 1);
		String hint = main.getString(R.string.light_group) + 1;
		assertEquals(Arrays.asList(hint), Ui.texts(list, R.id.tv_listitem));
		// Clearing the static flag and the in-memory groups forces the rebuilt activity to load
		// the group from storage.
		MyApp.isGroupControl = false;
		MyApp.getInstance().lampGroups.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.mlistView1);
		toggle();
		assertEquals(Arrays.asList(hint), Ui.texts(list, R.id.tv_listitem));
		// Members come back in the order they were picked.
		assertEquals(Arrays.asList(first.address, second.address), members(0));
	}

	@Test
	public void refusesAnEmptyPickARepeatedSetAndATakenName() {
		toggle();
		openPopup();
		// Confirming with nothing ticked is refused with a toast, and the popup stays open so its
		// bt_devicelist button can be tapped before the next pick.
		Ui.popup().findViewById(R.id.popup_confirm).performClick();
		assertEquals(main.getString(R.string.lamp_group_no_choose_error), ShadowToast.getTextOfLatestToast());
		Ui.popup().findViewById(R.id.bt_devicelist).performClick();
		pick("Both", 0, 1);
		openPopup();
		// The same two lamps ticked in reverse order still count as the set that already exists.
		Ui.click((ListView) Ui.popup().findViewById(R.id.lv_devicelist), 1);
		Ui.click((ListView) Ui.popup().findViewById(R.id.lv_devicelist), 0);
		Ui.popup().findViewById(R.id.popup_confirm).performClick();
		assertEquals(main.getString(R.string.lamp_group_added_group_error), ShadowToast.getTextOfLatestToast());
		Ui.popup().findViewById(R.id.bt_devicelist).performClick();
		// A new set under a taken name is refused at the naming step: the dialog stays open and
		// the group count stays at 1.
		Dialog dialog = pick("Both", 0);
		assertEquals(main.getString(R.string.lamp_group_added_Name_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(1, MyApp.getInstance().lampGroups.size());
	}

	@Test
	public void editsAGroupAfterALongPress() {
		toggle();
		pick("Desk", 0);
		// The long-press listener is called directly; its confirm button opens the member popup
		// with the group's current lamps already selected.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_btn_confirm).performClick();
		ListView popup = Ui.popup().findViewById(R.id.lv_devicelist);
		List<String> selected = new ArrayList<String>();
		for (MyDevice device : ((DeviceListAdapter) popup.getAdapter()).getSelectedDevices())
			selected.add(device.getAddress());
		assertEquals(Arrays.asList(first.address), selected);
		Ui.click(popup, 1);
		Ui.popup().findViewById(R.id.popup_confirm).performClick();
		name("Room");
		assertEquals(Arrays.asList("Room"), Ui.texts(list, R.id.tv_listitem));
		assertEquals(Arrays.asList(first.address, second.address), members(0));
		// The group is stored as the name followed by each address, with ###@= between them; only
		// the start of the string is checked.
		assertTrue(saved().startsWith("Room###@=" + first.address + "###@=" + second.address));
		// A second edit that keeps the same members is accepted even though that set already
		// exists as this group, and only the name changes.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_btn_confirm).performClick();
		Ui.popup().findViewById(R.id.popup_confirm).performClick();
		name("Office");
		assertEquals(Arrays.asList("Office"), Ui.texts(list, R.id.tv_listitem));
		assertEquals(Arrays.asList(first.address, second.address), members(0));
	}

	@Test
	public void swipeDeletesAGroup() {
		toggle();
		pick("Desk", 0);
		Ui.swipeDelete(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		// Deleting the only group leaves an empty lamp_group entry.
		assertEquals("", saved());
	}

	@Test
	public void groupButtonSwitchesItsMembersOffAndBack() {
		toggle();
		pick("Both", 0, 1);
		View button = Ui.row(list, 0).findViewById(R.id.bt_listitem);
		// The group's row button writes to every member; these checks need no idle() between
		// clicks, and the master icon follows the members' state.
		button.performClick();
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, first.value("ffb2"));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, second.value("ffb2"));
		assertEquals(R.drawable.switchoff, shadowOf(((ImageView) main.findViewById(R.id.bt_switchmain_bottom)).getDrawable()).getCreatedFromResId());
		Ui.row(list, 0).findViewById(R.id.bt_listitem).performClick();
		assertArrayEquals(new byte[] { (byte) 0xD0, -1, -1, -1 }, first.value("ffb2"));
		assertArrayEquals(new byte[] { (byte) 0xD0, -1, -1, -1 }, second.value("ffb2"));
		assertEquals(R.drawable.switch_mainbottom2, shadowOf(((ImageView) main.findViewById(R.id.bt_switchmain_bottom)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingAGroupOpensItsControllerWhichDrivesEveryMember() {
		toggle();
		pick("Desk", 0);
		pick("Both", 0, 1);
		// Opening and then cancelling the edit dialog must leave both groups in place, since row 1
		// is opened next as Both.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_btn_cancel).performClick();
		MyDevice record = Ui.saved(first.address);
		// Only the first lamp's saved record gets a colour, stored through DeviceDao.
		record.setColor1(Color.rgb(16, 163, 144));
		new DeviceDao(main).updateDevice(record);
		Ui.click(list, 1);
		// Tapping a group starts the controller with the group name in the devicename extra; that
		// intent is then used to build the controller by hand.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("Both", open.getStringExtra("devicename"));
		MainFrangmentActivity controller = Robolectric.buildActivity(MainFrangmentActivity.class, open).setup().get();
		controller.findViewById(R.id.RelativeLayout_yuedu).performClick();
		// waitFor polls until both lamps hold 95 as the last ffb2 byte, matching the full pattern
		// asserted next.
		Ui.waitFor(() -> first.value("ffb2")[3] == 95 && second.value("ffb2")[3] == 95);
		assertArrayEquals(new byte[] { 0, 22, 39, 95 }, first.value("ffb2"));
		assertArrayEquals(new byte[] { 0, 22, 39, 95 }, second.value("ffb2"));
		first.set("ffb3", new byte[] { 2, 30, 30, 30, 30 });
		second.set("ffb3", new byte[] { 2, 30, 30, 30, 30 });
		controller.findViewById(R.id.RelativeLayout_binaji1).performClick();
		// The last ffb2 byte is the blue part, as sendLampColor in LampListTest shows. Both lamps
		// reach 144, the blue of the colour saved only on the first record. The cast is needed
		// because 144 does not fit a signed byte and is stored as -112. The first ffb3 byte then
		// moves from the preset 2 to 3.
		Ui.waitFor(() -> first.value("ffb2")[3] == (byte) 144 && second.value("ffb2")[3] == (byte) 144);
		assertEquals(3, first.value("ffb3")[0]);
		assertEquals(3, second.value("ffb3")[0]);
	}
}
