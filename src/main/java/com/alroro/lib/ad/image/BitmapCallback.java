/*
 * Receives an asynchronously loaded bitmap, or a notice that loading failed.
 */
package com.alroro.lib.ad.image;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
    void onLoadFailed();
}
