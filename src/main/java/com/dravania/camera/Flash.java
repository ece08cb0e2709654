/*
 * Contract for switching a flash on and off, device-specific behaviour.
 */
package com.dravania.camera;

public interface Flash {
    void turnOnFlash();

    void turnOffFlash();
}
