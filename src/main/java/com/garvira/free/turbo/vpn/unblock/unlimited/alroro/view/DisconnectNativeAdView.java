/*
 * Shows a loaded native ad inside a frame whose layout, background colour, close button and entry
 * animation come from a config bean that is re-read each time the layout id is chosen. showAd has
 * two routes. An AdmobNativeAd populates the frame itself through renderNativeLayout. Any other ad
 * goes through bindAdContent, which fills the headline, body and image by hand and then binds the
 * ad to the inner layout. Both routes register adListener, set up the close button and play the
 * scale animation. The listener reloads the ad after a click or after the user leaves the app, and
 * detaching the view unbinds the ad.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.base.AdEventListener;
import com.alroro.lib.ad.image.ImageLoader;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import app.util.ExitAdGate;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model.DisconnectVpnAdShowBean;
import app.util.AppUtils;

public class DisconnectNativeAdView extends FrameLayout implements View.OnClickListener {

    private Context context;

    /**
     * The last ad handed to showAd; the listener, reloadAd, retryShowAd and onDetachedFromWindow
     * all act on it.
     */
    private NativeAdBase nativeAd;

    private ImageView adImageView;

    private TextView headlineView;

    private TextView bodyView;

    private ContentLoadingProgressBar progressBar;

    private ImageView closeButton;

    /**
     * Set by the listener's onClick and cleared by each manual bind; retryShowAd does nothing
     * while it is false.
     */
    private boolean adClicked;

    /**
     * Passed as the placement when retryShowAd re-shows the ad.
     */
    private String adKey = "";

    /**
     * Inner container that the ad is bound to; its layout params are kept so
     * ensureAdLayoutAttached can re-add it after the frame is emptied.
     */
    private ViewGroup adLayout;
    private ViewGroup.LayoutParams adLayoutParams;

    /**
     * Refreshed by every getLayoutId call; when it is null the code falls back to the base layout,
     * the default colour, an always-visible close button and no animation.
     */
    private DisconnectVpnAdShowBean showBean;

    private AdEventListener adListener = new AdCallbacks() {

        @Override
        public void onLeftApp() {
            super.onLeftApp();
            // Admob ads are reloaded here, when the user leaves the app, while other ads are
            // reloaded at once in onClick.
            if (nativeAd instanceof AdmobNativeAd) {
                nativeAd.reload();
            }
        }

        @Override
        public void onClick() {
            // Unbinding here detaches the clicked ad from the view, and the progress bar stays
            // visible until a later bind hides it.
            adClicked = true;
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }
            nativeAd.unbindView();
            if (!(nativeAd instanceof AdmobNativeAd)) {
                nativeAd.reload();
            }
        }
    };

    public DisconnectNativeAdView(Context context) {
        this(context, null);
    }

    public DisconnectNativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating in the constructor runs getLayoutId, so showBean is already loaded before the
     * first showAd.
     */
    public DisconnectNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
    }

    /**
     * Returns false and hides the view when the ad is null or not yet loaded; otherwise it makes
     * the view visible, renders the ad, paints the background and returns true.
     */
    public boolean showAd(String placement, NativeAdBase nativeAd) {
        if (nativeAd != null && nativeAd.isLoaded()) {
            setVisibility(VISIBLE);
            if (nativeAd instanceof AdmobNativeAd) {
                renderNativeLayout(nativeAd);
            } else {
                bindAdContent(nativeAd);
            }
            applyCornerBackground();
        } else {
            setVisibility(GONE);
            return false;
        }
        return true;
    }

    private void renderNativeLayout(NativeAdBase nativeAd) {
        // Clearing the children first lets populate build the layout fresh; getLayoutId also
        // re-reads the config at this point.
        removeAllViews();
        ((AdmobNativeAd) nativeAd).populate(this, getLayoutId());
        nativeAd.setEventListener(adListener);
        this.nativeAd = nativeAd;
        setupCloseButton();
        startScaleAnimation();
    }

    public void retryShowAd() {
        if (!adClicked) {
            return;
        }
        showAd(adKey, nativeAd);
    }

    /**
     * Requires the inflated layout to contain every looked-up id. The order matters: any earlier
     * binding is dropped before the ad is bound to adLayout, so one ad is never bound to two
     * views. The frame's own click listener is cleared, so only the bound layout receives ad
     * clicks.
     */
    private boolean bindAdContent(NativeAdBase nativeAd) {
        adImageView = findViewById(R.id.ad_image);
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        progressBar = findViewById(R.id.progressForwarding);
        adLayout = findViewById(R.id.native_ad_layout);
        closeButton = findViewById(R.id.iv_close_ad);
        adLayoutParams = adLayout.getLayoutParams();
        closeButton.setOnClickListener(this);
        // indexOfChild only checks direct children, so if adLayout is nested or detached, the
        // frame is emptied and adLayout becomes its only child with its original params.
        ensureAdLayoutAttached(nativeAd);
        this.nativeAd = nativeAd;
        setupCloseButton();
        headlineView.setText(nativeAd.headlineText);
        bodyView.setText(nativeAd.bodyText);
        progressBar.setVisibility(INVISIBLE);
        ImageLoader.loadIconOrDefault(context, nativeAd.imageUrl, adImageView);
        nativeAd.unbindView();
        setOnClickListener(null);

        nativeAd.setEventListener(adListener);

        nativeAd.bindView(adLayout);

        // Resetting here makes retryShowAd wait for a fresh click on this binding.
        adClicked = false;
        this.nativeAd = nativeAd;
        startScaleAnimation();
        return true;
    }

    public void reloadAd() {
        if (nativeAd != null) {
            nativeAd.reload();
        }
    }

    public void clearAd() {
    }

    private void ensureAdLayoutAttached(NativeAdBase ad) {
        if (indexOfChild(adLayout) == -1) {
            removeAllViews();
            ViewParent oldParent = adLayout.getParent();
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(adLayout);
            }
            addView(adLayout, adLayoutParams);
        }
    }

    /**
     * With no config, layout type 1 and the default colour are used. Type 3 paints ad_view_bg, and
     * every other type paints native_ad_layout.
     */
    private void applyCornerBackground() {
        int layoutType = 1;
        String bgColor = "#F6F3DE";
        if (showBean != null) {
            layoutType = showBean.mActionLayoutType;
            bgColor = showBean.background;
        }

        View adBg;
        if (layoutType == 3) {
            adBg = findViewById(R.id.ad_view_bg);
        } else {
            adBg = findViewById(R.id.native_ad_layout);
        }

        // only the bottom corners are rounded
        float radius = AppUtils.dipToPixels(context, 6);
        float[] radiusArray = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
        AppUtils.setGradientBackground(adBg, radiusArray, AppUtils.parseColorOrDefault(context, bgColor));
    }

    /**
     * With no config the button is shown at once. With a config, a mCloseAdShow of false hides it.
     * A delay of 100 ms or less shows the chosen image immediately, while for example 101 hides
     * the button and reveals it 101 ms later.
     */
    private void setupCloseButton() {
        closeButton = findViewById(R.id.iv_close_ad);
        closeButton.setOnClickListener(this);

        if (showBean == null) {
            closeButton.setVisibility(VISIBLE);
            return;
        }

        // close button
        if (showBean.mCloseAdShow) {
            if (showBean.mCloseAdDelayImg > 100) {
                closeButton.setVisibility(GONE);
                postDelayed(() -> updateCloseImage(), showBean.mCloseAdDelayImg);
            } else {
                updateCloseImage();
            }
        } else {
            closeButton.setVisibility(GONE);
        }
    }

    /**
     * Types 1 to 6 select a drawable; any other value keeps the current image, but the button is
     * still made visible.
     */
    private void updateCloseImage() {
        if (closeButton == null) return;
        int type = 1;
        if (showBean != null) {
            type = showBean.mCloseAdTypeImg;
        }

        switch (type) {
            case 1:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close_one);
                break;
            case 2:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close_two);
                break;
            case 3:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close_three);
                break;
            case 4:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close_four);
                break;
            case 5:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close_five);
                break;
            case 6:
                closeButton.setImageResource(R.drawable.ic_disconnect_ad_close_six);
                break;
        }
        closeButton.setVisibility(VISIBLE);
    }

    /**
     * Closing only hides the frame; the ad stays bound until the view is detached.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_close_ad) {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (nativeAd != null) {
            nativeAd.unbindView();
        }
    }

    /**
     * Has a side effect: it refreshes showBean and forces its layout type to 3, so whenever a
     * config exists the result is layout_native_ad_view_disconnect3 and later reads of the bean
     * see type 3.
     */
    private int getLayoutId() {
        showBean = ExitAdGate.getDisconnectAdConfig(context.getApplicationContext());
        if (showBean != null) {
            showBean.mActionLayoutType = 3;
        }
        if (showBean == null) {
            return R.layout.layout_native_ad_view_disconnect;
        } else {
            if (showBean.mActionLayoutType == 2) {
                return R.layout.layout_native_ad_view_disconnect2;
            } else if (showBean.mActionLayoutType == 3) {
                return R.layout.layout_native_ad_view_disconnect3;
            } else {
                return R.layout.layout_native_ad_view_disconnect;
            }
        }
    }

    /**
     * Runs only when mAdAnimatorType is positive. With the pivot at the top, the view grows
     * downward from zero to full height over mShowAnimatorTime milliseconds.
     */
    private void startScaleAnimation() {
        if (showBean != null && showBean.mAdAnimatorType > 0) {
            setPivotY(0);
            ObjectAnimator expandAnim = ObjectAnimator.ofFloat(this, "scaleY", 0, 1);
            expandAnim.setDuration(showBean.mShowAnimatorTime);
            expandAnim.start();
        }
    }

}
