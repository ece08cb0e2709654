/*
 * Supplies baseline camera settings: no continuous focus, high-resolution mode, fixed frame rate
 * or direct buffers, with the second camera and the on-screen button supported and one temp
 * buffer.
 */
package com.dravania.fastburstcamera.core.cameras;

import android.hardware.Camera;

import com.dravania.camera.CameraSetupApi;

/**
 * Default values for all
 *
 */
public class DefaultCamera implements CameraSetupApi
{
    /**
     * False until addCustomCameraParams runs, so hasOpticalZoomLens reports no zoom lens if asked
     * earlier.
     */
    private boolean hasOpticalZoom = false;

    @Override
    public boolean useContinuousFocus()
    {
        return false;
    }

    @Override
    public boolean useHiResMode()
    {
        return false;
    }

    @Override
    public boolean support2ndCam()
    {
        return true;
    }

    @Override
    public boolean hasScreenButton()
    {
        return true;
    }

    @Override
    public boolean hasShootZoomFocusButton()
    {
        return false;
    }

    @Override
    public int[] getFixedFpsRange()
    {
        return null;
    }

    @Override
    public int getFixedFps(){return -1;}

    @Override
    public int getTempBufCount()
    {
        return 1;
    }

    /**
     * Reads the zoom-action parameter only to detect an optical zoom and changes no parameter.
     */
    @Override
    public void addCustomCameraParams(Camera.Parameters params)
    {
        //detect optical zoom
        hasOpticalZoom = params.get("zoom-action")!=null;

    }

    @Override
    public boolean useDirectBuffers()
    {
        return false;
    }

    @Override
    public boolean hasOpticalZoomLens() {
        return hasOpticalZoom;
    }

    @Override
    public boolean preshotAlwaysEnabled() {
        return false;
    }
}
