/*
 * Darkens the edges of each collage cell by stretching a vignette nine-patch over its rect.
 */
package com.dravania.fastburstcamera.collage.effects;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.dravania.fastburstcamera.R;

public class DarkEdgesEffect implements Effect {
	
	private NinePatchDrawable vignette;
	NinePatchDrawable vignetteSmall;
	private Resources res;

	@Override
	public void initEffect(Resources res) {
		this.res = res;
		// The drawables are only loaded here, so initEffect has to run before applyEffect.
		vignette = (NinePatchDrawable)res.getDrawable(R.drawable.vign);
		vignetteSmall = (NinePatchDrawable)res.getDrawable(R.drawable.vignsmall);
	}

	@Override
	public void applyEffect(Canvas c, Rect position, String caption) {
		// Only the small vignette is drawn, and the caption is not used.
		vignetteSmall.setBounds(position);
		vignetteSmall.draw(c);
	}

	@Override
	public void destroyEffect() {
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_darkvign;
	}

	@Override
	public String getName() {
		return "Dark vignette";
	}

}
