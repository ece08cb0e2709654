/*
 * Robolectric tests that build controls on a plain activity and check how they draw or respond.
 * They cover a glyph button's blink timer, one-finger scrolling in a pinch view, the thumbnail
 * view's drawing of recorded preshots, and a range dialog helper used twice. Only the activity is
 * shared; each test makes its own buffers or database.
 */
package com.dravania.fastburstcamera.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dravania.camera.memory.ByteArray;
import com.dravania.camera.memory.DirectBuffersArrays;
import com.dravania.camera.memory.NewByteArrayManager;
import com.dravania.fastburstcamera.Fixtures;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The camera screen's and the gallery's own controls, in the portrait screen the tests run in. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own activity, already
	 * run through setup().
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aButtonBuiltInCodeBlinksAndStops() {
		GlyphImageButton button = new GlyphImageButton(activity);
		// With no assertion, this checks only that starting and then stopping the timer does not
		// throw.
		button.startFlashTimer();
		button.stopFlashTimer();
	}

	@Test
	public void aOneFingerDragScrollsByTheFingersMove() {
		PinchImageView view = new PinchImageView(activity);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 95, 0));
		// The finger goes down at (100,100) and moves to (90,95), so the scroll grows by the
		// finger's travel: 100-90=10 across and 100-95=5 down.
		assertEquals(10, view.getScrollX());
		assertEquals(5, view.getScrollY());
	}

	@Test
	public void aTurnedPreshotThumbFillsTheViewAsACentredSquare() {
		NewByteArrayManager bam = new NewByteArrayManager(new DirectBuffersArrays());
		bam.allocateArrays(160, 120, false, false, -100);
		bam.setPreshotQueueSize(3);
		// Three preshots fill the queue size set above, each with a solid red thumbnail.
		for (int i = 0; i < 3; i++) {
			ByteArray ba = bam.getNextPreshotBuffer();
			Arrays.fill(ba.getThumbnailPixels(), Color.RED);
			bam.addRecordedPreshot(ba);
		}
		ThumbImageView view = new ThumbImageView(activity, null);
		view.setNewByteArrayManager(bam);
		Bitmap shown = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Red at both side edges of the middle row shows the thumbnail covers the whole 30-pixel
		// width of the view.
		assertEquals(Color.RED, shown.getPixel(0, 15));
		assertEquals(Color.RED, shown.getPixel(29, 15));
	}

	@Test
	public void aReusedRangeHelperShowsBothEndsOfTheNextDialog() throws Exception {
		BurstDatabaseHelper db = new BurstDatabaseHelper(activity);
		long burst = db.addBurst(1000, -1);
		for (int i = 0; i < 2; i++) {
			db.addPicture(burst, 1000 + i, Fixtures.jpeg(new File(activity.getFilesDir(), i + ".jpg"), 8, 8, Color.RED));
		}
		RangeDialogHelper helper = new RangeDialogHelper();
		for (int i = 0; i < 2; i++) {
			helper.createRangeDialog(activity, burst, "", (min, max, label) -> { }, (ok, min, max) -> { });
		}
		// The helper made two dialogs and the latest is the second, so the checks below test the
		// reused helper.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) dialog.findViewById(R.id.leftImg)).getDrawable());
		assertNotNull(((ImageView) dialog.findViewById(R.id.rightImg)).getDrawable());
	}
}
