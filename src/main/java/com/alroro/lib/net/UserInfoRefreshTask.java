/*
 * Refreshes a user's VIP info from the server in the background. run applies the URL config, posts
 * the user's token and id, and parses the reply into a VipInfo. Only when the reply is non-empty
 * does it make that user the current one and save it. shouldRefresh lets callers decide whether to
 * queue a task, based on the last update time and the remaining reward span that RewardTask
 * stores.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.text.TextUtils;

import app.net.proxy.UrlEngine;
import com.alroro.lib.model.BeanVpnUser;
import com.alroro.lib.model.VipInfo;
import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.util.JsonUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class UserInfoRefreshTask implements Runnable, Prioritized {

    private static final String tag = UserInfoRefreshTask.class.getSimpleName();
    private static volatile boolean running;
    private static AtomicLong lastRunTime = new AtomicLong(0);

    private Context context;
    private BeanVpnUser user;
    private BeanPriority priority;

    public UserInfoRefreshTask(Context context, BeanVpnUser user) {
        this.context = context.getApplicationContext();
        this.user = user;
        this.priority = BeanPriority.NORMAL;
        lastRunTime.set(System.currentTimeMillis());
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        lastRunTime.set(0);
        running = true;

        UrlEngine.applyConfig(context);
        boolean res = queryUserInfo(context, user);
        if (res) {
            // Only a successful query replaces the current user and saves it; on failure
            // VpnState.currentUser is left unchanged.
            VpnState.currentUser = user;
            VpnState.saveUser(context, user, true);
        }
        running = false;
    }

    private boolean queryUserInfo(Context context, BeanVpnUser user) {
        if (user == null) {
            return false;
        }
        boolean result = false;
        try {

            JSONObject json = new JSONObject();
            json.put("user_token", user.userToken);
            json.put("vpn_user_id", user.userId);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnServerUtils.userAgent(this.context));
            String str = ServerApi.fetchUserInfo(this.context, headers, json.toString());
            if (!TextUtils.isEmpty(str)) {
                VipInfo vipInfo = JsonUtils.fromJson(str, VipInfo.class);
                // A reply that cannot be parsed still counts as success with an empty VipInfo, so
                // the user is saved without VIP data.
                if (vipInfo == null) {
                    user.setVipInfo(new VipInfo());
                } else {
                    user.setVipInfo(vipInfo);
                }
                // Success clears pending_entitle and stamps the update time that shouldRefresh
                // compares against.
                PrefsStore.putBoolean(this.context, "pending_entitle", false);
                PrefsStore.putLong(this.context, "update_user_info_time", System.currentTimeMillis());
                result = true;
            }
        } catch (Throwable t) {
            // Any failure is logged and leaves result false, so run does not replace the current
            // user.
            StatLogger.error(tag, "query remain exception", t);
        }
        return result;
    }

    public static boolean shouldRefresh(Context context) {
        boolean result = false;
        // No refresh while a task is running, or when VpnServerUtils.shouldQueryRemain says no.
        if (!running && VpnServerUtils.shouldQueryRemain(context)) {
            long lastUpdate = PrefsStore.getLong(context, "update_user_info_time");
            long remainTime = PrefsStore.getLong(context, "rewarded_time_millis");
            // With a stored reward span, a refresh is due once twice that span has passed: a
            // 600,000 ms span refreshes after 1,200,000 ms. Without one, the fixed interval is
            // 7,200,000 ms.
            if (remainTime > 0) {
                return System.currentTimeMillis() - lastUpdate > remainTime * 2;
            }
            return System.currentTimeMillis() - lastUpdate > 1000 * 3600 * 2;
        }
        return result;
    }
}
