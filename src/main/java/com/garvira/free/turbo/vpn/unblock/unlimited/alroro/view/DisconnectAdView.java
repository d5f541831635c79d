/*
 * Holds a native ad layout with an image, icon, headline, body, call-to-action and a loading bar.
 * It inflates the layout into itself, keeps a reference to each part, and unbinds the current ad's
 * view when the view leaves the window. A click listener can be registered with
 * setOnAdClickListener.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.nativead.AdmobNativeAd;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

public class DisconnectAdView extends FrameLayout {

    private Context context;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView headlineText;
    private TextView bodyText;
    private TextView ctaText;
    private ContentLoadingProgressBar progressBar;
    private RelativeLayout adLayout;
    private NativeAdBase ad;
    private boolean clicked;
    private OnAdClickListener onAdClickListener;


    public DisconnectAdView(Context context) {
        this(context, null);
    }

    public DisconnectAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisconnectAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new AdCallbacks() {
            @Override
            public void onClick() {
                clicked = true;
                if (onAdClickListener != null){
                    onAdClickListener.onAdClick();
                }

                if (!(ad instanceof AdmobNativeAd)) {
                    ad.reload();
                }
                progressBar.setVisibility(View.VISIBLE);
                ad.unbindView();
            }

        };

        this.context = context;
        initViews();
    }

    /**
     * Unbinds the current ad when the view leaves the window. The null check covers a view that
     * never had an ad set.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ad != null){
            ad.unbindView();
        }
    }

    /**
     * Inflates the ad layout straight into this FrameLayout and looks up each part by id;
     * progressForwarding is the loading bar.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_disconnect_ad, this, true);
        adImage = findViewById(R.id.ad_image);
        adIcon = findViewById(R.id.ad_icon);
        headlineText = findViewById(R.id.ad_headline);
        bodyText = findViewById(R.id.ad_body);
        ctaText = findViewById(R.id.ad_call_to_action);
        progressBar = findViewById(R.id.progressForwarding);

        adLayout = findViewById(R.id.layout_ad);
        adLayout.getLayoutParams();
    }



    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setOnAdClickListener(OnAdClickListener listener){
        onAdClickListener = listener;
    }
    /**
     * Single-method callback, onAdClick, for reacting to a click on the ad.
     */
    public interface OnAdClickListener{
        void onAdClick();
    }


}
