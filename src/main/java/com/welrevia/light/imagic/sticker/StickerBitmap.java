/*
 * Draws one sticker, a bitmap tinted through its alpha mask with a white disc and a number on it,
 * and moves it with a translation matrix. initialBitmapPosition must run first, since it creates
 * the matrices that drawing, hit tests and dragging read. A drag keeps the matrix from touch-down
 * and applies the finger's total offset from that point on each move. Position queries use the
 * bounding box of the mapped corners, with its bottom centre as the tip where colour is sampled.
 */
package com.welrevia.light.imagic.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class StickerBitmap {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private int mode;
	/**
	 * bitmap is public and is recycled and nulled by StickerBitmapList.freeBitmaps;
	 * extractAlphaBitmap is its alpha-only mask, which draws in the paint colour.
	 */
	public Bitmap bitmap, extractAlphaBitmap;
	private Paint paint, textPaint, centerCirclePaint;
	private Rect textRect;
	/**
	 * bitmapMatrix is the one drawn; onDownMatrix holds it at touch-down and onMoveMatrix is
	 * rebuilt from that on each move.
	 */
	private Matrix bitmapMatrix, onDownMatrix, onMoveMatrix;
	private float lastXDrag, lastYDrag;
	private View containter;
	/**
	 * While locked, touches neither start a drag nor move the sticker.
	 */
	private boolean isLock;
	private int currentcolor;
	/**
	 * Number drawn on the sticker; RGBView passes the slot plus one.
	 */
	private int index;
	
	public StickerBitmap(View containter, StickerBitmapList stickerBitmapList,
			Bitmap bitmap,int currentcolor, int index) {
		this.bitmap = bitmap;
		this.extractAlphaBitmap=bitmap.extractAlpha();
		this.containter = containter;
		this.isLock = false;
		this.index = index;
		initialPaint(currentcolor);
	}
	
	private void initialPaint(int currentcolor) {
		paint = new Paint();
		this.currentcolor=currentcolor;
		paint.setColor(currentcolor);
		centerCirclePaint = new Paint();
		centerCirclePaint.setAntiAlias(true);
		centerCirclePaint.setColor(Color.WHITE);
		textPaint=new Paint();
		textPaint.setColor(Color.BLACK);
		textRect = new Rect();
		textPaint.setAntiAlias(true);
		// Bounds are measured at the paint's default text size, before it is set to 20, and serve
		// only to place the label.
		textPaint.getTextBounds("1", 0, 1, textRect);
		textPaint.setTextSize(20);
	}

	public void setCurrentColor(int colors) {
		currentcolor=colors;
		paint.setColor(colors);
	}
	
	public void drawBitmap(Canvas canvas, int currentcolor) {
		this.currentcolor=currentcolor;
		paint.setColor(currentcolor);
		drawBitmap(canvas);
	}

	/**
	 * Tip x: bounding-box left plus half the untransformed width, truncated to int.
	 */
	public int getIndicatorX() {
		PointF temp = new PointF();
		getLeftTopPointF(temp);
		return (int) (temp.x + bitmap.getWidth() / 2);
	}
	
	public int getIndicatorY() {
		PointF temp = new PointF();
		getLeftTopPointF(temp);
		return (int) (temp.y + bitmap.getHeight());
	}
	
	/**
	 * True only when the tip and both top corners all lie strictly within r of (x0, y0).
	 */
	public boolean isInColorCircle(int r,int x0,int y0) {
		double distance=0;
		PointF temp = new PointF();
		getLeftTopPointF(temp);
		boolean x1InCircle, x2InCircle, x3InCircle;
		double dx1=Math.abs(temp.x + bitmap.getWidth() / 2 - x0);
		double dy1=Math.abs(temp.y + bitmap.getHeight() - y0);
		double dx2=Math.abs(temp.x - x0);
		double dy2=Math.abs(temp.y - y0);
		double dx3=Math.abs(temp.x + bitmap.getWidth()- x0);
		double dy3=Math.abs(temp.y - y0);
		distance=r*r;
		x1InCircle= dx1 * dx1+ dy1 * dy1 < distance;
		x2InCircle= dx2 * dx2+ dy2 * dy2 < distance;
		x3InCircle= dx3 * dx3+ dy3 * dy3 < distance;
		return x1InCircle&&x2InCircle&&x3InCircle;
	}

	/**
	 * Replaces all three matrices with a pure translation to (x, y), dropping any earlier drag,
	 * and requests a redraw from any thread.
	 */
	public void initialBitmapPosition(float x,float y){
		bitmapMatrix = new Matrix();
		onDownMatrix = new Matrix();
		onMoveMatrix = new Matrix();
		onDownMatrix.set(bitmapMatrix);
		onMoveMatrix.set(onDownMatrix);
		onMoveMatrix.postTranslate(x, y);
		bitmapMatrix.set(onMoveMatrix);
		containter.postInvalidate();
	}
	
	/**
	 * Draws the bitmap, then its alpha mask in the tint colour over it, then a white disc of
	 * radius width / 4 centred width / 2 right of and below the bounding top-left, then the
	 * number.
	 */
	public void drawBitmap(Canvas canvas) {
		canvas.drawBitmap(bitmap, bitmapMatrix, paint);
		canvas.drawBitmap(extractAlphaBitmap, bitmapMatrix, paint);
		PointF pointF = new PointF();
		getLeftTopPointF(pointF);
		float circleX=pointF.x + bitmap.getWidth() / 2;
		float circleY=pointF.y + bitmap.getWidth() / 2;
		canvas.drawCircle(circleX, circleY, bitmap.getWidth() / 4, centerCirclePaint);
		drawIndexText(canvas,circleX, circleY);
	}
	
	private void drawIndexText(Canvas canvas,float circleX,float circleY)
	{
		// Text starts one glyph width left of the disc centre, with its baseline one glyph height
		// below it.
		canvas.drawText(String.valueOf(index), circleX-textRect.width(), textRect.height()+circleY, textPaint);
	}
	
	public int getColor() {
		return currentcolor;
	}
	
	/**
	 * Sets the position from the touch-down matrix plus the offset of temp from the last drag
	 * start, as an ACTION_MOVE would.
	 */
	public void adjustStickerPosition(PointF temp ){
		onMoveMatrix.set(onDownMatrix);
		onMoveMatrix.postTranslate(temp.x - lastXDrag ,temp.y - lastYDrag);
		bitmapMatrix.set(onMoveMatrix);
		containter.postInvalidate();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits so pointer down and up events match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (isLock==false) {
				mode = DRAG;
				lastXDrag = event.getX();
				lastYDrag = event.getY();
				// Each move applies the total offset since this point to this saved matrix, so
				// offsets do not pile up across moves.
				onDownMatrix.set(bitmapMatrix);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The drag goes on from where the sticker is now.
			if (isLock==false) {
				lastXDrag = event.getX();
				lastYDrag = event.getY();
				onDownMatrix.set(bitmapMatrix);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isLock==false) {
				onMoveMatrix.set(onDownMatrix);
				onMoveMatrix.postTranslate(event.getX() - lastXDrag,
					event.getY() - lastYDrag);
				bitmapMatrix.set(onMoveMatrix);
				containter.postInvalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		return true;
	}
	
    public boolean isLock(){
		return isLock;
	}
	
	/**
	 * Toggles the lock on each call.
	 */
	public void setLock(){
		if(isLock==true)
		{
			isLock=false;
		}
		else
		{
			isLock=true;
		}
	}
	
	// The point is inside when it lies on the inner side of all four mapped edges.
	public boolean isPointInsideBitmap(float x, float y) {
		boolean isPointInsideBitmap = false;
		// Corners run (0,0), (0,h), (w,h), (w,0), and each edge goes to the next, wrapping with %
		// 8. Untransformed, the first edge gives A = -h, B = 0, C = 0, so x = 5 gives -5h (inside)
		// and x = -1 gives h > 0 (outside); a point on an edge counts as inside.
		float[] bitmapPoint = { 0, 0, 0, bitmap.getHeight(),bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth(), 0 };
		bitmapMatrix.mapPoints(bitmapPoint);
		for (int i = 0; i < 4; i++) {
			float A = -(bitmapPoint[(i * 2 + 3) % 8] - bitmapPoint[i * 2 + 1]);
			float B = bitmapPoint[(i + 1) * 2 % 8] - bitmapPoint[i * 2];
			float C = -(bitmapPoint[i * 2] * A + bitmapPoint[i * 2 + 1] * B);
			if (A * x + B * y + C > 0)
				break;
			if (i == 3)
				isPointInsideBitmap = true;
		}

		return isPointInsideBitmap;
	}
	PointF lastLeftTopPoint=new PointF();
	
	/**
	 * Writes the smallest mapped x and y, the top-left of the bounding box, which under rotation
	 * need not be a corner.
	 */
	public void getLeftTopPointF(PointF pointF) {
		float[] x = { 0, 0, 0, bitmap.getHeight(),bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth(), 0 };
		float left, top;
		bitmapMatrix.mapPoints(x);
		left =x[0];
		top=x[1];
		for (int i = 2; i < 8; i+=2) {
			if (x[i] < left)
				left = x[i];
		}
		for (int i = 1; i < 8; i+=2) {
			if (x[i] < top)
				top = x[i];
		}
		pointF.set(left, top);
	}
}
