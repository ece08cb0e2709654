/*
 * Builds a titled seek bar for a pre-shot buffer count, with a numeric label. The title and
 * listener must be set before getActionItem, which applies them. setBufferMax, setBufferValue and
 * updateBufferValueUI act on the inflated views, so they only work after getActionItem.
 */
package com.dravania.fastburstcamera.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;

public class PreshotSettingBarActionItem implements ActionItem
{

	private SeekBar bufferSeekBar;
	private TextView bufText;


	private String title;
	private int bufferMax;

	public void setTitle(String title)
	{
		this.title=title;
	}
	public String getTitle()
	{
		return title;
	}


	public PreshotSettingBarActionItem(){}



	@Override
	public View getActionItem(LayoutInflater layoutInflater)
	{
		View v =layoutInflater.inflate(R.layout.action_preshotsettingsbar_item, null);
		TextView titleTextView = (TextView)v.findViewById(R.id.title);

		bufferSeekBar = (SeekBar) v.findViewById(R.id.preshotbufferbar);
		bufText = (TextView) v.findViewById(R.id.preshotvalue);

		if(title!=null)
			titleTextView.setText(title);

		if(bufferlistener != null){
			bufferSeekBar.setOnSeekBarChangeListener(bufferlistener);
		}

		return v;

	}


	private SeekBar.OnSeekBarChangeListener bufferlistener;

	public void setBufferMax(int max){
		bufferMax = max;
		// Set the max before the value, because the bar clamps progress to its current max.
		bufferSeekBar.setMax(max);

	}

	public void setBufferValue(int val){
		bufferSeekBar.setProgress(val);
	}

	public void setOnBufferBarChangeListener(SeekBar.OnSeekBarChangeListener listener){
		bufferlistener = listener;
	}

	public void updateBufferValueUI(int idx){
		// Shows the raw index, so 5 is shown as "5".
		bufText.setText(""+idx);
	}
}
