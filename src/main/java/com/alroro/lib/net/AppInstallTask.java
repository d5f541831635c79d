/*
 * Reports an app-install result to the server as a low-priority background job. run adds the
 * current VPN user id to the caller's JSON payload, builds request headers from a random numeric
 * string, posts the payload through ServerApi and logs both the request and the response. Any
 * failure is caught and only logged, including a missing current user, so the task never throws to
 * its executor.
 */
package com.alroro.lib.net;

import android.content.Context;

import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class AppInstallTask implements Runnable, Prioritized {

    private BeanPriority priority = BeanPriority.LOW;
    private Context context;
    private JSONObject payload;

    public AppInstallTask(Context context, JSONObject payload) {
        // Keeps the application context so that a queued task does not hold an activity alive.
        this.context = context.getApplicationContext();
        this.payload = payload;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        try {
            // This changes the payload object passed to the constructor, so the caller's JSON
            // gains this key.
            payload.put("vpn_user_id", VpnState.currentUser.userId);
            StatLogger.warn("BeanSendAppInstallTask", "Send appinstall result:" + payload);
            final String content = String.valueOf(new Random(System.currentTimeMillis()).nextInt(10000000));
            final Map<String, String> headers = VpnServerUtils.buildHeaders(context, content);
            final String res = ServerApi.reportAppInstall(context, headers, payload.toString());
            StatLogger.warn("BeanSendAppInstallTask", "Send appinstall resp:" + res);
        } catch (Throwable t) {
            StatLogger.warn("BeanSendAppInstallTask", "send appinstall Exception:" + t.getMessage());
        }
    }
}
