/*
 * Store of Java byte arrays, one per image. initialize keeps allocating until heap headroom runs
 * low, the count cap is reached, or an OutOfMemoryError occurs. putData copies into a slot by id,
 * and getData returns the slot itself.
 */
package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JavaArrays implements BAMInterface 
{
	List<byte[]> arraylist;

	/**
	 * Each array holds h*w*channels bytes. Only the product h*w is used, so swapping width and
	 * height gives the same size.
	 */
	@Override
	public int initialize(int h, int w, int numImages, boolean isGreyScale, int memMarginPercent, boolean autoAllocate) 
	{
		int channels = isGreyScale ? 1 : 3;

		System.gc();

		int memReserve = 4;

		// -100 requests automatic sizing
		if (memMarginPercent == -100) numImages = 1000;
		// The margin sets how many more arrays must still fit in headroom. For example, 5 gives
		// 15, so 640x480 colour (921,600 bytes) stops once less than 13,824,000 bytes remain.
		int marginLevels = memMarginPercent + 10;

		boolean finished = false;
		boolean failedAllocation = false;

		this.arraylist = new ArrayList<byte[]>();

		int size = h * w;
		
		while (! finished && ! failedAllocation && arraylist.size() < numImages) 
		{
			try {
				byte[] b = new byte[size * channels];
				arraylist.add(b);

				Log.i("instaburst", "allocated picture");
				Log.i("instaburst","Memory tot:" + Runtime.getRuntime().totalMemory() + " free:" +
						Runtime.getRuntime().freeMemory() + " max:" + Runtime.getRuntime().maxMemory());

				long memoryFree = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();

				if ( (memoryFree < marginLevels * (size * channels)) ||
						(memoryFree < 10 * 1024 * 1024))
				{
					finished = true;
				}

				if (memMarginPercent == -100) {
					if (memoryFree < 20*1024*1024) finished = true;
				}

			} catch (final OutOfMemoryError ignored)
			{
				failedAllocation = true;
				Log.i("instaburst","failed allocation - start release cycle");
			}
		}
		
		if (failedAllocation)
		{
			// After an OutOfMemoryError, up to four arrays are removed from the front; later
			// arrays shift down, so their ids change.
			for (int i=0; i<memReserve; i++)
			{
				if (this.arraylist.size() >0)
					arraylist.remove(0);
			}
		}
		

		System.gc();

		return arraylist.size();
	}

	/** 
	 * Uses arraycopy to put data into the BA
	 */
	@Override
	public void putData(int num, byte[] arry)
	{
		byte[] targetBuffer = this.arraylist.get(num);
		// Copies exactly the slot's length, so a shorter source makes arraycopy throw.
		System.arraycopy(arry, 0, targetBuffer, 0, targetBuffer.length);
	}

	@Override
	public byte[] getData(int num, byte[] reusableBuffer) 
	{
		return this.arraylist.get(num);
	}

	@Override
	public int getSize() 
	{
		return this.arraylist.size();
	}

	@Override
	public void dropMemory() 
	{
		this.arraylist.clear();
	}

	@Override
	public byte[] getCopyBuffer() {
		return null;
	}

	@Override
	public byte[] getDynamic(Dynaloc dynaloc) {
		return null;
	}

	@Override
	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp) {
		return null;
	}

}
