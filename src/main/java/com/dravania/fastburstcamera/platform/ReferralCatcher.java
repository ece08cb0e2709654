/*
 * Reads the install referrer broadcast, URL-decodes its query-style string and, when the first
 * parameter's value names the promotion source, turns the promotion on. enableAppTurbo shows the
 * promotion dialog only while the "appturbo" preference is false and then sets that preference, so
 * the dialog appears once. isAppTurboEnabled reads the same flag. isAppturboUnlockable separately
 * scans the installed packages for any of three package names.
 */
package com.dravania.fastburstcamera.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dravania.camera.LO;
import com.dravania.fastburstcamera.activities.ReferralDialogActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class ReferralCatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Pull out the referrer details
        String referrer = intent.getStringExtra("referrer");

        LO.i("RAW referal link "+referrer);

        if(referrer != null){
            // Try to decode the string
            String referrerString = "";
            try {
                referrerString = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Parameters are read by position, not by key: for "utm_source=X&utm_medium=Y" slot 0
            // holds X and slot 1 holds Y, whatever order the sender used.
            String [][] params  = new String[20][2];


            String []split = referrerString.split("\\&");

            for (int i=0;i<split.length;i++) {
                String paramKeyValue [] = split[i].split("\\=");

                params[i][0]=paramKeyValue[0];
                params[i][1]=paramKeyValue[1];
            }

            String utm_source = params[0][1]!=null?params[0][1]:"";
            String utm_medium = params[1][1]!=null?params[1][1]:"";
            String utm_campaign = params[2][1]!=null?params[2][1]:"";

            LO.i("Got referal link "+utm_source+" "+referrer);

            // The match is case-sensitive, unlike the package-name checks below.
            if (utm_source.equals("AppTurbo")) {
                ReferralCatcher.enableAppTurbo(context);
            }

        }

    }

    /**
     * Static synchronized, so concurrent calls run one at a time and a later caller finds the flag
     * already set.
     */
    public synchronized static void enableAppTurbo( Context context) {

        LO.i("Registered as APPTURBO promotion");
        SharedPreferences sharedPreferences = context.getSharedPreferences("referal", Context.MODE_PRIVATE);

        try {

            if (!sharedPreferences.getBoolean("appturbo", false)) {

                    Intent intent = new Intent(context, ReferralDialogActivity.class);
                    // required when starting from Application
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
            }

        } catch (Exception e) {
            LO.e("Failed to show appturbo dialog", e);
        }

        // The flag is set even if starting the dialog threw, so a failed display is not retried;
        // commit writes synchronously before the method returns.
        SharedPreferences.Editor editor = sharedPreferences
                .edit();
        editor.putBoolean("appturbo", true);
        editor.commit();
    }

    public static boolean isAppTurboEnabled(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("referal", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("appturbo", false);
    }

    public static boolean isAppturboUnlockable (Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        boolean found = false;
        for(PackageInfo pi : packs)
        {
            LO.i("packagename="+pi.packageName);
            if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015")
                    || pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday.2015")
                    || pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")) {
                found = true;
            }
        }

        return found;
    }


}
