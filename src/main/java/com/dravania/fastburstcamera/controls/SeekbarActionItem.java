/*
 * Builds a titled zoom seek bar with a text label showing the current zoom. The title, listener
 * and initial value are stored and then applied when getActionItem inflates the layout.
 * setZoomText also updates the label at once if the label already exists.
 */
package com.dravania.fastburstcamera.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;

public class SeekbarActionItem implements ActionItem
{


	/**
	 * This label is shown until setZoomText is called.
	 */
	private String zoomText="1.0x";
	private SeekBar.OnSeekBarChangeListener listener;
	private int initialZoomValue;
	private TextView zoomTextView;

	public void setTitle(String item)
	{
		title=item;
	}
	public void setZoomText(String item)
	{
		zoomText = item;
		if(zoomTextView!=null)
			zoomTextView.setText(zoomText);
	}
	private String title;
	public String getTitle()
	{
		return title;
	}


	@Override
	public View getActionItem(LayoutInflater layoutInflater)
	{
		LinearLayout v=(LinearLayout)(layoutInflater.inflate(R.layout.action_seekbar_item,null));
		TextView titleTextView = (TextView)v.findViewById(R.id.title);
		zoomTextView = (TextView)v.findViewById(R.id.zoomText);
		SeekBar seekBar = (SeekBar)v.findViewById(R.id.seek);

		if(title!=null)
			titleTextView.setText(title);

		if(listener != null)
			seekBar.setOnSeekBarChangeListener(listener);

		// The listener is attached before the initial progress is set, so a change from 0 reaches
		// it with fromUser false.
		seekBar.setProgress(initialZoomValue);

		setZoomText(zoomText);

		return v;
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l){
		listener = l;
	}

	public void setInitialZoomValue(int val)
	{
		initialZoomValue=val;
	}
}
