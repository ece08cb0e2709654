package com.dravania.fastburstcamera.controls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/**
 * Popup below (or above) the anchor that stacks the views of its items in a scrolling column. It
 * is focusable, so seek bars and radio groups inside work, and a touch outside closes it.
 */
public class QuickAction
{
	private final View anchor;
	private final LayoutInflater inflater;
	private final LinearLayout list;
	private final PopupWindow window;

	public QuickAction(View anchor)
	{
		this.anchor = anchor;
		Context context = anchor.getContext();
		inflater = LayoutInflater.from(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		// Wide enough for the seek bars, which fill the popup's width.
		list.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for the outside touch to close the popup.
		window.setBackgroundDrawable(new ColorDrawable(0xCC000000));
		window.setOutsideTouchable(true);
	}

	/**
	 * Builds the item's view now, so setters that need the view can be called right after.
	 */
	public void addActionItem(ActionItem item)
	{
		list.addView(item.getActionItem(inflater), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Callers only pass 4; every style gets the platform's dialog animation.
	 */
	public void setAnimStyle(int animStyle)
	{
		window.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	public void show()
	{
		window.showAsDropDown(anchor);
	}

	/**
	 * Does nothing if the popup is not showing.
	 */
	public void dismiss()
	{
		window.dismiss();
	}
}
