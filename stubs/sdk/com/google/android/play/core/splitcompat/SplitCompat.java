// Stand-in for Play Core's SplitCompat, written for this project: the app is installed whole, with
// no split APKs to add, so install has nothing to do.
package com.google.android.play.core.splitcompat;

import android.content.Context;

/**
 * SplitCompat.install has nothing to add here and always reports success, without touching the
 * context.
 */
public class SplitCompat {
    public static boolean install(Context context) {
        return true;
    }
}
