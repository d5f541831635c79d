// Stand-in for the Google Mobile Ads SDK's MediaContent, written for this project: the main image
// of a native ad, shown by formats.MediaView.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    Drawable getMainImage();
}
