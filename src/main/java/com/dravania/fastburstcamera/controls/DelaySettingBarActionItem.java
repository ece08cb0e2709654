/*
 * Builds a delay picker row: a seek bar whose positions index a caller-supplied array of
 * description strings, plus a label showing the chosen description. setStringDescriptors and
 * setOnBufferBarChangeListener must be called before getActionItem, because inflation sizes the
 * bar from the array length and attaches the listener only then. setDelayValue and
 * updateBufferValueUI act on the inflated views, so they work only after getActionItem.
 */
package com.dravania.fastburstcamera.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;

public class DelaySettingBarActionItem implements ActionItem
{

	private SeekBar delaySeekBar;
	private TextView delayText;
	private int delayMax=7;
	private String title;

	public void setTitle(String title)
	{
		this.title=title;
	}
	public String getTitle()
	{
		return title;
	}


	public DelaySettingBarActionItem(){}



	@Override
	public View getActionItem(LayoutInflater layoutInflater)
	{
		View v= layoutInflater.inflate(R.layout.action_shotdelay_item,null);
		TextView titleTextView = (TextView)v.findViewById(R.id.title);

		delaySeekBar = (SeekBar) v.findViewById(R.id.delaybar);
		// With five descriptions the bar runs from 0 to 4, so each progress value is a valid index
		// into the array.
		delaySeekBar.setMax(descriptions.length-1);
		delayText = (TextView) v.findViewById(R.id.delayvalue);

		if(title!=null)
			titleTextView.setText(title);

		if(bufferlistener != null){
			delaySeekBar.setOnSeekBarChangeListener(bufferlistener);
		}

		return v;
	}

	private SeekBar.OnSeekBarChangeListener bufferlistener;

	public void setDelayValue(int val){
		delaySeekBar.setProgress(val);
	}

	public void setOnBufferBarChangeListener(SeekBar.OnSeekBarChangeListener listener){
		bufferlistener = listener;
	}

	String[] descriptions;

	public void setStringDescriptors(String[] descriptions)
	{
		this.descriptions=descriptions;
	}


	public void updateBufferValueUI(int idx){

		delayText.setText(descriptions[idx]);
	}
}
