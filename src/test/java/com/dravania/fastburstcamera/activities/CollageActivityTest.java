/*
 * Tests the collage screen on a burst of four solid-colour 200x160 JPEGs, along with the
 * multi-exposure screen and the gallery's collages page. AsyncTask work is made to run inline, so
 * a render finishes inside execute() and its UI steps run at the next idle. Tests read the bitmap
 * shown in zoomimage and check its size and sampled pixel colours. Popup choices go through pick
 * and choose. One test puts back AsyncTask's real pool and polls its completed-task count instead.
 */
package com.dravania.fastburstcamera.activities;

import static com.dravania.fastburstcamera.Fixtures.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Collage;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class CollageActivityTest {
    /** One solid colour per picture of the burst, each 200x160. */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA};
    private final FastBurstCameraApplication app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
    private final BurstDatabaseHelper db = new BurstDatabaseHelper(app);
    private Intent intent;

    @Before
    public void burst() throws Exception {
        // execute() returns once the render is done; its UI steps run at the next idle
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pictures get timestamps 1000 to 1003 in COLORS order, so cell i of a grid shows
        // COLORS[i].
        long burstId = db.addBurst(1000, -1);
        for (int i = 0; i < COLORS.length; i++) {
            db.addPicture(burstId, 1000 + i, jpeg(new File(app.getFilesDir(), "p" + i + ".jpg"), 200, 160, COLORS[i]));
        }
        // Every test opens the collage screen with this burst id unless it builds its own intent.
        intent = new Intent(app, CollageActivity.class).putExtra("burstid", burstId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CollageActivity open(Intent i, Bundle state) {
        ActivityController<CollageActivity> c = Robolectric.buildActivity(CollageActivity.class, i);
        // setup(state) passes the bundle in as saved instance state, which plays a recreate.
        CollageActivity a = (state == null ? c.setup() : c.setup(state)).get();
        idle();
        return a;
    }

    private static Bitmap shown(CollageActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.zoomimage)).getDrawable()).getBitmap();
    }

    /** Clicks the button, then the popup row with this title, and runs what that posted; returns the number of rows. */
    private static int choose(CollageActivity a, int button, String title) {
        int rows = pick(a, button, title);
        idle();
        return rows;
    }

    /** Clicks the button, then the popup row with this title; returns the number of rows. */
    private static int pick(CollageActivity a, int button, String title) {
        a.findViewById(button).performClick();
        // The popup's content view holds the row list as its first child, and each row is a
        // TextView. Every row whose text matches is clicked. The row count is returned even when
        // nothing matched.
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
            }
        }
        return list.getChildCount();
    }

    /** Waits until AsyncTask's own pool has run more tasks than before, then runs what they posted. */
    private static void rendered(long before) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 500 × 20 ms = 10 s, then idles regardless. A render that never finished
        // shows up in the caller's assertions.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() <= before; i++) {
            Thread.sleep(20);
        }
        idle();
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 39, since JPEG compression and scaling shift colours.
        // The failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static boolean hasWhite(Bitmap bm) {
        for (int x = 0; x < bm.getWidth(); x++) {
            for (int y = 0; y < bm.getHeight(); y++) {
                int c = bm.getPixel(x, y);
                // White means all three channels above 200. None of the burst colours qualifies;
                // for example, MAGENTA has 0 green. So white pixels can only come from something
                // drawn on top.
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    private FragmentActivity gallery() {
        FragmentActivity g = Robolectric.buildActivity(GalleryListActivity.class).setup().get();
        idle();
        return g;
    }

    @Test
    public void collageFromTheBurstMenuIsSavedAsTheDefaultGrid() {
        FragmentActivity g = gallery();
        // The first fragment is the burst list, and the context item is matched by its title.
        g.getSupportFragmentManager().getFragments().get(0)
                .onContextItemSelected(new RoboMenuItem(0).setTitle(g.getString(R.string.collage)));
        CollageActivity a = open(shadowOf(g).getNextStartedActivity(), null);
        // While rendering, the screen shows a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        a.findViewById(R.id.savebutton).performClick();
        assertEquals(a.getString(R.string.collage_saved), ShadowToast.getTextOfLatestToast());
        Collage c = db.getCollages().get(0);
        assertTrue(c.getPath().startsWith(app.getSaveLocation() + "collages/collage-"));
        Bitmap bm = BitmapFactory.decodeFile(c.getPath());
        // 4 columns of 200 with 5 gaps of 10, 1 row of 160 with 2 gaps, at scale 50
        assertEquals(425, bm.getWidth());
        assertEquals(90, bm.getHeight());
        for (int i = 0; i < COLORS.length; i++) {
            // Cell i's centre at full size is x = 10 + i × 210 + 100. Halving gives, for example,
            // i = 3 → 740 / 2 = 370, with y = 90 / 2 = 45.
            assertColor(COLORS[i], bm.getPixel((i * 210 + 110) / 2, 45));
        }
    }

    @Test
    public void noProgressDialogStaysWhenRenderingOnItsOwnThread() throws Exception {
        // Passing null puts back AsyncTask's real pool, so the render runs on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        CollageActivity a = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        rendered(done);
        // Once the background render is done, the progress dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(425, shown(a).getWidth());

        done = pool.getCompletedTaskCount();
        pick(a, R.id.layoutbutton, "2 cols");
        rendered(done);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Two columns give (2 × 200 + 3 × 10) / 2 = 215.
        assertEquals(215, shown(a).getWidth());
    }

    @Test
    public void layoutAndEffectChoicesReRender() {
        CollageActivity a = open(intent, null);
        // 8 grids, 4 column counts and 4 row counts fit 4 pictures
        assertEquals(16, choose(a, R.id.layoutbutton, "2 cols"));
        Bitmap bm = shown(a);
        assertEquals(215, bm.getWidth());
        // Two rows give (2 × 160 + 3 × 10) / 2 = 175. Picture 3 sits at column 1, row 1, which
        // spans y 90 to 170 after halving. So y = 95 lies near its edge and y = 135 near its
        // centre.
        assertEquals(175, bm.getHeight());
        assertColor(COLORS[3], bm.getPixel(160, 95));
        assertColor(COLORS[3], bm.getPixel(160, 135));

        assertEquals(4, choose(a, R.id.effectbutton, "Dark vignette"));
        bm = shown(a);
        assertColor(COLORS[3], bm.getPixel(160, 135));
        // The vignette darkens the cell's edge below 200 red, while the centre keeps the colour.
        assertTrue(Color.red(bm.getPixel(160, 95)) < 200);
    }

    @Test
    public void backOnAnUnsavedCollageSavesIntoTheCustomLocation() throws Exception {
        File custom = new File(app.getCacheDir(), "custom");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationtype", "custom")
                .putString("customlocation", custom.getPath()).commit();
        CollageActivity a = open(intent, null);
        a.onBackPressed();
        // Back on an unsaved collage asks first. The positive answer saves and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // The save goes into a collages folder under the custom location, as a single
        // collage-<digits>.jpg whose path matches the database row.
        File[] files = new File(custom, "collages").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("collage-\\d+\\.jpg"));
        assertEquals(files[0].getPath(), db.getCollages().get(0).getPath());
    }

    @Test
    public void layoutSurvivesARecreateWithItsGaps() {
        ActivityController<CollageActivity> c = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        idle();
        choose(c.get(), R.id.layoutbutton, "2 cols");
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        Parcel p = Parcel.obtain();
        // The parcel round trip makes the saved state go through marshalling as in a real
        // recreate, rather than reusing the in-memory Bundle.
        saved.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bitmap bm = shown(open(intent, p.readBundle(getClass().getClassLoader())));
        assertEquals(215, bm.getWidth());
        assertEquals(175, bm.getHeight());
    }

    @Test
    public void collagesPageShowsOpensAndDeletesTheSavedCollage() {
        open(intent, null).findViewById(R.id.savebutton).performClick();
        Collage c = db.getCollages().get(0);
        FragmentActivity g = gallery();
        ((androidx.viewpager.widget.ViewPager) g.findViewById(R.id.awesomepager)).setCurrentItem(1);
        idle();
        // Page 1 of the pager is the collages list, and its fragment is the second one.
        Fragment f = g.getSupportFragmentManager().getFragments().get(1);
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        // The row is built straight from the adapter, and its thumbnail bitmap must be set.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap());

        list.performItemClick(row, 0, 0);
        CollageActivity v = open(shadowOf(g).getNextStartedActivity(), null);
        // A saved collage opens without the layout button, and its bitmap is 213 wide.
        assertEquals(View.GONE, v.findViewById(R.id.layoutbutton).getVisibility());
        assertEquals(213, shown(v).getWidth());
        v.findViewById(R.id.infobutton).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(c.getPath()));

        f.onContextItemSelected(new RoboMenuItem(0).setTitle(g.getString(R.string.delete)));
        // Confirming the delete removes both the file and the list row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(c.getPath()).exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void anUnreadableFirstPictureIsLeftOut() {
        new File(app.getFilesDir(), "p0.jpg").delete();
        Bitmap bm = shown(open(intent, null));
        assertEquals(425, bm.getWidth());
        // The unreadable picture 0 is left out, yet the width stays 425. Green now fills the first
        // cell at x = (0 × 210 + 110) / 2 = 55.
        assertColor(COLORS[1], bm.getPixel(55, 45));
    }

    @Test
    public void shareAfterAFailedRenderMakesNoCollage() {
        for (int i = 0; i < COLORS.length; i++) {
            new File(app.getFilesDir(), "p" + i + ".jpg").delete();
        }
        CollageActivity a = open(intent, null);
        // With no readable picture the render fails and shows the collagefail message. Share then
        // stores no collage.
        assertEquals(a.getString(R.string.collagefail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        a.findViewById(R.id.sharebutton).performClick();
        assertTrue(db.getCollages().isEmpty());
    }

    @Test
    public void multiExposureOfAStillBurstIsThePicture() throws Exception {
        long burstId = db.addBurst(2000, -1);
        for (int i = 0; i < 2; i++) {
            // Both frames are the same grey, so blending them must give that grey. Two opposite
            // corners are sampled.
            db.addPicture(burstId, 2000 + i, jpeg(new File(app.getFilesDir(), "m" + i + ".jpg"), 200, 160, Color.GRAY));
        }
        ImageView v = Robolectric.buildActivity(MultiExposureActivity.class, new Intent().putExtra("burstid", burstId)).setup().get().findViewById(R.id.zoomimage);
        Bitmap bm = ((BitmapDrawable) v.getDrawable()).getBitmap();
        assertColor(Color.GRAY, bm.getPixel(10, 10));
        assertColor(Color.GRAY, bm.getPixel(190, 150));
    }

    @Test
    public void liteBuildDrawsTheWatermark() {
        CollageActivity a = open(intent, null);
        assertTrue(hasWhite(shown(a)));
        // Setting the referral flag in preferences and re-rendering with effect None leaves no
        // white pixels, while the lite render did have them.
        app.getSharedPreferences("referal", 0).edit().putBoolean("appturbo", true).commit();
        choose(a, R.id.effectbutton, "None");
        assertFalse(hasWhite(shown(a)));
    }
}
