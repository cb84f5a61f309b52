package com.welrevia.light.imagic;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Tools {

	/**
	 * Upper-case two-digit hex with one space between bytes: {0xD0, 0, 0, 0} gives "D0 00 00 00".
	 */
	public static String byte2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			// The mask keeps negative bytes at two digits: 0xD0 prints "D0", not "FFFFFFD0".
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The palette as colours: slot i is Color.rgb(red[i], green[i], blue[i]).
	 */
	public static List<Integer> getColorListByBytes(byte[] red, byte[] green, byte[] blue) {
		List<Integer> colors = new ArrayList<Integer>();
		// red sets the slot count; green and blue must be at least as long.
		for (int i = 0; i < red.length; i++)
			colors.add(Color.rgb(red[i] & 0xFF, green[i] & 0xFF, blue[i] & 0xFF));
		return colors;
	}
}
