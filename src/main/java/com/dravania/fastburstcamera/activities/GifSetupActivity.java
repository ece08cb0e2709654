/*
 * Sets up GIF creation for one burst. It reads the burst id from the intent, shows a thumbnail of
 * the burst, and offers spinners for quality, size, frame rate and time stretch, plus a picture
 * range. The range is picked in a RangeDialogHelper dialog, whose result listener stores
 * selectedMin and selectedMax and refreshes the summary text. The generate button packs every
 * choice into extras and starts GifAnimationActivity. Screen brightness is forced to full for this
 * window.
 */
package com.dravania.fastburstcamera.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.controls.RangeDialogChangeListener;
import com.dravania.fastburstcamera.controls.RangeDialogHelper;
import com.dravania.fastburstcamera.controls.RangeDialogResultListener;
import com.dravania.fastburstcamera.core.ThumbnailManager;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;

import java.util.List;

	public class GifSetupActivity extends TrackedActivity {
		private long burstId;
		private List<Picture> pictures;
		
		/**
		 * -1 in both fields means no range was picked, so all pictures are used. Both bounds are
		 * inclusive and go unchanged into the min and max extras.
		 */
		private long selectedMin = -1;
		private long selectedMax = -1;
		
		/**
		 * Shows the all-photos text while selectedMax is -1. Otherwise it shows the inclusive
		 * count: min 3 and max 7 give 7+1-3 = 5.
		 */
		private void updateSelectionText() {
			TextView selectionText = (TextView) findViewById(R.id.textView4);
			if (selectedMax==-1) {
				selectionText.setText(getString(R.string.allphotos, pictures.size()));
			} else {
				selectionText.setText(getString(R.string.somephotos, selectedMax+1 - selectedMin));
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			// This is -1 when the extra is missing. The same id feeds the thumbnail, the picture
			// list, the range dialog and the generate extras.
			burstId = intent.getLongExtra("burstid", -1);
			BurstDatabaseHelper dbHelper = new BurstDatabaseHelper(this);
			ThumbnailManager manager = new ThumbnailManager(dbHelper);
			Bitmap burstBitmap = manager.getThumbnailForBurst(dbHelper.getBurst(burstId), 400);
			// Only the size of this list is read, for the all-photos text.
			pictures = dbHelper.getPicturesInBurst(burstId);
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(attrs);
			setContentView(R.layout.gifsetup);
			
			ImageView imageView = (ImageView) findViewById(R.id.imageView1);
	        imageView.setImageBitmap(burstBitmap);
	        
	        // Needs the layout set and pictures loaded, so it must stay after setContentView and
	        // the picture query.
	        updateSelectionText();

			final Spinner qualitySpinner = (Spinner) findViewById(R.id.qualitySpinner);
			// The selected label text itself is sent as the quality extra, so the next activity
			// receives the localized string, not an index; the same holds for size and frame rate.
			String[] qualityStrings = new String[]{(String) getText(R.string.low), (String) getText(R.string.medium), (String) getText(R.string.high), (String) getText(R.string.best)};
			ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, qualityStrings);
			qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			qualitySpinner.setAdapter(qualityAdapter);
			
			final Spinner sizeSpinner = (Spinner) findViewById(R.id.spinner2);
			String[] sizeStrings = new String[]{(String) getText(R.string.small), (String) getText(R.string.medium), (String) getText(R.string.large)};
			ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeStrings);
			sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sizeSpinner.setAdapter(sizeAdapter);
			
			final Spinner fpsSpinner = (Spinner) findViewById(R.id.spinner3);
			String[] framerateStrings = new String[]{(String) getText(R.string._30_frames_sec), (String) getText(R.string._20_frames_sec), (String) getText(R.string._15_frames_sec),
					(String) getText(R.string._10_frames_sec), (String) getText(R.string._5_frames_sec), (String) getText(R.string._1_frame_sec)};
			ArrayAdapter<String> framerateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, framerateStrings);
			framerateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fpsSpinner.setAdapter(framerateAdapter);
			
			// This spinner's entries come from the layout. Its position indexes
			// timestretchPrefValues, so both must list the same options in the same order.
			final Spinner timeStrechSpinner = (Spinner) findViewById(R.id.spinner4);
			Button generateBtn = (Button) findViewById(R.id.button2);
			generateBtn.setOnClickListener((new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read at click time, so the spinner's current selection is used.
					String timeStretch = getResources().getStringArray(R.array.timestretchPrefValues)[timeStrechSpinner.getSelectedItemPosition()];
					Intent selectActivity = new Intent(GifSetupActivity.this, GifAnimationActivity.class);
					selectActivity.putExtra("burstid", burstId);
					selectActivity.putExtra("size", sizeSpinner.getSelectedItem().toString());
					selectActivity.putExtra("quality", qualitySpinner.getSelectedItem().toString());
					selectActivity.putExtra("framerate", fpsSpinner.getSelectedItem().toString());
					selectActivity.putExtra("min", selectedMin);
					selectActivity.putExtra("max", selectedMax);
					selectActivity.putExtra("timestretch", timeStretch);
					startActivity(selectActivity);	
				}
			}));
			
			Button selectBtn = (Button) findViewById(R.id.selectPicturesButton);
			selectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

						// A new helper is made for each click; the dialog gets the burst id so it
						// can offer that burst's pictures.
						RangeDialogHelper helper = new RangeDialogHelper();
						helper.createRangeDialog(GifSetupActivity.this, burstId, getString(R.string.selectforanim), 
								new RangeDialogChangeListener() {
							@Override
							public void onRangeChange(long min, long max, TextView currentSelectionText) {
								Resources res = getResources();
								int count = (int)(max +1-min);
								currentSelectionText.setText(res.getQuantityString(R.plurals.selectedseveral, count, count));
							}
						},
						new RangeDialogResultListener() {
							@Override
							public void onResult(boolean ok, long min,  long max) {
								// Cancelling closes only the dialog and leaves any earlier range
								// unchanged.
								if (!ok) {
									updateSelectionText();
								} else {
									// Stored only on confirm; the next generate click sends these
									// bounds.
									selectedMin = min;
									selectedMax = max;
									updateSelectionText();
								}
							}
						});
				}
			});
		}
	}
