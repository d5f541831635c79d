package com.alroro.lib.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.model.BeanDefaultPort;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.model.BeanPriorPort;
import com.alroro.lib.model.BeanRecommendTypeBean;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.model.BeanVpnUser;
import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.Conn;
import com.alroro.lib.stat.StatRoomDatabase;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.EncryptedFileIO;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.RemoteConfig;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import app.net.proxy.UrlEngine;
import app.util.AppManager;

import java.io.File;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server list, filters it per protocol, pings it, and publishes the results in
 * VpnState while broadcasting each step. The static flags coordinate runs across instances.
 */
public class VpnServerUpdater implements Runnable, Prioritized {
    private static final FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
    private static volatile boolean running;
    private static volatile boolean restartRequested;

    private Context appContext;
    private long startTime;
    private boolean useCachedOnly;
    private BeanPriority priority;
    private JSONObject statsJson;
    private boolean usingFallback = false;
    private static volatile boolean vipRefreshNeeded;
    private JSONObject vpnConfig;
    private static AtomicLong lastActivityTime;

    public VpnServerUpdater(Context context, BeanPriority priority) {
        this(context, priority, false);
    }

    public VpnServerUpdater(Context context, BeanPriority priority, boolean useCachedOnly) {
        appContext = context.getApplicationContext();
        startTime = System.currentTimeMillis();
        this.priority = priority;
        this.useCachedOnly = useCachedOnly;
        // This marks the updater busy for 10 seconds from construction, before run() starts, so
        // isAutoCheckNeeded does not schedule a second one.
        lastActivityTime.set(startTime);
    }

    /**
     * Returns true only when both the ping time and the server-list time fall on today's date and
     * a user with a positive id exists.
     */
    private static boolean isCacheFresh(Context context) {
        boolean pingExpired = DateUtils.isToday(PrefsStore.getLong(context, "key_ping_server_time"));
        boolean serverExpired = DateUtils.isToday(PrefsStore.getLong(context, "server_list_time"));
        return pingExpired && serverExpired && VpnState.currentUser != null && VpnState.currentUser.userId > 0;
    }

    public static boolean isAutoCheckNeeded(Context context) {
        return !isBusy() && !isCacheFresh(context);
    }

    private List<BeanVpnServer> pingAndCacheServers(List<BeanVpnServer> servers) {
        List<BeanVpnServer> portlessServers = new ArrayList<>();
        List<BeanVpnServer> pluginServers = null;
        for (BeanVpnServer server : servers) {
            if (server.hasPlugin()) {
                if (pluginServers == null) {
                    pluginServers = new ArrayList<>();
                }
                pluginServers.add(server);
            } else {
                portlessServers.add(server);
            }
        }

        // Ping plugin-enabled servers in larger batches
        if (pluginServers != null) {
            pingInBatches(pluginServers, true);
        }
        // Ping normal servers in batches
        pingInBatches(portlessServers, false);

        List<BeanVpnServer> validServers = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();

        // A server counts as valid when it still has at least one port after pinging.
        for (BeanVpnServer server : servers) {
            if ((server.getTotalPorts() != null) && (server.getTotalPorts().size() > 0)) {
                validServers.add(server);
                JSONObject entry = new JSONObject();
                try {
                    entry.put("host", server.host);
                    entry.put("latency", server.delay);
                    validArray.put(entry);
                } catch (JSONException ignored) {
                }
            } else {
                invalidArray.put(server.host);
            }
        }

        try {
            if (statsJson == null) {
                statsJson = new JSONObject();
                statsJson.put("country", NetworkUtils.getCountryCode(appContext));
                statsJson.put("network", NetworkUtils.getNetworkType(appContext));
            }
            statsJson.put("valid", validArray);
            statsJson.put("invalid", invalidArray);
        } catch (Exception ignored) {
            // Any failure drops the stats entirely, so reportStats sends nothing.
            statsJson = null;
        }

        // The failed-host file is written at most once per calendar day. The timestamp is stored
        // before the write, so a failed write still counts for that day.
        if (!DateUtils.isToday(PrefsStore.getLong(appContext, "vpn_server_failed_time"))) {
            PrefsStore.putLong(appContext, "vpn_server_failed_time", System.currentTimeMillis());
            String path = VpnServerUtils.getFilePath(appContext, "sw_failed1.dat");
            try {
                EncryptedFileIO.writeEncrypted(path, invalidArray.toString(), "UTF-8", NativeUtils.getPlainCipherKey(appContext));
            } catch (Throwable ignored) {
            }
        }

        Collections.sort(validServers);
        VpnState.ovServers = validServers;
        VpnServerUtils.saveValidServers(appContext, validServers);
        // The version code and ping time are recorded only when OpenVPN is the preferred protocol.
        // The ping time is recorded only when at least one server is valid, so a round where every
        // server fails keeps isAutoCheckNeeded true.
        if (TextUtils.equals(BeanVpnAgent.getInstance(appContext).getPreferredProtocol(), "ov")) {
            PrefsStore.putInt(appContext, "valid_servers_version_code", NativeUtils.getVersionCode(appContext));
            if (validServers.size() > 0) {
                PrefsStore.putLong(appContext, "key_ping_server_time", System.currentTimeMillis());
            }
        }
        return validServers;
    }

    /**
     * IPsec servers are pinged in batches of 50. Every full batch except the last is merged into
     * VpnState.ipsecServers, and the final alive list then replaces it. Example: 120 servers gives
     * batches 0–50, 50–100 and 100–120, and only the first two are merged.
     */
    private void pingIpsecServers(List<BeanVpnServer> servers) {
        if (servers != null && !servers.isEmpty()) {
            sendStepBroadcast(BeanSTEP.STEP_PING_SERVER_IPSEC);
            reportStep(BeanSTEP.STEP_PING_SERVER_IPSEC, "count", String.valueOf(servers.size()));

            int start = 0;
            while (start < servers.size()) {
                int end = start + 50;
                if (end > servers.size()) {
                    end = servers.size();
                }

                VpnLatencyTester tester = new VpnLatencyTester();
                tester.prepare(appContext, servers.subList(start, end));
                tester.start();
                if (end < servers.size()) {
                    mergeIpsecServers(new ArrayList<>(servers.subList(start, end)));
                }
                start = end;
            }

            List<BeanVpnServer> alivedServers = new ArrayList<>();
            JSONArray failedArray = new JSONArray();
            JSONArray alivedArray = new JSONArray();

            for (BeanVpnServer server : servers) {
                // IPsec liveness is judged by a positive delay, unlike OpenVPN, which is judged by
                // remaining ports.
                if (server.delay > 0) {
                    alivedServers.add(server);
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("host", server.host);
                        entry.put("latency", server.delay);
                        alivedArray.put(entry);
                        StatLogger.info("pingServersIPsec", "put valid host:  " + server);
                    } catch (JSONException ignored) {
                    }
                } else {
                    failedArray.put(server.host);
                    StatLogger.info("pingServersIPsec", "put invalid host:  " + server);
                }
            }

            Collections.sort(alivedServers);
            if (!DateUtils.isToday(PrefsStore.getLong(appContext, "vpn_server_failed_time_ipsec"))) {
                PrefsStore.putLong(appContext, "vpn_server_failed_time_ipsec", System.currentTimeMillis());
                String path = VpnServerUtils.getFilePath(appContext, "sw_failed2.dat");
                try {
                    EncryptedFileIO.writeEncrypted(path, failedArray.toString(), "UTF-8", NativeUtils.getPlainCipherKey(appContext));
                } catch (Throwable ignored) {
                }
            }

            try {
                if (statsJson == null) {
                    statsJson = new JSONObject();
                    statsJson.put("country", NetworkUtils.getCountryCode(appContext));
                    statsJson.put("network", NetworkUtils.getNetworkType(appContext));
                }
                statsJson.put("valid_ipsec", alivedArray);
                statsJson.put("invalid_ipsec", failedArray);
            } catch (Exception ignored) {
                statsJson = null;
            }

            VpnState.ipsecServers = alivedServers;
            VpnServerUtils.saveValidIpsecServers(appContext, alivedServers);
            dumpServers(VpnState.ipsecServers);
            if (alivedServers.isEmpty()) {
                sendStepBroadcast(BeanSTEP.STEP_PING_SERVER_ERROR_IPSEC);
                reportStep(BeanSTEP.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
            } else {
                sendStepBroadcast(BeanSTEP.STEP_PING_SERVER_SUCCESS_IPSEC);
                reportStep(BeanSTEP.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(alivedServers.size()));
            }

            if (TextUtils.equals(BeanVpnAgent.getInstance(appContext).getPreferredProtocol(), "ipsec")) {
                PrefsStore.putInt(appContext, "valid_servers_version_code", NativeUtils.getVersionCode(appContext));
                if (alivedServers.size() > 0) {
                    PrefsStore.putLong(appContext, "key_ping_server_time", System.currentTimeMillis());
                }
            }
        }
    }

    private List<BeanVpnServer> loadLocalServers() {
        try {
            JSONObject json;
            String data = VpnServerUtils.readEncryptedAsset(appContext, "swlocal.dat", NativeUtils.getPlainCipherKey(appContext));
            if (data == null) return null;
            json = new JSONObject(data);
            List<BeanVpnServer> servers = parseServers(json);
            if (servers == null || servers.size() == 0) return null;
            return servers;

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each database score is copied to the first server with the same host. Records whose IP
     * matches no server are deleted, so the table only tracks hosts in the current API list.
     */
    private void applyScoreRecords(List<BeanVpnServer> servers) {
        if (servers == null || servers.isEmpty()) return;
        StatRoomDatabase db = StatRoomDatabase.getInstance(appContext);
        if (db == null) return;
        List<Conn> scoreRecords = new ArrayList<>();
        try {
            scoreRecords = db.getConnDao().getAllConns();
        } catch (Exception ignored) {
            return;
        }
        if (scoreRecords == null || scoreRecords.isEmpty()) return;

        List<Conn> unmatchedRecords = new ArrayList<>();
        for (Conn conn : scoreRecords) {
            boolean matched = false;
            for (BeanVpnServer server : servers) {
                if (TextUtils.equals(conn.serverIp, server.host)) {
                    matched = true;
                    server.scoreRecord = conn.score;
                    break;
                }
            }
            if (!matched) {
                unmatchedRecords.add(conn);
            }
        }

        if (unmatchedRecords.isEmpty()) return;
        try {
            db.getConnDao().delete(unmatchedRecords.toArray(new Conn[0]));
        } catch (Exception ignored) {
        }
    }

    private List<BeanVpnServer> loadOnlineServers() {
        JSONObject json = RemoteConfigManager.fetchRemoteJson("vpn_online_servers");
        if (json != null) {
            try {
                List<BeanVpnServer> servers = parseServers(json);
                if (servers != null && servers.size() != 0) {
                    return servers;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * When there is no earlier IPsec list, this returns without doing anything. On a first run,
     * nothing shows until the whole ping round has finished.
     */
    private void mergeIpsecServers(List<BeanVpnServer> ipsecServers) {
        List<BeanVpnServer> merged = new ArrayList<>(VpnState.ipsecServers);
        if (merged.isEmpty()) {
            return; // Do nothing if base list is empty
        }

        // Update existing servers or add new ones
        for (BeanVpnServer server : ipsecServers) {
            boolean replaced = false;
            for (int i = 0; i < merged.size(); i++) {
                BeanVpnServer serverNode = merged.get(i);
                if (TextUtils.equals(server.host, serverNode.host)) {
                    // Replace with the newly pinged entry
                    merged.set(i, server);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                merged.add(server); // Add new server
            }
        }

        Collections.sort(merged); // Resort entire list
        VpnState.ipsecServers = merged;
    }

    /**
     * The updater is busy while running, or within 10000 ms of the most recent construction.
     */
    public static boolean isBusy() {
        return running || System.currentTimeMillis() - lastActivityTime.get() < 10000L;
    }

    /**
     * Also returns true when the list is null or empty.
     */
    private boolean hasNoVipServers() {
        List<BeanVpnServer> servers = VpnState.ovServers;
        if (servers != null && !servers.isEmpty()) {
            for (BeanVpnServer server : servers) {
                if (server.isVipServer) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On ConcurrentModificationException the save is retried with a 40 ms sleep between attempts,
     * 6 attempts in total. After that the failure is logged. An interrupt propagates to run(),
     * which catches it.
     */
    private void refreshStorage() throws InterruptedException {
        int failCount = 0;
        while (true) {
            failCount++;
            try {
                VpnServerUtils.saveBackupServers(appContext);
                return;
            } catch (ConcurrentModificationException e) {
                if (failCount <= 5) {
                    Thread.sleep(40L);
                } else {
                    logger.log("Exception = " + e.toString());
                    return;
                }
            }
        }
    }

    /**
     * Stats are sent on the thread pool only when ping logging is enabled, stats were built, and
     * the user has a positive id.
     */
    private void reportStats() {
        if (RemoteConfig.isPingLogEnabled(appContext) && statsJson != null) {
            if (VpnState.currentUser != null && VpnState.currentUser.userId > 0) {
                ThreadPoolManager.getInstance().execute(new SendPingResultTask(appContext, statsJson));
            }
        }
        if (RemoteConfig.isGetInstalledAppsEnabled() && VpnState.currentUser != null && VpnState.currentUser.userId > 0) {
            ThreadPoolManager.getInstance().execute(new AppInstallTask(appContext, AppManager.getInstance(appContext).toJson()));
        }
    }

    @Override
    public void run() {
        // Clearing the timestamp leaves isBusy dependent on running alone while the run lasts.
        lastActivityTime.set(0L);
        running = true;
        boolean shouldReportStep = true;

        try {
            if (NetworkUtils.isNetworkAvailable(appContext)) {
                List<BeanVpnServer> servers;

                if (!useCachedOnly) {
                    UrlEngine.applyConfig(appContext);
                    if (VpnState.currentUser == null || VpnState.currentUser.userId == 0) {
                        activateUser();
                    } else {
                        if (UserInfoRefreshTask.shouldRefresh(appContext)) {
                            ThreadPoolManager.getInstance().execute(new UserInfoRefreshTask(appContext, VpnState.currentUser));
                        }
                    }
                    servers = fetchServers();
                    // This is cleared after fetching, because selectServers refills it while
                    // grouping OpenVPN servers.
                    VpnState.serverGroups.clear();
                } else {
                    // With no usable cache, this switches to a full refresh by running again. The
                    // nested call handles the flags and stats itself.
                    servers = loadCachedServers();
                    if (servers == null) {
                        useCachedOnly = false;
                        run();
                        return;
                    }
                }

                if (servers != null && !servers.isEmpty()) {
                    sendStepBroadcast(BeanSTEP.STEP_FILTER_SERVER);

                    List<BeanVpnServer> ipsecConfigs = selectServers(servers, "ipsec");
                    List<BeanVpnServer> ovServers = selectServers(servers, "ov");

                    sendStepBroadcast(BeanSTEP.STEP_FILTER_SERVER_SUCCESS);

                    BeanVpnAgent.getInstance(appContext).setProtocolEnabled(!ipsecConfigs.isEmpty(), "ipsec");
                    BeanVpnAgent.getInstance(appContext).setProtocolEnabled(!ovServers.isEmpty(), "ov");

                    // If only one protocol has servers, multi-protocol mode is turned off for the
                    // other one.
                    if (ipsecConfigs.isEmpty()) {
                        BeanVpnAgent.getInstance(appContext).setMultiProtoEnabled(false, "ov");
                    } else if (ovServers.isEmpty()) {
                        BeanVpnAgent.getInstance(appContext).setMultiProtoEnabled(false, "ipsec");
                    } else {
                        BeanVpnAgent.getInstance(appContext).setMultiProtoEnabled(true, null);
                    }

                    if (!usingFallback) {
                        refreshStorage();
                    }

                    // The preferred protocol is pinged first.
                    if (TextUtils.equals(BeanVpnAgent.getInstance(appContext).getPreferredProtocol(), "ipsec")) {
                        pingIpsecServers(ipsecConfigs);
                        pingServers(ovServers);
                    } else {
                        pingServers(ovServers);
                        pingIpsecServers(ipsecConfigs);
                    }

                    String currentNetwork = NetworkUtils.getNetworkName(appContext);
                    PrefsStore.putString(appContext, "test_server_network", currentNetwork);
                }
            }
        } catch (Throwable e) {
            // An authorization failure skips STEP_FINISH and any restart. The flags are still
            // cleared below.
            if (e instanceof BeanAuthorizeException) {
                sendStepBroadcast(BeanSTEP.STEP_FAIL_TO_AUTHORIZE);
                shouldReportStep = false;
            } else {
                logger.log("Exception = " + e.toString());
            }
        }

        if (shouldReportStep) {
            sendStepBroadcast(BeanSTEP.STEP_FINISH);
            // && binds tighter than ||. The flags are cleared before recursing, so the run repeats
            // once unless something sets them again in the meantime.
            if (restartRequested || vipRefreshNeeded && hasNoVipServers()) {
                vipRefreshNeeded = false;
                restartRequested = false;
                run();
                return;
            }
        }

        // Only the innermost recursive call reaches this code. The stats, which accumulate in
        // statsJson across recursions, are reported once per chain.
        running = false;
        vipRefreshNeeded = false;
        restartRequested = false;
        reportStats();
    }


    private void activateUser() throws BeanAuthorizeException {
        sendStepBroadcast(BeanSTEP.STEP_ACTIVATE);
        reportStep(BeanSTEP.STEP_ACTIVATE, null, null);
        BeanVpnUser user = VpnServerUtils.activateUser(appContext);
        if (user != null) {
            VpnState.currentUser = user;
            VpnState.saveUser(appContext, user, false);
            sendStepBroadcast(BeanSTEP.STEP_ACTIVATE_SUCCESS);
            reportStep(BeanSTEP.STEP_ACTIVATE_SUCCESS, null, null);
            if (VpnServerUtils.shouldQueryRemain(appContext)) {
                UserInfoRefreshTask task = new UserInfoRefreshTask(appContext, user);
                task.run();
            }
        } else {
            sendStepBroadcast(BeanSTEP.STEP_ACTIVATE_ERROR);
            reportStep(BeanSTEP.STEP_ACTIVATE_ERROR, null, null);
        }
    }

    private void mergeOpenVpnServers(List<BeanVpnServer> ovServers) {
        List<BeanVpnServer> merged = new ArrayList<>(VpnState.ovServers);
        if (merged.isEmpty()) {
            return;
        }
        for (BeanVpnServer server : ovServers) {
            boolean replaced = false;
            for (int i = 0; i < merged.size(); i++) {
                BeanVpnServer serverNode = merged.get(i);
                if (TextUtils.equals(server.host, serverNode.host)) {
                    // Replace with the newly pinged entry
                    merged.set(i, server);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                merged.add(server); // Add new server
            }
        }
        Collections.sort(merged);
        VpnState.ovServers = merged;
    }

    @Override
    public int getPriority() {
        // The enum ordinal is used as the priority, so the declaration order of BeanPriority
        // matters.
        return priority.ordinal();
    }

    private void dumpServers(List<BeanVpnServer> servers) {
        for (BeanVpnServer server : servers) {
            StatLogger.info("dumpServersInfo", "server: " + server);
        }
    }

    private void sendStepBroadcast(BeanSTEP step) {
        Intent intent = new Intent(OpenVpnLauncher.getActivateAction(appContext));
        intent.putExtra("step", step);
        appContext.sendBroadcast(intent);
    }

    private void pingServers(List<BeanVpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }
        int count = servers.size();
        sendStepBroadcast(BeanSTEP.STEP_PING_SERVER);
        reportStep(BeanSTEP.STEP_PING_SERVER, "count", String.valueOf(count));
        List<BeanVpnServer> results = pingAndCacheServers(servers);
        if (results == null) {
            sendStepBroadcast(BeanSTEP.STEP_PING_SERVER_CANCEL);
            reportStep(BeanSTEP.STEP_PING_SERVER_CANCEL, null, null);
            return;
        }
        BeanSTEP resultStep = (results.size() > 0)
                ? BeanSTEP.STEP_PING_SERVER_SUCCESS
                : BeanSTEP.STEP_PING_SERVER_ERROR;
        sendStepBroadcast(resultStep);
        reportStep(resultStep, "count", String.valueOf(results.size()));
    }

    private List<BeanVpnServer> fetchServersFromApi(BeanVpnUser user) throws BeanAuthorizeException {
        try {
            JSONObject postData = new JSONObject();
            postData.put("vpn_user_id", user.userId);
            Random rand = new SecureRandom();

            postData.put("server_country", NetworkUtils.getCountryCode(appContext));
            postData.put("is_vip", false);
            postData.put("user_activated_at", user.activatedAt);
            postData.put("os_lang", Locale.getDefault().toString());
            postData.put("server_ms", PrefsStore.getServerMs(appContext));
            postData.put("app_type", VpnServerUtils.getMetaDataInt(appContext, "app_type"));
            postData.put("app_package_name", appContext.getPackageName());
            postData.put("app_ver_code", NativeUtils.getVersionCode(appContext));
            postData.put("app_ver_name", NativeUtils.getVersionName(appContext));

            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simOperator = tm.getSimOperator();
                if (!TextUtils.isEmpty(simOperator)) {
                    postData.put("imsi", simOperator);
                }
            }

            // The nonce is a random value from 0 to 9,999,999. It is sent in both the body and the
            // headers.
            String nonce = String.valueOf(rand.nextInt(10000000));
            postData.put("nonce", nonce);
            Map<String, String> headers = VpnServerUtils.buildHeaders(appContext, nonce);
            String response = ServerApi.getServers(appContext, headers, postData.toString());

            if (TextUtils.isEmpty(response)) return null;

            JSONObject respJson = new JSONObject(response);
            int flag1 = respJson.optInt("free_denyed", 0);
            int flag2 = respJson.optInt("iap_denyed", 0);
            int flag3 = respJson.optInt("vip_denyed", 0);
            PrefsStore.putInt(appContext, "free_banned", flag1);
            PrefsStore.putInt(appContext, "iap_banned", flag2);
            PrefsStore.putInt(appContext, "vip_banned", flag3);
            PrefsStore.setServerMs(appContext, respJson.optLong("server_ms"));
            PrefsStore.putString(appContext, "user_group", respJson.optString("user_type_group", null));

            // The denial flags and the user group are stored separately and removed here, so they
            // are neither parsed as servers nor written into the cached file.
            respJson.remove("free_denyed");
            respJson.remove("iap_denyed");
            respJson.remove("vip_denyed");
            respJson.remove("user_type_group");

            List<BeanVpnServer> servers = parseServers(respJson);
            // parseServers returns a list, not null, when it does not throw.
            if (servers.size() == 0) return null;

            String destPath = VpnServerUtils.getFilePath(appContext, "swlocal.dat");

            boolean useEncryption = true;
            // The cache stays encrypted once the preference is true, which is the default. A cache
            // written in plain form is switched back to encrypted when CommonUtils.isRooted(...) or the
            // remote mandatory flag requires it.
            if (!PrefsStore.getBooleanOr(appContext, "vpn_cached_server_encrypt", true)) {
                JSONObject fileConfig = RemoteConfig.getFileEncryptConfig(appContext);
                useEncryption = CommonUtils.isRooted(appContext)
                        || (fileConfig != null && fileConfig.optBoolean("vpn_cached_server_mandatory", false));
            }

            // This sets server_payload to 500 on every entry after the servers were parsed.
            // Servers returned from this call keep their real load, but a later read of the cached
            // file gives every server a load of 500.
            respJson = parseServerConfig(respJson);
            if (useEncryption) {
                EncryptedFileIO.writeEncrypted(destPath, respJson.toString(), "UTF-8", NativeUtils.getPlainCipherKey(appContext));
            } else {
                EncryptedFileIO.write(destPath, respJson.toString(), "UTF-8");
            }
            PrefsStore.putInt(appContext, "cache_server_version_code", NativeUtils.getVersionCode(appContext));
            // The fetch time and version code are stored only after the cache file was written.
            PrefsStore.putLong(appContext, "server_list_time", System.currentTimeMillis());
            PrefsStore.putBoolean(appContext, "vpn_cached_server_encrypt", useEncryption);

            return servers;
        } catch (BeanAuthorizeException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The country code is matched case-insensitively. A missing countries array throws and yields
     * false.
     */
    private boolean isMandatoryApkCountry() {
        JSONObject config = RemoteConfigManager.fetchRemoteJson("vpn_mandatory_apk_servers_config");
        if (config != null) {
            try {
                String country = NetworkUtils.getCountryCode(appContext);
                JSONArray countryArray = config.getJSONArray("countries");
                if (countryArray != null) {
                    for (int i = 0; i < countryArray.length(); i++) {
                        String item = countryArray.getString(i);
                        if (!TextUtils.isEmpty(item) && item.equalsIgnoreCase(country)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * When a host appears more than once, the last entry wins. The result follows HashMap
     * iteration order, which is neither sorted nor the input order.
     */
    private List<BeanVpnServer> removeDuplicates(List<BeanVpnServer> servers) {
        Map<String, BeanVpnServer> map = new HashMap<>();
        for (BeanVpnServer server : servers) {
            map.put(server.host, server); // Use host as key for deduplication
        }
        return new ArrayList<>(map.values());
    }

    private List<BeanVpnServer> loadCachedServers() {
        try {
            String data;
            int cachedVersion = PrefsStore.getInt(appContext, "cache_server_version_code");
            // After an app upgrade in a country listed by the remote config, the cached list is
            // rejected and a fresh fetch is forced.
            if (NativeUtils.getVersionCode(appContext) > cachedVersion && isMandatoryApkCountry()) {
                return null;
            }
            String path = VpnServerUtils.getFilePath(appContext, "swlocal.dat");
            if (new File(path).exists()) {
                JSONObject fileConfig = RemoteConfig.getFileEncryptConfig(appContext);
                // The preference key is passed to readEncrypted only when CommonUtils.isRooted(...) is
                // false and the remote config exists without the mandatory flag.
                String preferenceKey = !CommonUtils.isRooted(appContext) && fileConfig != null
                        && !fileConfig.optBoolean("vpn_cached_server_mandatory", false)
                        ? "vpn_cached_server_encrypt" : null;
                boolean isEncrypted = PrefsStore.getBooleanOr(appContext, "vpn_cached_server_encrypt", true);
                if (isEncrypted) {
                    data = EncryptedFileIO.readEncrypted(appContext, path, "UTF-8", NativeUtils.getPlainCipherKey(appContext), preferenceKey);
                } else {
                    data = EncryptedFileIO.read(path, "UTF-8");
                }
                if (TextUtils.isEmpty(data)) return null;
                JSONObject json = new JSONObject(data);
                List<BeanVpnServer> servers = parseServers(json);
                if (servers != null && servers.size() != 0) {
                    return servers;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Matching hosts of this protocol's free servers, the ones groupAndSelect picks from, are
     * removed from the given list, which the caller passes as a copy, and are returned
     * separately. This file is always read as encrypted. A missing or unreadable file leaves the
     * list unchanged and returns an empty list.
     */
    private List<BeanVpnServer> pickFailedServers(List<BeanVpnServer> servers, String protocol) {
        String path;
        List<BeanVpnServer> filteredServers = new ArrayList<>();
        try {
            if (TextUtils.equals(protocol, "ipsec")) {
                path = VpnServerUtils.getFilePath(appContext, "sw_failed2.dat");
            } else {
                path = VpnServerUtils.getFilePath(appContext, "sw_failed1.dat");
            }
            if (new File(path).exists()) {
                String data = EncryptedFileIO.readEncrypted(appContext, path, "UTF-8", NativeUtils.getPlainCipherKey(appContext), null);
                if (TextUtils.isEmpty(data)) return filteredServers;
                JSONArray jsonArray = new JSONArray(data);
                Set<String> invalidHosts = new HashSet<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String host = jsonArray.getString(i);
                    invalidHosts.add(host);
                }
                Iterator<BeanVpnServer> iterator = servers.iterator();
                while (iterator.hasNext()) {
                    BeanVpnServer server = iterator.next();
                    if (invalidHosts.contains(server.host) && !server.isVipServer
                            && TextUtils.equals(server.protocol, protocol)) {
                        filteredServers.add(server);
                        iterator.remove();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return filteredServers;
    }

    private JSONObject parseServerConfig(JSONObject json) {
        addPayloadLimit(json.optJSONArray("serverlist"));
        addPayloadLimit(json.optJSONArray("vip_servers"));
        return json;
    }

    /**
     * Adds 500 ms to every measured OpenVPN delay from the previous round, so older results sort
     * behind freshly pinged ones once merged. Unmeasured delays (0 or less) are left alone.
     * Example: a delay of 120 becomes 620.
     */
    private void addDelayPenalty() {
        for (BeanVpnServer server : VpnState.ovServers) {
            if (server.delay > 0) {
                server.delay += 500;
            }
        }
    }

    /**
     * Servers are fetched from the API, then the cache, then the bundled asset, then remote
     * config. The last two set usingFallback, which skips refreshStorage and the serverGroups
     * backups.
     */
    private List<BeanVpnServer> fetchServers() throws BeanAuthorizeException {
        List<BeanVpnServer> servers;
        sendStepBroadcast(BeanSTEP.STEP_GET_SERVER);
        reportStep(BeanSTEP.STEP_GET_SERVER, null, null);
        List<BeanVpnServer> apiServers = null;
        boolean scoreRecordsApplied = false;

        // Try loading servers from API
        if (VpnState.currentUser != null && VpnState.currentUser.userId > 0) {
            apiServers = fetchServersFromApi(VpnState.currentUser);
            if (apiServers != null) {
                BeanVpnAgent.getInstance(appContext).setServerListSource("api");
                applyScoreRecords(apiServers);
                scoreRecordsApplied = true;
                sendStepBroadcast(BeanSTEP.STEP_GET_SERVER_FROM_API);
                reportStep(BeanSTEP.STEP_GET_SERVER_FROM_API, "count", String.valueOf(apiServers.size()));
            }
        }

        servers = apiServers;
        if (servers == null) {
            // Try loading from cache
            servers = loadCachedServers();
            if (servers != null) {
                BeanVpnAgent.getInstance(appContext).setServerListSource("cache");
                sendStepBroadcast(BeanSTEP.STEP_GET_SERVER_FROM_CACHE);
                reportStep(BeanSTEP.STEP_GET_SERVER_FROM_CACHE, "count", String.valueOf(servers.size()));
            }
        }
        if (servers == null) {
            // Try loading from APK fallback
            usingFallback = true;
            servers = loadLocalServers();
            if (servers != null) {
                BeanVpnAgent.getInstance(appContext).setServerListSource("default");
                sendStepBroadcast(BeanSTEP.STEP_GET_SERVER_FROM_APK);
                reportStep(BeanSTEP.STEP_GET_SERVER_FROM_APK, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null) {
            // Try loading from Firebase Remote Config
            usingFallback = true;
            servers = loadOnlineServers();
            if (servers != null) {
                BeanVpnAgent.getInstance(appContext).setServerListSource("firebase");
                sendStepBroadcast(BeanSTEP.STEP_GET_SERVER_ONLINE);
                reportStep(BeanSTEP.STEP_GET_SERVER_ONLINE, "count", String.valueOf(servers.size()));
            }
        }

        if (servers == null || servers.isEmpty()) {
            sendStepBroadcast(BeanSTEP.STEP_GET_SERVER_FAILED);
            reportStep(BeanSTEP.STEP_GET_SERVER_FAILED, "count", String.valueOf(0));
        } else {
            // For non-API server lists, load local DB records
            if (!scoreRecordsApplied) {
                StatRoomDatabase db = StatRoomDatabase.getInstance(appContext);
                if (db != null) {
                    try {
                        List<Conn> scoreRecords = db.getConnDao().getAllConns();
                        if (scoreRecords != null && !scoreRecords.isEmpty()) {
                            // Apply scoreRecord values to matched servers
                            for (Conn conn : scoreRecords) {
                                for (BeanVpnServer server : servers) {
                                    if (TextUtils.equals(conn.serverIp, server.host)) {
                                        server.scoreRecord = conn.score;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            VpnServerUtils.saveAreas(appContext, servers);
            sendStepBroadcast(BeanSTEP.STEP_GET_SERVER_SUCCESS);
            reportStep(BeanSTEP.STEP_GET_SERVER_SUCCESS, "count", String.valueOf(servers.size()));
        }
        return servers;
    }

    /**
     * Hosts from the last failed-host file are removed before grouping, and at most 3 servers per
     * area are then picked. If fewer than 10 are picked, the failed hosts are appended and the
     * total is capped at 20. Example: 4 picked plus 30 failed gives 34, and the first 20 are kept.
     */
    private List<BeanVpnServer> selectServers(List<BeanVpnServer> servers, String protocol) {
        List<BeanVpnServer> allServers = new ArrayList<>(servers);
        List<BeanVpnServer> failedServers = pickFailedServers(allServers, protocol);

        // Pick the best servers of each area
        List<BeanVpnServer> filteredServers = new ArrayList<>(groupAndSelect(allServers, protocol, 3, false));

        // Backup strategy in case filtered servers are too few
        if (filteredServers.size() < 10) {
            filteredServers.addAll(failedServers);
            if (filteredServers.size() > 20) {
                filteredServers = filteredServers.subList(0, 20);
            }
        }

        // Duplicates are removed last, so the cap of 20 applies before deduplication.
        return removeDuplicates(filteredServers);
    }

    /**
     * Only servers whose isVipServer equals includePlugin and whose protocol matches are grouped,
     * keyed by VpnServerUtils.getServerKey.
     */
    private List<BeanVpnServer> groupAndSelect(List<BeanVpnServer> servers, String protocol, int countLimit, boolean includePlugin) {
        Map<String, List<BeanVpnServer>> groupedServers = new HashMap<>();
        for (BeanVpnServer server : servers) {
            if (server.isVipServer == includePlugin && TextUtils.equals(server.protocol, protocol)) {
                String groupName = VpnServerUtils.getServerKey(server);
                if (!groupedServers.containsKey(groupName)) {
                    groupedServers.put(groupName, new ArrayList<>());
                }
                groupedServers.get(groupName).add(server);
            }
        }

        Comparator<BeanVpnServer> loadComparator = new Comparator<BeanVpnServer>() {
            @Override
            public int compare(BeanVpnServer s1, BeanVpnServer s2) {
                // Loads sort in descending order, so the larger load value comes first.
                if (s1.load > s2.load) return -1;
                if (s1.load < s2.load) return 1;
                return 0;
            }
        };

        // IPsec takes the countLimit highest-load servers per group. OpenVPN drops servers without
        // ports, then ranks servers with scoreRecord >= 4 ahead of the rest. Example with
        // countLimit 3 and 5 scored servers: the best score is taken, then the 2 highest loads,
        // and the other 2 are kept in serverGroups. With only 1 scored server, 2 unscored servers
        // fill the group.
        List<BeanVpnServer> selectedServers = new ArrayList<>();
        if (TextUtils.equals(protocol, "ipsec")) {
            // IPSec: Sort by load descending, take top countLimit per group
            for (List<BeanVpnServer> groupServers : groupedServers.values()) {
                Collections.sort(groupServers, loadComparator);
                int takeCount = Math.min(countLimit, groupServers.size());
                selectedServers.addAll(groupServers.subList(0, takeCount));
            }
        } else {
            // OpenVPN: Use DB scoreRecord for first screening
            Comparator<BeanVpnServer> scoreComparator = new Comparator<BeanVpnServer>() {
                @Override
                public int compare(BeanVpnServer s1, BeanVpnServer s2) {
                    if (s1.scoreRecord > s2.scoreRecord) return -1;
                    if (s1.scoreRecord < s2.scoreRecord) return 1;
                    return 0;
                }
            };

            for (List<BeanVpnServer> groupServers : groupedServers.values()) {
                List<BeanVpnServer> scoredServers = new ArrayList<>();
                List<BeanVpnServer> unscoredServers = new ArrayList<>();

                for (BeanVpnServer server : groupServers) {
                    if (server.getTotalPorts() != null && !server.getTotalPorts().isEmpty()) {
                        if (server.scoreRecord >= BeanVpnServer.SCORE_AVERAGE_RECORD) {
                            scoredServers.add(server);
                        } else {
                            unscoredServers.add(server);
                        }
                    }
                }

                int selectedCount = 0;
                if (!scoredServers.isEmpty()) {
                    Collections.sort(scoredServers, scoreComparator);
                    selectedServers.add(scoredServers.remove(0));
                    selectedCount++;

                    if (!scoredServers.isEmpty()) {
                        Collections.sort(scoredServers, loadComparator);
                        int takeCount = Math.min(countLimit - 1, scoredServers.size());
                        List<BeanVpnServer> topServers = scoredServers.subList(0, takeCount);
                        selectedServers.addAll(topServers);
                        selectedCount += topServers.size();

                        if (!usingFallback && scoredServers.size() > topServers.size()) {
                            // Keep the remaining servers of this area as backups
                            List<BeanVpnServer> remainingServers = scoredServers.subList(topServers.size(), scoredServers.size());
                            Collections.sort(remainingServers, loadComparator);
                            VpnState.serverGroups.put(VpnServerUtils.getServerKey(remainingServers.get(0)), remainingServers);
                        }
                    }
                }

                // Select remaining servers if under countLimit
                if (selectedCount < countLimit && !unscoredServers.isEmpty()) {
                    Collections.sort(unscoredServers, loadComparator);
                    int takeCount = Math.min(countLimit - selectedCount, unscoredServers.size());
                    selectedServers.addAll(unscoredServers.subList(0, takeCount));
                }
            }
        }
        return selectedServers;
    }

    /**
     * The isIpsec flag here marks plugin servers. Plugin servers go to VpnLatencyTester in batches
     * of 50, and the others go to PingTester in batches of 30. Every batch except the last is
     * merged into VpnState.ovServers so early results are visible while later batches run.
     * Example: 70 servers in batches of 30 gives 0–30 (penalty, then merge), 30–60 (merge) and
     * 60–70 (not merged).
     */
    private void pingInBatches(List<BeanVpnServer> servers, boolean isIpsec) {
        int batchSize = isIpsec ? 50 : 30;
        int fromIndex = 0;
        List<BeanVpnServer> additionalServers = new ArrayList<>();

        while (fromIndex < servers.size()) {
            int toIndex = fromIndex + batchSize;
            if (toIndex > servers.size()) {
                toIndex = servers.size();
            }

            if (isIpsec) {
                VpnLatencyTester tester = new VpnLatencyTester();
                tester.prepare(appContext, servers.subList(fromIndex, toIndex));
                tester.start();
            } else {
                PingTester tester = new PingTester();
                tester.setServers(servers.subList(fromIndex, toIndex));
                tester.start();
            }

            if (toIndex < servers.size()) {
                // If more servers remain
                if (fromIndex == 0) {
                    // After the first batch, penalize the delays from the previous round
                    addDelayPenalty();
                }
                mergeOpenVpnServers(new ArrayList<>(servers.subList(fromIndex, toIndex)));
            }
            fromIndex = toIndex;
        }

        if (!additionalServers.isEmpty()) {
            // Copy ports and delay from a pinged server in the same area
            for (BeanVpnServer additionalServer : additionalServers) {
                for (BeanVpnServer server : servers) {
                    if (additionalServer.isSameArea(server)) {
                        additionalServer.setPorts(server.getTotalPorts());
                        additionalServer.delay = server.delay;
                        break;
                    }
                }
            }
            servers.addAll(additionalServers);
        }
    }

    /**
     * Overwrites server_payload with 500 for every object entry. Entries that are not objects are
     * skipped.
     */
    private void addPayloadLimit(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) return;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            if (obj == null) continue;
            try {
                obj.put("server_payload", 500);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a server config and stores the VPN settings it carries.
     */
    private List<BeanVpnServer> parseServers(JSONObject json) throws JSONException {
        // Only the first connect_priority entry counts, and only when a protocol switch is
        // allowed. A value of 4 selects ipsec if strongswan is enabled, and otherwise ov is
        // selected when OpenVPN is supported.
        if (json.has("vpnconfig")) {
            vpnConfig = json.getJSONObject("vpnconfig");
            if (vpnConfig.has("connect_priority")) {
                JSONArray priorityArray = vpnConfig.getJSONArray("connect_priority");
                if (priorityArray != null && priorityArray.length() != 0) {
                    int protocol = priorityArray.getInt(0);
                    if (BeanVpnAgent.getInstance(appContext).isProtocolSwitchAllowed()) {
                        if (protocol == 4 && VpnServerUtils.isStrongswanEnabled(appContext)) {
                            BeanVpnAgent.getInstance(appContext).setPreferredProtocol("ipsec");
                        } else if (PrefsStore.getBoolean(appContext, "support_openvpn")) {
                            BeanVpnAgent.getInstance(appContext).setPreferredProtocol("ov");
                        }
                    }
                }
            }
            // IPsec credentials are stored before any server array is parsed, because
            // parseServerArray reads eap_user and eap_passwd to decide whether IPsec entries are
            // kept. If this block ran after the server arrays were parsed, a first response would
            // drop every IPsec server.
            if (vpnConfig.has("ipsec")) {
                JSONObject config = vpnConfig.getJSONObject("ipsec");
                String user = config.getString("eap_user");
                String password = config.getString("eap_passwd");
                int port = config.optInt("port", -1);
                PrefsStore.putString(appContext, "eap_user", user);
                PrefsStore.putString(appContext, "eap_passwd", password);
                PrefsStore.putInt(appContext, "ipsec_port", port);
            }
        }

        // serverlist is required, and a missing array throws. vip_servers is optional.
        List<BeanVpnServer> allServers = parseServerArray(json.getJSONArray("serverlist"), BeanServerTypeBean.FREE);
        if (json.has("vip_servers")) {
            allServers.addAll(parseServerArray(json.getJSONArray("vip_servers"), BeanServerTypeBean.VIP));
        }
        String customTab = null;
        // Only the first ext entry is read. A tagged entry sets the tab name only when it brings
        // at least one server.
        if (json.has("ext")) {
            JSONArray extArray = json.optJSONArray("ext");
            if (extArray != null && extArray.length() > 0) {
                JSONObject tabObj = extArray.optJSONObject(0);
                if (tabObj != null) {
                    String tabName = tabObj.optString("tag");
                    if (!TextUtils.isEmpty(tabName)) {
                        if (tabObj.has("serverlist")) {
                            JSONArray serverArray = tabObj.optJSONArray("serverlist");
                            if (serverArray != null && serverArray.length() > 0) {
                                allServers.addAll(parseServerArray(serverArray, BeanServerTypeBean.CUSTOM));
                                customTab = tabName;
                            }
                        }
                    } else {
                        customTab = tabName;
                    }
                }
            }
        }
        // This key is written on every parse, so a response without a custom tab clears the
        // previous name.
        PrefsStore.putString(appContext, "custom_server_tab_name", customTab);
        return allServers;
    }

    private ArrayList<BeanVpnServer> parseServerArray(JSONArray jsonArray, BeanServerTypeBean type) throws JSONException {
        ArrayList<BeanVpnServer> servers = new ArrayList<>();
        if (jsonArray.length() == 0) {
            return servers;
        }
        // Below API 21, plugin ports are never added.
        boolean isLowAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        boolean isOvCancelled = !PrefsStore.getBoolean(appContext, "support_openvpn");
        boolean isIpsecCancelled = !VpnServerUtils.isStrongswanEnabled(appContext)
                || BeanVpnAgent.getInstance(appContext).isIpsecBanned()
                || TextUtils.isEmpty(PrefsStore.getString(appContext, "eap_user"))
                || TextUtils.isEmpty(PrefsStore.getString(appContext, "eap_passwd"));

        String pluginsStr = VpnServerUtils.getExternalPlugins(appContext);
        List<String> pluginList = new ArrayList<>();
        if (!TextUtils.isEmpty(pluginsStr)) {
            // Each ';'-separated item contributes the part before '='. Example: "a=1;b=2" gives
            // [a, b].
            String[] pluginArray = pluginsStr.split(";");
            for (String plugin : pluginArray) {
                String pluginName = plugin.split("=")[0];
                pluginList.add(pluginName);
            }
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            // A missing server_country throws and aborts the whole array.
            BeanVpnServer server = new BeanVpnServer(obj.getString("server_country"));
            String host = obj.optString("host_ip");
            if (TextUtils.isEmpty(host)) {
                host = obj.optString("server_host");
            }
            server.host = host;
            // A missing payload ends up as 0, because the second optInt defaults to 0.
            int load = obj.optInt("server_payload", -1);
            if (load == -1) {
                load = obj.optInt("server_payload");
            }
            server.load = load;
            // Every type other than FREE is treated as VIP, including CUSTOM.
            server.isVipServer = type != BeanServerTypeBean.FREE;
            server.serverType = type;
            server.area = obj.optString("server_city");
            if (obj.optInt("server_recommended", 0) == 1) {
                server.recommendType = BeanRecommendTypeBean.LEVEL_1;
            } else {
                server.recommendType = BeanRecommendTypeBean.LEVEL_0;
            }

            // A missing server_type means OpenVPN (3). Types other than 3 and 4 are skipped.
            int protocol = obj.optInt("server_type", 3);
            if (protocol == 3) {
                if (isOvCancelled) {
                    continue;
                }
                server.protocol = "ov";
                boolean pluginPortAdded = false;
                JSONArray pluginPorts = obj.optJSONArray("plugins");
                JSONObject serverConfig = obj.optJSONObject("vpnconfig");
                if (serverConfig == null && vpnConfig != null) {
                    serverConfig = vpnConfig.optJSONObject("openvpn");
                }
                // OpenVPN servers with no config, either their own or the shared openvpn one, are
                // dropped.
                if (serverConfig != null) {
                    // Add plugin port
                    if (!isLowAndroid) {
                        pluginPortAdded = tryAddPluginPort(server, serverConfig, pluginPorts, pluginList);
                    }

                    // Add normal ports (prior_ports and ports)
                    if (!pluginPortAdded) {
                        addPortsFromConfig(server, serverConfig);
                    }

                    servers.add(server);
                }
            } else if (protocol == 4) {
                if (isIpsecCancelled) {
                    continue;
                }
                server.protocol = "ipsec";
                // Every IPsec server gets the same single entry, tcp port 80.
                server.addPort(new BeanDefaultPort(server.host, "tcp", 80));
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * Only the first plugin URL is used. It must match an installed plugin, and the config must
     * contain prior_ports. The server then gets one tcp port 80 entry that carries the obscure-key
     * and the plugin URL.
     */
    private boolean tryAddPluginPort(BeanVpnServer server, JSONObject serverConfig, JSONArray pluginPorts, List<String> pluginList) {
        // Skip if no plugin info
        if (pluginPorts == null || pluginPorts.length() <= 0) {
            return false;
        }

        String pluginUrl = pluginPorts.optString(0, null);
        if (TextUtils.isEmpty(pluginUrl) || pluginList.isEmpty()) {
            return false;
        }

        if (!matchPlugin(pluginUrl, pluginList)) {
            return false;
        }

        if (!serverConfig.has("prior_ports")) {
            return false;
        }

        JSONObject ports = serverConfig.optJSONObject("prior_ports");
        String key = ports.optString("obscure-key");
        BeanPort port = new BeanPriorPort(key, server.host, "tcp", 80);
        port.plugin = pluginUrl;
        server.addPort(port);
        // Enable the plugin the URL refers to
        if (!PrefsStore.getBoolean(appContext, "plugin_vest_enable") && pluginUrl.contains("vest")) {
            PrefsStore.putBoolean(appContext, "plugin_vest_enable", true);
        } else if (!PrefsStore.getBoolean(appContext, "plugin_obfs_enable") && pluginUrl.contains("simple-obfs")) {
            PrefsStore.putBoolean(appContext, "plugin_obfs_enable", true);
        }
        return true;
    }

    /**
     * The decoded URL's plugin query parameter is cut at the first ';'. It matches when it starts
     * with any installed plugin name. Example: plugin=p1;opt=x gives "p1".
     */
    private boolean matchPlugin(String pluginUrl, List<String> pluginList) {
        try {
            String url = URLDecoder.decode(pluginUrl, "UTF-8");
            Uri uri = Uri.parse(url);
            String plugin = uri.getQueryParameter("plugin");
            if (plugin != null) {
                String[] pluginArray = plugin.split(";");
                String name = pluginArray[0];
                for (String p : pluginList) {
                    if (name.startsWith(p)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            logger.log("Exception = " + e.toString());
        }
        return false;
    }

    /**
     * Ports are added in the order plain tcp, plain udp, prior tcp, prior udp. Non-numeric entries
     * become 0.
     */
    private void addPortsFromConfig(BeanVpnServer server, JSONObject serverConfig) {
        List<BeanPort> ports = new ArrayList<>();
        // Add connection ports
        if (serverConfig.has("ports")) {
            JSONObject portConfig = serverConfig.optJSONObject("ports");
            JSONArray tcpArray = portConfig.optJSONArray("tcp");
            if (tcpArray != null) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    int port = tcpArray.optInt(i);
                    ports.add(new BeanDefaultPort(server.host, "tcp", port));
                }
            }
            JSONArray udpArray = portConfig.optJSONArray("udp");
            if (udpArray != null) {
                for (int i = 0; i < udpArray.length(); i++) {
                    int port = udpArray.optInt(i);
                    ports.add(new BeanDefaultPort(server.host, "udp", port));
                }
            }
        }

        if (serverConfig.has("prior_ports")) {
            JSONObject priorConfig = serverConfig.optJSONObject("prior_ports");
            String key = priorConfig.optString("obscure-key");
            JSONArray tcpArray = priorConfig.optJSONArray("tcp");
            if (tcpArray != null) {
                for (int i = 0; i < tcpArray.length(); i++) {
                    int port = tcpArray.optInt(i);
                    ports.add(new BeanPriorPort(key, server.host, "tcp", port));
                }
            }
            JSONArray udpArray = priorConfig.optJSONArray("udp");
            if (udpArray != null) {
                for (int i = 0; i < udpArray.length(); i++) {
                    int port = udpArray.optInt(i);
                    ports.add(new BeanPriorPort(key, server.host, "udp", port));
                }
            }
        }

        server.addPorts(ports);
    }

    /**
     * Elapsed time is measured from construction, and steps outside 0–120 seconds are not
     * reported. Example: 125,000 ms gives 125, which is dropped. Ping steps also emit shared
     * start, fail and success events for both protocols.
     */
    private void reportStep(BeanSTEP step, String key, String value) {
        if (step == null) {
            return;
        }
        long totalTime = System.currentTimeMillis() - startTime;
        int seconds = (int) (totalTime / 1000L);
        if (seconds < 0 || seconds > 120) {
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("sec_used", String.valueOf(seconds));
        if (key != null && value != null) {
            params.put(key, value);
        }
        BeanVpnAgent.getInstance(appContext).reportEvent(step.mStepInfo, params);
        if (step == BeanSTEP.STEP_PING_SERVER || step == BeanSTEP.STEP_PING_SERVER_IPSEC) {
            BeanVpnAgent.getInstance(appContext).reportEvent("vpn_3_ping_all_server_list_start", params);
        } else if (step == BeanSTEP.STEP_PING_SERVER_ERROR || step == BeanSTEP.STEP_PING_SERVER_ERROR_IPSEC) {
            BeanVpnAgent.getInstance(appContext).reportEvent("vpn_3_ping_all_server_list_fail", params);
        } else if (step == BeanSTEP.STEP_PING_SERVER_SUCCESS || step == BeanSTEP.STEP_PING_SERVER_SUCCESS_IPSEC) {
            BeanVpnAgent.getInstance(appContext).reportEvent("vpn_3_ping_all_server_list_succ", params);
        }
    }

    static {
        BeanSTEP step = BeanSTEP.STEP_INIT;
        // Initialized in the static block, which runs before any constructor uses it.
        lastActivityTime = new AtomicLong(0L);
    }
}
