/*
 * Drives every flash in a shared list from one mode, lighting them at the start of a session, of
 * shooting or of a snap, and turning them off at the matching end. init must run first, since
 * every other method loops over the list. ON reacts to onStart, WHILESHOOTING to the shooting pair
 * and BLINK to the snap pair.
 */
package com.dravania.fastburstcamera.core;

import com.dravania.camera.Flash;
import com.dravania.fastburstcamera.activities.RecorderActivity;

import java.util.List;

public class FlashController {


    List<Flash> flashes;

    public void init(List<Flash> flashes){
        this.flashes = flashes;
    }
    /**
     * All flashes are switched off before the new mode is applied, so a flash lit under the old
     * mode does not stay on; only ON relights them here.
     */
    public void setMode(RecorderActivity.FlashState state) {
        this.state = state;
        for (Flash flash : flashes) {
            flash.turnOffFlash();
        }
        onStart();
    }

    public void onStart()
    {
        for (Flash flash : flashes) {
            if (state == RecorderActivity.FlashState.ON) {
                flash.turnOnFlash();
            } else {
                flash.turnOffFlash();
            }
        }
    }

    public void onEnd() {
        for (Flash flash : flashes) {
            flash.turnOffFlash();
        }
    }


    public void onStartShooting() {

        if (state == RecorderActivity.FlashState.WHILESHOOTING) {
            for (Flash flash : flashes) {
                flash.turnOnFlash();
            }
        }
    }

    public void onEndShooting() {
        if (state == RecorderActivity.FlashState.WHILESHOOTING) {
            for (Flash flash : flashes) {
                flash.turnOffFlash();
            }
        }
    }

    public void onStartSnap() {
        if (state == RecorderActivity.FlashState.BLINK) {
            for (Flash flash : flashes) {
                flash.turnOnFlash();
            }
        }
    }

    public void onEndSnap() {
        if (state == RecorderActivity.FlashState.BLINK) {
            for (Flash flash : flashes) {
                flash.turnOffFlash();
            }
        }
    }


    public RecorderActivity.FlashState getMode()
    {
        return this.state;
    }

    /**
     * Null until setMode is called; while null, no hook lights a flash, though onStart and onEnd
     * still turn them off.
     */
    private RecorderActivity.FlashState state;
}
