/*
 * Builds an exposure-compensation row with min, middle and max labels around a seek bar of steps
 * positions. setExposureSettings, setValue and setOnSeekBarChangeListener only store values, and
 * getActionItem applies them when it inflates the layout. They must therefore be called before it,
 * because later calls do not touch a view that is already inflated.
 */
package com.dravania.fastburstcamera.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;

public class ExposurebarActionItem implements ActionItem
{
	private TextView minText;
	private TextView midText;
	private TextView maxText;
	/**
	 * These defaults are shown when setExposureSettings is not called.
	 */
	private String exposureMinText = "-1";
	private String exposureMidText = "0";
	private String exposureMaxText = "1";
	/**
	 * This is zero until setExposureSettings runs, which leaves the bar with a single position.
	 */
	private int steps;
	private int initValue;

	public void setTitle(String item)
	{
		title=item;
	}
	private String title;
	public String getTitle()
	{
		return title;
	}

	public void setExposureSettings(String exposureMinText, String exposureMidText,
									String exposureMaxText, int steps) {
		this.exposureMinText = exposureMinText;
		this.exposureMidText = exposureMidText;
		this.exposureMaxText = exposureMaxText;
		this.steps = steps;
	}



	@Override
	public View getActionItem(LayoutInflater layoutInflater)
	{
		View v=(layoutInflater.inflate(R.layout.action_exposurebar_item,null));
		TextView titleTextView = (TextView)v.findViewById(R.id.title);

		minText = (TextView)v.findViewById(R.id.minText);
		midText = (TextView)v.findViewById(R.id.midText);
		maxText = (TextView)v.findViewById(R.id.maxText);


		minText.setText(exposureMinText);
		midText.setText(exposureMidText);
		maxText.setText(exposureMaxText);


		SeekBar seekBar = (SeekBar)v.findViewById(R.id.exposure);

		if(title!=null)
			titleTextView.setText(title);

		if(listener != null)
			seekBar.setOnSeekBarChangeListener(listener);

		// The max is set before the progress so that an initial value above the bar's default max
		// of 100 is not clamped.
		seekBar.setMax(steps);
		seekBar.setProgress(initValue);

		return v;
	}

	private SeekBar.OnSeekBarChangeListener listener;
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l){
		listener = l;
	}

	public void setValue(int i)
	{
		initValue = i;
	}
}
