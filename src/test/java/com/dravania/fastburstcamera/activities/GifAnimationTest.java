/*
 * Drives the GIF feature end to end under Robolectric. A four-picture burst is stored in the
 * database, and GifSetupActivity picks a range and encoding options through its range dialog and
 * spinners. The intent it starts is handed to GifAnimationActivity, and the output file is read
 * back with ImageIO. Background tasks run inline and the main looper is advanced by hand, so each
 * click's effects are visible to the next line. The saved animation is then followed through
 * sharing, the gallery's animations page, viewing and deletion, checking that database rows and
 * files stay in step.
 */
package com.dravania.fastburstcamera.activities;

import static com.dravania.fastburstcamera.Fixtures.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.gallerylist.GifAnimationListFragment;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.GifAnimation;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class GifAnimationTest {
	/**
	 * Opaque ARGB colours, one per picture; decoded pixels are compared with their low 24 bits
	 * channel by channel.
	 */
	private static final int[] COLOURS = {0xFFC81E3C, 0xFF1EB450, 0xFF3250DC, 0xFFE6C832};
	private final FastBurstCameraApplication app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
	/**
	 * Opens the same database the activities read, so rows added here are what they show.
	 */
	private final BurstDatabaseHelper db = new BurstDatabaseHelper(app);
	/**
	 * Custom save location; a generated GIF is first written here and a saved one moves into its
	 * animations subfolder.
	 */
	private File saveDir;
	/**
	 * Burst the setup activity is opened for; one test replaces it with an empty burst.
	 */
	private long burstId;

	/** A burst of four 40x30 JPEGs of one colour each; the custom save location has no trailing separator. */
	@Before
	public void setUp() throws Exception {
		// Makes external storage report as mounted, so the external files directory used below is
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the GIF worker runs to its end inside execute()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		saveDir = new File(app.getExternalFilesDir(null), "saved");
		saveDir.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationtype", "custom")
				.putString("customlocation", saveDir.getPath()).commit();
		// Pictures get indexes 0 to 3, so p0.jpg is the first picture and p1.jpg the second.
		burstId = db.addBurst(System.currentTimeMillis(), 0);
		for (int i = 0; i < COLOURS.length; i++) {
			db.addPicture(burstId, i, jpeg(new File(app.getExternalFilesDir(null), "p" + i + ".jpg"), 40, 30, COLOURS[i]));
		}
	}

	/**
	 * Runs main-looper tasks due within the next 100 ms, which is enough for posted UI work and
	 * dialogs after a click.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private GifSetupActivity setup() {
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and filled.
		return Robolectric.buildActivity(GifSetupActivity.class, new Intent().putExtra("burstid", burstId)).setup().get();
	}

	/** Opens the range dialog and drags the left thumb from the first picture to the second. */
	private static Dialog chooseFromSecond(GifSetupActivity s) {
		s.findViewById(R.id.selectPicturesButton).performClick();
		idle();
		Dialog range = ShadowDialog.getLatestDialog();
		View bar = range.findViewById(R.id.rangeBar);
		// Down at the bar's left edge, a move to a third of its width, then up. With four pictures
		// this shifts the left thumb one step, which is why the dialog then reports 3 photos.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 3f, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 3f, 10, 0));
		return range;
	}

	/** Sets up pictures 2 to 4 with the spinner positions given and generates the animation. */
	private GifAnimationActivity create(int quality, int size, int fps, int stretch) {
		GifSetupActivity s = setup();
		// Confirms the range of pictures 2 to 4 before the spinners are set.
		chooseFromSecond(s).findViewById(R.id.okButton).performClick();
		((Spinner) s.findViewById(R.id.qualitySpinner)).setSelection(quality);
		((Spinner) s.findViewById(R.id.spinner2)).setSelection(size);
		((Spinner) s.findViewById(R.id.spinner3)).setSelection(fps);
		((Spinner) s.findViewById(R.id.spinner4)).setSelection(stretch);
		// button2 starts generation. The animation activity is built from the intent this click
		// started, so the burst, range and options reach it only through that intent.
		s.findViewById(R.id.button2).performClick();
		GifAnimationActivity a = Robolectric.buildActivity(GifAnimationActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		idle();
		return a;
	}

	private static String status(Activity a) {
		// For a freshly made animation, the first line is width x height and the second is the
		// file size.
		return ((TextView) a.findViewById(R.id.statustext)).getText().toString();
	}

	@Test
	public void setupShowsAllPhotosAndTheRangeChoice() {
		GifSetupActivity s = setup();
		assertTrue(((ImageView) s.findViewById(R.id.imageView1)).getDrawable() != null);
		TextView selection = s.findViewById(R.id.textView4);
		assertEquals("All 4 photos", selection.getText().toString());
		Dialog range = chooseFromSecond(s);
		assertEquals("3 photos selected", ((TextView) range.findViewById(R.id.textView1)).getText().toString());
		range.findViewById(R.id.okButton).performClick();
		assertEquals("3 photos", selection.getText().toString());
		// cancel closes only the dialog and keeps the range
		chooseFromSecond(s).findViewById(R.id.cancelButton).performClick();
		assertFalse(s.isFinishing());
		assertEquals("3 photos", selection.getText().toString());
	}

	@Test
	public void anUnreadablePictureIsLeftOut() {
		// p2.jpg is the third picture, inside the chosen range of 2 to 4; the GIF is still built
		// from the others at 20x15.
		new File(app.getExternalFilesDir(null), "p2.jpg").delete();
		assertEquals("20x15", status(create(0, 1, 0, 0)).split("\n")[0]);
	}

	@Test
	public void aFailedEncodingShowsTheError() {
		// A fresh burst with no pictures, so encoding has nothing to work from and must end in the
		// failure alert.
		burstId = db.addBurst(System.currentTimeMillis(), 0);
		GifSetupActivity s = setup();
		// No range or option is set; the defaults go straight to generation.
		s.findViewById(R.id.button2).performClick();
		Robolectric.buildActivity(GifAnimationActivity.class, shadowOf(s).getNextStartedActivity()).setup();
		assertEquals(app.getString(R.string.giffail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void createsTheGifFromTheChosenRangeWithFadeFrames() throws Exception {
		// low quality, medium size, 5 frames/sec, 4x time stretch
		GifAnimationActivity a = create(0, 1, 4, 2);
		// Before saving, the generated file sits directly in the save directory as its only entry.
		File[] gifs = saveDir.listFiles();
		assertEquals(1, gifs.length);
		byte[] gif = Files.readAllBytes(gifs[0].toPath());
		// ISO-8859-1 maps each byte to one char, so byte sequences can be searched as text.
		String text = new String(gif, "ISO-8859-1");
		assertTrue(text.startsWith("GIF89a"));
		// Application extension asking for endless looping, with a loop count of zero.
		assertTrue(text.contains("NETSCAPE2.0\3\1\0\0"));
		// Medium size halves the 40x30 pictures to 20x15; the second status line is the file size
		// as Util formats it.
		assertEquals("20x15\n" + Util.filesizeToMb(gif.length), status(a));

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gifs[0]));
		// three pictures and three fade frames (alpha 64, 128, 192) between each two
		assertEquals(9, reader.getNumImages(true));
		IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		// GIF delays are in hundredths of a second, so 20 means 200 ms, one frame at 5 frames per
		// second.
		assertEquals("20", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
		BufferedImage first = reader.read(0);
		assertEquals(20, first.getWidth());
		assertEquals(15, first.getHeight());
		// The range starts at the second picture, so the first frame should carry COLOURS[1].
		// Shifts 0, 8 and 16 pick blue, green and red, each allowed 12 levels of error for JPEG
		// and palette loss.
		int p = first.getRGB(1, 1);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(COLOURS[1] >> shift & 0xFF, p >> shift & 0xFF, 12);

		// Back before saving asks
		a.onBackPressed();
		assertEquals(a.getString(R.string.the_current_animation_is_not_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The question waits for an answer, so the activity keeps running.
		assertFalse(a.isFinishing());
	}

	@Test
	public void savedGifIsSharedListedShownAndDeleted() throws Exception {
		// A send target for image/jpeg, so the share chooser has something to resolve.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "some.app";
		target.activityInfo.name = "Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), target);
		// best quality, large size, 30 frames/sec, no time stretch
		GifAnimationActivity a = create(3, 2, 0, 0);
		a.findViewById(R.id.savebutton).performClick();
		assertEquals(a.getString(R.string.animation_saved), ShadowToast.getTextOfLatestToast());
		// no second save that would move the file away from its record
		assertEquals(View.GONE, a.findViewById(R.id.savebutton).getVisibility());
		// The saved file has moved into the animations subfolder, which leaves that folder as the
		// save directory's only entry.
		File[] saved = new File(saveDir, "animations").listFiles();
		assertEquals(1, saved.length);
		assertEquals(1, saveDir.listFiles().length);
		assertTrue(saved[0].getName().matches("animation-\\d+\\.gif"));
		List<GifAnimation> rows = db.getGifAnimations();
		assertEquals(saved[0].getPath(), rows.get(0).getPath());
		Bitmap thumb = BitmapFactory.decodeByteArray(rows.get(0).getThumb(), 0, rows.get(0).getThumb().length);
		// The stored thumbnail is 200x150, keeping the pictures' 4:3 shape.
		assertEquals(200, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		a.findViewById(R.id.sharebutton).performClick();
		// Share starts a chooser, and the send intent it wraps carries the saved file's Uri.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Once the animation is saved, Back finishes without the unsaved-animation question.
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// the animations page lists it; a tap shows it without Save
		GalleryListActivity g = Robolectric.buildActivity(GalleryListActivity.class).setup().get();
		((ViewPager) g.findViewById(R.id.awesomepager)).setCurrentItem(2);
		idle();
		ListView list = null;
		// The list fragment is found among the manager's fragments by type rather than by id.
		for (Fragment f : g.getSupportFragmentManager().getFragments()) {
			if (f instanceof GifAnimationListFragment)
				list = ((ListFragment) f).getListView();
		}
		assertEquals(1, list.getCount());
		assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);
		list.performItemClick(list.getChildAt(0), 0, 0);
		GifAnimationActivity view = Robolectric.buildActivity(GifAnimationActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, view.findViewById(R.id.savebutton).getVisibility());
		// When opened from the list, the status holds only the file size and no dimensions line.
		assertEquals(Util.filesizeToMb(saved[0].length()), status(view));

		// long press deletes it with its file
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The context menu is searched by title, so item order does not matter.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().equals(g.getString(R.string.delete)))
				menu.getListView().performItemClick(null, i, 0);
		}
		idle();
		// Confirms in the follow-up alert; the row, the file and the list entry must all go.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(saved[0].exists());
		assertTrue(db.getGifAnimations().isEmpty());
		assertEquals(0, list.getCount());
	}
}
