/*
 * Holds the rect a layout assigns to one picture on the collage canvas.
 */
package com.dravania.fastburstcamera.collage.layout;

import android.graphics.Rect;

public class PicturePosition {

	
	private Rect position;

	public PicturePosition(Rect position) {
		super();
		this.position = position;
	}

	public Rect getPosition() {
		return position;
	}
}
