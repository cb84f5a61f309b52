/*
 * Lists Music names as rows. The row whose position equals selectitem is drawn blue and every
 * other row white. setSelectitem does not refresh the list, so the caller must call
 * notifyDataSetChanged to see the new mark.
 */
package com.welrevia.light.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.entity.Music;

import java.util.ArrayList;

/**
 * Rows of the music tab; the row of the playing track is marked.
 */
public class MyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Music> list;
	/**
	 * The -1 default matches no position, because positions start at 0, so no row is marked until
	 * one is set.
	 */
	private int selectitem = -1;

	public MyAdapter(Context context, ArrayList<Music> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setSelectitem(int selectitem) {
		this.selectitem = selectitem;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Music getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.musicitem, null);
		TextView name = (TextView) convertView.findViewById(R.id.tv_musicitem);
		name.setText(list.get(position).getName());
		// Both colours are set every time, so a reused row never keeps the blue of the row it last
		// showed.
		name.setTextColor(position == selectitem ? Color.BLUE : Color.WHITE);
		return convertView;
	}
}
