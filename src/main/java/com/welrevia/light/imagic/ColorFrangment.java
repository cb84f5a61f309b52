/*
 * Lets the user choose a lamp color from an RGB image picker and a brightness seekbar, previews it
 * on a ring image and sends it to the lamp for the activity's address extra. Picker choices arrive
 * through imageColor and seekbar releases through onStopTrackingTouch. Both pass through
 * processChangColor to sendColorData, which writes to the lamp and stores the color via DeviceDao
 * on a background thread. Picker choices and dragged seekbar values are also broadcast with the
 * colorfrangment action. A receiver registered in onCreateView and unregistered in onDestroy syncs
 * the shown color from outside and tracks the current mode in changmode.
 */
package com.welrevia.light.imagic;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatia.light.R;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.imagic.sticker.ImageRGBDelegate;

import java.util.List;

/**
 * Fragment for select color
 * 
 * 
 */
public class ColorFrangment extends Fragment implements ImageRGBDelegate {

	private MyApp app;
	private SeekBar sb;
	/**
	 * Set true by every broadcast this fragment sends, and overwritten from the BTURN extra of the
	 * TURNOROFF broadcast.
	 */
	public boolean isturn;
	private TextView tv;
	/**
	 * The base color the picker last chose, before brightness is applied. It sets the seekbar
	 * range (100 for white, 80 otherwise) and is saved to the app in onDestroy.
	 */
	private int currentColor = 0;
	private ImageRGBView rgbView = null;
	private LinearLayout rgbLayout = null;
	private LampImageView2 baiquanView = null;
	private Bitmap bitmap;
	private Bitmap after;
	private int width;
	private int height;
	private ImageView sepan;
	private Button btcolor;
	private MyBroadcastReceiver receiver;
	private final static String BTURN = "com.welrevia.light.mainfrangment.SWITCH";
	private final static String TURNOROFF = "com.welrevia.light.mainfrangment";
	private int lightValue = 0;
	/**
	 * Screen size in pixels. Exactly 480x854 or 1080x1800 previews by tinting a bitmap into sepan;
	 * every other size colors baiquanView instead.
	 */
	private int mwidth;
	private int mheight;
	/**
	 * Stays -1 until initview copies MyApp.changemode. Values 0, 1 and 2 make sendColorData send
	 * mode 3 before the color.
	 */
	public int changmode = -1;
	private int counter = 0;
	private int devicecolor;
	private float[] hsb;
	private int tmp;
	private DeviceDao dao;
	private RFLampDevice lampDevice;
	private MyDevice mydevice;
	private Intent intent;
	private String address;//mac
	/**
	 * True only after the user starts dragging. Code that sets progress itself clears it first, so
	 * onProgressChanged then only moves the label and does not preview or broadcast again.
	 */
	private boolean istouch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.color, container, false);
		IntentFilter intentFilter = new IntentFilter(TURNOROFF);
		intentFilter.addAction("colorfrangment");
		intentFilter.addAction("modechanged");
		intentFilter.addAction("state");
		intentFilter.addAction("statefrangment");
		// 这个是播放音乐的传过来的
		intentFilter.addAction("musicmodechanged");
		receiver = new MyBroadcastReceiver();
		MyApp.isswitch = false;
		getActivity().registerReceiver(receiver, intentFilter);
		app = (MyApp) getActivity().getApplication();
		dao = new DeviceDao(getActivity());
		address = getActivity().getIntent().getStringExtra("address");
		List<MyDevice> deviceList = app.getConnectdevice();
		// If several entries share the address, the last one wins. Without a match mydevice stays
		// null, and the tab opens on white and sends nothing.
		for (MyDevice deviceinfo : deviceList) {
			if (deviceinfo.getAddress() != null
					&& deviceinfo.getAddress().equals(address)) {
				mydevice = deviceinfo;
			}
		}
		initview(view);
		return view;
	}

	@SuppressLint("NewApi")
	private void initview(View view) {
		intent = new Intent("colorfrangment");
		sb = (SeekBar) view.findViewById(R.id.seekBar1);
		sb.setProgress(sb.getMax());
		tv = (TextView) view.findViewById(R.id.tv_seekbar);
		devicecolor = mydevice != null ? mydevice.getCurrentcolor() : 0;
		lampDevice = app.getLampDevice(address);

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int progressValue;

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tv.setVisibility(View.VISIBLE);
				istouch = true;
				// White gets a 0..100 brightness range and any other color
				// gets 0..80.
				if (currentColor == Color.WHITE) {
					sb.setMax(100);
				} else {
					sb.setMax(80);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tv.setVisibility(View.INVISIBLE);
				// The lamp is sent a color only once the drag ends, while the preview and
				// broadcast followed every step of the drag.
				int tmp = ColorTools.restoreColor(progressValue, currentColor);
				processChangColor(tmp);
			}

			@SuppressLint("NewApi")
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				int width = seekBar.getWidth();
				if (currentColor == Color.WHITE) {
					// Integer division truncates first: a 720-pixel bar with max 80 gives 720/80 =
					// 9, so progress 40 puts the label at 360 pixels.
					params.leftMargin = width / 100 * progress;
				} else {
					params.leftMargin = width / 80 * progress;
				}
				tv.setLayoutParams(params);
				progressValue = progress;
				tv.setText(progress + "%");
				if (istouch) {
					int tmp = ColorTools.restoreColor(progressValue,
							currentColor);
					if (mwidth == 480 && mheight == 854) {
						setBitmap(tmp);
					} else if (mwidth == 1080 && mheight == 1800) {
						setBitmap(tmp);
					} else {
						baiquanView.setColor(tmp);
					}
					sendToMainFrangment(tmp);
				}
			}
		});
		int[] rgb = new int[] { Color.red(Color.WHITE), Color.green(Color.WHITE),
				Color.blue(Color.WHITE) };
		rgbLayout = (LinearLayout) view.findViewById(R.id.rgbLayout);
		rgbView = new ImageRGBView(getActivity(), R.drawable.rgb, this);
		rgbLayout.addView(rgbView);
		baiquanView = (LampImageView2) view.findViewById(R.id.baiquanView);
		sepan = (ImageView) view.findViewById(R.id.imagevsepan);
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		mwidth = metric.widthPixels;
		mheight = metric.heightPixels;
		// devicecolor为一个int代表颜色的值
		if (devicecolor == 0x00000000) {
			devicecolor = Color.WHITE;
		}
		currentColor = devicecolor;// 保存当前颜色
		lightValue = countLight(devicecolor);// 计算亮度，也是seekbar的初始位置，恢复上次的颜色
		// The listener is already attached, but istouch is still false, so this only places the
		// label.
		sb.setProgress(lightValue);
		if (mwidth == 480 && mheight == 854) {
			baiquanView.setVisibility(View.INVISIBLE);
			setBitmap(devicecolor);
		} else if (mwidth == 1080 && mheight == 1800) {
			baiquanView.setVisibility(View.INVISIBLE);
			setBitmap(devicecolor);
		} else {
			sepan.setImageResource(R.drawable.sepan);
			baiquanView.setColor(devicecolor);
		}
		changmode = MyApp.changemode;
	}

	// 计算亮度
	private int countLight(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int[] in = new int[] { red, green, blue };
		int[] out = new int[3];
		ColorTools.RGB2HSL(in[0], in[1], in[2], out);
		// Scales HSL lightness from 0..240 to a 0..100 percent. For example, L=120 gives
		// 120*100/240 = 50.
		int light = out[2] * 100 / 240;
		return light;
	}

	// 颜色选择器中选择颜色
	@Override
	public void imageColor(int color) {
		istouch = false;
		// 计算亮度
		lightValue = countLight(color);
		// Combines the picked color with its own computed lightness, the same call the seekbar
		// uses, before previewing and sending.
		int tmp = ColorTools.restoreColor(lightValue, color);
		if (mwidth == 480 && mheight == 854) {
			setBitmap(tmp);
		} else if (mwidth == 1080 && mheight == 1800) {
			setBitmap(tmp);
		} else {
			baiquanView.setColor(tmp);
		}
		processChangColor(tmp);
		currentColor = color;// 保存当前颜色
		// The max is set before setProgress, so a lightness of 100 for white is not clamped to a
		// previous max of 80.
		if (currentColor == Color.WHITE) {
			sb.setMax(100);
		} else {
			sb.setMax(80);
		}
		sb.setProgress(lightValue);// 设置seekbar滑块的位置
		sendToMainFrangment(tmp);
	}

	/**
	 * Reuses one Intent, so each call overwrites the previous color and isturn extras before
	 * sending.
	 */
	private void sendToMainFrangment(int tmp) {
		isturn = true;
		intent.putExtra("color", tmp);
		intent.putExtra("isturn", isturn);
		getActivity().sendBroadcast(intent);
	}

	private void setBitmap(int devicecolor) {
		// Frees the previous tinted bitmap before its replacement is built.
		if (after != null) {
			after.recycle();
		}
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.baiquan);
		width = bitmap.getWidth();// 白圈的宽度
		height = bitmap.getHeight();// 白圈的高度
		Paint paint = new Paint();
		paint.setColor(devicecolor);
		after = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(after);
		// extractAlpha keeps only the ring's shape, so drawing it with the paint fills every
		// opaque pixel with the given color.
		Bitmap alpha = bitmap.extractAlpha();
		canvas.drawBitmap(alpha, 0, 0, paint);
		sepan.setImageBitmap(after);
	}

	/**
	 * 选择颜色传给灯的方法
	 * 
	 * @param lampDevice
	 * @param mydevice
	 */
	private void sendColorData(final int color, final RFLampDevice lampDevice,
			final MyDevice mydevice) {
		// With either one missing there is no lamp to address, so only a connecting toast is shown
		// and nothing is stored.
		if (lampDevice == null || mydevice == null) {
			Toast.makeText(getActivity(), R.string.connecting_device,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (MyApp.isplayed) {
				MyApp.ischanged = false;
			}
			devicecolor = color;
			new Thread() {
				public void run() {
					// While changmode is 0, 1 or 2, mode 3 goes out first, then the color, and the
					// color is saved last.
					if (changmode == 0 || changmode == 1 || changmode == 2) {
						stopChang();
					}
					lampDevice.sendLampColor(color, 0);
					mydevice.setCurrentcolor(devicecolor);
					dao.updateCurrentColor(mydevice);
				};
			}.start();

		}
	}

	private void stopChang() {
		lampDevice.sendMode(3);
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No branch sends anything to the lamp. The colorfrangment and state actions, also
			// registered, match no branch and are ignored.
			if (action.equals(TURNOROFF)) {
				isturn = intent.getBooleanExtra(BTURN, false);
			}
			if (action.equals("statefrangment")) {
				int color = intent.getIntExtra("color", 0);
				currentColor = color;
				lightValue = countLight(color);
				istouch = false;
				// White shows full progress whatever its lightness; other colors show their
				// computed lightness after the max becomes 80.
				if (color == Color.WHITE) {
					sb.setMax(100);
					sb.setProgress(100);
				} else {
					sb.setMax(80);
					sb.setProgress(lightValue);
				}
				// 480x854 and 1080x1800 screens get the bitmap preview, as in initview.
				if (mwidth == 480 && mheight == 854 || mwidth == 1080 && mheight == 1800) {
					setBitmap(color);
				} else {
					baiquanView.setColor(color);
				}
			} else if (action.equals("modechanged")) {
				// Both mode broadcasts set the same changmode, which sendColorData's background
				// thread reads later.
				changmode = intent.getIntExtra("changmode", -1);
			} else if (action.equals("musicmodechanged")) {
				changmode = intent.getIntExtra("changmode", -1);//得到所保存音频模式
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the base color, not the brightness-adjusted one, before the receiver is removed.
		app.setCurentcolor(currentColor, address);
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * MyApp chooses which lamp and device reach the callback; sendColorData then checks both for
	 * null before sending.
	 */
	private void processChangColor(final int color) {
		MyApp.getInstance().doSingleOrGroupControl(lampDevice, mydevice,
				new ILampControl() {

					@Override
					public void doLampControl(RFLampDevice lampDevice,
							MyDevice myDevice) {
						sendColorData(color, lampDevice, myDevice);
					}
				});
	}
}
