/*
 * Activity base that calls the application's trackStart after onStart and trackEnd after onStop,
 * each after the superclass work has run.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;

import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class TrackedActivity extends Activity {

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
