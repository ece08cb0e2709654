/*
 * A SurfaceView that opens an android.hardware.Camera, binds its preview to the view's surface and
 * exposes exposure, zoom, flash and focus controls on that camera. Surface callbacks drive the
 * lifecycle: surfaceCreated and surfaceChanged open the camera if needed and attach the display
 * through initSurface, and surfaceDestroyed stops and releases it. The preview itself runs only
 * after startCameraPreview is called. Frame buffers given to addBufferSet before a camera exists
 * are queued in startBuffer and handed over once initSurface succeeds. The shared mCamera field is
 * null whenever no camera is held; the exposure and zoom-range getters read it unchecked, so call
 * them only while a camera is held.
 */
package com.dravania.camera.controls;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravania.camera.Flash;
import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.camera.memory.BufferSet;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PreviewControl extends SurfaceView implements
        SurfaceHolder.Callback, Flash {
    /**
     * Index passed to Camera.open on platforms newer than Froyo; Froyo and older always open the
     * default camera.
     */
    int camId = 0;
    SurfaceHolder mHolder;
    Timer timer = new Timer();
    /**
     * Currently held camera, or null; getCamera stores into it, while stopCamera and a failed
     * initSurface clear it.
     */
    Camera mCamera;
    Context context;
    private boolean blackWhiteMode = false;
    /**
     * One decimal place, e.g. a ratio of 150 / 100 = 1.5 formats as "1.5".
     */
    NumberFormat zoomNumberformatter = new DecimalFormat("#0.0");
    /**
     * Reset at the start of every initSurface and set true only after the display, callback and
     * queued buffers are attached.
     */
    boolean initializedOk = false;
    private Camera.PreviewCallback previewCallBack;
    private CameraInitListener cameraInitListener;
    /**
     * Buffers waiting for a camera; addBufferSet and initSurface touch it only under its own lock.
     */
    private List<BufferSet> startBuffer = new ArrayList<BufferSet>();
    private int previewWidth;
    private int previewHeight;

    /**
     * Last index given to setZoom; changeZoom does not update it.
     */
    private int zoomValue;
    private String zoomValueAsString = "1.0";
    /**
     * Time in ms of the latest non-zero optical zoom command, or 0 while stopped;
     * checkOpticalZoomStop treats it as a 100 ms timeout.
     */
    private long lastZoomCommand = 0;
    private ZoomState zoomState = ZoomState.STOPPED;

    public PreviewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PreviewControl(Context context) {
        // Built without inflation, so the surface callback is registered here rather than in
        // onFinishInflate.
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Logs each key=value pair of the flattened parameter string, split on ';', then writes the
     * same unmodified parameters back.
     */
    public void dumpCameraParams(String msg) {
        if (mCamera != null) {

            Camera.Parameters p = mCamera.getParameters();
            String[] params = p.flatten().split(";");
            Log.i("insta", "cameraparams ***** " + msg + " start ******");
            for (int i = 0, ii = params.length; i < ii; i++) {
                Log.i("insta", "cameraparams : " + params[i]);
            }
            Log.i("insta", "cameraparams ***** " + msg + " end");

            mCamera.setParameters(p);
        }

    }

    /**
     * sets the camera and starts the init procedure
     */
    public void setCameraId(int camId) {
        if (mCamera != null) {
            mCamera.release();
        }
        this.camId = camId;
        // getCamera loops only while its camera is null, so clearing the field makes it open a new
        // camera with the new id; initSurface then finds it held and only rebinds the display.
        mCamera = null;
        mCamera = getCamera(1);
        initSurface(mHolder);
    }

    /**
     * sets a new previewcallback
     *
     * @param isBlackWhite - is the camera using the b/w or the color pixelformat?
     */
    public void setPreviewCallback(Camera.PreviewCallback callback, boolean isBlackWhite) {
        blackWhiteMode = isBlackWhite;
        previewCallBack = callback;
        // Without a camera the callback is only stored and initSurface installs it later; with the
        // WithBuffer variant, frames arrive only in buffers supplied through addCallbackBuffer.
        if (mCamera != null)
            mCamera.setPreviewCallbackWithBuffer(previewCallBack);
    }

    /**
     * checks if the camera was started correctly
     */
    public boolean isInitOk() {
        return initializedOk;
    }

    /**
     * Number of slider steps across the compensation range, e.g. min -2, max 2 and step 0.5 give
     * round(4 / 0.5) = 8.
     */
    public int getExposureSteps() {
        Camera.Parameters p = mCamera.getParameters();
        Float Step = p.getExposureCompensationStep();
        return Math.round(
                (p.getMaxExposureCompensation() - p.getMinExposureCompensation()) / Step);
    }

    public float getMinExposure() {
        Camera.Parameters p = mCamera.getParameters();
        return p.getMinExposureCompensation();
    }

    public float getMaxExposure() {
        Camera.Parameters p = mCamera.getParameters();
        return p.getMaxExposureCompensation();
    }

    public void setExposureFromStep(int step) {
        try {
            Camera.Parameters p = mCamera.getParameters();
            Float Step = p.getExposureCompensationStep();
            // Maps a step onto the range as step * compensationStep + min, e.g. step 3, step size
            // 0.5 and min -2 give -0.5, which Math.round turns into 0.
            Float adjustedStep = (step * Step) + p.getMinExposureCompensation();
            p.setExposureCompensation(Math.round(adjustedStep));
            mCamera.setParameters(p);
        } catch (Exception e) {
            // A missing camera or a rejected setParameters is reported here rather than thrown to
            // the caller.
            LO.reportException("insta", e);
        }
    }

    public int getStepFromExposure() {
        Camera.Parameters p = mCamera.getParameters();
        Float Step = p.getExposureCompensationStep();
        p.getMaxExposureCompensation();
        p.getMinExposureCompensation();
        // Inverse of setExposureFromStep, truncated by intValue, e.g. current 0, min -2 and step
        // 0.5 give 4, and setExposureFromStep(4) yields 0 again.
        Float adjustedStep = (p.getExposureCompensation() - p.getMinExposureCompensation()) / Step;

        return adjustedStep.intValue();
    }

    /**
     * Returns the held camera unchanged if there is one; otherwise it tries up to maxTries opens,
     * pausing 200 ms after each exception. The listener is notified with the new camera on success
     * or null on failure, but not when a camera was already held.
     */
    private Camera getCamera(int maxTries) {
        Camera c = mCamera;
        Log.i("insta", "CREATING CAMERA " + Util.whoCalledMe(10));
        int tries = 0;
        while (c == null && tries < maxTries) {
            tries++;
            try {
                // Camera.open(int) does not exist on Froyo and earlier, so those platforms take
                // the no-argument form.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    c = Camera.open();
                } else {
                    c = Camera.open(camId);
                }
                if (c != null) {
                    mCamera = c;
                    if (cameraInitListener != null) {
                        cameraInitListener.OnCameraInitialized(c);
                    }
                }
            } catch (Exception e) {
                LO.reportException("preview", e);
                e.printStackTrace();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (mCamera == null) {
            Log.i("insta", "FAILED camera after " + tries + " attempts");
            if (cameraInitListener != null) {
                cameraInitListener.OnCameraInitialized(null);
            }
        } else {
            Log.i("insta", "got camera after " + tries + " attempts");
        }

        return mCamera;
    }

    /**
     * The attribute-set constructor used for XML inflation registers no surface callback, so
     * registration happens here; push buffers are required for camera preview on older platforms.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @SuppressWarnings("deprecation")
    public void startCameraPreview() {
        Log.i("insta", "            ********** startCameraPreview");
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    public void stopCameraPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Stops the preview before releasing; the null field turns later calls into no-ops and lets
     * getCamera open a fresh camera.
     */
    public void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i("insta", "surfaceChanged w=" + w + " h=" + h);
        // Every size or format change rebinds the display; w and h are only logged.
        initSurface(holder);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("insta", "surfaceCreated");
        getCamera(1);
        initSurface(holder);
    }

    /**
     * Opens the camera if needed, attaches the display and preview callback, then drains queued
     * buffers; returns true only when all steps succeed, and does not start the preview.
     */
    private boolean initSurface(SurfaceHolder holder) {
        getCamera(1);
        try {
            // Cleared before the null check so isInitOk reports false when no camera could be
            // opened.
            initializedOk = false;
            if (mCamera == null)
                return false;
            mCamera.setPreviewDisplay(holder);
            if (previewCallBack != null)
                mCamera.setPreviewCallbackWithBuffer(previewCallBack);


            // Each queued set goes through addBufferSet, which now finds a camera and calls
            // addCallbackBuffer directly, so nothing is queued again while the list is drained.
            synchronized (startBuffer) {
                if (!startBuffer.isEmpty()) {
                    for (BufferSet bufferSet : startBuffer) {
                        addBufferSet(bufferSet);
                    }
                    startBuffer.clear();
                }
            }

            initializedOk = true;
            return true;

        } catch (Exception exception) {
            LO.reportException("preview", exception);
            Log.e("insta", "failed to get camera", exception);
            // On failure the camera is released and cleared, so the next surface callback or
            // setCameraId opens it afresh.
            mCamera.release();
            mCamera = null;
        }
        return false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    /** The timer's thread would outlive the view otherwise. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }

    /**
     * Gives the pixel array to the camera at once, or queues the whole set until initSurface has a
     * camera.
     */
    public void addBufferSet(BufferSet bs) {
        if (mCamera != null)
            mCamera.addCallbackBuffer(bs.getPixels());
        else
            synchronized (startBuffer) {
                startBuffer.add(bs);
            }
    }

    /**
     * Hands a consumed frame array back for reuse; without a camera it is dropped, not queued.
     */
    public void returnUsedBuffer(byte[] b) {
        if (mCamera != null)
            mCamera.addCallbackBuffer(b);
    }

    public void setFlashlight(boolean on) {
        try {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                // Torch keeps the light on continuously; any rejection is only logged.
                params.set("flash-mode", on ? "torch" : "off");
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            Log.e("insta", "failed to set flash", e);
        }
    }


    public Camera getCameraInstance() {
        return mCamera;
    }

    /**
     * Without a "zoom-action" key, adds delta to the digital zoom index clamped to 0..max, e.g.
     * zoom 28, delta 5 and max 30 give 30, which is returned. With that key it delegates to
     * opticalZoom and returns 0, as it also does with no camera.
     */
    public int changeZoom(int delta) {
        if (mCamera != null) {
            Camera.Parameters p = mCamera.getParameters();
            String actZoom = p.get("zoom-action");
            if (actZoom == null) {
                int maxZoomStep = p.getMaxZoom();
                int actNewZoom = p.getZoom() + delta;
                if (actNewZoom < 0)
                    actNewZoom = 0;
                if (actNewZoom > maxZoomStep)
                    actNewZoom = maxZoomStep;
                p.setZoom(actNewZoom);
                mCamera.setParameters(p);
                return actNewZoom;
            } else {
                opticalZoom(delta);
            }
        }
        return 0;
    }

    /**
     * Writes the index through three separate parameter keys, each in its own try so a rejected
     * key does not block the others; zoomValue is stored even when all three fail.
     */
    public void setZoom(int newZoom) {
        if (mCamera != null) {
            try {
                Camera.Parameters p = mCamera.getParameters();
                p.setZoom(newZoom);
                mCamera.setParameters(p);
                // Zoom ratios are in hundredths, e.g. 250 formats as "2.5"; an index outside the
                // list throws here and leaves the previous string.
                zoomValueAsString = zoomNumberformatter.format(p.getZoomRatios().get(newZoom) / 100f);
            } catch (Exception eE) {
            }
            try {
                Camera.Parameters p = mCamera.getParameters();
                p.set("taking-picture-zoom", newZoom);
                mCamera.setParameters(p);
            } catch (Exception eE) {
            }
            try {
                Camera.Parameters p = mCamera.getParameters();
                p.set("zoom", newZoom);
                mCamera.setParameters(p);
            } catch (Exception eE) {
            }
            zoomValue = newZoom;
        }

    }

    public void startCameraFocus(Camera.AutoFocusCallback cb) {
        if (mCamera != null) {
            mCamera.autoFocus(cb);
        }
    }

    public int getZoomValue() {
        return zoomValue;
    }

    public String getZoomValueAsString() {
        return zoomValueAsString + "x";
    }

    public void setCameraInitializeListener(CameraInitListener listener) {
        this.cameraInitListener = listener;
        // getCamera notifies only when it opens a camera, so a listener added after that is called
        // here with the held camera.
        if (mCamera != null) {
            listener.OnCameraInitialized(mCamera);
        }
    }

    /**
     * Uses the last ratio in hundredths, e.g. 400 gives 4.0. With at most one ratio it falls back
     * to "taking-picture-zoom-max" divided by 10 in integer math, or 1.0 if that key is missing or
     * not a number.
     */
    public float getMaxZoomValue() {
        Camera.Parameters f = mCamera.getParameters();
        List<Integer> zoomratios = f.getZoomRatios();
        if (zoomratios == null || zoomratios.size() <= 1) {
            int maxZoom;
            try {
                maxZoom = Integer.parseInt(mCamera.getParameters().get("taking-picture-zoom-max")) / 10;
            } catch (Exception e) {
                return 1.0f;
            }
            return maxZoom;
        } else {
            return ((float) (f.getZoomRatios().get(f.getZoomRatios().size() - 1))) / 100;
        }
    }

    /**
     * Steps are the ratio count minus one, e.g. 31 ratios give 30; the fallback is max minus min
     * of the taking-picture-zoom keys, and any exception, including a missing key, yields 0.
     */
    public int getZoomSteps() {
        int min, max;
        try {
            Camera.Parameters f = mCamera.getParameters();
            List<Integer> zoomratios = f.getZoomRatios();

            if (zoomratios == null || zoomratios.size() <= 1) {
                min = Integer.parseInt(mCamera.getParameters().get("taking-picture-zoom-min"));
                max = Integer.parseInt(mCamera.getParameters().get("taking-picture-zoom-max"));
            } else {
                return f.getZoomRatios().size() - 1;
            }
        } catch (Exception e) {
            return 0;
        }
        return (max - min);
    }

    public int getCameraId() {
        return camId;
    }

    /**
     * Exceptions from setParameters propagate to the caller, which is why restartMonitoring wraps
     * its calls.
     */
    public void setCameraParameter(String key, String val) {
        if (mCamera != null) {
            Camera.Parameters p = mCamera.getParameters();
            p.set(key, val);
            mCamera.setParameters(p);
        }
    }

    /**
     * Locking and then unlocking white balance and exposure makes the camera re-evaluate both.
     * Each call is skipped if no camera is held. The unlocks run even if a lock is rejected.
     */
    public void restartMonitoring() {
        try {
            setCameraParameter("auto-whitebalance-lock", "true");
            setCameraParameter("auto-exposure-lock", "true");
        } catch (Exception e) {
        }
        try {
            setCameraParameter("auto-whitebalance-lock", "false");
            setCameraParameter("auto-exposure-lock", "false");
        } catch (Exception e) {
        }
    }

    @Override
    public void turnOnFlash() {
        setFlashlight(true);
    }

    @Override
    public void turnOffFlash() {
        setFlashlight(false);
    }

    /**
     * Changes the flash mode only when the device lists "on" as supported, otherwise it leaves the
     * mode untouched; errors are logged.
     */
    public void setFlashOnShoot(boolean on) {
        if (mCamera != null) {
            try {
                Camera.Parameters p = mCamera.getParameters();
                if (p.getSupportedFlashModes() != null) {
                    if (p.getSupportedFlashModes().contains("on")) {
                        p.setFlashMode(on ? "on" : "off");
                        mCamera.setParameters(p);
                    }
                }
            } catch (Exception e) {
                LO.e("could not enable flash", e);
            }
        }
    }

    /**
     * Stops optical zoom once more than 100 ms have passed since the last command, e.g. a command
     * at t=1000 is stopped by a check at t=1101; the timeout works only if this is called
     * repeatedly.
     */
    public void checkOpticalZoomStop() {
        if (lastZoomCommand != 0 && lastZoomCommand < (System.currentTimeMillis() - 100)) {
            opticalZoom(0);
        }
    }

    /**
     * Zero sends zoom-stop and resets the state, a positive value starts tele and a negative one
     * starts wide. A request against the running direction only stops it, so reversing takes two
     * calls; repeating the same direction resends the start and refreshes the timestamp.
     */
    public void opticalZoom(int val) {
        if (val == 0) {
            setCameraParameter("zoom-action", "zoom-stop");
            lastZoomCommand = 0;
            zoomState = ZoomState.STOPPED;
        } else {
            lastZoomCommand = System.currentTimeMillis();
            if (val > 0) {
                if (zoomState == ZoomState.WIDE) {
                    opticalZoom(0);
                } else {
                    setCameraParameter("zoom-action", "optical-tele-start");
                    zoomState = ZoomState.TELE;
                }
            }
            if (val < 0) {
                if (zoomState == ZoomState.TELE) {
                    opticalZoom(0);
                } else {
                    setCameraParameter("zoom-action", "optical-wide-start");
                    zoomState = ZoomState.WIDE;
                }
            }
        }
    }

    /**
     * Direction in which the optical zoom is currently moving, if any.
     */
    private enum ZoomState {
        STOPPED, TELE, WIDE
    }
}
