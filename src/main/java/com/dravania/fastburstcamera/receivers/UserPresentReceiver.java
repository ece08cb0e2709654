/*
 * Forwards every received broadcast, without checking its action, to the user-present helper
 * together with its context and intent.
 */
package com.dravania.fastburstcamera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravania.fastburstcamera.activities.helper.UserPresentHelper;

public class UserPresentReceiver extends BroadcastReceiver {
	 @Override
	    public void onReceive(Context context, Intent intent) {
		 UserPresentHelper.userIsPresent(context, intent);
	 }
}
