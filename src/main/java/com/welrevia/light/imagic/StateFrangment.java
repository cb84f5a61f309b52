/*
 * Runs a lamp-control screen with six preset colour tiles, three effect-mode tiles and three
 * user-editable colour slots, and sends each choice to an RFLampDevice on a background thread.
 * onCreateView finds the device and its stored MyDevice record by the "address" extra, then
 * initview loads the slot names and colours and tints each slot image. A long press on a slot, or
 * a tap on a slot with no saved colour, opens a popup editor in which a colour wheel (calling back
 * imageColor) and a brightness seek bar preview and send colours live. The chosen colour waits in
 * the bitmaptmp fields until confirm saves it through DeviceDao. Every command calls stopMode
 * before its own command and then sends a "statefrangment" or "modechanged" broadcast.
 */
package com.welrevia.light.imagic;

import java.util.List;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatia.light.R;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.dao.DeviceDao;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.imagic.sticker.ImageRGBDelegate;

/**
 * Implements OnClickListener for all tiles and ImageRGBDelegate so the colour wheel inside the
 * editor popup can report picked colours through imageColor.
 */
public class StateFrangment extends Fragment implements OnClickListener, ImageRGBDelegate {
	public static final int MINGLIANG = 0;
	public static final int YUEGUANG = 1;
	public static final int YUEDU = 2;
	public static final int LENGLIE = 3;
	public static final int WENNUAN = 4;
	public static final int MEIHUO = 5;
	public static final int BIANJI1 = 6;
	public static final int BIANJI2 = 7;
	public static final int BIANJI3 = 8;

	private MyApp app;
	/**
	 * Looked up by address in onCreateView; the command methods null-check the device handed to
	 * them by doSingleOrGroupControl, not this field.
	 */
	private RFLampDevice device;
	private ImageButton mingliang, yueguang, yuedu, lenglie, wennuan, meihuo,
			btcolor;
	private RelativeLayout rmingliang, ryueguang, ryuedu,rlenglie,rwennuan,rmiehuo,rbianji1, rbianji2, rbianji3;
	/**
	 * Pending colour for slot 1 picked in the editor; 0 means nothing was picked, so confirm keeps
	 * the slot's stored colour.
	 */
	protected int bitmaptmp = 0;
	protected int bitmaptmp2 = 0;
	protected int bitmaptmp3 = 0;
	/**
	 * Saved colour per slot, loaded from mydevice in initview; 0 means never saved, and both
	 * setBitmap and confirm turn 0 into white.
	 */
	private int color1 = 0, color2 = 0, color3 = 0;
	private EditText et;
	private TextView tvbianji1, tvbianji2, tvbianji3;
	private ImageView sepan, ivdengba, ivdengba2, ivdengba3, bianji1, bianji2,bianji3;
	/**
	 * Created lazily in showpoupwindow and set back to null on confirm, which makes the next open
	 * inflate a new editor view.
	 */
	private PopupWindow popdevice,firstpopdevice;
	private ImageView btconfim;
	/**
	 * mwidth and myheight hold the screen's pixel size, read when the popup is built, and decide
	 * whether the sepan image or the ring view shows the preview colour.
	 */
	private int width, height, bwidth, bheight,myheight,mwidth,modelcolor,modelcolor2,modelcolor3;
	private RelativeLayout baoshan,manshan,jianbian;
	private float[] hsb;
	private SeekBar sb;
	private TextView tv;
	/**
	 * istouch is set when the user starts dragging the seek bar and cleared when the wheel reports
	 * a colour, so only user drags send colours from onProgressChanged.
	 */
	private boolean istouch ,isturn;
	private Bitmap bitmap, after, abm, bbm;
	private LinearLayout rgbLayout = null;
	private ImageView ivdengtou10;
	private LampImageView2 baiquanView = null;
	private ImageRGBView rgbView = null;
	/**
	 * Last effect mode chosen; copied into MyApp.changemode and into the "modechanged" broadcast.
	 */
	private int changmode;

	/**
	 * One shared intent for the "statefrangment" broadcast; each send overwrites its extras.
	 */
	private Intent intent;
	private DeviceDao dao;
	private MyDevice mydevice;
	private View bianjiview;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.statetest, container, false);
		
		String address = getActivity().getIntent().getStringExtra("address");
		app = (MyApp) getActivity().getApplication();
		device = app.getLampDevice(address);
		MyApp.isswitch = false;
		// If several connected records share the address, the last match wins.
		List<MyDevice> list = app.getConnectdevice();
		for (MyDevice mybtdevice : list) {
			if (mybtdevice.getAddress() != null
					&& mybtdevice.getAddress().equals(address)) {
				mydevice = mybtdevice;
			}
		}
		intent = new Intent("statefrangment");
		dao = new DeviceDao(getActivity());
		//获取视图
		initview(view);
		setListeners();
		return view;
	}
	private void setListeners(){
		rbianji1.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Records the slot in showpotion so that later wheel callbacks know which pending
				// colour field to fill.
				showpoupwindow(1);
				showpotion = 1;
				return false;
			}
		});
		rbianji2.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
					showpoupwindow(2);
					showpotion = 2;
				return false;
			}
		});
		rbianji3.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showpoupwindow(3);
				showpotion = 3;
					return false;
			}
		});
	}
	@SuppressLint("InflateParams")
	protected void showpoupwindow(final int color) {
		int height = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		int width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		// Popup height is 5/7 of the display height minus a fifth of the slot image's height; e.g.
		// a 1920 px display and a 200 px image give 1920/7*5 - 40 = 274*5 - 40 = 1330 px.
		int mheight = bianji1.getHeight()/5;
			// While the popup is kept, its inflated view, wheel and ring view are reused across
			// openings.
			if (popdevice == null) {
				bianjiview = View.inflate(getActivity(), R.layout.bianji, null);
				
				popdevice = new PopupWindow(null, width, height / 7 * 5
						- mheight);
				rgbLayout = (LinearLayout) bianjiview
						.findViewById(R.id.rgbLayout_bianji);
				rgbView = new ImageRGBView(getActivity(),
						R.drawable.rgb, this);
				rgbLayout.addView(rgbView);
				baiquanView = (LampImageView2) bianjiview
						.findViewById(R.id.baiquanView_bianji);				
				sepan = (ImageView) bianjiview.findViewById(R.id.imageView1);
				DisplayMetrics metric = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
				mwidth = metric.widthPixels;
				myheight = metric.heightPixels;
			}
			// Only 480x854 and 1080x1800 screens hide the ring view; other screens give sepan its
			// fixed drawable and tint the ring view instead.
			if(mwidth==480&&myheight==854){
				baiquanView.setVisibility(View.INVISIBLE);
			}else if(mwidth==1080&&myheight==1800){
				baiquanView.setVisibility(View.INVISIBLE);
			}else{
				sepan.setImageResource(R.drawable.sepan);
			}
			popdevice.setContentView(bianjiview);
			// Focusable so the name field can receive keyboard input while the popup is shown.
			popdevice.setFocusable(true);
			popdevice.setAnimationStyle(R.style.AnimationPreview);
			popdevice.showAsDropDown(ivdengtou10);
			btconfim = (ImageView) bianjiview.findViewById(R.id.bt_bianjiconfim);
			
			et = (EditText) bianjiview.findViewById(R.id.et_bianji);
			et.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Clears the placeholder or previous name as soon as the field gains focus.
					if(hasFocus){
						et.getText().clear();
					}
				}
			});
			// Seeds currentColor and lightValue from the slot's saved colour so the seek bar
			// starts at that colour's lightness; a missing name shows the long-press placeholder,
			// and slot 3 also treats an empty name as missing.
			switch (color) {
			case 1:
				currentColor = color1;
				lightValue = countLight(color1);
				String mode = mydevice.getMode1();
				if(mode==null){
					et.setText(getResources().getString(R.string.long_press_to_edit));
				}else{
					et.setText(mode);
				}
				if(mwidth==480&&myheight==854){
					setBaiQuanColor(color1);
				}else {
					baiquanView.setColor(color1);
				}
				break;
			case 2:
				modelcolor2 = mydevice.getColor2();
				currentColor = color2;
				lightValue = countLight(color2);
				String mode2 = mydevice.getMode2();
				if(mode2==null){
					et.setText(getResources().getString(R.string.long_press_to_edit));
				}else{
					et.setText(mode2);
				}
				if(mwidth==480&&myheight==854){
					setBaiQuanColor(color2);
				}else {
					baiquanView.setColor(color2);
				}
				break;
			case 3:
				modelcolor3 = mydevice.getColor3();
				currentColor = color3;
				lightValue = countLight(color3);
				String mode3 = mydevice.getMode3();
				if(mode3==null||mode3.equals("")){
					et.setText(getResources().getString(R.string.long_press_to_edit));
				}else{
					et.setText(mode3);
				}
				baiquanView.setColor(color3);
				if(mwidth==480&&myheight==854){
					setBaiQuanColor(color3);
				}else {
					baiquanView.setColor(color3);
				}
				
				break;
			}
			
			// Confirm saves the trimmed name and the colour for the slot captured in color, closes
			// the popup and retints the slot image.
			btconfim.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				String name = et.getText().toString().trim();
				switch (color) {
				case 1:
					//设置文本框的文本和颜色
					tvbianji1.setText(name);
					// Names shorter than 10 characters get size 15, longer ones size 10; e.g.
					// "Reading" (7 characters) stays at 15.
					if(name.length()<10){
						tvbianji1.setTextSize(15);
					}else{
						tvbianji1.setTextSize(10);
					}
					// Short slot 1 names under the US locale get the same 40 px left padding that
					// initview gives slot 1.
					if(getResources().getConfiguration().locale.getCountry().equals("US")&&name.length()<10){
						tvbianji1.setPadding(40, 0, 0, 0);
					}
					//保存颜色，存在数据库
					if(bitmaptmp!=0){
						// A nonzero pending colour replaces the stored one; turning 0 into white
						// then marks the slot as saved, so a later tap sends the colour instead of
						// reopening the editor.
						color1 = bitmaptmp;	
					}
					if (color1 == 0) {
						color1 = Color.WHITE;
					}
					mydevice.setColor1(color1);
					mydevice.setMode1(name);
					dao.updateDevice(mydevice);
					break;
				case 2:
					//设置文本框的文本和颜色
					tvbianji2.setText(name);
					if(name.length()<10){
						tvbianji2.setTextSize(15);
					}else{
						tvbianji2.setTextSize(10);
					}
					//保存颜色
					if(bitmaptmp2!=0){
						color2 = bitmaptmp2;	
					}
					if (color2 == 0) {
						color2 = Color.WHITE;
					}
					mydevice.setColor2(color2);
					mydevice.setMode2(name);
					dao.updateDevice(mydevice);
					break;
				case 3:
					//设置文本框的文本和颜色
					tvbianji3.setText(name);
					if(name.length()<10){
						tvbianji3.setTextSize(15);
					}else{
						tvbianji3.setTextSize(10);
					}
					//保存颜色
					if(bitmaptmp3!=0){
						color3 = bitmaptmp3;	
					}
					if (color3 == 0) {
						color3 = Color.WHITE;
					}
					mydevice.setColor3(color3);
					mydevice.setMode3(name);
					dao.updateDevice(mydevice);
					break;
					default:
						break;
				}
				popdevice.dismiss();
				// Nulling forces the next showpoupwindow to rebuild the editor from scratch.
				popdevice = null;
				//修改图片的颜色
				setBitmap(color);
				}
			});
			 sb = (SeekBar) bianjiview
					.findViewById(R.id.seekBar1_bianji);
			    //设置进度条的进度
				if(currentColor==Color.WHITE){
					sb.setProgress(100);
				}else{
					sb.setProgress(lightValue);
				}
			 tv = (TextView) bianjiview
					.findViewById(R.id.tv_seekbar_bianji);
				sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						tv.setVisibility(View.INVISIBLE);
						lightValue = seekBar.getProgress();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						tv.setVisibility(View.VISIBLE);
						if(currentColor==Color.WHITE){
							// The range is 0-100 for white and 0-80 for any other colour, chosen
							// whenever a drag starts.
							sb.setMax(100);
						}else {
							sb.setMax(80);
						}
						istouch =true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						int index = seekBar.getProgress();

						LayoutParams paramsStrength = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						// The percentage label follows the thumb at (width / max) * progress; with
						// a 400 px bar and max 80 that is 5 px per step, so progress 40 puts it at
						// 200 px, and the integer division truncates.
						int width = seekBar.getWidth();
						if(currentColor==Color.WHITE){
							paramsStrength.leftMargin = (width / 100) * index;
						}else{
							paramsStrength.leftMargin = (width / 80) * index;
						}
						
						tv.setText(Integer.toString(progress) + "%");
						tv.setLayoutParams(paramsStrength);
						//写改变图片的逻辑
							   if(istouch){
								   final int tmp = ColorTools.restoreColor(progress, currentColor);
								if(mwidth==480&&myheight==854){
									setBaiQuanColor(tmp);
								}else if(mwidth==1080&&myheight==1800){
									setBaiQuanColor(tmp);
								}else {
									baiquanView.setColor(tmp);
								}
								if(color==1){
									bitmaptmp=tmp;
									}else if(color==2){
										bitmaptmp2=tmp;
									}else{
										bitmaptmp3=tmp;
									}
									new Thread(){
									    public void run() {
									    	sendColorData(tmp);
									    };
									}.start();
							   }	
					}
				});
	}
	/**
	 * Tints the dengtou drawable with the slot's colour by drawing its alpha mask with a coloured
	 * paint, so every visible pixel takes that colour and keeps its own transparency.
	 */
	protected void setBitmap(final int mode) {
		// 设置一张白色的图片。
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.dengtou);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		//对图片进行渲染，好像可以直接的替换颜色
		Paint p = new Paint();
		//判断选择了那一个item
		if (mode == 1) {
			if (color1 == 0) {
				color1 = Color.WHITE;
			}
			p.setColor(color1);
		}else if(mode == 2){
			if (color2 == 0) {
				color2 = Color.WHITE;
			}
			p.setColor(color2);
		}
		else {
			if (color3 == 0) {
				color3 = Color.WHITE;
			}
			p.setColor(color3);
		}
		// 创建可以编辑的位图。
		after = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		// 创建画布
		Canvas ca = new Canvas(after);
		// 它会提取原图的alphapart,颜色，点的透明度，别的画 不行
		Bitmap alphaBitmap = bitmap.extractAlpha();
		// 根据alphapart来自动填色
		ca.drawBitmap(alphaBitmap, 0, 0, p);
		if (mode == 1) {
			bianji1.setImageBitmap(after);
		}else if(mode == 2){
			bianji2.setImageBitmap(after);
		}
		else {
			bianji3.setImageBitmap(after);
		}

	}

	/**
	 * Loads names and colours first, because each setBitmap call reads color1..color3 and needs
	 * its ImageView assigned just before it.
	 */
	private void initview(View view) {
		String mode1 = mydevice.getMode1();
		color1 = mydevice.getColor1();
		String mode2 = mydevice.getMode2();
		color2 = mydevice.getColor2();
		String mode3 = mydevice.getMode3();
		color3 = mydevice.getColor3();
		// bianji灯头
		bianji1 = (ImageView) view.findViewById(R.id.iv_dengtou);
		setBitmap(1);
		// 灯泡
		ivdengba = (ImageView) view.findViewById(R.id.iv_dengba);

		// bianji灯头
		bianji2 = (ImageView) view.findViewById(R.id.iv_dengtou2);
		setBitmap(2);
		// 灯泡
		ivdengba2 = (ImageView) view.findViewById(R.id.iv_dengba2);
		//弹窗的锚点
		ivdengtou10 = (ImageView) view.findViewById(R.id.iv_dengba10);

		// bianji灯头
		bianji3 = (ImageView) view.findViewById(R.id.iv_dengtou3);
		setBitmap(3);
		// 灯泡
		ivdengba3 = (ImageView) view.findViewById(R.id.iv_dengba3);

		//明亮
		rmingliang = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout_mingliang);
		rmingliang.setOnClickListener(this);
		//月光
		ryueguang = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout1_yueguang);
		ryueguang.setOnClickListener(this);
		//月读
		ryuedu = (RelativeLayout) view.findViewById(R.id.RelativeLayout_yuedu);
		ryuedu.setOnClickListener(this);
		//冷冽
		rlenglie = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout_lenglie);
		rlenglie.setOnClickListener(this);
		//温暖
		rwennuan = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout_wennuan);
		rwennuan.setOnClickListener(this);
		//美活
		rmiehuo = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout1_meihuo);
		rmiehuo.setOnClickListener(this);
		//渐变
		jianbian = (RelativeLayout) view.findViewById(R.id.RelativeLayout_jianbian);
		jianbian.setOnClickListener(this);
		//爆闪
		baoshan = (RelativeLayout) view.findViewById(R.id.RelativeLayout_baoshan);
		baoshan.setOnClickListener(this);
		//慢闪
		manshan = (RelativeLayout) view.findViewById(R.id.RelativeLayout1_manshan);
		manshan.setOnClickListener(this);
		//bianji1
		rbianji1 = (RelativeLayout) view.findViewById(R.id.RelativeLayout_binaji1);
		rbianji1.setOnClickListener(this);
		rbianji2 = (RelativeLayout) view.findViewById(R.id.RelativeLayout_bianji2);
		rbianji2.setOnClickListener(this);
		rbianji3 = (RelativeLayout) view.findViewById(R.id.RelativeLayout_bianji3);
		rbianji3.setOnClickListener(this);
		//设置bianji模式
		tvbianji1=(TextView) view.findViewById(R.id.tv_bianji1);
		// Slot labels are sized by name length, then the locale block below may override those
		// sizes.
		if(mode1!=null){
			tvbianji1.setText(mode1);				
			if(mode1.length()<10){
				tvbianji1.setTextSize(15);
			}else{
				tvbianji1.setTextSize(10);
			}
		}
		tvbianji2=(TextView) view.findViewById(R.id.tv_bianji2);
		if(mode2!=null){
			tvbianji2.setText(mode2);				
			if(mode2.length()<10){
				tvbianji2.setTextSize(15);
			}else{
				tvbianji2.setTextSize(10);
			}
		}
		tvbianji3=(TextView) view.findViewById(R.id.tv_bianji3);
		if(mode3!=null){
			tvbianji3.setText(mode3);				
			if(mode3.length()<10){
				tvbianji3.setTextSize(15);
			}else{
				tvbianji3.setTextSize(10);
			}
		}
		//设置区域
		if(getResources().getConfiguration().locale.getCountry().equals("CN")){
			tvbianji1.setTextSize(15);
			tvbianji1.setPadding(40, 0, 0, 0);
			tvbianji2.setTextSize(15);
			tvbianji3.setTextSize(15);
		}else if (getResources().getConfiguration().locale.getCountry()
				.equals("TW")) {
			tvbianji1.setTextSize(15);
			tvbianji1.setPadding(40, 0, 0, 0);
			tvbianji2.setTextSize(15);
			tvbianji3.setTextSize(15);
		} else if (getResources().getConfiguration().locale.getCountry()
				.equals("US")) {
			//进行判断
			if(mode1==null||mode1.length()>=10){
				tvbianji1.setTextSize(10);
				tvbianji1.setPadding(40, 0, 0, 0);
				tvbianji2.setTextSize(10);
				tvbianji3.setTextSize(10);
			}else{
				tvbianji1.setTextSize(15);
				tvbianji1.setPadding(40, 0, 0, 0);
				tvbianji2.setTextSize(15);
				tvbianji3.setTextSize(15);
				}
			}
	}
	
	
	@Override
	public void onClick(View v) {
		byte[] send = new byte[3];
		send[0] = 0;
		switch (v.getId()) {
		case R.id.RelativeLayout_mingliang://明亮
			// 0xff,0xff,0xff
			int mingliang = Color.rgb(255,255,255);
			sendcolorData(mingliang);
			break;
		case R.id.RelativeLayout_yuedu:
			// 0x16,0x27,0x5f
			int yuedu = Color.rgb(22,39,95);
			sendcolorData(yuedu);
			break;
		case R.id.RelativeLayout1_yueguang:
			// 0xf6,0xe3,0xa1
			int yueguang = Color.rgb(246, 227, 161);
			sendcolorData(yueguang);
			break;
		case R.id.RelativeLayout_lenglie:
			// 0x10,0xa3,0x90
			int lenglie = Color.rgb(16, 163, 144);
			sendcolorData(lenglie);
			break;
		case R.id.RelativeLayout_wennuan:
			// 0xe7,0x53,0x12
			int wennuan = Color.rgb(231, 83, 18);
			sendcolorData(wennuan);
			break;
		case R.id.RelativeLayout1_meihuo:
			// 0x99,0x1b,0x3f
			int meihuo = Color.rgb(153, 27, 63);
			sendcolorData(meihuo);
			break;
		case R.id.RelativeLayout_jianbian://渐变
			processLampMode(0, 2);
			break;
		case R.id.RelativeLayout_baoshan://爆闪
			processLampMode(1, 1);
			break;
		case R.id.RelativeLayout1_manshan://慢闪
			processLampMode(2, 4);
			break;
		
		case R.id.RelativeLayout_binaji1:
			// Reads the colour from mydevice, which confirm updates together with color1.
			processColorEdit(mydevice.getColor1(), 1);
			break;
		case R.id.RelativeLayout_bianji2:
			processColorEdit(mydevice.getColor2(), 2);
			break;
		case R.id.RelativeLayout_bianji3:
			processColorEdit(mydevice.getColor3(), 3);
			break;

			default:
			break;
		}
		// Runs after every click, including ids that match no case.
		if(MyApp.isplayed){
			MyApp.ischanged = false;
		}
	}
	
	/**
	 * 未设置颜色时打开编辑窗口，否则发送保存的颜色
	 */
	private void processColorEdit(final int color, final int editMode) {
		// A stored colour of 0 means the slot was never saved (saving turns 0 into white), so a tap
		// opens the editor instead of sending a colour.
		if(color==0){
			showpoupwindow(editMode);
			showpotion = editMode;
		} else {				
			// The callback uses the device and record that doSingleOrGroupControl passes in,
			// rather than the fragment's fields.
			MyApp.getInstance().doSingleOrGroupControl(device, mydevice, new ILampControl() {
				@Override
				public void doLampControl(RFLampDevice device, MyDevice mydevice) {
					changeEditableColor(color, device, mydevice);
				}
			});
		}
	}
	
	private void changeEditableColor(final int color, final RFLampDevice device, final MyDevice mydevice) {
		if (device == null || mydevice == null) {
			// A null device or record only shows the "connecting" toast and sends nothing.
			Toast.makeText(getActivity(), R.string.connecting_device, Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The stop command and the colour both go to the device passed in for single or
					// group control.
					stopMode(device);
					// Runs on a worker thread: after the stop command it sends the colour with
					// sendMyMode, stores it as the current colour and broadcasts it with the
					// "statefrangment" action.
					device.sendMyMode(color);
					mydevice.setCurrentcolor(color);
					dao.updateCurrentColor(mydevice);
					isturn=true;
					intent.putExtra("color", color);
					intent.putExtra("isturn", isturn);
					getActivity().sendBroadcast(intent);
				}
			}).start();
		}
	}
	private void processLampMode(final int mode, final int sendMode) {
		// Passes null for the record, because a mode change only needs the device.
		MyApp.getInstance().doSingleOrGroupControl(device, null, new ILampControl() {
			@Override
			public void doLampControl(RFLampDevice device, MyDevice mydevice) {
				changLampMode(mode, sendMode, device);
			}
		});
	}
	
	private void changLampMode(final int mode, final int sendMode, final RFLampDevice device) {
		if (device == null) {
			Toast.makeText(getActivity(), R.string.connecting_device, Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Sets changmode and MyApp.changemode before sending so that the broadcast
					// that follows carries the new mode.
					changmode = mode;
					MyApp.changemode = changmode;
					sendMode(sendMode, device);
					sendChangBroadcast();
					}
			}).start() ;
			}
		}
	
	/**
	 * 发送模式
	 * @param mode
	 */
	private void sendMode(int mode, RFLampDevice device) {
		// The stop command always goes out before the new mode.
		stopMode(device);
		device.sendMode(mode);
	}
	/**
	 * 停止模式
	 */
	private void stopMode(RFLampDevice device) {
		// Called by every command path before its own command.
		device.sendMode(3);
	}
	/**
	 * 发送广播
	 * @param selectedColor
	 */
	private void sendBroadcast(int selectedColor) {
		// Reuses the shared "statefrangment" intent, so each call replaces the previous color and
		// isturn extras.
		isturn = true;
		intent.putExtra("color", selectedColor);
		intent.putExtra("isturn", isturn);
		getActivity().sendBroadcast(intent);
	}
	private void sendChangBroadcast(){
		// Builds a fresh intent each time, so mode broadcasts never carry colour extras.
		Intent intent = new Intent("modechanged");
		isturn = true;
		intent.putExtra("isturn", isturn);
		intent.putExtra("changmode", changmode);
		getActivity().sendBroadcast(intent);
	}
	/**
	 * 发送灯光颜色
	 * @param selectedColor
	 */
	private void sendcolorData(final int selectedColor) {
		// Goes through doSingleOrGroupControl, whose callback starts the worker thread in
		// changLampColor.
		MyApp.getInstance().doSingleOrGroupControl(device, mydevice, new ILampControl() {
			@Override
			public void doLampControl(RFLampDevice device, MyDevice mydevice) {
				changLampColor(selectedColor, device, mydevice);
			}
		});
	}
	
	private void changLampColor(final int selectedColor, final RFLampDevice device, final MyDevice mydevice) {
		if (device == null || mydevice == null) {
			Toast.makeText(getActivity(), R.string.connecting_device, Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Sends the stop command, waits 10 ms, then sends the colour; an interrupt
					// only ends the wait early.
					stopMode(device);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
					device.sendstate(selectedColor);
					mydevice.setCurrentcolor(selectedColor);
					// The stored current colour is updated only after the device send, then the
					// broadcast follows.
					dao.updateCurrentColor(mydevice);
					sendBroadcast(selectedColor);
				}
			}).start() ;
		}
	}
	/**
	 * Colour being edited in the popup; starts transparent and is compared with white to choose
	 * the seek bar's 100 or 80 maximum.
	 */
	private int currentColor = Color.TRANSPARENT;
	/**
	 * Lightness 0-100 of the colour being edited, updated by countLight and when a seek bar drag
	 * ends.
	 */
	private int lightValue = 0;
	
	/**
	 * Slot (1 to 3) whose editor is open; imageColor treats any other value as slot 3.
	 */
	protected int showpotion;
	/**
	 * 计算亮度(0~100)
	 * 
	 * @param color
	 * @return
	 */
	private int countLight(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int[] rgb = new int[] { red, green, blue };
		int[] hsl = new int[3];
		ColorTools.RGB2HSL(rgb[0], rgb[1], rgb[2], hsl);
		// Scales the HSL lightness from 0..240 to a 0..100 percentage with integer division; for
		// example a lightness of 120 gives 120 * 100 / 240 = 50.
		int light = hsl[2] * 100 / 240;
		return light;
	}

	@Override
	public void imageColor(int color) {
		istouch = false;
		lightValue = countLight(color);
		sb.setProgress(lightValue);
		// Rebuilds the picked colour at its own lightness before saving it as the pending colour
		// for the open slot.
		int tmp = ColorTools.restoreColor(lightValue, color);
		///接收到颜色的值，保存动态
		currentColor = tmp;
		if(showpotion==1){
			bitmaptmp=tmp;
		}else if(showpotion==2){
			bitmaptmp2=tmp;
		}else{
			bitmaptmp3=tmp;
		}
		// On a 480x854 or 1080x1800 screen the ring view is hidden, so the sepan image is tinted.
		if(mwidth==480&&myheight==854){
			setBaiQuanColor(tmp);
		}else if(mwidth==1080&&myheight==1800){
			setBaiQuanColor(tmp);
		}else {
			baiquanView.setColor(tmp);
		}
		
		sendcolorData(tmp);
	}
	@SuppressLint("NewApi")
	private void setBaiQuanColor(int tmp) {
		// 设置一张白色的图片。
		bbm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.baiquan);
		bwidth = bbm.getWidth();
		bheight = bbm.getHeight();
		// 对图片进行渲染，好像可以直接的替换颜色
		Paint p = new Paint();
		p.setColor(tmp);
		// 创建可以编辑的位图。
		abm = Bitmap.createBitmap(bwidth, bheight, Config.ARGB_8888);
		// 创建画布
		Canvas ca = new Canvas(abm);
		// 它会提取原图的alphapart,颜色，点的透明度，别的画不行
		Bitmap alphaBitmap = bbm.extractAlpha();
		// 根据alphapart来自动填色
		ca.drawBitmap(alphaBitmap, 0, 0, p);
		sepan.setImageBitmap(abm);
	}
	/**
	 * Called from the seek bar's worker thread and simply delegates to sendcolorData.
	 */
	private void sendColorData(int tmp) {		
		sendcolorData(tmp);
	}
}
