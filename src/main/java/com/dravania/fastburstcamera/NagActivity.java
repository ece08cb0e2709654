/*
 * Shows an upgrade prompt whose "not now" button stays disabled while a countdown, seeded from
 * TrialHelper.nagTime, runs on a main-thread Handler. The buy button hands off to the
 * application's upgrade flow and closes the screen, and the back key is ignored.
 */
package com.dravania.fastburstcamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.dravania.fastburstcamera.activities.helper.TrialHelper;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class NagActivity extends Activity {

	Handler handler;

	long countFrom = 10L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		countFrom = TrialHelper.nagTime(this);
		handler = new Handler();
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nag);

		Button buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FastBurstCameraApplication.instance.sendToUpgrade("nag_page", NagActivity.this);
				finish();
			}

		});
		final Button notNow = (Button) findViewById(R.id.notnow);
		notNow.setEnabled(false);

		// The first run comes straight from handler.post and decrements before showing anything,
		// so a start of 3 shows "(2)", then "(1)", then enables the button about two seconds
		// later; a start of 1 or less enables it on the first run.
		Runnable countR = new Runnable() {

			@Override
			public void run() {
				countFrom = countFrom - 1L;
				if (countFrom > 0L) {
					notNow.setText(getString(R.string.not_now) + " (" + countFrom + ")");
					handler.postDelayed(this, 1000);
				} else {
					notNow.setText(R.string.not_now);
					notNow.setEnabled(true);
				}
			}
		};
		handler.post(countR);
		notNow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	@Override
	public void onBackPressed() {
		//disable back button
	}

}
