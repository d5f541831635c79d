/*
 * Turns a watched-ad reward of some minutes into VIP time on the server and keeps local state in
 * step. run stores the minutes and posts a reward request. On success it saves the new expiry and
 * server time from the reply and tells the listener about the bonus. On a network failure it
 * grants the minutes locally, marks the reward pending and reports an offline reward.
 * maybeRequestReward later resubmits a pending reward. Both paths that change the user then ask
 * BeanVpnAgent to prepare the connection again. The static running and lastRunTime fields keep
 * tasks from overlapping.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class RewardTask implements Runnable, Prioritized {

    public interface RewardListener {
        void onFinished();

        void onOfflineReward(long milliseconds);

        void onAuthFailed();

        void onBonusAdded(long milliseconds);
    }

    private static volatile boolean running;
    /**
     * Set at construction and never reset by run, so isRunning stays true for 10 s after any task
     * is created.
     */
    private static AtomicLong lastRunTime = new AtomicLong(0);

    private BeanPriority priority;
    private Context context;
    private int minutes;
    /**
     * A weak reference, so a queued task does not keep a UI listener alive. It is null when no
     * listener was given, and every callback checks for both cases.
     */
    private WeakReference<RewardListener> listener;

    public RewardTask(Context context, BeanPriority Priority, int minutes, RewardListener listener) {
        this.context = context.getApplicationContext();
        this.minutes = minutes;
        this.priority = Priority;
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
        lastRunTime.set(System.currentTimeMillis());
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        running = true;

        // Stored first so that a retry from maybeRequestReward can reuse the same number of
        // minutes.
        PrefsStore.setPlatformRewardedMinutes(context, minutes);
        boolean needRefreshUser = false;

        try {
            String msg = "" + new Random().nextInt(10000000) + "vpn_user_id" + VpnState.currentUser.userId;
            Map<String, String> headers = VpnServerUtils.buildHeaders(context, msg);
            JSONObject json = new JSONObject();
            json.put("vpn_user_id", VpnState.currentUser.userId);
            json.put("type", 3);
            json.put("rewarded_minutes", minutes);
            StatAgent.onEvent(context, "ad_reward_start_to_transform");

            String value = ServerApi.stubRequest(context, headers, json.toString());
            if (!TextUtils.isEmpty(value)) {
                JSONObject jsonObject = new JSONObject(value);
                long expire_at_ms = jsonObject.optLong("expire_at_ms");
                // 注意，返回的是服务器时间
                long response_at_ms = jsonObject.optLong("response_at_ms");
                VpnState.currentUser.getVipInfo().setExpireTime(expire_at_ms);
                VpnState.currentUser.getVipInfo().setRequestTime(response_at_ms);

                PrefsStore.putLong(context, "update_user_info_time", System.currentTimeMillis());
                // The remaining VIP span by the server clock: an expiry of 1,000,000 and a
                // response time of 400,000 give 600,000 ms. UserInfoRefreshTask.shouldRefresh
                // reads this value.
                PrefsStore.putLong(context, "rewarded_time_millis", expire_at_ms - response_at_ms);
                PrefsStore.putLong(context, "rewarded_timestamp", System.currentTimeMillis());
                VpnState.saveUser(context, VpnState.currentUser, true);

                StatAgent.onEvent(context, "ad_reward_succeed_to_transform");
                needRefreshUser = true;
                if (listener != null && listener.get() != null) {
                    // 显示延长时间
                    long addition_ms = jsonObject.optJSONObject("reward").optLong("addition_ms");
                    listener.get().onBonusAdded(addition_ms);
                }
            }
            // Cleared even when the server returned an empty body, so an empty reply ends the
            // retry cycle without granting any time.
            PrefsStore.putBoolean(context, "pending_reward", false);
        } catch (BeanAuthorizeException e) {
            if (listener != null && listener.get() != null) {
                listener.get().onAuthFailed();
            }
            PrefsStore.putBoolean(context, "pending_reward", false);
        } catch (IOException e) {
            // Offline grant: minutes converted to milliseconds (30 minutes give 1,800,000 ms) and
            // added to the last server request time, not to the current clock.
            long time = minutes * 60 * 1000L;
            VpnState.currentUser.getVipInfo().setExpireTime(VpnState.currentUser.getVipInfo().getRequestTime() + time);
            PrefsStore.putLong(context, "rewarded_time_millis", time);
            PrefsStore.putLong(context, "rewarded_timestamp", System.currentTimeMillis());
            PrefsStore.putLong(context, "update_user_info_time", System.currentTimeMillis());
            // Left true so that maybeRequestReward resubmits the reward once the network is back.
            PrefsStore.putBoolean(context, "pending_reward", true);
            VpnState.saveUser(context, VpnState.currentUser, true);

            StatAgent.onEvent(context, "ad_reward_fail_to_transform");
            if (listener != null && listener.get() != null) {
                listener.get().onOfflineReward(time);
            }
            needRefreshUser = true;

        } catch (Exception e) {
            // Any other failure is only logged, and pending_reward keeps the value it had before.
            FirebaseCrashlytics.getInstance().log("Exception = " + e.toString());
        }

        if (listener != null && listener.get() != null) {
            listener.get().onFinished();
        }

        running = false;
        // Runs after running is cleared and after onFinished has been called.
        if (needRefreshUser) {
            BeanVpnAgent.getInstance(context).prepareConnection(true);
        }
    }

    /**
     * Submits a retry only when all of these hold: a user with a non-zero id exists, no task has
     * run in the last 10 s, a reward is pending and the network is up. The retry uses the stored
     * minutes and no listener.
     */
    public static void maybeRequestReward(Context context) {
        if (VpnState.currentUser != null && VpnState.currentUser.userId != 0) {
            if (!isRunning()) {
                final Context ctx = context.getApplicationContext();
                if (PrefsStore.getBoolean(ctx, "pending_reward")) {
                    if (NetworkUtils.isNetworkAvailable(ctx)) {
                        // Leaves at least 60 s between the stored verify_reward_timestamp and a
                        // retry.
                        long refresh = System.currentTimeMillis() - PrefsStore.getLong(ctx, "verify_reward_timestamp");
                        if (refresh <= 60000L) {
                            return;
                        }
                        final int minutes = PrefsStore.getInt(ctx, "platform_rewarded_minutes");
                        ThreadPoolManager.getInstance().execute(new RewardTask(ctx, BeanPriority.NORMAL, minutes, null));
                    }
                }
            }
        }
    }

    public static boolean isRunning() {
        // True while run is executing or within 10 s of the latest construction.
        return running || System.currentTimeMillis() - lastRunTime.get() < 10000L;
    }
}
