/*
 * Acts only on the app's new-picture action. It logs a tracking event with the resolution extra,
 * or "unknown", and the product and device names. It then passes the burst and picture ids, each
 * defaulting to -1, to the application instance when one exists.
 */
package com.dravania.fastburstcamera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class NewPictureReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.dravania.fastburstcamera.newpicture")) {

			FastBurstCameraApplication.trackEvent("PictureTaken",
					intent.getStringExtra("resolution") == null ? "unknown" : intent.getStringExtra("resolution"),
					Build.PRODUCT+" "+Build.DEVICE, 1);

		if (FastBurstCameraApplication.instance != null) {
				FastBurstCameraApplication.instance.newPictureRegistered(
						intent.getLongExtra("burstid", -1),
						intent.getLongExtra("pictureid", -1));
			}
		}
	}

}
