/*
 * Callback interface whose one method receives a burst id and a picture id.
 */
package com.dravania.fastburstcamera.activities;

public interface NewPictureListener {
	public void onNewPicture(final long burstId, final long pictureId);
}
