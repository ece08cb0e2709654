package com.dravania.fastburstcamera.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;

/**
 * Seek bar with positions 0..10. The listener and the title are only applied when getActionItem
 * runs.
 */
public class MotionSensitivyBarActionItem implements ActionItem
{

	private SeekBar seekBar;
	private TextView delayText;
	private String title;

	public void setTitle(String title)
	{
		this.title=title;
	}
	public String getTitle()
	{
		return title;
	}


	public MotionSensitivyBarActionItem()
	{




	}


	@Override
	public View getActionItem(LayoutInflater layoutInflater)
	{
		View v = layoutInflater.inflate(R.layout.motion_sensitivity, null);

		TextView titleTextView = (TextView) v.findViewById(R.id.title);

		seekBar = (SeekBar) v.findViewById(R.id.valuebar);
		seekBar.setMax(10);
		delayText = (TextView) v.findViewById(R.id.delayvalue);

		if(title!=null)
			titleTextView.setText(title);


		if (bufferlistener != null)
		{
			seekBar.setOnSeekBarChangeListener(bufferlistener);
		}

		return v;

	}

	private SeekBar.OnSeekBarChangeListener bufferlistener;

	/**
	 * Needs getActionItem to have run first, because the seek bar only exists after that.
	 */
	public void setValue(int val)
	{
		seekBar.setProgress(val);
	}

	public void setOnBufferBarChangeListener(SeekBar.OnSeekBarChangeListener listener)
	{
		bufferlistener = listener;
	}

	/**
	 * Does nothing. The delay text is never updated from here.
	 */
	public void updateBufferValueUI(int idx)
	{
	}
}
