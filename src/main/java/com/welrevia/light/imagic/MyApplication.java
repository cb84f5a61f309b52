/*
 * Holds process-wide static settings and flags, a singleton reference set in onCreate, and a
 * registry of activities. addActivity appends each activity in order, and exit finishes them all
 * and clears the list.
 */
package com.welrevia.light.imagic;

import android.app.Activity;
import android.app.Application;
import android.hardware.SensorManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application{
	public static Socket socket = null;
	public static ServerSocket server;
	public static String PetZhonglei;
	
	public final static String strKey = "YOUR_API_KEY" ;
			
	//任务当前项
	public static int task_posiont=0;
	//任务add
	public static int task_add=0;
	
	public static String User_Ring_item;
	public static List<String> RingListUrl;
	public static int System_Ring_item;
	public static int recoed_allcheck;
	public static int ring_style;
	public static int music_allcheck;
	
	public static int setstyle;
	private static MyApplication mInstance = null; 
	public static SensorManager sensorManager = null;
	public static int pet_style=0;
	public static boolean User_Ring_Onclick=false;
	public static int music_adapter_item_style;
	
	// 保存帐号密码
		public static String Account,ps,at;

	/**
	 * These settings all start at 1 and are plain statics, so they return to 1 whenever the
	 * process restarts.
	 */
	public static int Yao_shout=1;
	public static int Alarm_noti=1;
	public static int Push_noti=1;
	public static int Show_Posion=1;
	public static int Data_sync=1;
	public static int Data_Wifi_sync=1;
	public static int Restore=1;
	public static int musicORring;
	
	public boolean m_bKeyRight = true;
	
	public static String SSID="";
	public boolean ring_click =false;
	
	@Override 
	public void onCreate() 
	{ 
		super.onCreate();		
		mInstance = this;
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() 
	{ 
		return mInstance; 
	} 
	
	
    //管理Activity
    private List<Activity> activityList = new LinkedList<Activity>();
    public void addActivity(Activity activity) {
    // Registration happens only through this method; exit empties the list.
    activityList.add(activity);
    }
    /**
     * Finishes every registered activity and empties the list, so none is held or finished again.
     */
    public void exit() {
    // Activities are finished in the order they were added; an activity added twice is finished
    // twice.
    for (Activity activity : activityList) {
    activity.finish();
    }
    activityList.clear();

    }
    
}
