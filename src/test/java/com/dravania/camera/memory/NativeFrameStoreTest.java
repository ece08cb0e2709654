/*
 * Robolectric tests for the frame buffer managers. They cover frames that come back byte for byte,
 * freeing and reallocating at a new size, the heap-backed ByteArrayManager, and an out-of-range
 * index.
 */
package com.dravania.camera.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravania.fbc.NativeArrays;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFrameStoreTest {
	static {
		// Loaded in a static block so the native methods link before any test builds a
		// NativeArrays.
		System.loadLibrary("nativearrays");
	}

	@Test
	public void framesComeBackByteForByteAndReallocateAtAnotherSize() {
		NewByteArrayManager bam = new NewByteArrayManager(new NativeArrays());
		bam.allocateArrays(8, 4, false, false, -100);
		// A last argument of -100 shows up here as a getMax of 100.
		assertEquals(100, bam.getMax());

		ByteArray[] shots = new ByteArray[3];
		for (int i = 0; i < shots.length; i++) {
			shots[i] = bam.getFreeBuffer();
			// Each frame is 10 bytes longer than 8*4*3 = 96, but getData returns only the first
			// 96. The first byte differs per shot, so buffers that shared storage would fail the
			// check.
			byte[] frame = new byte[8 * 4 * 3 + 10];
			Arrays.fill(frame, (byte) (i + 1));
			frame[0] = (byte) (100 + i);
			shots[i].putData(frame);
		}
		for (int i = 0; i < shots.length; i++) {
			byte[] expected = new byte[8 * 4 * 3];
			Arrays.fill(expected, (byte) (i + 1));
			expected[0] = (byte) (100 + i);
			assertArrayEquals(expected, shots[i].getData());
		}

		bam.deallocateArrays();
		// A new NativeArrays reports size 0, so the freed size is visible across instances.
		assertEquals(0, new NativeArrays().getSize());
		// No buffer is handed out once the arrays are freed.
		assertNull(bam.getFreeBuffer());

		// At 4x2 with the third argument true, each frame holds 8 bytes, one per pixel, so a
		// 9-byte put is cut to 8.
		bam.allocateArrays(4, 2, true, false, -100);
		ByteArray ba = bam.getFreeBuffer();
		ba.putData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, ba.getData());
	}

	@Test
	public void theHeapManagersArraysHoldTheirFrames() {
		ByteArrayManager bam = new ByteArrayManager();
		// At 2x4 with true, each frame holds 8 bytes, exactly the length of the frame put here.
		bam.allocateArrays(2, 4, true, false, 0);
		ByteArray ba = bam.getFreeBuffer();
		ba.putData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, ba.getData());
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void aBadIndexThrowsInsteadOfCrashing() {
		NativeArrays store = new NativeArrays();
		store.initialize(4, 2, 2, true, -100, false);
		// Index 2 is outside this store, so putData must throw ArrayIndexOutOfBoundsException.
		store.putData(2, new byte[8]);
	}
}
