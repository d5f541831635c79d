/*
 * Posts a ping result JSON object to the server at LOW priority, after adding the current user's
 * id to it.
 */
package com.alroro.lib.net;

import android.content.Context;

import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendPingResultTask implements Runnable, Prioritized {

    private BeanPriority priority = BeanPriority.LOW;

    private Context context;

    private JSONObject params;

    /**
     * Package-private, so only code in this package creates the task; only the application context
     * is kept.
     */
    SendPingResultTask(Context context, JSONObject params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    @Override
    public void run() {
        try {
            // This modifies the caller's JSONObject. With no current user, this line throws and
            // the catch only logs the error, so nothing is sent.
            params.put("vpn_user_id", VpnState.currentUser.userId);
            StatLogger.warn("SendPingResultTask", "Send ping result:" + params);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnServerUtils.userAgent(context));
            String resp = ServerApi.reportPing(context, headers, params.toString());
            StatLogger.warn("SendPingResultTask", "Send ping result resp:" + resp);
        } catch (Throwable ex) {
            StatLogger.warn("SendPingResultTask", "sendPingResult Exception:" + ex.getMessage());
        }
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }
}
