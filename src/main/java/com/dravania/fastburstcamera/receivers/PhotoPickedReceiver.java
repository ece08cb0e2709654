/*
 * Logs the picked photo URI from the intent and passes it, possibly null, to the application's
 * photo-picked handler; the application instance must already be set.
 */
package com.dravania.fastburstcamera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class PhotoPickedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String photouri = intent.getStringExtra("photouri");
        Log.i("insta", "Picked " + photouri);

        FastBurstCameraApplication.instance.photoPickedEvent(photouri);
    }
}
