/*
 * Keeps process-wide lamp-control state: connected lamp devices indexed by address in a map and a
 * list kept in step, per-address colours and connection flags, lamp groups, and a local music
 * playlist with its play position. onCreate must run first, since it creates the connected list
 * and sets the instance that getInstance returns. Control commands go through
 * doSingleOrGroupControl, which either fans out to the connected members of the selected group or
 * targets one device.
 */
package com.welrevia.light.imagic;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ralsatia.light.R;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.LampGroup;
import com.welrevia.light.entity.Light;
import com.welrevia.light.entity.Music;
import com.welrevia.light.entity.MyDevice;

import java.util.ArrayList;
import java.util.HashMap;

public class MyApp extends Application {
	public static final String KTag = "rfstar";
	public static final String COLOR="_color";
	public static final String RFSTAR_DEVICE = "rfstar_device";

	public static final String CONTROLLER_LAMP_MAC = "RFSTAR_LAMP_MAC";
	public static int changemode;
	public static boolean isGroupControl = false; //Is Group Mode Control?
	public int selectedGroupIndex = 0; //Current Group Selectd
	/**
	 * Lamp Group
	 */
	public ArrayList<LampGroup> lampGroups = new ArrayList<LampGroup>();

	public HashMap<String, Light> lampColors = new HashMap<String, Light>(); // device lamp color store controller
	
	public static  String  mac;
	

	private static MyApp instance;


    public static boolean isswitch = false;
    public static boolean isonread = false;
    public static boolean isonplay = false;
    public static boolean ischanged = true;
    public static boolean isplayed = true;

	private MyDevice mydevice;//myDevice类（数据库中的类）
	public ArrayList<MyDevice> devicelist=null;

    /**
     * 获取当前设备颜色
     * @param address
     * @return
     */
    public int getCurrentcolor(String address) {
        // Returns 0 when the address has no stored colour; otherwise the stored Integer is
        // unboxed, so a colour stored as 0 and an unknown address give the same result.
        return colorhashmap.get(address)==null?0:colorhashmap.get(address);
    }
    public void setCurentcolor(int color, String address) {
        colorhashmap.put(address, color);
    }

	public static synchronized MyApp getInstance() {
		return instance;
	}

	/**
	 * Get Group Connected Device  ,Do Not Retrun UnConnected Device
	 * @return
	 */
	public ArrayList<RFLampDevice> getLampGroupConnected(){
		// Walks the selected group in its own order and, for each member, takes the first
		// connected device with the same address. Members that are not connected are skipped, so
		// the result can be shorter than the group, and it is empty when nothing matches.
		ArrayList<RFLampDevice> groupList = new ArrayList<RFLampDevice>();
		//Added All Group Controll Device Into Connected List
		for(int i=0;i<lampGroups.get(selectedGroupIndex).devices.size();i++){
			for(RFLampDevice rfDevice : lampConnecteArray){
				if(rfDevice.device.getAddress().equals(lampGroups.get(selectedGroupIndex).devices.get(i).getAddress())){
					groupList.add(rfDevice);
					break;
				}
			}
		}

		return groupList;
	}

	/**
	 * Runs the control on every connected device of the selected group, or on the single device
	 * @param currentDevice
	 * @param lampDevice
	 * @param lampcontrolListener
	 */
	public void doSingleOrGroupControl(RFLampDevice currentDevice,MyDevice lampDevice,ILampControl lampcontrolListener){
		if(MyApp.isGroupControl){
			if(!haveDevicConnected()){
				Toast.makeText(this, R.string.connecting_device,Toast.LENGTH_SHORT).show();
			}else{
				//Get Grouped Device Connected
				MyDevice controllerDevice = null;
				// Each connected group member is paired with the stored device whose address
				// matches. The stored list is reloaded from the DAO on every inner step, and if no
				// address matches, controllerDevice keeps the last entry checked, or stays null
				// when the store is empty.
				for(RFLampDevice groupLampDevice : getLampGroupConnected()){
					for(int i=0;i<getConnectdevice().size();i++){
						controllerDevice = getConnectdevice().get(i);
						if(groupLampDevice.deviceMac.equals(controllerDevice.getAddress())){
							break;
						}
					}
					lampcontrolListener.doLampControl(groupLampDevice, controllerDevice);
					// Pauses 10 ms between devices so consecutive control calls are spaced apart;
					// an interruption is ignored and the loop goes on to the next device.
					try{
						Thread.sleep(10);
					}catch (Exception e) {

					}
				}
			}
		}else{
			lampcontrolListener.doLampControl(currentDevice, lampDevice);
		}
		
	}
	private int current;
	private int progress;
	// 页面保存添加歌曲
	public ArrayList<Music> list ;
	private ContentResolver cr;

	private HashMap<String, RFLampDevice> hashmap = new HashMap<String, RFLampDevice>();
	private HashMap<String,Integer> colorhashmap = new HashMap<String, Integer>();
	//hashmap.get("mac")-->device

	private HashMap<String, Boolean> state =new HashMap<String, Boolean>();
	
	// 存储点击的当前播放音乐位置
	public void setCurrent(int current) {
		// Wraps around the playlist: with 5 songs, -1 becomes 4 and 5 becomes 0, so stepping past
		// either end cycles to the other.
		if (current < 0)
			this.current = list.size() - 1;
		else if (current > list.size() - 1)
			this.current = 0;
		else
			this.current = current;
	}
	public int getCurrent() {
		return current;
	}
	// 获取已连接设备的数组rf
	public ArrayList<RFLampDevice> lampConnecteArray = null;
	public ArrayList<RFLampDevice> getConnectRf() {
		return lampConnecteArray;
	}
	// 灯控数据
	public RFLampDevice device;

	/**
	 * Get Lamp Device From Connected Device Array
	 * @param address
	 * @return
	 */
	public RFLampDevice getLampDevice(String address){
		return hashmap.get(address);
	}
	public void addLampDevice(String address,RFLampDevice rf){
		// device always takes the newest argument, but the map and the list gain an entry only the
		// first time an address is added, which keeps both free of duplicates.
		device = rf;
		if(!isContainsDevice(address)){
			hashmap.put(address,rf);
			lampConnecteArray.add(rf);
		}
	}
	public boolean isContainsDevice(String address){
		return hashmap.containsKey(address);
	}
	public void removeConnectrf(String address) {
		// Matches are gathered first and removed afterwards, because removing from
		// lampConnecteArray while iterating over it would throw ConcurrentModificationException.
		ArrayList<RFLampDevice> rf = new ArrayList<RFLampDevice>();
		for (RFLampDevice item : lampConnecteArray)
			if (item.deviceMac.equals(address))
				rf.add(item);
		lampConnecteArray.removeAll(rf);
		hashmap.remove(address);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences preferences = getSharedPreferences("state", MODE_PRIVATE);
		// Restores the play position and progress kept in the "state" preferences, each defaulting
		// to 0.
		this.current = preferences.getInt("index", 0);
		this.progress = preferences.getInt("progress", 0);
		instance=this;
		// The list is created here rather than at its declaration, so addLampDevice,
		// haveDevicConnected and removeConnectrf need onCreate to have run first.
		lampConnecteArray = new ArrayList<RFLampDevice>();
	}
	public boolean haveDevicConnected() {
		return lampConnecteArray.size()>0;
	}

	public Music getCurrentMusic() {
		return list.get(current);
	}
	// 获取本地系统数据库中mp3信息
	public ArrayList<Music> getMusic() {
		// Each call builds a new playlist that replaces list; current is left as it was.
		list = new ArrayList<Music>();
		cr = this.getContentResolver();
		String projection[] = new String[] { 
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_KEY,
				MediaStore.Audio.Media.COMPOSER,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATA };
		Uri location = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Queries all external audio with no filter and no sort order. Each row becomes a Music
		// holding the title, the artist as author, the file path and the duration.
		Cursor c = this.cr.query(location, projection,
				null,
				null, null);
		while (c.moveToNext()) {
			Music m = new Music();
			int indexId = c.getColumnIndex(MediaStore.Audio.Media._ID);
			c.getInt(indexId);
			int indexTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
			String title = c.getString(indexTitle);
			int indexCount = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			String count = c.getString(indexCount);
			int indexPath = c.getColumnIndex(MediaStore.Audio.Media.DATA);
			String path = c.getString(indexPath);
			int indexduration = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
			long duration = c.getLong(indexduration);
			m.setTime(duration);
			m.setName(title);
			m.setAuthor(count);
			m.setPath(path);
			list.add(m);
		}
		c.close();
		return list;

	}
	public int getProgress() {
		return progress;
	}
	public DeviceDao dao;//DeviceDao对象
	public ArrayList<MyDevice> getConnectdevice() {
		// Creates a DAO and reloads every stored device on each call, replacing devicelist.
		dao=new DeviceDao(this);
		devicelist=dao.findAllDevice();
		return devicelist;
	}
	public void setState(String address,boolean connectstate) {
		state.put(address, connectstate);
	}
	public HashMap<String, Boolean> getState() {
		return state;
	}
	//设置灯泡的颜色
	public static int currentcolor;
	public void setColor(byte[] data)
	{
		// Bytes 1 to 3 are read as red, green and blue. Masking with & 0xFF turns signed bytes
		// into 0..255 (byte -1 becomes 255), and Color.rgb packs them with full alpha. Null data
		// leaves currentcolor unchanged.
		if(data!=null)
			currentcolor=Color.rgb(data[1] & 0xFF,data[2] & 0xFF,data[3] & 0xFF);
	}
	
}
