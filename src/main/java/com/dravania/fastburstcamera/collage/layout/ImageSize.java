/*
 * Immutable holder of two ints, x and y, set once by the constructor.
 */
package com.dravania.fastburstcamera.collage.layout;

public class ImageSize {

	private int x;
	private int y;

	public ImageSize(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
