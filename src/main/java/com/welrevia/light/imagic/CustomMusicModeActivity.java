/*
 * Edits the eight colours and the per-mode intervals a lamp uses in music mode. onCreate first
 * resolves the lamp device and its palette, using a built-in palette when none is kept for the
 * mac, and loads saved intervals from the "state" preferences. It then builds the picker view, the
 * swatches and the interval bar from that state. A colour pick updates the swatch and the Light's
 * colour list and byte arrays together, and an interval change goes straight into the device's
 * intervals at the selected mode index. Only the finish button sends the colours to the lamp on a
 * background thread and writes the intervals back to preferences.
 */
package com.welrevia.light.imagic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsatia.light.R;
import com.welrevia.light.ble.RFLampDevice;
import com.welrevia.light.entity.Light;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.imagic.sticker.RGBArrayDelegate;
import com.welrevia.light.imagic.sticker.RGBView;

public class CustomMusicModeActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "CustomMusicModeActivity";

    private Light currentlight = null;
    private LinearLayout rgbLayout = null;
    private RGBView rgbView = null;
    private Button setFinish, fadeAway, gradual, fluent, quickFlash;
    private MyApp myApp;

    private RFLampDevice lampDevice;
    private RangeSeekBar<Integer> rangeSeekBar;
    private ImageView[] selectImageViews;
    /**
     * Index into RFLampDevice.intervals: 0 is gradual (stored as SLIDE), 1 quick flash (DISCO), 2
     * fluent (WALTZ) and 3 fade away (FADE). It starts at 0, which matches the gradual button
     * highlighted when the screen opens.
     */
    private int selectedMode;
    /**
     * Set by a colour pick and by a bar change respectively; finish sends or saves only what these
     * flags mark.
     */
    private boolean isColorChanged;
    private boolean isIntervalChanged;

    /**
     * Number of swatches and of palette slots per lamp; initImageViewColor assumes the colour list
     * holds at least this many entries.
     */
    public static final int LAMP_COLOR_SUM = 8;
    public final static int DARK_YELLOW = 0xFFFAAF2D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_misic_mode);
        /***************************************************
         * 所有颜色第一次在灯卡获取
         **************************************************/
        initialAllLampColors();
        // Must run after initialAllLampColors, because the views read currentlight and
        // lampDevice.intervals.
        initView();
    }

    private void initialAllLampColors() {
        myApp = (MyApp) getApplication();
        lampDevice = myApp.getLampDevice(myApp.mac);
        Log.v("thl", "myApp.mac is " + MyApp.mac + " and other is "+ MyApp.mac);
        Log.v("thl", "myApp.lampConnecteArray.size() is " + myApp.lampConnecteArray.size());
        // With no device registered for this mac, the app's default device is used and a read of
        // the lamp's colour arrays is started. getColorArrayInLamp returns at once without waiting
        // for replies.
        if (lampDevice == null) {
            lampDevice = myApp.device;
            getColorArrayInLamp();
        }
        /*******************************************************
         * 获得当前设备，获得它的颜色数组和间隔时间数组
         ******************************************************/
        // 如果初次进来没有保存信息，则读取灯内颜色信息
        if (myApp.lampColors.size() < 1) {
            // Because this read does not wait, initialColorInError fills the map with the default
            // palette right away.
            getColorArrayInLamp();
            initialColorInError();
            // Rebuilds every Light's colour list from its three byte arrays, so the list and the
            // bytes agree before any view reads them.
            for (Light light : myApp.lampColors.values()) {
                light.colorList = Tools.getColorListByBytes(light.redBytes,
                        light.greenBytes, light.blueBytes);
            }
        } else {// 不是第一次
            // The palette kept for this mac, read from the lamp or saved here before, stays; the
            // default palette only fills in for a mac that has none.
            if (!myApp.lampColors.containsKey(myApp.mac))
                initialColorInError();
            for (Light light : myApp.lampColors.values()) {
                light.colorList = Tools.getColorListByBytes(light.redBytes,
                        light.greenBytes, light.blueBytes);
            }
        }

        // Set by initialColorInError, or else the palette kept for this mac.
        if (currentlight == null) {
            currentlight = myApp.lampColors.get(myApp.mac);
        }
        // Loads saved intervals into lampDevice, which must be non-null whenever a record exists
        // for this mac.
        initialDeviceIntervalTime(myApp.mac);
    }

    /**
     * Builds the default eight-colour palette into a new Light and stores it under the current
     * mac.
     */
    private void initialColorInError() {
        // 若出现异常情况，初始化彩色一组数据
        int colors[] = { Color.WHITE, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFA9,
                0xFF2022FE, 0xFFFF00FF, 0xFF00B4FF };
        currentlight = new Light();
        for (int i = 0; i < colors.length; i++) {
            // Slot i of the three byte arrays holds one colour; the byte cast keeps the low eight
            // bits, so 255 is stored as -1.
            currentlight.redBytes[i] = (byte) Color.red(colors[i]);
            currentlight.blueBytes[i] = (byte) Color.blue(colors[i]);
            currentlight.greenBytes[i] = (byte) Color.green(colors[i]);
        }
        myApp.lampColors.put(myApp.mac, currentlight);
    }

    private void initView() {
        setFinish = (Button) findViewById(R.id.finish);
        fadeAway = (Button) findViewById(R.id.fade_away);
        gradual = (Button) findViewById(R.id.gradual);
        fluent = (Button) findViewById(R.id.fluent);
        quickFlash = (Button) findViewById(R.id.quick_flash);
        selectImageViews = new ImageView[LAMP_COLOR_SUM];
        selectImageViews[0] = (ImageView) findViewById(R.id.select_one);
        selectImageViews[1] = (ImageView) findViewById(R.id.select_two);
        selectImageViews[2] = (ImageView) findViewById(R.id.select_three);
        selectImageViews[3] = (ImageView) findViewById(R.id.select_four);
        selectImageViews[4] = (ImageView) findViewById(R.id.select_five);
        selectImageViews[5] = (ImageView) findViewById(R.id.select_six);
        selectImageViews[6] = (ImageView) findViewById(R.id.select_seven);
        selectImageViews[7] = (ImageView) findViewById(R.id.select_eight);
        // Only the max thumb is used. It shows and sets the interval for the selected mode within
        // 5..100, and defaults to 30 when there is no device.
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.music_model_rang_seekbar);
        rangeSeekBar.setRangeValues(5, 100);
        if (lampDevice != null)
            rangeSeekBar.setSelectedMaxValue(lampDevice.intervals[0]);
        else
            rangeSeekBar.setSelectedMaxValue(30);
        rangeSeekBar.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener);
        rgbLayout = (LinearLayout) findViewById(R.id.rgb_layout);
        // Sticker i is added with index i, and the same index comes back in rgbArrayDelegate,
        // tying each sticker to swatch and palette slot i.
        rgbView = new RGBView(this, R.drawable.rgb, rgbArrayDelegate);
        Bitmap b = BitmapFactory.decodeResource(this.getResources(),R.drawable.play_color);
        if (currentlight != null) {
            for (int i = 0; i < currentlight.colorList.size(); i++) {
                rgbView.addStickerBitmap(b, currentlight.colorList.get(i), i);
            }
        }
        rgbLayout.addView(rgbView);
        // 绑定事件
        setFinish.setOnClickListener(this);
        fadeAway.setOnClickListener(this);
        gradual.setOnClickListener(this);
        fluent.setOnClickListener(this);
        quickFlash.setOnClickListener(this);

        // 初始化选中状态
        initialModeButton();
        // Paints the swatches from the palette, which by now holds either the kept colours or the
        // default ones.
        initImageViewColor();
    }

    /**
     * colorList must hold LAMP_COLOR_SUM entries, because get throws for an index beyond its size.
     */
    private void initImageViewColor() {
        if (currentlight != null) {
            for (int i = 0; i < LAMP_COLOR_SUM; i++) {
                selectImageViews[i].setBackgroundColor(currentlight.colorList
                        .get(i));
            }
        }
    }

    /**
     * Reads a record such as "FADE,40;SLIDE,30;WALTZ,20;DISCO,10", the format saveIntervalChanged
     * writes. FADE goes to index 3, SLIDE to 0, WALTZ to 2 and DISCO to 1. Unknown keys are
     * skipped, an empty or missing record leaves the intervals as they are, and a non-numeric
     * value makes Integer.valueOf throw NumberFormatException.
     */
    private void initialDeviceIntervalTime(String mac) {
        SharedPreferences sp = getSharedPreferences("state", MODE_PRIVATE);
        String intevalInfoes = sp.getString(mac, "");
        if (!TextUtils.isEmpty(intevalInfoes)) {
            String[] intervalInfo = intevalInfoes.split(";");
            for (int i = 0; i < intervalInfo.length; i++) {
                String[] tempInterval = intervalInfo[i].split(",");
                if (tempInterval[0].equals("FADE"))
                    lampDevice.intervals[3] = Integer.valueOf(tempInterval[1]);
                else if (tempInterval[0].equals("SLIDE"))
                    lampDevice.intervals[0] = Integer.valueOf(tempInterval[1]);
                else if (tempInterval[0].equals("WALTZ"))
                    lampDevice.intervals[2] = Integer.valueOf(tempInterval[1]);
                else if (tempInterval[0].equals("DISCO"))
                    lampDevice.intervals[1] = Integer.valueOf(tempInterval[1]);
            }
        }
    }

    /**
     * 监听图片上的颜色
     */
    RGBArrayDelegate rgbArrayDelegate = new RGBArrayDelegate() {

        @Override
        public void imageColor(int i, int color) {
            // The swatch, the colour list and the three byte arrays at slot i are kept in step,
            // because saveColorChanged sends the byte arrays rather than the list.
            isColorChanged = true;
            selectImageViews[i].setBackgroundColor(color);
            currentlight.colorList.set(i, color);
            currentlight.redBytes[i] = (byte) Color.red(color);
            currentlight.blueBytes[i] = (byte) Color.blue(color);
            currentlight.greenBytes[i] = (byte) Color.green(color);
        }
    };

    RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue,
                                                final Integer maxValue) {
            // The new max value goes into intervals[selectedMode] of each device
            // doSingleOrGroupControl hands to the callback. selectedMode is read when the callback
            // runs, and the flag makes finish save the value.
            isIntervalChanged = true;
            MyApp.getInstance().doSingleOrGroupControl(lampDevice, null, new ILampControl() {

                @Override
                public void doLampControl(RFLampDevice rfLampDevice, MyDevice deviceInfo) {
                    rfLampDevice.intervals[selectedMode] = maxValue;
                }
            });
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (R.id.finish == v.getId()) {
            // Colours are sent and intervals saved only here; leaving the screen any other way
            // sends and saves nothing.
            saveColorChanged();
            saveIntervalChanged();
            CustomMusicModeActivity.this.finish();
        } else if (R.id.fade_away == v.getId()) {
            // Each mode button moves the bar to that mode's stored interval and highlights itself;
            // gradual reuses initialModeButton, which sets exactly its highlight.
            selectedMode = 3;
            rangeSeekBar.setSelectedMaxValue(lampDevice.intervals[selectedMode]);
            fadeAway.setTextColor(CustomMusicModeActivity.DARK_YELLOW);
            gradual.setTextColor(0xFF888888);
            fluent.setTextColor(0xFF888888);
            quickFlash.setTextColor(0xFF888888);
        } else if (R.id.gradual == v.getId()) {
            selectedMode = 0;
            rangeSeekBar.setSelectedMaxValue(lampDevice.intervals[selectedMode]);
            initialModeButton();
        } else if (R.id.fluent == v.getId()) {
            selectedMode = 2;
            rangeSeekBar.setSelectedMaxValue(lampDevice.intervals[selectedMode]);
            fadeAway.setTextColor(0xFF888888);
            gradual.setTextColor(0xFF888888);
            fluent.setTextColor(CustomMusicModeActivity.DARK_YELLOW);
            quickFlash.setTextColor(0xFF888888);
        } else if (R.id.quick_flash == v.getId()) {
            selectedMode = 1;
            rangeSeekBar.setSelectedMaxValue(lampDevice.intervals[selectedMode]);
            fadeAway.setTextColor(0xFF888888);
            gradual.setTextColor(0xFF888888);
            fluent.setTextColor(0xFF888888);
            quickFlash.setTextColor(CustomMusicModeActivity.DARK_YELLOW);
        }

    }

    private void initialModeButton() {
        fadeAway.setTextColor(0xFF888888);
        gradual.setTextColor(DARK_YELLOW);
        fluent.setTextColor(0xFF888888);
        quickFlash.setTextColor(0xFF888888);
    }

    private void saveColorChanged() {
        if (isColorChanged) {
            // Runs on a separate thread so the 100 ms pauses between the red, blue and green sends
            // do not block the UI thread. currentlight's arrays are read when each send runs.
            new Thread() {
                @Override
                public void run() {
                    MyApp.getInstance().doSingleOrGroupControl(lampDevice, null, new ILampControl() {

                        @Override
                        public void doLampControl(RFLampDevice rfLampDevice, MyDevice deviceInfo) {
                            try {
                                processColorChange(rfLampDevice);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        private void processColorChange(RFLampDevice rfLampDevice) throws InterruptedException {
                            rfLampDevice.setRedColorArray(currentlight.redBytes);
                            Thread.sleep(100);
                            rfLampDevice.setBlueColorArray(currentlight.blueBytes);
                            Thread.sleep(100);
                            rfLampDevice.setGreenColorArray(currentlight.greenBytes);
                            Thread.sleep(100);
                        }
                    });
                }
            }.start();
        }
    }

    private void saveIntervalChanged() {
        if (isIntervalChanged) {
            final SharedPreferences sp = getSharedPreferences("state", MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();
            // Every device handed to the callback gets its own entry keyed by its mac, in the
            // format initialDeviceIntervalTime parses; intervals {30,10,20,40} become
            // "FADE,40;SLIDE,30;WALTZ,20;DISCO,10".
            MyApp.getInstance().doSingleOrGroupControl(lampDevice, null, new ILampControl() {

                @Override
                public void doLampControl(RFLampDevice rfLampDevice, MyDevice deviceInfo) {
                    editor.putString(
                            rfLampDevice.deviceMac,
                            "FADE," + rfLampDevice.intervals[3] + ";"
                                    + "SLIDE," + rfLampDevice.intervals[0]
                                    + ";" + "WALTZ,"
                                    + rfLampDevice.intervals[2] + ";"
                                    + "DISCO," + rfLampDevice.intervals[1]);
                }
            });
            // commit writes synchronously and returns whether the write succeeded.
            editor.commit();
        }
    }

    /**
     * 从灯卡读取颜色
     */
    public void getColorArrayInLamp() {
        // Asks the lamp, or in group mode each connected lamp, for its red, blue and green arrays
        // on a background thread. Requests are 300 ms apart, with 500 ms between lamps, and the
        // method returns before any reply arrives. An interrupt stops the remaining requests.
        new Thread() {
            public void run() {
                try {
                    if (!MyApp.isGroupControl) {
                        // Looked up again by mac; this local hides the field of the same name.
                        RFLampDevice lampDevice = MyApp.getInstance().getLampDevice(MyApp.mac);
                        if (lampDevice != null) {
                            lampDevice.sendReadRedColorArray();
                            Thread.sleep(300);
                            lampDevice.sendReadBlueColorArray();
                            Thread.sleep(300);
                            lampDevice.sendReadGreenColorArray();
                        }
                    } else {
                        for (RFLampDevice rfLamp : MyApp.getInstance().getConnectRf()) {
                            rfLamp.sendReadRedColorArray();
                            Thread.sleep(300);
                            rfLamp.sendReadBlueColorArray();
                            Thread.sleep(300);
                            rfLamp.sendReadGreenColorArray();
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
