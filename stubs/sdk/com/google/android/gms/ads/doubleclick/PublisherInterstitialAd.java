// Stand-in for the Google Mobile Ads SDK's doubleclick.PublisherInterstitialAd (legacy API),
// written for this project: the ads.InterstitialAd stand-in.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {
    public PublisherInterstitialAd(Context context) {
        super(context);
    }
}
