package com.dravania.camera;

/***
 * The different light modes
 */
public enum LightMode {
    /**
     * Only these four modes exist; the enum has no values or behaviour of its own.
     */
    AUTO,
    DARK,
    NIGHT,
    NORMAL
}
