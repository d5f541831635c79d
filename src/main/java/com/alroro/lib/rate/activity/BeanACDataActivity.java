/*
 * Hands the user to the app's store listing and closes itself at once, so it never shows a screen
 * of its own.
 */
package com.alroro.lib.rate.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Reached from the rate card after a high rating: opens the app's page in the store, where the
 * user rates it, and closes.
 */
public class BeanACDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The market: scheme needs a store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        finish();
    }
}
