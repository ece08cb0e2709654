/*
 * Runs the burst camera screen. When PreviewControl reports an opened camera, OnCameraInitialized
 * sets the preview size and fps, hands the application's buffer sets to the preview and takes the
 * byte array manager. Each preview frame is then handled by the record state, an AtomicReference
 * shared with the application: NORMAL copies frames at the chosen shot delay until the frame count
 * or the free buffers run out, PRESHOT keeps filling preshot buffers with small thumbnails, and
 * MOTION copies a frame when the average luma jumps. The shutter starts or ends a burst, endBurst
 * falls back to PRESHOT or NONE by shoot mode, and filled buffers go to the application's write
 * queue.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravania.camera.Flash;
import com.dravania.camera.LightMode;
import com.dravania.camera.RotationManager;
import com.dravania.camera.Util;
import com.dravania.camera.controls.CameraInitListener;
import com.dravania.camera.controls.PreviewControl;
import com.dravania.camera.controls.PreviewTopControl;
import com.dravania.camera.memory.BufferSet;
import com.dravania.camera.memory.ByteArray;
import com.dravania.camera.memory.LightModeSetup;
import com.dravania.camera.memory.NewByteArrayManager;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.DialogHelper;
import com.dravania.fastburstcamera.activities.helper.SocialHelper;
import com.dravania.fastburstcamera.activities.helper.TrialHelper;
import com.dravania.fastburstcamera.activities.helper.VoteHelper;
import com.dravania.fastburstcamera.activities.helper.WhatsNewHelper;
import com.dravania.fastburstcamera.controls.ActionItem;
import com.dravania.fastburstcamera.controls.DelaySettingBarActionItem;
import com.dravania.fastburstcamera.controls.ExposurebarActionItem;
import com.dravania.fastburstcamera.controls.FlashOptionsActionBar;
import com.dravania.fastburstcamera.controls.MotionSensitivyBarActionItem;
import com.dravania.fastburstcamera.controls.PreshotSettingBarActionItem;
import com.dravania.fastburstcamera.controls.QuickAction;
import com.dravania.fastburstcamera.controls.SeekbarActionItem;
import com.dravania.fastburstcamera.controls.SettingsActionBar;
import com.dravania.fastburstcamera.controls.SettingsPopupHelper;
import com.dravania.fastburstcamera.controls.ThumbImageView;
import com.dravania.fastburstcamera.controls.ThumbListImageView;
import com.dravania.fastburstcamera.core.FlashController;
import com.dravania.fastburstcamera.core.RecordMode;
import com.dravania.fastburstcamera.core.SoundManager;
import com.dravania.fastburstcamera.core.ThumbnailManager;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The camera screen: opens the camera through PreviewControl, records bursts from the preview
 * frames into the byte array manager and hands them to the application's writer thread.
 */
public class RecorderActivity extends Activity implements CameraInitListener, Camera.PreviewCallback {
	/**
	 * updateFlashMode upper-cases the flash preference and passes it to valueOf, so stored values
	 * must match these names ignoring case; any other value makes valueOf throw
	 * IllegalArgumentException.
	 */
	public enum FlashState { OFF, ON, WHILESHOOTING, BLINK }

	private FastBurstCameraApplication app;
	private SharedPreferences prefs;
	private PreviewControl previewControl;
	private PreviewTopControl previewTopControl;
	private ThumbImageView thumbView;
	private ThumbListImageView thumbListView;
	private TextView counterText;
	private ImageButton galleryButton;
	private RotationManager rotationManager;
	private final FlashController flashController = new FlashController();
	private final SoundManager soundManager = new SoundManager();
	/**
	 * Starts at NONE and is registered with the application, so code outside this activity can
	 * read the same state object that onPreviewFrame, onShutter and endBurst read and set.
	 */
	private final AtomicReference<RecordMode> recordState = new AtomicReference<RecordMode>(RecordMode.NONE);
	/**
	 * Null until the first OnCameraInitialized; updateShootMode, the preshot popup and the preview
	 * callback all dereference it, so they rely on a camera having opened first.
	 */
	private NewByteArrayManager bam;
	private Camera.Size size;
	/**
	 * Milliseconds between shots, indexed by the "shotdelay" preference and compared with
	 * SystemClock uptime in onPreviewFrame.
	 */
	private int[] delays;
	/**
	 * One of "cont", "1", "5", "motion" or "preshot"; updateShootMode stores a preference value of
	 * "3" as "1".
	 */
	private String shootMode = "cont";
	/**
	 * Held only in memory, not in preferences; each captured frame records it as NIGHT or NORMAL
	 * in its LightModeSetup.
	 */
	private boolean nightMode;
	private boolean startDialogsDone;
	/**
	 * Database id of the current burst, created by onShutter and stamped on every frame that fill
	 * prepares.
	 */
	private long burstId;
	/** Frames still to take in this burst; negative for "until stopped". */
	private int framesLeft;
	/**
	 * Frames taken in this burst, preshots included, as shown in the counter text.
	 */
	private int counter;
	/**
	 * Uptime of the last shot; onShutter resets it to 0 so the first frame of a burst always
	 * passes the delay check.
	 */
	private long lastShot;
	/**
	 * -1 means no earlier frame has been measured yet in motion mode, so the first frame only sets
	 * a baseline.
	 */
	private int lastLuma;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder);
		app = (FastBurstCameraApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		previewControl = (PreviewControl) findViewById(R.id.preview);
		previewTopControl = (PreviewTopControl) findViewById(R.id.previewTop);
		thumbView = (ThumbImageView) findViewById(R.id.thumb);
		thumbListView = (ThumbListImageView) findViewById(R.id.thumbList);
		counterText = (TextView) findViewById(R.id.counter);
		galleryButton = (ImageButton) findViewById(R.id.galleryButton);
		delays = getResources().getIntArray(R.array.shotDelayValues);

		// Registers this activity, the preview and the record state with the application, so its
		// writer and other screens can reach them; onDestroy clears the activity registrations.
		app.setRecorderActivity(this);
		app.registerActivity(this);
		app.setPreviewControl(previewControl);
		app.registerRecorderStateHandler(recordState);

		rotationManager = new RotationManager(this);
		soundManager.initSounds(this);
		soundManager.addSound(0, R.raw.shutter);
		// The preview control is the only flash the controller drives.
		flashController.init(Collections.<Flash>singletonList(previewControl));

		SettingsPopupHelper.hideAll(this);
		findViewById(R.id.popupToggle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingsPopupHelper.popupSettingsBox(RecorderActivity.this, v);
			}
		});
		findViewById(R.id.shutterButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShutter();
			}
		});
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RecorderActivity.this, Preferences.class));
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pickmode is true when this screen was started for a result, so the gallery can
				// hand a chosen photo back through onPhotoPicked.
				startActivity(new Intent(RecorderActivity.this, GalleryListActivity.class)
						.putExtra("pickmode", getCallingActivity() != null));
			}
		});
		showNewestPicture();

		// The rest of the camera setup happens in OnCameraInitialized, called back once the
		// preview control has opened a camera.
		previewControl.setCameraInitializeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the settings screen may have changed it since the application's first initialize
		if (prefs.getBoolean("mediascanner", true)) {
			app.ensureMediaScannerStarted();
		} else {
			app.ensureMediaScannerStopped();
		}
		// The flag lives in the instance, so the start dialogs appear once per activity instance
		// and not on every resume.
		if (!startDialogsDone) {
			startDialogsDone = true;
			showStartDialogs();
		}
	}

	@Override
	protected void onPause() {
		// The surface goes with the pause, so no frame would end a running burst.
		if (recordState.get() == RecordMode.NORMAL || recordState.get() == RecordMode.MOTION) {
			endBurst();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The rotation manager registers itself for the accelerometer and holds this activity.
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(rotationManager);
		app.setRecorderActivity(null);
		app.registerActivity(null);
		super.onDestroy();
	}

	/**
	 * At most one of the chained dialogs is shown, the first whose helper shows it.
	 */
	private void showStartDialogs() {
		TrialHelper.createFullTrialDialog(this);
		if (app.isSamsung3MonthTrial()) {
			TrialHelper.show3MTDialogs(this);
		}
		BurstDatabaseHelper db = new BurstDatabaseHelper(this);
		// A days-left dialog ends the chain here.
		if (TrialHelper.showDaysLeft(this)) {
			return;
		}
		// the trial has ended; read from the database, as the application's flag is only refreshed
		// once the camera opens
		if (!db.getProperty("trialstart", "-1").equals("-1") && !TrialHelper.isTrialEnabled(db)
				&& TrialHelper.showTrialEndIfNeeded(this)) {
			return;
		}
		if (TrialHelper.isTrialPossible(db) && !DialogHelper.isDialogSupressed(db, "trial")) {
			TrialHelper.enableTrialDialog(this);
			return;
		}
		// The || stops at the first helper that shows its dialog, so the later ones are not called
		// at all.
		if (TrialHelper.showNagDialog(this) || new WhatsNewHelper().showWhatsNew(this, false, this)
				|| VoteHelper.showVoteDialog(this, db)) {
			return;
		}
		SocialHelper.showSocialDialog(db, this);
	}

	@Override
	public void OnCameraInitialized(Camera camera) {
		if (camera == null) {
			Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
			return;
		}
		// deallocateArrays in a second initialize would leave the preshot handles behind
		if (bam != null) {
			bam.cancelPreshotBuffers();
		}
		app.initialize(camera);
		// Kept because the preshot thumbnail decode and the motion luma average both need the
		// frame's width and height.
		size = app.getSelectedSize(camera);
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(size.width, size.height);
		int[] fps = FastBurstCameraApplication.getCameraSetup().getFixedFpsRange();
		if (fps != null) {
			params.setPreviewFpsRange(fps[0], fps[1]);
		}
		FastBurstCameraApplication.getCameraSetup().addCustomCameraParams(params);
		camera.setParameters(params);
		// Frames arrive through callback buffers, which is why onPreviewFrame hands each buffer
		// back to the camera when done.
		previewControl.setPreviewCallback(this, false);
		for (BufferSet bs : app.getBm().getBuffers()) {
			previewControl.addBufferSet(bs);
		}
		bam = app.getBam();
		thumbView.setNewByteArrayManager(bam);
		thumbListView.setNewByteArrayManager(bam);
		thumbView.setVisibility(View.VISIBLE);
		thumbListView.setVisibility(View.VISIBLE);
		// Must come after bam is set, as updateShootMode cancels preshot buffers on it.
		updateShootMode();
		updateFlashMode();
		previewControl.startCameraPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		RecordMode state = recordState.get();
		if (state == RecordMode.NORMAL) {
			// With a delay of 500 at the stored index, a frame 300 ms after the last shot is
			// skipped, and one 520 ms after it is taken.
			if (SystemClock.uptimeMillis() - lastShot >= delays[prefs.getInt("shotdelay", 0)]) {
				ByteArray ba = bam.getFreeBuffer();
				// No free buffer means memory is full, so the burst stops rather than dropping
				// frames silently.
				if (ba == null) {
					endBurst();
				} else {
					shoot(ba, data);
					// framesLeft of 5 ends the burst after the fifth shot; with -1 the decrement
					// goes to -2, -3 and so on and never reaches 0, so only the shutter, pause or
					// running out of buffers ends it.
					if (--framesLeft == 0) {
						endBurst();
					}
				}
			}
		} else if (state == RecordMode.PRESHOT) {
			// null while every buffer waits in the write queue
			ByteArray ba = bam.getNextPreshotBuffer();
			if (ba != null) {
				fill(ba, data);
				// 1/8 thumbs as the byte array manager sizes them; R_270 on camera 0 is no turn,
				// the thumb views turn them themselves
				Util.decodeYUVSmaller(ba.getThumbnailPixels(), data, size.width, size.height, RotationManager.Rotation.R_270, 8, 0);
				bam.addRecordedPreshot(ba);
				thumbView.invalidate();
				thumbListView.invalidate();
			}
		} else if (state == RecordMode.MOTION) {
			int pixels = size.width * size.height;
			int luma = 0;
			// Samples every 16th byte of the luma plane; for 640x480 that is 19200 samples out of
			// 307200 pixels.
			for (int i = 0; i < pixels; i += 16) {
				luma += data[i] & 0xff;
			}
			// Integer average of the samples, in 0..255.
			luma /= pixels / 16;
			// sensitivity 10 takes a change of 1, sensitivity 0 one of 21
			if (lastLuma >= 0 && Math.abs(luma - lastLuma) > 20 - 2 * prefs.getInt("motionsensitivity", 5)) {
				ByteArray ba = bam.getFreeBuffer();
				if (ba != null) {
					shoot(ba, data);
				}
			}
			// Updated on every motion frame, shot or not, so each frame is compared with the one
			// just before it.
			lastLuma = luma;
		}
		// Returns the buffer to the camera in every state; without it the camera would run out of
		// callback buffers and stop delivering frames.
		camera.addCallbackBuffer(data);
	}

	/**
	 * Copies the frame into the buffer and stamps it with time, device rotation, camera, light
	 * mode, the label preference and the current burst id.
	 */
	private void fill(ByteArray ba, byte[] data) {
		int cameraId = previewControl.getCameraId();
		ba.putData(data);
		ba.setTimestamp(System.currentTimeMillis());
		ba.setOrientation(rotationManager.getRotation(cameraId));
		ba.setCameraId(cameraId);
		ba.setLightModeSetup(new LightModeSetup(nightMode ? LightMode.NIGHT : LightMode.NORMAL, 0));
		ba.setTag(prefs.getString(Preferences.LABEL_PREF_KEY, ""));
		ba.setBurstId(burstId);
	}

	private void shoot(ByteArray ba, byte[] data) {
		// The flash controller brackets each shot with onStartSnap and onEndSnap.
		flashController.onStartSnap();
		fill(ba, data);
		// The application's writer thread takes buffers from this queue and saves them.
		app.getWriteQueue().offer(ba);
		lastShot = SystemClock.uptimeMillis();
		previewTopControl.activateFlash();
		// Pre-increment, so the first shot of a burst shows 1.
		counterText.setText("" + ++counter);
		if (prefs.getBoolean("soundPref", true)) {
			soundManager.playSound(0);
		}
		flashController.onEndSnap();
	}

	private void onShutter() {
		RecordMode state = recordState.get();
		// A second shutter press during a running burst ends it instead of starting another.
		if (state == RecordMode.NORMAL || state == RecordMode.MOTION) {
			endBurst();
			return;
		}
		burstId = new BurstDatabaseHelper(this).addBurst(System.currentTimeMillis(), -1);
		counter = 0;
		lastShot = 0;
		lastLuma = -1;
		// Only the single-shot and five-shot modes have a limit; every other mode records until
		// stopped.
		framesLeft = shootMode.equals("1") ? 1 : shootMode.equals("5") ? 5 : -1;
		if (state == RecordMode.PRESHOT) {
			// The preshots get the burst id before the writer can see them.
			BlockingQueue<Object> preshots = new ArrayBlockingQueue<Object>(100);
			// The counter starts from the number of preshots moved, so the burst numbering
			// continues after them.
			counter = bam.movePreRecordsToWriteQueue(preshots);
			for (Object o : preshots) {
				((ByteArray) o).setBurstId(burstId);
				app.getWriteQueue().offer(o);
			}
		}
		counterText.setText("" + counter);
		// Preshot mode also records NORMAL frames after the shutter; endBurst then returns it to
		// PRESHOT.
		recordState.set(shootMode.equals("motion") ? RecordMode.MOTION : RecordMode.NORMAL);
		flashController.onStartShooting();
	}

	private void endBurst() {
		// Preshot mode goes straight back to collecting preshots; all other modes stop capturing.
		recordState.set(shootMode.equals("preshot") ? RecordMode.PRESHOT : RecordMode.NONE);
		flashController.onEndShooting();
	}

	public void updateFlashMode() {
		flashController.setMode(FlashState.valueOf(prefs.getString(Preferences.FLASHMODE_PREF_KEY, "off").toUpperCase(Locale.US)));
	}

	public void updateShootMode() {
		String mode = prefs.getString(Preferences.SHOOTMODE_PREF_KEY, "cont");
		// Mode "3" is treated exactly like the single-shot mode "1".
		shootMode = mode.equals("3") ? "1" : mode;
		// Drops any collected preshots, so switching modes never carries old preshots into a new
		// burst.
		bam.cancelPreshotBuffers();
		// also turns off a while-shooting flash if the mode changes during a burst
		endBurst();
	}

	/**
	 * Only "fast" is reachable: no camera setup offers hi-res mode, and the application forces
	 * "fast" at start.
	 */
	public void updateBurstMode(boolean b) {
		Log.i("insta", "burst mode " + prefs.getString(Preferences.BURSTMODE_PREF_KEY, "fast"));
	}

	/**
	 * Runs r at once on the calling thread when saving is already idle; otherwise a background
	 * thread polls every 100 ms behind a progress dialog, then dismisses it and runs r on the UI
	 * thread.
	 */
	public static void runWhenDoneSaving(final Activity activity, final Runnable r) {
		final FastBurstCameraApplication app = (FastBurstCameraApplication) activity.getApplication();
		if (app.isSavingIdle()) {
			r.run();
			return;
		}
		final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait), true);
		new Thread(new Runnable() {
			public void run() {
				while (!app.isSavingIdle()) {
					SystemClock.sleep(100);
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						r.run();
					}
				});
			}
		}).start();
	}

	/**
	 * Called on the writer thread once the write queue is empty.
	 */
	public void setLastPhotoFlag() {
		// Moves to the UI thread, because the gallery button can only be updated there.
		runOnUiThread(new Runnable() {
			public void run() {
				showNewestPicture();
			}
		});
	}

	private void showNewestPicture() {
		Picture p = new BurstDatabaseHelper(this).findNewestPicture();
		// A 128-pixel thumbnail of the newest picture; with no picture or no thumbnail the button
		// keeps its current image.
		byte[] thumb = p == null ? null : ThumbnailManager.createThumbnailAsByteArray(p.getPath(), true, 128);
		if (thumb != null) {
			galleryButton.setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
		}
	}

	public void onPhotoPicked(String uri) {
		// Only acts when this screen was started for a result, returning the photo's uri to the
		// caller and closing.
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, new Intent().setData(Uri.parse(uri)));
			finish();
		}
	}

	public View.OnClickListener getFlashOnClickListener(final View parent) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				show(new QuickAction(parent), new FlashOptionsActionBar(RecorderActivity.this));
			}
		};
	}

	public View.OnClickListener getCameraModeOnclickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				QuickAction qa = new QuickAction(v);
				qa.addActionItem(new SettingsActionBar(RecorderActivity.this));
				// Each shoot mode gets its own extra bar: shot delay for "cont", buffer size for
				// "preshot" and sensitivity for "motion"; the single-shot and five-shot modes get
				// none.
				if (shootMode.equals("cont")) {
					final DelaySettingBarActionItem delay = new DelaySettingBarActionItem();
					delay.setTitle(getString(R.string.shot_delay));
					delay.setStringDescriptors(getResources().getStringArray(R.array.shotDelayEntries));
					delay.setOnBufferBarChangeListener(onProgress(new ProgressListener() {
						public void onProgress(int p) {
							prefs.edit().putInt("shotdelay", p).commit();
							delay.updateBufferValueUI(p);
						}
					}));
					qa.addActionItem(delay);
					delay.setDelayValue(prefs.getInt("shotdelay", 0));
					delay.updateBufferValueUI(prefs.getInt("shotdelay", 0));
				} else if (shootMode.equals("preshot")) {
					final PreshotSettingBarActionItem preshot = new PreshotSettingBarActionItem();
					preshot.setTitle(getString(R.string.preshot_buffer));
					preshot.setOnBufferBarChangeListener(onProgress(new ProgressListener() {
						public void onProgress(int p) {
							prefs.edit().putInt("preshotbuffersize", p).commit();
							// Applied to the byte array manager at once as well as stored, so the
							// preshot buffer size changes without waiting for the next camera
							// initialize.
							bam.setPreshotQueueSize(p);
							preshot.updateBufferValueUI(p);
						}
					}));
					qa.addActionItem(preshot);
					preshot.setBufferMax(bam.getMax());
					preshot.setBufferValue(bam.getPreshotQueueSize());
					preshot.updateBufferValueUI(bam.getPreshotQueueSize());
				} else if (shootMode.equals("motion")) {
					MotionSensitivyBarActionItem motion = new MotionSensitivyBarActionItem();
					motion.setTitle(getString(R.string.motion_sensitivity));
					motion.setOnBufferBarChangeListener(onProgress(new ProgressListener() {
						public void onProgress(int p) {
							prefs.edit().putInt("motionsensitivity", p).commit();
						}
					}));
					qa.addActionItem(motion);
					motion.setValue(prefs.getInt("motionsensitivity", 5));
				}
				show(qa);
			}
		};
	}

	public View.OnClickListener getExposureOnclickListener(ImageButton b) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				ExposurebarActionItem exposure = new ExposurebarActionItem();
				exposure.setTitle(getString(R.string.exposure));
				exposure.setExposureSettings("" + (int) previewControl.getMinExposure(), "0",
						"" + (int) previewControl.getMaxExposure(), previewControl.getExposureSteps());
				exposure.setValue(previewControl.getStepFromExposure());
				exposure.setOnSeekBarChangeListener(onProgress(new ProgressListener() {
					public void onProgress(int p) {
						previewControl.setExposureFromStep(p);
					}
				}));
				// The bar runs 0..100, the camera has getZoomSteps() steps.
				final int steps = previewControl.getZoomSteps();
				final SeekbarActionItem zoom = new SeekbarActionItem();
				zoom.setTitle(getString(R.string.zoom));
				// Converts camera zoom steps to the bar's percent: with 30 steps and zoom 15 the
				// bar starts at 50; Math.max keeps a camera without zoom steps from dividing by
				// zero.
				zoom.setInitialZoomValue(Math.round(previewControl.getZoomValue() * 100f / Math.max(steps, 1)));
				zoom.setZoomText(previewControl.getZoomValueAsString());
				zoom.setOnSeekBarChangeListener(onProgress(new ProgressListener() {
					public void onProgress(int p) {
						// Back from percent to steps: bar 50 with 30 steps gives round(15.0) = 15.
						previewControl.setZoom(Math.round(p * steps / 100f));
						zoom.setZoomText(previewControl.getZoomValueAsString());
					}
				}));
				show(new QuickAction(v), exposure, zoom);
			}
		};
	}

	public View.OnClickListener getNightModeOnClickListener(final ImageButton b) {
		showState(b, nightMode);
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the in-memory flag and shows the new state in one step.
				showState(b, nightMode = !nightMode);
			}
		};
	}

	public View.OnClickListener getSoundOnClickListener(final ImageButton b) {
		showState(b, prefs.getBoolean("soundPref", true));
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Stored in preferences, where shoot reads it before playing the shutter sound.
				boolean on = !prefs.getBoolean("soundPref", true);
				prefs.edit().putBoolean("soundPref", on).commit();
				showState(b, on);
			}
		};
	}

	public View.OnClickListener getSwitchCamOnClickListener(ImageButton b) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Only switches when the camera setup allows a second camera and the device
				// reports more than one.
				if (FastBurstCameraApplication.getCameraSetup().support2ndCam() && Camera.getNumberOfCameras() > 1) {
					// the camera init listener initializes again for the new camera
					previewControl.setCameraId(app.switchCamera());
				}
			}
		};
	}

	private static void showState(ImageButton b, boolean on) {
		// Off is shown as a dimmed button rather than a different image.
		b.setAlpha(on ? 1f : 0.4f);
	}

	private static void show(QuickAction qa, ActionItem... items) {
		for (ActionItem item : items) {
			qa.addActionItem(item);
		}
		qa.setAnimStyle(4);
		qa.show();
	}

	private interface ProgressListener {
		void onProgress(int progress);
	}

	private static SeekBar.OnSeekBarChangeListener onProgress(final ProgressListener l) {
		return new SeekBar.OnSeekBarChangeListener() {
			// fromUser is ignored, so every change the SeekBar reports is forwarded, whether it
			// came from the user or not.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				l.onProgress(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
	}
}
