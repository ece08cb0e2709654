package com.dravania.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;

import com.dravania.camera.RotationManager.Rotation;
import com.dravania.camera.controls.EffectLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Static helpers shared by the camera and the app.
 */
public class Util {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return up to depth frames of the current stack, starting at the caller
     */
    public static String whoCalledMe(int depth) {
        // frame 0 is this method
        return stackText(new Throwable().getStackTrace(), 1, depth);
    }

    /**
     * @return up to depth frames of the throwable's stack
     */
    public static String whoCalledMe(int depth, Throwable t) {
        return stackText(t.getStackTrace(), 0, depth);
    }

    private static String stackText(StackTraceElement[] st, int from, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < st.length && i < from + depth; i++) {
            sb.append("\t").append(st[i]).append("\n");
        }
        return sb.toString();
    }

    /**
     * Decodes an NV21 frame to ARGB, turned clockwise by 90 degrees for R_0, 180 for R_90, 270
     * for R_180 and not at all for R_270. R_0 and R_180 give an image h wide and w high.
     */
    public static void decodeYUV(int[] argb, byte[] nv21, int w, int h, Rotation rotation) {
        decode(argb, nv21, w, h, turns(rotation, 0), 1, false);
    }

    /**
     * As decodeYUV, but from the luma only.
     */
    public static void decodeYUVasBlackWhite(int[] argb, byte[] nv21, int w, int h, Rotation rotation) {
        decode(argb, nv21, w, h, turns(rotation, 0), 1, true);
    }

    /**
     * As decodeYUV, taking every div-th pixel into (w/div)*(h/div) ints. Camera 1 turns the other
     * way for R_0 and R_180.
     */
    public static void decodeYUVSmaller(int[] argb, byte[] nv21, int w, int h, Rotation rotation, int div, int cameraId) {
        decode(argb, nv21, w, h, turns(rotation, cameraId), div, false);
    }

    /** Clockwise quarter turns for a rotation, matching the EXIF orientation of saved frames. */
    private static int turns(Rotation rotation, int cameraId) {
        int turns = (rotation.value() + 1) % 4;
        if (cameraId == 1 && turns % 2 == 1) {
            turns = 4 - turns;
        }
        return turns;
    }

    private static void decode(int[] argb, byte[] nv21, int w, int h, int turns, int div, boolean bw) {
        int ow = w / div;
        int oh = h / div;
        for (int j = 0; j < oh; j++) {
            int sy = j * div;
            int uvp = w * h + (sy >> 1) * w;
            for (int i = 0; i < ow; i++) {
                int sx = i * div;
                int y = Math.max((0xff & nv21[sy * w + sx]) - 16, 0) * 1192;
                int v = 0;
                int u = 0;
                if (!bw) {
                    v = (0xff & nv21[uvp + (sx & ~1)]) - 128;
                    u = (0xff & nv21[uvp + (sx & ~1) + 1]) - 128;
                }
                int idx;
                switch (turns) {
                    case 1:
                        idx = i * oh + oh - 1 - j;
                        break;
                    case 2:
                        idx = (oh - 1 - j) * ow + ow - 1 - i;
                        break;
                    case 3:
                        idx = (ow - 1 - i) * oh + j;
                        break;
                    default:
                        idx = j * ow + i;
                }
                argb[idx] = 0xff000000 | ((clamp(y + 1634 * v) << 6) & 0xff0000)
                        | ((clamp(y - 833 * v - 400 * u) >> 2) & 0xff00) | ((clamp(y + 2066 * u) >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 262143 ? 262143 : c);
    }

    /**
     * @return the supported preview size with the most pixels; 960x720 is left out on setups
     * with a shoot/zoom/focus button
     */
    public static Camera.Size getLargestPreviewSize(Camera camera, int displayWidth, int displayHeight, CameraSetupApi setup) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            if (setup.hasShootZoomFocusButton() && s.width == 960 && s.height == 720) {
                continue;
            }
            if (best == null || s.width * s.height > best.width * best.height) {
                best = s;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    public static boolean isValidPreviewSize(Camera camera, int width, int height) {
        for (Camera.Size s : camera.getParameters().getSupportedPreviewSizes()) {
            if (s.width == width && s.height == height) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the JPEG at path, turned upright by its EXIF orientation, or null if it cannot be
     * read
     */
    public static Bitmap getRotatedBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        try {
            return rotateImage(bitmap, new ExifInterface(path));
        } catch (IOException e) {
            LO.e("could not read exif of " + path, e);
            return null;
        }
    }

    /**
     * @return the bitmap turned by the EXIF orientation, or the bitmap itself when none applies
     */
    public static Bitmap rotateImage(Bitmap bitmap, ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return EffectLayer.RotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return EffectLayer.RotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return EffectLayer.RotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * Writes the app's name in the bottom right corner, in the lite version only.
     */
    public static void applyWatermark(Context context, Canvas canvas, int width, int height, boolean lite) {
        if (!lite) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(12, height / 20));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        float margin = paint.getTextSize() / 2;
        canvas.drawText(name, width - margin, height - margin, paint);
    }

    /**
     * @return a new Rect with every coordinate scaled by percent, measured from the origin
     */
    public static Rect scaleRect(Rect r, int percent) {
        return new Rect(r.left * percent / 100, r.top * percent / 100, r.right * percent / 100, r.bottom * percent / 100);
    }

    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(l + " does not fit in an int");
        }
        return (int) l;
    }

    /**
     * @return the size in B, KB, MB or GB with one decimal, e.g. "1.2 MB"
     */
    public static String readableFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double s = size;
        int unit = 0;
        while (s >= 1024 && unit < units.length - 1) {
            s /= 1024;
            unit++;
        }
        return String.format("%.1f %s", s, units[unit]);
    }

    /**
     * @return the size in megabytes with one decimal, e.g. "1.2 MB"
     */
    public static String filesizeToMb(long size) {
        return String.format("%.1f MB", size / (1024.0 * 1024.0));
    }

    public static void copyFile(File source, File dest) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Renames source to dest, or copies it and deletes source when renaming fails.
     */
    public static void moveFile(File source, File dest) throws IOException {
        if (!source.renameTo(dest)) {
            copyFile(source, dest);
            source.delete();
        }
    }
}
