/*
 * ListActivity base that mirrors TrackedActivity: each onStart is followed by trackStart and each
 * onStop by trackEnd, both after the superclass call.
 */
package com.dravania.fastburstcamera.activities;

import android.app.ListActivity;

import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class TrackedListActivity extends ListActivity {

	public TrackedListActivity() {
	}
	  @Override
	  protected void onStart()
	  {
	      super.onStart();
	      FastBurstCameraApplication.trackStart(this);
	  }
	 
	  @Override
	  protected void onStop()
	  {
	      super.onStop();
	      FastBurstCameraApplication.trackEnd(this);
	  }
}
