/*
 * Builds and sends one connection-log report to the server after a VPN connection attempt.
 * Builder.build checks the server, port index, timing and current user, and returns null when any
 * check fails; otherwise it fixes the protocol and port for the report. When an executor runs the
 * task, run first stores the visible and daily connection counts in preferences.
 * reportConnectionLog then assembles the JSON body through buildRequestBody and posts it with a
 * User-Agent header. It records a start event before the post and a success event when the reply
 * parses as JSON.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.model.BeanVpnUser;
import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;
import app.net.proxy.UrlEngine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionReportTask implements Runnable, Prioritized {

    /**
     * Shared by every instance in the process: run compares each new task's counts with the values
     * the previous task saw, so preferences are written only when a count changes. Because both
     * start at 0, a first task whose count is 0 writes nothing.
     */
    private static int lastVisibleCount = 0;
    private static int lastDailyCount = 0;
    /**
     * Fixed at NORMAL; getPriority exposes its ordinal through Prioritized.
     */
    private BeanPriority priority = BeanPriority.NORMAL;

    private long connTime;
    private String host, protocol;
    private int port, connectCount, dailyConnectCount;
    private Context context;
    private String plugin;
    private String sessionId;

    /**
     * A reply counts as valid when it parses as a JSON object or, failing that, as a JSON array;
     * null or empty text is false without any parsing. The reply's content is otherwise ignored.
     */
    private boolean isJson(String str) {
        if (TextUtils.isEmpty(str)) return false;
        try {
            new JSONObject(str);
        } catch (JSONException ex) {
            try {
                new JSONArray(str);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the installer package name, or "unknown" when there is none, with '#' and the app's
     * package name, then Base64-encodes the result on a single line. For example, no installer
     * gives the encoding of "unknown#" followed by the package name. The bytes use the platform
     * default charset.
     */
    private String buildInstallerTag() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (TextUtils.isEmpty(installer))
            installer = "unknown";
        installer += "#";
        installer += context.getPackageName();
        String base64Encoded = Base64.encodeToString(installer.getBytes(), Base64.NO_WRAP);
        return base64Encoded;
    }

    private void reportConnectionLog() {
        // Called first, before any early return, so it runs even when no report ends up being
        // sent.
        UrlEngine.applyConfig(context);
        // Every failure, including network errors, is swallowed here, so run never throws and no
        // success event is recorded.
        try {
            JSONObject reportBody = buildRequestBody(VpnState.currentUser);
            // A null body means building failed (for example, there was no current user); nothing
            // is posted and no events are recorded.
            if (reportBody == null)
                return;
            StatAgent.onEvent(context, "report_connection_log_start");
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnServerUtils.userAgent(context));
            String response = ServerApi.reportConnectionLog(context, headers, reportBody.toString());
            if (isJson(response)) {
                StatAgent.onEvent(context, "report_connection_log_success");
            }
        } catch (Throwable ex) {
        }
    }

    @Override
    public void run() {
        // Counts are persisted before the report is sent, so they are stored even when the network
        // request later fails.
        if (connectCount != lastVisibleCount)
            PrefsStore.putInt(context, "visible_connect_count", connectCount);
        if (dailyConnectCount != lastDailyCount)
            PrefsStore.putInt(context, "daily_connect_count", dailyConnectCount);
        lastVisibleCount = connectCount;
        lastDailyCount = dailyConnectCount;
        reportConnectionLog();
    }

    private ConnectionReportTask(Context context, long connTime,
                                 String host, String protocol, int port,
                                 int connectCount, int dailyConnectCount,
                                 String plugin, String sessionId) {
        // Only the application context is kept, so a queued task does not hold a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.connTime = connTime;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
        this.connectCount = connectCount;
        this.dailyConnectCount = dailyConnectCount;
        this.plugin = plugin;
        this.sessionId = sessionId;
    }

    private JSONObject buildRequestBody(BeanVpnUser user) {
        // The processed advertising ID is cached in preferences, so the Play services lookup runs
        // only while the cache is empty. That lookup blocks, so this must run off the main thread.
        // Any failure leaves the ID empty, and the field is then omitted.
        String play_service_id = PrefsStore.getString(context, "play_service_id");
        if (TextUtils.isEmpty(play_service_id)) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                play_service_id = info.getId();
                // The raw ID goes through NetworkUtils.sha1Hex before it is cached or sent.
                play_service_id = NetworkUtils.sha1Hex(play_service_id);
                if (!TextUtils.isEmpty(play_service_id))
                    PrefsStore.putString(context, "play_service_id", play_service_id);
            } catch (Exception ex) {
            }
        }
        try {
            JSONObject reportBody = new JSONObject();
            // A null user throws here; the catch below then returns null, so reportConnectionLog
            // sends nothing.
            reportBody.put("user_token", user.userToken);
            reportBody.put("vpn_user_id", user.userId);
            reportBody.put("is_vip", user.isVip());
            reportBody.put("user_country", NetworkUtils.getCountryCode(context));
            reportBody.put("host", host);
            // Builder maps "ipsec" servers to "IKEv2". For those, a stored ipsec_port replaces the
            // port, and -1 means none is stored. The field itself is overwritten, so the new value
            // sticks for this task.
            if ("IKEv2".equals(protocol)) {
                int ipsecPort = PrefsStore.getIntOr(context, "ipsec_port", -1);
                if (ipsecPort != -1)
                    port = ipsecPort;
            }
            StatLogger.debug("ipsec_c", "submit port " + port);
            reportBody.put("protocol", protocol);
            reportBody.put("port", port);
            reportBody.put("isWifi", NetworkUtils.isWifiConnected(context));
            reportBody.put("version_name", NativeUtils.getVersionName(context));
            reportBody.put("version_code", NativeUtils.getVersionCode(context));
            reportBody.put("channel_name", "google_play");
            reportBody.put("system_language", Locale.getDefault().toString());
            reportBody.put("conn_time", connTime);
            reportBody.put("server_ms", PrefsStore.getServerMs(context));
            // Optional fields are left out entirely when empty or, for the counts, when not
            // positive, rather than being sent as empty or zero.
            if (!TextUtils.isEmpty(this.plugin))
                reportBody.put("plugin", this.plugin);
            if (!TextUtils.isEmpty(play_service_id))
                reportBody.put("play_service_id", play_service_id);
            if (this.connectCount > 0)
                reportBody.put("conn_count", this.connectCount);
            if (this.dailyConnectCount > 0)
                reportBody.put("daily_conn_count", this.dailyConnectCount);
            String installerTag = buildInstallerTag();
            reportBody.put("installer", installerTag);
            PrefsStore.getString(context, "user_group");
            if (!TextUtils.isEmpty(sessionId))
                reportBody.put("conn_sessionid", sessionId);
            return reportBody;
        } catch (Throwable ex) {
            return null;
        }
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    /**
     * Collects connection details and produces a task only when they pass every check in build, so
     * callers must handle a null result.
     */
    public static class Builder {

        private Context context;
        private long connTime;
        private int portIndex;
        private BeanVpnServer server;
        private int connectCount;
        private int dailyConnectCount;
        private boolean useElapsed;
        private String sessionId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConnTime(long connTime) {
            this.connTime = connTime;
            return this;
        }

        public Builder setPortIndex(int portIndex) {
            this.portIndex = portIndex;
            return this;
        }

        public Builder setConnectCount(int connectCount) {
            this.connectCount = connectCount;
            return this;
        }

        public Builder setServer(BeanVpnServer server) {
            this.server = server;
            return this;
        }

        public Builder setDailyConnectCount(int dailyConnectCount) {
            this.dailyConnectCount = dailyConnectCount;
            return this;
        }

        public Builder setUseElapsed(boolean elapsed) {
            this.useElapsed = elapsed;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public ConnectionReportTask build() {
            // Returns null when the connection time is unset (0), when there is no current user,
            // or when its userId is 0.
            if (this.connTime == 0 || VpnState.currentUser == null || VpnState.currentUser.userId == 0)
                return null;
            long connTime;
            // With useElapsed, connTime is a start timestamp and the elapsed time is reported,
            // which must lie between 0 and 60000 ms. For example, a start 2500 ms ago reports
            // 2500, while a start 70000 ms ago or a start in the future yields null.
            if (this.useElapsed) {
                connTime = System.currentTimeMillis() - this.connTime;
                if (connTime < 0 || connTime > 60 * 1000)
                    return null;
            } else {
                connTime = this.connTime - System.currentTimeMillis();
            }
            if (this.server == null || this.server.getTotalPorts() == null)
                return null;
            // The index must address an existing entry of the port list; an index equal to the
            // list size is rejected.
            if (this.portIndex < 0 || this.portIndex >= this.server.getTotalPorts().size())
                return null;
            BeanPort port = this.server.getTotalPorts().get(this.portIndex);
            String protocol;
            // An "ipsec" server is reported as "IKEv2", which makes buildRequestBody apply the
            // stored IPsec port; other servers use the selected port's proto.
            if (TextUtils.equals(this.server.protocol, "ipsec")) {
                protocol = "IKEv2";
            } else {
                protocol = this.server.getTotalPorts().get(this.portIndex).proto;
            }
            return new ConnectionReportTask(this.context, connTime, this.server.host, protocol, port.port,
                    this.connectCount, this.dailyConnectCount, port.plugin, this.sessionId);
        }
    }
}
