/*
 * Coordinates the VPN connection lifecycle for the app as a single shared agent. It picks a server
 * from the per-protocol lists in VpnState, starts BeanACVpnService with an intent naming a
 * protocol and a port or host, and then follows the service's status broadcasts through
 * StatusReceiver. On those broadcasts it marks the connection as made, tries the next port or
 * server, or gives up. Mutable fields such as currentServer, portIndex and the connectRequested,
 * connectFailed and reconnectPending flags are shared between the main-thread handler and
 * receivers and a background executor. initialize (or getInstance) must run first; it starts
 * loadServersAsync, and until that finishes connect() only records a pending request that is
 * replayed later. Along the way it posts listener callbacks on the main looper and sends analytics
 * events tagged with a per-attempt connection id.
 */
package com.alroro.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.model.BeanRecommendTypeBean;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.model.VipInfo;
import com.alroro.lib.net.BeanSTEP;
import com.alroro.lib.net.ConnectionReportTask;
import com.alroro.lib.net.NetSpeedChecker;
import com.alroro.lib.net.PluginLauncher;
import com.alroro.lib.net.RewardTask;
import com.alroro.lib.net.UserInfoRefreshTask;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.resources.StringResources;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.executor.BackgroundExecutor;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.RemoteConfig;
import com.alroro.lib.vpn.TrafficStats;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import app.net.proxy.UrlEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with TrafficStats in the constructor, so onTrafficUpdate receives running byte totals
 * for the whole process lifetime.
 */
public class BeanVpnAgent implements TrafficStats.TrafficListener {
    /**
     * Boxed flag that stays null until the first ad-named activity starts; set true by
     * onActivityStarted and false by onActivityDestroyed, both matching on class-name substrings.
     */
    public static Boolean adShowing;
    /**
     * Volatile so the double-checked locking in initialize publishes a fully assigned reference to
     * other threads; it holds only the application context.
     */
    @SuppressLint({"StaticFieldLeak"})
    private static volatile BeanVpnAgent instance;
    private ActivityTracker activityTracker;
    /**
     * 16 hex characters cut from a random UUID, renewed by newConnectSession on every service
     * start and attached as "conn_id" to events and connection reports.
     */
    private String connId;
    /**
     * Time the latest start intent was sent; isConnectTimedOut measures connectTimeoutMillis from
     * it, and 0 means no start has happened yet.
     */
    private long connectStartTime;
    /**
     * Incremented by connect() and decremented when an attempt stops before the service is started
     * (permission needed, prepare error, start failure), so it counts only attempts that reached
     * the service.
     */
    private int dailyConnectCount;
    /**
     * Counts traffic updates while the VPN runs; onTrafficUpdate uses it to decide when to persist
     * the duration bucket, and it is reset on state 0 or when not running.
     */
    private int durationTickCount;
    /**
     * True once the remote "connect_config" object was found; it turns on the alternating
     * same-protocol/switch-protocol retry in tryNextPort.
     */
    private boolean hasConnectConfig;
    private boolean multiProtoEnabled;
    /**
     * Set when ReconnectRunnable starts a pending reconnect, and cleared on status 8 (which then
     * reports reconnect success), on state 0 or by onConnectFailed.
     */
    private volatile boolean reconnectInProgress;
    /**
     * Start of the server-sync window; connect() defers while now minus this is at most
     * retryDelaySec seconds and an updater is busy.
     */
    private long retryBaseTime;
    private String serverListSource;
    private String simOperator;
    /**
     * Selects which servers isServerAllowed accepts; reset to FREE whenever the server lists are
     * reloaded or VIP servers are dropped.
     */
    private BeanServerTypeBean serverType = BeanServerTypeBean.FREE;
    private Context context;
    private BeanVpnServer currentServer;
    /**
     * First server seen by chooseServer while the random-server schedule is active; used to resume
     * sequential order afterwards, then cleared.
     */
    private BeanVpnServer savedServer;
    /**
     * Wall time of the first status 8 of a connection; used for session length, the duration
     * bucket and the random-server schedule in RemoteConfig.
     */
    private long connectedAt;
    /**
     * Rotation order used by switchProtocol; filled by loadConnectConfig from "connect_protocols",
     * or "ov", "ipsec", "ssr" when the remote list is absent or empty.
     */
    private List<String> protocolList = new ArrayList<>();
    /**
     * Guarded by its own monitor; callers iterate a copy from snapshotListeners so callbacks may
     * add or remove listeners during dispatch.
     */
    private final List<VpnServiceCallback> listeners = new ArrayList<>();
    private StatusReceiver statusReceiver;
    private Handler handler;
    /**
     * Per-attempt timeout in milliseconds, used for the watchdog delay; loadConnectConfig replaces
     * it with single_connect_sec_timeout seconds times 1000.
     */
    private long connectTimeoutMillis = 20000;
    /**
     * A connect request waiting for server lists; consumed by connectVpn, and replayed by
     * loadServersAsync or a StepReceiver ping/finish step, cleared by ErrorNotifier.
     */
    private volatile boolean connectPending = false;
    /**
     * True from connect() until status 8 or onConnectFailed; tryNextPort and ReconnectRunnable
     * only retry while this or reconnectPending is set.
     */
    private volatile boolean connectRequested = false;
    /**
     * Index into currentServer.getTotalPorts() for the "ov" protocol; reset to 0 whenever the
     * server changes.
     */
    private int portIndex;
    private boolean authFailed;
    private int visibleConnectCount;
    /**
     * True from construction until loadServersAsync has loaded both lists; connect() only queues
     * requests while it is set.
     */
    private volatile boolean serverListLoading = true;
    private boolean autoSelect = true;
    /**
     * Set by onConnectFailed and cleared only by connect(); while set, connectVpn, tryNextPort and
     * ReconnectRunnable do nothing.
     */
    private volatile boolean connectFailed;
    /**
     * Set by markReconnectPending and consumed by ReconnectRunnable; it makes tryNextPort move
     * straight to another server and allows a foreground start.
     */
    private volatile boolean reconnectPending = false;
    /**
     * Null when the last attempt succeeded or none failed yet, RECONNECT after a failure while
     * connected, RETRY after a failed connect; drives event names, random-server choice and
     * vpn_status.
     */
    private ReconnectType reconnectType;
    /**
     * Either "ov" or "ipsec" when written through setPreferredProtocol; picks which VpnState list
     * every server lookup uses.
     */
    private volatile String preferredProtocol;
    /**
     * Set by resetVipServers(true) so the next state-0 broadcast skips its failure report; cleared
     * on that broadcast.
     */
    private volatile boolean rewardPending;
    /**
     * Ban flags that stop the STEP_FINISH fallback from switching to that protocol; persisted
     * under "ban_openvpn2" and "ban_ipsec2" by the switchTo methods.
     */
    private volatile boolean banOpenVpn;
    private boolean banIpsec;
    /**
     * Seconds of the current server-sync window, -1 when none; a StepReceiver ping success resets
     * it to -1 so connect() stops waiting.
     */
    private int retryDelaySec = -1;
    private int retryCount = 0;
    /**
     * Alternates in tryNextPort when a connect config exists: the first failure keeps the
     * protocol, the next one tries switchProtocol.
     */
    private boolean retryToggle = false;
    /**
     * Last totals from TrafficStats, fed into VpnState session stats by reportConnectionInfo and
     * zeroed on each state-0 broadcast.
     */
    private long rxTotal = 0;
    private long txTotal = 0;
    /**
     * Kept only while its prepare step reports isConnected; shut down and cleared when the app
     * goes to background.
     */
    private volatile PluginLauncher probeThread;
    /**
     * Ends an attempt that failed or ran past its timeout. setVpnEnabled gets false after a recorded
     * failure and true on timeout. If setVpnEnabled returns false, listeners are told about the
     * disconnect here. The service itself is stopped 10 s later if it is still idle. A service
     * that is neither connected nor connecting by then (it refused the start as stale) ends the
     * connect as a failed start, which listeners are told as an error.
     */
    private Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // Posted by startVpnService after connectTimeoutMillis and removed on status 8 or at
            // the next start, so a connected service needs no action here.
            if (BeanACVpnService.isConnected()) {
                return;
            }
            if (!connectFailed && !BeanACVpnService.isConnecting()) {
                onConnectFailed(BeanVpnAgent.class.getName());
                handler.post(new ErrorNotifier(8));
                return;
            }
            if (connectFailed || isConnectTimedOut()) {
                if (!BeanACVpnService.setVpnEnabled(!connectFailed)) {
                    handler.post(new NotifyDisconnected());
                }
                // Removing before posting keeps a single pending stop, so repeated failures
                // restart the 10 s wait instead of stacking stops.
                handler.removeCallbacks(stopIdleRunnable);
                handler.postDelayed(stopIdleRunnable, 10000);
            }
        }
    };
    /**
     * Stops the service only if it is still neither connected nor connecting, so a new attempt
     * begun inside the 10 s window keeps it alive; startVpnService also removes it.
     */
    private Runnable stopIdleRunnable = new Runnable() {
        @Override
        public void run() {
            if (BeanACVpnService.getInstance() == null) {
                return;
            }
            if (!BeanACVpnService.isConnected() && !BeanACVpnService.isConnecting()) {
                context.stopService(new Intent(context, BeanACVpnService.class));
            }
        }
    };
    /**
     * Posted by connect() when a server-sync window is open; connectVpn and onConnectFailed remove
     * it so it runs at most once per request.
     */
    private Runnable startConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!BeanACVpnService.isConnected()) {
                connectVpn(false);
            }
        }
    };
    /**
     * Added to every reportEvent as "ab_test_tag" when non-empty.
     */
    private String abTestTag;
    private boolean legacyApiEnabled;

    /**
     * Keeps only the application context, and binds the handler to the main looper so every
     * Notify, Error and Reconnect runnable runs on the main thread.
     */
    private BeanVpnAgent(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        if (!PrefsStore.getBoolean(context, "copyed")) {
            PrefsStore.migrateLegacyPrefs(this.context);
        }
        this.multiProtoEnabled = PrefsStore.getBooleanOr(context, "multi_proto_enabled", true);
        this.preferredProtocol = PrefsStore.getStringOr(context, "preferred_protocol", "ov");
        this.banOpenVpn = PrefsStore.getBooleanOr(context, "ban_openvpn2", false);
        this.banIpsec = PrefsStore.getBooleanOr(context, "ban_ipsec2", false);
        PrefsStore.refreshDailyConnectCount(context);
        this.visibleConnectCount = PrefsStore.getInt(context, "visible_connect_count");
        this.dailyConnectCount = PrefsStore.getInt(context, "daily_connect_count");
        this.legacyApiEnabled = PrefsStore.getBoolean(context, "enable_legacy_api2");
        this.legacyApiEnabled = true;
        // simOperator stays null without a TelephonyManager, and reportEvent then leaves out
        // "sim_isp".
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            this.simOperator = tm.getSimOperator();
        }
        this.serverListSource = PrefsStore.getString(context, "server_list_source");
        // One receiver handles both the activate steps and the replace-valid-server action; it
        // lives as long as the application context.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OpenVpnLauncher.getActivateAction(this.context));
        intentFilter.addAction(OpenVpnLauncher.getReplaceValidServerAction(this.context));
        registerAppReceiver(new StepReceiver(), intentFilter);
        this.activityTracker = new ActivityTracker();
        ((Application) this.context).registerActivityLifecycleCallbacks(this.activityTracker);
        TrafficStats.addListener(this);
    }

    /**
     * From API 33 the platform requires an export flag on runtime receivers; RECEIVER_NOT_EXPORTED
     * limits delivery to this app's own broadcasts.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Called on state 0 after a real connection; records duration and byte totals in VpnState,
     * then sends a bucketed use time with the server. Buckets are upper-exclusive: 250 s gives
     * "3m-5m", exactly 5 s gives "5s-10s", and 0 to 4 s give "1s-5s".
     */
    private void reportConnectionInfo() {
        Map<String, String> params = new HashMap<>();
        long elapsed = (System.currentTimeMillis() - this.connectedAt) / 1000;
        VpnState.onSessionDuration(elapsed);
        VpnState.onSessionReceived(rxTotal);
        VpnState.onSessionSent(txTotal);
        if (elapsed < 5) {
            params.put("use_time", "1s-5s");
        } else if (elapsed < 10) {
            params.put("use_time", "5s-10s");
        } else if (elapsed < 30) {
            params.put("use_time", "10s-30s");
        } else if (elapsed < 60) {
            params.put("use_time", "30s-60s");
        } else if (elapsed < 180) {
            params.put("use_time", "1m-3m");
        } else if (elapsed < 300) {
            params.put("use_time", "3m-5m");
        } else if (elapsed < 600) {
            params.put("use_time", "5m-10m");
        } else if (elapsed < 1800) {
            params.put("use_time", "10m-30m");
        } else if (elapsed < 3600) {
            params.put("use_time", "30m-60m");
        } else {
            params.put("use_time", "1h+");
        }
        if (this.currentServer != null) {
            params.put("host_ip", this.currentServer.host);
            params.put("server", this.currentServer.flag);
            params.put("protocol", this.currentServer.protocol);
        }
        params.put("conn_id", this.connId);
        StatAgent.onEventParams(this.context, "event_vpn_connection_info", params);
    }

    /**
     * Starts a HIGH-priority updater after connecting when no user is loaded or the user id is 0,
     * unless one is already busy.
     */
    private void refreshUserInfo() {
        if ((VpnState.currentUser == null || VpnState.currentUser.userId == 0) && !VpnServerUpdater.isBusy()) {
            ThreadPoolManager.getInstance().execute(new VpnServerUpdater(this.context, BeanPriority.HIGH));
        }
    }

    /**
     * Rotates preferredProtocol to the next protocol in protocolList that has servers. Example:
     * list ov, ipsec, ssr with only ov and ipsec populated gives available [ov, ipsec]; preferred
     * "ipsec" sits at index 1, so nextIndex 2 wraps to 0 and "ov" is chosen. A preferred value not
     * in the list starts at index 0. Returns false when fewer than two protocols have servers.
     */
    private boolean switchProtocol() {
        List<String> available = new ArrayList<>();
        int nextIndex = 0;
        for (int i = 0; i < this.protocolList.size(); i++) {
            List<BeanVpnServer> servers = VpnState.getServersByType(this.context, this.protocolList.get(i));
            if (servers != null && !servers.isEmpty()) {
                available.add(this.protocolList.get(i));
            }
        }
        if (available.size() <= 1) {
            return false;
        }
        for (int i = 0; i < available.size(); i++) {
            if (this.preferredProtocol.equals(available.get(i))) {
                nextIndex = i + 1;
            }
        }
        if (nextIndex >= available.size()) {
            nextIndex = 0;
        }
        setPreferredProtocol(available.get(nextIndex));
        return true;
    }

    /**
     * Copies the list under its lock; returns null rather than an empty array, so every caller
     * checks for null.
     */
    private Object[] snapshotListeners() {
        synchronized (this.listeners) {
            if (this.listeners.size() > 0) {
                return this.listeners.toArray();
            }
            return null;
        }
    }

    /**
     * Chooses the server for a fresh attempt from the preferred protocol's list. A protocol change
     * starts from the top. In auto mode a random-schedule hit moves past the current server.
     * Otherwise the entry with the current host is taken from the fresh list, so its updated ports
     * are used. Returns null when the list is empty, which connectVpn treats as wait-and-refresh.
     */
    private BeanVpnServer selectServer() {
        List<BeanVpnServer> servers;
        if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
            servers = VpnState.ipsecServers;
        } else {
            servers = VpnState.ovServers;
        }
        if (servers != null && !servers.isEmpty()) {
            if (this.currentServer != null) {
                if (!TextUtils.equals(this.preferredProtocol, this.currentServer.protocol)) {
                    return pickNextServer(null);
                }
                if (this.autoSelect) {
                    if (this.reconnectType == ReconnectType.RETRY) {
                        if (RemoteConfig.isRandomRetryTime(this.retryCount)) {
                            return pickNextServer(this.currentServer);
                        }
                    } else if (this.reconnectType == ReconnectType.RECONNECT && RemoteConfig.shouldUseRandomServer(this.connectedAt)) {
                        return pickNextServer(this.currentServer);
                    }
                }
                for (BeanVpnServer server : servers) {
                    if (TextUtils.equals(server.host, this.currentServer.host)) {
                        return server;
                    }
                }
            }
            return pickNextServer(this.currentServer);
        }
        return null;
    }

    /**
     * Valid only with a success record and a stored version code equal to the running app's, so an
     * app update forces a server refresh.
     */
    private boolean isServerListValid() {
        int savedVersion = PrefsStore.getInt(this.context, "valid_servers_version_code");
        return VpnState.hasSuccessRecord(this.context) && savedVersion == NativeUtils.getVersionCode(this.context);
    }

    /**
     * Only counts as timed out while the VPN is not running and after a start time was recorded.
     */
    private boolean isConnectTimedOut() {
        return !isVpnRunning() && this.connectStartTime > 0 && System.currentTimeMillis() - this.connectStartTime >= this.connectTimeoutMillis;
    }

    /**
     * Runs once from initialize on BackgroundExecutor; it loads the user, engine config and both
     * server lists before it clears serverListLoading and replays any queued connect.
     */
    private void loadServersAsync() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                serverListLoading = true;
                // The probe is kept only if prepare leaves it connected; otherwise the field is
                // cleared so getProbeThread returns null.
                probeThread = new PluginLauncher(context);
                probeThread.prepare();
                if (probeThread.isConnected()) {
                    probeThread.start();
                } else {
                    probeThread = null;
                }
                if (VpnState.currentUser == null) {
                    VpnState.currentUser = VpnState.loadUser(context);
                    if (VpnState.currentUser != null && VpnState.currentUser.userId > 0) {
                        FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(VpnState.currentUser.userId));
                        if (VpnState.currentUser.activatedHours >= 0) {
                            FirebaseAnalytics.getInstance(context).setUserProperty("user_activated_hours", String.valueOf(VpnState.currentUser.activatedHours));
                        }
                    }
                }
                VpnServerUtils.deleteLegacyCaches(context);
                UrlEngine.initialize(context);
                UrlEngine.applyConfig(context);
                serverType = BeanServerTypeBean.FREE;
                // Support for "ov" is stored from whether a launch command can be built; without
                // it multi-protocol is turned off and "ipsec" becomes preferred.
                PrefsStore.putBoolean(context, "support_openvpn", OpenVpnLauncher.buildCommand(context) != null);
                if (PrefsStore.getBoolean(context, "support_openvpn")) {
                    VpnState.ovServers = VpnServerUtils.loadValidServers(context);
                    Collections.sort(VpnState.ovServers);
                } else {
                    setMultiProtoEnabled(false, "ipsec");
                }
                // Without the ipsec backend, "ov" is pinned as preferred and ipsec is disabled;
                // when neither protocol is supported this branch runs last, so preferred ends as
                // "ov".
                if (!VpnServerUtils.isStrongswanEnabled(context)) {
                    setMultiProtoEnabled(false, "ov");
                    setProtocolEnabled(false, "ipsec");
                } else {
                    VpnState.ipsecServers = VpnServerUtils.loadValidIpsecServers(context);
                    Collections.sort(VpnState.ipsecServers);
                }
                // Cleared before the connectPending check so the replayed connectVpn sees loaded
                // lists; connect() calls arriving after this point no longer queue.
                serverListLoading = false;
                VpnState.serverGroups.clear();
                VpnState.serverGroups.putAll(VpnServerUtils.loadBackupServers(context));
                if (connectPending) {
                    connectVpn(false);
                }
                // Either starts a refresh when the list is stale or tells listeners the agent is
                // ready, right after any replayed connect.
                prepareConnection(false);
                // Server sync runs only while an activity is started; a positive delay opens the
                // window during which connect() postpones, and otherwise a network-change retest
                // is considered.
                if (activityTracker.isStarted() && !VpnServerUpdater.isBusy()) {
                    retryDelaySec = RemoteConfig.triggerServerSync(context);
                    if (retryDelaySec > 0) {
                        retryBaseTime = System.currentTimeMillis();
                    } else {
                        checkTestServer();
                    }
                }
                NetSpeedChecker.init(context);
            }
        });
    }

    /**
     * Called on each state-0 broadcast; returns true only when a ReconnectRunnable has been posted
     * for another port or server. It needs a current server, no recorded failure, an active
     * request or pending reconnect, and VPN consent still granted (VpnService.prepare returning
     * null).
     */
    private boolean tryNextPort() {
        if (this.currentServer == null || connectFailed) {
            return false;
        }
        if (!connectRequested && !reconnectPending) {
            return false;
        }
        try {
            if (VpnService.prepare(context) != null) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        long delay = 1000;
        boolean proceed = true;
        // With a connect config, odd failures keep the protocol and even ones call switchProtocol;
        // a successful switch sets proceed false, and the code below then picks a server from the
        // new protocol's list.
        if (this.hasConnectConfig) {
            if (this.retryToggle || this.currentServer == null) {
                this.retryToggle = false;
                proceed = !switchProtocol();
            } else {
                this.retryToggle = true;
                proceed = true;
            }
        }
        if (proceed && this.currentServer == null) {
            return false;
        }
        // IPsec attempts wait 2 s before restarting instead of 1 s.
        if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
            delay = 2000;
        }
        // A pending reconnect and the ipsec protocol skip port stepping, because ipsec starts
        // carry only a host and a reconnect moves to a different server.
        if (reconnectPending || TextUtils.equals(this.preferredProtocol, "ipsec")) {
            this.portIndex = 0;
            this.currentServer = pickNextServer(this.currentServer);
        } else {
            // Example: a server with 3 ports at portIndex 1 moves to 2 and asks listeners to
            // accept that port; at portIndex 2 the next value 3 is out of range, so the next
            // server is taken at port 0.
            this.portIndex++;
            if (this.portIndex >= this.currentServer.getTotalPorts().size()) {
                this.portIndex = 0;
                this.currentServer = pickNextServer(this.currentServer);
            } else {
                BeanPort port = this.currentServer.getTotalPorts().get(this.portIndex);
                Object[] listeners = snapshotListeners();
                if (listeners != null) {
                    for (Object listener : listeners) {
                        // The first listener that accepts the port schedules the restart; if none
                        // accepts, the code moves on to the next server.
                        if (((VpnServiceCallback) listener).onSwitchPort(port.port, port.proto)) {
                            this.handler.postDelayed(new ReconnectRunnable(), delay);
                            return true;
                        }
                    }
                }
                this.portIndex = 0;
                this.currentServer = pickNextServer(this.currentServer);
            }
        }
        if (this.currentServer == null) {
            return false;
        }
        // A listener must accept the new server for a restart; with no listeners at all, only a
        // pending reconnect restarts by itself.
        Object[] listeners = snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                if (((VpnServiceCallback) listener).onSwitchServer(this.currentServer)) {
                    this.handler.postDelayed(new ReconnectRunnable(), delay);
                    return true;
                }
            }
            return false;
        } else if (!reconnectPending) {
            return false;
        } else {
            this.handler.postDelayed(new ReconnectRunnable(), delay);
            return true;
        }
    }

    /**
     * randomUUID yields a version-4 UUID, whose 32 hex digits with hyphens removed are cut to the
     * first 16; in any other case the id and the stored "connect_session" are cleared.
     */
    private void newConnectSession() {
        UUID uuid = UUID.randomUUID();
        if (uuid.version() == 4) {
            try {
                String uuidStr = uuid.toString().replace("-", "");
                if (uuidStr.length() > 16) {
                    this.connId = uuidStr.substring(0, 16);
                    PrefsStore.putString(this.context, "connect_session", this.connId);
                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        this.connId = null;
        PrefsStore.putString(this.context, "connect_session", null);
    }

    /**
     * Starts a server update only when a network is up and a stored test network name exists that
     * differs from the current one; RemoteConfig.shouldRetest decides whether it runs in test-only
     * mode.
     */
    private void checkTestServer() {
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            return;
        }
        String testNetwork = PrefsStore.getString(this.context, "test_server_network");
        if (TextUtils.isEmpty(testNetwork) || TextUtils.equals(testNetwork, NetworkUtils.getNetworkName(this.context))) {
            return;
        }
        boolean testOnly = RemoteConfig.shouldRetest(this.context);
        ThreadPoolManager.getInstance().execute(new VpnServerUpdater(this.context, BeanPriority.HIGH, testOnly));
    }

    /**
     * True until disableDefaultProtocol stores false; after that only the remote "force_to_switch"
     * flag allows a protocol fallback, and a missing remote config means no switch.
     */
    public boolean isProtocolSwitchAllowed() {
        boolean allowed = PrefsStore.getBooleanOr(this.context, "apply_default_protocol", true);
        if (allowed) {
            return true;
        }
        JSONObject config = RemoteConfigManager.fetchRemoteJson("protocol_config");
        if (config != null) {
            return config.optBoolean("force_to_switch", false);
        }
        return allowed;
    }

    public boolean isAutoSelect() {
        return this.autoSelect;
    }

    public boolean isVpnRunning() {
        return BeanACVpnService.isConnected();
    }

    public boolean isLegacyApiEnabled() {
        this.legacyApiEnabled = true;
        return this.legacyApiEnabled;
    }

    public boolean isIpsecBanned() {
        return this.banIpsec;
    }

    /**
     * Reports a revoke-driven disconnect and then removes connected_timestamp and duration_time,
     * so onActivityStarted does not report the same drop again as process_killed or
     * service_stopped.
     */
    void onVpnRevoked() {
        Map<String, String> params = new HashMap<>();
        params.put("protocol", this.preferredProtocol);
        params.put("reason", "revoke");
        params.put("foreground", String.valueOf(this.activityTracker.isStarted()));
        String duration = PrefsStore.getStringOr(this.context, "duration_time", null);
        if (!TextUtils.isEmpty(duration)) {
            params.put("duration_time", duration);
        }
        params.put("conn_id", this.connId);
        StatAgent.onEventParams(this.context, "event_vpn_auto_disconnect", params);
        onVpnLog("revoke_vpn");
        PrefsStore.removeKey(this.context, "connected_timestamp");
        PrefsStore.removeKey(this.context, "duration_time");
    }

    /**
     * Before API 26 the flag is always set; from API 26 only when a foreground start is possible,
     * because a reconnect may start the service in the foreground.
     */
    public void markReconnectPending() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BeanACVpnService.canStartForeground(this.context)) {
            this.reconnectPending = true;
            PrefsStore.putLong(this.context, "connect_time_stamp", System.currentTimeMillis());
        }
    }

    public String getConnId() {
        return this.connId;
    }

    public PluginLauncher getProbeThread() {
        return this.probeThread;
    }

    public String getPreferredProtocol() {
        return this.preferredProtocol;
    }

    /**
     * Uniformly random pick from the preferred list, falling back to the other protocol's list
     * when it is null or empty; returns null only when both are empty. It does not apply
     * isServerAllowed.
     */
    public BeanVpnServer pickRandomServer() {
        List<BeanVpnServer> servers;
        if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
            servers = VpnState.ipsecServers;
            if (servers == null || servers.isEmpty()) {
                servers = VpnState.ovServers;
            }
        } else {
            servers = VpnState.ovServers;
            if (servers == null || servers.isEmpty()) {
                servers = VpnState.ipsecServers;
            }
        }
        if (servers != null && !servers.isEmpty()) {
            return servers.get(new Random().nextInt(servers.size()));
        }
        return null;
    }

    public BeanVpnServer getCurrentServer() {
        return this.currentServer;
    }

    /**
     * Only the first call builds the agent; later calls return early. loadServersAsync runs last,
     * so list loading starts after the connect config and the notification channel are in place.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (BeanVpnAgent.class) {
                if (instance == null) {
                    instance = new BeanVpnAgent(context);
                    instance.loadConnectConfig(context);
                    instance.createNotificationChannel(context);
                    instance.loadConnectConfig(context);
                    instance.loadServersAsync();
                }
            }
        }
    }

    /**
     * Starts the service for currentServer and arms the watchdog; each call gets a new session id.
     * The loop skips servers whose port list is used up, at most 5 times, and stops early on
     * wrapping back to the original host. A null next server queues the connect and forces a
     * refresh.
     */
    private boolean startVpnService(boolean fromReconnect) {
        newConnectSession();
        this.handler.removeCallbacks(this.watchdog);
        int maxRetry = 5;
        try {
            String oldHost = this.currentServer.host;
            boolean changed = false;
            // Move on to another server while the current one has no port left to try
            while (this.portIndex >= this.currentServer.getTotalPorts().size() && maxRetry > 0) {
                maxRetry--;
                this.portIndex = 0;
                this.currentServer = pickNextServer(this.currentServer);
                if (this.currentServer == null) {
                    this.connectPending = true;
                    prepareConnection(true);
                    return true;
                }
                changed = true;
                if (TextUtils.equals(oldHost, this.currentServer.host)) {
                    break;
                }
            }
            // After moving to another server, the user-info refresh time is zeroed and server
            // timestamps cleared.
            if (changed) {
                PrefsStore.putInt(this.context, "update_user_info_time", 0);
                PrefsStore.clearServerTimestamps(this.context);
            }
            this.handler.removeCallbacks(this.stopIdleRunnable);
            if (TextUtils.equals(this.currentServer.protocol, "ipsec")) {
                Intent intent = new Intent(this.context, BeanACVpnService.class);
                intent.putExtra("protocol", "ipsec");
                intent.putExtra("server_address", this.currentServer.host);
                // A foreground start is used only for reconnects on API 26+ that are allowed to
                // start in the foreground; a plain startService from the background can throw
                // IllegalStateException there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fromReconnect && BeanACVpnService.canStartForeground(this.context)) {
                    intent.putExtra("foreground_service", true);
                    this.context.startForegroundService(intent);
                } else {
                    this.context.startService(intent);
                }
                this.connectStartTime = System.currentTimeMillis();
                this.handler.postDelayed(this.watchdog, this.connectTimeoutMillis);
                return true;
            }
            BeanPort port = this.currentServer.getTotalPorts().get(this.portIndex);
            Intent intent = new Intent(this.context, BeanACVpnService.class);
            intent.putExtra("protocol", "ov");
            intent.putExtra("connect_port", port);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fromReconnect && BeanACVpnService.canStartForeground(this.context)) {
                intent.putExtra("foreground_service", true);
                this.context.startForegroundService(intent);
            } else {
                this.context.startService(intent);
            }
            this.connectStartTime = System.currentTimeMillis();
            this.handler.postDelayed(this.watchdog, this.connectTimeoutMillis);
            return true;
        } catch (Throwable t) {
            // IndexOutOfBoundsException is handled like having no server: the attempt is queued
            // behind a forced refresh. IllegalStateException goes back to callers, which turn it
            // into onConnectFailed. Anything else is logged to Crashlytics and reported as error 3
            // after 1 s.
            if (t instanceof IndexOutOfBoundsException) {
                this.connectPending = true;
                prepareConnection(true);
                return true;
            } else if (t instanceof IllegalStateException) {
                throw t;
            } else {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Throwable = " + t.toString());
                this.handler.postDelayed(new ErrorNotifier(3), 1000);
                return false;
            }
        }
    }

    /**
     * The field is cleared only when the probe agrees to stop, so a refused stop keeps it
     * reachable.
     */
    public void setProbeThreadStop(String reason) {
        if (this.probeThread != null && this.probeThread.requestStop(reason)) {
            this.probeThread = null;
        }
    }

    /**
     * Reads the remote connect config; the per-attempt timeout is given in seconds with a default
     * of 20, and protocol names are copied in order.
     */
    private void loadConnectConfig(Context context) {
        this.protocolList.clear();
        JSONObject configJson = RemoteConfigManager.fetchRemoteJson("client_connect_config");
        if (configJson != null) {
            JSONObject cfg = configJson.optJSONObject("connect_config");
            if (cfg != null) {
                this.hasConnectConfig = true;
                if (NetworkUtils.isWifiConnected(context)) {
                    cfg.optInt("all_connect_sec_timeout_wifi", 20);
                } else {
                    cfg.optInt("all_connect_sec_timeout_mobile", 25);
                }
                this.connectTimeoutMillis = cfg.optInt("single_connect_sec_timeout", 20) * 1000;
                JSONArray protocols = cfg.optJSONArray("connect_protocols");
                if (protocols != null && protocols.length() > 0) {
                    for (int i = 0; i < protocols.length(); i++) {
                        try {
                            this.protocolList.add(protocols.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Without a usable remote list the rotation falls back to ov, ipsec, ssr.
        if (this.protocolList.isEmpty()) {
            this.protocolList.add("ov");
            this.protocolList.add("ipsec");
            this.protocolList.add("ssr");
        }
    }

    public static BeanVpnAgent getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * In auto mode, or with no current server, it returns the next allowed server after the
     * current one. Wrapping to index 0 also forces a list refresh. A current server missing from
     * the list, or a non-FREE server while the agent is FREE, restarts from the top. With manual
     * selection it stays in the current server's area.
     */
    private BeanVpnServer pickNextServer(BeanVpnServer current) {
        List<BeanVpnServer> servers;
        if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
            servers = VpnState.ipsecServers;
        } else {
            servers = VpnState.ovServers;
        }
        if (servers == null || servers.size() <= 0) {
            return null;
        }
        if (this.autoSelect || current == null) {
            if (current != null && (current.serverType != BeanServerTypeBean.FREE || this.serverType == BeanServerTypeBean.FREE)) {
                int idx = servers.indexOf(current);
                if (idx != -1) {
                    if (idx + 1 < servers.size()) {
                        return pickServerFrom(servers, idx + 1);
                    }
                    BeanVpnServer result = pickServerFrom(servers, 0);
                    prepareConnection(true);
                    return result;
                }
                return pickServerFrom(servers, 0);
            }
            BeanVpnServer fallback = pickServerFrom(servers, 0);
            if (fallback != null) {
                return fallback;
            }
            return null;
        }
        // Manual mode: example list A1, B1, A2 where isSameArea groups the A servers; current A1
        // returns A2, while current A2 finds nothing after it and the second loop returns A1. Null
        // means no server in that area.
        boolean pastCurrent = false;
        for (BeanVpnServer s : servers) {
            if (s.isSameArea(current)) {
                if (pastCurrent) {
                    return s;
                }
                if (TextUtils.equals(s.host, current.host)) {
                    pastCurrent = true;
                }
            }
        }
        for (BeanVpnServer s : servers) {
            if (s.isSameArea(current)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Needs API 26+; the low-importance "VPN Service" channel, with no lights, vibration or badge,
     * is created only when absent, so settings on an existing channel are left alone.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(NotificationManager.class);
            if (nm == null) {
                return;
            }
            if (nm.getNotificationChannel("VPN Service") == null) {
                String name = context.getString(StringResources.channel_connection_status_name);
                String desc = context.getString(StringResources.channel_connection_status_description);
                NotificationChannel channel = new NotificationChannel("VPN Service", name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(desc);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }
    }

    public BeanServerTypeBean getServerType() {
        return this.serverType;
    }

    /**
     * connect() passes retry true so an IllegalStateException from starting the service reaches
     * its caller; the background callers pass false and get onConnectFailed instead. The connect
     * counters are rolled back whenever the service is not started.
     */
    private void connectVpn(boolean retry) {
        this.handler.removeCallbacks(this.startConnectRunnable);
        this.connectPending = false;
        if (this.connectFailed) {
            return;
        }
        if (BeanACVpnService.isConnecting()) {
            return;
        }
        // A null selection means the lists have nothing usable; the request is queued and a forced
        // refresh started, and a later ping or finish step replays it.
        this.currentServer = selectServer();
        if (this.currentServer == null) {
            this.connectPending = true;
            prepareConnection(true);
            return;
        }
        try {
            Intent prepareIntent = VpnService.prepare(this.context);
            // A non-null intent means the user must grant VPN consent; listeners get it through
            // PrepareVpnRunnable on the main thread.
            if (prepareIntent != null) {
                this.visibleConnectCount--;
                this.dailyConnectCount--;
                this.handler.post(new PrepareVpnRunnable());
                return;
            }
        } catch (Throwable t) {
            this.visibleConnectCount--;
            this.dailyConnectCount--;
            this.handler.post(new ErrorNotifier(4));
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
            params.put("protocol", "ipsec");
        } else {
            params.put("protocol", "ov");
        }
        params.put("conn_id", this.connId);
        reportEvent("event_vpn_connect_start", params);
        if (this.reconnectType == ReconnectType.RETRY) {
            reportEvent("event_vpn_retry_connect_start", params);
        }
        // Every fresh attempt starts at the server's first port.
        this.portIndex = 0;
        try {
            if (startVpnService(false)) {
                this.handler.post(new NotifyConnectStarted());
                return;
            }
        } catch (IllegalStateException ex) {
            if (retry) {
                throw ex;
            }
            onConnectFailed(BeanVpnAgent.class.getName());
        }
        this.visibleConnectCount--;
        this.dailyConnectCount--;
        this.retryToggle = false;
    }

    /**
     * Null callbacks and duplicates are ignored, so each listener is notified once per event.
     */
    public void addListener(VpnServiceCallback callback) {
        if (callback != null) {
            synchronized (this.listeners) {
                if (!this.listeners.contains(callback)) {
                    this.listeners.add(callback);
                }
            }
        }
    }

    public void removeListener(VpnServiceCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (this.listeners) {
            this.listeners.remove(callback);
        }
    }

    /**
     * A stale list or force starts an IMMEDIATE update unless one is busy, and nothing else
     * happens. Otherwise listeners hear connect-prepare, the ready event is reported once, and a
     * HIGH-priority background check runs when one is due.
     */
    public void prepareConnection(boolean force) {
        if (!isServerListValid() || force) {
            if (!VpnServerUpdater.isBusy()) {
                ThreadPoolManager.getInstance().execute(new VpnServerUpdater(this.context, BeanPriority.IMMEDIATE));
                return;
            }
            return;
        }
        this.handler.post(new NotifyConnectPreparing());
        this.activityTracker.reportReadyToConnect();
        if (VpnServerUpdater.isAutoCheckNeeded(this.context)) {
            ThreadPoolManager.getInstance().execute(new VpnServerUpdater(this.context, BeanPriority.HIGH));
        }
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    /**
     * Removes VIP servers from both lists, re-sorts and saves them, returns to FREE
     * auto-selection, and moves the current server on. With clearUser it also expires VIP, clears
     * reward state and saves the user. The next state-0 broadcast then skips its failure report.
     */
    public void resetVipServers(boolean clearUser) {
        List<BeanVpnServer> list = VpnState.ovServers;
        List<BeanVpnServer> freeServers = new ArrayList<>();
        for (BeanVpnServer s : list) {
            if (!s.isVipServer) {
                freeServers.add(s);
            }
        }
        VpnState.ovServers = freeServers;
        Collections.sort(VpnState.ovServers);
        VpnServerUtils.saveValidServers(this.context, VpnState.ovServers);
        List<BeanVpnServer> list2 = VpnState.ipsecServers;
        List<BeanVpnServer> freeServers2 = new ArrayList<>();
        for (BeanVpnServer s2 : list2) {
            if (!s2.isVipServer) {
                freeServers2.add(s2);
            }
        }
        VpnState.ipsecServers = freeServers2;
        Collections.sort(VpnState.ipsecServers);
        VpnServerUtils.saveValidIpsecServers(this.context, VpnState.ipsecServers);
        this.serverType = BeanServerTypeBean.FREE;
        this.autoSelect = true;
        this.portIndex = 0;
        if (this.currentServer != null) {
            this.currentServer = pickNextServer(this.currentServer);
        }
        if (clearUser && VpnState.currentUser != null) {
            this.rewardPending = true;
            VipInfo info = VpnState.currentUser.getVipInfo();
            if (info != null) {
                info.setExpireTime(0L);
            }
            long rewardStart = PrefsStore.getLong(this.context, "rewarded_time_millis");
            long rewardEnd = PrefsStore.getLong(this.context, "rewarded_timestamp");
            // The reward-complete event is sent only when both stored reward times are positive.
            if (rewardStart > 0 && rewardEnd > 0) {
                StatAgent.onEvent(this.context, "ad_reward_complete");
            }
            PrefsStore.clearRewardState(this.context);
            PrefsStore.putBoolean(this.context, "pending_entitle", false);
            VpnState.saveUser(this.context, VpnState.currentUser, true);
        }
    }

    /**
     * While the random-server schedule is active it keeps the given server and remembers the first
     * one as savedServer. Once the schedule stops, it continues after savedServer and clears it.
     * Outside auto mode it just steps with pickNextServer.
     */
    public BeanVpnServer chooseServer(BeanVpnServer current) {
        boolean needRandom = false;
        if (this.reconnectType == ReconnectType.RETRY) {
            needRandom = RemoteConfig.isRandomRetryTime(this.retryCount);
        } else if (this.reconnectType == ReconnectType.RECONNECT) {
            needRandom = RemoteConfig.shouldUseRandomServer(this.connectedAt);
        }
        if (this.autoSelect) {
            if (needRandom) {
                if (this.savedServer == null) {
                    this.savedServer = current;
                }
                return current;
            }
            if (this.savedServer != null) {
                BeanVpnServer next = pickNextServer(this.savedServer);
                this.savedServer = null;
                return next;
            }
        }
        return pickNextServer(current);
    }

    /**
     * Entry point for a user connect; it resets attempt flags, counts the attempt and registers
     * StatusReceiver once.
     */
    public void connect(BeanVpnServer server) {
        PrefsStore.putLong(this.context, "connect_time_stamp", System.currentTimeMillis());
        this.connectRequested = true;
        this.reconnectPending = false;
        this.reconnectInProgress = false;
        this.connectFailed = false;
        this.currentServer = server;
        this.visibleConnectCount++;
        this.dailyConnectCount++;
        if (this.statusReceiver == null) {
            this.statusReceiver = new StatusReceiver();
            registerAppReceiver(this.statusReceiver, new IntentFilter(OpenVpnLauncher.getStatusBroadcastAction(this.context)));
        }
        // Inside an open sync window with an updater busy, the start waits out the rest of the
        // window. Example: retryDelaySec 5 and retryBaseTime 2000 ms ago gives a 3000 ms delay.
        if (this.retryDelaySec > 0 && System.currentTimeMillis() - this.retryBaseTime <= this.retryDelaySec * 1000 && VpnServerUpdater.isBusy()) {
            this.connectPending = true;
            long delay = this.retryDelaySec * 1000 - (System.currentTimeMillis() - this.retryBaseTime);
            this.handler.postDelayed(this.startConnectRunnable, delay);
        } else if (this.serverListLoading || !VpnState.hasSuccessRecord(this.context)) {
            this.connectPending = true;
            if (!this.serverListLoading) {
                prepareConnection(false);
            }
        } else {
            connectVpn(true);
        }
    }

    /**
     * Needs the ipsec backend; it bans "ov", lifts the ipsec ban and persists both, and disables
     * the default protocol so later fallbacks depend on the remote force flag.
     */
    public void switchToIpsec() {
        if (!VpnServerUtils.isStrongswanEnabled(this.context)) {
            return;
        }
        this.banOpenVpn = true;
        this.banIpsec = false;
        setPreferredProtocol("ipsec");
        disableDefaultProtocol();
        PrefsStore.putBoolean(this.context, "ban_openvpn2", true);
        PrefsStore.putBoolean(this.context, "ban_ipsec2", false);
    }

    /**
     * Values other than "ipsec" and "ov" are ignored. Choosing a protocol lifts its in-memory ban,
     * but not the persisted "ban_*2" keys.
     */
    public void setPreferredProtocol(String protocol) {
        if (TextUtils.equals(protocol, "ipsec") || TextUtils.equals(protocol, "ov")) {
            PrefsStore.putString(this.context, "preferred_protocol", protocol);
            this.preferredProtocol = protocol;
            if (protocol.equalsIgnoreCase("ipsec")) {
                this.banIpsec = false;
            } else {
                this.banOpenVpn = false;
            }
        }
    }

    public void reportBareEvent(String eventName) {
        reportEvent(eventName, null);
    }

    /**
     * Any protocol name other than "ov" or "ipsec" is ignored.
     */
    public void setProtocolEnabled(boolean enabled, String protocol) {
        if (protocol.equals("ov")) {
            PrefsStore.setOvEnabled(this.context, enabled);
        } else if (protocol.equals("ipsec")) {
            PrefsStore.setIpsecEnabled(this.context, enabled);
        }
    }

    public void setServerListSource(String source) {
        this.serverListSource = source;
        PrefsStore.putString(this.context, "server_list_source", source);
    }

    /**
     * A failure while running becomes a RECONNECT with its own sync delay; otherwise failure
     * events are sent and the type becomes RETRY with retryCount increased. That count feeds the
     * random-server schedule and the retry sync delay. Pending connects are cancelled, and the
     * idle service is stopped 10 s later.
     */
    public void onConnectFailed(String caller) {
        if (isVpnRunning()) {
            this.reconnectType = ReconnectType.RECONNECT;
            if (!VpnServerUpdater.isBusy()) {
                this.retryDelaySec = RemoteConfig.reconnectServerSync(this.context, this.connectedAt);
                if (this.retryDelaySec > 0) {
                    this.retryBaseTime = System.currentTimeMillis();
                }
            }
        } else {
            Map<String, String> params = new HashMap<>();
            if (TextUtils.equals(this.preferredProtocol, "ipsec")) {
                params.put("protocol", "ipsec");
            } else {
                params.put("protocol", "ov");
            }
            params.put("conn_id", this.connId);
            params.put("caller", caller);
            reportEvent("event_vpn_connect_fail", params);
            if (this.reconnectType == ReconnectType.RETRY) {
                reportEvent("event_vpn_retry_connect_fail", params);
            }
            this.reconnectType = ReconnectType.RETRY;
            this.retryCount++;
            if (!VpnServerUpdater.isBusy()) {
                this.retryDelaySec = RemoteConfig.retryServerSync(this.context, this.retryCount);
                if (this.retryDelaySec > 0) {
                    this.retryBaseTime = System.currentTimeMillis();
                }
            }
        }
        PrefsStore.removeKey(this.context, "connect_time_stamp");
        PrefsStore.removeKey(this.context, "connected_timestamp");
        PrefsStore.removeKey(this.context, "duration_time");
        this.connectFailed = true;
        this.connectRequested = false;
        this.reconnectPending = false;
        this.reconnectInProgress = false;
        // When setVpnEnabled returns false, listeners are told directly that the VPN disconnected.
        if (!BeanACVpnService.setVpnEnabled(false)) {
            this.handler.post(new NotifyDisconnected());
        }
        this.handler.removeCallbacks(this.stopIdleRunnable);
        this.handler.removeCallbacks(this.startConnectRunnable);
        this.handler.postDelayed(this.stopIdleRunnable, 10000);
    }

    /**
     * Needs the "support_openvpn" flag written by loadServersAsync; otherwise it mirrors
     * switchToIpsec with the roles swapped.
     */
    public void switchToOpenVpn() {
        if (!PrefsStore.getBoolean(this.context, "support_openvpn")) {
            return;
        }
        this.banIpsec = true;
        this.banOpenVpn = false;
        setPreferredProtocol("ov");
        disableDefaultProtocol();
        PrefsStore.putBoolean(this.context, "ban_ipsec2", true);
        PrefsStore.putBoolean(this.context, "ban_openvpn2", false);
    }

    public void setServerType(BeanServerTypeBean type) {
        this.serverType = type;
    }

    /**
     * Scans from selectedIndex for a server isServerAllowed accepts; a random schedule replaces
     * the start with a random index. If any LEVEL_1 server exists, a first pass accepts only
     * LEVEL_1, then any allowed one. Without LEVEL_1 a sequential scan does not wrap and may
     * return null. Callers pass non-empty lists.
     */
    private BeanVpnServer pickServerFrom(List<BeanVpnServer> servers, int selectedIndex) {
        int idx;
        boolean hasFast = false;
        Iterator<BeanVpnServer> it = servers.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (it.next().recommendType == BeanRecommendTypeBean.LEVEL_1) {
                hasFast = true;
                break;
            }
        }
        boolean mixed = true;
        int count = servers.size();
        indexLoop: {
            boolean randomized = false;
            if (this.reconnectType == ReconnectType.RETRY) {
                randomized = RemoteConfig.isRandomRetryTime(this.retryCount);
            } else if (this.reconnectType == ReconnectType.RECONNECT) {
                randomized = RemoteConfig.shouldUseRandomServer(this.connectedAt);
            }
            if (randomized) {
                Random random = new Random(System.currentTimeMillis());
                selectedIndex = random.nextInt(count);
            }
            if (!hasFast) {
                if (!randomized) {
                    for (idx = selectedIndex; idx < count; idx++) {
                        BeanVpnServer server = servers.get(idx);
                        if (isServerAllowed(server, false)) {
                            return server;
                        }
                    }
                } else {
                    for (int i = selectedIndex; i < count * 2; i++) {
                        BeanVpnServer server = servers.get(i % count);
                        if (isServerAllowed(server, false)) {
                            return server;
                        }
                    }
                    break indexLoop;
                }
            } else if (!randomized) {
                BeanVpnServer server = null;
                // Example: 4 servers, start 2: indices 2 and 3 are tried for LEVEL_1 only, then
                // idx 4 to 7 map to 0 to 3 with any allowed server accepted.
                for (idx = selectedIndex; idx < count * 2; idx++) {
                    if (idx >= count) {
                        server = servers.get(idx % count);
                        mixed = false;
                    } else {
                        server = servers.get(idx);
                    }
                    if (isServerAllowed(server, mixed)) {
                        return server;
                    }
                }
            } else {
                // Example: 4 servers, random start 1: i from 1 to 7 wraps the list twice looking
                // for LEVEL_1, then i from 8 to 11 tries indices 0 to 3 for any allowed server.
                for (int i = selectedIndex; i < count * 3; i++) {
                    if (i >= count * 2) {
                        mixed = false;
                    }
                    BeanVpnServer server = servers.get(i % count);
                    if (isServerAllowed(server, mixed)) {
                        return server;
                    }
                }
            }
        }
        return null;
    }

    /**
     * FREE accepts only non-VIP servers, VIP and CUSTOM need a matching serverType and no Netflix
     * flag, UNIFIED needs a VIP non-Netflix server; mixedMode additionally requires LEVEL_1.
     */
    private boolean isServerAllowed(BeanVpnServer server, boolean mixedMode) {
        switch (this.serverType) {
            case FREE:
                return !server.isVipServer && (!mixedMode || server.recommendType == BeanRecommendTypeBean.LEVEL_1);
            case VIP:
            case CUSTOM:
                return !server.isNetflixServer() && server.serverType == this.serverType && (!mixedMode || server.recommendType == BeanRecommendTypeBean.LEVEL_1);
            case UNIFIED:
                return !server.isNetflixServer() && server.isVipServer && (!mixedMode || server.recommendType == BeanRecommendTypeBean.LEVEL_1);
            default:
                return false;
        }
    }

    /**
     * Disabling pins the preferred protocol to the given one; enabling leaves the preference
     * unchanged.
     */
    public void setMultiProtoEnabled(boolean enabled, String protocol) {
        PrefsStore.putBoolean(this.context, "multi_proto_enabled", enabled);
        this.multiProtoEnabled = enabled;
        if (!enabled) {
            setPreferredProtocol(protocol);
        }
    }

    public void disableDefaultProtocol() {
        PrefsStore.putBoolean(this.context, "apply_default_protocol", false);
    }

    /**
     * Adds the shared fields to the caller's map itself, so a map reused for a second event
     * already carries them. vpn_status is tested in order: 3 running, 1 failed, 4 reconnecting, 6
     * retrying, 2 otherwise.
     */
    public void reportEvent(String eventName, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("net_type", NetworkUtils.getNetworkType(this.context));
        params.put("vpn_count", String.valueOf(this.visibleConnectCount));
        if (!TextUtils.isEmpty(this.simOperator)) {
            params.put("sim_isp", this.simOperator);
        }
        if (!TextUtils.isEmpty(this.abTestTag)) {
            params.put("ab_test_tag", this.abTestTag);
        }
        if (!TextUtils.isEmpty(this.serverListSource)) {
            params.put("list_source", this.serverListSource);
        }
        if (isVpnRunning()) {
            if (this.currentServer != null) {
                params.put("server", this.currentServer.flag);
            }
            params.put("vpn_status", "3");
        } else if (this.connectFailed) {
            params.put("vpn_status", "1");
        } else if (this.reconnectType == ReconnectType.RECONNECT) {
            params.put("vpn_status", "4");
        } else if (this.reconnectType == ReconnectType.RETRY) {
            params.put("vpn_status", "6");
        } else {
            params.put("vpn_status", "2");
        }
        StatAgent.onEventParams(this.context, eventName, params);
    }

    /**
     * Persists the duration bucket on tick 2 and every fifth tick: ticks 0 and 1 skip, 2 writes, 3
     * and 4 skip, 5 and 10 write. The stored bucket lets a later auto-disconnect report include
     * it.
     */
    @Override
    public void onTrafficUpdate(long rxBytes, long txBytes, long unusedRx, long unusedTx) {
        if (isVpnRunning()) {
            if (this.durationTickCount == 2 || this.durationTickCount > 0 && this.durationTickCount % 5 == 0) {
                String bucket = VpnServerUtils.connectionDurationBucket(this.connectedAt);
                PrefsStore.putString(this.context, "duration_time", bucket);
            }
            this.durationTickCount++;
        } else {
            this.durationTickCount = 0;
        }
        this.txTotal = txBytes;
        this.rxTotal = rxBytes;
    }

    /**
     * Hook that receives "revoke_vpn" and "process_kill"; it does nothing here.
     */
    public void onVpnLog(String msg) {
    }

    private enum ReconnectType {
        RECONNECT,
        RETRY
    }

    /**
     * Counts started activities to tell foreground from background and reports launch, return and
     * auto-disconnect events. With specialHandle only activities created after registration are
     * counted.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private int activityCount;
        private List<Integer> activityHashes;
        private long lastPauseTime;
        private boolean readyReported;
        private boolean specialHandle;
        private volatile boolean started;

        private ActivityTracker() {
            this.activityCount = 0;
            this.started = false;
            this.lastPauseTime = 0;
            this.readyReported = false;
            this.activityHashes = new ArrayList<>();
            // special_handle defaults on when no list source is stored, and is written back as
            // false right away, so a later construction reads false.
            this.specialHandle = PrefsStore.getBooleanOr(context, "special_handle", TextUtils.isEmpty(serverListSource));
            if (this.specialHandle) {
                PrefsStore.putBoolean(context, "special_handle", false);
            }
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (this.specialHandle) {
                this.activityHashes.add(activity.hashCode());
            }
        }

        public void onActivityDestroyed(Activity activity) {
            if (this.specialHandle) {
                removeActivity(activity.hashCode());
            }
            if (activity.getClass().getName().contains("AdActivity") || activity.getClass().getName().contains("FullNativeAdActivity") || activity.getClass().getName().contains("HomeAdActivity")) {
                BeanVpnAgent.adShowing = false;
            }
        }

        /**
         * Zero until the first pause; onActivityStarted uses that to tell a cold start from a
         * return.
         */
        public void onActivityPaused(Activity activity) {
            this.lastPauseTime = System.currentTimeMillis();
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        /**
         * Runs its main work only when the visible-activity count goes from 0 to 1. A return after
         * more than 3 s is reported, and after more than 30 s the ready event is reset. A stored
         * connected_timestamp without a running VPN means the connection was lost while away. A
         * cold start reports it as process_killed, otherwise as service_stopped.
         */
        public void onActivityStarted(Activity activity) {
            if (this.specialHandle && !hasActivity(activity.hashCode())) {
                return;
            }
            this.started = true;
            if (this.activityCount == 0) {
                BeanACVpnService.cancelNotification(context);
                if (this.lastPauseTime == 0) {
                    reportBareEvent("event_launch");
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        reportBareEvent("event_network_not_available");
                    }
                } else {
                    if (System.currentTimeMillis() - this.lastPauseTime > 3000) {
                        reportBareEvent("event_app_return_app");
                    }
                    if (System.currentTimeMillis() - this.lastPauseTime > 30000) {
                        if (VpnState.hasSuccessRecord(context)) {
                            reportBareEvent("event_vpn_ready_to_connect");
                            this.readyReported = true;
                        } else {
                            this.readyReported = false;
                        }
                    }
                }
                if (!isVpnRunning() && PrefsStore.getLongOr(context, "connected_timestamp", 0L) > 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("protocol", preferredProtocol);
                    if (this.lastPauseTime != 0) {
                        params.put("reason", "service_stopped");
                    } else {
                        params.put("reason", "process_killed");
                    }
                    String duration = PrefsStore.getString(context, "duration_time");
                    if (!TextUtils.isEmpty(duration)) {
                        params.put("duration_time", duration);
                    }
                    params.put("conn_id", connId);
                    StatAgent.onEventParams(context, "event_vpn_auto_disconnect", params);
                    onVpnLog("process_kill");
                    PrefsStore.removeKey(context, "connected_timestamp");
                    PrefsStore.removeKey(context, "duration_time");
                }
            }
            // Skipped while lists are still loading, since loadServersAsync does its own probe and
            // sync; on a return it restarts the probe and picks either a server check or a user
            // refresh plus sync.
            if (this.activityCount == 0 && !serverListLoading) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isVpnRunning() && lastPauseTime > 0) {
                            if (probeThread != null) {
                                probeThread.shutdown();
                            }
                            probeThread = new PluginLauncher(context);
                            probeThread.prepare();
                            if (probeThread.isConnected()) {
                                probeThread.start();
                            } else {
                                probeThread = null;
                            }
                        }
                        if (VpnServerUpdater.isAutoCheckNeeded(context)) {
                            ThreadPoolManager.getInstance().execute(new VpnServerUpdater(context, BeanPriority.HIGH));
                        } else {
                            if (UserInfoRefreshTask.shouldRefresh(context)) {
                                ThreadPoolManager.getInstance().execute(new UserInfoRefreshTask(context, VpnState.currentUser));
                            }
                            if (!VpnServerUpdater.isBusy()) {
                                retryDelaySec = RemoteConfig.triggerServerSync(context);
                                if (retryDelaySec > 0) {
                                    retryBaseTime = System.currentTimeMillis();
                                } else {
                                    checkTestServer();
                                }
                            }
                        }
                        RewardTask.maybeRequestReward(context);
                    }
                });
            }
            if (activity.getClass().getName().contains("AdActivity")
                    || activity.getClass().getName().contains("FullNativeAdActivity")
                    || activity.getClass().getName().contains("HomeAdActivity")) {
                adShowing = true;
            }
            this.activityCount++;
        }

        private boolean isStarted() {
            return this.started;
        }

        /**
         * Sends the ready event at most once, and only while an activity is started;
         * onActivityStarted clears readyReported after a long absence.
         */
        private void reportReadyToConnect() {
            if (!this.readyReported && this.started) {
                reportBareEvent("event_vpn_ready_to_connect");
                this.readyReported = true;
            }
        }

        private boolean hasActivity(int hash) {
            for (Integer h : this.activityHashes) {
                if (hash == h) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes only the first entry with that hash.
         */
        private void removeActivity(int hash) {
            for (int i = 0; i < this.activityHashes.size(); i++) {
                if (hash == this.activityHashes.get(i)) {
                    this.activityHashes.remove(i);
                    return;
                }
            }
        }

        /**
         * Activities not tracked under specialHandle are skipped, matching onActivityStarted. When
         * the count reaches 0 the app is in background, and the probe is shut down.
         */
        public void onActivityStopped(Activity activity) {
            if (this.specialHandle && !hasActivity(activity.hashCode())) {
                return;
            }
            this.activityCount--;
            if (this.activityCount != 0) {
                return;
            }
            this.started = false;
            reportBareEvent("event_app_go_to_background");
            if (probeThread != null) {
                probeThread.shutdown();
                probeThread = null;
            }
        }
    }

    /**
     * Clears connectPending so a queued connect is not replayed after the error, then informs
     * listeners and reports the error name from VpnErrorCodes. Codes used here are 2, 3, 4, 7 and
     * 8.
     */
    private class ErrorNotifier implements Runnable {
        private int errorCode;

        ErrorNotifier(int error) {
            this.errorCode = error;
        }

        @Override
        public void run() {
            connectPending = false;
            Object[] listeners = snapshotListeners();
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((VpnServiceCallback) listener).onError(this.errorCode, VpnErrorCodes.getErrorName(this.errorCode));
                }
            }
            Map<String, String> params = new HashMap<>();
            if (TextUtils.equals(preferredProtocol, "ipsec")) {
                params.put("protocol", "ipsec");
            } else {
                params.put("protocol", "ov");
            }
            params.put("event_vpn_connect_error_code", VpnErrorCodes.getErrorName(this.errorCode));
            reportEvent("event_vpn_connect_error", params);
        }
    }

    /**
     * Holds the connected callback until every listener returns 0. Example: delays of 500 and 1200
     * repost this after 1200 ms and all listeners are asked again.
     */
    private class ConnectedDelayPoller implements Runnable {
        @Override
        public void run() {
            Object[] listeners = snapshotListeners();
            long ttl = 0;
            if (listeners != null) {
                for (Object listener : listeners) {
                    long delay = ((VpnServiceCallback) listener).getConnectedDelay(currentServer);
                    if (delay > ttl) {
                        ttl = delay;
                    }
                }
            }
            if (ttl == 0) {
                handler.post(new NotifyConnected());
            } else {
                handler.postDelayed(this, ttl);
            }
        }
    }

    /**
     * The prepare event is only reported while not connected.
     */
    private class NotifyConnectPreparing implements Runnable {
        @Override
        public void run() {
            Object[] listeners = snapshotListeners();
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((VpnServiceCallback) listener).onConnectPrepare();
                }
            }
            if (!isVpnRunning()) {
                reportBareEvent("event_vpn_connect_prepare");
            }
        }
    }

    /**
     * Reads currentServer when it runs on the main thread, not when it was posted.
     */
    private class NotifyConnectStarted implements Runnable {
        @Override
        public void run() {
            Object[] listeners = snapshotListeners();
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((VpnServiceCallback) listener).onConnectStarted(currentServer);
                }
            }
        }
    }

    private class NotifyConnected implements Runnable {
        @Override
        public void run() {
            Object[] listeners = snapshotListeners();
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((VpnServiceCallback) listener).onConnected(currentServer);
                }
            }
        }
    }

    private class NotifyDisconnected implements Runnable {
        @Override
        public void run() {
            Object[] listeners = snapshotListeners();
            if (listeners != null) {
                for (Object listener : listeners) {
                    ((VpnServiceCallback) listener).onDisconnected(currentServer);
                }
            }
        }
    }

    /**
     * Checks consent again on the main thread; if it was granted meanwhile, no listener is asked.
     */
    private class PrepareVpnRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                Object[] listeners = snapshotListeners();
                if (listeners != null) {
                    for (Object listener : listeners) {
                        ((VpnServiceCallback) listener).onRequestPermission(intent);
                    }
                }
            }
        }
    }

    /**
     * Checks the state again after its delay, since onConnectFailed or a success may have happened
     * meanwhile. It uses up reconnectPending once and reports the reconnect start. An
     * IllegalStateException from the start ends the attempt with error 8.
     */
    private class ReconnectRunnable implements Runnable {
        @Override
        public void run() {
            if (currentServer != null && !connectFailed && (connectRequested || reconnectPending)) {
                boolean fromReconnect = reconnectPending;
                if (reconnectPending) {
                    reconnectPending = false;
                    reconnectInProgress = true;
                    reportBareEvent("event_vpn_reconnect_start");
                }
                try {
                    startVpnService(fromReconnect);
                } catch (IllegalStateException e) {
                    onConnectFailed(ReconnectRunnable.class.getName());
                    handler.postDelayed(new ErrorNotifier(8), 1000);
                }
            }
        }
    }

    /**
     * Handles status 2, 8, 0 and 9 and ignores the rest. lastStatus keeps repeated 8 broadcasts
     * from counting a connection twice. lastStatusTime, set on 2 or 9, is the start time given to
     * connection reports.
     */
    private class StatusReceiver extends BroadcastReceiver {
        private int lastStatus = 0;
        private long lastStatusTime = 0;

        @Override
        public void onReceive(Context ctx, Intent intent) {
            int state = intent.getIntExtra("status", 0);
            if (state == 2) {
                this.lastStatus = 2;
                this.lastStatusTime = System.currentTimeMillis();
            } else if (state == 8) {
                if (this.lastStatus != 8) {
                    connectedAt = System.currentTimeMillis();
                    PrefsStore.putLong(context, "connected_timestamp", connectedAt);
                    this.lastStatus = 8;
                    refreshUserInfo();
                    handler.post(new ConnectedDelayPoller());
                    Map<String, String> params = new HashMap<>();
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        params.put("protocol", "ipsec");
                    } else {
                        params.put("protocol", "ov");
                    }
                    params.put("conn_id", connId);
                    reportEvent("event_vpn_connect_succ", params);
                    if (reconnectType == ReconnectType.RETRY) {
                        reportEvent("event_vpn_retry_connect_succ", params);
                    }
                    ConnectionReportTask.Builder taskBuilder = new ConnectionReportTask.Builder(context);
                    taskBuilder.setConnTime(this.lastStatusTime);
                    taskBuilder.setServer(currentServer);
                    taskBuilder.setPortIndex(portIndex);
                    taskBuilder.setUseElapsed(true);
                    taskBuilder.setConnectCount(visibleConnectCount);
                    taskBuilder.setDailyConnectCount(dailyConnectCount);
                    taskBuilder.setSessionId(connId);
                    ConnectionReportTask task = taskBuilder.build();
                    if (task != null) {
                        ThreadPoolManager.getInstance().execute(task);
                    }
                }
                // Connected: retry state is cleared and the watchdog removed. connectRequested
                // false means a later drop retries only if markReconnectPending was called.
                if (RemoteConfig.shouldResetRetryTimes()) {
                    retryCount = 0;
                }
                reconnectType = null;
                handler.removeCallbacks(watchdog);
                connectRequested = false;
                if (reconnectInProgress) {
                    reconnectInProgress = false;
                    reportBareEvent("event_vpn_reconnect_success");
                }
            } else if (state == 0) {
                durationTickCount = 0;
                if (reconnectInProgress) {
                    reconnectInProgress = false;
                }
                if (currentServer != null && this.lastStatus == 8 && connectedAt > 0) {
                    reportConnectionInfo();
                }
                rxTotal = 0;
                txTotal = 0;
                // A failed attempt, unless caused by a reward reset, is reported. For recorded
                // failures or ipsec it waits out the gap, default 9000 ms. Example: ipsec, last
                // status at T, state 0 at T+5000: not reported, since 5000 is not above 9000.
                if (currentServer != null && this.lastStatus != 8 && !rewardPending) {
                    JSONObject cfg = RemoteConfigManager.fetchRemoteJson("connect_vpn_param");
                    long timeoutMs = 9000;
                    if (cfg != null) {
                        timeoutMs = cfg.optLong("timeout", 9000);
                    }
                    if (connectFailed || TextUtils.equals(preferredProtocol, "ipsec")) {
                        if (System.currentTimeMillis() - this.lastStatusTime > timeoutMs) {
                            ConnectionReportTask.Builder taskBuilder = new ConnectionReportTask.Builder(context);
                            taskBuilder.setConnTime(this.lastStatusTime);
                            taskBuilder.setServer(currentServer);
                            taskBuilder.setPortIndex(portIndex);
                            taskBuilder.setUseElapsed(false);
                            taskBuilder.setConnectCount(visibleConnectCount);
                            taskBuilder.setDailyConnectCount(dailyConnectCount);
                            taskBuilder.setSessionId(connId);
                            ConnectionReportTask task = taskBuilder.build();
                            if (task != null) {
                                ThreadPoolManager.getInstance().execute(task);
                            }
                            this.lastStatusTime = System.currentTimeMillis();
                        }
                    } else {
                        ConnectionReportTask.Builder taskBuilder = new ConnectionReportTask.Builder(context);
                        taskBuilder.setConnTime(this.lastStatusTime);
                        taskBuilder.setServer(currentServer);
                        taskBuilder.setPortIndex(portIndex);
                        taskBuilder.setUseElapsed(false);
                        taskBuilder.setConnectCount(visibleConnectCount);
                        taskBuilder.setDailyConnectCount(dailyConnectCount);
                        taskBuilder.setSessionId(connId);
                        ConnectionReportTask task = taskBuilder.build();
                        if (task != null) {
                            ThreadPoolManager.getInstance().execute(task);
                        }
                        this.lastStatusTime = System.currentTimeMillis();
                    }
                }
                rewardPending = false;
                // A scheduled retry keeps listeners quiet; otherwise a single disconnect is
                // announced and the idle service stopped in 10 s, while repeated 0 broadcasts
                // after that change nothing.
                if (tryNextPort()) {
                    this.lastStatus = 0;
                } else if (this.lastStatus != 0) {
                    this.lastStatus = 0;
                    handler.post(new NotifyDisconnected());
                    handler.removeCallbacks(stopIdleRunnable);
                    handler.postDelayed(stopIdleRunnable, 10000);
                }
            } else if (state == 9) {
                this.lastStatus = 9;
                this.lastStatusTime = System.currentTimeMillis();
                Object[] listeners = snapshotListeners();
                if (listeners != null) {
                    for (Object listener : listeners) {
                        ((VpnServiceCallback) listener).onReconnecting();
                    }
                }
            }
        }
    }

    /**
     * Reacts to update steps and server replacement broadcasts. A ping success for the preferred
     * protocol with a non-empty list replays a queued connect and ends the sync window.
     * STEP_FINISH with an empty preferred list falls back to the other protocol if allowed,
     * non-empty and not banned; otherwise error 2 when not running.
     */
    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            boolean replaced;
            boolean useIpsec;
            boolean useOpenVpn;
            String action = intent.getAction();
            if (TextUtils.equals(action, OpenVpnLauncher.getActivateAction(ctx))) {
                BeanSTEP step = (BeanSTEP) intent.getSerializableExtra("step");
                // A user-info refresh returns to FREE and drops VIP servers without touching the
                // user record.
                if (step == BeanSTEP.STEP_REFRESH_USER_INFO) {
                    setServerType(BeanServerTypeBean.FREE);
                    resetVipServers(false);
                } else if (step == BeanSTEP.STEP_PING_SERVER_SUCCESS_IPSEC) {
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        if (VpnState.ipsecServers == null) {
                            useIpsec = false;
                        } else if (VpnState.ipsecServers.isEmpty()) {
                            useIpsec = false;
                        } else {
                            useIpsec = true;
                        }
                    } else {
                        useIpsec = false;
                    }
                    if (useIpsec) {
                        if (connectPending) {
                            PrefsStore.putLong(context, "connect_time_stamp", System.currentTimeMillis());
                            connectVpn(false);
                        } else {
                            handler.post(new NotifyConnectPreparing());
                        }
                        retryDelaySec = -1;
                        activityTracker.reportReadyToConnect();
                    }
                } else if (step == BeanSTEP.STEP_PING_SERVER_SUCCESS) {
                    if (TextUtils.equals(preferredProtocol, "ov")) {
                        if (VpnState.ovServers == null) {
                            useOpenVpn = false;
                        } else if (VpnState.ovServers.isEmpty()) {
                            useOpenVpn = false;
                        } else {
                            useOpenVpn = true;
                        }
                    } else {
                        useOpenVpn = false;
                    }
                    if (useOpenVpn) {
                        if (connectPending) {
                            PrefsStore.putLong(context, "connect_time_stamp", System.currentTimeMillis());
                            connectVpn(false);
                        } else {
                            handler.post(new NotifyConnectPreparing());
                        }
                        retryDelaySec = -1;
                        activityTracker.reportReadyToConnect();
                    }
                } else if (step == BeanSTEP.STEP_FINISH) {
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        if (VpnState.ipsecServers == null || VpnState.ipsecServers.isEmpty()) {
                            if (!isProtocolSwitchAllowed() || VpnState.ovServers == null || VpnState.ovServers.isEmpty() || banOpenVpn) {
                                if (!isVpnRunning()) {
                                    handler.post(new ErrorNotifier(2));
                                }
                            } else {
                                setPreferredProtocol("ov");
                                if (connectPending) {
                                    PrefsStore.putLong(context, "connect_time_stamp", System.currentTimeMillis());
                                    connectVpn(false);
                                } else {
                                    handler.post(new NotifyConnectPreparing());
                                }
                                retryDelaySec = -1;
                                activityTracker.reportReadyToConnect();
                            }
                        }
                    } else if (VpnState.ovServers == null || VpnState.ovServers.isEmpty()) {
                        if (!(!isProtocolSwitchAllowed() || VpnState.ipsecServers == null || VpnState.ipsecServers.isEmpty() || banIpsec)) {
                            setPreferredProtocol("ipsec");
                            if (connectPending) {
                                PrefsStore.putLong(context, "connect_time_stamp", System.currentTimeMillis());
                                connectVpn(false);
                            } else {
                                handler.post(new NotifyConnectPreparing());
                            }
                            retryDelaySec = -1;
                            activityTracker.reportReadyToConnect();
                        } else if (!isVpnRunning()) {
                            handler.post(new ErrorNotifier(2));
                        }
                    }
                    authFailed = false;
                } else if (step == BeanSTEP.STEP_FAIL_TO_AUTHORIZE) {
                    authFailed = true;
                    if (!isVpnRunning()) {
                        handler.post(new ErrorNotifier(7));
                    }
                    PrefsStore.clearServerTimestamps(context);
                }
            } else if (TextUtils.equals(action, OpenVpnLauncher.getReplaceValidServerAction(ctx))) {
                // Skipped while an updater is busy. The new server goes right after the old host
                // when it sorts at or before it, otherwise at the end with a re-sort. The old
                // entry is marked pending removal, not removed.
                final BeanVpnServer oldServer = (BeanVpnServer) intent.getSerializableExtra("old_server");
                final BeanVpnServer newServer = (BeanVpnServer) intent.getSerializableExtra("new_server");
                if (oldServer != null && newServer != null) {
                    if (VpnServerUpdater.isBusy()) {
                        return;
                    }
                    int i = 0;
                    while (true) {
                        if (i >= VpnState.ovServers.size()) {
                            replaced = false;
                            break;
                        }
                        BeanVpnServer s = VpnState.ovServers.get(i);
                        if (TextUtils.equals(s.host, oldServer.host)) {
                            if (newServer.compareTo(s) <= 0) {
                                VpnState.ovServers.add(i + 1, newServer);
                            } else {
                                VpnState.ovServers.add(newServer);
                                Collections.sort(VpnState.ovServers);
                            }
                            s.delay = BeanVpnServer.DELAY_PENDING_TO_REMOVE;
                            replaced = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (replaced) {
                        // A copy is saved on the background executor so later list changes on the
                        // main thread do not alter what is written.
                        final List<BeanVpnServer> servers = new ArrayList<>(VpnState.ovServers);
                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                VpnServerUtils.saveValidServers(context, servers);
                            }
                        });
                    }
                }
            }
        }
    }
}
