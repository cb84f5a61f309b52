/*
 * Shows two lamp timer slots in a list and lets the user edit either one in a popup with hour and
 * minute wheels, a mode label and three duration buttons. onCreateView finds the stored device
 * record for the intent's address, registers a receiver for device data and asks the lamp for its
 * timing. initview then fills time1 and time2 from that record, with defaults, and these two
 * objects back both the list rows and the popup. Popup edits collect in mode1, mode2 and durtion,
 * and are written into the slot, the record and the database when the popup closes. Replies from
 * the lamp update the on flags through setTiming, and drawing an enabled row sends both timings to
 * the lamp.
 */
package com.welrevia.light.imagic;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.entity.Timing;

import java.util.ArrayList;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class TimeFrangment extends Fragment implements OnClickListener {

	private boolean timeScrolled;
	private boolean timeChanged;
	private WheelView hours;
	private WheelView mins;
	private ListView lv;
	private TimingAdapter adapter;
	private PopupWindow popupWindow;
	/**
	 * Row last tapped, 0 or 1; onClick uses it to choose which slot's mode and duration the popup
	 * buttons change.
	 */
	private int showlist = 0;
	private View wheelview;
	private ArrayList<Timing> list;
	private ArrayList<String> listmode = new ArrayList<String>();
	private ImageButton btleft;
	private ImageButton btright;
	private Button bttime1;
	private Button bttime2;
	private Button bttime3;
	private TextView tvmode;
	private Timing time1;
	private Timing time2;
	/**
	 * mode1 and mode2 index listmode for the mode picked in each slot; onClick wraps them across
	 * its seven entries.
	 */
	private int mode1;
	private int mode2;
	private RFLampDevice device;
	private MyApp app;
	private Button btw;
	private int duration2;
	private int duration1;
	private MyReceiver receiver;
	private boolean item1;
	private boolean item2;
	private MyDevice mydevice;
	private int modeindex = 0;
	private DeviceDao dao;
	/**
	 * Duration of the slot shown in the popup, loaded from the slot when the popup opens and
	 * changed by the duration buttons; the slot receives it on dismiss.
	 */
	private String durtion = "1";
	private String popumode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time, container, false);
		Intent intent = getActivity().getIntent();
		String address = intent.getStringExtra("address");
		// 初始化模式数据; a view made again starts the list afresh.
		listmode.clear();
		listmode.add(getResources().getString(R.string.brightness));
		listmode.add(getResources().getString(R.string.moonshine));
		listmode.add(getResources().getString(R.string.reading));
		listmode.add(getResources().getString(R.string.cold_fever));
		listmode.add(getResources().getString(R.string.warmth));
		listmode.add(getResources().getString(R.string.charm));
		listmode.add(getResources().getString(R.string.turnoff));
		// 获取登录设备信息
		app = (MyApp) this.getActivity().getApplication();
		ArrayList<MyDevice> connectdevice = app.getConnectdevice();
		// The intent's address has to match one of these records, since initview reads mydevice;
		// if several match, the last one is kept.
		for (MyDevice mydevice : connectdevice) {
			if (mydevice.getAddress() != null) {
				if (mydevice.getAddress().equals(address)) {
					this.mydevice = mydevice;
				}
			}
		}
		device = app.getLampDevice(address);
		// 注册广播
		IntentFilter filter = new IntentFilter(
				"com.rfstar.kevin.service.ACTION_DATA_AVAILABLE");
		receiver = new MyReceiver();
		// Paired with the unregister in onDestroy.
		this.getActivity().registerReceiver(receiver, filter);
		// 发送读取定时的指令
		device.sendReadTiming();
		// 初始化数据库
		dao = new DeviceDao(this.getActivity());
		initview(view);
		setListeners();
		return view;
	}

	private void setListeners() {
		lv.setOnItemClickListener(new OnItemClickListener() {
			//listview的item点击监听
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The popup's buttons read showlist only on later taps, so it only has to be set
				// before the user touches them.
				showpopup(position);
				showlist = position;
			}

		});
	}

	protected void showpopup(final int postion) {
		int height = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		int width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		// One popup and one wheel view are made on first use and reused for both rows; each call
		// reloads them for the tapped slot.
		if (popupWindow == null) {
			// 初始化数据
			wheelview = View.inflate(getActivity(), R.layout.wheelview, null);
			// Full display width and half its height, e.g. a 1080x1920 display gives a 1080x960
			// popup.
			popupWindow = new PopupWindow(null, width, height / 2);
		}
		// Row 0 is time1 and any other row is time2; the list only ever holds these two.
		if (postion == 0) {
			durtion = time1.getDuration();
			popumode = time1.getMode();
		} else {
			durtion = time2.getDuration();
			popumode = time2.getMode();
		}

		popupWindow.setOutsideTouchable(false);
		popupWindow.setContentView(wheelview);// 设置窗体视图
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x55000000));
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		popupWindow.showAsDropDown(lv);
		// 设置窗体上的控件
		btright = (ImageButton) wheelview.findViewById(R.id.bt_wheelviewright);
		btright.setOnClickListener(this);
		btleft = (ImageButton) wheelview.findViewById(R.id.bt_wheelviewleft);
		btleft.setOnClickListener(this);
		bttime1 = (Button) wheelview.findViewById(R.id.bt_wheelviewtime1);
		bttime1.setOnClickListener(this);
		bttime2 = (Button) wheelview.findViewById(R.id.bt_wheelviewtime2);
		bttime2.setOnClickListener(this);
		bttime3 = (Button) wheelview.findViewById(R.id.bt_wheelviewtime3);
		bttime3.setOnClickListener(this);
		// 初始化选中的时间
		if (durtion.equals("1")) {
			bttime1.setTextColor(Color.YELLOW);
		} else if (durtion.equals("60")) {
			bttime2.setTextColor(Color.YELLOW);
		} else if (durtion.equals("600")) {
			bttime3.setTextColor(Color.YELLOW);
		}

		tvmode = (TextView) wheelview.findViewById(R.id.tv_wheelview);
		if (postion == 0) {
			// mode1 and mode2 must lie in 0..6 here, since they index listmode.
			tvmode.setText(listmode.get(mode1));
		} else {
			tvmode.setText(listmode.get(mode2));
		}
		// 24小时的轮式控件
		hours = (WheelView) wheelview.findViewById(R.id.hour);
		String minlist[] = new String[60];
		String hourlist[] = new String[24];
		String hour = "00";
		// Labels are zero-padded so that each item index equals the value it shows, e.g. item 7
		// shows "07".
		for (int i = 0; i < 24; i++) {
			hour = i < 10 ? "0" + i : "" + i;
			hourlist[i] = hour;
		}
		String min = "00";
		for (int i = 0; i < 60; i++) {
			min = i < 10 ? "0" + i : "" + i;
			minlist[i] = "" + min;
		}
		// 设置数据的适配器
		hours.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				hourlist));
		// 设置循环滚动
		hours.setCyclic(true);
		mins = (WheelView) wheelview.findViewById(R.id.mins);
		mins.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(),
				minlist));
		mins.setCyclic(true);

		// The start time must be "HH:mm"; e.g. "18:30" selects hour item 18 and minute item 30.
		String time[] = list.get(postion).getStarttime().split(":");
		int curHours = Integer.valueOf(time[0]);
		int curMinutes = Integer.valueOf(time[1]);
		// 设置控件当前的选中的item项
		hours.setCurrentItem(curHours);
		mins.setCurrentItem(curMinutes);
		// 对控件添加改变监听
		addChangingListener(mins, "min");
		addChangingListener(hours, "hour");

		// 对控件添加滚动监听，实现时间的改变监听
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
					timeChanged = true;
					timeChanged = false;
				}
			}
		};
		hours.addChangingListener(wheelListener);
		mins.addChangingListener(wheelListener);

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				timeChanged = false;
			}
		};

		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);

		// popupWindow关闭监听，实现列表值的设置
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Rebuilds "HH:mm" from the wheel indexes, e.g. hour 9 and minute 5 give "09:05",
				// then copies start, duration and mode into both the slot and the stored record.
				int currenthour = hours.getCurrentItem();
				int min = mins.getCurrentItem();
				String minutes = String.valueOf(min);
				String hours = String.valueOf(currenthour);
				if (min < 10) {
					minutes = "0" + minutes;
				}
				if (currenthour < 10) {
					hours = "0" + hours;
				}
				String starttime = hours + ":" + minutes;
				// The on flag itself is not changed here; only its 1/0 copy in the record is
				// refreshed from it.
				boolean onoff = list.get(postion).getState();
				if (postion == 0) {
					time1.setStarttime(starttime);
					time1.setDuration(durtion);
					time1.setMode(mode1 + "");
					if (onoff) {
						mydevice.setState1(1);
					} else {
						mydevice.setState1(0);
					}
					mydevice.setStart1(starttime);
					mydevice.setDur1(durtion);
					mydevice.setTimingmode1(mode1 + "");

				} else {
					time2.setStarttime(starttime);
					time2.setDuration(durtion);
					time2.setMode(mode2 + "");
					if (onoff) {
						mydevice.setState2(1);
					} else {
						mydevice.setState2(0);
					}
					mydevice.setStart2(starttime);
					mydevice.setDur2(durtion);
					mydevice.setTimingmode2(mode2 + "");

				}
				// Clears the duration highlight, since the same buttons are shown again for the
				// next row opened.
				showBackground(0);
				dao.updateTiming(mydevice);
				// The redraw goes through getView, which also resends both timings to the lamp
				// when a row is on.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 
	 * @Description:添加改变监听
	 */
	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}

	/**
	 * Fills time1 (default 18:30, duration 60, mode 1) and time2 (default 23:00, duration 600,
	 * mode 2) from the stored record; a stored state of 0 means off and any other value on. It
	 * must run after mydevice is found and before setListeners, which needs lv.
	 */
	private void initview(View view) {
		list = new ArrayList<Timing>();
		// 获取保存的事件数据
		String smode1 = mydevice.getTimingmode1();
		// A mode never saved takes the default below, "1" for slot 1 and "2" for slot 2.
		mode1 = Integer.valueOf(smode1 != null ? smode1 : "1");
		String starttime1 = mydevice.getStart1();
		String dur1 = mydevice.getDur1();
		int state = mydevice.getState1();

		String smode2 = mydevice.getTimingmode2();
		mode2 = Integer.valueOf(smode2 != null ? smode2 : "2");
		String starttime2 = mydevice.getStart2();
		String dur2 = mydevice.getDur2();
		int state2 = mydevice.getState2();

		time1 = new Timing();
		time2 = new Timing();
		// 初始化时间模式数据
		if (smode1 != null) {
			time1.setMode(smode1);
		} else {
			time1.setMode("1");
		}
		if (starttime1 != null) {
			time1.setStarttime(starttime1);
		} else {
			time1.setStarttime("18:30");
		}

		if (dur1 != null) {
			time1.setDuration(dur1);
		} else {
			time1.setDuration("60");// 1,60,600
		}

		if (state == 0) {
			time1.setState(false);
		} else {
			time1.setState(true);
		}
		list.add(time1);

		if (smode2 != null) {
			time2.setMode(smode2);
		} else {
			time2.setMode("2");
		}
		if (starttime2 != null) {
			time2.setStarttime(starttime2);
		} else {
			time2.setStarttime("23:00");
		}

		if (dur2 != null) {
			time2.setDuration(dur2);
		} else {
			time2.setDuration("600");// 1,60,600
		}

		if (state2 == 0) {
			time2.setState(false);
		} else {
			time2.setState(true);
		}

		list.add(time2);
		// 设置适配器
		adapter = new TimingAdapter(list, getActivity());
		lv = (ListView) view.findViewById(R.id.lv_timefrangment);
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int curhour = hours.getCurrentItem();
		int min = mins.getCurrentItem();
		String minutes = String.valueOf(min);
		if (min < 10) {
			minutes = "0" + minutes;
		}

		switch (v.getId()) {
		// Right steps forward and left steps back through listmode, wrapping at both ends; with
		// seven modes, 6 goes to 0 and 0 goes to 6.
		case R.id.bt_wheelviewright:
			if (showlist == 0) {
				mode1++;
				if (mode1 >= listmode.size()) {
					mode1 = 0;
				}
				tvmode.setText(listmode.get(mode1));
			} else {
				mode2++;
				if (mode2 >= listmode.size()) {
					mode2 = 0;
				}
				tvmode.setText(listmode.get(mode2));
			}
			break;
		case R.id.bt_wheelviewleft:

			if (showlist == 0) {
				mode1--;
				if (mode1 < 0) {
					mode1 = listmode.size() - 1;
				}
				tvmode.setText(listmode.get(mode1));
			} else {
				mode2--;
				if (mode2 < 0) {
					mode2 = listmode.size() - 1;
				}
				tvmode.setText(listmode.get(mode2));
			}
			break;
		case R.id.bt_wheelviewtime1:

			if (showlist == 0) {
				mydevice.setDur1("60");
			} else {
				mydevice.setDur2("60");
			}
			durtion = "1";
			showBackground(1);
			break;
		// Writes the 600 duration into the record at once and into durtion for the slot, then
		// highlights the third button.
		case R.id.bt_wheelviewtime3:
			if (showlist == 0) {
				mydevice.setDur1("600");
			} else {
				mydevice.setDur2("600");
			}
			durtion = "600";
			showBackground(3);
			break;

		case R.id.bt_wheelviewtime2:
			if (showlist == 0) {
				mydevice.setDur1("60");
			} else {
				mydevice.setDur2("60");
			}
			durtion = "60";
			showBackground(2);
			break;

		}

	}

	/**
	 * 1, 2 or 3 highlights that duration button in yellow and turns the other two white; any other
	 * value, such as 0, turns all three white. The buttons must already have been found in
	 * showpopup.
	 */
	private void showBackground(int i) {

		switch (i) {
		case 1:
			bttime1.setTextColor(Color.YELLOW);
			bttime2.setTextColor(Color.WHITE);
			bttime3.setTextColor(Color.WHITE);
			break;
		case 2:
			bttime2.setTextColor(Color.YELLOW);
			bttime1.setTextColor(Color.WHITE);
			bttime3.setTextColor(Color.WHITE);
			break;
		case 3:
			bttime3.setTextColor(Color.YELLOW);
			bttime2.setTextColor(Color.WHITE);
			bttime1.setTextColor(Color.WHITE);
			break;
		default:
			bttime3.setTextColor(Color.WHITE);
			bttime2.setTextColor(Color.WHITE);
			bttime1.setTextColor(Color.WHITE);
			break;
		}
	}

	/**
	 * Adapter over the fragment's slot list, where a null list becomes empty; it also reads
	 * listmode, mydevice and dao from the fragment.
	 */
	public class TimingAdapter extends BaseAdapter {
		private ArrayList<Timing> list;
		private LayoutInflater inflater;

		public TimingAdapter(ArrayList<Timing> list, Context context) {

			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<Timing>();
			}
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Timing getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// convertView为null的时候初始化convertView。
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.timingitem, null);
				holder = new ViewHolder(convertView);
			}
			holder = (ViewHolder) convertView.getTag();

			// 获取当前语言环境
			Locale locale = getResources().getConfiguration().locale;
			String lan = locale.getCountry();
			// For a CN locale the mode column is fixed at 50 dp wide and the duration text at size
			// 14.
			if (lan.equals("CN")) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						dip2px(getActivity(), 50), LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.mode.setLayoutParams(params);
				holder.duration.setTextSize(14);
			}
			// 初始化界面数据
			Timing timing = getItem(position);
			// The stored mode string must parse to 0..6 to index listmode.
			holder.mode
					.setText(listmode.get(Integer.parseInt(timing.getMode())));

			holder.starttime.setText(timing.getStarttime());
			String time = timing.getDuration();
			// Any duration other than "1" or "60" shows the third label.
			if (time.equals("1")) {
				holder.duration.setText(R.string.chang_mode1);
			} else if (time.equals("60")) {
				holder.duration.setText(R.string.chang_mode2);
			} else {
				holder.duration.setText(R.string.chang_mode3);
			}

			// The tag holds the row's position; the handler acts only when it matches the position
			// this view was bound to.
			holder.timingswitch.setTag(position);

			holder.timingswitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					if (index == position) {
						// Flips the slot's on flag, redraws, and stores 1 or 0 in that slot's
						// state in the record before saving it.
						boolean state = list.get(position).getState();
						if (!state) {
							list.get(position).setState(true);
							notifyDataSetChanged();
							if (position == 0) {
								mydevice.setState1(1);
							} else {
								mydevice.setState2(1);
							}
							dao.updateTiming(mydevice);
						} else {
							list.get(position).setState(false);
							notifyDataSetChanged();
							if (position == 0) {
								mydevice.setState1(0);
							} else {
								mydevice.setState2(0);
							}
							dao.updateTiming(mydevice);
						}
					}
				}
			});

			// Each redraw of an enabled row sends both slots to the lamp through sendtiming.
			if (list.get(position).getState()) {
				holder.mode.setText(listmode.get(Integer.parseInt(timing
						.getMode())));
				holder.timingswitch.setImageResource(R.drawable.bt_mainon);
				sendtiming();
			} else {
				holder.timingswitch.setImageResource(R.drawable.bt_mainoff);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView mode;
			private TextView starttime;
			private TextView duration;
			private ImageButton timingswitch;

			public ViewHolder(View convertView) {
				mode = (TextView) convertView.findViewById(R.id.tv_timingstate);
				starttime = (TextView) convertView.findViewById(R.id.tv_timings);
				duration = (TextView) convertView.findViewById(R.id.tv_timingdur);
				timingswitch = (ImageButton) convertView
						.findViewById(R.id.bt_timingitem);
				// Not focusable, so the row still receives the list's item clicks that open the
				// popup.
				timingswitch.setFocusable(false);
				convertView.setTag(this);
			}

		}

	}

	/**
	 * Hands a callback to the app's single-or-group control, which sends time1 and time2 together
	 * through the device passed to it.
	 */
	private void sendtiming() {
		app.doSingleOrGroupControl(device, null, new ILampControl() {
			@Override
			public void doLampControl(RFLampDevice device, MyDevice mydevice) {
				device.sendTiming(time1, time2);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreateView registered.
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Fields are hex byte strings from byte2Hex split on spaces. Index 0 and index 9 are the on
	 * flags, where "01" means on. This needs at least 10 fields. The rows are redrawn with them.
	 */
	public void setTiming(String[] time_msg) {
		String open1 = time_msg[0];
		String start_time1 = time_msg[1] + ":" + time_msg[2];
		String dur_mode1 = time_msg[3] + time_msg[4] + time_msg[5];
		String open2 = time_msg[9];
		String start_time2 = time_msg[10] + ":" + time_msg[11];
		if (open1.equals("01")) {
			time1.setState(true);
		} else {
			time1.setState(false);
		}
		if (open2.equals("01")) {
			time2.setState(true);
		} else {
			time2.setState(false);
		}
		// The redraw shows the new flags, and enabled rows then resend their timings through
		// getView.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Scales by display density and adds 0.5 before truncating, so positive values round to
	 * nearest; e.g. 50 dp at density 1.33 gives 66.5 + 0.5 = 67.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Handles device data broadcasts; only those whose characteristic name contains "ffbf" count
	 * as timing replies, turned into space-separated hex fields and passed to setTiming.
	 */
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE".equals(action)) {

				String character = intent
						.getStringExtra("com.rfstar.kevin.service.characteristic");
				if (character.contains("ffbf")) {

					byte[] data = intent
							.getByteArrayExtra("com.rfstar.kevin.service.EXTRA_DATA");
					String time = Tools.byte2Hex(data);
					Log.i("timing", Tools.byte2Hex(data));
					String[] time_msg = time.split(" ");
					setTiming(time_msg);

				}
			}
		}
	}
}
