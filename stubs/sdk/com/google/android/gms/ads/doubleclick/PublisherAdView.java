// Stand-in for the Google Mobile Ads SDK's doubleclick.PublisherAdView (legacy API), written for
// this project: the ads.AdView stand-in banner, sized by the first of its sizes.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... sizes) {
        // Uses sizes[0] only; the SDK may serve any.
        setAdSize(sizes[0]);
    }
}
