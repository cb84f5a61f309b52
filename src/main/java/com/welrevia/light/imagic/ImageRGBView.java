/*
 * Shows its own copy of a drawable and reports the colour under the finger to an ImageRGBDelegate
 * on press, drag and release, but only when the touch lies strictly inside the view. getColor
 * samples the bitmap currently held, which setPicture can replace, and recycle frees whichever
 * bitmap was set last.
 */
package com.welrevia.light.imagic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrevia.light.imagic.sticker.ImageRGBDelegate;

/**
 * 括取屏幕中的颜色
 *
 */
public class ImageRGBView extends ImageView {

    private int currentColor;
    private int currentX;
    private int currentY;
    private Bitmap bitmap;
    private ImageRGBDelegate delegate;

    public ImageRGBView(Context context, int image, ImageRGBDelegate delegate) {
        super(context);
        BitmapDrawable db = (BitmapDrawable) getResources().getDrawable(image);
        // A copy of its own, so recycle leaves the resources' shared bitmap alone.
        bitmap = db.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        setImageBitmap(bitmap);
        setClickable(true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.delegate = delegate;
    }

    //设置根据位图宽高设置view宽高
    public void setPicture(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentX = (int) event.getX();
        currentY = (int) event.getY();
        // Touch coordinates index the bitmap directly, so they match the pixel shown only while
        // the bitmap is drawn unscaled from the top-left corner. The strict checks exclude row 0
        // and column 0.
        if (currentX < this.getWidth() &&
                currentX > 0 && currentY > 0 && currentY < this.getHeight()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    delegate.imageColor(getColor(currentX, currentY));
                    break;
                case MotionEvent.ACTION_UP:
                    delegate.imageColor(getColor(currentX, currentY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    delegate.imageColor(getColor(currentX, currentY));
                    break;
                default:
                    break;
            }
        }
        // Passing the event to super keeps normal click and press handling, since the view is
        // clickable.
        return super.onTouchEvent(event);
    }

    //根据坐标获取颜色 说明 Bitmap的getPixel(x, y)
    //方法是 根据x和y值来得到一个int ARGB值  从Bitmap中读取图像中的点的颜色,在没有图像的地方都是透明的
    //即0x00000000,因此判断拾到的点是否是透明的
    private int getColor(int x, int y) {
        int color = bitmap.getPixel(x, y);
        int alpha = Color.alpha(color);
        // Only fully transparent black counts as empty and returns white, leaving currentColor
        // unchanged; any other pixel, even a partly transparent one, is returned as it is.
        if (alpha == 0 && color == 0) {
            return Color.WHITE;
        } else {
            currentColor = color;
        }
        return color;
    }

    //回收图片
    public void recycle() {
        bitmap.recycle();
    }
}
