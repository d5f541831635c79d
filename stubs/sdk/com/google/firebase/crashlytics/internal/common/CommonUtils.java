// Stand-in for Firebase Crashlytics' internal CommonUtils, written for this project: only the
// rooted-device check the code calls.
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class CommonUtils {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk"};

    /** True on a build signed with test keys or where an su binary or Superuser app is present. */
    public static boolean isRooted(Context context) {
        // Crashlytics skips the test-keys and su checks on an emulator. This stub makes no
        // emulator exception.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
