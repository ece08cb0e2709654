package com.dravania.camera.memory;

/**
 * Class managing a set of byte[]
 * 
 *
 */
public class BufferSet
{
	/**
	 * Four bytes per pixel, so a 640x480 set holds 1,228,800 bytes.
	 */
	private static int BYTES_PR_PIXEL = 4;
	
	/** Pixel buffer **/
	private byte pixels[];
	
	/**
	 * Constructor
	 */
	public BufferSet(int width, int height)
	{
		// Allocate pixel buffer
		pixels = new byte[width*height*BYTES_PR_PIXEL];
	}


	/**
	 * @return the pixels
	 */
	public byte[] getPixels() {
		return pixels;
	}

	
}
