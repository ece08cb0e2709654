/*
 * Exercises RecorderActivity as the launcher starts it, against Robolectric's shadow camera. Grey
 * NV21 frames are pushed through the preview callback, and the shutter and quick-settings popups
 * are clicked. Results are then read back from the camera parameters, preferences, the buffer
 * manager, the write queue and the burst database. Frames are saved by a writer running apart from
 * the test thread, so tests poll until the application reports saving idle before looking at files
 * or rows. MediaProvider, registered under the media authority, records which files the scanner
 * hands on.
 */
package com.dravania.fastburstcamera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dravania.camera.controls.PreviewControl;
import com.dravania.camera.memory.ByteArray;
import com.dravania.fastburstcamera.Fixtures;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.Start;
import com.dravania.fastburstcamera.db.dao.Burst;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
	private FastBurstCameraApplication app;
	private RecorderActivity activity;
	private Camera camera;

	/** The launcher as the start command runs it, in the given shoot mode, saving at full speed. */
	private void start(String shootMode) {
		app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("referal", 0).edit().putBoolean("appturbo", true).commit();
		// The shoot mode is stored before launch, so the activity starts in it.
		prefs().edit().putString("shootmodePref", shootMode).commit();
		activity = Start.launch();
		// The camera the preview control opened; parameters and frames go through this instance.
		camera = ((PreviewControl) activity.findViewById(R.id.preview)).getCameraInstance();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * One grey NV21 frame through the camera's callback; then the clock moves on 1.1 s, and the
	 * wall clock, which stamps frames, bursts and file names, at least a millisecond.
	 */
	private void feed(int luma) throws InterruptedException {
		Camera.Size s = camera.getParameters().getPreviewSize();
		// NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution, so
		// 160x120 needs 19200 + 9600 = 28800 bytes.
		byte[] frame = new byte[s.width * s.height * 3 / 2];
		Arrays.fill(frame, 0, s.width * s.height, (byte) luma);
		// Chroma at 128 is neutral, so the frame is grey with the given brightness.
		Arrays.fill(frame, s.width * s.height, frame.length, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		// Moves the main looper on 1.1 s, so timed UI steps after the frame run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// The short real sleep keeps wall-clock stamps, and so file names, distinct between
		// frames.
		Thread.sleep(2);
	}

	private void press() {
		activity.findViewById(R.id.shutterButton).performClick();
	}

	/** Clicks a quick-settings button, as the quick button shows them. */
	private void quick(int button) {
		// The quick button reveals the settings buttons, and the second click opens the chosen
		// one.
		activity.findViewById(R.id.popupToggle).performClick();
		activity.findViewById(button).performClick();
	}

	/** A view in the popup of a quick-settings button. */
	private View popup(int button, int item) {
		quick(button);
		// The latest popup window the application saw, which is only the right one straight after
		// the click.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item);
	}

	/** Waits up to 20 s for the writer to drain; whether it did. */
	private boolean drained() throws InterruptedException {
		// 400 tries of 50 ms bound the wait at 20 s; a false result lets the caller assert on it.
		for (int i = 0; i < 400 && !app.isSavingIdle(); i++) {
			Thread.sleep(50);
		}
		return app.isSavingIdle();
	}

	/** Waits for the writer to drain; the newest burst's pictures. */
	private List<Picture> saved() throws InterruptedException {
		drained();
		// Runs anything posted to the main thread before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		BurstDatabaseHelper db = new BurstDatabaseHelper(app);
		// The first burst returned is taken as the newest.
		return db.getPicturesInBurst(db.getBursts().get(0).getId());
	}

	/** The media provider as the scanner reaches it: records each file handed to it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Written by the scanner's calls and read by the polling test, hence a concurrent list.
		 */
		final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only scan requests are recorded; every call gets an empty Bundle back.
			if ("scan_file".equals(method)) {
				scanned.add(arg);
			}
			return new Bundle();
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Back from another screen, such as the settings. */
	private void resume() {
		// Pause then resume makes the activity pick up settings changed in the meantime.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	private String flash() {
		// The raw flash-mode parameter as the camera was last set.
		return camera.getParameters().get("flash-mode");
	}

	@Test
	public void theLauncherOpensTheCameraAndShowsTheScreen() {
		start("cont");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		// Callback buffers show the preview delivers frames into preallocated buffers.
		assertFalse(shadowOf(camera).getAddedCallbackBuffers().isEmpty());
		Camera.Size s = camera.getParameters().getPreviewSize();
		assertTrue(app.getInfoBoxString().contains("Resolution :\t " + s.width + " x " + s.height));
		assertEquals("0", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.thumb).getVisibility());
	}

	@Test
	public void aContBurstSavesEachFrameAsAJpegOfTheSizeWithItsTime() throws Exception {
		start("cont");
		press();
		feed(60);
		feed(120);
		feed(180);
		press();
		List<Picture> pictures = saved();
		assertEquals(3, pictures.size());
		Camera.Size s = camera.getParameters().getPreviewSize();
		SimpleDateFormat exifTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		Set<String> paths = new HashSet<String>();
		for (Picture p : pictures) {
			File file = new File(p.getPath());
			paths.add(p.getPath());
			// Each file lies in the folder the application computes for its timestamp with no
			// label, has the preview size, and carries the frame's time in EXIF.
			assertEquals(app.getActualStoragePath(p.getTimestamp(), ""), file.getParent());
			BufferedImage image = ImageIO.read(file);
			assertEquals(s.width, image.getWidth());
			assertEquals(s.height, image.getHeight());
			assertEquals(exifTime.format(p.getTimestamp()), new ExifInterface(p.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
		}
		// Three distinct paths, so no frame overwrote another.
		assertEquals(3, paths.size());
	}

	@Test
	public void fiveChosenInThePopupStopsTheNextBurstAfterFiveFrames() throws Exception {
		start("cont");
		popup(R.id.cameraModePopupButton, R.id.fiveshotradio).performClick();
		press();
		// Seven frames are fed, but five-shot mode stops after five.
		for (int i = 0; i < 7; i++) {
			feed(100 + i);
		}
		assertEquals(5, saved().size());
	}

	@Test
	public void aShutterPressWithNoFreeBufferEndsTheBurst() throws Exception {
		start("cont");
		List<ByteArray> taken = new ArrayList<ByteArray>();
		// Takes every free buffer until getFreeBuffer returns null.
		for (ByteArray ba; (ba = app.getBam().getFreeBuffer()) != null; ) {
			taken.add(ba);
		}
		press();
		feed(100);
		// One buffer comes back after the failed press; the next frame must not restart the burst.
		app.getBam().returnBuffer(taken.get(0));
		feed(100);
		// Nothing was counted or queued, so the burst ended at the press without a frame.
		assertEquals("0", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
		assertTrue(app.getWriteQueue().isEmpty());
	}

	@Test
	public void aPreshotBurstHoldsTheFramesFromBeforeThePress() throws Exception {
		start("preshot");
		// Three frames arrive before the press and are held in the preshot queue.
		feed(50);
		feed(60);
		feed(70);
		press();
		feed(80);
		feed(90);
		press();
		List<Picture> pictures = saved();
		assertEquals(5, pictures.size());
		Burst burst = new BurstDatabaseHelper(app).getBursts().get(0);
		int before = 0;
		for (Picture p : pictures) {
			// Held frames are stamped earlier than the burst, so 3 of the 5 should be.
			before += p.getTimestamp() < burst.getTimestamp() ? 1 : 0;
		}
		assertEquals(3, before);
	}

	@Test
	public void eachFlashModeChosenInThePopupReachesTheFlash() {
		start("cont");
		popup(R.id.flashPopupButton, R.id.alwayson).performClick();
		// Always-on maps to torch, and off maps to off.
		assertEquals("torch", flash());
		popup(R.id.flashPopupButton, R.id.off).performClick();
		assertEquals("off", flash());
		popup(R.id.flashPopupButton, R.id.whileshooting).performClick();
		// While-shooting turns the torch on for the burst and off once the second press ends it.
		press();
		assertEquals("torch", flash());
		press();
		assertEquals("off", flash());
		popup(R.id.flashPopupButton, R.id.blinkeachshot).performClick();
		press();
		// Blink-each-shot leaves the torch off between shots and is stored as blink.
		assertEquals("off", flash());
		assertEquals("blink", prefs().getString("flashmodePref", ""));
	}

	@Test
	public void thePreshotBarStoresAnIntAndSetsTheQueueSize() {
		start("preshot");
		((SeekBar) popup(R.id.cameraModePopupButton, R.id.preshotbufferbar)).setProgress(7);
		assertEquals(7, prefs().getInt("preshotbuffersize", 0));
		assertEquals(7, app.getBam().getPreshotQueueSize());
	}

	@Test
	public void exposureAndZoomBarsSetTheCameraAndTheZoomLabel() {
		start("cont");
		Camera.Parameters params = camera.getParameters();
		// Exposure runs from -4 to 4 in 0.5 steps, and zoom ratios are in hundredths, so zoom
		// index 1 reads 1.5x.
		params.set("min-exposure-compensation", -4);
		params.set("max-exposure-compensation", 4);
		params.set("exposure-compensation-step", "0.5");
		params.set("zoom-supported", "true");
		params.set("max-zoom", 2);
		params.set("zoom-ratios", "100,150,200");
		camera.setParameters(params);
		((SeekBar) popup(R.id.exposurePopupButton, R.id.exposure)).setProgress(12);
		assertEquals(2, camera.getParameters().getExposureCompensation());
		// The exposure popup also holds the zoom bar and its label.
		View bars = shadowOf(app).getLatestPopupWindow().getContentView();
		((SeekBar) bars.findViewById(R.id.seek)).setProgress(50);
		assertEquals(1, camera.getParameters().getZoom());
		assertEquals("1.5x", ((TextView) bars.findViewById(R.id.zoomText)).getText().toString());
	}

	@Test
	public void nightModeSavesGreenOnlyFrames() throws Exception {
		start("1");
		quick(R.id.nightModePopupButton);
		press();
		feed(128);
		BufferedImage image = ImageIO.read(new File(saved().get(0).getPath()));
		int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
		// Grey input at luma 128 must come out with red and blue near zero and green above 100.
		assertTrue((rgb >> 16 & 0xff) < 16 && (rgb & 0xff) < 16 && (rgb >> 8 & 0xff) > 100);
	}

	@Test
	public void theScannerSettingTakesEffectWhenTheScreenResumes() throws Exception {
		// Registered before launch, so the scanner reaches it under the media authority.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		start("1");
		prefs().edit().putBoolean("mediascanner", false).commit();
		resume();
		press();
		feed(100);
		// Canonical paths, since the scanner's argument is compared with them.
		String off = new File(saved().get(0).getPath()).getCanonicalPath();
		prefs().edit().putBoolean("mediascanner", true).commit();
		resume();
		press();
		feed(110);
		String on = new File(saved().get(0).getPath()).getCanonicalPath();
		// The scan arrives separately, so the test waits up to 10 s (200 tries of 50 ms) for the
		// second file.
		for (int i = 0; i < 200 && !media.scanned.contains(on); i++) {
			Thread.sleep(50);
		}
		// Only the file saved with the setting on was scanned.
		assertEquals(Arrays.asList(on), media.scanned);
		// The two presses produced different files.
		assertFalse(off.equals(on));
	}

	@Test
	public void theCameraSwitchOpensCameraOne() {
		start("cont");
		quick(R.id.switchCamPopupButton);
		// The switch opens camera 1 and gives it callback buffers as well.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera front = ((PreviewControl) activity.findViewById(R.id.preview)).getCameraInstance();
		assertFalse(shadowOf(front).getAddedCallbackBuffers().isEmpty());
	}

	@Test
	public void theWriterIsIdleAfterAHiresSaveAndANewResolutionWaitsForTheFrameBeingSaved() throws Exception {
		app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
		// Two preview sizes; the test later moves from the first to the second.
		camera = Fixtures.initCamera(app, "160x120,96x64");
		// A 3-byte dynamic buffer through the queue shows the writer drains on its own.
		app.getWriteQueue().put(app.getBam().putDynamic(new byte[] { 1, 2, 3 }, 0, 1000));
		assertTrue(drained());

		// the lite build's writer takes a second over this frame
		new Thread(() -> {
			try {
				Fixtures.saveFrame(app, 2000, "");
			} catch (InterruptedException e) {
			}
		}).start();
		// After 300 ms the second-long save is still running when the resolution changes.
		Thread.sleep(300);
		prefs().edit().putString("resolutionPref", "96x64").commit();
		app.initialize(camera);
		assertTrue(drained());
		// After the save and the reinitialisation, the buffer manager's current size is back at
		// its maximum.
		assertEquals(app.getBam().getMax(), app.getBam().getCurrentSize());
	}
}
