// Stand-in for the swipe-menu list library (no registry serves it): one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	int width;
	int icon;
	Drawable background;

	public SwipeMenuItem(Context context) {
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}
}
