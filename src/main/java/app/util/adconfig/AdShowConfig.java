/*
 * Reads the splash duration, the spacing between ads and per-scene daily caps from one remote JSON
 * entry, using a debug_ prefixed key when debug logging is enabled. Every getter reloads the
 * config through loadConfig, so each call reflects the current remote value. Every missing value
 * falls back to a fixed default.
 */
package app.util.adconfig;

import android.util.Log;

import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.StatLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开机广告、回访广告、断开广告展示时间配置信息
 */
public class AdShowConfig {

    /**
     * 读取广告展示配置；内置的默认 JSON 只被解析，不参与返回结果
     */
    private static JSONObject loadConfig() {
        String remoteKey = StatLogger.isLoggable(Log.DEBUG) ? "debug_" : "";
        remoteKey += "ad_show_distance_config";

        try {
            new JSONObject("{\n  \"daily_ad_max_show_count\": {\n    \"connected\": -1,\n    \"return_app_page\": -1,\n    \"splash_page\": -1,\n    \"back_from_server_lists\": -1,\n    \"disconnected_vpn\": -1\n  },\n  \"distance_second\": 0,\n  \"splash_second\": 0\n}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject json = RemoteConfigManager.fetchRemoteJson(remoteKey);
        StatLogger.info("ad-AdShowHelper", "config name=%s, config=%s", remoteKey, json);
        return json;
    }

    public static int getSplashSeconds() {
        JSONObject json = loadConfig();
        // A missing, zero or negative splash_second yields the 3-second default.
        if (json != null && json.has("splash_second")) {
            int second = json.optInt("splash_second", 0);
            if (second > 0) {
                return json.optInt("splash_second");
            }
        }

        StatLogger.debug("ad-AdShowHelper", "default splash: 3s");
        return 3;
    }

    public static long getDistanceMillis() {
        JSONObject json = loadConfig();
        if (json != null && json.has("distance_second")) {
            // Seconds are multiplied by a long to give milliseconds, so 5 gives 5000. A value that
            // is present is used even when it is zero or negative.
            return json.optInt("distance_second") * 1000L;
        }

        StatLogger.debug("ad-AdShowHelper", "default distance: 0s");
        return 0L;
    }

    /**
     * 获取某场景下广告每天最大展示次数，默认不限制
     */
    public static int getDailyMaxShowCount(String key) {
        JSONObject json = loadConfig();
        if (json == null) {
            return -1;
        }

        JSONObject dailyObj = json.optJSONObject("daily_ad_max_show_count");
        if (dailyObj == null) {
            return -1;
        }

        // Returns -1 when the config, the cap object or the scene key is missing.
        return dailyObj.optInt(key, -1);
    }
}
