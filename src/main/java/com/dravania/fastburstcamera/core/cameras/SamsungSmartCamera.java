/*
 * Settings for a camera that reports a shoot-zoom-focus button but no on-screen button or second
 * camera; preshot is always enabled and a fixed frame rate and range are supplied.
 */
package com.dravania.fastburstcamera.core.cameras;

import android.hardware.Camera;

import com.dravania.camera.CameraSetupApi;

public class SamsungSmartCamera implements CameraSetupApi
{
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
        return false;
    }

    @Override
    public boolean hasScreenButton()
    {
        return false;
    }

    @Override
    public boolean hasShootZoomFocusButton()
    {
        return true;
    }

    @Override
    public int[] getFixedFpsRange()
    {
         // The minimum and maximum are equal, which pins the range to a single value.
         return new int[]{60000,60000};
    }

    @Override
    public int getFixedFps() {
        return 120;
    }

    @Override
    public int getTempBufCount()
    {
        // Ten temp buffers, against DefaultCamera's one.
        return 10;
    }

    @Override
    public void addCustomCameraParams(Camera.Parameters params)
    {

        // This only changes the passed Parameters object, which affects the camera once the caller
        // applies it.
        params.set("video-size", "1280x720");
    }

    @Override
    public boolean useDirectBuffers()
    {
        return false;
    }

    @Override
    public boolean hasOpticalZoomLens() {
        return false;
    }

    @Override
    public boolean preshotAlwaysEnabled() {
        return true;
    }


}
