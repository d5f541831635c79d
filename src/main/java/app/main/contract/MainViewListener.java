package app.main.contract;

import android.content.Intent;

import com.alroro.lib.ad.base.AdBase;

import app.ui.host.HostContext;

/**
 * Callbacks the main view calls on its host, which is also a HostContext.
 */
public interface MainViewListener extends HostContext {

    void startIntent(Intent intent);

    long getAdWaitMillis();

    void refresh();

    void showMainPage();

    void reloadAd();

    void clearAds();

    void setTitle(String title);

    void dismissDialog();

    void finishView();

    void openServerList(String source);

    void setPlacement(String placement);

    void onAdClosed();

    long getConnectStartMillis();

    void openSettings();

    void setLoading(boolean loading);

    void connect();

    /**
     * The boolean result tells the caller whether the ad was shown.
     */
    boolean tryShowAd(AdBase ad);
}
