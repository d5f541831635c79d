/*
 * Runs the device VPN for two engines, an OpenVPN-style connection proxy or a strongSwan proxy
 * loaded by reflection, picking one by the "protocol" extra of each start command. A start is
 * accepted only within 60 seconds of a stored connect timestamp. After that the engines report
 * through onStatus, which updates the static connected and connecting flags, the foreground
 * notification and a status broadcast. Traffic callbacks feed the notification text, a single
 * network-flow report one minute after connecting and a timer broadcast with a growing interval.
 * Sockets registered per owner in static maps are protected from the tunnel when added and again
 * by protectSockets. The live instance is set in onCreate and cleared in onDestroy, and most
 * static helpers return false while it is absent.
 */
package com.alroro.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.net.OpenVpnServiceProxy;
import com.alroro.lib.net.StatusListener;
import com.alroro.lib.resources.ColorResources;
import com.alroro.lib.resources.StringResources;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.strongswan.StrongSwanProxy;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.TrafficStats;
import com.alroro.lib.vpn.VpnServerUtils;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BeanACVpnService extends VpnService implements TrafficStats.TrafficListener, StatusListener {
    /**
     * The one live service, read by the static helpers; null before onCreate and after onDestroy.
     */
    private static volatile BeanACVpnService instance = null;
    private static PendingIntent configIntent;
    /**
     * True only while the last accepted status was 8; stopVpn clears it.
     */
    private static volatile boolean vpnConnected = false;
    /**
     * Set by accepted starts, status 9 and setVpnEnabled; cleared by status 8, rejected starts and
     * null restart intents.
     */
    private static volatile boolean connecting = false;
    /**
     * Keyed by owner so releaseSockets can drop all of one owner's sockets at once; both maps are
     * guarded by socketLock.
     */
    private static final Map<Object, List<Socket>> tcpSocketsByOwner = new HashMap<>();
    private static final Map<Object, List<DatagramSocket>> udpSocketsByOwner = new HashMap<>();
    private static final Object socketLock = new Object();
    /**
     * Activity opened from the notification and the VPN configure intent, set through
     * setServiceActivityClass.
     */
    private static Class serviceActivityClass;
    private LocalBinder binder;
    private volatile OpenVpnServiceProxy connectionManager;
    private volatile StrongSwanProxy strongSwanProxy;
    public volatile boolean showTraffic = false;
    /**
     * When false, stopVpn lets the connection manager stop the service as well.
     */
    public volatile boolean vpnEnabled = true;
    /**
     * Zero means the timer broadcast in onTrafficUpdate is off; status 8 sets it and resets
     * timerRound.
     */
    private long lastTimerTime = 0;
    private int timerRound = 0;
    /**
     * Engine of the current start; status callbacks tagged with any other protocol are ignored.
     */
    private String protocol = "ov";
    /**
     * Last accepted status, reused when notifications are switched back on.
     */
    private int status = 0;
    private Handler handler;
    private ConnectivityReceiver connectivityReceiver;
    private volatile boolean notificationEnabled;
    private String notificationTitle;
    private String notificationText;
    /**
     * Consecutive NullPointerExceptions while posting the notification; the third one turns
     * notifications off.
     */
    private AtomicInteger notificationFailures = new AtomicInteger(0);
    /**
     * Drawable ids found by name at creation; a missing drawable leaves its key absent.
     */
    private Map<String, Integer> statusIcons = new HashMap<>();
    private long connectedTime = 0;
    public boolean killSwitch = false;

    public BeanACVpnService() {
    }

    /**
     * Locks the class, as the static status queries do, so they never see a half-updated instance.
     */
    private static synchronized void setInstance(BeanACVpnService vpnService) {
        instance = vpnService;
    }

    private void loadStatusIcons() {
        // getIdentifier returns 0 for an unknown name, so only drawables that exist are stored.
        int iconId = getResources().getIdentifier(
                "icon_vpn_status_connected", "drawable", getPackageName());
        if (iconId != 0) {
            statusIcons.put("connected", iconId);
        }

        iconId = getResources().getIdentifier(
                "icon_vpn_status_connecting", "drawable", getPackageName());
        if (iconId != 0) {
            statusIcons.put("connecting", iconId);
        }
    }

    public static  BeanACVpnService getInstance() {
        return instance;
    }

    /**
     * Any exception yields null, which both callers pass on unchanged.
     */
    private PendingIntent createConfigIntent() {
        try {
            Intent intent = new Intent(getBaseContext(), serviceActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return contentIntent;
        } catch (Exception ignored) { }

        return null;
    }

    public static synchronized boolean isRunning() {
        return instance != null && vpnConnected;
    }

    public static synchronized boolean isConnected() {
        // Only the OpenVPN-style proxy is checked, so a strongSwan session alone reports false
        // here.
        return instance != null && instance.connectionManager != null && instance.connectionManager.isActive();
    }

    public static synchronized boolean isConnecting() {
        return instance != null && connecting;
    }

    /**
     * A foreground start shows the notification, so it needs notifications on; from API 31 an app
     * that targets it may start one only while it is in the foreground.
     */
    public static boolean canStartForeground(Context context) {
        if (!isNotificationEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S) {
            return true;
        }
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Example: a stamp stored at t reads as recent at t + 45 000 ms and stale at t + 61 000 ms; a
     * zero stamp means none was stored.
     */
    public boolean isConnectTimeRecent() {
        long timestamp = PrefsStore.getLong(getApplicationContext(), "connect_time_stamp");
        return timestamp != 0 && System.currentTimeMillis() - timestamp <= 60000L;
    }

    /**
     * Holds socketLock so a concurrent protectUdpSocket or protectTcpSocket cannot change a list
     * during the loop.
     */
    public void protectSockets() {
        synchronized (socketLock) {
            for (List<DatagramSocket> sockets : udpSocketsByOwner.values()) {
                for (DatagramSocket socket : sockets) {
                    protect(socket);
                }
            }

            for (List<Socket> sockets : tcpSocketsByOwner.values()) {
                for (Socket socket : sockets) {
                    protect(socket);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only the library's bind action gets the LocalBinder; every other bind goes to
        // VpnService's own handling.
        if (action != null && action.equals(OpenVpnLauncher.getBindServiceAction(this))) {
            return this.binder;
        }

        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before setInstance, because once instance is set isNotificationEnabled returns the
        // instance's field, which would still be false here.
        notificationEnabled = isNotificationEnabled(this);
        TrafficStats.addListener(this);
        setInstance(this);
        binder = new LocalBinder();
        handler = new Handler();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes are passed on to the connection manager by ConnectivityReceiver.
        registerReceiver(connectivityReceiver, intentFilter);
        loadStatusIcons();
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Throwable ignored) { }

            connectivityReceiver = null;
        }

        TrafficStats.removeListener(this);
        // Cleared before stopVpn so the connection manager is allowed to stop the service.
        vpnEnabled = false;
        stopVpn(false);
        setInstance(null);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The agent hears of the revoke first; the stop then asks for a service restart.
        BeanVpnAgent.getInstance(this).onVpnRevoked();
        vpnEnabled = false;
        this.stopVpn(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system delivers when it restarts a sticky service, stops the
        // service instead of reconnecting.
        if (intent == null) {
            BeanACVpnService.connecting = false;
            stopSelf();
            return START_NOT_STICKY;
        } else {
            // Re-read on every start, since it changes the notification title and status texts.
            killSwitch = PrefsStore.isKillSwitchOn(getApplicationContext());
            protocol = intent.getStringExtra("protocol");
            boolean foreground = intent.getBooleanExtra("foreground_service", false);
            if (TextUtils.equals(protocol, "ipsec")) {
                // The strongSwan proxy is loaded by reflection; without it the agent is told to fall back
                try {
                    if (strongSwanProxy == null) {
                        // Any failure to load or build the proxy lands in the catch below, which
                        // has the same effect as a null proxy: report status 0 and ask the agent
                        // to use OpenVPN.
                        Class<?> proxyClass = Class.forName("com.alroro.lib.strongswan.BeanCharonVpnServiceProxy");
                        Object obj = proxyClass.getConstructor(BeanACVpnService.class).newInstance(this);
                        if (obj instanceof StrongSwanProxy) {
                            strongSwanProxy = (StrongSwanProxy) obj;
                        }
                    }
                    if (strongSwanProxy == null) {
                        BeanACVpnService.connecting = false;
                        BeanVpnAgent.getInstance(this).switchToOpenVpn();
                        onStatus("ipsec", 0);
                        return START_NOT_STICKY;
                    }
                } catch (Throwable unused) {
                    BeanACVpnService.connecting = false;
                    BeanVpnAgent.getInstance(this).switchToOpenVpn();
                    onStatus("ipsec", 0);
                    return START_NOT_STICKY;
                }
                // A stale request skips this branch and reaches the shared rejection path below.
                if (isConnectTimeRecent()) {
                    vpnEnabled = true;
                    BeanACVpnService.connecting = true;
                    String serverAddress = intent.getStringExtra("server_address");
                    // Hands the address to the proxy; stopVpn and status 0 later reset it with
                    // null.
                    strongSwanProxy.setNextServer(serverAddress);
                    String text = getStatusText(2);
                    updateNotification(text, text, 2, foreground);
                    return START_STICKY_COMPATIBILITY;
                }
            } else {
                // The port is given to start; the proxy is created once and kept across start
                // commands.
                BeanPort port = (BeanPort) intent.getSerializableExtra("connect_port");
                if (connectionManager == null) {
                    connectionManager = new OpenVpnServiceProxy(this, handler);
                }
                // Undoes setVpnEnabled, which turns retries off before stopping.
                connectionManager.setCanRetry(true);
                // isConnectTimeRecent runs first, so start is never called for a stale request.
                if (isConnectTimeRecent() && connectionManager.start(port)) {
                    vpnEnabled = true;
                    BeanACVpnService.connecting = true;
                    String text = getStatusText(2);
                    updateNotification(text, text, 2, foreground);
                    return START_STICKY_COMPATIBILITY;
                }
            }
            // Rejection path for both engines. A foreground start still forces a notification, so
            // updateNotification calls startForeground even with notifications off, and the
            // notification is then removed together with foreground state.
            BeanACVpnService.connecting = false;
            if (foreground) {
                String text = getStatusText(2);
                updateNotification(text, text, 2, true);
                stopForeground(true);
            }
            return START_NOT_STICKY;
        }
    }

    @Override
    public boolean protect(int socket) {
        // Logs the descriptor before excluding it from the tunnel; the socket overloads used in
        // this class may reach this method through VpnService.
        StatLogger.info("ACVpnService", "Protecting fd out of VPN:" + socket);
        return super.protect(socket);
    }

    @Override
    public void onTrafficUpdate(long totalRec, long totalSend, long diffRec, long diffSend) {
        String up;

        if (showTraffic) {
            // Argument order puts each speed before its total. Example: totalRec 1536 gives "1.5
            // KB"; diffRec 250 halves to 125 bytes, 1000 bits, giving "1.0 kbit".
            up = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s",
                    formatTraffic(totalRec, false),
                    formatTraffic(diffRec / 2, true),
                    formatTraffic(totalSend, false),
                    formatTraffic(diffSend / 2, true));

            // Status 8 is passed so the post skips the connecting check and uses the connected
            // title.
            updateNotification(up, null, 8, false);
        }

        // Reports once: connectedTime is zeroed here and set again only by the next status 8.
        if (vpnConnected && connectedTime != 0) {
            if (System.currentTimeMillis() - connectedTime > 60000L) {
                VpnServerUtils.reportNetworkFlow(this, totalRec);
                connectedTime = 0;
            }
        }

        // Timer broadcast with a growing interval: 30 s, doubled per round up to 2^3
        if (vpnConnected && lastTimerTime != 0) {
            // The check uses timerRound before the increment: waits are 30, 60, 120, then 240 s
            // every round after.
            if (System.currentTimeMillis() - lastTimerTime > 30 * 1000 * Math.pow(2.0, timerRound)) {
                // The cap keeps the interval at 30 000 × 2^3 ms once three rounds have passed.
                if (timerRound < 3) {
                    timerRound++;
                }

                sendBroadcast(new Intent(OpenVpnLauncher.getTimerTaskAction(this)));
                lastTimerTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * With a live instance every call turns retries off and stops the current connection. The
     * argument only sets vpnEnabled and connecting, which decide whether the service may stop too.
     * Returns false if there is no instance or the stop throws.
     */
    public static synchronized boolean setVpnEnabled(boolean enabled) {
        if (instance != null) {
            instance.vpnEnabled = enabled;
            BeanACVpnService.connecting = enabled;
            try {
                if (instance.connectionManager != null) {
                    instance.connectionManager.setCanRetry(false);
                }
                instance.stopVpn(false);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A live instance's in-memory flag wins; otherwise the saved preference is used, which is true
     * when never saved.
     */
    public static boolean isNotificationEnabled(Context context) {
        return instance != null ? instance.notificationEnabled : PrefsStore.getBooleanOr(context,
                "notification_status_new", true);
    }

    public VpnService.Builder createVpnBuilder() {
        VpnService.Builder builder = new VpnService.Builder();
        // The session is named after the app; the configure intent may be null.
        builder.setSession(getString(StringResources.app_name));
        builder.setConfigureIntent(createConfigIntent());
        return builder;
    }

    /**
     * Speeds are shown in bits with a base of 1000, totals in bytes with a base of 1024. The
     * exponent is the integer part of log base unit, and it picks the prefix letter. Example: 1536
     * bytes gives exp 1 and "1.5 KB"; 900 bytes stays "900 B".
     */
    private String formatTraffic(long bytes, boolean speed) {
        if (speed) {
            bytes *= 8;
        }

        int unit = speed ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + (speed ? " bit" : " B");
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (speed ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
            return speed ? String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(unit, exp), pre) : String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
    }

    public void updateNotification(String title, String message, int status, boolean forceUpdate) {
        // Stored even when nothing is posted, so updateNotificationStatus can repost the last text
        // later.
        notificationTitle = title;
        notificationText = message;
        if (notificationEnabled || forceUpdate) {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (notificationManager != null) {
                // Without force, a notification is posted only while connecting or for status 8.
                // Example: status 0 while not connecting goes to the final else and removes the
                // foreground notification.
                if ((connecting || status == 8) || forceUpdate) {
                    if (status != 0 || forceUpdate) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The channel is created on first use and reused by later calls.
                            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("VPN Service");
                            if (notificationChannel == null) {
                                String name = getString(StringResources.channel_connection_status_name);
                                String description = getString(StringResources.channel_connection_status_description);
                                notificationChannel = new NotificationChannel("VPN Service", name, NotificationManager.IMPORTANCE_LOW);
                                notificationChannel.setDescription(description);
                                notificationChannel.enableLights(false);
                                notificationChannel.enableVibration(false);
                                notificationChannel.setShowBadge(false);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                        }

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "VPN Service");
                        setNotificationContent(notificationBuilder, status);

                        // The status text goes into the content text; setNotificationContent has
                        // already set the title from the status.
                        notificationBuilder.setContentText(title);
                        notificationBuilder.setOngoing(true);
                        notificationBuilder.setOnlyAlertOnce(true);
                        notificationBuilder.setColor(getResources().getColor(ColorResources.notification_bg_color));
                        notificationBuilder.setContentIntent(createConfigIntent());
                        notificationBuilder.setWhen(0L);
                        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            setForegroundCategory(notificationBuilder);
                        }

                        if (!TextUtils.isEmpty(message)) {
                            notificationBuilder.setTicker(message);
                        }

                        try {
                            Notification notification = notificationBuilder.build();
                            // Both calls use id 1000, so the foreground notification replaces the
                            // posted one, and cancelNotification removes it by the same id.
                            notificationManager.notify(1000, notification);
                            this.startForeground(1000, notification);
                            notificationFailures.set(0);
                        } catch (Throwable er) {
                            // Three NullPointerExceptions in a row turn notifications off without
                            // saving the preference; any successful post resets the count.
                            if (er instanceof NullPointerException) {
                                if (notificationFailures.incrementAndGet() >= 3) {
                                    updateNotificationStatus(this, false, false);
                                    return;
                                }
                            } else {
                                FirebaseCrashlytics.getInstance().log("Exception = " + er.toString());
                            }
                        }

                    } else {
                        // Status 0 keeps the service in the foreground unless the VPN was
                        // disabled.
                        if (!vpnEnabled) {
                            stopForeground(true);
                        }
                    }
                } else {
                    stopForeground(true);
                }
            }
        }
    }

    static void cancelNotification(Context context) {
        // Leaves the notification in place while connected or connecting.
        if (!vpnConnected && !connecting) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            if (notificationManager != null) {
                try {
                    notificationManager.cancel(1000);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setNotificationContent(NotificationCompat.Builder notificationBuilder, int status) {
        // Status 8 gives the connected title and icon. Other statuses show the kill-switch title
        // or the connecting title, and the connecting icon falls back to the connected one.
        if (status == 8) {
            notificationBuilder.setContentTitle(getString(StringResources.state_connected));
            if (statusIcons.containsKey("connected")) {
                notificationBuilder.setSmallIcon(statusIcons.get("connected"));
            }
        } else {
            if (killSwitch) {
                notificationBuilder.setContentTitle(getString(StringResources.state_kill_switch_notification_title));
                if (statusIcons.containsKey("connected")) {
                    notificationBuilder.setSmallIcon(statusIcons.get("connected"));
                }
            } else {
                notificationBuilder.setContentTitle(getString(StringResources.state_connecting));
                if (statusIcons.containsKey("connecting")) {
                    notificationBuilder.setSmallIcon(statusIcons.get("connecting"));
                } else if (statusIcons.containsKey("connected")) {
                    notificationBuilder.setSmallIcon(statusIcons.get("connected"));
                }
            }
        }
    }

    private String getStatusText(int status) {
        // With the kill switch on, only two texts are used: connected for status 8 and kill-switch
        // connecting for all others.
        if (killSwitch) {
            return status == 8 ? getString(StringResources.state_connected) :
                    getString(StringResources.state_kill_switch_connecting);
        }

        // Example: status 2, which both start paths use, has no case and falls to the starting
        // text.
        switch (status) {
            case 4:
                return getString(StringResources.state_connecting);
            case 5:
            case 6:
                return getString(StringResources.state_auth);
            case 7:
                return getString(StringResources.state_get_config);
            case 8:
                return getString(StringResources.state_connected);
            case 10:
                return getString(StringResources.state_wait);
            case 0:
                return getString(StringResources.state_disconnected);
            default:
                return getString(StringResources.state_starting);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setForegroundCategory(NotificationCompat.Builder notificationBuilder) {
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        notificationBuilder.setLocalOnly(true);
    }

    public static void setServiceActivityClass(Class activityClass) {
        serviceActivityClass = activityClass;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Turning notifications off removes the foreground notification. Turning them on reposts the
     * stored title and text with the last status, unless no title has been stored yet. With
     * saveDef set, the choice is saved for isNotificationEnabled to use when no instance exists.
     */
    public static void updateNotificationStatus(Context context, boolean notificationEnabled, boolean saveDef) {
        if (instance != null) {
            instance.notificationEnabled = notificationEnabled;
            if (!notificationEnabled) {
                instance.stopForeground(true);
            } else {
                if (!TextUtils.isEmpty(instance.notificationTitle)) {
                    instance.updateNotification(instance.notificationTitle, instance.notificationText,
                            instance.status, false);
                }
            }
        }

        if (saveDef) {
            PrefsStore.putBoolean(context, "notification_status_new", notificationEnabled);
        }
    }

    public void stopVpn(boolean restartService) {
        // Cleared before taking the lock, so isRunning reports false while the stop is still going
        // on.
        vpnConnected = false;
        synchronized (this) {
            if (connectionManager != null) {
                // The service may stop with the connection only after vpnEnabled was cleared, as
                // in onDestroy, onRevoke or setVpnEnabled(false).
                boolean canStopService = !vpnEnabled;
                connectionManager.stop(restartService, canStopService);
            }

            if (strongSwanProxy != null) {
                strongSwanProxy.setNextServer(null);
            }
        }
    }

    @Override
    public void onStatus(String protocol, int status) {
        // Both engines report through this listener, so only the protocol of the current start is
        // acted on.
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }

        StatLogger.info("ACVpnService", "Current status:" + status);
        this.status = status;
        // Status 8 starts the timer at round 0 and the one-minute flow clock; any other status
        // stops both.
        if (status == 8) {
            showTraffic = true;
            BeanACVpnService.connecting = false;
            lastTimerTime = System.currentTimeMillis();
            timerRound = 0;
            connectedTime = System.currentTimeMillis();
        } else {
            showTraffic = false;
            lastTimerTime = 0;
            connectedTime = 0;
            // Status 9 marks the service as connecting again so the notification keeps updating.
            if (status == 9) {
                BeanACVpnService.connecting = true;
            }
        }

        String text = getStatusText(status);
        updateNotification(text, text, status, false);
        vpnConnected = status == 8;
        Intent intent = new Intent(OpenVpnLauncher.getStatusBroadcastAction(this));
        intent.putExtra("status", status);
        intent.putExtra("protocol", protocol);
        this.sendBroadcast(intent);
        // On status 0 the OpenVPN path stops the connection manager, while the ipsec path only
        // clears the proxy's next server.
        if (status == 0) {
            if (TextUtils.equals(protocol, "ov")) {
                stopVpn(false);
            } else {
                if (strongSwanProxy != null) {
                    strongSwanProxy.setNextServer(null);
                }
            }
        }
    }

    @Override
    public void onStatusDetail(String protocol, int status, String reason) {
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }

        StatLogger.warn("ACVpnService", status + " error:" + reason);
        Intent intent = new Intent(OpenVpnLauncher.getStatusBroadcastAction(this));
        intent.putExtra("status", status);
        intent.putExtra("error", reason);
        intent.putExtra("protocol", protocol);
        this.sendBroadcast(intent);
    }

    /**
     * A socket is added and protected only once per owner. A socket added while no instance exists
     * is protected later by protectSockets.
     */
    public static void protectUdpSocket(Object owner, DatagramSocket socket) {
        synchronized (socketLock) {
            if (!udpSocketsByOwner.containsKey(owner)) {
                udpSocketsByOwner.put(owner, new ArrayList<DatagramSocket>());
            }

            List<DatagramSocket> sockets = udpSocketsByOwner.get(owner);
            if (!sockets.contains(socket)) {
                sockets.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }

        }
    }

    public static void protectTcpSocket(Object owner, Socket socket) {
        synchronized (socketLock) {
            if (!tcpSocketsByOwner.containsKey(owner)) {
                tcpSocketsByOwner.put(owner, new ArrayList<>());
            }

            List<Socket> sockets = tcpSocketsByOwner.get(owner);
            if (!sockets.contains(socket)) {
                sockets.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }

        }
    }

    /**
     * Drops the owner's lists only; the sockets are neither closed nor unprotected.
     */
    public static void releaseSockets(Object owner) {
        synchronized (socketLock) {
            BeanACVpnService.udpSocketsByOwner.remove(owner);
            BeanACVpnService.tcpSocketsByOwner.remove(owner);
        }
    }

    @SuppressLint("MissingPermission")
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                if (connectivityManager != null) {
                    try {
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if (connectionManager != null) {
                            connectionManager.onNetworkChanged(activeNetworkInfo);
                        }
                    } catch (SecurityException ignored) { }
                }
            }
        }
    }

    /**
     * Has no members; onBind returns it only for the library's bind action.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }
}
