/*
 * Occasionally asks users who have taken enough pictures to rate the app, using DialogHelper's
 * vote suppression key so that tapping rate stops future prompts.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dravania.fastburstcamera.BuildConfig;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class VoteHelper {
	
	/**
	 * Returns false without showing anything unless all of these hold: vote is not suppressed, a
	 * random draw lands in the top tenth (about one call in ten), the build enables voting, and
	 * the highest picture number is at least 150.
	 */
	public static boolean showVoteDialog(  final Activity act, final BurstDatabaseHelper db) {
		if( DialogHelper.isDialogSupressed(db, "vote") )
			return false;
		if( Math.random() < 0.9 )
			return false;
		if( !BuildConfig.vote ) {
			return false;
		}
		if( db.getHighestPictureNumber()<150 )
			return false;
		DialogHelper.createCustomDialogBuilder(
				act, db, 
				act.getString(R.string.like_this_app_),
				act.getString(R.string.wehopeyoulike), "vote",
				new DialogButton() {
					public String getName() {
						return act.getString(R.string.rate_app);
					}
					public void action() {
						FastBurstCameraApplication.trackEvent("vote - voteintent");
						// Suppression is set before the store link is launched, so it sticks even
						// when no app can handle the link.
						DialogHelper.setDialogSupressed(db, "vote", true);
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.dravania.fastburstcamera"));
						try {
							act.startActivity( intent );
						} catch (ActivityNotFoundException e) {
							// No store app handles the link, so the prompt just closes.
						}
					}
				},
				new DialogButton() {
					public String getName() {
						return act.getString(R.string.notnow);
					}
					public void action() {
					}
				}).show();
		return true;
	}
}
