// Stand-in for the Google Mobile Ads SDK's formats.NativeAd (legacy API), written for this
// project: only its Image asset type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
