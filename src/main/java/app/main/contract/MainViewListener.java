/*
 * Host callbacks used by the main view, extending HostContext: intents, page and title changes,
 * connection events, loading state, and ad timing and display.
 */
package app.main.contract;

import android.content.Intent;

import com.alroro.lib.ad.base.AdBase;

import app.ui.host.HostContext;

public interface MainViewListener extends HostContext {

    void startIntent(Intent intent);

    long getAdWaitMillis();

    void onExitAdClosed();

    void showMainPage();

    void reloadAd();

    void onConnected();

    void setTitle(String title);

    void dismissDialog();

    void onConnectFailed();

    void openServerList(String source);

    void onDisconnected(String host);

    void onConnectStarted();

    long getConnectStartMillis();

    void onSwitchServerOrPort();

    void setLoading(boolean loading);

    void connect();

    boolean tryShowAd(AdBase ad);
}
