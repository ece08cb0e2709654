package com.dravania.camera.memory;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps a lock-guarded pool of BufferSets and a rolling preshot thumbnail index.
 */
public class BufferManager 
{
	public static final int NUM_PRESHOT_BUF = 100; 

	public static final int PRESHOT_THUMB_DIV = 8;

	/** Free buffers managed by this class **/
	private List<BufferSet> freeBufferSets;

	/** Thumb hight and width **/
	private int thumbw, thumbh;

	/** Concurrency lock **/
	Lock bufferLock = new ReentrantLock();

	int preshutThumbIndex = 0;

	/**
	 * Constructor
	 * 
	 * @param size sets count
	 * @param w image width
	 * @param h images height
	 */
	public BufferManager(int size, int w, int h) 
	{
		// Create set of byte[]
		freeBufferSets = new ArrayList<BufferSet>();
		for (int i=0; i<size; i++)
		{
			Log.i("insta","Allocation of bufferset " + i);
			// Every set is allocated up front at w*h*4 bytes.
			freeBufferSets.add(new BufferSet(w, h));
		}
		// Determine thumb sizes
		thumbw = w / PRESHOT_THUMB_DIV;
		// Integer division: a 1000x750 image gives 125x93 thumbs.
		thumbh = h / PRESHOT_THUMB_DIV;
	}

	public int getThumbWidth() 
	{
		return thumbw;
	}

	public int getThumbHeight() 
	{
		return thumbh;
	}

	public int getNextPreshotIndex() 
	{
		// Wraps within 0..99; the first call returns 1, and 0 comes back only on the 100th call.
		preshutThumbIndex = (preshutThumbIndex + 1) % NUM_PRESHOT_BUF;
		return preshutThumbIndex;
	}

	public int getCurrentPreshotIndex() 
	{
		return preshutThumbIndex;
	}

	public List<BufferSet> getBuffers() 
	{
		// Returns the live free list, not a copy, so callers using it do so outside bufferLock.
		return freeBufferSets;
	}

	/**
	 * Get next free buffer set, or null if none is free.
	 */
	public BufferSet getFreeBufferSet() 
	{
		BufferSet ret = null;
		// Lock
		bufferLock.lock();
		// Sets leave from the head and return to the tail, so reuse is first-in first-out. The
		// early return still unlocks through finally.
		try {
			// Return null if nothing free
			if (freeBufferSets.size()==0) return null;
			// Else, get object
			ret = freeBufferSets.remove(0);
		}
		finally {
			// Unlock
			bufferLock.unlock();
		}

		return ret;
	}

	/**
	 * Return a free buffer set back to the manager.
	 * 
	 * @param set
	 */
	public void returnBufferSet(BufferSet set) 
	{
		// Lock
		bufferLock.lock();
		try {
			// Add to free list
			freeBufferSets.add(set);
		}
		finally {
			bufferLock.unlock();
		}
	}



}
