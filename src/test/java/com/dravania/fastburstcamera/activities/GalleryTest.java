/*
 * Tests the gallery list, the image viewer and the actions offered from them. Bursts hold tiny
 * JPEGs whose widths, 10 + i, identify each picture. Helpers find the burst list fragment, tap or
 * long-press rows, pick context menu entries and confirm dialogs. idle() advances the main looper
 * by 100 ms so delayed posts run too. The tests cover row order and counts, viewer stepping and
 * sharing, opening with another app, deletes and range deletes, the cleanup thread, pick mode, and
 * a database upgrade.
 */
package com.dravania.fastburstcamera.activities;

import static com.dravania.fastburstcamera.Fixtures.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.gallerylist.BurstListFragment;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;
import com.dravania.fastburstcamera.receivers.PhotoPickedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private final FastBurstCameraApplication app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
	private final BurstDatabaseHelper db = new BurstDatabaseHelper(app);

	@Before
	public void setUp() {
		// External storage is reported as mounted for every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A burst of n JPEG files; picture i is 10 + i pixels wide. */
	private long burst(int n) throws Exception {
		// Each burst is stamped with the current time, so a burst made later counts as newer.
		long id = db.addBurst(System.currentTimeMillis(), 0);
		for (int i = 0; i < n; i++) {
			// Files go in the external files folder, named <burstid>_<i>.jpg, 8 pixels high, in
			// colour 0, with picture timestamp i.
			db.addPicture(id, i, jpeg(new File(app.getExternalFilesDir(null), id + "_" + i + ".jpg"), 10 + i, 8, 0));
		}
		return id;
	}

	private static void idle() {
		// This advances by 100 ms rather than only running due messages, so short delayed posts
		// also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private GalleryListActivity gallery(boolean pickmode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryListActivity.class).putExtra("pickmode", pickmode);
		GalleryListActivity a = Robolectric.buildActivity(GalleryListActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static ListView bursts(GalleryListActivity a) {
		for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
			// The fragment order is not relied on; the burst list is found by type, and null means
			// none is attached.
			if (f instanceof BurstListFragment)
				return ((ListFragment) f).getListView();
		}
		return null;
	}

	/** Taps the row and starts the viewer the gallery asked for. */
	private ViewImageActivity open(GalleryListActivity a, int row) {
		ListView list = bursts(a);
		// getChildAt needs rows that are already laid out, which setup() and idle() provide.
		list.performItemClick(list.getChildAt(row), row, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
	}

	/** Long-presses the row and picks the context menu entry with this title. */
	private static void longPress(GalleryListActivity a, int row, int title) {
		bursts(a).getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			// Entries are matched by their title text, and clicking a matching entry invokes it in
			// the context dialog.
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().equals(a.getString(title)))
				menu.getListView().performItemClick(null, i, 0);
		}
		idle();
	}

	/** Pauses the screen while the cleanup it started runs; its progress dialog must still close. */
	private static void pauseDuringCleanup(ActivityController<?> c) throws InterruptedException {
		Dialog d = ShadowDialog.getLatestDialog();
		c.pause();
		// Waits at most 100 × 20 ms = 2 s for the dialog to close while the screen is paused.
		for (int i = 0; i < 100 && d.isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(d.isShowing());
		c.resume();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Names of the files the single-share path copied for sharing. */
	private List<String> shared() {
		// The copies land in the external cache folder, so its file names are what the share sent.
		return Arrays.asList(app.getExternalCacheDir().list());
	}

	private static int width(ViewImageActivity v) {
		return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
	}

	private static String rowText(GalleryListActivity a, int row) {
		return ((TextView) bursts(a).getChildAt(row).findViewById(R.id.toptext)).getText().toString();
	}

	@Test
	public void burstRowsNewestFirstAndUpdatedByNewPictures() throws Exception {
		long older = burst(2);
		burst(3);
		GalleryListActivity a = gallery(false);
		assertEquals(2, bursts(a).getCount());
		// Newest first: the three-picture burst, made second, is row 0.
		assertEquals("3 photos", rowText(a, 0));
		assertEquals("2 photos", rowText(a, 1));
		assertTrue(((ImageView) bursts(a).getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);

		long pid = db.addPicture(older, 5, db.getPicturesInBurst(older).get(0).getPath());
		// Adding a picture and broadcasting newpicture updates the open list, so the older row now
		// shows 3 photos.
		app.sendBroadcast(new Intent("com.dravania.fastburstcamera.newpicture").putExtra("burstid", older).putExtra("pictureid", pid));
		idle();
		assertEquals("3 photos", rowText(a, 1));
	}

	@Test
	public void viewerStepsSharesOpensAndKeepsOne() throws Exception {
		long id = burst(3);
		List<Picture> pics = db.getPicturesInBurst(id);
		GalleryListActivity a = gallery(false);
		ViewImageActivity v = open(a, 0);
		assertEquals(View.GONE, v.findViewById(R.id.usebutton).getVisibility());
		// The first picture is 10 wide. Prev at the first picture stays there, and three nexts
		// from it stop at the last picture, 12 wide, without wrapping.
		assertEquals(10, width(v));
		v.findViewById(R.id.prevbutton).performClick();
		assertEquals(10, width(v));
		v.findViewById(R.id.nextbutton).performClick();
		v.findViewById(R.id.nextbutton).performClick();
		v.findViewById(R.id.nextbutton).performClick();
		assertEquals(12, width(v));
		v.findViewById(R.id.prevbutton).performClick();
		assertEquals(11, width(v));

		v.findViewById(R.id.sharebutton).performClick();
		// Share copies only the shown picture, index 1 with width 11, and wraps ACTION_SEND in a
		// chooser.
		assertEquals(Arrays.asList(new File(pics.get(1).getPath()).getName()), shared());
		Intent share = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());

		v.findViewById(R.id.keeponebutton).performClick();
		confirm();
		// Keep one deletes the other pictures' rows and files. Next then stays on the kept 11-wide
		// picture.
		assertEquals(1, db.getPicturesInBurst(id).size());
		assertFalse(new File(pics.get(0).getPath()).exists());
		assertFalse(new File(pics.get(2).getPath()).exists());
		v.findViewById(R.id.nextbutton).performClick();
		assertEquals(11, width(v));
	}

	@Test
	public void openWithOffersAnInstalledImageViewer() throws Exception {
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("image/*");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		long id = burst(1);
		ViewImageActivity v = open(gallery(false), 0);
		v.findViewById(R.id.openbutton).performClick();
		Intent view = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(db.getPicturesInBurst(id).get(0).getPath())), view.getData());
		assertEquals("image/jpeg", view.getType());
		assertFalse(app.getPackageManager().queryIntentActivities(view, 0).isEmpty());
	}

	@Test
	public void longPressSharesAndStartsCollageAndGif() throws Exception {
		long one = burst(1);
		long four = burst(4);
		GalleryListActivity a = gallery(false);
		// Row 0 is the four-picture burst, shared as ACTION_SEND_MULTIPLE with four streams. The
		// cache is then cleared so shared() lists only the single share's copy.
		longPress(a, 0, R.string.share);
		Intent several = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals(4, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		for (File f : app.getExternalCacheDir().listFiles())
			f.delete();
		longPress(a, 1, R.string.share);
		Intent single = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, single.getAction());
		assertEquals(Arrays.asList(new File(db.getPicturesInBurst(one).get(0).getPath()).getName()), shared());

		longPress(a, 0, R.string.collage);
		Intent collage = shadowOf(a).getNextStartedActivity();
		assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
		assertEquals(four, collage.getLongExtra("burstid", -1));
		longPress(a, 0, R.string.gif_animation);
		Intent gif = shadowOf(a).getNextStartedActivity();
		assertEquals(GifSetupActivity.class.getName(), gif.getComponent().getClassName());
		assertEquals(four, gif.getLongExtra("burstid", -1));
		// a one-picture burst offers neither
		longPress(a, 1, R.string.gif_animation);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void longPressDeletesBurstAndRanges() throws Exception {
		long one = burst(1);
		long five = burst(5);
		List<Picture> pics = db.getPicturesInBurst(five);
		GalleryListActivity a = gallery(false);
		// Row 1 is the older one-picture burst. Deleting it leaves one row.
		longPress(a, 1, R.string.delete);
		confirm();
		assertNull(db.getBurst(one));
		assertEquals(1, bursts(a).getCount());

		// drag the left thumb to the far right: only the last picture is chosen
		longPress(a, 0, R.string.delete_multiple);
		Dialog range = ShadowDialog.getLatestDialog();
		View bar = range.findViewById(R.id.rangeBar);
		long t = SystemClock.uptimeMillis();
		// Pressing at x = 0 takes the left thumb, and moving to the bar's full width narrows the
		// range to the last picture.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth(), 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth(), 10, 0));
		assertEquals("1 photo selected", ((TextView) range.findViewById(R.id.textView1)).getText().toString());
		range.findViewById(R.id.okButton).performClick();
		confirm();
		assertEquals(4, db.getPicturesInBurst(five).size());
		// Four pictures remain, and the file of the last one, index 4, is gone.
		assertFalse(new File(pics.get(4).getPath()).exists());

		// OK on an unmoved selection takes the whole burst
		longPress(a, 0, R.string.delete_multiple);
		// OK on an unmoved range deletes the whole burst and its row.
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		confirm();
		assertNull(db.getBurst(five));
		assertFalse(new File(pics.get(0).getPath()).exists());
		assertEquals(0, bursts(a).getCount());
	}

	@Test
	public void cleanupDropsMissingFilesAndKeepsTheRest() throws Exception {
		long kept = burst(2);
		long partly = burst(2);
		long gone = burst(1);
		// Files are removed before the gallery opens: one of two in partly and the only one in
		// gone.
		new File(db.getPicturesInBurst(partly).get(0).getPath()).delete();
		new File(db.getPicturesInBurst(gone).get(0).getPath()).delete();
		GalleryListActivity a = gallery(false);
		shadowOf(a).clickMenuItem(R.id.cleanup);
		// the cleanup thread posts the dismiss, then the page refresh
		for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog().isShowing() || bursts(a).getCount() != 2); i++) {
			Thread.sleep(20);
			idle();
		}
		// A burst left with no file is removed, a partial one keeps its surviving picture, and an
		// intact one is unchanged.
		assertNull(db.getBurst(gone));
		assertEquals(1, db.getPicturesInBurst(partly).size());
		assertEquals(2, db.getPicturesInBurst(kept).size());
		assertEquals(2, bursts(a).getCount());
	}

	@Test
	public void pickModeSendsTheChosenPictureAndClosesTheGallery() throws Exception {
		long id = burst(2);
		GalleryListActivity a = gallery(true);
		ViewImageActivity v = open(a, 0);
		v.findViewById(R.id.nextbutton).performClick();
		v.findViewById(R.id.usebutton).performClick();
		idle();
		// The pick goes out as a broadcast to PhotoPickedReceiver, carrying the Uri of picture 1,
		// the one stepped to. Both the viewer and the gallery finish.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(PhotoPickedReceiver.class.getName(), sent.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(db.getPicturesInBurst(id).get(1).getPath())).toString(), sent.getStringExtra("photouri"));
		assertTrue(v.isFinishing());
		assertTrue(a.isFinishing());
		assertTrue(app.recentlyPickedPhoto());
	}

	@Test
	public void cleanupEndingWhilePausedClosesItsDialog() throws Exception {
		// Cleanup is run from the burst list screen and then from each of the gallery's three
		// pages. Each time the screen is paused mid-run and its dialog must still close.
		ActivityController<BurstListActivity> list = Robolectric.buildActivity(BurstListActivity.class).setup();
		shadowOf(list.get()).clickMenuItem(R.id.cleanup);
		pauseDuringCleanup(list);
		ActivityController<GalleryListActivity> g = Robolectric.buildActivity(GalleryListActivity.class).setup();
		for (int page = 0; page < 3; page++) {
			((ViewPager) g.get().findViewById(R.id.awesomepager)).setCurrentItem(page, false);
			idle();
			// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>,
			// which is how each page's fragment is found.
			g.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.awesomepager + ":" + page)
					.onOptionsItemSelected(new RoboMenuItem(R.id.cleanup));
			pauseDuringCleanup(g);
		}
	}

	@Test
	public void upgradeFromVersion2AddsEachThumbColumnOnce() throws Exception {
		// Builds a version-2 database whose burst table has only id and timestamp. This relies on
		// the helper using the same database name.
		app.deleteDatabase("FastBurstCamera");
		SQLiteDatabase old = app.openOrCreateDatabase("FastBurstCamera", 0, null);
		old.execSQL("create table burst (id integer primary key autoincrement not null, timestamp text)");
		old.setVersion(2);
		old.close();
		// Opening through the helper upgrades the database before use. A burst must then be stored
		// and read back without error.
		db.getWritableDatabase().close();
		burst(1);
		assertEquals(1, db.getBursts().size());
	}
}
