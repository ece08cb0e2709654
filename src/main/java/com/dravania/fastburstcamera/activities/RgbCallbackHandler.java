/*
 * Callback interface whose one method receives a bitmap, path and back flag.
 */
package com.dravania.fastburstcamera.activities;

import android.graphics.Bitmap;

public interface RgbCallbackHandler {
		void handlePicture(Bitmap bitmap, String path, boolean back);
}
