/*
 * Runs a full-screen camera preview and looks for faces in its frames with Android's FaceDetector.
 * When the camera starts, the init callback picks the largest preview size allowed by the display
 * and camera setup, sizes rgbi to match, initializes the application with the camera, and hands
 * every free BufferSet to the preview. Each preview frame is decoded into rgbi for the current
 * rotation and wrapped in an RGB_565 bitmap. It is searched for up to five faces, a log line is
 * written when any are found, and the frame buffer is returned. onDestroy unregisters the rotation
 * manager from the sensor service.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dravania.camera.RotationManager;
import com.dravania.camera.Util;
import com.dravania.camera.controls.CameraInitListener;
import com.dravania.camera.controls.PreviewControl;
import com.dravania.camera.memory.BufferManager;
import com.dravania.camera.memory.BufferSet;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class FaceDetectActivity extends Activity {
	/**
	 * Set by the camera init callback. Every frame is decoded and sized with these values.
	 */
	private int width, height;
	private PreviewControl previewControl;
	/**
	 * One int per preview pixel, allocated at init and reused for every frame.
	 */
	private int[] rgbi;
	private RotationManager rotationManager;
	
	BufferSet bs;
	/**
	 * Preview buffers come from the application-wide BufferManager.
	 */
	public BufferManager getBufferManager()
	{
	   return ((FastBurstCameraApplication) this.getApplication()).getBm();		

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rotationManager = new RotationManager(this);

		Log.i("insta", "onCreate");

		// requestWindowFeature must run before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.facedetect);
		previewControl = (PreviewControl) findViewById(R.id.cameraView);
		previewControl.setCameraInitializeListener(new CameraInitListener() {

			
			public void OnCameraInitialized(Camera camera) {

				Camera.Size maxPreview = Util.getLargestPreviewSize(camera,
						FastBurstCameraApplication.displayWidth,
						FastBurstCameraApplication.displayHeight,
						FastBurstCameraApplication.getCameraSetup());
				Log.i("insta", "selected " + maxPreview.width + "x"
						+ maxPreview.height + " as format");

				width = maxPreview.width;
				height = maxPreview.height;
				
				// A 1280x720 preview, for example, gives 921600 ints.
				rgbi = new int[width * height];
				((FastBurstCameraApplication) getApplication())
						.initialize(camera);
				
					// Keeps taking free sets until the manager returns null, so the loop ends with
					// bs null.
					do {
						bs = FaceDetectActivity.this.getBufferManager().getFreeBufferSet();
						if (bs != null)
							previewControl.addBufferSet(bs);
					} while (bs != null);

				

			}
		});
		previewControl.setPreviewCallback(new Camera.PreviewCallback() {

			
			public void onPreviewFrame(byte[] yuv, Camera camera) {

					// Rotation is read for the active camera on each frame, so turning the device
					// changes the decode.
					getFacesFromYuv(yuv, rotationManager.getRotation(previewControl.getCameraId()));
					// The frame's own buffer goes back to the camera; its set stays with the preview.
					previewControl.returnUsedBuffer(yuv);
			}
		}, false);

	}

	@Override
	protected void onDestroy() {
		// The rotation manager registers itself for the accelerometer and holds this activity.
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(rotationManager);
		super.onDestroy();
	}

	public void getFacesFromYuv(byte[] yuv, RotationManager.Rotation rotation) {

		// Fills rgbi from the YUV frame using the preview size and rotation.
		Util.decodeYUVSmaller(rgbi, yuv, width, height, rotation, 4, 0);
		Bitmap bm;
		Log.i("face", "detection faces");
		

		// For 90 and 270 the bitmap is width by height, and for other rotations the two dimensions
		// are swapped.
		if (rotation == RotationManager.Rotation.R_270 || rotation == RotationManager.Rotation.R_90) {
			bm = Bitmap.createBitmap(rgbi, width, height, Bitmap.Config.RGB_565);
		} else {
			bm = Bitmap.createBitmap(rgbi, height, width, Bitmap.Config.RGB_565);
		}

		// FaceDetector needs the same dimensions as the RGB_565 bitmap it searches, so it repeats
		// the swap and allows at most 5 faces.
		FaceDetector fd = (rotation == RotationManager.Rotation.R_270 || rotation == RotationManager.Rotation.R_90) ? new FaceDetector(width, height,
				5) : new FaceDetector(height, width, 5);
		FaceDetector.Face[] faces = new FaceDetector.Face[10];
		if (fd.findFaces(bm, faces) > 0) {
			Log.i("face", "Found face");
		}

		// A new bitmap and detector are made per frame, so the bitmap's pixels are released right
		// after the search.
		bm.recycle();
	}

}
