/*
 * Holds the process-wide VPN state in static fields: the server lists for each protocol,
 * `serverGroups` of backup servers keyed by `VpnServerUtils.getServerKey`, the current user and
 * the VIP flag. `switchToFasterServer` takes a backup from `serverGroups`, pings it and broadcasts
 * the replace-valid-server action with the old and new server. `loadUser` and `saveUser` keep the
 * user as encrypted JSON in "user.dat". `loadUser` also expires rewarded VIP time, using the
 * reward keys in `PrefsStore`.
 */
package com.alroro.lib.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.model.BeanVpnUser;
import com.alroro.lib.model.VipInfo;
import com.alroro.lib.net.BeanSTEP;
import com.alroro.lib.net.PingTester;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnState {
    /**
     * The getters return these list objects themselves, so every caller shares and sees changes to
     * the same lists.
     */
    public static List<BeanVpnServer> ovServers = new ArrayList<>();
    public static List<BeanVpnServer> ipsecServers = new ArrayList<>();
    public static List<BeanVpnServer> ssrServers = new ArrayList<>();

    public static volatile BeanVpnUser currentUser;

    /**
     * The fastest server once known; null makes the server list ask for a refresh.
     */
    public static BeanVpnServer fastServer;

    /**
     * Set to the server that was just replaced. A later call whose best server has the same host
     * returns early, so that server is not replaced twice.
     */
    private static BeanVpnServer connectedServer;

    /**
     * Lets only one caller at a time take a backup from `serverGroups`.
     */
    private static volatile boolean switching = false;

    public static void switchToFasterServer(Context context, BeanVpnServer bestServer) {
        if (bestServer == null) {
            return;
        }

        // Nothing happens for servers scoring at or above the average record, for calls on the
        // main thread, or while the server updater is busy.
        if (bestServer.scoreRecord >= BeanVpnServer.SCORE_AVERAGE_RECORD
                ||Looper.getMainLooper() == Looper.myLooper()
                || VpnServerUpdater.isBusy()) {
            return;
        }

        if (connectedServer != null && TextUtils.equals(connectedServer.host, bestServer.host)) {
            return;
        }

        // The check and the set happen under the class lock, so two threads cannot both pass. The
        // flag is cleared again once a backup has been taken or none was found.
        synchronized (VpnState.class) {
            if (switching) {
                return;
            }
            switching = true;
        }
        List<BeanVpnServer> servers = serverGroups.get(VpnServerUtils.getServerKey(bestServer));
        if (servers == null ||servers.isEmpty()) {
            switching = false;
            return;
        }

        // The backup is removed and the shortened groups are saved before the ping, so a backup
        // that fails the ping is still gone from the list.
        BeanVpnServer validServer = servers.remove(0);
        VpnServerUtils.saveBackupServers(context);
        switching = false;

        PingTester pingTester = new PingTester();
        pingTester.startPingServer(validServer);
        pingTester.start();

        // A delay of zero or less counts as unreachable, and no broadcast is sent.
        if (validServer.delay <= 0) {
            return;
        }

        // Checked again because the updater may have started while the ping ran.
        if (VpnServerUpdater.isBusy()) {
            return;
        }

        connectedServer = bestServer;
        Intent it = new Intent(OpenVpnLauncher.getReplaceValidServerAction(context));
        it.putExtra("old_server", bestServer);
        it.putExtra("new_server", validServer);
        context.sendBroadcast(it);
    }

    public static final Map<String, List<BeanVpnServer>> serverGroups = new HashMap<>();

    public static List<BeanVpnServer> getIpsecServers(Context context) {
        return ipsecServers;
    }

    public static List<BeanVpnServer> getSsrServers(Context context) {
        return ssrServers;
    }

    /**
     * Checks for the success file of the preferred protocol: "ipsec" uses "sw_success2.ser", and
     * any other value uses "sw_success1.dat". Only the file's existence matters.
     */
    public static boolean hasSuccessRecord(Context context) {
        String mainPriority = BeanVpnAgent.getInstance(context).getPreferredProtocol();
        String filePath = TextUtils.equals(mainPriority, "ipsec") ? VpnServerUtils.getFilePath(context, "sw_success2.ser")
                : VpnServerUtils.getFilePath(context, "sw_success1.dat");
        File file = new File(filePath);
        return file.exists();
    }

    public static void onSessionDuration(long seconds) {
    }

    public static void onSessionReceived(long bytes) {
    }

    public static void onSessionSent(long bytes) {
    }

    /**
     * Updated by both `loadUser` and `saveUser` from the user's VIP status.
     */
    private static volatile boolean vipActive = false;

    /**
     * Returns null when "user.dat" is missing, when parsing yields null, or when anything throws.
     * For a VIP user with a reward duration of 3600000 ms granted 7200000 ms ago, the interval
     * exceeds the duration. The reward is then expired: the counters are zeroed, the VIP expire
     * time is set to 0, the reward keys are cleared, "show_reward_expired" is set, and the user is
     * saved without a refresh broadcast.
     */
    public static BeanVpnUser loadUser(Context context) {
        String path = VpnServerUtils.getFilePath(context, "user.dat");
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        try {
            String json = EncryptedFileIO.read(path, "UTF-8");
            BeanVpnUser user = JsonUtils.fromJson(json, BeanVpnUser.class);
            if (user == null) {
                return null;
            }
            vipActive = user.isVip();
            long duration = PrefsStore.getLong(context, "rewarded_time_millis");
            long timestamp = PrefsStore.getLong(context, "rewarded_timestamp");

            if (vipActive) {
                if (duration > 0 && timestamp > 0) {

                    long intervalMillis = System.currentTimeMillis() - timestamp;
                    if (intervalMillis>duration) {
                        vipActive = false;
                        PrefsStore.putInt(context, "update_user_info_time", 0);
                        PrefsStore.putInt(context, "key_ping_server_time", 0);
                        VipInfo vipInfo = user.getVipInfo();
                        if (vipInfo != null) {
                            vipInfo.setExpireTime(0L);
                        }
                        PrefsStore.clearRewardState(context);
                        PrefsStore.putBoolean(context, "show_reward_expired", true);
                        saveUser(context, user, false);
                        StatAgent.onEvent(context, "ad_reward_complete");
                    }
                }
            } else {
                // A non-VIP user with a leftover reward record gets the record cleared and the
                // expired notice flagged, but the user file is not rewritten.
                if (duration > 0 && timestamp > 0) {
                    PrefsStore.clearRewardState(context);
                    PrefsStore.putBoolean(context, "show_reward_expired", true);
                    StatAgent.onEvent(context, "ad_reward_complete");
                }
            }
            return user;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<BeanVpnServer> getOvServers(Context context) {
        return ovServers;
    }

    /**
     * A null bean is ignored. Write failures are only printed and never reach the caller. With
     * `reloadInfo`, the activate action is broadcast with `STEP_REFRESH_USER_INFO`. `loadUser`
     * passes false, so its expiry save sends no broadcast.
     */
    public static void saveUser(Context context, BeanVpnUser bean, boolean reloadInfo) {
        if (bean == null) {
            return;
        }

        String path = VpnServerUtils.getFilePath(context, "user.dat");
        try {
            vipActive = bean.isVip();
            String json = new Gson().toJson(bean);
            EncryptedFileIO.write(path, json, "UTF-8");
            if (reloadInfo) {
                Intent it = new Intent(OpenVpnLauncher.getActivateAction(context));
                it.putExtra("step", BeanSTEP.STEP_REFRESH_USER_INFO);
                context.sendBroadcast(it);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * "ipsec", "ssr" and "ov" return the shared static list. Any other type returns a new empty
     * list.
     */
    public static List<BeanVpnServer> getServersByType(Context context, String type) {
        List<BeanVpnServer> servers = new ArrayList<>();
        if (TextUtils.equals(type, "ipsec")) {
            servers = getIpsecServers(context);
        } else if (TextUtils.equals(type, "ssr")) {
            servers = getSsrServers(context);
        } else if (TextUtils.equals(type, "ov")) {
            servers = getOvServers(context);
        }
        return servers;
    }
}
