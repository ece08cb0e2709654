/*
 * Id-indexed store that keeps references to the caller's arrays instead of copying them.
 * initialize only creates an empty slot table of the requested size, putData stores the passed
 * array, and getData returns it.
 */
package com.dravania.camera.memory;

public class DirectBuffersArrays implements BAMInterface 
{
	byte[][] arrs;
	int sz = 0;

	@Override
	public int initialize(int w, int h, int nums, boolean gray, int memMarginPercent, boolean alloc) {
		arrs = new byte[nums][];
		sz = nums;
		return nums;
	}

	@Override
	public void putData(int id, byte[] data) 
	{
		// No copy is made, so later changes to the caller's array show through getData. An id
		// outside 0 to nums-1 throws.
		arrs[id] = data;
	}

	@Override
	public byte[] getData(int id, byte[] reusableBuffer) 
	{
		return arrs[id];
	}

	@Override
	public int getSize() {
		return sz;
	}

	@Override
	public void dropMemory() 
	{
		// Do nothing
	}

	@Override
	public byte[] getCopyBuffer() 
	{
		return null;
	}

	@Override
	public byte[] getDynamic(Dynaloc dynaloc) 
	{
		return null;
	}

	@Override
	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp) 
	{
		return null;
	}
}
