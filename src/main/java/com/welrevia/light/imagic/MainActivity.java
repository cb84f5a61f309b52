/*
 * Runs the main screen of a Bluetooth LE lamp controller: it scans for lamps, lists saved lamps or
 * named lamp groups, switches them on and off, and opens a detail screen for a connected lamp or
 * group. Scan results pass through mcallback, which decodes each advertisement. Saved addresses
 * get an RFLampDevice in the app object, and other lamps go into the popup adapter dadapter for
 * the user to add. Connection broadcasts handled by MyReceiver update connectedhashmap and each
 * row's main state, and data callbacks through onReceive fill colorhashmap and app.lampColors. The
 * on/off code later resends those stored colors. MyApp.isGroupControl picks between the device
 * view and the group view; groups are stored in shared preferences as one delimited string by
 * saveLampGroups and read back by getLampGroups. onCreate must set app before initview runs,
 * because the list and every click handler read it.
 */
package com.welrevia.light.imagic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.ralsatia.light.R;
import com.welrevia.light.adapter.DeviceListAdapter;
import com.welrevia.light.ble.Bledevice;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.LampGroup;
import com.welrevia.light.entity.Light;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.util.Utils;
import com.welrevia.light.wight.SocoolDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import m.framework.network.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements OnClickListener,Bledevice.RFStarBLEBroadcastReceiver,Handler.Callback{
	private ListView lvdevice;
	private DeviceDao dao;
	private ImageButton btadd,btshare,btswitch,btmall;
	private ImageButton btdevice;
	private Button btsina,btweixin,btqzone,btqqweibo,btquanzi;
	private View view,mallview;
	private PopupWindow popdevice,popshare,popmall;
	private SocoolDialog groupNameDialog;
	/**
	 * Last mode number received with a "modechanged" or "musicmodechanged" broadcast; values 0, 1
	 * and 2 make the switch-off paths call stopChang before the lamp color is zeroed.
	 */
	private int changmode;
	public static final String EXTRA_DATA = "com.rfstar.kevin.service.EXTRA_DATA";
	public static final String RFSTAR_CHARACTERISTIC_ID="com.rfstar.kevin.service.characteristic";
	public static final String STATE_OPEN="open";
	public static final String STATE_CLOSE="close";
	/**
	 * Separates a group's name from its first address and each address from the next in the saved
	 * group string.
	 */
	public final String DEVICE_SPLITE = "###@=";
	/**
	 * Ends each group record in the saved group string, so a stored value holds one record per
	 * group.
	 */
	public final String GROUP_SPLITE = "@@@#=";

    private SwipeMenuListView listview;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from startLeScan until the scan is stopped; the add and dismiss paths check it before
     * calling stopLeScan.
     */
    private boolean mScanning;
    private static final int REQUEST_ENABLE_BT = 1;
    private DeviceListAdapter dadapter;
    private ArrayList<BluetoothDevice> devicelist;
    private MyAdapter myAdapter;
    protected String TEST_IMAGE_URL;
    protected WebView jdweb;
    private MyReceiver receiver;
    private ArrayList<MyDevice> myDeviceList;
    public ArrayList<String> conble;
    private ProgressDialog pDialog;
    private TimerTask task;
    private MyDevice renamedevice;
    /**
     * Time of the last Back press that showed the exit toast; onKeyDown compares the next press
     * against it.
     */
    private long mtime;
    private View deviceview;
    private TextView popupConfirm;
    /**
     * Count of lamps, or groups after a bulk switch-on, treated as lit; handler turns the bottom
     * switch icon off only when this is zero.
     */
    private int onnumber=0;
    /**
     * True while the bottom switch shows "on"; it picks the branch the bottom switch click runs,
     * so it must stay in step with the icon.
     */
    private boolean switchb=true;
    /**
     * Address to GATT-connected flag. It is seeded false in onCreate and when a scanned lamp is
     * added, and set by MyReceiver. Several lookups unbox the result directly, so an address must
     * already be a key before those lookups run.
     */
    private HashMap<String, Boolean> connectedhashmap=new HashMap<String,Boolean>();
    /**
     * The message content is ignored; only onnumber decides the icon. For example, switching off
     * the single lit lamp moves onnumber from 1 to 0 and the icon shows off.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(onnumber==0){
				switchb=false;
				btswitch.setImageResource(R.drawable.switchoff);
			}else{
				btswitch.setImageResource(R.drawable.switch_mainbottom2);
				switchb=true;
			}
		}
    };
    
	private ImageView lampsGroupControl;
	private byte lamptype;
	private MyApp app;
	/**
	 * Set true when the add popup starts its own scan and false when that popup is dismissed; the
	 * periodic rescan task waits in a loop while it is true.
	 */
	boolean mscn = false;
	private boolean isswitch;
	private boolean shareFromQQLogin;
	private static String TEST_IMAGE;
	private static HashMap<Integer, String> TEST_TEXT;
	/**
	 * Position in app.lampGroups of the group picked by a long press; it is read only while
	 * isGroupEdit is true.
	 */
	private int groupEditIndex;
	/**
	 * Set by showDevicelist; it decides whether the name dialog renames and refills an existing
	 * group or appends a new one.
	 */
	private boolean isGroupEdit = false;

	/**
	 * Confirming the edit prompt reopens the device popup in edit mode, with the group's current
	 * members preselected.
	 */
	private SocoolDialog.OnButtonClickListener sureEditGroup = new SocoolDialog.OnButtonClickListener() {

		@Override
		public void OnConfirmButtonClick() {
			showDevicelist(true);
		}

		@Override
		public void OnCancelButtonClick() {
		}
	};
	/**
	 * Confirm handler of the group name dialog; it builds or rewrites a group from the devices
	 * selected in the popup.
	 */
	private OnClickListener groupNameEditOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String groupName = groupNameDialog.getEditContent();
			// An empty entry falls back to the hint; with two groups already saved, the hint is
			// the group label followed by 3.
			if (TextUtils.isEmpty(groupName))
				groupName = groupNameDialog.getEditHint();
			// A name is accepted when it is unchanged during an edit or when no group uses it yet;
			// otherwise a toast is shown and the dialog stays open.
			if (isGroupNameNoChangInEdit(groupName)
					|| !isExistInGroupName(groupName)) {
				groupNameDialog.dismiss();
				ArrayList<MyDevice> myDevices = dadapter.getSelectedDevices();
				if (isGroupEdit) {
					app.lampGroups.get(groupEditIndex).groupName = groupName;
					// Editing keeps the same group object and position and replaces only its
					// member list.
					app.lampGroups.get(groupEditIndex).devices.clear();
					for (MyDevice myDevice : myDevices)
						app.lampGroups.get(groupEditIndex).devices
								.add(myDevice);
				} else {
					LampGroup lampGroup = new LampGroup();
					lampGroup.groupName = groupName;
					for (MyDevice myDevice : myDevices)
						lampGroup.devices.add(myDevice);
					app.lampGroups.add(lampGroup);
				}
				// The groups are written to preferences before the list is redrawn, so a restart
				// shows the same groups.
				saveLampGroups();
				myAdapter.notifyDataSetChanged();
			} else
				Utils.showToast(MainActivity.this,
						R.string.lamp_group_added_Name_error);
		}

		// True only in edit mode when the name equals the edited group's current name, so a group
		// can be saved without renaming it.
		private boolean isGroupNameNoChangInEdit(String groupName) {
			return isGroupEdit
					&& groupName
							.equals(app.lampGroups.get(groupEditIndex).groupName);
		}
	};
	/**
	 * Exact, case-sensitive comparison across every group, including the one being edited; the
	 * caller lets that case through separately.
	 */
	protected boolean isExistInGroupName(String groupName) {
		for (LampGroup lampGroup : app.lampGroups) {
			if (groupName.equals(lampGroup.groupName))
				return true;
		}
		return false;
	}

	private ArrayList<String> add = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Receiver filter for the service's connect, disconnect and RSSI actions and for the two
		// mode-change actions; it is unregistered in onDestroy.
		IntentFilter intent = new IntentFilter("com.rfstar.kevin.service.ACTION_GATT_CONNECTED");
		intent.addAction("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED");
		intent.addAction("com.rfstar.kevin.service.RSSI");
		intent.addAction("modechanged");
		intent.addAction("musicmodechanged");
		ShareSDK.initSDK(this);
		receiver = new MyReceiver();
        pDialog=new ProgressDialog(this);
		registerReceiver(receiver, intent);
		// Devices without the BLE feature are told so and the activity is asked to finish.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }	
		final BluetoothManager bluetoothManager =
		            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		        mBluetoothAdapter = bluetoothManager.getAdapter();
		        if (mBluetoothAdapter != null){
		        	// Bluetooth off opens the system enable prompt; onActivityResult closes the
		        	// activity if the user cancels it.
		        	if (!mBluetoothAdapter.isEnabled()) {
			            if (!mBluetoothAdapter.isEnabled()) {
			                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			            }
			        }
			        // app must be assigned before initview and before any scan result arrives,
			        // since both read it.
			        app = (MyApp) getApplication();
			        // Each saved lamp starts as not connected, so the unboxed connectedhashmap
			        // lookups in the click handlers find a key.
			        for (MyDevice device : app.getConnectdevice()) {
						connectedhashmap.put(device.getAddress(), false);
					}
			        // The first scan starts at once and startScan stops it after 10 seconds.
			        startScan(true);
			        // One second later a Timer starts rescans, first after 10 s and then every 12
			        // s. A Timer runs its tasks one at a time on one thread, so while the add
			        // popup scan keeps mscn true the loop also holds back later rescans.
			        handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Timer time=new Timer();
							time.schedule(new TimerTask() {
								
								@Override
								public void run() {
									startScan(true);
									while(mscn){
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									}
							}, 10000, 12000);
							}
					},1000);
			        // The views are built only in the branch where an adapter exists.
			        initview();
		        }else{
		        	Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		            finish();
		        }
	}
	
	/**
	 * Writes a bundled drawable once as a JPEG into the share library's cache folder and keeps its
	 * path for sharing; on any error the path becomes null.
	 */
	protected void initImagePath() {
		try {
			String cachePath = cn.sharesdk.framework.utils.R.getCachePath(this, null);
			TEST_IMAGE = cachePath + FILE_NAME;
			File file = new File(TEST_IMAGE);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.imagic);
				FileOutputStream fos = new FileOutputStream(file);
				// Quality 100 is the highest JPEG quality Bitmap.compress accepts.
				pic.compress(CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch(Throwable t) {
			t.printStackTrace();
			TEST_IMAGE = null;
		}
	}
	
	/**
	 * Builds a map from share platform id to share text from a JSON reply; any error leaves the
	 * map empty or partly filled.
	 */
	protected void initTestText() {
		TEST_TEXT = new HashMap<Integer, String>();
		
		try {
			// The HTTP request runs on the calling thread and blocks it until the reply arrives.
			String resp = new NetworkHelper().httpGet("http://mob.com/Assets/snsplat.json", null, null);
			JSONObject json = new JSONObject(resp);
			// Entries are read only when the reply's status field is 200. An entry without
			// "snsplat" is stored under -1, and a later entry with the same id replaces an earlier
			// one.
			if(json.optInt("status") == 200) {
				JSONArray democont = json.optJSONArray("democont");
				if(democont != null && democont.length() > 0) {
					int size = democont.length();
					for(int i = 0; i < size; i++) {
						JSONObject plat = democont.optJSONObject(i);
						if(plat != null) {
							int snsplat = plat.optInt("snsplat", -1);
							String cont = plat.optString("cont");
							TEST_TEXT.put(snsplat, cont);
						}
					}
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
    /**
     * Replaces the share text per platform when the fetched map has text for it; otherwise only
     * the Twitter platform gets the short text.
     */
    class ShareContentCustomizeDemo  implements ShareContentCustomizeCallback {
		@Override
		public void onShare(Platform platform, ShareParams paramsToShare) {
			int id = ShareSDK.platformNameToId(platform.getName());

			if(TEST_TEXT != null && TEST_TEXT.containsKey(id)) {
				String text = TEST_TEXT.get(id);
				paramsToShare.setText(text);
			} else {
				if("Twitter".equals(platform.getName())) {
					String text = platform.getContext().getString(R.string.share_content_short);
					paramsToShare.setText(text);
				}
			}
		}
    }

    private static final String FILE_NAME = "pic_sofa.jpg";
	/**
	 * Builds a one-key share with the app name, text and cached image. silent is passed to
	 * setSilent, and a non-null platform limits the share to that platform. The dialog mode and
	 * customize callback are applied last, before show.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(getString(R.string.app_name));
		oks.setTitleUrl("http://www.baidu.com");
		oks.setText(getString(R.string.share_content));
		// TEST_IMAGE is null when initImagePath failed, so the share then carries no image path.
		oks.setImagePath(TEST_IMAGE);
		oks.setUrl("http://www.baidu.com");
		oks.setFilePath(TEST_IMAGE);
		oks.setComment(getString(R.string.share));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://baidu.com");

		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setDialogMode();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		oks.show(this);
	}
	/**
	 * Binds the bottom buttons to this activity's onClick, builds the main list from the app's
	 * saved devices and attaches click, swipe-delete and long-press handlers.
	 */
	private void initview() {
		dao=new DeviceDao(this);
		btadd=(ImageButton) findViewById(R.id.add_main);
		btadd.setOnClickListener(this);
		btshare=(ImageButton) findViewById(R.id.bt_share);
		btshare.setOnClickListener(this);
		btswitch=(ImageButton) findViewById(R.id.bt_switchmain_bottom);
		btswitch.setOnClickListener(this);
		btmall=(ImageButton) findViewById(R.id.bt_mall);
		btmall.setOnClickListener(this);
		lampsGroupControl = (ImageView) findViewById(R.id.main_group_lamps_control);
		lampsGroupControl.setOnClickListener(this);
		listview=(SwipeMenuListView) findViewById(R.id.mlistView1);
		myDeviceList=app.getConnectdevice();
		// Entries whose address is exactly "ss" are collected and removed after the loop, because
		// removing inside a for-each over the same list throws ConcurrentModificationException.
		ArrayList<MyDevice> relist=new ArrayList<MyDevice>();
		for (MyDevice device : myDeviceList) {
			if (device.getAddress() != null) {
				if (device.getAddress().equals("ss")) {
					relist.add(device);
				}
			}
		}
		myDeviceList.removeAll(relist);
		
		// The same popup adapter serves two jobs: scanned devices while adding a lamp, and saved
		// devices with selection marks while building a group.
		dadapter=new DeviceListAdapter(this, devicelist);
		myAdapter=new MyAdapter(this , myDeviceList);
		listview.setAdapter(myAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String address = null;
				boolean iscon;
				
				String name = null;
				if (MyApp.isGroupControl) {
					// In group mode the tapped group is tested and opened. The address opened is
					// the first member present in the app's connection set.
					iscon = isConnected(app.lampGroups, position);
					if(!iscon) return;
					
					app.selectedGroupIndex = position;
					for (int i = 0; i < app.lampGroups.get(position).devices
							.size(); i++) {
						MyDevice device = app.lampGroups.get(position).devices
								.get(i);
						if (MyApp.getInstance().isContainsDevice(
								device.getAddress())) {
							address = device.getAddress();
							name = app.lampGroups.get(position).groupName;
							break;
						}
					}
				} else {
					// In device mode the row's address must be a key in connectedhashmap, because
					// the Boolean is unboxed.
					address = myDeviceList.get(position).getAddress();
					iscon = connectedhashmap.get(address);
				}
				// Only connected lamps, or groups with a connected member, open the detail screen;
				// other taps do nothing.
				if (iscon) {
					Intent intent = new Intent(MainActivity.this,MainFrangmentActivity.class);
					intent.putExtra("address", address);
					// MyApp.mac is set before getColorArrayInLamp starts, because its background
					// thread reads it.
					MyApp.mac = address;
					Log.v("thl", "MyApp.mac is " + MyApp.mac);
					getColorArrayInLamp();
					
					if (!MyApp.isGroupControl) {
						name = myDeviceList.get(position).getName();
						// A null or default name falls back to the address, the same rule the rows
						// and the rename dialog use.
						if(name == null || name.equals(getString(R.string.bluetooth_light))){ 
							name = myDeviceList.get(position).getAddress(); 
						} 
					}
					intent.putExtra("devicename", name);
					// isonread makes onRestart ask the lamps for their current colors once the
					// detail screen is closed.
					MyApp.isonread = true;
					startActivity(intent);
				} 
			}

		});
		// Each row gets one red delete item, 150 pixels wide, shown by swiping the row.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setWidth(150);
				deleteItem.setIcon(R.drawable.del_icon_normal);
				deleteItem.setBackground(new ColorDrawable(Color.RED));
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		listview.setMenuCreator(creator);
		// In device mode the lamp is removed from the DAO, from the app's connections and from the
		// list, and it is disconnected if it was connected; in group mode the group is removed and
		// the groups are saved again.
		listview.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				if (!MyApp.isGroupControl) {
				String address = myDeviceList.get(position).getAddress();
				dao.removeDevice(address);
				// The lamp object is fetched before removeConnectrf, so it can still be used to
				// disconnect afterwards.
				RFLampDevice lampDevice = app.getLampDevice(address);
				app.removeConnectrf(address);
				boolean iscon = connectedhashmap.get(address);
				if(iscon){
				lampDevice.disconnectedDevice(address);
				}
				myDeviceList.remove(position);
				} else {
					app.lampGroups.remove(position);
					// The adapter is pointed at the app's group list again after the removal.
					myAdapter.setMyDeviceList(app.lampGroups);
					saveLampGroups();
				}
				myAdapter.notifyDataSetChanged();
				
			}

		});
		// A long press renames a lamp in device mode; in group mode it asks for confirmation
		// before the group is edited.
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (!MyApp.isGroupControl) {
					reDeviceName(position);
					} else {
						groupEditIndex = position;
						Utils.showSocoolDialog(MainActivity.this, R.string.confim, R.string.sure_to_edit, sureEditGroup, R.string.confim,R.string.cancal, SocoolDialog.ALERT_SUBJECT);
					}
			
				
				
				// Returning true consumes the long press, so the row's click handler does not run
				// as well.
				return true;
			}
		});
		btswitch.setImageResource(R.drawable.switch_mainbottom2);		
		
		// An empty device list only shows a toast; the list stays empty until a lamp is added.
		if(myDeviceList.size()==0){
		    Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
		}
	
}
	/**
	 * A group counts as connected when at least one member address is in the app's connection set;
	 * an empty group returns false.
	 */
	private boolean isConnected(List<LampGroup> myLampGroups, int position) {
		for (int i = 0; i < myLampGroups.get(position).devices
				.size(); i++) {
			MyDevice device = myLampGroups.get(position).devices
					.get(i);
			if (MyApp.getInstance().isContainsDevice(
					device.getAddress())) {
				return true;
			} 
		}
		return false;
	}

	/**
	 * On a new thread, asks lamps for their red, blue and green color arrays with 300 ms between
	 * requests. In group mode every connected lamp is asked, with a further 500 ms after each, so
	 * three lamps take about 3.3 s. Replies come back through onReceive into app.lampColors.
	 */
	public void getColorArrayInLamp() {
		new Thread() {
			
			@Override
			public void run() {
				try {
					if (!MyApp.isGroupControl) {
						RFLampDevice lampDevice = app.getLampDevice(MyApp.mac);
						if (lampDevice != null) {
							lampDevice.sendReadRedColorArray();
							Thread.sleep(300);
							lampDevice.sendReadBlueColorArray();
							Thread.sleep(300);
							lampDevice.sendReadGreenColorArray();
						}
					} else {
						for (RFLampDevice lampDevice : app
								.getConnectRf()) {
							lampDevice.sendReadRedColorArray();
							Thread.sleep(300);
							lampDevice.sendReadBlueColorArray();
							Thread.sleep(300);
							lampDevice.sendReadGreenColorArray();
							Thread.sleep(500);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Opens a rename dialog filled with the lamp's name, or its address when the name is missing
	 * or default; confirming stores the new name through the DAO and redraws the list.
	 */
	protected void reDeviceName(int postion) {
		
		renamedevice=myDeviceList.get(postion);
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		View view=LayoutInflater.from(this).inflate(R.layout.rename, null);
		final EditText et=(EditText) view.findViewById(R.id.et_rename);
		String name = renamedevice.getName();
		if(name == null || name.equals(getString(R.string.bluetooth_light))){ name = renamedevice.getAddress(); } 
		et.setText(name);
		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the field clears the filled-in name so the user types a new one.
				if(hasFocus){
					et.getText().clear();
				}
			}
		});
		dialog.setTitle(R.string.rename)
		.setView(view)
		.setNegativeButton(R.string.confim, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name=et.getText().toString();
				renamedevice.setName(name);
				dao.updateDevice(renamedevice);
				myAdapter.notifyDataSetChanged();
			}
		});
		dialog.create();
		dialog.show();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		
		// One listener serves the bottom buttons, the popup confirm text and the share popup
		// buttons, told apart by view id.
		switch (v.getId()) {
		// In device mode, adding clears earlier results and restarts scanning; mscn holds back the
		// periodic rescans until the popup is dismissed.
		case R.id.add_main:
			showDevicelist(false);
			if (!MyApp.isGroupControl) {
				dadapter.clear();
				mscn = true;
				if (mScanning)
					mBluetoothAdapter.stopLeScan(mcallback);
				mBluetoothAdapter.startLeScan(mcallback);
			}
				break;
		case R.id.bt_mall:
			showmall();
			break;
		case R.id.bt_share:
			showshare();
			break;
		// switchb false means everything is switched on; switchb true means everything is switched
		// off.
		case R.id.bt_switchmain_bottom:
			ArrayList<RFLampDevice> rfDevices=app.getConnectRf();
			MyApp.isswitch=true;
			if(!switchb){
				btswitch.setImageResource(R.drawable.switch_mainbottom2);
				if (!MyApp.isGroupControl) {
					for(int i=0;i<myDeviceList.size();i++){
						MyDevice device=myDeviceList.get(i);
						String address = device.getAddress();
						// Only rows whose address is known and connected are marked lit; rows of
						// other lamps keep their state.
						if(connectedhashmap.get(address)!=null){
					     if(connectedhashmap.get(address))
					     myDeviceList.get(i).setMainstate(STATE_CLOSE);
						}
					}
				}else {
					myAdapter.setGroupOnOrOff(false);
				}

					// Each connected lamp gets back the last color it reported through the ffb2
					// data callback, so a color must have been received for that address first.
					for (RFLampDevice device : rfDevices) {
						String address = device.deviceMac;
						final byte[] color = colorhashmap.get(address);
						String s =Tools. byte2Hex(color);
						String[] r = s.split(" ");
						StringBuilder sb = new StringBuilder();
						for(String l:r){
							sb.append(l);
						}
						// When the stored color's hex, with spaces removed, equals this exact
						// string, its four bytes are overwritten with fixed values. The array is
						// the one held in colorhashmap, so the stored entry changes too.
						if(sb.toString().equals("D0000000")){
							color[0] = (byte) 0xd0;
							color[1] = (byte) 0xff;
							color[2] = (byte) 0xff;
							color[3] = (byte) 0xff;
						}

						device.sendByteColor(color);

						try {
							// The 50 ms pause between lamps runs on the UI thread.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
				}
				// onnumber is set to the number of rows, so with three lamps it becomes 3 even if
				// one of them is not connected.
				if (!MyApp.isGroupControl) {
					onnumber = myDeviceList.size();
				}else {
					onnumber = app.lampGroups.size();
				}
				myAdapter.notifyDataSetChanged();
				switchb = true;
			}else{

				// Switching off marks every row unlit, whether or not its lamp is connected.
				if (!MyApp.isGroupControl) {
					for(int i=0;i<myDeviceList.size();i++){
						myDeviceList.get(i).setMainstate(STATE_OPEN);
					}	
				}else {
					myAdapter.setGroupOnOrOff(true);
				}
				
				myAdapter.notifyDataSetChanged();
				btswitch.setImageResource(R.drawable.switchoff);
				switchb = false;
				onnumber = 0;
				for (int i = 0; i < rfDevices.size(); i++) {
					RFLampDevice device = rfDevices.get(i);

					// The current color is requested first so a reply can refresh colorhashmap for
					// the next switch-on; the 50 ms pause spaces the commands.
					device.sendReadCurrentColor();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					// Lamps whose onOffState is set get stopChang when the last received mode is
					// 0, 1 or 2, before the color command.
					if (device.onOffState) {
						if (changmode == 0 || changmode == 1 || changmode == 2) {
							stopChang(device);
						}
						}
					// Each lamp is then sent sendLampColor(0, 0), 50 ms apart.
					device.sendLampColor(0, 0);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}		
			}
			break;
		// Entering group mode reloads groups from preferences and hands them to the adapter.
		// Leaving it keeps the groups loaded, and the adapter reads the device list again because
		// getCount checks the flag.
		case R.id.main_group_lamps_control:
			if (!MyApp.isGroupControl) {
			lampsGroupControl.setImageResource(R.drawable.lighton);
			MyApp.isGroupControl = true;
			app.lampGroups = getLampGroups();
			myAdapter.setMyDeviceList(app.lampGroups);
			Utils.showToast(this, R.string.open_mode_in_lamp_group_controling);
			} else { 
				 lampsGroupControl.setImageResource(R.drawable.main_group_lamps_control);
				 MyApp.isGroupControl = false;
				 Utils.showToast(this, R.string.open_mode_in_one_lamp_controling);
			}
			myAdapter.notifyDataSetChanged();
			break;
		// Confirm in the group popup; it checks the selected members before asking for a name.
		case R.id.popup_confirm:
			processPopupConfirm();
			break;
		// Each share button opens the share UI for one platform and then closes the share popup.
		case R.id.bt_quanzi:
			showShare(false, WechatMoments.NAME, false);
			popshare.dismiss();
			break;
		case R.id.bt_weixin:
			showShare(false, Wechat.NAME, false);
			popshare.dismiss();
			break;
		case R.id.bt_sina:
			showShare(false, SinaWeibo.NAME, false);
			popshare.dismiss();
			break;
		case R.id.bt_qqweibo:
			showShare(false, TencentWeibo.NAME, false);
			popshare.dismiss();
			break;
		case R.id.bt_qzone:
			showShare(false, QZone.NAME, false);
			popshare.dismiss();
			break;
		}
		}

	/**
	 * No selection or a member set equal to another group's shows a toast and keeps the popup
	 * open; otherwise the popup closes and the name dialog opens.
	 */
	private void processPopupConfirm() {
		
		ArrayList<MyDevice> myDevices = dadapter.getSelectedDevices();
		if (myDevices.size() == 0)
			Utils.showToast(this, R.string.lamp_group_no_choose_error);
		else if (isHaveExistInGroup(myDevices))
			Utils.showToast(this, R.string.lamp_group_added_group_error);
		else {
			popdevice.dismiss();
			showGroupNameEditDialog();
		}
	}
	/**
	 * The dialog is created once and reused. A new group gets a numbered hint (with two groups the
	 * number is 3); an edit fills in the group's current name.
	 */
	private void showGroupNameEditDialog() {
		 if (groupNameDialog == null) {
			 groupNameDialog = new SocoolDialog(this, 0, SocoolDialog.EDITABLE_SUBJECT);
			 groupNameDialog.setTitleText(getString(R.string.group_name_title));
			 groupNameDialog.setConfirmButtonText(getString(R.string.confim));
			 groupNameDialog.setSureOnClickListener(groupNameEditOnClickListener);
			 } 
		 if (!isGroupEdit)
			 groupNameDialog.setEditHint(getString(R.string.light_group)
					 + (app.lampGroups.size() + 1)); 
		 else
			 groupNameDialog.setEditContent(app.lampGroups.get(groupEditIndex).groupName);
		 groupNameDialog.show();
	}

	/**
	 * Stops a group from repeating exactly the device set of another group; a group being edited
	 * may keep its own set.
	 */
	private boolean isHaveExistInGroup(ArrayList<MyDevice> myDevices) {
		for(LampGroup group : app.lampGroups) {
			if (isEqual(myDevices, group.devices) && !(isGroupEdit && group == app.lampGroups.get(groupEditIndex)))
				return true;
		}
		return false;
	}

	/**
	 * Equal when both lists have the same length and every address of the first is among the
	 * second's addresses, so order does not matter: [A, B] matches [B, A].
	 */
	private boolean isEqual(ArrayList<MyDevice> myDevices, List<MyDevice> devices) {
		if (myDevices.size() == devices.size()) {
			Hashtable<String, Integer> devicesMap = new Hashtable<String, Integer>();
			for (MyDevice device : devices) {
				devicesMap.put(device.getAddress(), 0);
				}
			for (MyDevice device : myDevices) {
				if (!devicesMap.containsKey(device.getAddress()))
					return false;
				}
			return true;
			}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	
    /**
     * Shows the device popup at full width and half height above the share button; isGroupEdit is
     * stored first because the confirm and name dialog paths read it.
     */
    private void showDevicelist(boolean isGroupEdit) {
    	this.isGroupEdit = isGroupEdit;
    	int height=getWindowManager().getDefaultDisplay().getHeight();
    	int width=getWindowManager().getDefaultDisplay().getWidth();
    	// The popup and its view are created once; content, listeners and adapter are set again on
    	// each show.
    	if (popdevice == null) {  
            deviceview=View.inflate(getApplicationContext(), R.layout.poupdevicelist, null);
            popdevice=new PopupWindow(null, width, height / 2);
        }  
        popdevice.setOutsideTouchable(false);
        popdevice.setContentView(deviceview);// 设置要显示的view  
        popdevice.setFocusable(true);// 点击back键的时候，窗口会自动消失 
        popdevice.setBackgroundDrawable(new ColorDrawable(0x55000000));
        popdevice.setAnimationStyle(R.style.AnimationPreview);//设置显示和隐藏的动画
        int[] location=new int[2];
        btshare.getLocationOnScreen(location);
        // No gravity with screen coordinates places the popup just above and to the left of the
        // share button.
        popdevice.showAtLocation(btshare, Gravity.NO_GRAVITY, location[0]-btshare.getWidth(), location[1]-popdevice.getHeight());
		// Views are looked up again on each show; since deviceview is reused, they are the same
		// views every time.
		lvdevice =(ListView) deviceview.findViewById(R.id.lv_devicelist);
		popupConfirm = (TextView) deviceview.findViewById(R.id.popup_confirm);
		popupConfirm.setOnClickListener(this);
		if (MyApp.isGroupControl)
			popupConfirm.setVisibility(View.VISIBLE);
		else
			popupConfirm.setVisibility(View.GONE);
		// Group mode clears every selection mark, shows all saved lamps and, when editing, marks
		// the edited group's current members.
		if (MyApp.isGroupControl) {
			for (int i = 0; i < myDeviceList.size(); i++)
				myDeviceList.get(i).isSelected = false;
			dadapter.setMyDevices(myDeviceList);
			if (isGroupEdit)
				dadapter.updateMyDevices(app.lampGroups.get(groupEditIndex).devices);
		}
		lvdevice.setAdapter(dadapter);
		// The close button dismisses the popup, stops a running device-mode scan and empties the
		// adapter.
		btdevice=(ImageButton) deviceview.findViewById(R.id.bt_devicelist);
		btdevice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popdevice.dismiss();
				if (!MyApp.isGroupControl) {
				    if(mScanning){  
				    	mScanning=false;
				    	mBluetoothAdapter.stopLeScan(mcallback); 
					} 
				}	
				dadapter.clear();
			}
		});
		// Dismissal by any route also stops the scan and clears mscn, so the periodic rescans can
		// run again.
		popdevice.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (!MyApp.isGroupControl) {
					if(mScanning){
						mScanning=false;
						mBluetoothAdapter.stopLeScan(mcallback); 
					}
					mscn=false;
				}
			}
		});
        lvdevice.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In device mode a tapped scan result gets an RFLampDevice registered with the app
				// and becomes a new unlit row; the connected flag turns true only when the service
				// later reports the connection.
				if (!MyApp.isGroupControl) {
					BluetoothDevice device = dadapter.getItem(position);
					RFLampDevice lampDevice = new RFLampDevice(MainActivity.this, device);
					lampDevice.setBLEBroadcastDelegate(MainActivity.this);
					app.addLampDevice(device.getAddress(), lampDevice);
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
					popdevice.dismiss();
					if (mScanning) {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mcallback);
					}
					String address = device.getAddress();
					MyDevice mdevice = new MyDevice();
					mdevice.setAddress(address);
					mdevice.setMainstate(STATE_OPEN);
					// The address is seeded as not connected so later unboxed lookups of
					// connectedhashmap find a key.
					connectedhashmap.put(address, false);
					myDeviceList.add(mdevice);
					myAdapter.notifyDataSetChanged();
					// The device is removed from the scan list after being added to the main list,
					// so it shows in only one of them.
					dadapter.removeDevice(position);
					dadapter.notifyDataSetChanged();
				} else {
					dadapter.setDeviceSelected(position);
					dadapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Shows a popup of share buttons at half width and half height, above and left of the share
	 * button, and binds the buttons on each show.
	 */
	private void showshare() {

		int height=getWindowManager().getDefaultDisplay().getHeight();
    	int width=getWindowManager().getDefaultDisplay().getWidth();
    	if (popshare == null) {  
            view=View.inflate(getApplicationContext(), R.layout.poupshare, null);
            popshare=new PopupWindow(null, width/2, height / 2);
        }  
        popshare.setOutsideTouchable(true);
        popshare.setContentView(view);// 设置要显示的view  
        popshare.setFocusable(true);// 点击back键的时候，窗口会自动消失 
        popshare.setBackgroundDrawable(new BitmapDrawable());
        int[] location=new int[2];
        btshare.getLocationOnScreen(location);
        popshare.showAtLocation(btshare, Gravity.NO_GRAVITY, location[0]-btshare.getWidth(), location[1]-popshare.getHeight());
    	btquanzi=(Button)view.findViewById(R.id.bt_quanzi);
		btquanzi.setOnClickListener(this);
		btweixin=(Button) view.findViewById(R.id.bt_weixin);
		btweixin.setOnClickListener(this);
    	btsina=(Button)view.findViewById(R.id.bt_sina);
    	btsina.setOnClickListener(this);
    	btqqweibo=(Button)view.findViewById(R.id.bt_qqweibo);
    	btqqweibo.setOnClickListener(this);
    	btqzone=(Button) view.findViewById(R.id.bt_qzone);
    	btqzone.setOnClickListener(this);
    	
	}

	/**
	 * Shows a small popup at the store button's left edge, a fifth of the screen high; each of its
	 * two buttons opens a web page in a browser and closes the popup.
	 */
	private void showmall() {
		int height=getWindowManager().getDefaultDisplay().getHeight();
    	int width=getWindowManager().getDefaultDisplay().getWidth();
    	if (popmall == null) {  
    		mallview=View.inflate(getApplicationContext(), R.layout.poupmall, null);
    		popmall = new PopupWindow(null, width/2, height / 5);
        }  
    	popmall.setContentView(mallview);// 设置要显示的view  
    	popmall.setFocusable(true);// 点击back键的时候，窗口会自动消失 
    	popmall.setBackgroundDrawable(new BitmapDrawable());
        int[] location=new int[2];
        btmall.getLocationOnScreen(location);
        popmall.showAtLocation(btmall, Gravity.NO_GRAVITY, location[0], location[1]-popmall.getHeight());
        Button jd=(Button) mallview.findViewById(R.id.bt_jd);
        Button tb=(Button) mallview.findViewById(R.id.bt_taobao);
        jd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.jd.com/"));
				startActivity(intent);
				popmall.dismiss();
			}
		});
        tb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.taobao.com/"));
				startActivity(intent);
				popmall.dismiss();
			}
		});

	}

	/**
	 * Sends mode 3 to the lamp; the switch-off paths call it when the last received mode is 0, 1
	 * or 2.
	 */
	public void stopChang(RFLampDevice lampDevice) {
		lampDevice.sendMode(3);
	}
	  @Override  
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	        super.onActivityResult(requestCode, resultCode, data); 
	        // Cancelling the Bluetooth enable prompt closes the activity.
	        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {  
	            // User chose not to enable Bluetooth.  
	            finish();  
	        }  
	    } 
    /**
     * Address to the last bytes received from the ffb2 characteristic. The switch-on paths resend
     * these bytes and may change the arrays in place.
     */
    private HashMap<String, byte[]> colorhashmap=new HashMap<String, byte[]>();
    private HashMap<String,String> connects=new HashMap<String,String>();
    /**
     * With enable true the scan starts now and a posted task stops it 10 s later; with false it
     * stops at once. Each call posts its own stop, so an early call can end a later scan.
     */
    private void startScan(final boolean enable) {  
        if (enable) {  
        	handler.postDelayed(new Runnable() {  
                @Override  
                public void run() {  
                    mBluetoothAdapter.stopLeScan(mcallback);  
                    mScanning = false;  
                }  
            }, 10000);  
            mScanning = true;  
            mBluetoothAdapter.startLeScan(mcallback);  
        } else {  
            mScanning = false;  
            mBluetoothAdapter.stopLeScan(mcallback);  
        }

    } 
	/**
	 * Scan results are handled on the UI thread. An advertisement is accepted only when its
	 * decoded checksum is valid and its type byte matches the one lamp type handled here.
	 */
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mcallback= new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					int x = 0;
					 //get the key 8 bytes
					byte []encodeByte	= new byte[8];
					// The record must be longer than 16 bytes so that index 16 exists; a null or
					// shorter record is ignored.
					if (scanRecord == null || scanRecord.length <= 16) {
						return;
					}
					// y runs from 9 to 16, which is eight iterations, so scanRecord[9] to
					// scanRecord[16] are copied into encodeByte[0] to encodeByte[7].
					for (int y = encodeByte.length+1; y <= 16; y++) {	    		  
						if(x < encodeByte.length){
							encodeByte[x] = scanRecord[y]; 	
							x++;
						}
					}	    	        
	    	        
					byte []decodeByte = new byte[7];
					// The first encoded byte is the key for the other seven; a failed check drops
					// the advertisement.
					boolean checksum = arrayCrcDecode(7, encodeByte, decodeByte);
					if(checksum){
					// The first six decoded bytes are copied out; the seventh is the lamp type.
					byte []macByte = new byte[6];
					for(int idx = 0; idx < 6; idx++){
						macByte[idx] = decodeByte[idx];
					}
					byte lampByte = decodeByte[6];
					lamptype=lampByte;
					Log.d("lamp",lamptype+"");
					if(lampByte==(byte)0xD0){
					String address = device.getAddress();
					ArrayList<MyDevice> devicelist = app.getConnectdevice();
					ArrayList<String> daddress=new ArrayList<String>();
					for (MyDevice mydevice : devicelist) {
						daddress.add(mydevice.getAddress());
					}
					// A saved address with no lamp object yet gets one; in any other case the
					// device is added to the popup scan list.
					if(daddress.contains(address) && app.getLampDevice(address) == null){
						RFLampDevice lampDevice = new RFLampDevice(
								MainActivity.this, device, lampByte & 0xFF);
						app.addLampDevice(address, lampDevice);
						lampDevice.setBLEBroadcastDelegate(MainActivity.this);
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}else{
					     Log.i("add",device.getAddress());
					     dadapter.addDevice(device);
					     dadapter.notifyDataSetChanged();
					}
					}
					}
				}
			});
			}
		};

	/**
	 * Clears app.lampGroups and rebuilds it from the saved string, returning the same list object.
	 * For example, "Hall###@=A1###@=B2@@@#=" gives one group named Hall with members A1 and B2.
	 */
	private ArrayList<LampGroup> getLampGroups() {
		app.lampGroups.clear();
		String LAMP_GROUP = "lamp_group";
		String groupInfoes = getSharedPreferences("state", MODE_PRIVATE).getString(
				LAMP_GROUP, "");
		// An empty or missing value leaves the group list empty.
		if (!TextUtils.isEmpty(groupInfoes)) {
			
			// String.split drops trailing empty pieces, so the final group delimiter adds no empty
			// group, and a group saved with no members comes back as just its name.
			String[] groupInfo = groupInfoes.split(GROUP_SPLITE);

			for (int i = 0; i < groupInfo.length; i++) {

				String groupItems[] = groupInfo[i].split(DEVICE_SPLITE);
				LampGroup lampGroup = new LampGroup();
				for (int j = 0; j < groupItems.length; j++) {
					// The first piece is the group name; each later piece becomes a device holding
					// only an address.
					if (j == 0)
						lampGroup.groupName = groupItems[0];
					else {
						MyDevice device = new MyDevice();
						device.setAddress(groupItems[j]);
						lampGroup.devices.add(device);
					}
				}
				app.lampGroups.add(lampGroup);
			}
		}
		return app.lampGroups;
	}
    /**
     * One adapter serves both views. MyApp.isGroupControl decides whether rows come from
     * myLampGroups or from list. Each row's button triggers processOnOffControl for that row.
     */
    class MyAdapter extends BaseAdapter {
		
		/**
		 * Device rows shown while group mode is off; it is the same list object initview passes
		 * in.
		 */
		private ArrayList<MyDevice> list;
		protected boolean colorsturn;
		private LayoutInflater inflater;
		/**
		 * Group rows shown in group mode; it is null until setMyDeviceList is called, which
		 * happens when group mode is entered.
		 */
		private List<LampGroup> myLampGroups;

		/**
		 * A null list leaves the field unset.
		 */
		public MyAdapter(Context context ,ArrayList<MyDevice> list) {
			inflater = LayoutInflater.from(context);
				if (list != null) {
					this.list = list;
				}
		}
		public void setMyDeviceList(ArrayList<LampGroup> myLampGroups) {
		   this.myLampGroups = myLampGroups;
		}
		/**
		 * Sets the isClosed flag of every group to the argument; the bottom switch passes false
		 * when switching everything on and true when switching everything off.
		 */
		public void setGroupOnOrOff(boolean isClosed) {
			for (int i = 0; i < myLampGroups.size(); i++)
				myLampGroups.get(i).isClosed = isClosed;
		}
		@Override
		public int getCount() {
			// The row count follows the flag, so myLampGroups must be set before group mode is
			// shown.
			return MyApp.isGroupControl ? myLampGroups.size() : list.size();
		}

		@Override
		public MyDevice getItem(int position) {
			// Items come from the device list even in group mode.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row builds a holder that attaches itself as the view's tag, so both new and
			// recycled rows read the holder from the tag.
			if (convertView == null) {
				convertView =  inflater.inflate(R.layout.item, null);
				holder = new ViewHolder(convertView);
			}
			holder = (ViewHolder) convertView.getTag();
			
			if (MyApp.isGroupControl) {
				holder.tv.setText(myLampGroups.get(position).groupName);
				// A group row shows as lit only when a member is connected and the group is not
				// closed.
				boolean isCon = isConnected(position);
				if (isCon) {
				if (!myLampGroups.get(position).isClosed) {
					holder.bt.setImageResource(R.drawable.bt_mainon);
					holder.iv.setImageResource(R.drawable.groupon);
				} else {
					holder.bt.setImageResource(R.drawable.bt_mainoff);
					holder.iv.setImageResource(R.drawable.groupoff);
				}
				} else {
					holder.bt.setImageResource(R.drawable.bt_mainoff);
					holder.iv.setImageResource(R.drawable.groupoff);
				}
				// The tag holds the row position, and processOnOffControl compares it with the
				// position the listener captured.
				holder.bt.setTag(Integer.valueOf(position));
				holder.bt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						processOnOffControl(position, v);
					}
				});
			} else {
				if(list.get(position).getName()==null||list.get(position).getName().equals(getString(R.string.bluetooth_light))){
					 holder.tv.setText(list.get(position).getAddress()); 
				}else{
					 holder.tv.setText(list.get(position).getName());
				}
				if (MyApp.isGroupControl) {
					holder.iv.setImageResource(R.drawable.groupoff);
				} else
				holder.iv.setImageResource(R.drawable.lightoff);
				
				holder.bt.setTag(Integer.valueOf(position));
				holder.bt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						processOnOffControl(position, v);
						
					}

				});
			
				// "close" marks a lamp that is lit
				if(list.get(position).getMainstate()!=null&&!list.get(position).getMainstate().equals(STATE_CLOSE)){
				    holder.bt.setImageResource(R.drawable.bt_mainoff);
					if (MyApp.isGroupControl) {
						holder.iv.setImageResource(R.drawable.groupoff);
					} else
				    holder.iv.setImageResource(R.drawable.lightoff);
				}else{
				    holder.bt.setImageResource(R.drawable.bt_mainon);
					if (MyApp.isGroupControl) {
						holder.iv.setImageResource(R.drawable.groupon);
					} else
				    holder.iv.setImageResource(R.drawable.lighton);
				}
			}
			return convertView;
		}

		/**
		 * Toggles the row. In group mode every connected member gets its stored color or is
		 * switched dark, then the group's isClosed flips and the bottom switch is updated. In
		 * device mode only a connected lamp with a lamp object is toggled, and onnumber and the
		 * switch icon are updated.
		 */
		private void processOnOffControl(int position, View v) {
			String string = v.getTag().toString();
			int index = Integer.parseInt(string);
			// Acts only when the button's tag matches this row's position.
			if (index == position) {
				if (MyApp.isGroupControl) {
					for (int i = 0; i < app.lampGroups.get(position).devices
							.size(); i++) {
						// Each member address is matched against every connected lamp, so members
						// without a connected lamp are skipped.
						for (RFLampDevice lampDevice : app.lampConnecteArray) {
							if (lampDevice.device.getAddress().equals(
									app.lampGroups.get(position).devices.get(i)
											.getAddress())) {
								MyApp.isswitch = true;
								if (app.lampGroups.get(position).isClosed) {
									final byte[] color = colorhashmap
											.get(lampDevice.device.getAddress());
									String s = Tools.byte2Hex(color);
									String[] r = s.split(" ");
									StringBuilder sb = new StringBuilder();
									for (String l : r) {
										sb.append(l);
									}
									if (sb.toString().equals("D0000000")) {
										color[0] = (byte) 0xd0;
										color[1] = (byte) 0xff;
										color[2] = (byte) 0xff;
										color[3] = (byte) 0xff;
									}
									app.setColor(color);
									lampDevice.sendByteColor(color); 
								} else {
									lampDevice.sendReadCurrentColor();
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (changmode == 0 || changmode == 1
											|| changmode == 2) {
										stopChang(lampDevice);
									}
									lampDevice.sendLampColor(0, 0);
								}
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// The flag flips even when no member is connected, so the row icon and the
					// bottom switch follow the new value.
					app.lampGroups.get(position).isClosed = !app.lampGroups.get(position).isClosed;
					notifyDataSetChanged();
					
					checkSwitchState();
					return;
				}
				// The row's main state is compared with equals, so it must be non-null here.
				String state = list.get(position).getMainstate();
				String address = list.get(position).getAddress();
				MyApp.mac = address;
				RFLampDevice rfdevice = app.getLampDevice(address);

				if (rfdevice != null) {
					// The address must be a key in connectedhashmap, because the Boolean is
					// unboxed.
					boolean isconn = connectedhashmap.get(address);
					if (isconn) {
						// Any state other than "close" means the lamp is unlit, so this branch
						// switches it on with its stored color.
						if (!state.equals(STATE_CLOSE)) {
							MyApp.isswitch = true;
							list.get(position).setMainstate(STATE_CLOSE);
							final byte[] color = colorhashmap.get(list.get(
									position).getAddress());
							String s = Tools.byte2Hex(color);
							String[] r = s.split(" ");
							StringBuilder sb = new StringBuilder();
							for (String l : r) {
								sb.append(l);
							}
							if (sb.toString().equals("D0000000")) {
								color[0] = (byte) 0xd0;
								color[1] = (byte) 0xff;
								color[2] = (byte) 0xff;
								color[3] = (byte) 0xff;
							}
							app.setColor(color);
							rfdevice.sendByteColor(color);
							colorsturn = true;
							// onnumber counts up, for example from 0 to 1, so the handler's next
							// message shows the switch as on.
							onnumber++;
							
							// The handler ignores the message object and reads only onnumber.
							Message msg = new Message();
							msg.obj = list.get(position).getMainstate();
							handler.sendMessage(msg);
							notifyDataSetChanged();
						} else {
							MyApp.isswitch = true;
							list.get(position).setMainstate(STATE_OPEN);
							Message msg = new Message();
							msg.obj = list.get(position).getMainstate();
							handler.sendMessage(msg);

							// Switching off requests the current color first so colorhashmap holds
							// it for the next switch-on.
							rfdevice.sendReadCurrentColor();

							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (changmode == 0 || changmode == 1
									|| changmode == 2) {
								stopChang(rfdevice);
							}
							rfdevice.sendLampColor(0, 0);
							colorsturn = false;
							// Counting down from 1 to 0 makes the handler show the switch as off;
							// the message was sent before this decrement.
							onnumber--;
							notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * The bottom switch shows on when any group is open and off when every group is closed,
		 * including when there are no groups.
		 */
		private void checkSwitchState() {
			boolean isAllClosed = true;
			for (int i = 0; i < app.lampGroups.size(); i++) {
				if (!app.lampGroups.get(i).isClosed) {
					isAllClosed = false;
					btswitch.setImageResource(R.drawable.switch_mainbottom2);
					switchb = true;
					break;
				}
			}
			if (isAllClosed) {
				btswitch.setImageResource(R.drawable.switchoff);
				switchb = false;
			}
		}
		/**
		 * Same rule as the activity's isConnected, applied to the adapter's group list.
		 */
		private boolean isConnected(int position) {
			for (int i = 0; i < myLampGroups.get(position).devices
					.size(); i++) {
				MyDevice device = myLampGroups.get(position).devices
						.get(i);
				if (MyApp.getInstance().isContainsDevice(
						device.getAddress())) {
					return true;
				} 
			}
			return false;
		}
		
		/**
		 * Holds a row's views; the constructor stores the holder as the row's tag.
		 */
		class ViewHolder {
			private TextView tv;
			private ImageButton bt; 
			private ImageView iv;
			public ViewHolder(View view) {
				tv = (TextView) view.findViewById(R.id.tv_listitem);
			    bt = (ImageButton) view.findViewById(R.id.bt_listitem);
			    iv = (ImageView) view.findViewById(R.id.iv_item);
			    // A focusable button inside a list row keeps the row from receiving item clicks,
			    // so the button is made non-focusable.
			    bt.setFocusable(false);
			    view.setTag(this);
			}
		}

	}
    /**
     * Handles the connection, RSSI and mode-change broadcasts registered in onCreate and updates
     * the rows and shared flags.
     */
    class MyReceiver extends BroadcastReceiver{
    	private Boolean iscon;
		@SuppressWarnings({ "unchecked", "deprecation" })
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(action.equals("com.rfstar.kevin.service.ACTION_GATT_CONNECTED")){
	        // The address comes from the "seraddress" extra.
	        String address=intent.getStringExtra("seraddress");
	        // The saved addresses are collected before this event changes any state, so a newly
	        // connected unknown lamp can be detected below.
	        ArrayList<MyDevice> devicelist = app.getConnectdevice();
			ArrayList<String> daddress=new ArrayList<String>();
			for (MyDevice mydevice : devicelist) {
				daddress.add(mydevice.getAddress());
			}
	        if(connects.get(address)!=null){
			if(!connects.get(address).equals(address)){
			 
			connects.put(address, address);
			}else{
				
				connects.put(address, address);
				
			}
			}
	        String name = null;
	        for (MyDevice device : myDeviceList) {
				if (device.getAddress() != null) {
					if (device.getAddress().equals(address)) {
					name = device.getName();	
					}
				}
			}
	        if (name != null) {
				if (name.equals(getString(R.string.bluetooth_light))) {
					
				}
			}
	        	// The address is marked connected even when no row has it.
	        	connectedhashmap.put(address, true);
	        	for(int i=0;i<myDeviceList.size();i++){
	    			if(myDeviceList.get(i).getAddress()!=null){
	    				if(myDeviceList.get(i).getAddress().equals(address)){
	    				myDeviceList.get(i).setMainstate(STATE_CLOSE);
	    				// Each matching row is marked lit and counted in onnumber.
	    				onnumber++;
				}
					}
	    		}
	        	myAdapter.notifyDataSetChanged();
	    // A connected address not among the app's saved devices is passed to the DAO as a new
	    // device.
	    if(!daddress.contains(address)){
	        	MyDevice devices=new MyDevice();
	        	devices.setAddress(address);
	        	dao.addDevice(devices);
	    }
	    
	    
	     }else if(action.equals("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED")){
	        	   // Disconnect handling runs only when the app still holds a lamp object for the
	        	   // address.
	        	   String address=intent.getStringExtra("seraddress");
	        	   RFLampDevice mDevice = app.getLampDevice(address);
	        	   if(mDevice != null){
	        		   mDevice.disconnectedDevice(address);
	        		   app.removeConnectrf(address);
	        		   connectedhashmap.put(address, false);
	        		   iscon=connectedhashmap.get(address);
	        		   for(int i=0;i<myDeviceList.size();i++){
		        			if(myDeviceList.get(i).getAddress().equals(address)){
		        				// Rows that were lit are counted out of onnumber before their
		        				// state is replaced.
		        				if (STATE_CLOSE.equals(myDeviceList.get(i).getMainstate()))
		        					onnumber--;
		        				myDeviceList.get(i).setMainstate(getString(R.string.on));
		        			}
	        		     }
	        		   myAdapter.notifyDataSetChanged();
	        	   }
	        	   
	         }else if(action.equals("com.rfstar.kevin.service.RSSI")){
	           // The RSSI extra defaults to 0 when absent and is only logged.
	           int rssi=intent.getIntExtra("rssi", 0);
	           Log.i("rssi", ""+rssi);
	        
	         }else if(action.equals("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE")){
	        	 intent.getStringExtra(RFSTAR_CHARACTERISTIC_ID);
	       }else if (action.equals("modechanged")) {
	    	   // A missing extra gives -1, which matches none of the modes 0 to 2 that trigger
	    	   // stopChang.
	    	   changmode = intent.getIntExtra("changmode", -1);
	       }else if (action.equals("musicmodechanged")) {
	    	   changmode = intent.getIntExtra("changmode", -1);
			
		}
		}
    	
    }
	/**
	 * Delegate callback from RFLampDevice; data replies are sorted by a substring of the
	 * characteristic uuid and keyed by the sending lamp's address.
	 */
	@Override
	public void onReceive(Context context, Intent intent, String macData, String uuid) {
	String action=intent.getAction();
	if("com.rfstar.kevin.service.ACTION_GATT_CONNECTED".equals(action)){
		ArrayList<MyDevice> devicelist = app.getConnectdevice();
		ArrayList<String> daddress=new ArrayList<String>();
		for (MyDevice mydevice : devicelist) {
			daddress.add(mydevice.getAddress());
		}
	}else if("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED".equals(action)){
		
	}else if("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE".equals(action)){
	
		// The uuid match is a case-sensitive substring test.
		if (uuid != null) {
		if (uuid.contains("ffb2")) {

			// ffb2 carries the lamp's current color, which the switch-on paths resend later.
			byte[] b = intent.getByteArrayExtra(EXTRA_DATA);
			colorhashmap.put(macData, b);
		}else if(uuid.contains("ffb9")){
			// The first red, green or blue reply for an address creates its Light; later replies
			// replace only their own channel.
			if(!app.lampColors.containsKey(macData)){
				Light light=new Light();
				light.redBytes = intent.getByteArrayExtra(EXTRA_DATA);
				app.lampColors.put(macData, light);
			}else{
				app.lampColors.get(macData).redBytes = intent.getByteArrayExtra(EXTRA_DATA);
			}
			Log.v("thl","redBytes");
		}else if(uuid.contains("ffba")){
			Log.v("thl","macData is " + macData);
			if(!app.lampColors.containsKey(macData)){
				Light light=new Light();
				light.greenBytes = intent.getByteArrayExtra(EXTRA_DATA);
				app.lampColors.put(macData, light);
			}else{
				app.lampColors.get(macData).greenBytes = intent.getByteArrayExtra(EXTRA_DATA);
			}
			Log.v("thl","greenBytes");
		}else if(uuid.contains("ffbb")){
			if(!app.lampColors.containsKey(macData)){
				Light light=new Light();
				light.blueBytes = intent.getByteArrayExtra(EXTRA_DATA);
				app.lampColors.put(macData, light);
			}else{
				app.lampColors.get(macData).blueBytes = intent.getByteArrayExtra(EXTRA_DATA);
			}
			Log.v("thl","blueBytes");
		}
		}
	}
	
	}
	
	
	/**
	 * Each decoded byte is the first encoded byte XOR the next encoded byte, so with encode[0]
	 * 0x5A and encode[1] 0x1F, decode[0] is 0x45. The result is valid when the checksum of the
	 * decoded bytes equals encode[0]. arrayEncode must hold arrayLengh + 1 bytes and arrayDecode
	 * at least arrayLengh.
	 */
	private boolean arrayCrcDecode(int arrayLengh, byte []arrayEncode, byte []arrayDecode)
	{
		boolean checkout = false;

		//decode password
		for(int idx = 0; idx < arrayLengh; idx++){
			arrayDecode[idx] = (byte)(arrayEncode[0]^arrayEncode[idx+1]);
		}

		//The verification number
		byte crcChecksum = CRC_Checksum(arrayLengh, arrayDecode);

		//verify
		if(crcChecksum == arrayEncode[0]){
			checkout = true;
		}
		return checkout;
	}

	/**
	 * For each byte and each of its eight bits from lowest to highest, a set bit j XORs table
	 * entry j into the result; a byte with bits 0 and 2 set adds entries 0 and 2.
	 */
	private byte CRC_Checksum(int arrayLengh, byte []array)	{

		// checksum key
		final	byte  []crcPassword      = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		byte CRC_Temp	    = 0;
		byte CRC_Checkout   = 0;
		int i, j;

		for(i = 0; i < arrayLengh; i++)
		{
			CRC_Temp = array[i];	
			for(j = 0; j < 8; j++)
			{
				if((CRC_Temp &0x01) == 0x01){
					CRC_Checkout ^= crcPassword[j];
				}
				// The shift is arithmetic, but after k shifts bit 0 still holds original bit k for
				// k below 8, so each of the eight bits is tested once.
				CRC_Temp >>= 1;	
			}
		}
		return CRC_Checkout;	
	}
	/**
	 * After the detail screen was opened from the list, coming back asks every connected lamp for
	 * its current color to refresh colorhashmap; the flag is then cleared so this happens once per
	 * visit.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();
    	if(MyApp.isonread){
        	for (RFLampDevice lampDevice : app.getConnectRf()) {
    			lampDevice.sendReadCurrentColor();
    		}
    	MyApp.isonread = false;
    	}
    }
    /**
     * All connected lamps are disconnected and scanning is stopped, where onCreate found an adapter.
     * The process is then ended outright, which also stops the rescan Timer thread.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (app != null)
		for (RFLampDevice lampDevice : app.getConnectRf()) {
			lampDevice.disconnectedDevice();
		}
    	unregisterReceiver(receiver);
    	if (mBluetoothAdapter != null)
    		mBluetoothAdapter.stopLeScan(mcallback);
		System.exit(0);
    }
	  
	  /**
	   * A first Back press shows a toast; a second within 2000 ms finishes the activity. For
	   * example, presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms show the toast
	   * again.
	   */
	  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(System.currentTimeMillis() - mtime > 2000){
				Toast.makeText(this, getResources().getString(R.string.back_toast), 1000).show();
				mtime = System.currentTimeMillis();
				
			}
			else{
				finish();
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			// The Menu key is consumed, so nothing else handles it.
			return true;
		}
		// Other keys return false without calling the superclass.
		return false;
	}
	/**
	 * Handler.Callback method; returning false reports the message as not handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	/**
	 * Writes every group as its name, a device delimiter, its addresses joined by that delimiter,
	 * and a group delimiter; a group Hall with A1 and B2 gives "Hall###@=A1###@=B2@@@#=". commit
	 * writes synchronously, replacing the previously saved value.
	 */
	private void saveLampGroups( ) {
		SharedPreferences sharedPreferences = getSharedPreferences("state", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String value = "";
        for (int i = 0; i < app.lampGroups.size(); i++) {
        	value += app.lampGroups.get(i).groupName + DEVICE_SPLITE;
        	for (int j = 0; j < app.lampGroups.get(i).devices.size(); j++) {
        		 if (j != app.lampGroups.get(i).devices.size() - 1)
        		        value += app.lampGroups.get(i).devices.get(j).getAddress() + DEVICE_SPLITE;
        		      else
        		        value += app.lampGroups.get(i).devices.get(j).getAddress();
        	}
        	value += GROUP_SPLITE;
        }
        String LAMP_GROUP = "lamp_group";
        editor.putString(LAMP_GROUP, value);
        editor.commit();
	}
}
