/*
 * An overlay View that paints, in order, a focus indicator, an effect bitmap stretched over the
 * whole view and an optional rule-of-thirds grid, plus a one-frame white flash behind them.
 * setFocusMode and activateFlash request a redraw, while setEffectBitmap and setGridController do
 * not, so their changes appear on the next draw. The grid flag is an AtomicBoolean that
 * setGridController can replace with one shared by the caller.
 */
package com.dravania.camera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewTopControl extends View {
    private Bitmap effectBitmap;
    private Context context;
    private Drawable focusBitmap;
    private int focusX;
    private int focusY;
    private Paint paint;
    private boolean flash = false;
    private boolean focusMode = false;
    /**
     * Replaced by the caller's instance in setGridController, so flipping that shared flag toggles
     * the grid without further calls here.
     */
    private AtomicBoolean grid = new AtomicBoolean(false);

    public PreviewTopControl(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
    }

    /**
     * Loads the focus drawable up front; with the other constructors setFocusBitmap must supply it
     * before focus mode is enabled.
     */
    public PreviewTopControl(Context c, int focusRes) {
        super(c);
        context = c;
        focusBitmap = c.getResources().getDrawable(focusRes);
        paint = new Paint();
    }

    public PreviewTopControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
    }

    public void setEffectBitmap(Bitmap bitmap) {
        effectBitmap = bitmap;
    }

    public void setFocusBitmap(int resourceid) {
        focusBitmap = context.getResources().getDrawable(resourceid);
    }

    public void activateFlash() {
        flash = true;
        invalidate();
    }

    public void setGridController(AtomicBoolean grid) {
        this.grid = grid;
    }

    /**
     * x and y are the center of the focus indicator in view coordinates.
     */
    public void setFocusMode(boolean mode, int x, int y) {
        focusMode = mode;
        focusX = x;
        focusY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (focusMode) {
            int fx = focusX;
            int fy = focusY;
            // The indicator is a 400 by 400 square centered on the point, e.g. (500, 300) gives
            // bounds from (300, 100) to (700, 500).
            focusBitmap.setBounds(fx - 200, fy - 200, fx + 200, fy + 200);
            focusBitmap.draw(canvas);
        }

        if (flash) {
            // Translucent white, alpha 0x66, while the flash is active.
            setBackgroundColor(0x66FFFFFF);
        } else {
            setBackgroundColor(0x00000000);
        }

        if (effectBitmap != null) {
            Rect r = new Rect(0, 0, this.getWidth(), this.getHeight());
            canvas.drawBitmap(effectBitmap, null, r, paint);
        }
        if (grid.get()) {
            int x = (canvas.getWidth()/3);
            int y = (canvas.getHeight()/3);
            int transp = 0x30000000;
            paint.setStrokeWidth(5);
            paint.setColor(0x30000000);
            canvas.drawLine(x-5,0,x-5,canvas.getHeight(),paint);
            canvas.drawLine(x*2-5,0,x*2-5,canvas.getHeight(),paint);
            canvas.drawLine(0,y-5,canvas.getWidth(),y-5,paint);
            canvas.drawLine(0,y*2-5,canvas.getWidth(),y*2-5,paint);
            int color2 = transp | 0x00FFFFFF;
            canvas.drawLine(x+5,0,x+5,canvas.getHeight(),paint);
            canvas.drawLine((x*2)+5,0,(x*2)+5,canvas.getHeight(),paint);
            canvas.drawLine(0,y+5,canvas.getWidth(),y+5,paint);
            canvas.drawLine(0,(y*2)+5,canvas.getWidth(),(y*2)+5,paint);
            paint.setColor(color2);
            canvas.drawLine(x,0,x,canvas.getHeight(),paint);
            canvas.drawLine(x*2,0,x*2,canvas.getHeight(),paint);
            canvas.drawLine(0,y,canvas.getWidth(),y,paint);
            canvas.drawLine(0,y*2,canvas.getWidth(),y*2,paint);
        }

        super.onDraw(canvas);
        // The flash lasts one frame: the flag is cleared and a redraw requested, so the next pass
        // restores the transparent background.
        if (flash) {
            flash = false;
            invalidate();
        }
    }
}
