/*
 * Checks where pictures are written. It covers each location type's base path from the
 * application, a custom folder picked in the Preferences directory chooser, and label and
 * date-subfolder naming, by saving one frame at a fixed time through the fixture and looking for
 * the file. It also checks that the resolution list comes from the camera's preview sizes. A
 * stored size the camera lacks falls back to the largest, and a chosen size reaches the next
 * camera initialisation.
 */
package com.dravania.fastburstcamera.activities;

import static com.dravania.fastburstcamera.Fixtures.initCamera;
import static com.dravania.fastburstcamera.Fixtures.saveFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	// 2024-05-17 14:03:07.089 local time
	private static final long TIME = new GregorianCalendar(2024, 4, 17, 14, 3, 7).getTimeInMillis() + 89;

	private final FastBurstCameraApplication app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Base for the default location and for the chooser's folder list.
	 */
	private final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
	private Camera camera;

	@Before
	public void setUp() {
		// Three preview sizes, not in size order, so the list order and the largest-size choice
		// can be told apart.
		camera = initCamera(app, "64x48,160x120,96x64");
	}

	/** Saves one frame taken at TIME with this label and checks it landed in the expected file. */
	private void save(String tag, File expected) throws Exception {
		saveFrame(app, TIME, tag);
		// The message names the expected file if it is missing or empty.
		assertTrue(expected + " saved", expected.length() > 0);
	}

	private static String publicDir(String type) {
		return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
	}

	@Test
	public void eachLocationTypeGivesItsSavePath() {
		// For the custom type this trailing separator is dropped, while the default path keeps
		// one.
		prefs.edit().putString("customlocation", "/mnt/pics/").commit();
		String[][] cases = { { "default", root + "/FastBurstCamera/" }, { "gallery", publicDir("Pictures") },
				{ "camera", publicDir("DCIM/FastBurstCamera") }, { "custom", "/mnt/pics" } };
		for (String[] c : cases) {
			prefs.edit().putString("locationtype", c[0]).commit();
			assertEquals(c[0], c[1], app.getSaveLocation());
		}
		// Without a date subfolder, a label becomes a subfolder of the save location.
		assertEquals("/mnt/pics/trip", app.getActualStoragePath(TIME, "trip"));
	}

	@Test
	public void burstLandsInFolderChosenInDirectoryChooser() throws Exception {
		File trips = new File(root, "Trips");
		trips.mkdirs();
		prefs.edit().putString("locationtype", "custom").commit();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference custom = screen.findPreference("customlocation");
		assertTrue(custom.isEnabled());
		// Once the type is custom, the location preference is enabled and clicking it opens the
		// directory chooser.
		custom.getOnPreferenceClickListener().onPreferenceClick(custom);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		// The chooser lists folder names under the storage root; the adapter finds the one created
		// above.
		int pos = ((ArrayAdapter<String>) list.getAdapter()).getPosition("Trips");
		list.performItemClick(null, pos, pos);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK button before anything is saved.
		shadowOf(Looper.getMainLooper()).idle();

		// With no label, the file goes straight into Trips, named by date and time to the
		// millisecond.
		save("", new File(trips, "2024-05-17 14-03-07-089.jpg"));
	}

	@Test
	public void resolutionListIsCameraSizesAndMissingSizeFallsBackToLargest() {
		prefs.edit().putString("resolutionPref", "800x600").commit();
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		ListPreference res = (ListPreference) screen.findPreference("resolutionPref");
		// Entries keep the camera's order. 800x600 is not among them, so the value becomes
		// 160x120, the largest by area: 19200 pixels against 6144 and 3072.
		assertArrayEquals(new String[] { "64x48", "160x120", "96x64" }, res.getEntryValues());
		assertEquals("160x120", res.getValue());
		// Stored again so getSelectedSize has to make the fallback itself rather than find the
		// screen's choice.
		prefs.edit().putString("resolutionPref", "800x600").commit();
		assertEquals(160 * 120, app.getSelectedSize(camera).width * app.getSelectedSize(camera).height);

		// a choice is stored and the next camera init records at it
		assertTrue(res.getOnPreferenceChangeListener().onPreferenceChange(res, "96x64"));
		res.setValue("96x64");
		app.initialize(camera);
		assertTrue(app.getInfoBoxString().contains("Resolution :\t 96 x 64"));

		Preference highres = screen.findPreference("highres");
		// Switching high-resolution mode on warns with an alert.
		highres.getOnPreferenceChangeListener().onPreferenceChange(highres, true);
		assertEquals(app.getString(R.string.highresmode),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void dateSubfolderAndLabelNameFolderAndFile() throws Exception {
		prefs.edit().putBoolean("datesubfolder", true).commit();
		// The date subfolder joins the date and the label, and the label also prefixes the file
		// name.
		save("trip", new File(root + "/FastBurstCamera/2024-05-17 trip/trip_2024-05-17 14-03-07-089.jpg"));
	}
}
