/*
 * Decoration drawn over each collage cell: initEffect loads resources, then applyEffect runs once
 * per picture.
 */
package com.dravania.fastburstcamera.collage.effects;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

public interface Effect {

	public void initEffect(Resources res);
	public void applyEffect(Canvas c, Rect position, String caption);
	public void destroyEffect();
	
	public String getName();
	public int getIconId();
}
