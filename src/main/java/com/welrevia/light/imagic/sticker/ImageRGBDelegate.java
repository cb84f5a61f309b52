/*
 * Callback that receives one picked colour as a packed int.
 */
package com.welrevia.light.imagic.sticker;

public interface ImageRGBDelegate {   
	public void imageColor(int color);
}
