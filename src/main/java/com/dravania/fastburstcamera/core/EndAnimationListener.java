package com.dravania.fastburstcamera.core;

import android.view.animation.Animation;

/**
 * AnimationListener for callers that only care about the end of an animation.
 */
public abstract class EndAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
