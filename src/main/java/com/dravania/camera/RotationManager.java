/*
 * Tracks which of four quarter-turn rotations the device is held in, using accelerometer readings,
 * and notifies a registered callback when that rotation changes. The constructor registers the
 * instance as an accelerometer listener and records whether the device's natural display
 * orientation is landscape (2) or portrait (1). onSensorChanged classifies each reading into a
 * Rotation, and getRotation later shifts that stored value one step left on landscape-natural
 * devices. The nested Rotation enum holds the quarter-turn arithmetic (degrees, reverse, left,
 * right, lookup) used by callers and by getRotation.
 */
package com.dravania.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/***
 * Detects current orientation for turning or mirroring image,
 * and calling the callback on orientation change
 */
public class RotationManager implements SensorEventListener {
    /**
     * The current 0,90,180, etc.
     */
    public enum Rotation {
        /**
         * Each constant carries a quarter-turn index 0 to 3, which the switches in getReverse,
         * left and right work on.
         */
        R_0(0), R_90(1), R_180(2), R_270(3);
        int val = 0;

        private Rotation(int val) {
            this.val = val;
        }

        public int value() {
            return this.val;
        }

        /***
         * @return degree number
         */
        public int getDegrees() {
            switch (this) {
                case R_90: {
                    return 90;
                }
                case R_180: {
                    return 180;
                }
                case R_270: {
                    return 270;
                }
                default: {
                    return 0;
                }
            }
        }

        /***
         * @return a reversed Rotation
         */
        public Rotation getReverse() {
            // Negates the angle modulo 360, so R_90 gives R_270 and R_0 and R_180 map to
            // themselves.
            switch (this.val) {
                case 0:
                    return R_0;
                case 1:
                    return R_270;
                case 2:
                    return R_180;
                case 3:
                    return R_90;
                default:
                    return R_0;
            }
        }

        /**
         * Steps one quarter-turn back, index minus one modulo 4; for example R_0 (0) wraps to
         * R_270 (3).
         */
        public Rotation left() {
            switch (this.val) {
                case 0:
                    return R_270;
                case 1:
                    return R_0;
                case 2:
                    return R_90;
                case 3:
                    return R_180;
                default:
                    return R_0;
            }
        }

        /**
         * Steps one quarter-turn forward, index plus one modulo 4; for example R_270 (3) wraps to
         * R_0.
         */
        public Rotation right() {
            switch (this.val) {
                case 0:
                    return R_90;
                case 1:
                    return R_180;
                case 2:
                    return R_270;
                case 3:
                    return R_0;
                default:
                    return R_0;
            }
        }

        /**
         * Only exact multiples of 90 below 360 match; any other value, such as 45 or 360, falls
         * back to R_0.
         */
        public static Rotation lookup(int degrees) {
            switch (degrees) {
                case 0:
                    return R_0;
                case 90:
                    return R_90;
                case 180:
                    return R_180;
                case 270:
                    return R_270;
                default:
                    return R_0;
            }
        }


        /***
         * Maps a target angle to the angle to turn to, given the current orientation
         *
         * @param v           target angle in degrees
         * @param orientation current angle in degrees
         * @return angle to turn to, 0 for unknown combinations
         */
        public static float getShortest(float v, float orientation) {
            // From orientation 0 a target of 270 becomes -90, a quarter-turn instead of three.
            // From 180 or 270 a target of 0 becomes 360; for example orientation 270 and target 0
            // return 360. Other listed pairs return the target unchanged, and any unlisted value
            // returns 0.
            if (orientation == 0) {
                if (v == 0)
                    return 0;
                if (v == 90)
                    return 90;
                if (v == 180)
                    return 180;
                if (v == 270)
                    return -90;
            }
            if (orientation == 90) {
                if (v == 0)
                    return 0;
                if (v == 90)
                    return 90;
                if (v == 180)
                    return 180;
                if (v == 270)
                    return 270;
            }

            if (orientation == 180) {
                if (v == 0)
                    return 360;
                if (v == 90)
                    return 90;
                if (v == 180)
                    return 180;
                if (v == 270)
                    return 270;
            }
            if (orientation == 270) {
                if (v == 0)
                    return 360;
                if (v == 90)
                    return 90;
                if (v == 180)
                    return 180;
                if (v == 270)
                    return 270;
            }
            return 0;
        }
    }

    /**
     * Last rotation classified from the accelerometer; stays R_0 until a reading crosses a
     * threshold.
     */
    private Rotation rotation = Rotation.R_0;
    private RotationCallback callback;

    private SensorManager sm;
    private Context context;

    private float x;
    private float y;
    private float z;

    /**
     * some devices are shipped with the device-default-orientation = landscape, others
     * portrait, value is 1 (portrait) or 2 (landscape)
     */
    private int defaultRotation;

    /***
     * Watch accelerometer changes
     *
     * @param context the context for the manager
     */
    public RotationManager(Context context) {
        this.context = context;
        try {
            this.sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (Exception e) {
            // dont care.
        }
        // Passes this instance, so accelerometer readings arrive in onSensorChanged at the
        // frequent game-rate delay.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        setDeviceDefaultOrientation(context);
    }

    /***
     * @param callback called on rotation change
     */
    public void setCallback(RotationCallback callback) {
        this.callback = callback;
    }

    /**
     * Buckets are 90 degrees wide, centred on each quarter-turn: 44 gives R_0, 45 gives R_90, and
     * 315 or above, or any negative angle, gives R_0.
     */
    public static Rotation getRotationFromAngle(int angle) {
        if (angle < 45) {
            return Rotation.R_0;
        }
        if (angle < 135) {
            return Rotation.R_90;
        }
        if (angle < 225) {
            return Rotation.R_180;
        }
        if (angle < 315) {
            return Rotation.R_270;
        }
        return Rotation.R_0;
    }

    private void setDeviceDefaultOrientation(Context ctx) {
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = ctx.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // The natural orientation is landscape when the current configuration disagrees with the
        // display's rotation, for example ROTATION_90 with a portrait configuration gives 2.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            defaultRotation = 2;
        } else {
            defaultRotation = 1;
        }
        // The same answer again: landscape at ROTATION_0 or ROTATION_180 gives 2, portrait there
        // gives 1, and a quarter-turned display flips that answer.
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                defaultRotation = 2;
            } else {
                defaultRotation = 1;
            }
        } else {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                defaultRotation = 1;
            } else {
                defaultRotation = 2;
            }
        }
    }

    /**
     * Returns the sensor rotation, shifted one step left when the natural orientation is
     * landscape, so R_0 becomes R_270 on such devices.
     */
    public Rotation getRotation(int extraRotation) {
        Rotation extra;
        extra = rotation;
        if (defaultRotation == 2) {
            extra = extra.left();
        }
        return extra;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the sensor manager, so reading the previous value, classifying and the change
        // check happen as one step per event.
        synchronized (sm) {
            Rotation previousRotation = rotation;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                this.x = event.values[0];
                this.y = event.values[1];
                this.z = event.values[2];
                // 9 is close to gravity, so an axis counts only when the device lies nearly along
                // it; for example x = 9.5 gives R_270. Lying flat, face up or down, gives R_0, and
                // a tilt with no axis beyond 9 leaves the rotation unchanged.
                if (z > 9) {
                    this.rotation = Rotation.R_0;
                } else if (z < -9) {
                    this.rotation = Rotation.R_0;
                } else if (x > 9) {
                    this.rotation = Rotation.R_270;
                } else if (x < -9) {
                    this.rotation = Rotation.R_90;
                } else if (y > 9) {
                    this.rotation = Rotation.R_0;
                } else if (y < -9) {
                    this.rotation = Rotation.R_180;
                }
            }
            // Notifies and logs only on a change, so repeated readings of the same rotation
            // trigger nothing; a null callback still gets the log line.
            if (previousRotation != this.rotation) {
                if (callback != null) {
                    callback.rotationChanged(rotation);
                }
                LO.i("orientation callback:" + rotation);
            }
        }
    }

    /**
     * Accuracy changes are ignored; only the raw values drive classification.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
