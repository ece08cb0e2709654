/*
 * Callback that PreviewControl invokes with the opened camera, or with null when opening fails.
 */
package com.dravania.camera.controls;

import android.hardware.Camera;

public interface CameraInitListener {
    public void OnCameraInitialized(Camera c);
}
