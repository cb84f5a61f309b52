/*
 * Lists lamps for a popup in one of two modes, chosen by reading MyApp.isGroupControl on every
 * call. In single-lamp mode rows come from devices, which addDevice keeps unique by address, and
 * the select icon is hidden. In group mode rows come from myDevices and each shows a selected or
 * unselected icon from that MyDevice's isSelected flag. updateMyDevices sets these flags,
 * setDeviceSelected toggles one, and getSelectedDevices gathers the flagged ones. No method here
 * calls notifyDataSetChanged, so the caller must refresh the list after any change.
 */
package com.welrevia.light.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.entity.MyDevice;
import com.welrevia.light.imagic.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the lamp popup: advertising lamps in single-lamp mode, and in group mode the saved
 * lamps, each of which can be selected as a group member.
 */
public class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<BluetoothDevice> devices;
	private ArrayList<MyDevice> myDevices = new ArrayList<MyDevice>();

	public DeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices) {
		inflater = LayoutInflater.from(context);
		// A null list becomes an empty one. A given list is kept by reference, so later changes by
		// the caller show up in the rows.
		this.devices = devices != null ? devices : new ArrayList<BluetoothDevice>();
	}

	/** A lamp keeps advertising, so each address is listed once. */
	public void addDevice(BluetoothDevice device) {
		// Linear scan with exact String equals, so two addresses that differ only in letter case
		// would both be listed.
		for (BluetoothDevice listed : devices) {
			if (listed.getAddress().equals(device.getAddress()))
				return;
		}
		devices.add(device);
	}

	public void removeDevice(int position) {
		// Indexes devices only, so it fits single-lamp mode; a position out of range throws
		// IndexOutOfBoundsException.
		devices.remove(position);
	}

	public void clear() {
		devices.clear();
	}

	public void setMyDevices(ArrayList<MyDevice> myDevices) {
		// Replaces the list reference; any isSelected flags already set on those objects are kept.
		this.myDevices = myDevices;
	}

	/** Selects the saved lamps that are members of the group being edited. */
	public void updateMyDevices(List<MyDevice> members) {
		// Nested scan over saved lamps times members. It only sets flags to true, so lamps
		// selected earlier stay selected.
		for (MyDevice device : myDevices) {
			for (MyDevice member : members) {
				if (member.getAddress().equals(device.getAddress()))
					device.isSelected = true;
			}
		}
	}

	public void setDeviceSelected(int position) {
		// Position indexes myDevices, so this fits group mode only.
		myDevices.get(position).isSelected = !myDevices.get(position).isSelected;
	}

	public ArrayList<MyDevice> getSelectedDevices() {
		ArrayList<MyDevice> selected = new ArrayList<MyDevice>();
		for (MyDevice device : myDevices) {
			if (device.isSelected)
				selected.add(device);
		}
		return selected;
	}

	@Override
	public int getCount() {
		// The mode flag is read on every call, so switching it changes the row count the next time
		// the list asks.
		return MyApp.isGroupControl ? myDevices.size() : devices.size();
	}

	@Override
	public BluetoothDevice getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one. Inflating with a null parent drops the
		// layout params the parent would supply.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.devicelistitem, null);
		TextView name = (TextView) convertView.findViewById(R.id.tv_devicelistitemname);
		TextView address = (TextView) convertView.findViewById(R.id.tv_devicelistitemaddress);
		ImageView select = (ImageView) convertView.findViewById(R.id.popup_select_state);
		if (MyApp.isGroupControl) {
			MyDevice device = myDevices.get(position);
			// A saved lamp with no name shows its address in both text fields.
			name.setText(device.getName() != null ? device.getName() : device.getAddress());
			address.setText(device.getAddress());
			select.setVisibility(View.VISIBLE);
			select.setImageResource(device.isSelected ? R.drawable.popu_item_seleced
					: R.drawable.popu_item_unseleced);
		} else {
			BluetoothDevice device = devices.get(position);
			// An advertising lamp with no name shows the bluetooth_light string instead.
			name.setText(device.getName() != null ? device.getName()
					: convertView.getContext().getString(R.string.bluetooth_light));
			address.setText(device.getAddress());
			select.setVisibility(View.GONE);
		}
		return convertView;
	}
}
