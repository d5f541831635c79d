/*
 * Shows a dialog-style window before disconnecting, with a native ad for the "will_disconnect"
 * placement and cancel and disconnect buttons. initData finds the views and wires both buttons to
 * one listener, and initViews then picks the ad and lays it out, so initData must run first. A
 * disconnect press calls onConnectFailed on a running VPN and sets result 4, while cancel reloads
 * the ad and sets RESULT_CANCELED; both then finish. The chosen action is logged with the
 * disconnect_dialog_show event when the activity is destroyed.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.BeanAdShow;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.alroro.lib.stat.StatAgent;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view.DisconnectNativeAdView;

import app.util.ExitAdGate;
import app.util.adconfig.DisconnectAdConfig;
import app.util.AppUtils;

public class VpnDisconnectAdShowActivity extends BaseActivity {

    private BeanVpnAgent vpnAgent;
    private TextView cancelButton;
    private TextView disconnectButton;
    private DisconnectNativeAdView adView;
    private View dividerView;

    /**
     * Back is ignored when a disconnect ad config exists with mLimitBack set. With no config, or
     * with mLimitBack false, it works as usual.
     */
    @Override
    public void onBackPressed() {
        if (ExitAdGate.getDisconnectAdConfig(getApplicationContext()) == null || !ExitAdGate.getDisconnectAdConfig(getApplicationContext()).mLimitBack) {
            super.onBackPressed();
        }
    }


    /**
     * Stays "other" unless a button changes it, so closing by back or any other route logs
     * "other".
     */
    private String closeAction = "other";
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.disconnect_button) {
                // disconnect vpn
                if (vpnAgent.isVpnRunning()) {
                    vpnAgent.onConnectFailed(getClass().getName());
                    // Result 4 is set only when the VPN was running; a disconnect press on a
                    // stopped VPN still finishes the activity.
                    VpnDisconnectAdShowActivity.this.setResult(4);
                }
                closeAction= "disconnect";
            } else if (viewId == R.id.cancel_button) {
                // Cancel reloads the ad view before finishing; disconnect does not.
                adView.reloadAd();
                closeAction="cancel";
                VpnDisconnectAdShowActivity.this.setResult(RESULT_CANCELED);
            }
            VpnDisconnectAdShowActivity.this.finish();
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ad cleanup and the event log run after the base class's onDestroy.
        adView.clearAd();
        StatAgent.onEventKeyValue(this,"disconnect_dialog_show","action",closeAction);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground asks the ad view to show its ad again.
        adView.retryShowAd();
    }

    private void showAd(NativeAdBase adBase){
        adView.showAd("will_disconnect",adBase);
    }

    @Override
    public void initViews() {

        vpnAgent = BeanVpnAgent.getInstance(this);
        AdBase adBase = new BeanAdShow.Builder(VpnDisconnectAdShowActivity.this)
                .placements("will_disconnect")
                .vpnCountry(AppUtils.getCurrentFlag())
                .build().pickAd();
        // The cast assumes pickAd() returned a native ad or null. Any other AdBase type throws
        // ClassCastException here.
        showAd((NativeAdBase) adBase);
        // When enabled, 8 dp side margins are applied to the ad view, for example 24 px at density
        // 3.0.
        if (DisconnectAdConfig.isMarginEnabled()) {
            int margin = AppUtils.dipToPixels(VpnDisconnectAdShowActivity.this, 8);
            ((ConstraintLayout.LayoutParams)adView.getLayoutParams()).setMargins(margin,0,margin,0);
        }
        dividerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initData() {
        setFinishOnTouchOutside(false);
        cancelButton = findViewById(R.id.cancel_button);
        disconnectButton = findViewById(R.id.disconnect_button);
        adView = findViewById(R.id.disconnect_ad_view);

        cancelButton.setOnClickListener(this.buttonClickListener);
        disconnectButton.setOnClickListener(this.buttonClickListener);
        dividerView = findViewById(R.id.divide_view);
        // The window spans the full width and is only as tall as its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ad_disconnect;
    }
}
