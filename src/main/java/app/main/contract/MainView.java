package app.main.contract;

import app.vpn.presenter.Presenter;

/**
 * Main screen view, driven by a MainViewListener through Presenter.
 */
public interface MainView extends Presenter<MainViewListener> {

    void showMain();

    void setVpnEnabled(boolean enabled);

    void setConnecting(boolean connecting);

    void refreshUi();

    boolean isVpnEnabled();

    void hideLoading();

    boolean isConnecting();

    void onResume();

    void onStop();
}
