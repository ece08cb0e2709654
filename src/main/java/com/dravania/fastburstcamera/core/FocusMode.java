package com.dravania.fastburstcamera.core;

/**
 * The focus state of the camera.
 */
public enum FocusMode {
	/**
	 * Not focused at all
	 */
	INACTIVE,
	ACTIVE,
	/**
	 * Trying to focus
	 */
	FOCUSING,
	/**
	 * Focus reached
	 */
	FOCUSED
};
