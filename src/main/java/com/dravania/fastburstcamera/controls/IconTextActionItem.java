package com.dravania.fastburstcamera.controls;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A menu row: the icon left of the white title. The tag is not used.
 */
public class IconTextActionItem implements ActionItem
{
	private final Drawable icon;
	private final String title;
	private View.OnClickListener listener;

	public IconTextActionItem(Drawable icon, String title, Object tag)
	{
		this.icon = icon;
		this.title = title;
	}

	/**
	 * Only a listener set before getActionItem is attached to the row.
	 */
	public void setOnClickListener(View.OnClickListener l)
	{
		listener = l;
	}

	@Override
	public View getActionItem(LayoutInflater layoutInflater)
	{
		TextView row = new TextView(layoutInflater.getContext());
		int pad = (int) (8 * row.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad, pad);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(pad);
		row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		row.setTextColor(Color.WHITE);
		row.setTextSize(18);
		row.setText(title);
		row.setOnClickListener(listener);
		return row;
	}
}
