/*
 * Samples download speed while the VPN is connected, saves the samples to a file every few
 * minutes, and sends their mean and top-five mean as a stat event on disconnect, after 30 minutes
 * of traffic, or when a checker is created and finds saved samples. When the remote config
 * supplies hosts and event intervals, logged event names also trigger ConnectionStatusTask
 * connectivity checks, each event throttled by its own last-run time. init creates the singleton,
 * whose constructor registers the traffic and VPN listeners and loads saved samples before
 * loadConfig runs. The listeners share speedSamples, peakSpeed and the timestamps, and each report
 * clears them through resetSession.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.VpnServiceCallback;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.callback.EventCallback;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.TrafficStats;
import com.alroro.lib.vpn.VpnServerUtils;

import app.net.JsonFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetSpeedChecker {

    /**
     * Volatile so the unlocked null check in init sees a fully constructed instance.
     */
    private static volatile NetSpeedChecker instance;
    private Context context;

    /**
     * Highest instantSpeed since the last recorded sample; it is stored and set back to zero each
     * time a sample is taken.
     */
    private int peakSpeed;
    private int instantSpeed;

    /**
     * One entry per window of at least 5 seconds, holding that window's peak. topSpeedAverage
     * sorts this list in place, so its order does not survive a report.
     */
    private List<Integer> speedSamples;

    /**
     * Traffic updates are ignored while false; set by onConnected and cleared at the end of
     * onDisconnected.
     */
    private boolean vpnConnected;
    /**
     * All four timestamps are milliseconds, and 0 means not yet set.
     */
    private long lastSampleTime;
    private long sessionStart;
    private long lastSaveTime;
    private long lastReportTime;
    private Handler handler;

    /**
     * Minimum gap between two checks for the same event name; the config gives minutes, and a
     * missing or non-positive value becomes 180000 (3 minutes).
     */
    private long checkIntervalMs;
    private boolean checkDns;

    private List<String> websites;

    /**
     * Event name to delay in seconds before its check runs; an event without a key here never
     * triggers a check.
     */
    private Map<String, Integer> eventIntervals;
    /**
     * Event name to the time its last check was launched, read by isDueForCheck.
     */
    private Map<String, Long> lastEventTimes;


    /**
     * Integer mean with truncation, e.g. samples 3 and 4 give 7 / 2 = 3; an empty list gives 0
     * instead of dividing by zero.
     */
    private int averageSpeed() {
        if (speedSamples.size() == 0) {
            return 0;
        }
        int sum = 0;
        for (Integer val : speedSamples) {
            sum += val;
        }
        return sum / speedSamples.size();
    }

    /**
     * Averages the up to five largest samples, e.g. 10, 50, 20 sort to 50, 20, 10 and give 80 / 3
     * = 26. Empty input returns 0.
     */
    private int topSpeedAverage() {
        if (speedSamples.size() == 0) {
            return 0;
        }

        //get top speed
        Collections.sort(speedSamples, Collections.<Integer>reverseOrder());

        int sum = 0;

        int counts = speedSamples.size() < 5 ? speedSamples.size() : 5;

        for (int i = 0; i < counts; i++) {
            sum += speedSamples.get(i);
        }
        return sum / counts;
    }

    private NetSpeedChecker(Context ctx) {
        this.context = ctx;
        eventIntervals = new HashMap<>();

        handler = new Handler(Looper.getMainLooper());
        lastEventTimes = new HashMap<>();
        websites = new ArrayList<>();

        // Must exist before loadSavedSamples, which adds to it and may report at once.
        speedSamples = new ArrayList<>();

        registerTrafficListener();
        registerVpnListener();

        loadSavedSamples();
    }

    /**
     * Gives up without setting the StatAgent listener when the config, its host list or its event
     * map is missing or empty, so no checks are ever scheduled then.
     */
    private void loadConfig() {
        JSONObject jsonObject =
                RemoteConfigManager.fetchRemoteJson("network_diag_check");
        if (jsonObject == null) {
            return;
        }
        JSONArray urlArray = jsonObject.optJSONArray("web_sites");
        if (urlArray != null) {
            for (int i = 0; i < urlArray.length(); i++) {
                String site = urlArray.optString(i);
                if (!TextUtils.isEmpty(site)) {
                    websites.add(site);
                }
            }
        }
        if (websites.isEmpty()) {
            return;
        }
        // Shuffled once so each run hands ConnectionStatusTask the hosts in a random order.
        Collections.shuffle(websites);

        JSONObject eventsObj = jsonObject.optJSONObject("app_events");
        if (eventsObj != null) {
            Iterator<String> keys = eventsObj.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if (!TextUtils.isEmpty(key)) {
                    eventIntervals.put(
                            key,
                            eventsObj.optInt(key));
                }
            }
        }
        if (eventIntervals.isEmpty()) {
            return;
        }
        checkIntervalMs = jsonObject.optInt("check_interval") * 60000;
        if (checkIntervalMs <= 0) {
            checkIntervalMs = 180000;
        }
        checkDns = jsonObject.optBoolean("check_dns");

        //monitor logging events
        StatAgent.setListener(new EventCallback() {
            @Override
            public void onEvent(final Context context, final String eventName) {
                // Posted to the main-looper handler so scheduleCheck and the event maps are
                // touched on one thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleCheck(context, eventName);
                    }
                });
            }
        });
    }

    /**
     * Clearing sessionStart makes the next traffic update start a new 30-minute window, and
     * deleting the file keeps the reported samples from being reported again after the next load;
     * lastSampleTime and lastSaveTime are kept.
     */
    private void resetSession() {
        sessionStart = 0;
        speedSamples.clear();
        peakSpeed = 0;
        File file = new File(VpnServerUtils.getFilePath(
                context,
                "netcheckresult.dat"));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Samples left in the file are reported straight away as next_launch, and that report deletes
     * the file through resetSession.
     */
    private void loadSavedSamples() {
        List<Integer> saved = JsonFiles.readJsonList(VpnServerUtils.getFilePath(
                context,
                "netcheckresult.dat"), Integer.class);

        if (saved == null || saved.size() == 0) {
            return;
        }
        speedSamples.addAll(saved);
        reportSpeed("next_launch");
    }

    private void registerVpnListener() {
        BeanVpnAgent.getInstance(context).addListener(new VpnServiceCallback() {
            @Override
            public boolean onSwitchPort(int port, String proto) {
                return false;
            }

            @Override
            public void onError(int errorCode, String errorName) {

            }

            @Override
            public boolean onSwitchServer(BeanVpnServer server) {
                return false;
            }

            @Override
            public long getConnectedDelay(BeanVpnServer server) {
                return 0;
            }

            @Override
            public void onConnectPrepare() {

            }

            @Override
            public void onRequestPermission(Intent intent) {

            }

            @Override
            public void onReconnecting() {

            }

            @Override
            public void onConnected(BeanVpnServer server) {
                // Only onConnected and onDisconnected change state; the other callbacks do nothing
                // or return false or 0.
                vpnConnected = true;
            }

            @Override
            public void onConnectStarted(BeanVpnServer server) {

            }

            @Override
            public void onDisconnected(BeanVpnServer server) {
                // A disconnect ends the connection. It reports only if a connection
                // was seen and no report was sent in the last 10 minutes. Otherwise the samples
                // are dropped.
                if (vpnConnected && (lastReportTime == 0
                        || System.currentTimeMillis() - lastReportTime > 10* 60000)) {
                    reportSpeed("disconnect");
                } else {
                    resetSession();
                }
                // Cleared only after the check above, which needs the value seen during the
                // connection.
                vpnConnected = false;
            }
        });
    }

    /**
     * Returns without touching lastReportTime when there is nothing to send. averageSpeed must run
     * before topSpeedAverage sorts the list, though the mean is the same either way.
     */
    private void reportSpeed(String source) {
        if (speedSamples.size() == 0) {
            return;
        }

        Map<String, String> params = new HashMap<>();

        params.put("download_speed", String.valueOf(averageSpeed()));
        params.put("download_speed_highest", String.valueOf(topSpeedAverage()));
        params.put("upload_time", source);
        params.put("sim_country", NetworkUtils.getCountryCode(context));
        params.put("net_type", NetworkUtils.getNetworkType(context));
        params.put("conn_id", PrefsStore.getString(context, "connect_session"));

        StatAgent.onEventParams(context, "event_vpn_speed_check", params);

        // Read by onDisconnected to skip a second report within 10 minutes.
        lastReportTime = System.currentTimeMillis();

        resetSession();
    }

    /**
     * Double-checked locking: only the first call builds the instance and reads the config, and
     * later calls ignore their context.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (NetSpeedChecker.class) {
                if (instance == null) {
                    instance = new NetSpeedChecker(context);
                    instance.loadConfig();
                }
            }
        }
    }

    private void registerTrafficListener() {
        TrafficStats.addListener(new TrafficStats.TrafficListener() {
            @Override
            public void onTrafficUpdate(long trafficIn, long trafficOut,
                                        long speedIn, long speedOut) {

                if (!vpnConnected) {
                    return;
                }
                // The session window starts at the first traffic update after a connect or a
                // reset.
                if (sessionStart == 0) {
                    sessionStart = System.currentTimeMillis();
                }

                //download speed
                instantSpeed =
                        (int) ((8 * speedIn / 1024)
                                / 2);

                if (instantSpeed > peakSpeed) {
                    peakSpeed = instantSpeed;
                }

                int seconds = (int) (System.currentTimeMillis() - lastSampleTime)
                        / 1000;

                // The first update always records a sample; after that a sample is taken once 5 or
                // more seconds have passed, storing the window's peak rather than the latest
                // value.
                if (lastSampleTime == 0 || seconds >= 5) {
                    speedSamples.add(peakSpeed);
                    peakSpeed = 0;
                    lastSampleTime = System.currentTimeMillis();
                }

                // Past 30 minutes the samples are reported, and the reset sets sessionStart back
                // to 0 so the next update opens a new window.
                if (System.currentTimeMillis() - sessionStart
                        > 30 * 60000) {
                    reportSpeed("session_end");
                }

                if (lastSaveTime <= 0) {
                    lastSaveTime = System.currentTimeMillis();
                }

                // Writes the samples at most once every 3 minutes so loadSavedSamples can report
                // them when a checker is next created.
                if (System.currentTimeMillis() - lastSaveTime > 3 * 60000) {
                    lastSaveTime = System.currentTimeMillis();
                    JsonFiles.writeJson(speedSamples,
                            VpnServerUtils.getFilePath(context, "netcheckresult.dat"));
                }
            }
        });
    }

    private void runNetworkCheck(Context context, String source) {
        // Skips entirely while a task is running, leaving lastEventTimes untouched so the event
        // stays due.
        if (ConnectionStatusTask.isRunning()) {
            return;
        }
        ConnectionStatusTask.Builder builder = new ConnectionStatusTask.Builder(context);
        builder.setHosts(websites);
        builder.setSource(source);
        builder.setCheckDns(checkDns);

        ConnectionStatusTask task = builder.build();
        ThreadPoolManager.getInstance().execute(task);

        // Stamped only when a task is actually handed to the pool.
        lastEventTimes.put(source, System.currentTimeMillis());
    }


    private void scheduleCheck(Context context, final String eventName) {

        // An event needs a configured interval and must not be event_vpn_connect_status to start a
        // check.
        if (!eventIntervals.containsKey(eventName)
                || TextUtils.isEmpty(eventName)
                || TextUtils.equals(eventName, "event_vpn_connect_status")) {
            return;
        }

        // Because the timestamp is set only when runNetworkCheck fires, repeated events during a
        // delay each post a run, and the isRunning guard skips those that overlap a running task.
        if (!isDueForCheck(eventName)) {
            return;
        }

        // The delayed runnable keeps the application context rather than the one passed in.
        final Context appContext = context.getApplicationContext();
        int delay = eventIntervals.get(eventName);
        // The configured value is in seconds; zero or negative runs the check at once.
        if (delay > 0) {
            //delay in seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runNetworkCheck(appContext, eventName);
                }
            }, delay * 1000);
        } else {
            runNetworkCheck(appContext, eventName);
        }
    }

    /**
     * An event never checked before is always due; otherwise, e.g. with a 180000 ms interval and a
     * last run 100000 ms ago, it is not due.
     */
    private boolean isDueForCheck(String source) {
        long lastRunTime = 0;
        if (lastEventTimes.containsKey(source)) {
            lastRunTime = lastEventTimes.get(source);
            return (System.currentTimeMillis() - lastRunTime) >= checkIntervalMs;
        }
        return true;
    }
}
