// Stand-in for the Google Mobile Ads SDK's AdLoader (legacy API), written for this project: a load
// gives a plain unified native ad whose headline, body and call to action name its unit id, with
// a coloured icon and main image.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final String adUnitId;
    private final AdListener adListener;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        adListener = builder.adListener;
        nativeListener = builder.nativeListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(() -> {
            if (nativeListener != null) nativeListener.onUnifiedNativeAdLoaded(plainAd(adUnitId));
        }, code -> {
            if (adListener != null) adListener.onAdFailedToLoad(code);
        });
    }

    private static UnifiedNativeAd plainAd(String adUnitId) {
        NativeAd.Image icon = new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.rgb(0, 150, 136));
            }

            @Override
            public Uri getUri() {
                // Always null; the SDK gives the Uri of the image asset.
                return null;
            }
        };
        return new UnifiedNativeAd() {
            @Override
            public String getHeadline() {
                return "Ad " + adUnitId;
            }

            @Override
            public String getBody() {
                return "Native ad for unit " + adUnitId;
            }

            @Override
            public String getCallToAction() {
                return "Open";
            }

            @Override
            public NativeAd.Image getIcon() {
                return icon;
            }

            @Override
            public MediaContent getMediaContent() {
                return () -> new ColorDrawable(Color.rgb(63, 81, 181));
            }

            @Override
            public void destroy() {
            }
        };
    }

    public static class Builder {
        private final String adUnitId;
        private AdListener adListener;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;

        public Builder(Context context, String adUnitId) {
            // The context is not kept, and the SDK's builder uses it.
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** The plain ad always has its icon and image as drawables, so options change nothing. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
