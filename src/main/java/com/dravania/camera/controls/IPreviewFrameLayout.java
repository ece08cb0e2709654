/*
 * Contract for a layout that takes a preview aspect ratio, removes a child view and requests a
 * relayout.
 */
package com.dravania.camera.controls;

import android.view.View;

public interface IPreviewFrameLayout {
	public void setAspectRatio(double aspectRatio);
	public void removeView(View view);
	public void requestLayout();
}
