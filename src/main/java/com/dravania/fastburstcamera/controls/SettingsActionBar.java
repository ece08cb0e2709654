/*
 * Builds the camera's settings panel and keeps it in step with the default shared preferences; in
 * it, two radio groups pick a shoot mode and a burst quality. getActionItem reads both stored
 * values, inflates the layout, checks the matching buttons and attaches click listeners. Each
 * listener runs the matching selection handler, which commits the new value, and then notifies the
 * RecorderActivity. The handlers rely on the preferences and descText fields that getActionItem
 * fills, so it must run before any click or direct call. The quality group and its title are
 * hidden when the camera setup reports no hi-res support.
 */
package com.dravania.fastburstcamera.controls;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.RecorderActivity;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class SettingsActionBar implements ActionItem {
	private RecorderActivity activity;

	public SettingsActionBar(RecorderActivity activity) {
		this.activity = activity;
	}

	/**
	 * Set by getActionItem; onShotmodeRadioButtonSelected writes the chosen mode's description
	 * into it.
	 */
	TextView descText;
	SharedPreferences preferences;

	/**
	 * Maps the checked child's position in the group to a burstmodePref value, so the case order
	 * must match the button order in the layout. Needs preferences, which getActionItem sets. An
	 * index outside 0..1 matches no case and writes nothing.
	 */
	public void onBurstmodeRadioButtonSelected(RadioGroup radioButtonGroup) {
		int selectedId = radioButtonGroup.getCheckedRadioButtonId();

		// find which radioButton is checked by id
		int index = radioButtonGroup.indexOfChild(radioButtonGroup
				.findViewById(selectedId));

		Log.i("insta", "Selected " + index);

		switch (index) {
		case 0:
			preferences.edit().putString("burstmodePref", "fast").commit();
			break;
		case 1:
			preferences.edit().putString("burstmodePref", "hires").commit();
			break; // high resolution
		}
	}

	/**
	 * Maps the checked child's position to a shootmodePref value and shows that mode's
	 * description, so the five cases must follow the button order in the layout. For example, the
	 * third button gives index 2, stores "cont" and shows burst_desc. An index outside 0..4
	 * changes neither the preference nor the text.
	 */
	public void onShotmodeRadioButtonSelected(RadioGroup radioButtonGroup) {
		int selectedId = radioButtonGroup.getCheckedRadioButtonId();

		// find which radioButton is checked by id
		int index = radioButtonGroup.indexOfChild(radioButtonGroup
				.findViewById(selectedId));

		Log.i("insta", "Selected " + index);

		switch (index) {
		case 0:
			preferences.edit().putString("shootmodePref", "1").commit();
			descText.setText(R.string.oneshot_desc);
			break;
		case 1:
			preferences.edit().putString("shootmodePref", "5").commit();
			descText.setText(R.string.fiveshot_desc);
			break;
		case 2:
			preferences.edit().putString("shootmodePref", "cont").commit();
			descText.setText(R.string.burst_desc);
			break;
		case 3:
			preferences.edit().putString("shootmodePref", "preshot").commit();
			descText.setText(R.string.preshot_desc);
			break; // preshot
		case 4:
			preferences.edit().putString("shootmodePref", "motion").commit();
			descText.setText(R.string.motion_desc);
			break; // motion
		}
	}

	@Override
	public View getActionItem(LayoutInflater inflater) {
		// Fetched here rather than in the constructor, so neither handler works until this method
		// has run.
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// burstmodeQual holds the quality. The defaults are "cont" and "fast".
		String shootMode = preferences.getString("shootmodePref", "cont");
		String burstmodeQual = preferences.getString("burstmodePref", "fast");

		View v = inflater.inflate(R.layout.action_settingsbar_item, null);

		descText = (TextView) v.findViewById(R.id.desctext);
		final RadioGroup radioButtonGroup = (RadioGroup) v
				.findViewById(R.id.radiogroup);
		final RadioGroup radioButtonGroup2 = (RadioGroup) v
				.findViewById(R.id.radiogroup2);

		final RadioButton oneShot = (RadioButton) v
				.findViewById(R.id.oneshotradio);
		final RadioButton fiveShot = (RadioButton) v
				.findViewById(R.id.fiveshotradio);
		final RadioButton fullBurst = (RadioButton) v
				.findViewById(R.id.fullburstradio);
		final RadioButton preShot = (RadioButton) v
				.findViewById(R.id.preshotradio);
		final RadioButton motion = (RadioButton) v
				.findViewById(R.id.motionradio);

		final RadioButton shotFast = (RadioButton) v
				.findViewById(R.id.fast);
		final RadioButton shotHigh = (RadioButton) v
				.findViewById(R.id.hires);

		// If we don't have support for hi-res mode, hide the radiogroup
		if (!FastBurstCameraApplication.getCameraSetup().useHiResMode()) {
			radioButtonGroup2.setVisibility(View.GONE);
			v.findViewById(R.id.title2).setVisibility(View.GONE);
		}

		// The click reaches the button after it is checked, so the handler reads the new
		// selection. commit() writes synchronously, so the value is stored before the activity is
		// told.
		View.OnClickListener listenerShootMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShotmodeRadioButtonSelected(radioButtonGroup);
				activity.updateShootMode();
			}
		};

		View.OnClickListener listenerBurstMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBurstmodeRadioButtonSelected(radioButtonGroup2);
				activity.updateBurstMode(true);
			}
		};

		// radio button listeners, set to RecorderActivity
		oneShot.setOnClickListener(listenerShootMode);
		fiveShot.setOnClickListener(listenerShootMode);
		fullBurst.setOnClickListener(listenerShootMode);
		preShot.setOnClickListener(listenerShootMode);
		motion.setOnClickListener(listenerShootMode);

		shotFast.setOnClickListener(listenerBurstMode);
		shotHigh.setOnClickListener(listenerBurstMode);

		if (shootMode.equals("cont")) {
			fullBurst.toggle();
		}
		if (shootMode.equals("1")) {
			oneShot.toggle();
		}
		// A stored "3" has no button of its own and checks one-shot; the write-back below then
		// turns it into "1".
		if (shootMode.equals("3")) {
			oneShot.toggle();
		}
		if (shootMode.equals("5")) {
			fiveShot.toggle();
		}
		if (shootMode.equals("preshot")) {
			preShot.toggle();
		}
		if (shootMode.equals("motion")) {
			motion.toggle();
		}

		// A stored value matching neither branch leaves the quality group unchecked, and the
		// write-back then stores nothing for it.
		if (burstmodeQual.equals("fast")) {
			shotFast.toggle();
		}
		if (burstmodeQual.equals("hires")) {
			shotHigh.toggle();
		}

		// Writes back the values of the checked buttons and sets the shoot mode's description.
		onShotmodeRadioButtonSelected(radioButtonGroup);
		onBurstmodeRadioButtonSelected(radioButtonGroup2);

		return v;
	}
}
