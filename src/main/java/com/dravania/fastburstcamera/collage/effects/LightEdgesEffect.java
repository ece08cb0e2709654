/*
 * Lightens the edges of each collage cell by stretching a light vignette nine-patch over its rect;
 * the caption is not used.
 */
package com.dravania.fastburstcamera.collage.effects;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.dravania.fastburstcamera.R;

public class LightEdgesEffect implements Effect {

	private NinePatchDrawable vignetteSmall;


	@Override
	public void initEffect(Resources res) {
		// Loaded only here, so initEffect has to be called before applyEffect.
		vignetteSmall = (NinePatchDrawable)res.getDrawable(R.drawable.vignlight);
	}


	@Override
	public void applyEffect(Canvas c, Rect position, String caption) {
		vignetteSmall.setBounds(position);
		vignetteSmall.draw(c);
		
	}

	@Override
	public void destroyEffect() {
		
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_litevign;
	}

	@Override
	public String getName() {
		return "Light vignette";
	}

}
