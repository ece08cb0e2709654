package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Pools ByteArray handles over a BAMInterface backend and keeps a bounded FIFO queue of preshot
 * buffers.
 */
public class NewByteArrayManager
{

	private static final int MAX_BUFS = 100;

	private int thumbw;
	private int thumbh;

	private Stack<ByteArray> byteArrays;

	private BAMInterface bami;

	private int maxSize = 0;
	
	private Queue<ByteArray> preshotQueue;
	
	private int preshotQueueSize;

	static final int THUMB_DIV = 8;

	public NewByteArrayManager(BAMInterface bami) {
		this.bami = bami;
		// Capacity 100 matches MAX_BUFS. offer on a full queue returns false instead of blocking.
		this.preshotQueue = new ArrayBlockingQueue<ByteArray>(MAX_BUFS);
	}
	
	public List<int[]> getPreshotThumbs() 
	{
		List<int[]> thumbs = new ArrayList<int[]>();
		
		synchronized (preshotQueue) {
			// Iterates from oldest to newest.
			for (ByteArray ba : preshotQueue)
			{
				thumbs.add(ba.getThumbnailPixels());
			}
		}

		// Drop the last and the first thumbnail.
		if (thumbs.size() >= 1)
		{
			thumbs.remove(thumbs.size()-1);
		}
		if (thumbs.size() >= 1)
		{
			thumbs.remove(0);
		}
		
		return thumbs;
	}


	public PreshotStats getPreshotStats()
	{
		PreshotStats stats = new PreshotStats();
		
		synchronized (preshotQueue) 
		{
			// A time span needs at least two shots; otherwise both fields stay 0.
			if (preshotQueue.size() > 1)
			{
				long min = Long.MAX_VALUE;
				long max = Long.MIN_VALUE;
				stats.shots = preshotQueue.size();
				for (ByteArray ba : preshotQueue)
				{
					if (max < ba.getTimestamp()) max = ba.getTimestamp(); 
					if (min > ba.getTimestamp()) min = ba.getTimestamp();
				}
				// Span runs from the earliest to the latest timestamp, taken by min/max rather
				// than by queue position.
				stats.milliseconds = max - min;
			}
		}
		
		return stats;
	}

	public void releaseArrays() {
		Log.i("insta", "releasing " + byteArrays.size() + " byte arrays");
		synchronized (byteArrays) {
			for (ByteArray ba : this.byteArrays) {
				ba.release();
			}
			this.byteArrays.clear();
		}
	}

	public void allocateArrays(int w, int h, boolean isGreyScale, boolean autoAllocate, int levels) 
	{
		// Number of images that fit in a budget of 100,000,000 pixels, capped at MAX_BUFS
		long imagesInBudget = 100000000L/(w*h);
		
		// Example: 1920x1080 is 2,073,600 pixels, giving 48 images. At 1,000,000 pixels or fewer,
		// the cap of 100 applies. A zero w or h throws ArithmeticException.
		long imgCount = imagesInBudget > MAX_BUFS ? MAX_BUFS : imagesInBudget;
			
		bami.initialize(w, h, (int) imgCount, isGreyScale, levels, autoAllocate);

		// The backend may create fewer slots than requested, so the handle count follows the
		// backend.
		maxSize = bami.getSize();

		this.byteArrays = new Stack<ByteArray>();

		thumbw = w / THUMB_DIV;
		thumbh = h / THUMB_DIV;

		int thumbPixels = thumbw * thumbh;
		
		//Create byte array handles
		for (int i = 0; i < maxSize; i++) {
			// Handle ids run 0..maxSize-1 and match backend slots. Because they are pushed in
			// order, id maxSize-1 is handed out first.
			this.byteArrays.push(new ByteArray(i, bami, thumbPixels));
		}
	}

	public void deallocateArrays() {
		// Backend memory is dropped before the handles are discarded.
		bami.dropMemory();
		releaseArrays();
	}

	/**
	 * Retrieves the first free byte array
	 */
	public ByteArray getFreeBuffer() {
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
	 * @param buf
	 */
	public void returnBuffer(ByteArray buf) {
		synchronized (byteArrays) {
			byteArrays.push(buf);
		}
	}

	private ByteArray getOldestPreshot()
	{
		synchronized (preshotQueue) 
		{
			return preshotQueue.poll();
		}
	}
	
	public void addRecordedPreshot(ByteArray byteArray)
	{
		synchronized (preshotQueue) 
		{
			preshotQueue.offer(byteArray);
		}
	}

	public void cancelPreshotBuffers()
	{
		synchronized (preshotQueue) 
		{
			// Return all contained buffers to the free pool
			for (ByteArray ba : preshotQueue)
			{
				// Here preshotQueue is held while returnBuffer locks byteArrays, so the lock order
				// is preshotQueue, then byteArrays.
				returnBuffer(ba);
			}
			// Clear the queue
			preshotQueue.clear();
		}

	}

	public void setPreshotQueueSize(int preshotQueueSize) 
	{
		this.preshotQueueSize = preshotQueueSize;
		
		// Clamp to the number of allocated buffers
		if (preshotQueueSize > getMax()) this.preshotQueueSize = getMax();
		
		// Delete surplus buffers
		synchronized (preshotQueue) {
			// Shrinks by returning the oldest shots to the free pool. getOldestPreshot re-locks
			// preshotQueue, which Java monitors allow.
			while (preshotQueue.size() > this.preshotQueueSize)
			{
				returnBuffer(getOldestPreshot());
			}
		}
		
	}
	
	public int getPreshotQueueSize() {
		return preshotQueueSize;
	}

	public ByteArray getNextPreshotBuffer() 
	{
		// Take out the oldest if queue is full, else get a new from the free list.
		synchronized (preshotQueue)
		{
			// A full queue recycles its oldest shot, which bounds preshot memory. With a size of
			// 0, this branch is always taken and polls an empty queue.
			if (preshotQueue.size() >= preshotQueueSize)
			{
				return getOldestPreshot();
			}
		}
		
		ByteArray frb = getFreeBuffer();
		// null comes back only when both the free pool and the preshot queue are empty.
		if (frb == null)
		{
			// No free buffer left. Reuse the oldest recorded shot.
			return getOldestPreshot();
		}
		
		return frb;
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

	public int movePreRecordsToWriteQueue(BlockingQueue<Object> writeQueue) 
	{
		synchronized (preshotQueue) 
		{
			// Poll buffers one by one from the preshot queue and 
			// insert them into the write queue
			
			int c = 0;
			
			ByteArray ba;
			// Drains oldest first; c counts the buffers removed from the preshot queue.
			while (null != (ba = this.preshotQueue.poll()))
			{
				c++;
				
				writeQueue.offer(ba);
			}
			
			return c;
		}
	}


	public int getThumbWidth() {
		return thumbw;
	}

	public int getThumbHeight() {
		return thumbh;
	}


	public Dynaloc putDynamic(byte[] jpgBytes, long burstId, long timestamp) {
		return bami.putDynamic(jpgBytes, burstId, timestamp);
	}


	public byte[] getDynamic(Dynaloc dynaloc) {
		return bami.getDynamic(dynaloc);
	}


	/**
	 * A non-static inner class, so each instance is tied to a manager. Both fields stay 0 unless
	 * filled.
	 */
	public class PreshotStats
	{
		public long shots = 0;
		public long milliseconds = 0;
	}
	
}
