/*
 * Draws a ring bitmap centred in the view and tinted with a chosen colour. setColor and
 * setLightValue swap in an alpha-only copy of the ring, which Canvas paints in the paint's colour.
 * Until either of them is called, p is null and the ring is drawn as it was decoded.
 */
package com.welrevia.light.imagic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralsatia.light.R;

import java.io.IOException;
import java.io.InputStream;

public class LampImageView2 extends ImageView {

	private Bitmap mBitmap, mBitmap2;
	Paint p;
	private Context context;
	private int currentcolor;

    /**
     * Loads the ring bitmap; the single-argument constructor comes here too.
     */
    public LampImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        this.context = context;
        InputStream ring = context.getResources().openRawResource(R.drawable.baiquan);
        mBitmap = BitmapFactory.decodeStream(ring);
        try {
            ring.close();
        } catch (IOException e) {
        }
        mBitmap2 = mBitmap;
    }

    public LampImageView2(Context context) {
        this(context, null);
    }

    public void setColor(int color) {
        p = new Paint();
        p.setColor(color);
        currentcolor = color;
        mBitmap2 = mBitmap.extractAlpha();
        invalidate();
    }

    /**
     * Applies the same tint as setColor but leaves currentcolor alone, so getColor still returns
     * the last value given to setColor.
     */
    public void setLightValue(int tmp) {
        p = new Paint();
        p.setColor(tmp);
        mBitmap2 = mBitmap.extractAlpha();
        invalidate();
    }

    public int getColor() {
        return this.currentcolor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // 居中绘制
        int x = (getWidth() - mBitmap2.getWidth())/2;
        int y = (getHeight() - mBitmap2.getHeight())/2;
        canvas.drawBitmap(mBitmap2, x, y, p);
    }
}
