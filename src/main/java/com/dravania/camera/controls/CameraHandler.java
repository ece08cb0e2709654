/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package com.dravania.camera.controls;

public interface CameraHandler {
}
