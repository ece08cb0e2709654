/*
 * Callback with the selected picture indices and a label to update.
 */
package com.dravania.fastburstcamera.controls;

import android.widget.TextView;

public interface RangeDialogChangeListener
{
    public void onRangeChange(long minIdx, long maxIdx, TextView largeLabelTv);
}
