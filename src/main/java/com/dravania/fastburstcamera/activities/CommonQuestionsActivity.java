/*
 * Shows the common-questions screen from the commonquestions layout and nothing else.
 */
package com.dravania.fastburstcamera.activities;

import android.os.Bundle;

import com.dravania.fastburstcamera.R;

public class CommonQuestionsActivity extends TrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonquestions);
	}
}
