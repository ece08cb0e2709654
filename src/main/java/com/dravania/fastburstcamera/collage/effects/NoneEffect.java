/*
 * Effect that loads and draws nothing, so a collage can be made with no decoration over its
 * pictures.
 */
package com.dravania.fastburstcamera.collage.effects;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.dravania.fastburstcamera.R;

public class NoneEffect implements Effect {

	@Override
	public void initEffect(Resources res) {
	}

	@Override
	public void applyEffect(Canvas c, Rect position, String caption) {
	}

	@Override
	public void destroyEffect() {
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_frame;
	}

	@Override
	public String getName() {
		return "None";
	}

}
