/*
 * Draws a track with one or two thumbs and turns touch x positions into values within an absolute
 * range. Positions and values map linearly onto the track, which is inset by THUMB_RADIUS at each
 * end. Selected values are stored as doubles and clamped. Each touch event moves the nearer thumb,
 * or only the max thumb when singleThumb is set, and then redraws. Only ACTION_UP reports to the
 * listener, with both values rounded to Integer. The range comes from XML attributes, 0 to 100 by
 * default, or from setRangeValues, which also resets the selection to the full range.
 */
package com.welrevia.light.imagic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsatia.light.R;

/**
 * Slider over a range of numbers. With singleThumb only the max thumb is shown and dragged; the
 * listener hears the values when the thumb is released.
 */
public class RangeSeekBar<T extends Number> extends View {
	/**
	 * Insets the track by one radius at each end so that a thumb at the minimum or maximum is
	 * drawn whole.
	 */
	private static final float THUMB_RADIUS = 20;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private T absoluteMinValue, absoluteMaxValue;
	/**
	 * Held as doubles so dragging moves smoothly; they are rounded only when drawn or reported.
	 */
	private double selectedMin, selectedMax;
	private boolean singleThumb;
	private OnRangeSeekBarChangeListener<T> listener;

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	@SuppressWarnings("unchecked")
	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		// The attributes are read as ints, so the bounds are built as Integer whatever T is.
		absoluteMinValue = (T) Integer.valueOf(a.getInt(R.styleable.RangeSeekBar_absoluteMinValue, 0));
		absoluteMaxValue = (T) Integer.valueOf(a.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, 100));
		singleThumb = a.getBoolean(R.styleable.RangeSeekBar_singleThumb, false);
		// Releases the TypedArray; it must not be read after this.
		a.recycle();
		selectedMin = absoluteMinValue.doubleValue();
		selectedMax = absoluteMaxValue.doubleValue();
	}

	public void setRangeValues(T minValue, T maxValue) {
		absoluteMinValue = minValue;
		absoluteMaxValue = maxValue;
		// A new range also selects the whole range, dropping the earlier selection.
		selectedMin = minValue.doubleValue();
		selectedMax = maxValue.doubleValue();
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// Values outside the range are clamped, not rejected.
		selectedMax = clamp(value.doubleValue());
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double clamp(double value) {
		// For a range of 0 to 100, 130 becomes 100 and -5 becomes 0.
		return Math.max(absoluteMinValue.doubleValue(), Math.min(absoluteMaxValue.doubleValue(), value));
	}

	/** Values are whole numbers, as the attributes and the editor's range give them. */
	@SuppressWarnings("unchecked")
	private T valueOf(double value) {
		// Math.round rounds half up, so 29.5 becomes 30 and 29.4 becomes 29.
		return (T) Integer.valueOf((int) Math.round(value));
	}

	private float toX(double value) {
		double min = absoluteMinValue.doubleValue();
		double span = absoluteMaxValue.doubleValue() - min;
		// For a width of 340 and a range of 0 to 100, the value 50 maps to 20 + 0.5 * 300 = 170.
		// If min equals max the span is 0, and the division yields NaN or infinity rather than
		// throwing.
		return (float) (THUMB_RADIUS + (value - min) / span * (getWidth() - 2 * THUMB_RADIUS));
	}

	private double toValue(float x) {
		double min = absoluteMinValue.doubleValue();
		double span = absoluteMaxValue.doubleValue() - min;
		// The inverse of toX: x = 170 at a width of 340 gives 50. A touch beyond either end of the
		// track is clamped to the range.
		return clamp(min + (x - THUMB_RADIUS) / (getWidth() - 2 * THUMB_RADIUS) * span);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every action, including DOWN and MOVE, moves a thumb, so the bar follows the finger
		// during a drag.
		double value = toValue(event.getX());
		// The comparison is strict, so a touch exactly halfway between the thumbs moves the max
		// thumb.
		if (!singleThumb && Math.abs(value - selectedMin) < Math.abs(value - selectedMax))
			selectedMin = value;
		else
			selectedMax = value;
		invalidate();
		// The listener hears only the final values when the finger lifts, never the intermediate
		// ones.
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null)
			listener.onRangeSeekBarValuesChanged(this, valueOf(selectedMin), valueOf(selectedMax));
		// Returning true claims the gesture, so later MOVE and UP events keep arriving here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws in layers: the full grey track first, then the selected span and thumbs in
		// DARK_YELLOW on top of it.
		float y = getHeight() / 2f;
		paint.setStrokeWidth(6);
		paint.setColor(Color.GRAY);
		canvas.drawLine(THUMB_RADIUS, y, getWidth() - THUMB_RADIUS, y, paint);
		paint.setColor(CustomMusicModeActivity.DARK_YELLOW);
		canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
		// The max thumb is always drawn; the min thumb is drawn only in two-thumb mode.
		canvas.drawCircle(toX(selectedMax), y, THUMB_RADIUS, paint);
		if (!singleThumb)
			canvas.drawCircle(toX(selectedMin), y, THUMB_RADIUS, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
		// The rounded max value is drawn as a label above and slightly left of the max thumb.
		canvas.drawText(String.valueOf(valueOf(selectedMax)), toX(selectedMax) - THUMB_RADIUS, y - THUMB_RADIUS - 4, paint);
	}
}
