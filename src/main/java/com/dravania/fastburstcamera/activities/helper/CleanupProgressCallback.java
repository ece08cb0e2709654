package com.dravania.fastburstcamera.activities.helper;

/**
 * callback to use with cleanup method
 *
 */
public interface CleanupProgressCallback {
	/**
	 * step counts bursts processed so far, starting at 1. It equals total on the last call.
	 */
	public void onProgress(long step, long total);
}
