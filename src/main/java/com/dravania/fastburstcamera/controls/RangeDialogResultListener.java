/*
 * Receives whether OK was pressed and, if so, the chosen index bounds.
 */
package com.dravania.fastburstcamera.controls;

public interface RangeDialogResultListener
{
    public void onResult(boolean ok, long minIdx, long maxIdx);

}
