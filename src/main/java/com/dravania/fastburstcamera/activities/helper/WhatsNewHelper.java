/*
 * Decides on each call whether to show a "What's new" dialog listing the app's change history, and
 * shows it when needed. Its state lives in properties of BurstDatabaseHelper: "currentversion"
 * holds the installed version name seen on the last call, and "last_whatsnew" holds the value of
 * WHATSNEW that was last recorded. showWhatsNew reads the installed version from the
 * PackageManager and compares the stored marker with WHATSNEW. It sends install or update tracking
 * events, builds the change log as one string and opens it through DialogHelper with a single OK
 * button.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

/**
 * Stateless apart from the static marker; each call creates a new BurstDatabaseHelper, so all
 * persistent state goes through its property store.
 */
public class WhatsNewHelper {

    /**
     * Marker compared with the stored "last_whatsnew" value. Changing it makes the dialog appear
     * once more for every English-language user whose stored marker differs. The first version
     * heading in the dialog text is a separate literal and does not follow this field.
     */
    public static String WHATSNEW = "8.0.8";

    /**
     * Returns true only when the dialog was built and shown. forceShow skips both the language
     * check and the "already seen" check. parent supplies the configuration and the database
     * helper, and context supplies the package manager and the dialog.
     */
    public boolean showWhatsNew(Activity parent, boolean forceShow, Context context) {
        // Reads the locale from a copy of the activity's current configuration, so the check
        // follows the language the user has set right now.
        Configuration configuration = new Configuration(parent.getResources().getConfiguration());
        // Only the language code is compared, so any English locale passes: "en" with region GB or
        // US gives true, while "de" gives false.
        boolean englishLanguage = configuration.locale.getLanguage().equals("en");
        // Returns before any database write. A non-English user therefore never has
        // "currentversion" or "last_whatsnew" stored. If they later switch to English, the empty
        // marker is handled as a first install and no dialog appears.
        if (!forceShow && !englishLanguage) {
            // Skip whats-new if not english language.
            return false;
        }

        // Fallback used when the package lookup fails. In that case "unknown" is what gets stored
        // as "currentversion" and sent in tracking events.
        String currentVersion = "unknown";
        try {
            // Reads versionName of this app's own package; flags 0 request no extra package
            // details.
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only printed; the method carries on with the fallback value.
            e.printStackTrace();
        }
        // Check last version
        BurstDatabaseHelper burstDatabaseHelper = new BurstDatabaseHelper(parent);
        // The default "unknown" stands for "never stored". It is the same text as the fallback
        // above, so the two cases cannot be told apart later.
        String lastVersion = burstDatabaseHelper.getProperty("currentversion", "unknown");
        // Check last whats-new version
        String lastWhatsNewVersion = burstDatabaseHelper.getProperty("last_whatsnew", "");
        // Plain string inequality, not a version ordering. A stored "8.0.7" against "8.0.8" gives
        // true, and so would any other differing value.
        boolean newVersion = (!lastWhatsNewVersion.equals(WHATSNEW));

        // A new install is detected only when neither property has been stored yet. If
        // "currentversion" exists but the marker is empty, no install event is sent.
        if (lastVersion.equals("unknown") && lastWhatsNewVersion.equals("")) {
            FastBurstCameraApplication.trackEvent("newinstall " + currentVersion);
        }

        // First install
        if (lastWhatsNewVersion.equals("")) {
            // On first run the marker is recorded at once and newVersion is cleared. A fresh
            // install therefore never sees the dialog unless forceShow is set, and later calls
            // compare against the current marker.
            newVersion = false;
            burstDatabaseHelper.setProperty("last_whatsnew", WHATSNEW);
        }
        // Written on every call that passes the language check, including calls that return false
        // next. As a result, lastVersion in a later update event is the version seen on the
        // previous call, not necessarily the previous release.
        burstDatabaseHelper.setProperty("currentversion", currentVersion);
        // Most launches end here: the marker matches WHATSNEW and the dialog was not forced.
        if (!forceShow && !newVersion) {
            return false;
        }
        // Sends the update event only for a real marker change. A forced display of an
        // already-seen marker sends nothing, e.g. "update 8.0.8 from 8.0.7".
        if (newVersion) {
            FastBurstCameraApplication.trackEvent("update " + currentVersion + " from " + lastVersion);
        }
        // Records the marker before the dialog is shown, so the dialog counts as seen even if the
        // user leaves it without pressing OK.
        burstDatabaseHelper.setProperty("last_whatsnew", WHATSNEW);
        // Change log, newest first. Each entry is a "Version ... (date)" heading followed by
        // bullet lines ending in "\n", and the last bullet of an entry adds "\n\n" to leave a
        // blank line before the next heading.
        StringBuilder buffer = new StringBuilder();
        buffer.append("Version 8.0.8 (21st of May 2020)\n");
        buffer.append("•Fixed issue with app perms").append("\n\n");
        buffer.append("Version 8.0.7 (14th of May 2020)\n");
        buffer.append("•Better error message. If you are getting SD card error, be sure to check your app permissions").append("\n\n");
        buffer.append("Version 8.0.6 (14th of May 2020)\n");
        buffer.append("•Added better crash reporting").append("\n\n");
        buffer.append("Version 8.0.5 (12th of May 2020)\n");
        buffer.append("•Fixed issue with SD Cards for Android 10 devices").append("\n\n");
        buffer.append("Version 8.0.2 (4th of January 2020)\n");
        buffer.append("•Added support 64 bit devices").append("\n\n");
        buffer.append("Version 7.0.1 (21st of September 2017)\n");
        buffer.append("•Added support for Android 8 devices").append("\n");
        buffer.append("•Removed ads in lite version").append("\n");
        buffer.append("•Speed improvements").append("\n\n");

        buffer.append("Version 6.1.8 (26th of july 2016)\n");
        buffer.append("•Added support for new Android 6 permissions").append("\n\n");

        buffer.append("Version 6.1.6 (25th of july 2016)\n");
        buffer.append("•Speed improvements").append("\n\n");

        buffer.append("Version 6.1.5 (20th of october 2015)\n");
        buffer.append("•Fixed crash issue for Nexus 5x").append("\n\n");

        buffer.append("Version 6.0.7 (25th of january 2015)\n");
        buffer.append("•Added touch-to-shoot option back (after popular request)").append("\n\n");

        buffer.append("Version 6.0.2 (29th of december 2014)\n");
        buffer.append("•Major release").append("\n");
        buffer.append("•Improved user interface").append("\n");
        buffer.append("•Many performance improvements").append("\n\n");

        buffer.append("Version 5.0.0 (6th of october 2014)\n");
        buffer.append("•Fixed issue with rate popups!").append("\n\n");


        buffer.append("Version 4.5.4 (6th of april 2014)\n");
        buffer.append("•Support for iBlazr flash ( see iblazr.com ) ").append("\n\n");

        buffer.append("Version 4.5.2 (15th of march 2014)\n");
        buffer.append("•Fixed issue with .old files being created").append("\n\n");

        buffer.append("Version 4.4.8 (22th of december 2013)\n");
        buffer.append("•Fixed rotation issue on front camera").append("\n\n");

        buffer.append("Version 4.4.6 (24th of november 2013)\n");
        buffer.append("•Improved performance for low-end phones").append("\n\n");

        buffer.append("Version 4.4.5 (2th of november 2013)\n");
        buffer.append("•Support for Android KitKat (latest version of Android)").append("\n\n");

        buffer.append("Version 4.4.1 (15th of september 2013)\n");
        buffer.append("•Removed ads in paid version - sorry, this was a bug").append("\n\n");

        buffer.append("Version 4.4.0 (14th of september 2013)\n");
        buffer.append("•Added new Night Mode function. Use this to shoot at night or when light is sparse").append("\n\n");

        buffer.append("Version 4.3.5 (1st of juli 2013)\n");
        buffer.append("•Added support for auto-upload for Google Plus and Dropbox. Set the storage location to \"Camera\" for this to work").append("\n");
        buffer.append("•Fixed issue with volume being changed after app exit").append("\n");
        buffer.append("•Added directory picker for custom storage location").append("\n\n");

        buffer.append("Version 4.3.4 (16th of june 2013)\n");
        buffer.append("•Fixed bug when rotating phone during creation of gif animation").append("\n");
        buffer.append("•Improved crash reporting").append("\n\n");

        buffer.append("Version 4.3.1 (11th of may 2013)\n");
        buffer.append("•Fixed crash bug").append("\n\n");

        buffer.append("Version 4.3.0 (21st of april 2013)\n");
        buffer.append("•Fixed issue with saving photos on some devices").append("\n\n");

        buffer.append("Version 4.2.0 (8th of april 2013)\n");
        buffer.append("•Fixed bug on Nexus7").append("\n\n");

        buffer.append("Version 4.1.9 (4th of april 2013)\n");
        buffer.append("•Fixed SD Card message issue on Sony Xperia P").append("\n\n");

        buffer.append("Version 4.1.8 (17th of march 2013)\n");
        buffer.append("•Enabled \"Take Photo\" option from other apps").append("\n");
        buffer.append("•Fixed minor bugs").append("\n\n");

        buffer.append("Version 4.1.7 (10th of march 2013)\n");
        buffer.append("•Added new flash modes (full version)").append("\n\n");

        buffer.append("Version 4.1.5 (3rd of march 2013)\n");
        buffer.append("•Added new photo management features").append("\n");
        buffer.append("•Updated user interface").append("\n");
        buffer.append("•New version of Aviary editor").append("\n\n");

        buffer.append("Version 4.0.8 (11th of january 2013)\n");
        buffer.append("•Added support for shooting by using volume buttons").append("\n\n");

        buffer.append("Version 4.0.2 (30th of december 2012)\n");
        buffer.append("•Add photo filters and editor").append("\n");
        // This bullet is added only outside the lite version, so the two editions show slightly
        // different text for this entry.
        if (!FastBurstCameraApplication.instance.isLiteVersion()) {
            buffer.append("•Added internet permission to enable license check and bug reporting").append("\n");
        }
        buffer.append("•Fixed issue with missing collages").append("\n\n");

        buffer.append("Version 4.0.0 (8th of december 2012)\n");
        buffer.append("•Minor bug fixes").append("\n");
        buffer.append("•Improved UI for 4.x devices").append("\n\n");

        buffer.append("Version 3.6.0 (17th of november 2012)\n");
        buffer.append("•New shooting modes :").append("\n");
        buffer.append("•Pre-shot").append("\n");
        buffer.append("•Motion trigger").append("\n\n");

        // These bullets follow a blank line with no heading of their own, so in the dialog they
        // appear as part of the 3.6.0 block.
        buffer.append("•Added screen brightnes toggle").append("\n");
        buffer.append("•Bug fixes").append("\n\n");

        buffer.append("Version 3.5.0 (23th of august 2012)\n");
        buffer.append("•Bugfix/performance release").append("\n\n");

        buffer.append("Version 3.1.7 (6th of august 2012)\n");
        buffer.append("•Added GIF animations as a full feature").append("\n");
        buffer.append("•Fixed issue with orientation on front camera").append("\n");
        buffer.append("•Added french language").append("\n\n");

        buffer.append("Version 3.1.6 (24th of july 2012)\n");
        buffer.append("•Improved shot rate in low-light conditions").append("\n");
        buffer.append("•Fixed focus issues on Galaxy Note devices").append("\n\n");

        buffer.append("Version 3.1.5 (12th of july 2012)\n");
        buffer.append("•Added japanese language support").append("\n");
        buffer.append("•Fixed FC issues on 4.0 devices again (sorry for all the updates, but I really want these bugs to be fixed!)").append("\n\n");

        buffer.append("Version 3.1.4 (11th of july 2012)\n");
        buffer.append("•Fixed FC issues on 4.0 devices").append("\n\n");

        buffer.append("Version 3.1.3 (4th of july 2012)\n");
        buffer.append("•Fixed memory settings restart loop").append("\n\n");

        buffer.append("Version 3.1.2 (3rd of july 2012)\n");
        buffer.append("•Fixes for crashes on Android 2.2 devices").append("\n\n");

        buffer.append("Version 3.1.0 (1st of july 2012)\n");
        buffer.append("•Added support for front camera").append("\n\n");

        buffer.append("Version 3.0.9 (26th of june 2012)\n");
        buffer.append("•Fixed minor Facebook sharing bug on Sony devices").append("\n");
        buffer.append("•Added German language").append("\n\n");

        buffer.append("Version 3.0.8 (22th of june 2012)\n");
        buffer.append("•Deleted photos are now also deleted from the Gallery app").append("\n");
        buffer.append("•Added korean and danish language support").append("\n\n");

        buffer.append("Version 3.0.3 (19th of may 2012)\n");
        buffer.append("•Fixed issue with some Galaxy S2 phones").append("\n\n");

        buffer.append("Version 3.0.0 (7th of may 2012)\n");
        buffer.append("•Fixed crash bug in Collage Creator").append("\n");
        buffer.append("•Major performance increase for some slower devices").append("\n\n");

        buffer.append("Version 2.2.2 (19th of february 2012)\n");
        buffer.append("•Focus and zoom can be done by tapping/scrolling on viewfinder ( full version only - must be enabled in preferences)").append("\n");
        buffer.append("•Added time stretch effect for GIF animations").append("\n\n");

        buffer.append("Version 2.2.1 (5th of february 2012)\n");
        buffer.append("•Added film strip and other effects for collages").append("\n\n");

        buffer.append("Version 2.1.9 (29th of january 2012)\n");
        buffer.append("•Added multiple photo delete option").append("\n");
        buffer.append("•Added GIF animation feature (beta)").append("\n\n");

        buffer.append("Version 2.1.8 (8th of january 2012)\n");
        buffer.append("•Fixed issue with disappearing photos on some devices").append("\n\n");

        buffer.append("Version 2.1.7 (1st of january 2012)\n");
        buffer.append("•Added more options for save location and labels").append("\n");
        buffer.append("•Fixed save bug on Galaxy Nexus").append("\n\n");

        buffer.append("Version 2.1.6 (15th of december 2011)\n");
        buffer.append("•Fixed issue with ICS devices").append("\n\n");

        buffer.append("Version 2.1.5 (5th of december 2011)\n");
        buffer.append("•Added Live Wallpaper. Now you can see your fast burst bursts as a live wallpaper").append("\n\n");

        buffer.append("Version 2.1.4 (28th of november 2011)\n");
        buffer.append("•When viewing pictures, holding the arrow button will cycle trough the pictures").append("\n");
        buffer.append("•Fixes issues with collage creation (still work in progress)").append("\n\n");

        buffer.append("Version 2.1.3 (22th of november 2011)\n");
        buffer.append("•Fixed facebook sharing bug").append("\n");
        buffer.append("•Fixed more Dell issues").append("\n\n");

        buffer.append("Version 2.1.2 (13th of november 2011)\n");
        buffer.append("•Various bugfixes.").append("\n\n");

        buffer.append("Version 2.1.1 (10th of november 2011)\n");
        buffer.append("•Fixed startup bug on some Dell devices.").append("\n\n");

        buffer.append("Version 2.1.0 (29th of october 2011)\n");
        buffer.append("•Improved performance when shooting.").append("\n");
        buffer.append("•Fixed out-of-memory crash bug.").append("\n\n");

        buffer.append("Version 2.0.5 (25th of september 2011)\n");
        buffer.append("•Fixed issue when rotating phone in picture viewer.").append("\n\n");

        buffer.append("Version 2.0.4 (19th of september 2011)\n");
        buffer.append("•Fixed issue with aspect ratio in viewfinder.").append("\n\n");

        buffer.append("Version 2.0.2 (11th of september 2011)\n");
        buffer.append("•Speed improvements - now up to 25 pictures pr. second on high-end phones.").append("\n");
        buffer.append("•New setting : set delay between pictures").append("\n");
        buffer.append("•New setting : remove screen blink when shooting").append("\n\n");

        buffer.append("Version 2.0.0 (27th of august 2011)\n");
        buffer.append("•MAJOR improvement in burst size - now up to 100 pictures in a burst!\nYou can test this by selecting \"All Available\" in the Memory Buffer Size preference.").append("\n\n");

        buffer.append("Version 1.3.1 (9th of august 2011)\n");
        buffer.append("•Improved zoom on some HTC devices").append("\n\n");

        buffer.append("Version 1.3.0 (6th of august 2011)\n");
        buffer.append("•New memory option. This will allow high-end devices to take more photos").append("\n\n");
        buffer.append("•Possible fix for zoom on some HTC devices").append("\n\n");

        buffer.append("Version 1.2.9 (1st of august 2011)\n");
        buffer.append("•Corrected orientation of photos on tablets and some other devices").append("\n\n");

        buffer.append("Version 1.2.8 (4th of july 2011)\n");
        buffer.append("•Fixed crash issue with shutter control on some devices").append("\n\n");

        buffer.append("Version 1.2.6 (27th of june 2011)\n");
        buffer.append("•Added shoot anywhere option in preferences").append("\n\n");

        buffer.append("Version 1.2.3 (13th of june 2011)\n");
        buffer.append("•Added memory usage preferences").append("\n");
        buffer.append("•Fixed zoom bug on Nexus S").append("\n\n");

        buffer.append("Version 1.2.2 (30th of may 2011)\n");
        buffer.append("•Fixed various crash bugs").append("\n\n");

        buffer.append("Version 1.2.1 (29th of may 2011)\n");
        buffer.append("•Fixed issue with zoom lever").append("\n\n");

        buffer.append("Version 1.2.0 (28th of may 2011)\n");
        buffer.append("•Picture preview on main screen").append("\n");
        buffer.append("•Burst list").append("\n");
        buffer.append("•Share bursts or single pictures").append("\n");
        buffer.append("•Browse pictures in burst").append("\n");
        buffer.append("•What's new dialog when updating to new version").append("\n");
        buffer.append("•Various bug fixes").append("\n");

        // Written as "false" each time the dialog is about to be shown; nothing in this method
        // reads it back.
        burstDatabaseHelper.setProperty("show_whatsnew", "false");
        // Passes the title, the built text, an empty string, a single button and null to
        // DialogHelper, then calls show() on the returned builder. The button's label is "OK" and
        // its action body is empty, so pressing it runs no extra code here.
        DialogHelper.createCustomDialogBuilder(context, burstDatabaseHelper, "What's new ?", buffer.toString(), "", new DialogButton() {

                                                                               @Override
                                                                               public String getName() {
                                                                                   return "OK";
                                                                               }

                                                                               @Override
                                                                               public void action() {

                                                                               }
                                                                           }
                , null).show();
        // Reached only after the marker was stored and show() was called.
        return true;

    }

}
