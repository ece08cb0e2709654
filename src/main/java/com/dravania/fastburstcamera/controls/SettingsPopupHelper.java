/*
 * Shows and hides the six settings popup buttons with staggered slide animations, switching
 * between the two states on each call of popupSettingsBox. The static SHOWN flag is the only
 * shared state. hideAll hides the buttons at once and clears it; popupSettingsBox reads it to pick
 * the slide-in or slide-out branch and then flips it. Each popupSettingsBox call also reattaches
 * the buttons' click listeners, taken from the RecorderActivity.
 */
package com.dravania.fastburstcamera.controls;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dravania.camera.LO;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.RecorderActivity;

public class SettingsPopupHelper {
	/**
	 * Starts true, so the first popupSettingsBox call slides the buttons out unless hideAll has
	 * run before it. Being static, it is shared by every activity instance.
	 */
	public static boolean SHOWN = true;
	/**
	 * Hides without animation. All six ids must resolve in the activity's layout, as every entry
	 * is dereferenced.
	 */
	public static void hideAll(RecorderActivity a) {
		ImageButton flashPopupButton = (ImageButton) a
				.findViewById(R.id.flashPopupButton);
		ImageButton soundPopupButton = (ImageButton) a
				.findViewById(R.id.soundPopupButton);
		ImageButton cameraModePopupButton = (ImageButton) a
				.findViewById(R.id.cameraModePopupButton);
		ImageButton switchCamPopupButton = (ImageButton) a
				.findViewById(R.id.switchCamPopupButton);
		ImageButton nightModePopupButton = (ImageButton) a
				.findViewById(R.id.nightModePopupButton);
		ImageButton exposurePopupButton = (ImageButton) a
				.findViewById(R.id.exposurePopupButton);

		ImageButton[] buttons = {flashPopupButton, soundPopupButton,
				cameraModePopupButton, switchCamPopupButton,
				nightModePopupButton, exposurePopupButton};
		
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setVisibility(View.INVISIBLE);
		}
		
		SHOWN=false;
	}

	public static void popupSettingsBox(final RecorderActivity a, final View parent) {
		LO.i("activated popupSettingsBox SHOWN="+SHOWN);
		LinearLayout mainpopup = (LinearLayout) a.findViewById(R.id.mainpopup);

		ImageButton flashPopupButton = (ImageButton) a
				.findViewById(R.id.flashPopupButton);
		ImageButton soundPopupButton = (ImageButton) a
				.findViewById(R.id.soundPopupButton);
		ImageButton cameraModePopupButton = (ImageButton) a
				.findViewById(R.id.cameraModePopupButton);
		ImageButton switchCamPopupButton = (ImageButton) a
				.findViewById(R.id.switchCamPopupButton);
		ImageButton nightModePopupButton = (ImageButton) a
				.findViewById(R.id.nightModePopupButton);
		ImageButton exposurePopupButton = (ImageButton) a
				.findViewById(R.id.exposurePopupButton);

		
		// Listeners are set again on each call, so the activity's current getters take effect
		// every time the box is toggled.
		flashPopupButton.setOnClickListener(a.getFlashOnClickListener(parent));
		soundPopupButton.setOnClickListener(a.getSoundOnClickListener(soundPopupButton));
		cameraModePopupButton.setOnClickListener(a.getCameraModeOnclickListener());
		switchCamPopupButton.setOnClickListener(a.getSwitchCamOnClickListener(switchCamPopupButton));
		nightModePopupButton.setOnClickListener(a.getNightModeOnClickListener(nightModePopupButton));
		exposurePopupButton.setOnClickListener(a.getExposureOnclickListener(exposurePopupButton));

		final ImageButton[] buttons = {flashPopupButton, soundPopupButton,
				cameraModePopupButton, switchCamPopupButton,
				nightModePopupButton, exposurePopupButton};

     	final ViewGroup popupButtons = (ViewGroup) a.findViewById(R.id.popupButtons);

        long offset = 0;
        long duration = 200;

        TranslateAnimation animation;

        boolean isLandscape = (a.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
        // Each button starts 50 ms after the one before it. From time t, the six start at t to
        // t+250, and at 200 ms each the last ends at t+450.
        offset = AnimationUtils.currentAnimationTimeMillis();
        
		if(!SHOWN) {
			LO.i("Start showing anim");
			for (int i = 0; i < buttons.length; i++) {
				final ImageButton button = buttons[i];
				if (button == null) {
					continue;
				}

				button.clearAnimation();
				button.setVisibility(View.VISIBLE);
				// TranslateAnimation takes fromX, toX, fromY, toY in pixels. In landscape a button
				// drops in from 200 px above; in portrait it slides in from 200 px to the left.
				if(isLandscape) {
					animation = new TranslateAnimation(0, 0, -200, 0);
				} else {
					animation = new TranslateAnimation(-200, 0, 0, 0);
				}
				
				animation.setDuration(duration);

				animation.setStartTime(offset);
				offset += 50;

				animation.setInterpolator(new DecelerateInterpolator());
				button.setAnimation(animation);
				button.animate();
			}
			SHOWN = true;
		} else {
			LO.i("Start hiding anim");
			popupButtons.clearAnimation();
			for (int i = 0; i < buttons.length; i++) {
				final ImageButton button = buttons[i];
				button.clearAnimation();
				// Made visible so the slide-out is drawn even if the button was hidden; the
				// listener below hides it once its animation ends.
				button.setVisibility(View.VISIBLE);
				if(isLandscape) {
					animation = new TranslateAnimation(0, 0, 0, -200);
				} else {
					animation = new TranslateAnimation(0, -200, 0, 0);
				}
				animation.setDuration(duration);

				animation.setStartTime(offset);
				offset += 50;

				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						button.setVisibility(View.INVISIBLE);
					}

				});
				button.setAnimation(animation);
				button.animate();
				// The flag turns false as soon as the animations are scheduled, not when they end,
				// so a call during the slide-out takes the show branch.
				SHOWN = false;
			}
			LO.i("Started hiding anim");
		}
	}

}
