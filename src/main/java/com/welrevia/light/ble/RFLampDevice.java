package com.welrevia.light.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;

import com.welrevia.light.entity.Timing;

/**
 * Lamp commands. ffb2 holds the colour as [white, red, green, blue], ffb3 the mode with the
 * four mode intervals, ffb9/ffba/ffbb the red/green/blue of the eight music palette slots and
 * ffbf the two timers.
 */
public class RFLampDevice extends Bledevice {
	/** Interval of each music mode: gradual, quick flash, fluent, fade away. */
	public int[] intervals = { 30, 30, 30, 30 };
	/** Whether the last colour written was not black. */
	public boolean onOffState;

	public RFLampDevice(Context context, BluetoothDevice device) {
		super(context, device);
	}

	/** lampType is the type byte the lamp advertises; every lamp listed is of type 0xD0. */
	public RFLampDevice(Context context, BluetoothDevice device, int lampType) {
		super(context, device);
	}

	public void sendLampColor(int color, int white) {
		// Each channel keeps its low eight bits, so a white above 255 wraps.
		sendByteColor(new byte[] { (byte) white, (byte) Color.red(color), (byte) Color.green(color),
				(byte) Color.blue(color) });
	}

	public void sendByteColor(byte[] color) {
		// The white byte is not counted, so a white-only colour leaves onOffState false; color
		// needs at least four bytes.
		onOffState = color[1] != 0 || color[2] != 0 || color[3] != 0;
		write("ffb2", color);
	}

	public void sendstate(int color) {
		sendLampColor(color, 0);
	}

	public void sendMyMode(int color) {
		sendLampColor(color, 0);
	}

	public void sendReadCurrentColor() {
		read("ffb2");
	}

	public void sendMode(int mode) {
		// The intervals are read at send time, so set them before calling; values above 255 wrap.
		write("ffb3", new byte[] { (byte) mode, (byte) intervals[0], (byte) intervals[1],
				(byte) intervals[2], (byte) intervals[3] });
	}

	public void setRedColorArray(byte[] red) {
		write("ffb9", red);
	}

	public void setGreenColorArray(byte[] green) {
		write("ffba", green);
	}

	public void setBlueColorArray(byte[] blue) {
		write("ffbb", blue);
	}

	public void sendReadRedColorArray() {
		read("ffb9");
	}

	public void sendReadGreenColorArray() {
		read("ffba");
	}

	public void sendReadBlueColorArray() {
		read("ffbb");
	}

	/** Each timer is [on, hour, minute, duration high, duration low, mode, 0, 0, 0]. */
	public void sendTiming(Timing time1, Timing time2) {
		// Two 9-byte timers; bytes 6 to 8 of each stay 0.
		byte[] value = new byte[18];
		putTiming(value, 0, time1);
		putTiming(value, 9, time2);
		write("ffbf", value);
	}

	private void putTiming(byte[] value, int offset, Timing timing) {
		// starttime must be "H:M" in digits, or parsing throws before anything is written.
		String[] start = timing.getStarttime().split(":");
		int duration = Integer.parseInt(timing.getDuration());
		value[offset] = (byte) (timing.getState() ? 1 : 0);
		value[offset + 1] = (byte) Integer.parseInt(start[0]);
		value[offset + 2] = (byte) Integer.parseInt(start[1]);
		// Duration is big-endian in two bytes, so 600 gives 0x02, 0x58; values above 65535 lose
		// their high bits.
		value[offset + 3] = (byte) (duration >> 8);
		value[offset + 4] = (byte) duration;
		value[offset + 5] = (byte) Integer.parseInt(timing.getMode());
	}

	public void sendReadTiming() {
		read("ffbf");
	}
}
