/*
 * Implements the burst memory interface with native block storage: initialize, putData, getData,
 * getSize and dropMemory go to native code, while dynamic entries stay on the Java heap inside
 * Dynaloc objects.
 */
package com.dravania.fbc;

import com.dravania.camera.memory.BAMInterface;
import com.dravania.camera.memory.Dynaloc;

public class NativeArrays implements BAMInterface {


	
	private byte[]copyBuffer;

	public NativeArrays() {
	}


	
	public native int getSize();

	@Override
	public int initialize(int blocksize, int blocks, int frames, boolean grayscale, int physicalMaxMB,
			boolean useOnlyAvailableBytes ) {

		// One byte per pixel for grayscale and three for colour: blocksize 1024 with 100 colour
		// blocks gives 307200 bytes.
		copyBuffer = new byte[blocksize*blocks*(grayscale?1:3)];

		return initializeNative(blocksize, blocks, frames, grayscale,physicalMaxMB, useOnlyAvailableBytes);
		
	}

	private native int initializeNative(int blocksize, int blocks, int frames, boolean grayscale, int physicalMaxMB,
			boolean useOnlyAvailableBytes );


	@Override
	public native void dropMemory();


	@Override
	public native void putData(int fromIndex,byte[] from);

	@Override
	public native byte[] getData(int fromIndex, byte[] to);
	
	@Override
	public byte[] getCopyBuffer() {
		return copyBuffer;
	}
	
	@Override
	public Dynaloc putDynamic(byte[] from, long burstId, long timestamp) {
		// Copied so that later changes to the caller's array do not alter the stored entry.
		byte[] data = new byte [from.length];
		System.arraycopy(from, 0, data, 0, from.length);
		return new Dynaloc(data, burstId, timestamp );
	}
	
	@Override
	public byte[] getDynamic(Dynaloc dynaloc) {
        return dynaloc.getBytes();
	}


}
