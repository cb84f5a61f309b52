/*
 * Shows the saved BLE lamps in a swipe list, finds new ones by scanning, and switches lamps on and
 * off one at a time or all together. onCreate registers MyReceiver for connect, disconnect and
 * mode broadcasts, starts a 10-second LE scan and a Timer that keeps rescanning. The scan callback
 * checks advertising bytes with arrayCrcDecode, then either builds an RFLampDevice for a saved
 * address or offers the device in a popup list. Connection state is kept per address in
 * connectedhashmap, colours read back from lamps are kept in colorhashmap, and onnumber counts
 * rows shown as lit so the handler can set the master switch image.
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
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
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
import com.ralsatia.light.R;
import com.welrevia.light.adapter.DeviceListAdapter;
import com.welrevia.light.ble.Bledevice;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.Light;
import com.welrevia.light.entity.MyDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the click listener, the class is a lamp broadcast delegate: each RFLampDevice it creates
 * reports characteristic data back through the four-argument onReceive below.
 */
public class GroupActivity extends Activity implements View.OnClickListener,
		Bledevice.RFStarBLEBroadcastReceiver, Handler.Callback {
	private ImageButton btadd, btswitch, btshare, btmall, btdevice;
	private ImageView lampsGroupControl;
	private MyAdapter adapter;
	private DeviceDao dao;
	private DeviceListAdapter dadapter;
	private SwipeMenuListView listview;
	private MyApp app;
	private Button btqqweibo, btsina, btweixin, btquanzi, btqzone;
	private ArrayList<MyDevice> list;
	private ListView lvdevice;
	/**
	 * Type byte taken from the last advertising record that passed the checksum in mcallback.
	 */
	private byte lamptype;
	private MyReceiver receiver;
	private boolean isswitch;
	private ArrayList<BluetoothDevice> devicelist;
	private PopupWindow popshare,popdevice, popmall;
	private View view,deviceview,mallview;
	private ProgressDialog pDialog;
	protected WebView jdweb;
	/**
	 * Time of the last back press that showed the exit toast; onKeyDown finishes only if the next
	 * back press comes within 2000 ms of it.
	 */
	private long mtime;
	/**
	 * Held in a field so the rename dialog's confirm handler, which runs later, writes to the same
	 * MyDevice that was long-pressed.
	 */
	private MyDevice renamedevice;
	/**
	 * Last mode reported by a mode broadcast; it stays 0, the int default, until the first
	 * broadcast arrives, and becomes -1 if a broadcast has no changmode extra.
	 */
	private int changmode;
	public ArrayList<String> conble;
	private TimerTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group);
		IntentFilter filter = new IntentFilter(
				"com.rfstar.kevin.service.ACTION_GATT_CONNECTED");
		filter.addAction("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.rfstar.kevin.service.RSSI");
		filter.addAction("modechanged");
		filter.addAction("musicmodechanged");
		ShareSDK.initSDK(this);
		receiver = new MyReceiver();
		pDialog = new ProgressDialog(this);
		// The receiver is registered before either BLE check can finish the activity, so
		// onDestroy, which always unregisters it, has a registration to remove.
		registerReceiver(receiver, filter);
		// finish only schedules the close; execution goes on to the adapter check below.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The user is asked to turn Bluetooth on; onActivityResult finishes the activity if that
		// request is cancelled.
		if (!mBluetoothAdapter.isEnabled()) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		app = (MyApp) getApplication();
		// Each saved address starts as not connected; MyReceiver sets the entry to true when a
		// connect broadcast names that address, and item clicks and toggles read it.
		for (MyDevice device : app.getConnectdevice()) {
			connectedhashmap.put(device.getAddress(), false);
		}

		// One scan runs at once. One second later a Timer starts that calls startScan after 10 s
		// and again every 12 s. The timer task then waits while mscn is true, which holds the
		// timer thread and delays its next run until the device popup is dismissed.
		startScan(true);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				 Timer time = new Timer();
				 time.schedule(new TimerTask() {

				 @Override
				 public void run() {
					 startScan(true);
					 while(mscn==true){
						 try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					 }
					 
					 }
				 }, 10000, 12000);
				
			}
		}, 1000);
		initview();
	}
	/**
	 * Builds a ShareSDK one-key share with the app name, share text and image path, shown as a
	 * dialog. A non-null platform sets the target; ShareContentCustomizeDemo may replace the text
	 * per platform just before sending. Called by the share popup buttons with silent false.
	 */
	private void showShare(boolean silent, String platform,
			boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(getString(R.string.app_name));
		oks.setTitleUrl("http://www.baidu.com");
		// text是分享文本
		oks.setText(getString(R.string.share_content));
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

		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());

		oks.show(GroupActivity.this);

	}

	/**
	 * Runs at the end of onCreate, after app is set, because the row list comes from
	 * app.getConnectdevice().
	 */
	private void initview() {
		dao = new DeviceDao(this);
		btadd = (ImageButton) findViewById(R.id.add_main);
		btadd.setOnClickListener(this);
		btshare = (ImageButton) findViewById(R.id.bt_share);
		btshare.setOnClickListener(this);
		btswitch = (ImageButton) findViewById(R.id.bt_switchmain_bottom);
		btswitch.setOnClickListener(this);
		btmall = (ImageButton) findViewById(R.id.bt_mall);
		btmall.setOnClickListener(this);
		lampsGroupControl = (ImageView) findViewById(R.id.group_back);
		lampsGroupControl.setOnClickListener(this);
		
		listview = (SwipeMenuListView) findViewById(R.id.mlistView1);

		list = app.getConnectdevice();

		// Entries whose address is exactly "ss" are collected first and removed afterwards, since
		// removing inside the for-each loop would break the iteration.
		ArrayList<MyDevice> relist = new ArrayList<MyDevice>();
		for (MyDevice device : list) {
			if (device.getAddress() != null
					&& device.getAddress().equals("ss")) {
				relist.add(device);
			}
		}

		list.removeAll(relist);

		// dadapter feeds the popup of scanned devices; mcallback adds found devices to it and the
		// popup's item clicks remove them.
		dadapter = new DeviceListAdapter(this, devicelist);
		adapter = new MyAdapter(this, list);
		listview.setAdapter(adapter);
		
		// A row opens the control screen only when its lamp is connected. Before opening, colour
		// reads are sent to every connected lamp, MyApp.mac is set to the row address, and
		// MyApp.isonread is set so onRestart asks for current colours on return. The title is the
		// device name, or the address when the name is null or the default lamp name.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					String adress = list.get(position).getAddress();
					boolean iscon = connectedhashmap.get(adress);
					if (iscon) {

						getColorArrayInLamp();
						Intent intent = new Intent(GroupActivity.this,
								MainFrangmentActivity.class);
						intent.putExtra("address", adress);
						MyApp.mac = adress;

						String nametitle = list.get(position).getName();
						if (nametitle == null
								|| nametitle.equals(getString(R.string.bluetooth_light))) {
							nametitle = list.get(position).getAddress();
						}
						intent.putExtra("devicename", nametitle);
						MyApp.isonread = true;
						startActivity(intent);
					}
				}

			
		});

		// Each row gets one red delete item 150 px wide in its swipe menu.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item width
				openItem.setWidth(150);
				// set a icon
				openItem.setIcon(R.drawable.del_icon_normal);
				openItem.setBackground(new ColorDrawable(Color.RED));
				// add to menu
				menu.addMenuItem(openItem);

			}
		};
		// set creator
		listview.setMenuCreator(creator);

		// listener item click event
		listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The lamp object is fetched before removeConnectrf drops it from the app, so it
				// can still be disconnected below when the address is marked connected.
				String adress = list.get(position).getAddress();
				dao.removeDevice(adress);
				RFLampDevice lampDevice = app.getLampDevice(adress);
				app.removeConnectrf(adress);

				boolean iscon = connectedhashmap.get(adress);
				if (iscon) {
					lampDevice.disconnectedDevice(adress);
				}
				list.remove(position);
				adapter.notifyDataSetChanged();
			}
		});
		// A long press opens the rename dialog; returning false leaves the event unconsumed.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				reDeviceName(position);
				return false;
			}
		});
		// The master switch starts with the all-on image, matching switchb's initial true.
		btswitch.setImageResource(R.drawable.switch_mainbottom2);
		if(list.size()==0){
			Toast.makeText(this,
					 R.string.no_device,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On a background thread, each connected lamp is asked for its red, blue and green arrays with
	 * a 300 ms pause after each request, so one lamp takes about 900 ms and three lamps about 2.7
	 * s. Answers come back through the delegate onReceive, which stores them in app.lampColors.
	 */
	public void getColorArrayInLamp() {
		new Thread() {
			public void run() {
				for (RFLampDevice lampDevice : app.getConnectRf()) {

					try {
						lampDevice.sendReadRedColorArray();
						Thread.sleep(300);
						lampDevice.sendReadBlueColorArray();
						Thread.sleep(300);
						lampDevice.sendReadGreenColorArray();
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

	}

	protected void reDeviceName(final int postion) {

		// The name field is prefilled with the device name, or with the address when the name is
		// null or the default lamp name, and is cleared when it gets focus. Confirm stores
		// whatever text is there, empty included, on the device and in the dao.
		renamedevice = list.get(postion);
		AlertDialog.Builder dialog = new AlertDialog.Builder(GroupActivity.this);
		View view = LayoutInflater.from(GroupActivity.this).inflate(
				R.layout.rename, null);
		final EditText et = (EditText) view.findViewById(R.id.et_rename);
		String name = renamedevice.getName();
		if (name == null || name.equals(getString(R.string.bluetooth_light))) {
			name = renamedevice.getAddress();
		}
		et.setText(name);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					et.getText().clear();
				}
			}
		});
		dialog.setTitle(R.string.rename).setView(view)
				.setNegativeButton(R.string.confim, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString();
						renamedevice.setName(name);
						dao.updateDevice(renamedevice);
						adapter.notifyDataSetChanged();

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
		switch (v.getId()) {
		case R.id.group_back:
			finish();
			break;
		// Opens the scan popup with an empty list, sets mscn so the timer task waits, and restarts
		// the LE scan with the same callback; results keep arriving until the popup closes.
		case R.id.add_main:
			showDevicelist();
			dadapter.clear();
			mscn=true;
			if (mScanning) {
				mBluetoothAdapter.stopLeScan(mcallback);
			}
			mBluetoothAdapter.startLeScan(mcallback);// 搜索蓝牙

			break;
		case R.id.bt_mall:
			showmall();
			break;
		case R.id.bt_share:
			showshare();
			break;
		// switchb false turns everything on: connected rows are marked with the close label, which
		// marks a lit row, and each connected lamp gets its cached colour. switchb true turns
		// everything off: every row gets the on label, lamps in change mode 0, 1 or 2 first get
		// stopChang, and each lamp is sent colour 0, 0.
		case R.id.bt_switchmain_bottom:
			ArrayList<RFLampDevice> rfDevices = app.getConnectRf();
			MyApp.isswitch = true;
			if (!switchb) {
				btswitch.setImageResource(R.drawable.switch_mainbottom2);
				for (int i = 0; i < list.size(); i++) {
					MyDevice device = list.get(i);
					String adress = device.getAddress();
					if (connectedhashmap.get(adress) != null
							&& connectedhashmap.get(adress)) {
						list.get(i).setMainstate(getString(R.string.close));
					}

				}

				for (RFLampDevice device : rfDevices) {
					String adress = device.deviceMac;
					// The cached bytes were stored by the delegate onReceive from ffb2 data;
					// Tools.byte2Hex gives space-separated hex, which the loop joins.
					byte[] color = colorhashmap.get(adress);

					String[] r = Tools.byte2Hex(color).split(" ");
					StringBuilder sb = new StringBuilder();

					for (String l : r) {
						sb.append(l);
					}
					// The hex string of the four stored bytes is joined without spaces and
					// compared. D0 00 00 00 is replaced by D0 FF FF FF before
					// sending. The change is made in place, so the cached array is changed
					// as well.
					if (sb.toString().equals("D0000000")) {
						color[0] = (byte) 0xd0;
						color[1] = (byte) 0xff;
						color[2] = (byte) 0xff;
						color[3] = (byte) 0xff;
					}
					device.sendByteColor(color);
				}

				// The count becomes the number of rows, connected or not; for 3 rows it is 3 until
				// toggles or disconnects change it.
				onnumber = list.size();
				adapter.notifyDataSetChanged();
				switchb = true;
			} else {
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setMainstate(getString(R.string.on));
				}
				adapter.notifyDataSetChanged();
				btswitch.setImageResource(R.drawable.switchoff);
				switchb = false;
				onnumber = 0;
				// The 20 ms sleep runs on the UI thread once per lamp, so 5 lamps hold it for
				// about 100 ms.
				for (int i = 0; i < rfDevices.size(); i++) {
					RFLampDevice device = rfDevices.get(i);
					if (device.onOffState) {
						if (changmode == 0) {
							stopChang(device);
						}
						if (changmode == 1) {
							stopChang(device);
						}
						if (changmode == 2) {
							stopChang(device);
						}
					}
					try {
						Thread.sleep(20);
						device.sendLampColor(0, 0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
			break;

		// Each share button passes its ShareSDK platform name to showShare and then closes the
		// share popup.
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

		default:
			break;
		}
	}
	/**
	 * The device popup is full width and half the screen high. It is built once and reused, and
	 * its listeners are bound again on every call. It is placed from the share button's screen
	 * position, moved up by its own height.
	 */
	private void showDevicelist() {
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int width = getWindowManager().getDefaultDisplay().getWidth();
		if (popdevice == null) {
			deviceview = View.inflate(getApplicationContext(),
					R.layout.poupdevicelist, null);
			popdevice = new PopupWindow(null, width,
					height / 2);
		}
		popdevice.setOutsideTouchable(false);
		popdevice.setContentView(deviceview);
		popdevice.setFocusable(true);
		popdevice.setBackgroundDrawable(new ColorDrawable(0x55000000));
		popdevice.setAnimationStyle(R.style.AnimationPreview);

		int[] location = new int[2];
		btshare.getLocationOnScreen(location);
		popdevice.showAtLocation(btshare, Gravity.NO_GRAVITY,
				location[0] - btshare.getWidth(), location[1]
						- popdevice.getHeight());
		lvdevice = (ListView) deviceview.findViewById(R.id.lv_devicelist);
		lvdevice.setAdapter(dadapter);
		btdevice = (ImageButton) deviceview.findViewById(R.id.bt_devicelist);
		// The close button ends the scan only if mScanning is set, and empties the scanned list.
		btdevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popdevice.dismiss();
				if (mScanning) {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mcallback);
				}
				dadapter.clear();
			}
		});
		// Dismissal clears mscn, which lets the timer task leave its wait loop and go on scanning.
		popdevice.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(mScanning){
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mcallback);
				}
				mscn=false;
			}
		});

		lvdevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The picked device gets an RFLampDevice that reports to this activity. It is
				// stored in the app under its address, then the popup closes and the scan stops. A
				// new row is added with the on label, shown as off, and marked not connected until
				// MyReceiver gets its connect broadcast. The 50 ms sleep blocks the UI thread.
				BluetoothDevice device = dadapter.getItem(position);

				RFLampDevice lampDevice = new RFLampDevice(GroupActivity.this,
						device);
				lampDevice.setBLEBroadcastDelegate(GroupActivity.this);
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

				String adress = device.getAddress();
				MyDevice mdevice = new MyDevice();
				mdevice.setAddress(adress);
				mdevice.setMainstate(getString(R.string.on));
				connectedhashmap.put(adress, false);
				list.add(mdevice);
				adapter.notifyDataSetChanged();
				dadapter.removeDevice(position);
				dadapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * The share popup is half width and half height. It is built once and placed above the share
	 * button. With a background set, touches outside dismiss it. Its five buttons are routed to
	 * this activity's onClick.
	 */
	private void showshare() {
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int width = getWindowManager().getDefaultDisplay().getWidth();
		if (popshare == null) {
			view = View.inflate(getApplicationContext(), R.layout.poupshare,
					null);
			popshare = new PopupWindow(null, width / 2,
					height / 2);
		}
		popshare.setOutsideTouchable(true);
		popshare.setContentView(view);
		popshare.setFocusable(true);
		popshare.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		btshare.getLocationOnScreen(location);
		popshare.showAtLocation(btshare, Gravity.NO_GRAVITY,
				location[0] - btshare.getWidth(), location[1]
						- popshare.getHeight());
		btquanzi = (Button) view.findViewById(R.id.bt_quanzi);
		btquanzi.setOnClickListener(this);
		btweixin = (Button) view.findViewById(R.id.bt_weixin);
		btweixin.setOnClickListener(this);
		btsina = (Button) view.findViewById(R.id.bt_sina);
		btsina.setOnClickListener(this);
		btqqweibo = (Button) view.findViewById(R.id.bt_qqweibo);
		btqqweibo.setOnClickListener(this);
		btqzone = (Button) view.findViewById(R.id.bt_qzone);
		btqzone.setOnClickListener(this);
	}

	/**
	 * The shop popup is half width and a fifth of the screen high, placed above the shop button.
	 * Each of its two buttons opens a web page through an ACTION_VIEW intent and then closes the
	 * popup.
	 */
	private void showmall() {
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int width = getWindowManager().getDefaultDisplay().getWidth();
		if (popmall == null) {
			mallview = View.inflate(getApplicationContext(),
					R.layout.poupmall, null);
			popmall = new PopupWindow(null, width / 2,
					height / 5);
		}
		popmall.setContentView(mallview);
		popmall.setFocusable(true);
		popmall.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		btmall.getLocationOnScreen(location);
		popmall.showAtLocation(btmall, Gravity.NO_GRAVITY, location[0],
				location[1] - popmall.getHeight());
		Button jd = (Button) mallview.findViewById(R.id.bt_jd);
		Button tb = (Button) mallview.findViewById(R.id.bt_taobao);

		
		jd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.jd.com/"));
				startActivity(intent);
				popmall.dismiss();
			}
		});
		
		tb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.taobao.com/"));
				startActivity(intent);
				popmall.dismiss();
			}
		});

	}

	/**
	 * @des 关闭音乐变化
	 * @param lampDevice
	 */
	public void stopChang(RFLampDevice lampDevice) {
		// Mode 3 is sent whatever the current mode is. Callers only call this for changmode 0, 1
		// or 2, and each follows it with sendLampColor(0, 0).
		lampDevice.sendMode(3);
	}

	/**
	 * Binds MyDevice rows: the label is the name, or the address when the name is null or the
	 * default lamp name. A toggle button switches that one lamp, and the icon follows the row's
	 * main state.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<MyDevice> list;

		public MyAdapter(Context context, ArrayList<MyDevice> list) {
			inflater = LayoutInflater.from(context);
			if (list != null) {
				this.list = list;
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public MyDevice getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Records which way the last row toggle went: true after switching on, false after
		 * switching off.
		 */
		protected boolean colorsturn;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows get a ViewHolder, whose constructor tags the view, so getTag below returns
			// a holder for both new and recycled rows.
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item, null);
				holder = new ViewHolder(convertView);
			}
			holder = (ViewHolder) convertView.getTag();
			if (list.get(position).getName() != null) {
				if (list.get(position).getName()
						.equals(getString(R.string.bluetooth_light))) {
					holder.tv.setText(list.get(position).getAddress());
				} else {
					holder.tv.setText(list.get(position).getName());
				}
			} else {
				holder.tv.setText(list.get(position).getAddress());
			}

			holder.iv.setImageResource(R.drawable.groupoff);

			// The button's tag is compared in its listener with the position this listener was
			// created for.
			holder.bt.setTag(position);

			holder.bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					if (index == position) {

						// A toggle acts only if the lamp object exists and is connected. A lit row
						// (close label) is turned off: current colour read, 50 ms wait, stopChang
						// for modes 0 to 2, colour 0, 0, and onnumber minus one. Any other label
						// turns the lamp on with its cached colour and onnumber plus one.
						String state = list.get(position).getMainstate();
						String address = list.get(position).getAddress();
						MyApp.mac = address;
						RFLampDevice rfdevice = app.getLampDevice(address);
						if (rfdevice != null) {
							Boolean iscon = connectedhashmap.get(address);
							if (iscon) {
								if (state.equals(getString(R.string.close))) {
									MyApp.isswitch = true;
									list.get(position).setMainstate(
											getString(R.string.on));
									Message msg = new Message();
									msg.obj = list.get(position).getMainstate();
									// The message is queued and runs after this click returns, so
									// the handler sees the updated onnumber. With 2 lit lamps,
									// switching one off leaves 1 and the all-on image; switching
									// the second off reaches 0, so the handler shows the off image
									// and clears switchb.
									handler.sendMessage(msg);

									rfdevice.sendReadCurrentColor();
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									if (changmode == 0) {
										stopChang(rfdevice);
									}
									if (changmode == 1) {
										stopChang(rfdevice);
									}
									if (changmode == 2) {
										stopChang(rfdevice);
									}
									rfdevice.sendLampColor(0, 0);

									colorsturn = false;
									onnumber--;
									notifyDataSetChanged();
								} else {
									MyApp.isswitch = true;
									list.get(position).setMainstate(
											getString(R.string.close));
									String adress = list.get(position)
											.getAddress();

									byte[] color = colorhashmap.get(adress);

									String[] r = Tools.byte2Hex(color).split(
											" ");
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
									// The colour being sent, after the D0 rewrite, is also stored
									// in the app through setColor.
									app.setColor(color);
									rfdevice.sendByteColor(color);
									colorsturn = true;
									onnumber++;
									Message msg = new Message();
									msg.obj = list.get(position).getMainstate();
									handler.sendMessage(msg);
									notifyDataSetChanged();
								}
							}

						}

						}

				}
			});
			// Only a non-null main state other than the close label gives the off images; the
			// close label and a null state both give the lit images.
			if (list.get(position).getMainstate() != null
					&& !list.get(position).getMainstate()
							.equals(getString(R.string.close))) {
				holder.bt.setImageResource(R.drawable.bt_mainoff);
				holder.iv.setImageResource(R.drawable.groupoff);

			} else {
				holder.bt.setImageResource(R.drawable.bt_mainon);
				holder.iv.setImageResource(R.drawable.groupon);
			}
			return convertView;
		}

		/**
		 * Looks up the three row views once and stores itself as the row's tag. The button is made
		 * non-focusable because a focusable child in a ListView row stops the row's item clicks.
		 */
		class ViewHolder {

			private TextView tv;
			private ImageButton bt;
			private ImageView iv;

			public ViewHolder(View view) {
				tv = (TextView) view.findViewById(R.id.tv_listitem);
				bt = (ImageButton) view.findViewById(R.id.bt_listitem);
				iv = (ImageView) view.findViewById(R.id.iv_item);
				bt.setFocusable(false);
				view.setTag(this);
			}
		}
	}

	/**
	 * Request code for the enable-Bluetooth intent, matched in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	/**
	 * Every message is treated the same, whatever its obj: onnumber 0 gives the off image and
	 * switchb false, and any other count gives the all-on image and switchb true. This handler
	 * also runs startScan's delayed stop.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (onnumber == 0) {
				switchb = false;
				btswitch.setImageResource(R.drawable.switchoff);
			} else {
				btswitch.setImageResource(R.drawable.switch_mainbottom2);
				switchb = true;
			}
		};
	};

	/**
	 * With true, a stop is posted for 10 s later and the scan starts; that stop runs even if
	 * another scan began in between. With the timer's 12 s period this gives about 10 s of
	 * scanning and 2 s of rest. False stops the scan at once.
	 */
	private void startScan(boolean b) {
		if (b) {
			// 10秒搜索
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mcallback);
					mScanning = false;
				}
			}, 10000);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mcallback);// 搜索蓝牙
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mcallback);
		}

	}
	/**
	 * True while the device popup is open; set by the add button and cleared when the popup is
	 * dismissed.
	 */
	boolean mscn=false;
	/** 扫描后的回调函数，一有扫描的结果就会返回一次 */
	@SuppressLint("NewApi")
	BluetoothAdapter.LeScanCallback mcallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				final byte[] scanRecord) {

			GroupActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The loop runs i from 9 to 16, copying scanRecord[9..16] into encode[0..7],
					// so the record must hold at least 17 bytes.
					byte encode[] = new byte[8];
					int y = 0;
					int num = encode.length;
					for (int i = num + 1; i <= 16; i++) {
						if (y < encode.length) {
							encode[y] = scanRecord[i];
							y++;
						}
					}
					// Seven decoded bytes: the first six are copied to macByte, and the seventh is
					// the lamp type, also passed unsigned (& 0xff) to RFLampDevice.
					byte[] decodeByte = new byte[7];
					boolean rightMac = arrayCrcDecode(7, encode, decodeByte);
					if (rightMac) {
						byte macByte[] = new byte[6];
						for (int i = 0; i < 6; i++) {
							macByte[i] = decodeByte[i];
						}
						lamptype = decodeByte[6];
						Log.i("lamp", lamptype + "");
						String adr = device.getAddress();

						ArrayList<MyDevice> devicelist = app
								.getConnectdevice();
						ArrayList<String> daddress = new ArrayList<String>();
						for (MyDevice mydevice : devicelist) {
							daddress.add(mydevice.getAddress());
						}

						// A saved address that has no lamp object yet gets one, built with the
						// decoded type as an unsigned value (a type byte of 0x81 becomes 129). Any
						// other device that passed the check, including saved ones that already
						// have a lamp object, goes into the popup list.
						if (daddress.contains(adr) && app.getLampDevice(adr) == null) {
							RFLampDevice lampDevice = new RFLampDevice(GroupActivity.this,
									device, decodeByte[6] & 0xff);
							app.addLampDevice(adr, lampDevice);
							lampDevice
									.setBLEBroadcastDelegate(GroupActivity.this);

							try {
								Thread.sleep(50);
							} catch (Exception e) {
							}

						} else {

							Log.i("add", device.getAddress());
							dadapter.addDevice(device);
							dadapter.notifyDataSetChanged();
						}

					}
				}
			});
		}
	};

	/**
	 * True when the master switch shows all-on, so the next press turns everything off; the
	 * handler keeps it in step with onnumber.
	 */
	private boolean switchb = true;
	/**
	 * Address to the colour bytes last read from the lamp's ffb2 characteristic; sent back
	 * unchanged, apart from the D0 rewrite, when a lamp is switched on.
	 */
	private HashMap<String, byte[]> colorhashmap = new HashMap<String, byte[]>();
	private HashMap<String, String> connects = new HashMap<String, String>();
	private ArrayList<String> add = new ArrayList<String>();
	/**
	 * Updates rows, counts and saved devices from connection broadcasts, and updates changmode
	 * from mode broadcasts.
	 */
	class MyReceiver extends BroadcastReceiver {

		private Boolean iscon;

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("com.rfstar.kevin.service.ACTION_GATT_CONNECTED")) {

				String address = intent.getStringExtra("seraddress");

				ArrayList<String> daddress = new ArrayList<String>();
				for (MyDevice mydevice : app.getConnectdevice()) {
					daddress.add(mydevice.getAddress());
				}
				
				if (connects.get(address)!=null) {
					String mac=connects.get(address);
					if (!mac.equals(address)) {
						connects.put(address, address);
					}else{
						connects.put(address, address);
					}
				}
				
				String name2 = null;
				for (MyDevice device : list) {
					if (device.getAddress() != null
							&& device.getAddress().equals(address)) {
						name2 = device.getName();
					}
				}

				if (name2 != null) {
					if (!name2.equals(getString(R.string.bluetooth_light))) {
					}
				}

				// Each row with this address is marked lit and adds one to onnumber. An address
				// not in the app's saved list is then stored through the dao.
				connectedhashmap.put(address, true);
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getAddress() != null) {
						if (list.get(i).getAddress().equals(address)) {
							list.get(i).setMainstate(getString(R.string.close));
							onnumber++;
						}
					}
				}
				adapter.notifyDataSetChanged();

				if (!daddress.contains(address)) {
					MyDevice devices = new MyDevice();
					devices.setAddress(address);
					dao.addDevice(devices);
				}
			}

			else if (action.equals("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED")) {

				// Only addresses with a lamp object are handled. The lamp is disconnected and
				// removed, and matching rows get the on label; onnumber drops only for rows that
				// were lit, so a repeated disconnect does not count twice. No handler message is
				// sent, so the master switch image changes only on the next message.
				String adress = intent.getStringExtra("seraddress");
				RFLampDevice mDevice = app.getLampDevice(adress);
				if (mDevice != null) {
					mDevice.disconnectedDevice(adress);
					app.removeConnectrf(adress);
					connectedhashmap.put(adress, false);
					iscon = connectedhashmap.get(adress);
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getAddress().equals(adress)) {
							if (getString(R.string.close).equals(list.get(i).getMainstate()))
								onnumber--;
							list.get(i).setMainstate(getString(R.string.on));
						}
					}
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.rfstar.kevin.service.RSSI")) {
				int rssi = intent.getIntExtra("rssi", 0);
				Log.i("rssi", rssi + "");
			} else if (action.equals("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE")) {
				String uuid = intent
						.getStringExtra(RFSTAR_CHARACTERISTIC_ID);

			} else if (action.equals("modechanged")) {
				// Either mode broadcast carries its mode under changmode, -1 when absent.
				changmode = intent.getIntExtra("changmode", -1);
			} else if (action.equals("musicmodechanged")) {
				changmode = intent.getIntExtra("changmode", -1);
			}
		}
	}

	/**
	 * Number of rows marked lit. It goes up on connect and on a row turned on, down on disconnect
	 * of a lit row and on a row turned off, and is reset by the master switch.
	 */
	private int onnumber = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the enable-Bluetooth request closes the screen, and onDestroy then ends the
		// process.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
	}

	/**
	 * Delegate callback from each RFLampDevice, carrying the lamp's address and the characteristic
	 * id. Only data events are stored: ffb2 goes to colorhashmap, and ffb9, ffba and ffbb go to
	 * the red, green and blue fields of one Light per address in app.lampColors. The Light is
	 * created on the first of these reads.
	 */
	@Override
	public void onReceive(Context context, Intent intent, String macData,
			String uuid) {

		String action = intent.getAction();
		if ("com.rfstar.kevin.service.ACTION_GATT_CONNECTED".equals(action)) {
			ArrayList<String> daddress = new ArrayList<String>();
			for (MyDevice mydevice : app.getConnectdevice()) {
				daddress.add(mydevice.getAddress());
			}

			
		} else if ("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED".equals(action)) {

		} else if ("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE".equals(action)) {
			if (uuid == null) {
				return;
			}
			// The checks are substring tests in this order. For example, a uuid containing ffb9
			// for lamp A sets app.lampColors[A].redBytes, and a later ffba answer fills greenBytes
			// of that same Light.
			if (uuid.contains("ffb2")) {
				byte[] b = intent.getByteArrayExtra(EXTRA_DATA);
				colorhashmap.put(macData, b);
			} else if (uuid.contains("ffb9")) {
				if (!app.lampColors.containsKey(macData)) {
					Light light = new Light();
					light.redBytes = intent.getByteArrayExtra(EXTRA_DATA);
					app.lampColors.put(macData, light);
				} else {
					app.lampColors.get(macData).redBytes = intent
							.getByteArrayExtra(EXTRA_DATA);
				}
				Log.v("thl", "redBytes");
			} else if (uuid.contains("ffba")) {
				if (!app.lampColors.containsKey(macData)) {
					Light light = new Light();
					light.greenBytes = intent
							.getByteArrayExtra(EXTRA_DATA);
					app.lampColors.put(macData, light);
				} else {
					app.lampColors.get(macData).greenBytes = intent
							.getByteArrayExtra(EXTRA_DATA);
				}
				Log.v("thl", "greenBytes");
			} else if (uuid.contains("ffbb")) {
				if (!app.lampColors.containsKey(macData)) {
					Light light = new Light();
					light.blueBytes = intent
							.getByteArrayExtra(EXTRA_DATA);
					app.lampColors.put(macData, light);
				} else {
					app.lampColors.get(macData).blueBytes = intent
							.getByteArrayExtra(EXTRA_DATA);
				}
				Log.v("thl", "blueBytes");
			}
		}
	}

	public static final String EXTRA_DATA = "com.rfstar.kevin.service.EXTRA_DATA";
	public static final String RFSTAR_CHARACTERISTIC_ID = "com.rfstar.kevin.service.characteristic";
	private HashMap<String, Boolean> connectedhashmap = new HashMap<String, Boolean>();

	/**
	 * @param num
	 *            截取字节长度
	 * @param arrayEncode
	 *            被解码的数组
	 * @param arrayDecode
	 *            解码后取出的数组
	 * @return 是否解码成功
	 */
	private boolean arrayCrcDecode(int num, byte[] arrayEncode,
			byte[] arrayDecode) {

		// arrayEncode needs num + 1 bytes and arrayDecode num bytes. Byte 0 is the key and also
		// the expected checksum.
		boolean isRightMac = false;
		for (int i = 0; i < num; i++) {
			// Each decoded byte is the next encoded byte XORed with byte 0; for example key 0x5A
			// and encoded 0x12 give 0x48.
			arrayDecode[i] = (byte) (arrayEncode[0] ^ arrayEncode[i + 1]);
		}
		byte myCRCByte = CRC_Checksum(num, arrayDecode);
		// The record is accepted only when the checksum of the decoded bytes equals the key byte
		// that was used to decode them.
		if (myCRCByte == arrayEncode[0]) {
			isRightMac = true;
		}
		return isRightMac;
	}

	/**
	 * CRC校验
	 * 
	 * @param num
	 *            校验字节码长度
	 * @param bytes
	 *            待校验数组
	 * @return 校验后的CRC码
	 */
	private byte CRC_Checksum(int num, byte[] bytes) {
		// 校验密钥（占位）
		byte st[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// The checksum XORs one table entry into the result for every set bit: bit j of each byte
		// selects st[j]. A byte 0x05 has bits 0 and 2 set, so it adds st[0] ^ st[2].
		byte CRC_Checkout = 0;
		for (int i = 0; i < num; i++) {
			byte CRC_Temp = bytes[i];
			for (int j = 0; j < 8; j++) {
				if ((CRC_Temp & 0x01) == 0x01) {
					CRC_Checkout = (byte) (st[j] ^ CRC_Checkout);
				}
				// The arithmetic shift of a negative byte only fills high bits, so across the
				// eight rounds bit 0 is each original bit 0 to 7 in turn.
				CRC_Temp >>= 1;
			}
		}
		return CRC_Checkout;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Set when a row opened the control screen, so coming back from it asks every connected
		// lamp for its current colour once, then clears the flag.
		if (MyApp.isonread) {
			for (RFLampDevice lampDevice : app.getConnectRf()) {
				lampDevice.sendReadCurrentColor();
			}
			MyApp.isonread = false;
			return;
		}

	}

	@Override
	protected void onDestroy() {
		// All lamps are disconnected and scanning is stopped before the process is ended with
		// System.exit, so no connection outlives this screen. Without an adapter onCreate stopped
		// before app was set, so there is nothing to disconnect or stop.
		super.onDestroy();
		ArrayList<RFLampDevice> appdevices = app != null ? app.getConnectRf() : new ArrayList<RFLampDevice>();
		for (RFLampDevice lampDevice : appdevices) {
			lampDevice.disconnectedDevice();
		}
		// Matches the registration in onCreate, which runs before either early finish.
		unregisterReceiver(receiver);
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mcallback);
		System.exit(0);
	}

	// 监听返回键，保证第一次点击返回键时只是弹出吐司
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, or one more than 2000 ms after the last, only shows a toast and
		// records the time; a second press within 2000 ms finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mtime) > 2000) {
				Toast.makeText(
						GroupActivity.this,
						 getResources().getString(
										R.string.back_toast),
						1000).show();
				mtime = System.currentTimeMillis();
			} else {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

			// The menu key is consumed by returning true.
			return true;
		}
		return false;
	}

	// 分享数据
	private static String TEST_IMAGE;
	private static HashMap<Integer, String> TEST_TEXT;
	protected String TEST_IMAGE_URL;

	/**
	 * Replaces the share text when TEST_TEXT holds text for the platform's numeric id. Otherwise
	 * the platform named in the string compare gets the short share text, and any other platform
	 * keeps the text set in showShare.
	 */
	class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			int id = ShareSDK.platformNameToId(platform.getName());

			if (TEST_TEXT != null && TEST_TEXT.containsKey(id)) {
				String text = TEST_TEXT.get(id);
				paramsToShare.setText(text);
			} else if ("Twitter".equals(platform.getName())) {
				String text = platform.getContext().getString(
						R.string.share_content_short);
				paramsToShare.setText(text);
			}

		}
	}

	private boolean shareFromQQLogin;

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false lets a Handler that uses this callback fall through to its own
		// handleMessage.
		return false;
	}
}
