/*
 * Robolectric tests for Util's NV21 decoders and its EXIF-aware bitmap loading. The test frame has
 * strictly rising luma and neutral chroma, so it decodes to a grey ramp. Each pixel's brightness
 * then names its source position, and every rotation can be checked index by index against an
 * R_270 decode, which serves as the unturned order.
 */
package com.dravania.camera;

import static com.dravania.fastburstcamera.Fixtures.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.dravania.camera.RotationManager.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /** 4x2 NV21 frame, Y rising from 16 by 30 per pixel, chroma V,U as given. */
    private static byte[] frame(int v, int u) {
        // A 4x2 NV21 frame holds 8 luma bytes, then one V,U pair for each 2x2 block, which gives 2
        // pairs and 12 bytes.
        byte[] nv21 = new byte[12];
        for (int i = 0; i < 8; i++) {
            // Y runs 16, 46, ... 226, so all eight values are distinct, rising and below 256.
            nv21[i] = (byte) (16 + 30 * i);
        }
        for (int i = 8; i < 12; i += 2) {
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) u;
        }
        return nv21;
    }

    @Test
    public void decodeYUVTurnsPixelsByRotation() {
        int[] plain = new int[8];
        Util.decodeYUV(plain, frame(128, 128), 4, 2, Rotation.R_270);
        for (int i = 1; i < 8; i++) {
            int c = plain[i];
            // Chroma 128 is neutral, so each pixel must be opaque grey and brighter than the one
            // before.
            assertTrue(Color.alpha(c) == 255 && Color.red(c) == Color.blue(c) && Color.green(c) == Color.blue(c));
            assertTrue(Color.red(c) > Color.red(plain[i - 1]));
        }
        // source index at each output position; R_0 and R_180 give a 2 wide, 4 high image
        int[][] expected = {{4, 0, 5, 1, 6, 2, 7, 3}, {7, 6, 5, 4, 3, 2, 1, 0}, {3, 7, 2, 6, 1, 5, 0, 4}, {0, 1, 2, 3, 4, 5, 6, 7}};
        // Row r.value() of expected gives the source index at each output position; for example,
        // row 1 reverses the order, so output 0 holds source pixel 7.
        for (Rotation r : Rotation.values()) {
            int[] out = new int[8];
            Util.decodeYUV(out, frame(128, 128), 4, 2, r);
            for (int i = 0; i < 8; i++) {
                assertEquals(r + " at " + i, plain[expected[r.value()][i]], out[i]);
            }
        }

        // NV21 stores V before U: a high V is red, and black and white ignores it
        int[] out = new int[8];
        // A V of 255 with a neutral U raises red only, so pixel 1 must be clearly redder than it
        // is blue.
        Util.decodeYUV(out, frame(255, 128), 4, 2, Rotation.R_270);
        assertTrue(Color.red(out[1]) > Color.blue(out[1]) + 100);
        Util.decodeYUVasBlackWhite(out, frame(255, 128), 4, 2, Rotation.R_270);
        // Black-and-white decoding uses luma alone, so it matches the neutral-chroma ramp exactly.
        assertEquals(plain[1], out[1]);
    }

    @Test
    public void decodeYUVSmallerSwapsQuarterTurnsForCamera1() {
        int[] plain = new int[8];
        Util.decodeYUV(plain, frame(128, 128), 4, 2, Rotation.R_270);
        int[] out = new int[2];
        // every 2nd pixel of row 0, pixels 0 and 2, turned into a 1 wide, 2 high image
        Util.decodeYUVSmaller(out, frame(128, 128), 4, 2, Rotation.R_0, 2, 0);
        // The expected values come from the R_270 decode, the unturned order.
        assertEquals(plain[0], out[0]);
        assertEquals(plain[2], out[1]);
        // Setting the last argument to 1 gives the same two samples in reverse order.
        Util.decodeYUVSmaller(out, frame(128, 128), 4, 2, Rotation.R_0, 2, 1);
        assertEquals(plain[2], out[0]);
        assertEquals(plain[0], out[1]);
    }

    @Test
    public void getRotatedBitmapHonoursExifOrientation() throws Exception {
        // Builds a 40x20 JPEG, then stores a 90-degree orientation tag in it.
        String path = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "util.jpg"), 40, 20, 0);
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap bm = Util.getRotatedBitmap(path);
        // A quarter turn swaps the sides, so the 40x20 file decodes as 20 wide and 40 high.
        assertEquals(20, bm.getWidth());
        assertEquals(40, bm.getHeight());
        // A missing file yields null rather than an exception.
        assertNull(Util.getRotatedBitmap(path + ".missing"));
    }
}
