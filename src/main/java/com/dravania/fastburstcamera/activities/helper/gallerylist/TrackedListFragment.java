/*
 * Base list fragment: after each onStart it calls the application's trackStart with the hosting
 * activity, and after each onStop it calls trackEnd.
 */
package com.dravania.fastburstcamera.activities.helper.gallerylist;

import androidx.fragment.app.ListFragment;

import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class TrackedListFragment extends ListFragment {
	@Override
	public void onStart() {
		super.onStart();
		FastBurstCameraApplication.trackStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		FastBurstCameraApplication.trackEnd(getActivity());
	}
}
