/*
 * Shows a colour image and lets the user drag numbered stickers over it, reporting the pixel
 * colour under each sticker's bottom-centre tip to an RGBArrayDelegate. Touches go from
 * onTouchEvent to a StickerBitmapList, which hit-tests and moves the StickerBitmap under the
 * finger. Each move re-samples the image at the tip, tints that sticker and calls the delegate
 * with the sticker's slot. On release the sticker is pulled back inside a circle centred on the
 * image whose radius is half the image height. A new sticker is placed by a background task that
 * searches a pixel snapshot for its starting colour, clamps that point to the circle and adds the
 * sticker to the list on the UI thread.
 */
package com.welrevia.light.imagic.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RGBView extends ImageView {
	/**
	 * Per-channel tolerance for a loose match in getPointByColor; the test is strict, so a channel
	 * may differ by at most 19.
	 */
	public final static int HIGHT_DIFFERENT_VALUE = 20;
	/**
	 * Tolerance for a close match, which ends the search; a channel may differ by at most 4.
	 */
	public final static int LOW_DIFFERENT_VALUE = 5;
	/**
	 * Square of the clamp radius, half the image height: a 200-pixel-high image gives 100 * 200 /
	 * 2 = 10000.
	 */
	private double circleArea = 0;
	/**
	 * Row-major copy of rgbBitmap's pixels, index y * width + x, read by getPointByColor and
	 * rebuilt whenever the image changes.
	 */
	private int[] pixels;
	private StickerBitmapList stickerBitmapList=null;
	/**
	 * Bitmap of the first sticker added; its size stands in for every sticker when a released
	 * sticker is clamped.
	 */
	private Bitmap indicator=null;
	private Bitmap rgbBitmap;
	private RGBArrayDelegate	imageRGBDelegate;
	/**
	 * Slot of the sticker under the current touch, set on ACTION_DOWN from the hit test and reset
	 * to -1 on ACTION_UP.
	 */
	private int whichPlayColorImg;
	private float currentX;
	private float currentY;
	
	public RGBView(Context context,int imgResourceId,RGBArrayDelegate delegate) {
		super(context);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(imgResourceId);
		// A copy of its own, so recycle leaves the resources' shared bitmap alone.
		rgbBitmap=bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		this.setImageBitmap(rgbBitmap);
		// The snapshot and radius must exist before any sticker task runs, since the search and
		// clamp read them.
		initialColorPixels();
		// A clickable view's super.onTouchEvent returns true, so this view keeps receiving the
		// MOVE and UP events that follow DOWN.
		setClickable(true);
		this.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imageRGBDelegate=delegate;
		stickerBitmapList=new StickerBitmapList(this);
	}
	
	/**
	 * Swaps in a new image without copying it, so recycle later recycles the caller's bitmap; the
	 * pixel snapshot and radius are rebuilt to match.
	 */
	public void setPicture(Bitmap bitmap)
	{
		this.rgbBitmap = bitmap;
		this.setImageBitmap(bitmap);
		initialColorPixels();
	}

	/**
	 * DOWN hit-tests the stickers topmost first and starts a drag on a hit, MOVE drags the
	 * selected sticker and re-samples its colour, and UP clamps it into the circle. A touch
	 * outside the view's bounds starts no drag on DOWN and moves nothing on MOVE.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		currentX = event.getX();
		currentY = event.getY();
		switch (event.getAction()) {	
		case MotionEvent.ACTION_DOWN:
			if(isInRGBVIEW())
			{
				whichPlayColorImg=stickerBitmapList.isBitmapOnTouch(currentX,currentY);
				if(whichPlayColorImg>=0)
				{
					stickerBitmapList.onTouchEvent(event);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(isInPlayColorBitmap())
			{
				// Rebuild the sticker's top-left from its tip (bottom centre) using the
				// indicator's size, the form fitInCircleByMove works on.
				float x=stickerBitmapList.getSelectedIndicatorX(whichPlayColorImg)-indicator.getWidth()/2;
				float y=stickerBitmapList.getSelectedIndicatorY(whichPlayColorImg)-indicator.getHeight();
				PointF temp = new PointF(x,y);
				fitInCircleByMove(temp,indicator);
				// Only a sticker that had to move is repositioned and re-sampled; one already
				// inside keeps its place and colour.
				if(temp.x!=x||temp.y!=y)
				{
					stickerBitmapList.initBitmapPosition(whichPlayColorImg, temp.x, temp.y);
					processColorSelected();
				}
			}
			whichPlayColorImg=-1;
			break;
		case MotionEvent.ACTION_MOVE:
			if(isInPlayColorBitmap()&&isInRGBVIEW())
			{
				stickerBitmapList.onTouchEvent(event);
				processColorSelected();
			}
			invalidate(); 
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isInRGBVIEW()
	{
		return currentX < this.getWidth() && currentX > 0 && currentY > 0
				&& currentY < this.getHeight();
	}
	
	/**
	 * Samples the image at the dragged sticker's tip, tints that sticker with the colour and
	 * passes it to the delegate with the sticker's slot. A tip on or beyond the view's edge is
	 * skipped, so neither the tint nor the delegate changes.
	 */
	private void processColorSelected()
	{	
		if(isInPlayColorBitmap())
		{
			int indicatorx=stickerBitmapList.getSelectedIndicatorX(whichPlayColorImg);
			int indicatory=stickerBitmapList.getSelectedIndicatorY(whichPlayColorImg);
			if (indicatorx < this.getWidth() && indicatorx> 0
					&& indicatory > 0 && indicatory < this.getHeight()) 
			{
				int colors=getColor(indicatorx,indicatory);
				stickerBitmapList.setPlayColor(whichPlayColorImg, colors);
				imageRGBDelegate.imageColor(whichPlayColorImg,colors);
			}
		}
	}
	
	private boolean isInPlayColorBitmap()
	{
		return whichPlayColorImg>=0;
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		stickerBitmapList.drawStickerBitmapList(canvas);
	}

	private int currentColor;

	/**
	 * Returns white for a fully transparent black pixel, otherwise the pixel and caches it in
	 * currentColor.
	 */
	private int getColor(int indicatorx,int indicatory) {
		int color = rgbBitmap.getPixel(indicatorx, indicatory);
		int a = Color.alpha(color);
		if (a == 0 && color == 0) {
			color = Color.WHITE;
		} else {
			currentColor = color;
		}
		return color;
	}

	/**
	 * First pixel within 4 on every channel stops the search; otherwise the last pixel within 19
	 * wins, and with no match the point stays (0, 0). The index maps back as y = i / width, x = i
	 * % width, so index 1005 in a 100-wide image is (5, 10).
	 */
	private PointF getPointByColor(int color) {
		PointF result = new PointF();
		for (int i = 0; i < pixels.length; i++) {
			boolean blueInHightAlert = equalBlue(color, pixels, i,	HIGHT_DIFFERENT_VALUE);
			boolean redInHightAlert = equalRed(color, pixels, i, HIGHT_DIFFERENT_VALUE);
			boolean greenInHightAlert = equalGreen( color, pixels, i, HIGHT_DIFFERENT_VALUE);	
			if (blueInHightAlert && redInHightAlert && greenInHightAlert){
				result.y = i / rgbBitmap.getWidth();
				result.x = i % rgbBitmap.getWidth();
			}		
			boolean blueInLowAlert = equalBlue(color, pixels, i,LOW_DIFFERENT_VALUE);
			boolean greenInLowAlert = equalGreen(color, pixels, i,	LOW_DIFFERENT_VALUE);
			boolean redInLowAlert = equalRed(color, pixels, i, LOW_DIFFERENT_VALUE);	
			if (blueInLowAlert && redInLowAlert && greenInLowAlert){
				result.y = i / rgbBitmap.getWidth();
				result.x = i % rgbBitmap.getWidth();			
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the bitmap width as stride, so pixels[y * width + x] is the pixel at (x, y); the radius
	 * square is recomputed from the height.
	 */
	private void initialColorPixels() {
		pixels = new int[rgbBitmap.getWidth() * rgbBitmap.getHeight()];
		rgbBitmap.getPixels(pixels, 0, rgbBitmap.getWidth(), 0, 0,	rgbBitmap.getWidth(), rgbBitmap.getHeight());
		circleArea= rgbBitmap.getHeight() / 2 *  rgbBitmap.getHeight() / 2;
	}

	/**
	 * Strict band test on one channel: with colour red 100 and tolerance 5, pixel red 96 to 104
	 * passes. equalBlue and equalGreen apply the same test.
	 */
	private boolean equalRed(int color, int[] pixels, int i, int differentValue) {
		return Color.red(pixels[i]) < Color.red(color) + differentValue
				&& Color.red(pixels[i]) > Color.red(color) - differentValue;
	}

	private boolean equalBlue(int color, int[] pixels, int i,int differentValue) {
		return Color.blue(pixels[i]) < Color.blue(color) + differentValue
				&& Color.blue(pixels[i]) > Color.blue(color) - differentValue;
	}

	private boolean equalGreen(int color, int[] pixels, int i,int differentValue) {
		return Color.green(pixels[i]) < Color.green(color) + differentValue
				&& Color.green(pixels[i]) > Color.green(color) - differentValue;
	}
	
	/**
	 * Recycles the view's own background bitmap, which getColor reads, so the view must not be
	 * touched afterwards.
	 */
	public void recycle()
	{
		rgbBitmap.recycle();
		stickerBitmapList.freeBitmaps();
	}
	
	public void initBitmapPosition(int index,int x,int y)
	{
		stickerBitmapList.initBitmapPosition(index, x, y);
	}
	
	/**
	 * Pulls a sticker's top-left back onto the circle around the image centre when it lies
	 * outside, keeping its direction from the centre. The squared x offset is scaled by r² / d²,
	 * and y follows from r² minus that. With centre (100, 100), r² = 10000 and point (0, 0): d² =
	 * 20000, x² = 5000, so the point moves to about (29.3, 29.3).
	 */
	private void fitInCircleByMove(PointF temp, Bitmap bitmap) {
		if (inLeftTop(temp)) {
			float tempX = rgbBitmap.getWidth() / 2 - temp.x;
			float distancY = rgbBitmap.getHeight() / 2 - temp.y;
			double distanceCircle = tempX * tempX + distancY * distancY;
			if (distanceCircle >= circleArea) {
				double trueXSquar = tempX * tempX * (circleArea / distanceCircle);
				temp.x =(float) ( rgbBitmap.getWidth() / 2 - Math.sqrt(trueXSquar) );
				temp.y =(float) ( rgbBitmap.getHeight() / 2 - Math.sqrt(circleArea - trueXSquar));
			}
		} else if (inRightTop(temp)) {
			// In the upper right the sticker's right edge, x plus its width, is measured, and the
			// width is taken off again after clamping.
			float tempX = temp.x - rgbBitmap.getWidth() / 2+ bitmap.getWidth();
			float distancY = rgbBitmap.getHeight() / 2 - temp.y; 
			double distanceCircle = tempX * tempX + distancY * distancY;
			if (distanceCircle >= circleArea) {
				double trueXSquar = tempX * tempX * (circleArea / distanceCircle);
				temp.x =(float)  (rgbBitmap.getWidth() / 2 + Math.sqrt(trueXSquar) - bitmap.getWidth());
				temp.y =(float)  (rgbBitmap.getHeight() / 2 - Math.sqrt(circleArea - trueXSquar));
			}
		} else {
			// Below the centre the measured point is offset by half the width plus 2 on the right
			// side and by the height plus 2 downward, and the result is shifted back by roughly
			// those amounts.
			float tempX = Math.abs(temp.x - rgbBitmap.getWidth() / 2);
			if(temp.x > rgbBitmap.getWidth() / 2)
			{
				tempX +=bitmap.getWidth() / 2+2;
			}
			float tempY = temp.y - rgbBitmap.getHeight() / 2 + bitmap.getHeight()+2;
			double distanceCircle = tempX * tempX + tempY * tempY;
			if (distanceCircle > circleArea) {
				double trueXSquar = tempX * tempX * (circleArea / distanceCircle);	
				if(temp.x+bitmap.getWidth()/2 > rgbBitmap.getWidth() / 2)
				{
					temp.x =(float) ( rgbBitmap.getWidth() / 2 + Math.sqrt(trueXSquar)-bitmap.getWidth()/2-2);
				}
				else
				{
					temp.x =(float) ( rgbBitmap.getWidth() / 2 - Math.sqrt(trueXSquar)- bitmap.getWidth()/2+2);
				}			
				temp.y =(float) ( rgbBitmap.getHeight() / 2 + Math.sqrt(circleArea - trueXSquar)-bitmap.getHeight()-4);
			}
		}
	}
	
	/**
	 * Clamps a tip point found by getPointByColor into the circle in the same radial way. A point
	 * with x or y at or below 0, including the (0, 0) returned on no match, is first moved to the
	 * image centre. Roots are cut to int, so results land on whole offsets.
	 */
	private void fitInCircle(PointF temp, Bitmap bitmap) {
		if(temp.x<=0||temp.y<=0)
		{
			temp.x=rgbBitmap.getWidth()/2;
			temp.y=rgbBitmap.getHeight()/2;
		}
		if (inLeftTop(temp)) {
			// In the upper quadrants the tip is offset by half the sticker width and its full
			// height before measuring, and the same offsets are added back afterwards.
			float tempX = rgbBitmap.getWidth() / 2 - temp.x +bitmap.getWidth()/2;
			float tempY = rgbBitmap.getHeight() / 2 - temp.y + bitmap.getHeight();
			double distanceCircle = tempX * tempX + tempY * tempY;
			if (distanceCircle >= circleArea) {
				double trueXSquar = tempX * tempX * (circleArea / distanceCircle);	
				temp.x =  rgbBitmap.getWidth() / 2 - (int) Math.sqrt(trueXSquar) + bitmap.getWidth()/2;
				temp.y =  rgbBitmap.getHeight() / 2 - (int) Math.sqrt(circleArea - trueXSquar) + bitmap.getHeight();
			}
		} else if (inRightTop(temp)) {
			float tempX = temp.x - rgbBitmap.getWidth() / 2+ bitmap.getWidth()/2;
			float distancY = rgbBitmap.getHeight() / 2 - temp.y + bitmap.getHeight(); 
			double distanceCircle = tempX * tempX + distancY * distancY;
			if (distanceCircle >= circleArea) {
				double trueXSquar = tempX * tempX * (circleArea / distanceCircle);	
				temp.x =  rgbBitmap.getWidth() / 2 + (int) Math.sqrt(trueXSquar) - bitmap.getWidth()/2;
				temp.y =  rgbBitmap.getHeight() / 2 - (int) Math.sqrt(circleArea - trueXSquar)+ bitmap.getHeight();
			}
		} else {
			// Below the centre the tip is measured directly, with no sticker offset.
			float tempX = Math.abs(temp.x - rgbBitmap.getWidth() / 2);
			float tempY = temp.y - rgbBitmap.getHeight() / 2 ;
			double distanceCircle = tempX * tempX + tempY * tempY;
			if (distanceCircle > circleArea) {
				double trueXSquar = tempX * tempX * (circleArea / distanceCircle);	
				if(temp.x>rgbBitmap.getWidth() / 2)
				{
					temp.x =  rgbBitmap.getWidth() / 2 + (int) Math.sqrt(trueXSquar);
				}
				else
				{
					temp.x =  rgbBitmap.getWidth() / 2 - (int) Math.sqrt(trueXSquar);
				}
				temp.y =  rgbBitmap.getHeight() / 2 + (int) Math.sqrt(circleArea - trueXSquar);
			}
		}
	}

	/**
	 * The upper-right test includes the centre column and row while inLeftTop excludes both; every
	 * other point, mainly the lower half, takes the last branch of the fit methods.
	 */
	private boolean inRightTop(PointF temp) {
		return temp.x >= rgbBitmap.getWidth() / 2&& temp.y <=rgbBitmap.getHeight() / 2;
	}

	private boolean inLeftTop(PointF temp) {
		return temp.x < rgbBitmap.getWidth() / 2 && temp.y < rgbBitmap.getHeight() / 2;
	}
	
	/**
	 * Finds and clamps a new sticker's start point. doInBackground runs off the UI thread and
	 * reads only the pixel snapshot; onPostExecute runs on the UI thread.
	 */
	class ColorPositonGetTask extends AsyncTask<String , Integer, PointF> {
		private Bitmap bitmap;
		private int color;
		private int position;
		private StickerBitmap stickerBitmap;
		public ColorPositonGetTask(Bitmap bitmap,int color,int position,StickerBitmap stickerBitmap)
		{
			this.bitmap=bitmap;
			this.color=color;
			this.position=position;
			this.stickerBitmap=stickerBitmap;
		}
        
        protected PointF doInBackground(String... params) {
        	PointF temp = getPointByColor(color);
        	fitInCircle(temp,bitmap);
            return temp;
        }

        protected void onPostExecute(PointF temp) {
        	// Turns the tip point into a top-left by taking off half the width and the full
        	// height. The matrices are created here, so the sticker gets a position before it is
        	// added and drawn.
        	stickerBitmap.initialBitmapPosition(temp.x-bitmap.getWidth()/2, temp.y-bitmap.getHeight());
			stickerBitmapList.addStickerBitmap(stickerBitmap, position);
        }
	}
	
	/**
	 * Creates a sticker labelled position + 1 that goes into slot position once its task finishes,
	 * so it is neither drawn nor touchable until then. The given colour is both the starting tint
	 * and the colour searched for.
	 */
	public void addStickerBitmap(Bitmap bitmap,int color,int position)
	{
		StickerBitmap stickerBitmap=new StickerBitmap(this, stickerBitmapList, bitmap, color,position+1);
		if(indicator==null)
		{
			indicator=bitmap;
		}
		new ColorPositonGetTask(bitmap, color, position, stickerBitmap).execute();
	}
}
