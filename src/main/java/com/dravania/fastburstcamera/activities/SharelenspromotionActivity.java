/*
 * Shows a two-button prompt, and either button stores the property "sharelenspromo" = "done"
 * through a database helper and closes the screen. The accept button first tries to open an app
 * listing through a market URI; if that throws, it tries a second store URI and ignores any
 * failure there.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;

public class SharelenspromotionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rangepicker);

        // Declared final so both anonymous click listeners can capture and share this one helper
        // instance.
        final BurstDatabaseHelper bdh = new BurstDatabaseHelper(this);

        Button noThanks = (Button) findViewById(R.id.button2);
        Button yes = (Button) findViewById(R.id.button1);

        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the decline before finishing keeps the choice persisted once the
                // activity is gone.
                bdh.setProperty("sharelenspromo", "done");
                SharelenspromotionActivity.this.finish();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when nothing handles the market
                // scheme, which the catch below treats as the cue for the fallback URI.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.dravania.sharelens_giab"));
                    startActivity(intent);
                } catch (Exception all) {
                    // No Play Store available; fall back to the Samsung store
                    try {
                        String samsungapps = "samsungapps://ProductDetail/com.dravania.sharelens";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(samsungapps));
                        startActivity(intent);
                    } catch (Exception notImportant) {
                    }
                }
                // Runs after either store attempt, even when neither opened, so the prompt counts
                // as handled either way.
                bdh.setProperty("sharelenspromo", "done");
                SharelenspromotionActivity.this.finish();
            }
        });
    }
}
