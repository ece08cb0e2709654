/*
 * Callback that receives a PreviewControl, named for the moment before its camera is initialized.
 */
package com.dravania.camera.controls;

public interface CameraPreInitListener {
    public void cameraToBeInitialized(PreviewControl pc);
}
