/*
 * Creates and opens the SQLite database that DeviceDao uses to keep one row of settings per lamp
 * address. Android calls onCreate only when a readable or writable database is first requested and
 * no database file exists yet. At that point it builds the table and adds one row.
 */
package com.welrevia.light.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库辅助类
 * 
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String NAME = "imgic_db";
	private static final int VERSION = 1;
	
	private static final String TABLE_NAME = "imgic_device";
	private static final String ADDRESS = "address";
	private static final String DEVICENAME = "devicename";
	private static final String MODE1 = "mode1";
	private static final String COLOR1 = "color1";
	private static final String MODE2 = "mode2";
	private static final String COLOR2 = "color2";
	private static final String MODE3 = "mode3";
	private static final String COLOR3 = "color3";
	private static final String TIMINGMODE1="timingmode1";
	private static final String START1="start1";
	private static final String DUR1="dur1";
	private static final String TIMINGMODE2="timingmode2";
	private static final String START2="start2";
	private static final String DUR2="dur2";
	private static final String STATE1 = "state1";
	private static final String STATE2 = "state2";
	private static final String MAINSTATE="mainstate";
	private static final String CURRENTCOLOR="currentcolor";
	
	public DBHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Address is the primary key, so each address has at most one row. DeviceDao reads and
		// writes every column by these exact names, so renaming a column here means changing it
		// there too.
		String sql = "create table if not exists imgic_device (address varchar(40) primary key  ,devicename varchar(20),mode1 varchar(20),color1 integer,mode2 varchar(20),color2 integer,mode3 varchar(20),color3 integer,state1 integer,currentcolor integer,timingmode1 varchar,start1 varchar,dur1 varchar,state2 integer,timingmode2 varchar,mainstate varchar,start2 varchar,dur2 varchar )";
		db.execSQL(sql);
		// Runs only when the table is created, so on a fresh database findAllDevice already
		// returns this one row.
		String sqltest= "insert into imgic_device(devicename,address,mode1)values('78:23','ss',3)";
		db.execSQL(sqltest);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
