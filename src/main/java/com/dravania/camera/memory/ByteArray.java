/*
 * Handle for one image slot in a BAMInterface store. The id selects the slot, and pixel data is
 * read and written through that store. The handle itself only carries per-shot metadata:
 * timestamp, rotation, camera id, burst id, tag, light setup and a thumbnail array.
 */
package com.dravania.camera.memory;

import com.dravania.camera.RotationManager;

public class ByteArray 
{
	private BAMInterface bami;
	
	private int id;
	
	private long timestamp; // milliseconds
	
	private RotationManager.Rotation rotation;

	private int[] thumbnail;

	private int cameraId;

	private LightModeSetup lightModeSetup;

	private long burstId;

	private String tag;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getBurstId() {
		return burstId;
	}

	public void setBurstId(long burstId) {
		this.burstId = burstId;
	}

	public RotationManager.Rotation getRotation() {
		return rotation;
	}

	public ByteArray(int id, BAMInterface bami, int thumbsize) {
		this.id = id;
		this.bami = bami;
		// The thumbnail is allocated once with the given pixel count and returned by reference, so
		// writes into the returned array change this handle's thumbnail.
		this.thumbnail = new int[thumbsize];
	}

	public void putData(byte[] array) 
	{
		bami.putData(id, array);
	}


	public byte[] getData() 
	{
		// The store's copy buffer is passed as the reusable buffer. The JavaArrays and
		// DirectBuffersArrays shown return null for it and return their stored array instead.
		return bami.getData(id, bami.getCopyBuffer());
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long now) {
		this.timestamp = now;
	}

	public void setOrientation(RotationManager.Rotation o) {
		this.rotation = o;
	}

	public int[] getThumbnailPixels() {
		return thumbnail;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setLightModeSetup(LightModeSetup lightModeSetup) {
		this.lightModeSetup = lightModeSetup;
	}

	public LightModeSetup getLightModeSetup() {
		return lightModeSetup;
	}

	public void release() {
	}
}
