/*
 * Shows the wheel-picker layout in a title-less activity window pinned to the bottom of the
 * screen, full display width, with the area behind dimmed by half and outside touches not closing
 * it.
 */
package com.welrevia.light.imagic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.ralsatia.light.R;

public class TimingSettingActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.wheelview);
		Display d = getWindowManager().getDefaultDisplay();
		LayoutParams lp = getWindow().getAttributes();
		lp.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		lp.width = d.getWidth();
		// The window takes 70% of the display height, e.g. 1920 gives 1344.
		lp.height = (int) (d.getHeight() * 0.7);
		lp.dimAmount = 0.5f;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
		getWindow().setGravity(Gravity.BOTTOM);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.timing_setting, menu);
		return true;
	}

}
