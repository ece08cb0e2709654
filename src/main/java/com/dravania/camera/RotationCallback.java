package com.dravania.camera;

/***
 * rotationChanged() is called when there is an orientation change
 */
public interface RotationCallback {
    /**
     * Called with the new rotation only when it differs from the previous one.
     */
    void rotationChanged(final RotationManager.Rotation rotation);
}
