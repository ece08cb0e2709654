package com.dravania.fastburstcamera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.dravania.camera.LightMode;
import com.dravania.camera.RotationManager;
import com.dravania.camera.memory.ByteArray;
import com.dravania.camera.memory.LightModeSetup;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowCamera;

/** What several test classes set up alike: JPEG files, an initialized camera, a frame saved by the writer. */
public class Fixtures {
	/** Writes a w x h JPEG of one colour; returns its path. */
	public static String jpeg(File f, int w, int h, int colour) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getPath();
	}

	/** Camera 0 with these preview sizes, initialized by the application as the camera screen does. */
	public static Camera initCamera(FastBurstCameraApplication app, String sizes) {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		p.set("preview-size-values", sizes);
		camera.setParameters(p);
		app.initialize(camera);
		return camera;
	}

	/** Hands one 160x120 frame to the writer as the camera screen does; returns the ms until the writer is idle. */
	public static long saveFrame(FastBurstCameraApplication app, long time, String tag) throws InterruptedException {
		ByteArray ba = app.getBam().getFreeBuffer();
		ba.putData(new byte[160 * 120 * 3 / 2]);
		ba.setTimestamp(time);
		ba.setOrientation(RotationManager.Rotation.R_0);
		ba.setLightModeSetup(new LightModeSetup(LightMode.AUTO, 0));
		ba.setTag(tag);
		long start = System.currentTimeMillis();
		app.getWriteQueue().put(ba);
		do {
			Thread.sleep(20);
		} while (!app.isSavingIdle() && System.currentTimeMillis() - start < 10000);
		return System.currentTimeMillis() - start;
	}
}
