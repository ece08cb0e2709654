package com.dravania.fastburstcamera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that zooms with a pinch and pans with a one-finger drag, by changing the image
 * matrix. It keeps no bitmap of its own, so setImageBitmap(null) leaves nothing to draw from.
 */
public class PinchZoomImageView extends ImageView
{
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public PinchZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector)
					{
						matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
								detector.getFocusX(), detector.getFocusY());
						setImageMatrix(matrix);
						return true;
					}
				});
	}

	/**
	 * Shows the bitmap scaled to fit displayWidth x displayHeight and centred in that area.
	 */
	public void setImage(Bitmap bm, int displayWidth, int displayHeight)
	{
		setImageBitmap(bm);
		matrix.reset();
		if (bm != null)
		{
			float scale = Math.min((float) displayWidth / bm.getWidth(),
					(float) displayHeight / bm.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((displayWidth - bm.getWidth() * scale) / 2,
					(displayHeight - bm.getHeight() * scale) / 2);
		}
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A bitmap set with setImageBitmap alone is shown with the layout's scale type; the first
		// touch takes over its current placement.
		if (getScaleType() != ScaleType.MATRIX)
		{
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Continue the drag from the finger that stays down.
				int stay = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stay);
				lastY = event.getY(stay);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1)
				{
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					setImageMatrix(matrix);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}
}
