/*
 * Contract for an id-indexed store of fixed-size image buffers, sized by initialize, plus optional
 * storage of JPEG bytes handed back as Dynaloc handles.
 */
package com.dravania.camera.memory;

public interface BAMInterface 
{
	public int initialize(int width, int height, int numPics, boolean grayScale, int levels, boolean autoAllocate);

	public void putData(int id, byte[] data);

	public byte[] getData(int id, byte[] reusableBuffer);

	public int getSize();

	public void dropMemory();
	
	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp);

	public byte[] getDynamic(Dynaloc dynaloc);

	public byte[] getCopyBuffer();
}
