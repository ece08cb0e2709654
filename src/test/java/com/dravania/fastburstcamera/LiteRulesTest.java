/*
 * Checks the lite build's rules through Robolectric. Each test writes picture rows and properties
 * such as litemode, firststart and trialstart into the app database, then opens the camera screen
 * with start() and asserts on the activity or dialog title that comes up. Static per-process state
 * is reset by newProcess() before each test and wherever the test plays a restart. The seen field
 * lets start() tell a newly opened dialog from one already reported. The last four tests cover
 * save timing, reporting of a failed save, install-referrer broadcasts and the user-present
 * notification.
 */
package com.dravania.fastburstcamera;

import static com.dravania.fastburstcamera.Fixtures.initCamera;
import static com.dravania.fastburstcamera.Fixtures.saveFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravania.fastburstcamera.activities.RecorderActivity;
import com.dravania.fastburstcamera.activities.ReferralDialogActivity;
import com.dravania.fastburstcamera.activities.helper.LiteMode;
import com.dravania.fastburstcamera.activities.helper.TrialHelper;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The lite build's rules as a user meets them, through the camera screen's start-up dialogs. The app
 * was first started (firststart) when the test application was created.
 */
@RunWith(RobolectricTestRunner.class)
public class LiteRulesTest {
	private final FastBurstCameraApplication app = (FastBurstCameraApplication) RuntimeEnvironment.getApplication();
	/**
	 * Opens the same database the app uses, so rows and properties written here are what the rules
	 * read.
	 */
	private final BurstDatabaseHelper db = new BurstDatabaseHelper(app);
	/**
	 * The last dialog newDialog reported. ShadowDialog.getLatestDialog keeps returning the same
	 * dialog, so without this a later start() would report an old title as if it were new.
	 */
	private Dialog seen;

	@Before
	public void setUp() {
		// The static fields reset here live outside the database. Resetting them makes each test
		// begin like a freshly started process.
		newProcess();
	}

	private static String daysAgo(double days) {
		// Returns a millisecond timestamp as a string, which is the form the properties are stored
		// in. The multiply happens before the long cast, so fractional days keep their precision:
		// 7.1 days gives 7.1 * 86,400,000 = 613,440,000 ms before now.
		return "" + (System.currentTimeMillis() - (long) (days * 24 * 60 * 60 * 1000));
	}

	/** What a restarted process forgets: the helpers' per-process memory and the trial flag. */
	private static void newProcess() {
		// The fields are set by name through reflection, so renaming them in TrialHelper or the
		// application breaks this at run time rather than at compile time.
		ReflectionHelpers.setStaticField(TrialHelper.class, "lastShownNag", -1L);
		ReflectionHelpers.setStaticField(TrialHelper.class, "shownInSession", false);
		ReflectionHelpers.setStaticField(FastBurstCameraApplication.class, "trial", false);
	}

	/** Pictures taken so far; the rules read the highest picture number. */
	private void pictures(long highest) {
		// Each call adds one row whose id is the given number. Calling with 199 and then 200
		// leaves both rows, and the higher id is the one that counts.
		db.getWritableDatabase().execSQL("insert into picture (id, timestamp, burstid, path) values (" + highest + ", 0, 0, 'p.jpg')");
	}

	/** Opens the camera screen; returns the screen it starts or the title of a new dialog, else null. */
	private String start() {
		// setup() runs create, start and resume. idle() then runs whatever start-up posted to the
		// main looper, so delayed dialogs and activity starts become visible.
		RecorderActivity act = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		idle();
		Intent next = shadowOf(act).getNextStartedActivity();
		// A started activity wins over a dialog: if both happened, only the activity's class name
		// is returned. getNextStartedActivity also consumes the intent, so the next start() does
		// not see it again.
		return next != null ? next.getComponent().getClassName() : newDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String newDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The same dialog object as last time means the screen opened nothing new.
		if (d == null || d == seen) {
			return null;
		}
		seen = d;
		// Reads the title from textView2, so this only works for dialogs whose layout has that
		// view.
		return ((TextView) d.findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void firstStartStoresFirststartAndDrawsALiteMode() {
		String firststart = db.getProperty("firststart", "-1");
		LiteMode mode = LiteMode.valueOf(db.getProperty("litemode", ""));
		// A missing property falls back to "-1", which parses to -1. The difference from now would
		// then be far above 60,000 and the assertion would fail.
		assertTrue(System.currentTimeMillis() - Long.parseLong(firststart) < 60000);
		// The drawn mode must be one of these three, so PAID_NO_LITE is never drawn on first
		// start.
		assertTrue(Arrays.asList(LiteMode.NAG, LiteMode.NAG_FULL, LiteMode.OLD).contains(mode));
		// Running onCreate again plays a second start; neither stored property may change.
		app.onCreate();
		assertEquals(firststart, db.getProperty("firststart", "-1"));
		assertEquals(mode.toString(), db.getProperty("litemode", ""));
	}

	@Test
	public void nagOpensInNagModesFrom200PicturesAtMostEvery3Minutes() {
		TrialHelper.setLiteMode(LiteMode.NAG, db);
		pictures(199);
		// With 199 pictures nothing opens; at 200 the nag opens. An immediate second start in the
		// same process opens nothing, because no looper time has passed within the 3-minute gap.
		assertNull(start());
		pictures(200);
		assertEquals(NagActivity.class.getName(), start());
		assertNull(start());
		// Clearing the per-process memory lets the nag show again. NAG_FULL nags just as NAG does,
		// while OLD never nags.
		newProcess();
		TrialHelper.setLiteMode(LiteMode.NAG_FULL, db);
		assertEquals(NagActivity.class.getName(), start());
		newProcess();
		TrialHelper.setLiteMode(LiteMode.OLD, db);
		assertNull(start());
	}

	@Test
	public void nagScreenCountsDownThenNotNowClosesItAndBuyOpensTheStore() {
		pictures(200);
		NagActivity nag = Robolectric.buildActivity(NagActivity.class).setup().get();
		Button notNow = (Button) nag.findViewById(R.id.notnow);
		// The button starts disabled and counts down from 6. Six seconds of main-looper time
		// enable it.
		assertEquals("Not now (6)", notNow.getText().toString());
		assertFalse(notNow.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(notNow.isEnabled());
		// Back is ignored even once the button is enabled; only the Not now click finishes the
		// screen.
		nag.onBackPressed();
		assertFalse(nag.isFinishing());
		notNow.performClick();
		assertTrue(nag.isFinishing());

		nag = Robolectric.buildActivity(NagActivity.class).setup().get();
		nag.findViewById(R.id.buy).performClick();
		// Buy starts a store intent for the app's own package and also finishes the nag.
		assertTrue(shadowOf(nag).getNextStartedActivity().getDataString().startsWith("market://details?id=com.dravania.fastburstcamera&"));
		assertTrue(nag.isFinishing());
	}

	@Test
	public void trialIsOfferedAfter7DaysWithOver200PicturesThenDaysLeftThenEndedOnce() throws Exception {
		TrialHelper.setLiteMode(LiteMode.NAG, db);
		pictures(201);
		// 6.9 days is short of 7, so with 201 pictures the nag still opens instead of the offer.
		db.setProperty("firststart", daysAgo(6.9));
		assertEquals(NagActivity.class.getName(), start());
		db.setProperty("firststart", daysAgo(7.1));
		// The nag was just shown in this process, so the process memory is cleared before the
		// 7.1-day start.
		newProcess();
		assertEquals("Try the full version", start());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the offer starts the trial. Its confirmation dialog is posted, so the looper
		// is idled before reading it.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("The full version is enabled", newDialog());
		assertTrue(FastBurstCameraApplication.isTrialEnabled());

		newProcess();
		assertEquals("Full functionality", start());
		// Just after acceptance the days-left dialog reports 6 days. Its body text is in textView1
		// while the title is in textView2.
		assertTrue(((TextView) seen.findViewById(R.id.textView1)).getText().toString().startsWith("You have 6 days left"));
		// a second camera screen in this process, before any camera opened: no days left again and,
		// while the trial runs, no ended notice
		assertEquals(NagActivity.class.getName(), start());

		// Backdating trialstart past 7 days ends the trial. The ended notice shows once, and the
		// next process falls back to the nag.
		db.setProperty("trialstart", daysAgo(7.1));
		newProcess();
		assertEquals("Your trial has ended", start());
		newProcess();
		assertEquals(NagActivity.class.getName(), start());
	}

	@Test
	public void trialOfferNotAtExactly200PicturesAndNotOnceDeclinedWithDontShow() {
		TrialHelper.setLiteMode(LiteMode.NAG, db);
		pictures(200);
		// Eight days have passed but there are exactly 200 pictures, so the nag opens. The offer
		// needs more than 200, which the 201 row added next provides.
		db.setProperty("firststart", daysAgo(8));
		assertEquals(NagActivity.class.getName(), start());
		pictures(201);
		newProcess();
		assertEquals("Try the full version", start());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox dontShow = (CheckBox) offer.findViewById(R.id.dontshow);
		assertTrue(dontShow.isShown());
		dontShow.setChecked(true);
		// Declining with don't-show checked suppresses the offer for good. trialstart keeps its
		// "-1" default, so it was never written.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		newProcess();
		assertEquals(NagActivity.class.getName(), start());
		assertEquals("-1", db.getProperty("trialstart", "-1"));
	}

	@Test
	public void whatsNewOnceOnEnglishSystemsWhenAnOlderVersionWasShown() {
		TrialHelper.setLiteMode(LiteMode.OLD, db);
		// With OLD, the first camera start shows no dialog and records the current version as
		// last_whatsnew.
		assertNull(start());
		assertEquals("8.0.8", db.getProperty("last_whatsnew", ""));
		db.setProperty("last_whatsnew", "8.0.7");
		// The German start shows nothing and leaves last_whatsnew unchanged, which is why the
		// English start that follows still shows the notice once.
		RuntimeEnvironment.setQualifiers("de");
		assertNull(start());
		RuntimeEnvironment.setQualifiers("en");
		assertEquals("What's new ?", start());
		assertNull(start());
	}

	@Test
	public void liteSavesTakeASecondButNotDuringATrial() throws Exception {
		Camera camera = initCamera(app, "160x120");
		// In the lite build the save reports at least 1000, one second.
		assertTrue(saveFrame(app, System.currentTimeMillis(), "") >= 1000);
		db.setProperty("trialstart", "" + System.currentTimeMillis());
		// The camera is initialized again after trialstart is written and before the second save,
		// which must then come in under 1000.
		app.initialize(camera);
		assertTrue(saveFrame(app, System.currentTimeMillis(), "") < 1000);
	}

	@Test
	public void aFailedSaveIsReportedAndItsStackStoredAsErrorstack() throws Exception {
		// A plain file is used as the custom save location, so writing a picture beneath it fails.
		File notADir = new File(app.getFilesDir(), "file");
		notADir.createNewFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationtype", "custom")
				.putString("customlocation", notADir.getPath()).commit();
		initCamera(app, "160x120");
		saveFrame(app, System.currentTimeMillis(), "");
		// The failure's stack trace is stored under the errorstack property and names the
		// JPEG-writing method. The logged throwable is the FileNotFoundException.
		assertTrue(db.getProperty("errorstack", "").contains("writeYuvAsJpgPlatform"));
		assertTrue(ShadowLog.getLogsForTag("crashlytics").get(0).throwable instanceof java.io.FileNotFoundException);
	}

	@Test
	public void appTurboReferralUnlocksTheFullVersionAndSaysSoOnce() {
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER");
		// The referrer extra is URL-encoded. A source other than the one matched below leaves the
		// app in lite mode.
		app.sendBroadcast(referral.putExtra("referrer", "utm_source%3Dother%26utm_medium%3Dbanner"));
		idle();
		assertTrue(app.isLiteVersion());
		app.sendBroadcast(referral.putExtra("referrer", "utm_source%3DAppTurbo%26utm_medium%3Dbanner%26utm_campaign%3Dspring"));
		idle();
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(ReferralDialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The dialog is started from outside an activity, so the intent carries
		// FLAG_ACTIVITY_NEW_TASK. The unlock is stored as lite mode PAID_NO_LITE.
		assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(app.isLiteVersion());
		assertEquals(LiteMode.PAID_NO_LITE, TrialHelper.getLiteMode(db));
		// putExtra changed referral in place, so this resends the unlocking referrer. Nothing
		// starts, which shows the dialog is shown only once.
		app.sendBroadcast(referral);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// The dialog screen is built from the captured intent, and OK finishes it.
		ReferralDialogActivity screen = Robolectric.buildActivity(ReferralDialogActivity.class, dialog).setup().get();
		screen.findViewById(R.id.ok).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void userPresentPostsTheAnnouncementOnceAndItsTapOpensTheCamera() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		List<Notification> posted = nm.getAllNotifications();
		assertEquals(1, posted.size());
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertTrue(shadowOf(posted.get(0).contentIntent).isActivityIntent());
		assertEquals(RecorderActivity.class.getName(), tap.getComponent().getClassName());
		// Cancelling the posted notification does not let a second unlock post it again. The
		// once-only rule therefore rests on stored state, not on whether the notification is still
		// showing.
		manager.cancelAll();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(0, nm.getAllNotifications().size());
	}
}
