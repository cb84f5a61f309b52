/*
 * Keeps up to eight stickers in a fixed array, draws them in slot order so later slots sit on top,
 * and routes touches to the one last hit. isBitmapOnTouch must run before onTouchEvent or
 * setOnTouchStickerBitmapLock, since it sets the index they use. Slot-based calls do no bounds
 * check.
 */
package com.welrevia.light.imagic.sticker;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class StickerBitmapList {
	private StickerBitmap[] stickerBitmaps;
	/**
	 * Count of stickers added, used as the bound for drawing, hit tests and freeing.
	 */
	private int size = 0;
	private int capacity = 8;
	/**
	 * Slot last hit by isBitmapOnTouch; -1 until the first hit, and a miss leaves it unchanged.
	 */
	private int onTouchStickerBitmapIndex = -1;
	private View container;

	public StickerBitmapList(View container) {
		stickerBitmaps = new StickerBitmap[capacity];
		this.container =container;
	}

	public boolean addStickerBitmap(StickerBitmap stickerBitmap) {
		if (capacity > size){
			stickerBitmaps[size++] = stickerBitmap;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Stores at the given slot and counts it without checking whether the slot was already filled;
	 * a slot of 8 or more throws ArrayIndexOutOfBoundsException.
	 */
	public void addStickerBitmap(StickerBitmap stickerBitmap, int index)
	{
		stickerBitmaps[index]= stickerBitmap;
		size++;
	}
	
	public void setPlayColor(int index,int colors) {
		stickerBitmaps[index].setCurrentColor(colors);
	}
	
	public void initBitmapPosition(int index, float x, float y) {
		stickerBitmaps[index].initialBitmapPosition(x, y);
	}
	
	public void setOnTouchStickerBitmapLock(){
		stickerBitmaps[onTouchStickerBitmapIndex].setLock();
	}

	/**
	 * An empty slot gives 0.
	 */
	public int getSelectedIndicatorX(int index) {
		return stickerBitmaps[index] != null ? stickerBitmaps[index].getIndicatorX():0;
	}
	
	public int getSelectedIndicatorY(int index) {
		return stickerBitmaps[index] != null ? stickerBitmaps[index].getIndicatorY():0;
	}
	
	public boolean isInColorCircle(int index,int r, int x0, int y0) {
		return stickerBitmaps[index] != null ? stickerBitmaps[index].isInColorCircle(r, x0, y0): false;
	}
	
	/**
	 * Moves the touched sticker to the end, shifting the rest down, so it draws last and is hit
	 * first; the touched index follows it there.
	 */
	public void bringOnTouchStickerBitmapToFront() {
		if (size < 1 || onTouchStickerBitmapIndex == -1)
			return;
		StickerBitmap temp = stickerBitmaps[onTouchStickerBitmapIndex];
		for (int i = onTouchStickerBitmapIndex; i < size - 1; i++)
			stickerBitmaps[i] =  stickerBitmaps[i + 1];
		stickerBitmaps[size - 1] = temp;
		onTouchStickerBitmapIndex = size - 1;
	}

	private void deleteAllStickerBitmap() {
		for (int i = 0; i < size; i++)
			stickerBitmaps[i] = null;
		size = 0;
	}

	/**
	 * Shifts later stickers down over the touched one and shrinks size; the touched index itself
	 * stays as it was.
	 */
	public void deleteOnTouchStickerBitmap() {
		for (int i = onTouchStickerBitmapIndex; i < size - 1; i++)
			stickerBitmaps[i] =  stickerBitmaps[i + 1];
		size--;
	}
	
	public void drawStickerBitmapList(Canvas canvas) {
		if (size < 1)
			return;
		for ( int i=0; i<size; i++ )
			stickerBitmaps[i].drawBitmap(canvas);
	}

	public void onTouchEvent(MotionEvent event) {
		stickerBitmaps[onTouchStickerBitmapIndex].onTouchEvent(event);
	}
	
	public void adjustStickerPosition(PointF pointf)
	{
		if(onTouchStickerBitmapIndex>=0)
		{
			stickerBitmaps[onTouchStickerBitmapIndex].adjustStickerPosition(pointf);
		}
	}
	
	/**
	 * Scans from the last slot down so the sticker drawn on top wins.
	 */
	public int isBitmapOnTouch(float x, float y) {
		for (int i = size - 1; i >= 0; i--) {
			if (stickerBitmaps[i].isPointInsideBitmap(x, y)) {
				onTouchStickerBitmapIndex = i;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Recycles and nulls each counted sticker's main bitmap, after which those stickers must not
	 * be drawn; System.gc only asks for a collection.
	 */
	public void freeBitmaps(){
		for (int i = 0; i < size; i++) {
			stickerBitmaps[i].bitmap.recycle();
			stickerBitmaps[i].bitmap = null;
		}
		System.gc();
	}
}
