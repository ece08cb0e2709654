package com.dravania.fastburstcamera.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a span of whole numbers within a range.
 */
public class RangeSeekBar extends View
{
	public interface OnRangeSeekBarChangeListener<T>
	{
		void rangeSeekBarValuesChanged(T minValue, T maxValue);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private long min, max, selectedMin, selectedMax;
	private boolean notifyWhileDragging;
	private boolean draggingMin;
	private OnRangeSeekBarChangeListener<Long> listener;

	public RangeSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		radius = 12 * getResources().getDisplayMetrics().density;
	}

	/**
	 * Also selects the whole range.
	 */
	public void setRange(long min, long max)
	{
		this.min = selectedMin = min;
		this.max = selectedMax = max;
		invalidate();
	}

	public long getSelectedMinValue()
	{
		return selectedMin;
	}

	public long getSelectedMaxValue()
	{
		return selectedMax;
	}

	/**
	 * When set, the listener hears every move of a thumb; otherwise only the release.
	 */
	public void setNotifyWhileDragging(boolean notify)
	{
		notifyWhileDragging = notify;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Long> l)
	{
		listener = l;
	}

	private float toX(long value)
	{
		// A range of one value puts both thumbs at the left end.
		if (max == min)
			return radius;
		return radius + (getWidth() - 2 * radius) * (value - min) / (max - min);
	}

	private long toValue(float x)
	{
		long value = min + Math.round((double) (x - radius) / (getWidth() - 2 * radius) * (max - min));
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (4 * radius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float y = getHeight() / 2f;
		float left = toX(selectedMin);
		float right = toX(selectedMax);
		paint.setStrokeWidth(radius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(left, y, right, y, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(left, y, radius, paint);
		canvas.drawCircle(right, y, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb is taken; when both sit on one spot, a touch left of it takes
				// the min thumb and a touch right of it the max thumb.
				draggingMin = event.getX() < (toX(selectedMin) + toX(selectedMax)) / 2;
				break;
			case MotionEvent.ACTION_MOVE:
				long value = toValue(event.getX());
				if (draggingMin)
					selectedMin = Math.min(value, selectedMax);
				else
					selectedMax = Math.max(value, selectedMin);
				invalidate();
				if (notifyWhileDragging && listener != null)
					listener.rangeSeekBarValuesChanged(selectedMin, selectedMax);
				break;
			case MotionEvent.ACTION_UP:
				if (listener != null)
					listener.rangeSeekBarValuesChanged(selectedMin, selectedMax);
				break;
		}
		return true;
	}
}
