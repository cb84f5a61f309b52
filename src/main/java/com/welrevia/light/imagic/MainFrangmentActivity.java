/*
 * Hosts four tab fragments (color, state, music, time) in one container and switches between them
 * by hiding all of them, then showing or lazily adding the chosen one, redrawing the tab icons to
 * mark it. The lamp device is looked up from the "address" intent extra. The power button sends
 * mode and color commands to the lamp and broadcasts the new on/off state. A receiver, registered
 * in onCreate and unregistered in onDestroy, keeps currentcolor, changmode and isturn in step with
 * four broadcast actions, so the power button can restore the last reported color.
 */
package com.welrevia.light.imagic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;

import java.util.ArrayList;

public class MainFrangmentActivity extends FragmentActivity {
	private ImageButton bttime, btstate, btmusic, btcolor, btback, bton;
	private ColorFrangment color;
	private StateFrangment state;
	private MusicFrangment music;
	private TimeFrangment time;
	private Intent service;

	private FragmentManager fm;
	/**
	 * currentcolor holds the "color" extra of the last "colorfrangment" or "statefrangment"
	 * broadcast and is 0 until one arrives. changmode holds the "changmode" extra of
	 * "modechanged", or -1 if that extra is absent.
	 */
	public int currentcolor, changmode;

	private ArrayList<Fragment> list;

	private DeviceDao dao;
	private RFLampDevice lampDevice;

	private static final String BTURN = "com.welrevia.light.mainfrangment.SWITCH";
	private static final String TURNOROFF = "com.welrevia.light.mainfrangment";
	/**
	 * True means on. It starts true so the first icon shows the on state, flips on each power
	 * press, and is overwritten by every handled broadcast.
	 */
	private boolean isturn = true;
	private TextView tvdevicename, tvcolor, tvscens, tvmusic, tvtimers;
	private MyApp app;
	private MyBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_min);
		IntentFilter mFilter = new IntentFilter("colorfrangment");
		mFilter.addAction("statefrangment");
		mFilter.addAction("modechanged");
		mFilter.addAction("musicmodechanged");

		receiver = new MyBroadcastReceiver();
		registerReceiver(receiver, mFilter);
		// initview must run first, because it assigns the buttons, list and lampDevice that
		// setlisteners and setSelect dereference. fm must be set before setSelect, which begins a
		// transaction on it.
		initview();
		setlisteners();
		fm = getFragmentManager();
		// Opens on the state tab (index 1), matching the setBackground(1) call in initview.
		setSelect(1);
	}

	/**
	 * Only fragments already created are hidden; a null one was never added to the container.
	 */
	private void hideFragments(FragmentTransaction transaction) {

		if (color != null) {
			transaction.hide(color);
		}
		if (state != null) {
			transaction.hide(state);
		}
		if (music != null) {
			transaction.hide(music);
		}
		if (time != null) {
			transaction.hide(time);
		}

	}

	/**
	 * Index 0 is color, 1 state, 2 music, 3 time; any other value commits a transaction that only
	 * hides everything and leaves every icon unselected. Each fragment is constructed and added
	 * once, on its first selection, and afterwards only shown, so its view state survives tab
	 * switches. Only the time fragment is also recorded in list.
	 */
	private void setSelect(int i) {
		clearSelect();
		// 开启事务
		FragmentTransaction transaction = fm.beginTransaction();
		hideFragments(transaction);

		switch (i) {
		case 0:
			btcolor.setImageResource(R.drawable.color2);
			if (color == null) {
				color = new ColorFrangment();
				transaction.add(R.id.framglayout, color);
			} else {
				transaction.show(color);
			}
			break;
		case 1:
			btstate.setImageResource(R.drawable.state2);
			if (state == null) {
				state = new StateFrangment();
				transaction.add(R.id.framglayout, state);
			} else {
				transaction.show(state);
			}
			break;
		case 2:
			btmusic.setImageResource(R.drawable.music2);
			if (music == null) {
				music = new MusicFrangment();
				transaction.add(R.id.framglayout, music);
			} else {
				transaction.show(music);
			}
			break;
		case 3:
			bttime.setImageResource(R.drawable.time2);
			if (time == null) {
				time = new TimeFrangment();
				list.add(time);
				transaction.add(R.id.framglayout, time);
			} else {
				transaction.show(time);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * Resets all four icons so that setSelect can highlight exactly one.
	 */
	private void clearSelect() {
		btcolor.setImageResource(R.drawable.color);
		btstate.setImageResource(R.drawable.state);
		btmusic.setImageResource(R.drawable.music);
		bttime.setImageResource(R.drawable.time);
	}

	private void setlisteners() {
		btcolor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelect(0);

			}
		});
		btstate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelect(1);

			}
		});
		btmusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelect(2);
			}
		});
		bttime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager();

				setSelect(3);
			}
		});
		btback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// This still runs after finish(), which only schedules the close, and it needs at
				// least one connected device in the app's list.
				dao.updateDevice(app.getConnectdevice().get(0));
			}
		});
		bton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Turning off sends mode 3 and then color 0. With no lamp device, the icon and
				// isturn still flip but the method returns before any broadcast.
				Intent intent = new Intent(TURNOROFF);
				if (isturn) {
					isturn = false;
					bton.setImageResource(R.drawable.switch_mainbottom);
					if (lampDevice == null) {

						return;
					}
					lampDevice.sendMode(3);
					lampDevice.sendLampColor(0, 0);
				} else {
					isturn = true;
					bton.setImageResource(R.drawable.switch_mainbottom2);
					if (lampDevice == null) {
						return;
					}

					// A stored color of 0 becomes white before it is sent, so turning back on never
					// resends the 0 that the off branch sends.
					if (currentcolor == 0) {
						currentcolor = Color.WHITE;
					}

					lampDevice.sendLampColor(currentcolor, 0);

				}
				// When MyApp.isplayed is set, a power press also clears MyApp.ischanged.
				if (MyApp.isplayed) {

					MyApp.ischanged = false;

				}

				// Listeners for TURNOROFF read the new state from the BTURN boolean extra.
				intent.putExtra(BTURN, isturn);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * Uses the same index scheme as setSelect. For example, i = 2 gives btmusic the music2 icon
	 * and the other three their plain icons, and an i outside 0..3 leaves all four plain.
	 */
	protected void setBackground(int i) {
		int[] unclick = new int[] { R.drawable.color, R.drawable.state,
				R.drawable.music, R.drawable.time };
		int[] click = new int[] { R.drawable.color2, R.drawable.state2,
				R.drawable.music2, R.drawable.time2 };
		ArrayList<ImageButton> btlist = new ArrayList<ImageButton>();
		btlist.add(btcolor);
		btlist.add(btstate);
		btlist.add(btmusic);
		btlist.add(bttime);
		for (int j = 0; j < btlist.size(); j++) {
			if (j == i) {
				btlist.get(j).setImageResource(click[j]);
			} else {
				btlist.get(j).setImageResource(unclick[j]);
			}
		}
	}

	private void initview() {
		tvdevicename = (TextView) findViewById(R.id.tv_devicename);

		String address = getIntent().getStringExtra("address");
		String name = getIntent().getStringExtra("devicename");
		tvdevicename.setText(name);

		list = new ArrayList<Fragment>();
		dao = new DeviceDao(this);

		app = (MyApp) getApplication();
		lampDevice = app.getLampDevice(address);
		btcolor = (ImageButton) findViewById(R.id.bt_mincolor);
		btstate = (ImageButton) findViewById(R.id.bt_minstate);
		btmusic = (ImageButton) findViewById(R.id.bt_minmusic);
		bttime = (ImageButton) findViewById(R.id.bt_mintime);
		btback = (ImageButton) findViewById(R.id.bt_minback);

		bton = (ImageButton) findViewById(R.id.bt_minon);

		tvcolor = (TextView) findViewById(R.id.tv_color);
		tvscens = (TextView) findViewById(R.id.tv_state);
		tvmusic = (TextView) findViewById(R.id.tv_music);
		tvtimers = (TextView) findViewById(R.id.tv_timing);

		// Only for country "CN": the color label gets 30 dp of left padding and the other three
		// labels 20 dp.
		if (getResources().getConfiguration().locale.getCountry()
				.equals("CN")) {
			tvcolor.setPadding(dip2px(this, 30), 0, 0, 0);
			tvscens.setPadding(dip2px(this, 20), 0, 0, 0);
			tvmusic.setPadding(dip2px(this, 20), 0, 0, 0);
			tvtimers.setPadding(dip2px(this, 20), 0, 0, 0);
		}

		if (isturn) {
			bton.setImageResource(R.drawable.switch_mainbottom2);
		}
		setBackground(1);
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 20 dp at density
	 * 1.33 gives 26.6 + 0.5 = 27.1, which becomes 27, and 30 dp at density 2.0 gives 60.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Every handled action resets isturn, defaulting to true when the extra is missing.
	 * "musicmodechanged" touches nothing else. A missing "color" extra stores 0, which the power
	 * button later turns into white.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("colorfrangment")) {
				currentcolor = intent.getIntExtra("color", 0);
				isturn = intent.getBooleanExtra("isturn", true);
			} else if (action.equals("modechanged")) {

				changmode = intent.getIntExtra("changmode", -1);
				isturn = intent.getBooleanExtra("isturn", true);
			} else if (action.equals("musicmodechanged")) {
				isturn = intent.getBooleanExtra("isturn", true);
			} else if (action.equals("statefrangment")) {
				currentcolor = intent.getIntExtra("color", 0);
				isturn = intent.getBooleanExtra("isturn", true);
			}
			// The icon follows the on/off state each broadcast reports.
			if (isturn) {
				bton.setImageResource(R.drawable.switch_mainbottom2);
			} else {
				bton.setImageResource(R.drawable.switch_mainbottom);
			}

		}
	}

	/**
	 * Unregisters the receiver that onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
