/*
 * Decides from remote JSON config whether ads may be shown, and how far apart return-to-app ads
 * are spaced. shouldShowAd combines two independent checks: a connection-count threshold chosen
 * per country from rate_config, and an activation-age window from reinstall_config that applies
 * only to a signed-in user. Every read goes through RemoteConfigManager.fetchRemoteJson. Each
 * missing object or field falls back to a fixed default instead of failing.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.VpnState;

import org.json.JSONObject;

public class AdDisplayPolicy {

    // return_app_ad_config 含 timeintervals 字段，不存在则默认 30
    private static final String returnAdConfigKey =
            StatLogger.isLoggable(Log.DEBUG)
                    ? "debug_return_app_ad_config"
                    : "return_app_ad_config";

    /**
     * Picks the threshold from the object for the device's country code, then from the "general"
     * object, then falls back to 3. The comparison is strictly greater, so a threshold of 3
     * returns true from the fourth connection onward.
     */
    private static boolean shouldShowRateGuide(Context context) {
        JSONObject jsonObject = RemoteConfigManager.fetchRemoteJson("rate_config");
        int priorRateGuideTimes = 3;
        if (jsonObject != null) {
            StatLogger.debug("AppRemoteConfigUtils", jsonObject.toString());

            String countryIso = NetworkUtils.getCountryCode(context);
            JSONObject countryObject = null;
            if (!TextUtils.isEmpty(countryIso)) {
                countryObject = jsonObject.optJSONObject(countryIso);
            }
            if (countryObject == null) {
                countryObject = jsonObject.optJSONObject("general");
            }
            if (countryObject != null) {
                priorRateGuideTimes = countryObject.optInt("prior_rate_guide_times", 3);
            }
        }

        return AdShowStore.getConnectedCount(context) > priorRateGuideTimes;
    }

    /**
     * True when either check passes; the reinstall check runs only if the rate-guide check is
     * false.
     */
    public static boolean shouldShowAd(Context context) {
        return shouldShowRateGuide(context) || isReinstallAdAllowed();
    }

    /**
     * 读取 return_app_ad_config 里的 timeintervals。
     * isLoggable(Log.DEBUG) 为真时从 debug_return_app_ad_config 取。
     * 配置不存在或值不大于 0 时返回默认值 30。
     */
    public static int getTimeIntervals() {
        JSONObject jsonObject = RemoteConfigManager.fetchRemoteJson(returnAdConfigKey);
        if (jsonObject != null) {
            StatLogger.debug("AppRemoteConfigUtils", jsonObject.toString());
            int timeIntervals = jsonObject.optInt("timeintervals", 30);
            // A configured 0 or negative value is also replaced by 30, so the result is always
            // positive.
            return timeIntervals > 0 ? timeIntervals : 30;
        }

        return 30;
    }

    /**
     * 用户存在且 userId 不为 0，并且 activatedHours 落在 [min_hours, max_hours) 区间时返回 true。
     * 从 `reinstall_config` JSONObject 的 ad_show_range 取值。
     * 获取失败时返回 false。
     */
    public static boolean isReinstallAdAllowed() {
        // A missing user or a userId of 0 rules out the reinstall ad before any config is read.
        if (VpnState.currentUser == null || VpnState.currentUser.userId == 0) {
            return false;
        }

        JSONObject jsonObject = RemoteConfigManager.fetchRemoteJson("reinstall_config");
        if (jsonObject == null) {
            return false;
        }
        StatLogger.debug("AppRemoteConfigUtils", jsonObject.toString());

        JSONObject range = jsonObject.optJSONObject("ad_show_range");
        if (range == null) {
            return false;
        }

        // Missing bounds leave the range open: no min_hours means from 0, and no max_hours means
        // up to Integer.MAX_VALUE. For example, min 24 and max 72 accept 24 to 71 hours.
        int minHours = range.optInt("min_hours", 0);
        int maxHours = range.optInt("max_hours", Integer.MAX_VALUE);
        int hours = VpnState.currentUser.activatedHours;
        return hours >= minHours && hours < maxHours;
    }
}
