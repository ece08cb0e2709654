package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class ByteArrayManager 
{
	Stack<ByteArray> byteArrays;

	/** Holds each handle's image memory; a handle's id is its index. */
	JavaArrays images = new JavaArrays();
	
	int maxSize = 0;
	
	public void releaseArrays() {
		Log.i("insta", "releasing " + byteArrays.size() + " byte arrays");
		synchronized (byteArrays) {
			for (ByteArray ba : this.byteArrays) {
				ba.release();
			}
			this.byteArrays.clear();
		}
		images.dropMemory();
	}

	/**
	 * Allocates a bunch of arrays
	 */
	public int allocateArrays(int height, int width, boolean isGreyScale, boolean dynamicAllocation, int levels) 
	{
		int memReserveArraySize = 4;
		int memMarginPercent = 10;
		
		int numChannels = isGreyScale ? 1 : 3;
		
		System.gc();
		
		int numImages = isGreyScale ? 50 : 20;
		
		// -100 requests automatic sizing
		if (levels == -100) numImages = 1000;
		
		// Threshold in whole image sizes. For example, levels 20 with a 640x480 colour image stops
		// below 30 * 921,600 = 27,648,000 bytes.
		int marginLevels = levels + memMarginPercent;
		
		boolean finished = false;
		
		boolean failedAllocation = false;
		
		this.byteArrays = new Stack<ByteArray>();
		images.arraylist = new ArrayList<byte[]>();
		
		int pixsPerChannel = height * width;
		
		// Stops on the first of these: headroom below threshold, an OutOfMemoryError, or the image
		// cap (50 grey, 20 colour, 1000 when automatic).
		while (!finished && !failedAllocation && byteArrays.size() < numImages) 
		{
			try {
				int thumbSize = width/8*(height/8);
				images.arraylist.add(new byte[pixsPerChannel * numChannels]);
				final ByteArray array = new ByteArray(images.arraylist.size() - 1, images, thumbSize);
				byteArrays.add(array);
				
				Log.i("instaburst", "allocated picture");
				Log.i("instaburst","Memory tot:" + Runtime.getRuntime().totalMemory() + " free:" + Runtime.getRuntime().freeMemory() + " max:" + Runtime.getRuntime().maxMemory());
			
				// Headroom is how far the heap may still grow. Free space inside the current heap
				// is not counted.
				long memoryFree = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
				
				// A 10 MB floor applies whatever the level.
				if ( (memoryFree < marginLevels * (pixsPerChannel * numChannels)) || (memoryFree < 10 * 1024 * 1024))
				{
					finished = true;
				}
				
				// Automatic sizing uses a larger 20 MB floor.
				if (levels == -100) {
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
			// After an allocation failure, up to four arrays are dropped to leave room for the
			// rest of the app. Fewer are dropped if fewer exist. The oldest handles go, and their
			// ids are 0 to 3.
			for (int i=0; i<memReserveArraySize; i++)
			{
				if (byteArrays.size() >0) {
					byteArrays.remove(0);
					images.arraylist.set(i, null);
				}
			}
		}

		// maxSize is fixed here, and getStats reports the free count against it.
		maxSize = byteArrays.size();

		System.gc();
		
		return byteArrays.size();
		
	}
	
	/**
	 * Retrieves the first free byte array
	 */
	public ByteArray getFreeBuffer() {
		// Stack order: the most recently returned array is handed out first.
		synchronized (byteArrays) {
			if (byteArrays.isEmpty()) return null;
			return byteArrays.pop();
		}
	}

	public String getStats() {
		return byteArrays.size() + "/" + maxSize;
	}
	
	/**
	 * Returns a ByteArray object to the manager.
	 * @param array
	 */
	public void returnBuffer(ByteArray array) {
		synchronized (byteArrays) {
			byteArrays.push(array);
		}
	}

	public int getMax() {
		return maxSize;
	}

	public int getCurrentSize() {
		return byteArrays.size();
	}

	public boolean hasFreeBuffer() {
		synchronized (byteArrays) {
			return !byteArrays.isEmpty();
		}
	}
	
	
}
