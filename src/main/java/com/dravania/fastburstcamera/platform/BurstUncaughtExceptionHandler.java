/*
 * Stores a traced description of any uncaught throwable on the application instance when one
 * exists, and does nothing else with it.
 */
package com.dravania.fastburstcamera.platform;

import com.dravania.camera.Util;

public class BurstUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		if (FastBurstCameraApplication.instance != null) {
			FastBurstCameraApplication.instance.setLastException(Util.whoCalledMe(20, e));
		}
	}

}
