/*
 * Callback that receives a picked colour with the array slot of its sticker.
 */
package com.welrevia.light.imagic.sticker;

public interface RGBArrayDelegate {
	public void imageColor(int index, int color);
}
