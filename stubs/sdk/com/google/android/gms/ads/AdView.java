// Stand-in for the Google Mobile Ads SDK's AdView (legacy API), written for this project: a
// banner that, once loaded, is a plain coloured view of its ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize size) {
        // Sets only the minimum width and height, and a second call is accepted, where the SDK
        // throws IllegalStateException.
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.getWidth() * density));
        setMinimumHeight((int) (size.getHeight() * density));
    }

    public void loadAd(AdRequest request) {
        loading = true;
        MobileAds.answerLoad(() -> {
            loading = false;
            if (destroyed) return;
            setBackgroundColor(Color.rgb(255, 193, 7));
            setContentDescription("Ad " + adUnitId);
            if (listener != null) listener.onAdLoaded();
        }, code -> {
            loading = false;
            if (!destroyed && listener != null) listener.onAdFailedToLoad(code);
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /** A plain banner has no refresh to pause. */
    public void pause() {
    }

    /** A plain banner has no refresh to resume. */
    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
