/*
 * Reads and writes lamp rows in the imgic_device table through DBHelper, mapping each row to and
 * from a MyDevice keyed by its address. addDevice inserts a row holding the address plus default
 * state, color and two timer slots. updateDevice, updateTiming and updateCurrentColor each rewrite
 * their own group of columns for the matching address and leave the rest untouched. findAllDevice
 * rebuilds the whole list from the table on every call.
 */
package com.welrevia.light.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrevia.light.entity.MyDevice;

import java.util.ArrayList;

/**
 * 设备相关的数据操作类
 * 
 */
public class DeviceDao {
	private DBHelper dbHelper;
	/**
	 * A new list is assigned on each findAllDevice call, so a list returned earlier is not changed
	 * by later reads.
	 */
	private ArrayList<MyDevice> list;

	private static final String TABLE_NAME = "imgic_device";

	private static final String ADDRESS = "address";
	private static final String DEVICENAME = "devicename";
	private static final String MODE1 = "mode1";
	private static final String COLOR1 = "color1";
	private static final String MODE2 = "mode2";
	private static final String COLOR2 = "color2";
	private static final String MODE3 = "mode3";
	private static final String COLOR3 = "color3";
	private static final String TIMINGMODE1 = "timingmode1";
	private static final String START1 = "start1";
	private static final String DUR1 = "dur1";
	private static final String TIMINGMODE2 = "timingmode2";
	private static final String START2 = "start2";
	private static final String DUR2 = "dur2";
	private static final String STATE1 = "state1";
	private static final String STATE2 = "state2";
	private static final String MAINSTATE = "mainstate";
	private static final String CURRENTCOLOR = "currentcolor";

	public DeviceDao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * Walks every row with no filter or ordering and copies each column by name into a new
	 * MyDevice. An empty table gives an empty list, not null. The cursor is closed before the
	 * database because it reads from it.
	 */
	public ArrayList<MyDevice> findAllDevice() {
		list = new ArrayList<MyDevice>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cr = db.query(TABLE_NAME, null, null, null, null, null, null);
		while (cr.moveToNext()) {
			MyDevice device = new MyDevice();
			String address = cr
					.getString(cr.getColumnIndex(ADDRESS));
			String devicename = cr.getString(cr
					.getColumnIndex(DEVICENAME));
			String mode1 = cr.getString(cr.getColumnIndex(MODE1));
			int color1 = cr.getInt(cr.getColumnIndex(COLOR1));
			String mode2 = cr.getString(cr.getColumnIndex(MODE2));
			int color2 = cr.getInt(cr.getColumnIndex(COLOR2));
			String mode3 = cr.getString(cr.getColumnIndex(MODE3));
			int color3 = cr.getInt(cr.getColumnIndex(COLOR3));

			String timemode1 = cr.getString(cr.getColumnIndex(TIMINGMODE1));
			String start1 = cr.getString(cr.getColumnIndex(START1));
			String dur1 = cr.getString(cr.getColumnIndex(DUR1));
			int state1 = cr.getInt(cr.getColumnIndex(STATE1));

			String timemode2 = cr.getString(cr.getColumnIndex(TIMINGMODE2));
			String start2 = cr.getString(cr.getColumnIndex(START2));
			String dur2 = cr.getString(cr.getColumnIndex(DUR2));
			int state2 = cr.getInt(cr.getColumnIndex(STATE2));

			int currentcolor = cr
					.getInt(cr.getColumnIndex(CURRENTCOLOR));
			String mainstate = cr.getString(cr.getColumnIndex(MAINSTATE));
			
			device.setAddress(address);
			device.setName(devicename);
			device.setMode1(mode1);
			device.setColor1(color1);
			device.setMode2(mode2);
			device.setColor2(color2);
			device.setMode3(mode3);
			device.setColor3(color3);

			device.setTimingmode1(timemode1);
			device.setStart1(start1);
			device.setState1(state1);
			device.setDur1(dur1);
			device.setTimingmode2(timemode2);
			device.setStart2(start2);
			device.setState2(state2);
			device.setDur2(dur2);
			device.setCurrentcolor(currentcolor);
			device.setMainstate(mainstate);

			list.add(device);
		}
		cr.close();
		db.close();
		return list;
	}

	/**
	 * Returns true when a row matched. Because address is the primary key, at most one row is
	 * removed, and an unknown address returns false.
	 */
	public boolean deleteDevice(String address) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int i = db.delete(TABLE_NAME, ADDRESS + "=?", new String[] { address });
		db.close();
		return i > 0 ? true : false;
	}

	/**
	 * Writes only the name, three modes and three colors; timer fields, currentcolor and mainstate
	 * keep their stored values. Returns false when no row has this address, so the device must
	 * first be added with addDevice.
	 */
	public boolean updateDevice(MyDevice device) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DEVICENAME, device.getName());
		values.put(MODE1, device.getMode1());
		values.put(COLOR1, device.getColor1());
		values.put(MODE2, device.getMode2());
		values.put(COLOR2, device.getColor2());
		values.put(MODE3, device.getMode3());
		values.put(COLOR3, device.getColor3());
		int i = db.update(TABLE_NAME, values, ADDRESS + "=?",
				new String[] { device.getAddress() });
		db.close();
		return i > 0 ? true : false;
	}

	/**
	 * Rewrites both timer slots together, so the device passed in must also carry the slot the
	 * caller does not mean to change. The updated-row count is ignored, so an unknown address
	 * changes nothing and reports nothing.
	 */
	public void updateTiming(MyDevice device) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STATE1, device.getState1());
		values.put(START1, device.getStart1());
		values.put(TIMINGMODE1, device.getTimingmode1());
		values.put(DUR1, device.getDur1());

		values.put(STATE2, device.getState2());
		values.put(START2, device.getStart2());
		values.put(TIMINGMODE2, device.getTimingmode2());
		values.put(DUR2, device.getDur2());
		db.update(TABLE_NAME, values, ADDRESS + "=?",
				new String[] { device.getAddress() });
		db.close();
	}

	/**
	 * Stores only the current color for the device's address and reports nothing when no row
	 * matches.
	 */
	public void updateCurrentColor(MyDevice device) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CURRENTCOLOR, device.getCurrentcolor());
		db.update(TABLE_NAME, values, ADDRESS + "=?",
				new String[] { device.getAddress() });
	}

	/**
	 * Inserts the address with fixed defaults: mainstate open, current color 40, slot one with
	 * state 0, start 18:30, duration 60 and mode 0, and slot two with state 0, start 23:00,
	 * duration 600 and mode 6. Name, modes and colors stay null until updateDevice. insert returns
	 * -1 on failure, such as an address that already has a row, which gives false.
	 */
	public boolean addDevice(MyDevice device) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		String ad = device.getAddress();
		values.put(ADDRESS, ad);
		values.put(MAINSTATE, "open");
		values.put(CURRENTCOLOR, 40);

		values.put(STATE1, 0);
		values.put(START1, "18:30");
		values.put(TIMINGMODE1, "0");
		values.put(DUR1, "60");
		values.put(STATE2, 0);
		values.put(START2, "23:00");
		values.put(TIMINGMODE2, "6");
		values.put(DUR2, "600");
		long i = db.insert(TABLE_NAME, null, values);
		return i > 0 ? true : false;
	}

	/**
	 * Same delete as deleteDevice, but it does not report whether a row existed.
	 */
	public void removeDevice(String address) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_NAME, ADDRESS + "=?", new String[] { address });
		db.close();
	}

}
