/*
 * Reads the margin switch for disconnect ads from remote JSON, using a debug_ prefixed key when
 * debug logging is on, and defaults to enabled.
 */
package app.util.adconfig;

import android.util.Log;

import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.StatLogger;

import org.json.JSONObject;

public class DisconnectAdConfig {

    private static JSONObject loadDisconnectAdConfig() {
        String remoteKey = StatLogger.isLoggable(Log.DEBUG) ? "debug_" : "";
        remoteKey += "disconnect_ad_ctrl.json";

        return RemoteConfigManager.fetchRemoteJson(remoteKey);
    }

    public static boolean isMarginEnabled() {
        JSONObject jsonObject = loadDisconnectAdConfig();
        // margin is logged and returned only when present; a missing config or key yields true.
        if (jsonObject != null && jsonObject.has("margin")) {
            StatLogger.info("DisconnectAdCtrl", "config:{margin}=" + jsonObject.optBoolean("margin"));
            return jsonObject.optBoolean("margin");
        }

        return true;
    }
}
