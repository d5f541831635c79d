/*
 * Drives the VPN home screen. onViewCreated binds the tap layout, message view and progress view
 * back to this fragment, seeds them from whether the VPN is already running, then starts a
 * VpnConnectPresenter. The presenter reports progress through the MainViewListener callbacks, and
 * every state change goes through showState so the tap layout and the message view always agree.
 * Anything that touches presenter must run after onViewCreated and before onDestroyView.
 */
package app.base.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.base.AdBase;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.VpnDisconnectAdShowActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.VpnServerListsActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view.ConnectMsgView;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view.ConnectProgressView;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view.TapConLayout;

import app.dialog.MenuDialog;
import app.main.contract.MainViewListener;
import app.util.AdShowStore;
import app.util.ExitAdGate;
import app.vpn.presenter.VpnConnectPresenter;

/**
 * 首页: the connect button, the server message and the menu. The presenter connects and reports
 * the VPN's progress back through MainViewListener. States shared by TapConLayout and
 * ConnectMsgView: 1 idle, 5 connecting, 4 connected, 6 failed.
 */
public class MainFragment extends BaseFragment implements MainViewListener {

    /**
     * Longest wait for a pre-connect ad, counted from the tap.
     */
    private static final long AD_WAIT_MILLIS = 5000L;

    /**
     * Created in onViewCreated and destroyed in onDestroyView; connect and onBackPressed
     * dereference it, so they need the view to exist.
     */
    private VpnConnectPresenter presenter;
    private TapConLayout tapLayout;
    private ConnectMsgView msgView;
    /**
     * Set by connect() only after the ban check passes, so it marks the tap that AD_WAIT_MILLIS
     * counts from; it stays 0 until the first connect.
     */
    private long connectStartMillis;

    public static MainFragment newInstance(Context context) {
        MainFragment fragment = new MainFragment();
        fragment.initAppContext(context);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tapLayout = view.findViewById(R.id.tap_layout);
        tapLayout.setTimerView(view.findViewById(R.id.main_timer_view));
        tapLayout.setMainView(this);
        msgView = view.findViewById(R.id.main_msg_view);
        msgView.setMainView(this);
        ((ConnectProgressView) view.findViewById(R.id.main_progress_view)).setMainView(this);
        view.findViewById(R.id.main_menu_tv).setOnClickListener(v -> new MenuDialog(getActivity()).show());

        // Read once here; the first setState and updateStatus calls pass true, while later changes
        // through showState pass false.
        boolean running = BeanVpnAgent.getInstance(appContext).isVpnRunning();
        tapLayout.setState(running ? 4 : 1, true);
        msgView.updateStatus(running ? 4 : 1, true);
        msgView.refreshServerInfo();

        // Attached only after the views are found, so any callback the presenter makes, even from
        // start(), lands on non-null views.
        presenter = new VpnConnectPresenter(appContext);
        presenter.attachView(this);
        presenter.start();
        presenter.showForegroundAd();
        // Auto-connect needs both a stopped VPN and the stored connect_when_app_starts flag; with
        // the VPN already running the flag is ignored and the session is left alone.
        if (!running && AdShowStore.getBoolean(appContext, "connect_when_app_starts")) {
            connect();
        }
    }

    @Override
    public void onDestroyView() {
        // Released before super.onDestroyView, while the views are still in place.
        presenter.destroy();
        super.onDestroyView();
    }

    private void showState(int state) {
        tapLayout.setState(state, false);
        msgView.updateStatus(state, false);
    }

    /**
     * Back: the exit ad closes the page through onExitAdClosed(); without one the page closes now.
     */
    @Override
    public void onBackPressed() {
        // showExitAd runs first; when it returns true the page stays open until onExitAdClosed,
        // and with no activity nothing happens.
        if (!presenter.showExitAd() && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Connects, unless the ban check stops it.
     */
    @Override
    public void connect() {
        // A banned check returns before connectStartMillis or the views change, so the screen
        // keeps its current state.
        if (presenter.isBanned()) {
            return;
        }
        connectStartMillis = System.currentTimeMillis();
        showState(5);
        // The views show connecting before the presenter is asked to enable the VPN; later
        // callbacks then move them on.
        presenter.setVpnEnabled(true);
    }

    /**
     * true asks to disconnect on the disconnect screen; the timer's end (false) changes nothing.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading && getActivity() != null) {
            startActivity(new Intent(getActivity(), VpnDisconnectAdShowActivity.class));
        }
    }

    /**
     * Opens the server list; source is where it was opened from. Its result shows the main page again.
     */
    @Override
    public void openServerList(String source) {
        if (getActivity() != null) {
            // Request code 110 is shared with startIntent, and the result goes to the host
            // activity, not to this fragment.
            getActivity().startActivityForResult(new Intent(getActivity(), VpnServerListsActivity.class).putExtra("source", source), 110);
        }
    }

    /**
     * Starts the system's VPN consent; its result shows the main page again.
     */
    @Override
    public void startIntent(Intent intent) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, 110);
        }
    }

    @Override
    public long getAdWaitMillis() {
        return AD_WAIT_MILLIS;
    }

    @Override
    public long getConnectStartMillis() {
        return connectStartMillis;
    }

    @Override
    public boolean tryShowAd(AdBase ad) {
        return ExitAdGate.tryShowAd(getActivity(), ad);
    }

    /**
     * The exit ad closed: the page closes as Back asked.
     */
    @Override
    public void onExitAdClosed() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The connection started.
     */
    @Override
    public void onConnectStarted() {
        showState(5);
    }

    /**
     * Connected.
     */
    @Override
    public void onConnected() {
        showState(4);
    }

    /**
     * Disconnected from the server host given.
     */
    @Override
    public void onDisconnected(String host) {
        // host is not used; any disconnect returns both views to idle.
        showState(1);
    }

    /**
     * The connection failed.
     */
    @Override
    public void onConnectFailed() {
        showState(6);
    }

    /**
     * The remaining listener callbacks have empty bodies, so calls to them leave the page
     * unchanged.
     */
    @Override
    public void showMainPage() {
    }

    @Override
    public void reloadAd() {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void dismissDialog() {
    }

    @Override
    public void onSwitchServerOrPort() {
    }
}
