/*
 * Asks the user, after a waiting period since the first start, to open the application's social
 * pages. It builds a three-button dialog through DialogHelper under the suppression id
 * "social_like", so ticking "don't show again" before any button ends future prompts.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;

public class SocialHelper {
	/**
	 * 60 * 24 * 4 = 5760 minutes, which is four days.
	 */
	private static long socialPopupMins = 60 * 24 * 4;

	public static void showSocialDialog(final BurstDatabaseHelper db, final Context ctx) {
		// A missing "firststart" property yields -1, which puts the time threshold far in the
		// past, so the dialog is not held back.
		Long firststart = Long.parseLong(db.getProperty("firststart", "-1"));

		// wait a while after the first start before asking
		if (firststart + socialPopupMins * 60 * 1000 > System.currentTimeMillis()) {
			return;
		}

		AlertDialog.Builder adb = DialogHelper.createCustomDialogBuilder(ctx, db, ctx.getString(R.string.stay_updated), ctx.getString(R.string.wantupdatedesc), "social_like", new DialogButton() {
			@Override
			public String getName() {
				return ctx.getString(R.string.show_google_page);
			}

			@Override
			public void action() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/100000000000000000000/about"));
				ctx.startActivity(intent);
			}
		}, new DialogButton() {

			@Override
			public String getName() {
				return ctx.getString(R.string.notnow);
			}

			@Override
			public void action() {
			}
		}, new DialogButton() { // facebook button

					@Override
					public String getName() {
						return ctx.getString(R.string.show_facebook_page);
					}

					@Override
					public void action() {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplecamerapage"));
						ctx.startActivity(intent);
					}
				}
		);

		// The builder is always created, but it is shown only when the user has not ticked "don't
		// show again" on an earlier showing.
		if (!DialogHelper.isDialogSupressed(db, "social_like")) {
			adb.show();
		}
	}
}
