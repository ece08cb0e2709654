/*
 * Call order: initLayout, then prepareForPictures, then one nextPicturePosition per picture;
 * getFullImageSize gives the canvas size.
 */
package com.dravania.fastburstcamera.collage.layout;

import android.os.Parcelable;

public interface CollageLayout extends Parcelable {
	
	public void initLayout(int pictureWidth, int pictureHeight, int scale);
	public int calcPicturesNeeded(int pictureNum);
	public int prepareForPictures(int pictureNum); //-1 in case of incompatibility
	
	public PicturePosition nextPicturePosition();
	public ImageSize getFullImageSize();
	
	public String getStringDescription();
}
