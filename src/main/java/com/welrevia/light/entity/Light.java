/*
 * Holds one Bluetooth device handle with its MAC string, a selection flag, a color list and three
 * 8-byte arrays for red, blue and green.
 */
package com.welrevia.light.entity;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class Light {

	public BluetoothDevice bluetoothDevice;
	public byte[] redBytes = new byte[8];
	public byte[] blueBytes = new byte[8];
	public byte[] greenBytes = new byte[8];

	public boolean isSelected;
	public List<Integer> colorList = new ArrayList<Integer>();
	public String mac;
}
