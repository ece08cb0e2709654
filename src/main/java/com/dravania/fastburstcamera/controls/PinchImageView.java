/*
 * Image view that pans its content with one finger and zooms it with two, by scrolling and by
 * starting scale animations on a target ImageView. The target is this view itself, or, through the
 * ImageView constructor, another image view whose touches are forwarded here. Scale is tracked in
 * xScale and yScale and changes in steps of 0.25 or 0.5, checked against MIN_SCALE and MAX_SCALE.
 * The view is not resized here; it is only animated with fill-after.
 */
package com.dravania.fastburstcamera.controls;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Scroller;

public class PinchImageView extends ImageView implements View.OnTouchListener
{
    public static final int TOUCH_INTERVAL = 100;
    private static int _interpolator = android.R.anim.accelerate_interpolator;
    public static final float MAX_SCALE = 2.75f;
    public static final float MIN_SCALE = 0.5f;
    public static final float ZOOM = 0.25f;
    public static final int GROW = 0;
    public static final int SHRINK = 1;
    public static final int DURATION = 100;

    Scroller mScroller;
    Paint mPaint;
    int mTouchSlop;
    long mLastGestureTime;

    // Distance
    float xPre, xCur, xSec;
    float yPre, yCur, ySec;
    /**
     * distPre holds the spacing from the last move event and is not cleared when a new touch
     * starts.
     */
    float distPre, distCur, distDelta;

    public PinchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _init();
    }

    public PinchImageView(Context context)
    {
        super(context);
        _init();
    }

    public PinchImageView(ImageView im)
    {
        super(im.getContext());
        _init();
        // Replaces the self-target set by _init, so animations and scrolling apply to the wrapped
        // view.
        this.im = im;
        this.im.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt)
    {
        return onTouchEvent(evt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        int pointerCount = event.getPointerCount();

        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down also resets the anchor to the first pointer, so the
                // pan does not jump. It also restarts the 100 ms wait before the next zoom step.
                xCur = xPre = event.getX(0);
                yCur = yPre = event.getY(0);
                mLastGestureTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                xCur = event.getX(0);
                yCur = event.getY(0);

                if (pointerCount > 1)
                {
                    xSec = event.getX(1);
                    ySec = event.getY(1);
                    distCur = (float) Math.sqrt(Math.pow((xSec - xCur), 2)
                            + Math.pow((ySec - yCur), 2));
                    distDelta = distCur - distPre;
                    float zoombase = ZOOM;
                    // When the spacing changes by more than 100 px in one move, the zoom takes a
                    // double step of 0.5.
                    if (Math.abs(distDelta) > 100)
                    {
                        zoombase = ZOOM * 2;
                    }

                    long nextTime = SystemClock.uptimeMillis();

                    // Example: fingers 300 px apart on the last move and 340 px now, 150 ms after
                    // the last step, give a distDelta of 40. If the slop is below 40, that makes
                    // one GROW step from 1.0 to 1.25.
                    if (((nextTime - mLastGestureTime) > TOUCH_INTERVAL)
                            && (Math.abs(distDelta) > mTouchSlop))
                    {

                        mLastGestureTime = 0;
                        int direction = 2;

                        if (distDelta > 0)
                        {
                            direction = GROW;
                        }
                        else if (distCur != distPre)
                        {
                            direction = SHRINK;
                        }

                        ScaleAnimation an = null;

                        switch (direction)
                        {
                            case GROW:

                                // The limit is checked before the step, so the scale can pass
                                // MAX_SCALE by part of a step; for example, 2.5 + 0.5 gives 3.0.
                                if (xScale < MAX_SCALE)
                                {
                                    // The compound assignment inside the arguments passes the old
                                    // scale as the start and the new scale as the end, and also
                                    // stores the new scale.
                                    an = new ScaleAnimation(xScale, xScale += zoombase, yScale, yScale
                                            += zoombase, ScaleAnimation.RELATIVE_TO_SELF,
                                            0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                }

                                else
                                {
                                    an = null;
                                }

                                break;

                            case SHRINK:

                                if (xScale > MIN_SCALE)
                                {
                                    an = new ScaleAnimation(xScale, xScale -= zoombase, yScale, yScale
                                            -= zoombase, ScaleAnimation.RELATIVE_TO_SELF,
                                            0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                }

                                else
                                {
                                    an = null;
                                }
                        }

                        if (an != null)
                        {
                            an.setDuration(DURATION);
                            // Fill-after keeps the new scale once the animation ends, because the
                            // view's own size is not changed.
                            an.setFillAfter(true);
                            an.setInterpolator(getContext(), _interpolator);
                            im.startAnimation(an);
                        }

                        // The 100 ms wait is counted from this move even when the limit allowed no
                        // animation.
                        mLastGestureTime = nextTime;
                    }
                }
                else
                {
                    // A finger moving 10 px right gives a deltaX of -10, and scrollBy(-10, 0)
                    // moves the content 10 px right with the finger.
                    int deltaX = (int) (xPre - xCur);
                    int deltaY = (int) (yPre - yCur);
                    im.scrollBy(deltaX, deltaY);
                }
                xPre = xCur;
                yPre = yCur;
                distPre = distCur;
                break;
        }

        // Every event is consumed, including up and cancel, so no other touch handling runs.
        return true;
    }

    /**
     * Set up initial values
     */
    private void _init()
    {
        im = this;
        mTouchSlop = ViewConfiguration.getTouchSlop();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mScroller = new Scroller(getContext());
    }

    ImageView im = null;
    float xScale = 1f, yScale = 1f;
}
