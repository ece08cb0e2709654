/*
 * Starts an activity that sets no content view and calls displayInterstitial once from onCreate.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;
import android.os.Bundle;

public class FullScreenAd extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
			displayInterstitial();
	}

	public void displayInterstitial() {

	}
}
