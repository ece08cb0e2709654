/*
 * Contract for settings controls that inflate and return their own view.
 */
package com.dravania.fastburstcamera.controls;

import android.view.LayoutInflater;
import android.view.View;

public interface ActionItem
{
	View getActionItem(LayoutInflater layoutInflater);
}
