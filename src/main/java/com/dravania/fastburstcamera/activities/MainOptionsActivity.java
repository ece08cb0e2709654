/*
 * Activity that shows the mainoptions layout and nothing else; it adds no logic of its own beyond
 * the base Activity.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dravania.fastburstcamera.R;

public class MainOptionsActivity extends Activity {

    public MainOptionsActivity() {
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.mainoptions);
        
    }
}
