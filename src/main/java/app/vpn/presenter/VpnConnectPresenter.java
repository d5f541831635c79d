/*
 * Drives the main VPN screen. start registers a callback on the VPN agent, a receiver for
 * connection-step broadcasts and a home-key listener, and it loads the retry_connect remote
 * config. Agent callbacks record the current server in CurrentNode, count connect attempts and
 * pass state to the view, while getConnectedDelay holds back the connected report as connected ads
 * load. setVpnEnabled asks the agent to connect; at configured attempt counts it first refreshes
 * the server list, and it may defer the connect through pendingConnect until the StepReceiver sees
 * a successful ping. The presenter also requests foreground, background and exit ads, and destroy
 * undoes the registrations.
 */
package app.vpn.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.VpnServiceCallback;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.BeanAdShow;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.net.BeanApiStatus;
import com.alroro.lib.net.BeanSTEP;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.JsonUtils;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.VpnServerUtils;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppActivityTracker;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.ApplicationHolder;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model.ConnectVpnBean;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.receiver.HomeReceiver;

import app.main.contract.MainView;
import app.main.contract.MainViewListener;
import app.util.AdShowStore;
import app.util.ExitAdGate;
import app.util.AppUtils;
import app.util.AdDisplayPolicy;
import app.util.CurrentNode;
import app.util.ToastUtils;

import java.util.List;

public class VpnConnectPresenter extends BasePresenter<MainViewListener> implements MainView {
    /**
     * Marks the app as coming from the background so showForegroundAd shows the foreground ad. The
     * interstitial is requested before finishAll, because it needs the view's activity.
     */
    private HomeReceiver.HomeKeyListener homeListener = () -> {
        if (!AppActivityTracker.getInstance().isFromBackground()) {
            AppActivityTracker.getInstance().setFromBackground(true);
        }
        showBackgroundAd();
        AppActivityTracker.getInstance().finishAll();
    };

    /**
     * Set when setVpnEnabled defers a connect until a server refresh finishes. The StepReceiver
     * performs that connect on the next ping-success step and clears the flag, and
     * setPendingConnect can set or clear it directly.
     */
    private boolean pendingConnect;
    /**
     * Non-null only while registered, so registerReceivers and unregisterReceivers use it as the
     * guard against registering twice or unregistering a receiver that is not registered.
     */
    private StepReceiver stepReceiver;
    /**
     * Built once by initVpnListener and removed from the agent and set to null in destroy.
     */
    private VpnServiceCallback vpnListener;
    protected final Context context;
    /**
     * Counts getConnectedDelay polls within one connect attempt. A value of 0 marks the first
     * poll, the only one on which vpn_pre_connected ads may be requested.
     */
    private int retryCount = 0;

    /**
     * 连接次数
     */
    private int connectCount;
    // 重试连接配置
    private ConnectVpnBean retryConfig;

    /**
     * Handles progress steps broadcast on the activate action: it updates the title, makes the
     * agent's chosen server current after a successful ping, reloads the ad, and runs any deferred
     * connect.
     */
    private class StepReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            // A missing step extra gives null, which matches none of the branches below, so the
            // broadcast is ignored.
            BeanSTEP step = (BeanSTEP) data.getSerializableExtra("step");
            if (step == BeanSTEP.STEP_FILTER_SERVER_SUCCESS) {
                if (isViewAttached()) {
                    getView().setTitle(context.getString(R.string.checking_network));
                }
            } else if (step == BeanSTEP.STEP_PING_SERVER_SUCCESS_IPSEC || step == BeanSTEP.STEP_PING_SERVER_SUCCESS) {
                // After a ping succeeds, the server the agent chooses becomes the current node
                // whether or not a connect is pending.
                CurrentNode.setCurrentServer(
                        BeanVpnAgent.getInstance(context).chooseServer(null));
                if (isViewAttached()) {
                    getView().reloadAd();
                }
                if (pendingConnect) {
                    try {
                        BeanVpnAgent agent = BeanVpnAgent.getInstance(context);
                        // In auto-select mode the current node is cleared and connect is called
                        // with null. Otherwise the server just stored in CurrentNode is passed.
                        if (agent.isAutoSelect()) {
                            CurrentNode.setCurrentServer(null);
                            agent.connect(null);
                        } else {
                            agent.connect(CurrentNode.getCurrentServer());
                        }
                    } catch (Exception ignored) {
                    }
                    // Cleared even when the connect throws, so a later ping-success step does not
                    // start the same deferred connect again.
                    pendingConnect = false;
                }
            } else if (step == BeanSTEP.STEP_REFRESH_USER_INFO) {
                // 无需处理
            } else if (step == BeanSTEP.STEP_PING_SERVER_ERROR || step == BeanSTEP.STEP_PING_SERVER_ERROR_IPSEC || step == BeanSTEP.STEP_GET_SERVER_FAILED) {
                if (isViewAttached()) {
                    getView().reloadAd();
                }
            } else if (step == BeanSTEP.STEP_GET_SERVER_FROM_API) {
                // A ban on either the free or the VIP status while the VPN runs is reported to the
                // agent as a connect failure, with this receiver's class name as the source.
                if ((PrefsStore.getFreeBanStatus(VpnConnectPresenter.this.context) == BeanApiStatus.BANNED
                        || PrefsStore.getVipBanStatus(VpnConnectPresenter.this.context) == BeanApiStatus.BANNED)
                        && BeanVpnAgent.getInstance(context).isVpnRunning()) {
                    BeanVpnAgent.getInstance(context).onConnectFailed(StepReceiver.class.getName());
                }
            }
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    public VpnConnectPresenter(Context context) {
        this.context = context;
    }

    /**
     * When the support_openvpn preference is false, the agent's preferred protocol is switched to
     * ipsec unless it is already ipsec.
     */
    private void switchToIpsecIfNeeded() {
        if (!PrefsStore.getBoolean(context, "support_openvpn")) {
            if (!TextUtils.equals(BeanVpnAgent.getInstance(ApplicationHolder.getApplication()).getPreferredProtocol(), "ipsec")) {
                BeanVpnAgent.getInstance(ApplicationHolder.getApplication()).switchToIpsec();
            }
        }
    }

    /**
     * Parses the retry_connect remote config once and caches it, so later calls return the cached
     * object even if the remote value changes. If parsing yields null, the next call parses again.
     */
    private ConnectVpnBean loadRetryConfig() {
        if (retryConfig == null) {
            String json = RemoteConfigManager.getConfigString("retry_connect");
            retryConfig = JsonUtils.fromJson(json, ConnectVpnBean.class);
        }
        return retryConfig;
    }

    private FragmentActivity getViewActivity() {
        if (getView() != null) {
            return getView().getActivity();
        }
        return null;
    }

    /**
     * 连接次数按配置的周期循环，判断本次是否为动作时机
     */
    private boolean isActionTime() {
        // connectCount is folded into 0 to period-1 and stored back. With period 3 and actionTime
        // [2], a count of 5 becomes 2 and returns true, so attempts 2, 5, 8 and so on are action
        // times.
        if (retryConfig == null) {
            return false;
        }
        connectCount = connectCount % retryConfig.period;
        for (int it : retryConfig.actionTime) {
            if (connectCount == it) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册广播接收器
     */
    private void registerReceivers() {
        // The step receiver is registered only once, but the home listener is handed to
        // HomeReceiver on every call.
        Context context = this.context;
        if (stepReceiver == null) {
            stepReceiver = new StepReceiver();
            context.registerReceiver(stepReceiver, new IntentFilter(OpenVpnLauncher.getActivateAction(context)));
        }
        HomeReceiver.register(context, homeListener);
    }

    /**
     * 取消注册广播接收器
     */
    private void unregisterReceivers() {
        Context context = this.context;
        if (stepReceiver != null) {
            context.unregisterReceiver(stepReceiver);
            stepReceiver = null;
        }
        HomeReceiver.unregister(context, homeListener);
    }

    @Override
    public void destroy() {
        // The view is detached first, then broadcasts and VPN callbacks stop. Clearing vpnListener
        // lets a later start build a fresh callback.
        super.destroy();
        unregisterReceivers();
        BeanVpnAgent.getInstance(context).removeListener(vpnListener);
        vpnListener = null;
    }

    /**
     * The callback object is built once and reused, but addListener is called on every call.
     */
    public void initVpnListener() {
        if (vpnListener == null) {
            vpnListener = new VpnServiceCallback() {
                @Override
                public void onConnectPrepare() {

                }

                @Override
                public void onRequestPermission(Intent intent) {
                    // The permission intent goes to the view to launch. The auth-shown event is
                    // reported even when no view is attached.
                    if (isViewAttached()) {
                        getView().startIntent(intent);
                    }
                    BeanVpnAgent.getInstance(context).reportBareEvent("event_vpn_auth_show");
                }

                @Override
                public void onConnectStarted(
                        BeanVpnServer server) {
                    // Counts connect starts since the last successful connect. onConnected resets
                    // it to 0, and isActionTime reads it.
                    connectCount += 1;
                    CurrentNode.setCurrentServer(server);
                    if (isViewAttached()) {
                        getView().onConnectStarted();
                    }
                    retryCount = 0;
                }

                @Override
                public void onReconnecting() {

                }

                @Override
                public void onDisconnected(BeanVpnServer server) {
                    if (isViewAttached()) {
                        // A null server reaches the view as an empty host.
                        getView().onDisconnected(server == null ? "" : server.host);
                    }
                }

                @Override
                public boolean onSwitchServer(BeanVpnServer server) {
                    CurrentNode.setCurrentServer(server);
                    if (isViewAttached()) {
                        getView().onSwitchServerOrPort();
                    }
                    return true;
                }

                @Override
                public boolean onSwitchPort(
                        int port,
                        String proto) {
                    if (isViewAttached()) {
                        getView().onSwitchServerOrPort();
                    }
                    return true;
                }

                @Override
                public void onError(int errorCode,
                                        String errorName) {
                    // Without an attached view the error is dropped with no toast, because both
                    // toasts need the view's context.
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().onConnectFailed();
                    // Error code 2 shows the short no-network toast. Any other code shows the long
                    // connect-error toast. The view is told of the failure first in both cases.
                    if (errorCode == 2) {
                        ToastUtils.showShortToast(getView().getContext(), R.string.no_available_network);
                    } else {
                        ToastUtils.showLongToast(getView().getContext(), R.string.vpn_connect_error);
                    }
                }

                @Override
                public long getConnectedDelay(BeanVpnServer server) {
                    // Returns how many milliseconds to wait before reporting connected, which
                    // gives a connected ad time to load; 0 means no wait. A null server, or an ad
                    // policy that rules ads out, returns 0 at once.
                    if (server == null) {
                        return 0L;
                    }
                    if (!AdDisplayPolicy.shouldShowAd(context)) {
                        return 0L;
                    }

                    // Remaining wait time. With an ad wait of 5000 and 2000 ms since the connect
                    // started, delay is 3000. Under one second, the connect does not wait.
                    long delay = getView().getAdWaitMillis() - (System.currentTimeMillis() - getView().getConnectStartMillis());
                    if (delay < 1000L) {
                        return 0L;
                    }

                    // In strict mode ads are matched by server host, otherwise by the server flag.
                    String placement;
                    if (VpnServerUtils.isStrictMode()) {
                        placement = server.host;
                    } else {
                        placement = server.flag;
                    }

                    List<AdBase> adBases = AdLoader.getAdsFor("connected");
                    if (adBases == null) {
                        return 0L;
                    }

                    boolean hasLoading = false;
                    boolean hasLoadingPreconnect = false;

                    // Returns 0 as soon as an ad can show at the placement. Once a pending
                    // pre-connected ad has been seen, only ads in the vpn_pre_connected group end
                    // the wait. hasLoading records whether any ad is still loading.
                    for (AdBase adBase : adBases) {
                        if (retryCount == 0 && !adBase.canShowAt(placement) && AdLoader.isAdInGroup(adBase, "vpn_pre_connected")) {
                            hasLoadingPreconnect = true;
                        }
                        if (adBase.canShowAt(placement) && (!hasLoadingPreconnect || AdLoader.isAdInGroup(adBase, "vpn_pre_connected"))) {
                            return 0L;
                        }
                        if (adBase.isLoading()) {
                            if (!hasLoadingPreconnect) {
                                hasLoadingPreconnect = AdLoader.isAdInGroup(adBase, "vpn_pre_connected");
                            }
                            hasLoading = true;
                        }
                    }

                    // On the first poll, if vpn_pre_connected ads can be loaded, they are
                    // requested for this placement and the wait goes on. On later polls the wait
                    // goes on only while some ad is loading.
                    if (retryCount == 0 && AdLoader.hasLoadableAds("vpn_pre_connected")) {
                        AdLoader.Builder builder = new AdLoader.Builder(getView().getContext());
                        builder.withVpnCountry(placement);
                        builder.withConfigKey("vpn_pre_connected");
                        builder.build().showConfiguredAds();
                    } else if (!hasLoading) {
                        return 0L;
                    }
                    // retryCount is reset to 0 in onConnectStarted, so each connect attempt starts
                    // its wait sequence again.
                    retryCount++;
                    // 首次最多等待3秒，之后每秒检查一次
                    if (retryCount == 1 && delay > 3000L) {
                        return 3000L;
                    }
                    return 1000L;
                }

                @Override
                public void onConnected(BeanVpnServer server) {
                    connectCount = 0;
                    CurrentNode.setCurrentServer(server);
                    if (isViewAttached()) {
                        getView().onConnected();
                    }
                    // Each successful connect adds one to the stored connected total and to the
                    // connected_count show counter.
                    long connectedCount = AdShowStore.getConnectedCount(context) + 1;
                    AdShowStore.setConnectedCount(context, connectedCount);
                    if (server != null) {
                        CurrentNode.setCurrentServer(server);
                    }
                    AdShowStore.incrementShowCount(context, "connected_count");
                    AppActivityTracker.getInstance().onTrimLevel(0);
                    // The connect time is stored in CurrentNode as the current wall-clock
                    // milliseconds.
                    CurrentNode.setTimestamp(System.currentTimeMillis());
                    CurrentNode.enabled = false;
                }
            };
        }
        BeanVpnAgent.getInstance(context).addListener(vpnListener);
    }

    @Override
    public void start() {
        super.start();
        // vpnListener 根据vpn通知状态进行相关的处理
        initVpnListener();
        // 注册广播接收器对于当前连接操作时，进行连接流程中的一些相关处理
        registerReceivers();
        // The retry config must be loaded here for setVpnEnabled to use retry actions. Before
        // start it is null, and every call connects straight to the current node.
        loadRetryConfig();
    }

    @Override
    public boolean isBanned() {
        // A ban on either status counts, and any open dialog in the view is dismissed before true
        // is returned.
        if (PrefsStore.getFreeBanStatus(context) == BeanApiStatus.BANNED
                || PrefsStore.getVipBanStatus(context) == BeanApiStatus.BANNED) {
            if (isViewAttached()) {
                getView().dismissDialog();
            }
            return true;
        }
        return false;
    }

    @Override
    public void showForegroundAd() {
        // The foreground ad needs both a running VPN and the from-background flag that the
        // home-key listener sets.
        if (BeanVpnAgent.getInstance(context).isVpnRunning()
                && AppActivityTracker.getInstance().isFromBackground()) {
            showInterstitial("back_to_foreground_connected");
        }
    }

    @Override
    public void showBackgroundAd() {
        showInterstitial("go_to_background");
    }

    private void showInterstitial(String placement) {
        // Without a view activity no ad is requested. The current flag from AppUtils selects the
        // country.
        FragmentActivity act = getViewActivity();
        if (act != null) {
            AdLoader.Builder adLoader = new AdLoader.Builder(act);
            adLoader.withConfigKey(placement);
            adLoader.withVpnCountry(AppUtils.getCurrentFlag());
            adLoader.build().showConfiguredAds();
        }
    }

    @Override
    public void setVpnEnabled(boolean enabled) {
        // The protocol switch runs before any connect. Without a config, with enabled false, or
        // outside an action time, the agent is asked to connect to the current node.
        switchToIpsecIfNeeded();
        try {
            BeanVpnAgent agent = BeanVpnAgent.getInstance(context);
            // 是否到达重试动作时机
            if (retryConfig == null || !enabled || !isActionTime()) {
                agent.connect(CurrentNode.getCurrentServer());
                return;
            }
            // In async mode, action types 1 and 2 show the main page, start a server refresh and
            // leave the connect to the StepReceiver through pendingConnect. Other types connect at
            // once.
            if (retryConfig.asyn) {
                if (retryConfig.actionType == 1) {
                    if (isViewAttached()) {
                        getView().showMainPage();
                    }
                    runNetworkTask(true);
                    pendingConnect = true;
                } else if (retryConfig.actionType == 2) {
                    if (isViewAttached()) {
                        getView().showMainPage();
                    }
                    runNetworkTask(false);
                    pendingConnect = true;
                } else {
                    agent.connect(CurrentNode.getCurrentServer());
                }
            } else {
                // In sync mode the refresh is started and the connect is issued at once without
                // waiting for it. Type 3 connects to the server from pickRandomServer.
                if (retryConfig.actionType == 1) {
                    runNetworkTask(true);
                    agent.connect(CurrentNode.getCurrentServer());
                } else if (retryConfig.actionType == 2) {
                    runNetworkTask(false);
                    agent.connect(CurrentNode.getCurrentServer());
                } else if (retryConfig.actionType == 3) {
                    agent.connect(agent.pickRandomServer());
                } else if (retryConfig.actionType == 4) {
                    agent.connect(CurrentNode.getCurrentServer());
                } else {
                    agent.connect(CurrentNode.getCurrentServer());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Both branches run a high-priority VpnServerUpdater on the pool. The false branch also passes
     * true as a third constructor argument.
     */
    private void runNetworkTask(boolean updateServers) {
        if (updateServers) {
            ThreadPoolManager.getInstance().execute(
                    new VpnServerUpdater(context, BeanPriority.HIGH));
        } else {
            ThreadPoolManager.getInstance().execute(
                    new VpnServerUpdater(context, BeanPriority.HIGH, true));
        }
    }

    @Override
    public boolean showExitAd() {
        // Returns true only when the exit ad was built and the view accepted it. When the ad
        // closes, the view is told and the go_to_background interstitial is requested.
        if (!ExitAdGate.canShowExitAd()) {
            return false;
        }
        // The exit ad is picked for the app_exit placement. A null pick returns false without
        // touching the view.
        if (isViewAttached() && getView().getActivity() != null) {
            final BeanAdShow.Builder builder = new BeanAdShow.Builder(getView().getActivity());
            builder.placements("app_exit");
            builder.vpnCountry(AppUtils.getCurrentFlag());
            final AdBase adBase = builder.build().pickAd();
            if (adBase == null) {
                return false;
            }
            adBase.setCallback(new AdCallbacks() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (isViewAttached()) {
                        getView().onExitAdClosed();
                    }
                    showBackgroundAd();
                    // The ad's event listener is cleared only after the view is told and the
                    // background ad is requested.
                    adBase.setEventListener(null);
                }

                @Override
                public void onAdShown() {
                    super.onAdShown();
                }
            });
            // The view is checked again because the weak reference may have been cleared after the
            // first check.
            if (isViewAttached()) {
                return getView().tryShowAd(adBase);
            }
        }
        return false;
    }

    @Override
    public void setPendingConnect(boolean pending) {
        // Arms or cancels the deferred connect that the StepReceiver runs on the next ping-success
        // step.
        pendingConnect = pending;
    }

    @Override
    public void showMain() {

    }
}
