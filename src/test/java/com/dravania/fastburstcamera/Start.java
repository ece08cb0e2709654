/*
 * Runs the app outside a test suite. main runs this class's one test method, show(), under
 * RobolectricTestRunner through JUnitCore, prints each failure's trace and exits with status 0 or
 * 1. show() calls launch(), which registers two fake cameras, builds the manifest's launcher
 * activity and drives its preview surface through the created and changed callbacks. It then
 * prints the camera size, the info box text and the frame counter, and draws the whole window into
 * a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.dravania.fastburstcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.dravania.camera.controls.PreviewControl;
import com.dravania.fastburstcamera.activities.RecorderActivity;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start command: runs the launcher in Robolectric, prints what the screen shows and saves
 * target/screenshot.png. Robolectric's test runner sets up the sandbox; the host's part is
 * launch().
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) throws Exception {
		// Running the class through the Robolectric runner makes launch() execute inside the
		// sandbox, where the Android classes and shadows exist.
		Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Start.class)));
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// The exit status is 0 only when show() passed, so a calling script can test it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * What the host provides: a back and a front camera, the launcher activity, and its preview
	 * surface created as the window system would.
	 */
	public static RecorderActivity launch() {
		// Both cameras are registered before the activity is built, so they are present when the
		// app queries cameras during start-up.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher;
		try {
			// asSubclass rejects a launcher class that is not an Activity. The cast below further
			// requires the launcher to be RecorderActivity.
			launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		RecorderActivity activity = (RecorderActivity) Robolectric.buildActivity(launcher, intent).setup().get();
		PreviewControl preview = (PreviewControl) activity.findViewById(R.id.preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder makes no surface of its own. Calling every callback's surfaceCreated and
		// then emitting surfaceChanged with the view's laid-out size reproduces the window
		// system's order: created before changed.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
		return activity;
	}

	@Test
	public void show() throws Exception {
		RecorderActivity activity = launch();
		Camera.Size size = FastBurstCameraApplication.getResolution();
		System.out.println("Camera size: " + size.width + " x " + size.height);
		System.out.println(((FastBurstCameraApplication) activity.getApplication()).getInfoBoxString());
		System.out.println("Frames taken: " + ((TextView) activity.findViewById(R.id.counter)).getText());
		View screen = activity.getWindow().getDecorView();
		// The bitmap matches the decor view, so the whole window is drawn, including any dialog
		// decorations inside it.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory. FileOutputStream throws
		// FileNotFoundException if the target directory is missing.
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}
}
