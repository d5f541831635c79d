/*
 * View contract of the main screen, a Presenter bound to MainViewListener, covering VPN state, ads
 * and lifecycle.
 */
package app.main.contract;

import app.vpn.presenter.Presenter;

public interface MainView extends Presenter<MainViewListener> {

    void showMain();

    void setVpnEnabled(boolean enabled);

    void setPendingConnect(boolean pending);

    void showForegroundAd();

    boolean isBanned();

    void showBackgroundAd();

    boolean showExitAd();

    void onResume();

    void onStop();
}
