package com.dravania.fastburstcamera.core;

/**
 * A picture correction class, holds the data of a single picture that was or shall be 
 * camera shake corrected
 *
 */
public class PictureCorrection
{
	/**
	 * The difference value of the picture 
	 */
	public long diff;
	
	/**
	 * The horizontal correction in pixels
	 */
	public int x;
	
	/**
	 * The vertical correction in pixels
	 */
	public int y;
	
	
}
