package com.dravania.camera.controls;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class EffectLayer {

    /**
     * @return a new bitmap, turned clockwise by the given degrees
     */
    public static Bitmap RotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
