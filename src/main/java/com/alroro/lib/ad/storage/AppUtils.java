package com.alroro.lib.ad.storage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateUtils;

/**
 * Helpers of the ad library: show-window checks, installed apps and opening links.
 */
public class AppUtils {

    /**
     * True once at least {@code minutes} minutes have passed since {@code lastMillis}; a last time
     * of 0 (never) has always elapsed.
     */
    public static boolean isIntervalElapsed(long lastMillis, int minutes) {
        return System.currentTimeMillis() - lastMillis >= minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the url in a new task, so the context need not be an Activity.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app handles the url
        }
    }

    /** Opens the package's store page. */
    public static void openAppStore(Context context, String packageName) {
        openUrl(context, "market://details?id=" + packageName);
    }
}
