/*
 * Holder pairing JPEG bytes with a burst id and timestamp; the fields have no setters, and the
 * passed array reference is kept as is.
 */
package com.dravania.camera.memory;

public class Dynaloc 
{
	private byte[] jpgBytes;
	private long timestamp;
	private long burstId;

	public Dynaloc(byte[] jpgBytes, long burstId, long timestamp) {
		this.jpgBytes = jpgBytes;
		this.timestamp = timestamp;
		this.burstId = burstId;
	}

	public byte[] getBytes() {
		return jpgBytes;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public long getBurstId() {
		return this.burstId;
	}
}
