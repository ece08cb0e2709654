/*
 * Dialog click listener whose onClick does nothing, so a click adds no action.
 */
package com.dravania.fastburstcamera.activities;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
		EmptyDialogClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
}
