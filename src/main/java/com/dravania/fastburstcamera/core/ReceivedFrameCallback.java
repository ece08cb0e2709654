package com.dravania.fastburstcamera.core;

/**
 * Implementations must keep the method name spelled exactly as declared to override it.
 */
public interface ReceivedFrameCallback
{

	/**
	 * Callback when a frame has been received
	 * @param frame the frame raw byte array
	 * @param tmb thumbnail
	 * @param width frame width
	 * @param height frame height
	 */
	public void onRecieveFrame(byte[] frame, String tmb,int width, int height);
	
}
