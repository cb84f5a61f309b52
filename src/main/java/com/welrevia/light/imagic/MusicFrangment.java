/*
 * Drives a music player screen that talks to MusicService only through broadcasts and switches the
 * connected lamps between two light modes alongside playback. Buttons, the list and the seek bar
 * send a CONTORL intent with an int "contorl" command (0 previous, 1 play or pause, 2 next, 3
 * seek, 4 pick a track). MyReceiver turns the service's UPDATE replies and once-a-second "ui"
 * replies into title, duration, seek position and play-button state. Lamp commands go to one
 * RFLampDevice or, under MyApp.isGroupControl, to each connected group lamp on worker threads.
 * Playing and lamp state is shared through static MyApp flags, and the last seek position is saved
 * to "state" preferences on destroy.
 */
package com.welrevia.light.imagic;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatia.light.R;
import com.welrevia.light.adapter.MyAdapter;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.entity.Music;
import com.welrevia.light.entity.MyDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class MusicFrangment extends Fragment implements View.OnClickListener{
	private static final String TAG = MusicFrangment.class.getSimpleName();
	/**
	 * Action the service listens on; commands carry an int "contorl" extra plus "sbprogress" for
	 * seeking and "postion" for a list pick, spelled exactly as the service reads them.
	 */
	private static final String CONTORL = "com.musicplayertest.contorl";
	private ListView lv;
	private Button btEdit;
	private ArrayList<Music> list;
	private TextView tvname;
	private TextView tvtime;
	private SeekBar sb;
	private ImageButton btnext;
	private ImageButton btplay;
	private ImageButton btpre;
	private Button btbaoshan;
	private Button btjianbian;
	private MyAdapter adapter;
	private int state=0;
	/**
	 * Last playback position in milliseconds from the service's "seek" extra; overwritten on every
	 * received broadcast and saved in onDestroy.
	 */
	public int progress;
	/**
	 * Mirrors the service's last reported state: true after update 1 (playing), false after update
	 * 2 (paused). A track change while it is false is treated as starting playback, so the lamps
	 * are switched on too.
	 */
	private boolean isplay=false;
    private MyReceiver receiver;
    private static final String UPDATE = "com.musicplayertest.update";
    boolean onplay = false;
    private 	MyApp app;
	private MyDevice mydevice;
	private RFLampDevice device ;
	/**
	 * Current light mode: 1 after bt_baoshan, 2 (the default) after bt_jianbian; sent to the lamps
	 * as the start mode.
	 */
	private int mode = 2;
	/**
	 * Counts the "connecting" toasts shown on a play report, so that toast appears at most once
	 * per fragment.
	 */
	private int count = 0;
	private boolean isturn;
	/**
	 * Which mode button is highlighted; sendChangBroadcast maps 1 to extra value 1 and 2 to extra
	 * value 0.
	 */
	private int changmode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.music, container, false);
		receiver = new MyReceiver();
		app=(MyApp) getActivity().getApplication();
		String address=getActivity().getIntent().getStringExtra("address");
		// Lamp for the address this activity was opened with; when it is null, lamp commands are
		// skipped or a connecting toast is shown instead.
		device=app.getLampDevice(address);
		// When several connected entries match, the last one wins; mydevice stays null when none
		// does.
		for (MyDevice device : app.getConnectdevice()) {
			if (device.getAddress() != null) {
				if (device.getAddress().equals(address)) {
					mydevice = device;
				}
			}
		}
		list=app.getMusic();
		// Listens for both UPDATE and the service's per-second "ui" progress action; onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter(UPDATE);
		filter.addAction("ui");
		getActivity().registerReceiver(receiver, filter);
		Intent intent=new Intent(getActivity(),MusicService.class);
		getActivity().startService(intent);
		// Any exception from view setup is swallowed and the inflated view is still returned.
		try {
			initview(view);
		} catch (Exception e) {

		}
		// Reads the lamps' color arrays only while app.lampColors is empty.
		getColorArrayInLamp();
		return view;
	}

private void initview(View view){
	MyApp.ischanged=true;
	btnext = (ImageButton) view.findViewById(R.id.bt_next);
	btnext.setOnClickListener(this);
	btpre = (ImageButton) view.findViewById(R.id.bt_pre);
	btpre.setOnClickListener(this);
	btplay = (ImageButton) view.findViewById(R.id.bt_play);
	btplay.setOnClickListener(this);
	tvname=(TextView) view.findViewById(R.id.tvname);
	String name=app.getCurrentMusic().getName();
	tvname.setText(name);
	tvtime=(TextView) view.findViewById(R.id.time);
	btEdit = (Button) view.findViewById(R.id.bt_edit);
	btEdit.setOnClickListener(this);
	btbaoshan = (Button) view.findViewById(R.id.bt_baoshan);
	btbaoshan.setOnClickListener(this);
	btjianbian = (Button) view.findViewById(R.id.bt_jianbian);
	btjianbian.setOnClickListener(this);
	// getTime is treated as milliseconds since the epoch and shown as minutes and seconds in UTC;
	// 125000 shows "02:05" in every time zone.
	SimpleDateFormat sdf=new SimpleDateFormat("mm:ss");
	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	String stime=sdf.format(new java.sql.Date(app.getCurrentMusic().getTime()));
	tvtime.setText(stime);
	sb=(SeekBar) view.findViewById(R.id.seek);
	SharedPreferences sp = getActivity().getSharedPreferences("state",
			Context.MODE_PRIVATE);
	// The seek bar runs in milliseconds: max is the track duration and progress the saved
	// position, so a 3-minute track gives a max of 180000.
	sb.setMax((int) app.getCurrentMusic().getTime());
	// Restores the position saved by onDestroy, or 0 when none was saved.
	int current=sp.getInt("progress", 0);
	sb.setProgress(current);
	lv=(ListView) view.findViewById(R.id.listView1);
	adapter=new MyAdapter(getActivity(),list);
	lv.setAdapter(adapter);
	lv.setSelection(app.getCurrent());
	// Highlights the current track; notifyDataSetInvalidated makes the list redraw so the
	// highlight shows.
	adapter.setSelectitem(app.getCurrent());
	adapter.notifyDataSetInvalidated();
	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only the final thumb position is sent, as command 3 with the position in
			// milliseconds. The service seeks there, or loads and pauses the track if it was
			// stopped.
			int sbcurrent=sb.getProgress();
			Intent intent=new Intent(CONTORL);
			intent.putExtra("contorl", 3);
			intent.putExtra("sbprogress", sbcurrent);
			getActivity().sendBroadcast(intent);
			return;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			return;
			
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	});
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Command 4 asks the service to play the tapped row; the service ignores positions
			// outside the music list.
			Intent intent=new Intent(CONTORL);
			intent.putExtra("contorl", 4);
			intent.putExtra("postion", position);
			lv.setSelection(position);
			adapter.setSelectitem(position);
			// When nothing was playing, the pick starts playback: lamps that are not yet on are
			// started in the current mode, and that mode's button is highlighted.
			if(isplay==false){
				if (mode == 1) {
					if (!MyApp.isonplay) {
						processLampControl(0);
						MyApp.isonplay = true;
					}
					changmode = 1;
					btbaoshan.setTextColor(Color.BLUE);
				} else if (mode == 2) {
					if (!MyApp.isonplay) {
						processStopOrStartAllLamp(mode);
						MyApp.isonplay = true;
					}
					changmode = 2;
					btjianbian.setTextColor(Color.BLUE);
				}
			}
			adapter.notifyDataSetInvalidated();
			getActivity().sendBroadcast(intent);
		}
	});
	
}
	@Override
	public void onClick(View v) {
		// One intent is built per click; only the branches that set "contorl" send it.
		Intent intent=new Intent(CONTORL);
		switch (v.getId()) {
		case R.id.bt_play:
			processPlayOrPause(intent);
			break;
		case R.id.bt_edit:
			// While MyApp.isonplay is set, the play/pause path runs first (pausing or resuming the
			// service and, with a device, switching the lamps off) before the custom-mode screen
			// opens.
			if (MyApp.isonplay) {
				processPlayOrPause(intent);
			}
			Intent intentEdit = new Intent(getActivity(),
					CustomMusicModeActivity.class);
			startActivity(intentEdit);
			break;
		case R.id.bt_baoshan:
			// Mode buttons act only while playing: they restart the lamps in the new mode and swap
			// highlights. In group control, mode 1 is preceded by stop code 0 and mode 2 by stop
			// code 3.
			if (isplay) {
				mode = 1;
				changmode=1;
				processLampControl(0);
				btbaoshan.setTextColor(Color.BLUE);
				btjianbian.setTextColor(Color.WHITE);
			}
			break;
		case R.id.bt_next:
			// Command 2 goes to the service first; the lamp block below matches the list-pick
			// case.
			intent.putExtra("contorl",2);
			getActivity().sendBroadcast(intent);
			if(isplay==false){
				if (mode == 1) {
					if (!MyApp.isonplay) {
						processLampControl(0);
						MyApp.isonplay = true;
					}
					changmode = 1;
					btbaoshan.setTextColor(Color.BLUE);
				} else if (mode == 2) {
					if (!MyApp.isonplay) {
						processStopOrStartAllLamp(mode);
						MyApp.isonplay = true;
					}
					changmode = 2;
					btjianbian.setTextColor(Color.BLUE);
				}
			}
			break;
		case R.id.bt_jianbian:
			if (isplay) {
				mode = 2;
				changmode=2;
				processLampControl(3);
				btjianbian.setTextColor(Color.BLUE);
				btbaoshan.setTextColor(Color.WHITE);
			}
			break;
		case R.id.bt_pre:
			intent.putExtra("contorl",0);
			getActivity().sendBroadcast(intent);
			// Same start-on-first-play check as next, but mode 1 sends a single start code and
			// mode 2 a stop-then-start, and changmode is left as it was.
			if(isplay==false){
				if (mode == 1) {
					if (!MyApp.isonplay) {
						processStopOrStartAllLamp(mode);
						MyApp.isonplay = true;
					}
					btbaoshan.setTextColor(Color.BLUE);
				} else if (mode == 2) {
					if (!MyApp.isonplay) {
						processLampControl(0);
						MyApp.isonplay = true;
					}
					btjianbian.setTextColor(Color.BLUE);
				}
			}
			break;
		}
	}

	/**
	 * Sends one mode code to every connected group lamp when group control is on, otherwise to the
	 * single device if present, with no toast when it is absent.
	 */
	private void processStopOrStartAllLamp(int stopOrStartMode) {
		if (MyApp.isGroupControl) {
			stopOrStartAllMode(stopOrStartMode);
		} else {
			if (device != null) {
				device.sendMode(stopOrStartMode);
			}
		}
	}

	/**
	 * Restarts the lamps in the current mode. Group control sends stopMode and then mode to each
	 * lamp, 100 ms apart. A single device gets 0 and then mode, and a missing device shows a
	 * connecting toast instead.
	 */
	private void processLampControl(int stopMode) {
		if (MyApp.isGroupControl) {
			stopAndStartAllMode(stopMode, mode);
		} else {
			if (device != null) {
				device.sendMode(0);
				device.sendMode(mode);
			} else {
				Toast.makeText(getActivity(), R.string.connecting_device, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	/**
	 * Sends play/pause (command 1) unless the list is empty. With a device present it also flips
	 * MyApp.isonplay: when on, the lamps get mode 0; when off, they restart in the current mode.
	 * It then publishes the mode: mode 1 gives changemode 1, anything else 0.
	 */
	private void processPlayOrPause(Intent intent) {
		if (list.size() == 0) {
			Toast.makeText(getActivity(), R.string.nomusic, Toast.LENGTH_SHORT).show();
		} else {
			intent.putExtra("contorl", 1);
			getActivity().sendBroadcast(intent);
			if (device != null) {
				if (MyApp.isonplay) {
					processStopOrStartAllLamp(0);
					MyApp.isonplay = false;
				} else {
					processLampControl(0);
					MyApp.isonplay = true;
				}
				MyApp.ischanged = true;
				if (mode == 1) {
					changmode = 1;
					MyApp.changemode = 1;
					sendChangBroadcast();
					btbaoshan.setTextColor(Color.BLUE);
				} else {
					changmode = 2;
					MyApp.changemode = 0;
					sendChangBroadcast();
					btjianbian.setTextColor(Color.BLUE);
				}
			}
		}
	}
	
	/**
	 * Each lamp gets its own sender thread; the 10 ms pause between spawns spaces out the writes.
	 */
	public void stopOrStartAllMode(int stopOrStartMode) {
		for (int i = 0; i < app.getLampGroupConnected().size(); i++) {
			RFLampDevice lampDevice = app.getLampGroupConnected().get(i);
			MyDevice deviceInfo = null;
			for (int j = 0; j < app.getConnectdevice().size(); j++) {
				deviceInfo = app.getConnectdevice().get(j);
				if (lampDevice.deviceMac.equals(deviceInfo.getAddress())) {
					break;
				}
			}
				stopOrStartMode(stopOrStartMode,lampDevice);
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same walk as stopOrStartAllMode, but each thread sends a stop code and then the start code.
	 */
	public void stopAndStartAllMode(int stopMode, int startMode) {
		for (int i = 0; i < app.getLampGroupConnected().size(); i++) {
			RFLampDevice lampDevice = app.getLampGroupConnected().get(i);
			MyDevice deviceInfo = null;
			for (int j = 0; j < app.getConnectdevice().size(); j++) {
				deviceInfo = app.getConnectdevice().get(j);
				if (lampDevice.deviceMac.equals(deviceInfo.getAddress())) {
					break;
				}
			}
			stopAndStartMode(stopMode, startMode, lampDevice);
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}
	private void stopOrStartMode(final int yourMode, final RFLampDevice lampDevice) {
		new Thread(new Runnable() {
			public void run() {
				lampDevice.sendMode(yourMode);
			}
		}).start();
	}

	/**
	 * The 100 ms gap between the two codes runs on the worker thread, so the caller does not wait
	 * for it.
	 */
	private void stopAndStartMode(final int stopMode, final int startMode,
			final RFLampDevice lampDevice) {
		new Thread(new Runnable() {
			public void run() {
				lampDevice.sendMode(stopMode);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				lampDevice.sendMode(startMode);
			}
		}).start();
	}
	
	/**
	 * Broadcasts "musicmodechanged" with isturn true; changmode 1 maps to extra 1, 2 maps to 0,
	 * and any other value sends no changmode extra.
	 */
	public void sendChangBroadcast() {
		Intent intent = new Intent("musicmodechanged");
		isturn = true;
		intent.putExtra("isturn", isturn);
		if(changmode==1){
			intent.putExtra("changmode", 1);
		}else if(changmode==2){
			intent.putExtra("changmode", 0);
		}
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * Saves the last received position and the current track index, then unregisters the receiver.
	 */
	@Override
	public void onDestroy() {
		//保存状态
		SharedPreferences sp = getActivity().getSharedPreferences("state", Context.MODE_PRIVATE);
		sp.edit().putInt("progress", progress).commit();
		sp.edit().putInt("index", app.getCurrent()).commit();
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Runs only when app.lampColors is empty. A background thread requests red, blue and green
	 * arrays 300 ms apart, with 500 ms between lamps in group mode.
	 */
	public void getColorArrayInLamp() {
		if (app.lampColors.size() <= 0) {
			new Thread() {
				RFLampDevice lampDevice;

				@Override
				public void run() {
					try {
						if (!MyApp.isGroupControl) {
							// Reads nothing when no lamp matches MyApp.mac.
							lampDevice = app.getLampDevice(MyApp.mac);
							if (lampDevice == null)
								return;
							lampDevice.sendReadRedColorArray();
							Thread.sleep(300);
							lampDevice.sendReadBlueColorArray();
							Thread.sleep(300);
							lampDevice.sendReadGreenColorArray();
						} else {
							for (RFLampDevice lampDevice : app.getConnectRf()) {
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
	}
	
	/**
	 * Every UPDATE or "ui" broadcast refreshes the title, duration text, seek max and position
	 * from the app's current track, but only UPDATE moves the list highlight. Update 1 shows pause
	 * and marks playing; update 2 shows play and, with a device, clears the mode highlights; 0 or
	 * a missing value changes neither.
	 */
	class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			int update=intent.getIntExtra("update",-1);
			// A missing "seek" extra resets the stored position to 0.
			progress=intent.getIntExtra("seek", 0);
			if(action.equals(UPDATE)){
				lv.setSelection(app.getCurrent());
				adapter.setSelectitem(app.getCurrent());
				adapter.notifyDataSetInvalidated();
			}
			Music m=app.getCurrentMusic();
			tvname.setText(m.getName());
			SimpleDateFormat sdf=new SimpleDateFormat("mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String stime=sdf.format(new java.sql.Date(m.getTime()));
			tvtime.setText(stime);
			sb.setMax((int)m.getTime());
			sb.setProgress(progress);
			switch (update) {
			case 1:
				btplay.setImageResource(R.drawable.pause);
				isplay=true;
				MyApp.isplayed=true;
				// Only the first play report without a lamp shows the toast.
				if (device == null && count == 0) {
					Toast.makeText(getActivity(), R.string.connecting_device, Toast.LENGTH_SHORT)
							.show();
					count=count+1;
				}
				break;
			case 2:
				btplay.setImageResource(R.drawable.play);
				isplay=false;
				MyApp.ischanged=true;
				MyApp.isplayed=false;
				if (device != null) {
					btjianbian.setTextColor(Color.WHITE);
					btbaoshan.setTextColor(Color.WHITE);
				}
				break;

			default:
				break;
			}
		}
	}
}
