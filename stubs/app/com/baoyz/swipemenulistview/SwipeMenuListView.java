// Stand-in for the swipe-menu list library (no registry serves it): a ListView whose rows show
// their menu when swiped left, hide it when swiped right, and report a tap on a menu button.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
	private static final int SWIPE_DISTANCE = 60;
	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private float downX;
	private int downPosition;

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		final BaseAdapter rows = new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
				row.bind(position, adapter.getView(position, row.content, parent));
				return row;
			}
		};
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				rows.notifyDataSetChanged();
			}

			public void onInvalidated() {
				rows.notifyDataSetInvalidated();
			}
		});
		super.setAdapter(rows);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
		} else if (ev.getAction() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION
				&& Math.abs(ev.getX() - downX) > SWIPE_DISTANCE) {
			View row = getChildAt(downPosition - getFirstVisiblePosition());
			if (row instanceof Row)
				((Row) row).menuView.setVisibility(ev.getX() < downX ? VISIBLE : GONE);
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** A list row: the adapter's view with the row's menu beside it, hidden until swiped. */
	private class Row extends LinearLayout {
		View content;
		final LinearLayout menuView;
		int position;

		Row(Context context) {
			super(context);
			menuView = new LinearLayout(context);
			final SwipeMenu menu = new SwipeMenu();
			if (menuCreator != null)
				menuCreator.create(menu);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				ImageView button = new ImageView(context);
				button.setImageResource(item.icon);
				button.setBackground(item.background);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						menuView.setVisibility(GONE);
						if (onMenuItemClickListener != null)
							onMenuItemClickListener.onMenuItemClick(position, menu, index);
					}
				});
				menuView.addView(button, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			menuView.setVisibility(GONE);
			addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void bind(int position, View view) {
			this.position = position;
			menuView.setVisibility(GONE);
			if (view != content) {
				if (content != null)
					removeView(content);
				content = view;
				addView(view, 0, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}
}
