package com.dravania.camera;

import android.hardware.Camera;

/***
 * This provides customization to fit camera settings to a specific device
 */
public interface CameraSetupApi {

    /**
     * Each method returns one device-specific choice, so supporting another device means writing
     * another implementation of these answers.
     */
    int getTempBufCount();

    boolean hasScreenButton();

    boolean hasShootZoomFocusButton();

    boolean useDirectBuffers();

    boolean support2ndCam();

    boolean preshotAlwaysEnabled();

    boolean hasOpticalZoomLens();

    boolean useContinuousFocus();

    /**
     * Should return true if hardware supports hi-res snapping
     */
    boolean useHiResMode();


    int getFixedFps();

    /**
     * This is used to set the PreviewFpsRange.
     *
     * @return range for preview framerate
     */
    int[] getFixedFpsRange();

    /**
     * Lets devices add their custom settings to the camera parameters
     */
    void addCustomCameraParams(Camera.Parameters params);
}
