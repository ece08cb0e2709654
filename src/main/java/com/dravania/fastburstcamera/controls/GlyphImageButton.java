/*
 * Image button that draws one glyph bitmap over its image and can blink a second glyph on top of
 * it. startFlashTimer posts the button itself as a Runnable to a Handler; each run toggles
 * flashOn, redraws and posts again 200 ms later. stopFlashTimer cancels the pending posts and
 * hides the second glyph. Each constructor also installs a touch listener that tints the
 * background green while the button is pressed.
 */
package com.dravania.fastburstcamera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

import com.dravania.camera.LO;

public class GlyphImageButton extends AppCompatImageButton implements Runnable
{
    protected final Paint myTextPaint = new Paint();
    protected final Paint myCirclePaint = new Paint();
    private Bitmap firstGlyph;
    private Bitmap secondGlyph;
    private boolean flashOn=false;
    /**
     * Created in each constructor on the constructing thread, which must have a Looper; run() is
     * called back on that thread.
     */
    private Handler timerHandler;

    public GlyphImageButton(Context context)
    {
        super(context);
        timerHandler= new Handler();
        setTouchListener();
    }
    public GlyphImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        timerHandler= new Handler();
        setTouchListener();
    }
    public GlyphImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        timerHandler= new Handler();
        setTouchListener();
    }


    public void setFirstGlyph(Bitmap bf)
    {
        this.firstGlyph=bf;
        invalidate();
    }


    public void setSecondGlyph(Bitmap se)
    {
        this.secondGlyph=se;
        invalidate();
    }

    public void startFlashTimer()
    {
        // Removing pending posts first keeps repeated starts from stacking several toggling
        // chains.
        timerHandler.removeCallbacks(this);
        flashOn=true;
        invalidate();
        timerHandler.postDelayed(this, 200);
    }

    public void  stopFlashTimer()
    {
        // No invalidate is called here, so a second glyph that is already drawn stays on screen
        // until the next redraw.
        flashOn=false;
        timerHandler.removeCallbacks(this);

    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);
        if(firstGlyph!=null)
            canvas.drawBitmap(firstGlyph,0,0,myTextPaint);

        if(secondGlyph!=null && flashOn )
            canvas.drawBitmap(secondGlyph,0,0,myTextPaint);

        LO.i("GlyphImageButton.ondraw");

    }

    @Override
    public void run()
    {
        // Each run flips visibility, so with 200 ms posts the second glyph shows for 200 ms and
        // then hides for 200 ms.
        flashOn=!flashOn;
        invalidate();
        // toggle the second glyph again after 200ms
        timerHandler.postDelayed(this, 200);
    }


    public void setTouchListener()
    {
        setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(v!=null)
                    handleColorChangeTouch(v,event);

                // Returning false lets the button's normal click handling still run.
                return false;
            }});
    }
    /**
     * The view is cast to ImageButton, so this may only be attached to image buttons.
     */
    public static void	handleColorChangeTouch(View view, MotionEvent event)
    {
        if(view==null)
            return;
        if(event==null)
            return;

        switch (event.getAction())
        {

            case MotionEvent.ACTION_DOWN:
                ImageButton btn = (ImageButton) view;

                if(btn.getBackground()!=null)
                    btn.getBackground().setColorFilter(0x7700FF00, PorterDuff.Mode.SRC_ATOP);

                view.invalidate();

                break;

            case MotionEvent.ACTION_UP:


            // ACTION_UP falls through to here, so both lifting and cancelling clear the tint.
            case MotionEvent.ACTION_CANCEL:

                ImageButton clearbtn = (ImageButton) view;
                if(clearbtn.getBackground()!=null)
                    clearbtn.getBackground().clearColorFilter();

                clearbtn.invalidate();
                break;
        }

    }



}
