/*
 * Gates ads around app exit and VPN disconnect using a static last-shown time, a remote interval
 * setting and a cached disconnect ad config. tryShowAd and recordShowTime both stamp the time that
 * canShowExitAd compares against.
 */
package app.util;

import android.content.Context;

import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.interstitial.HomeInterstitialAd;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.JsonUtils;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AdShowLimiter;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model.DisconnectVpnAdShowBean;

import org.json.JSONObject;

public class ExitAdGate {

    private static long lastShownMillis = 0;
    private static DisconnectVpnAdShowBean cachedAdConfig;

    /**
     * Records the show time and hands the ad to AdShowLimiter.
     * Returns false on error or for native ads that are not a HomeInterstitialAd.
     */
    public static boolean tryShowAd(Context ctx, AdBase ad) {
        // reject native ads, except HomeInterstitialAd
        if (ad instanceof NativeAdBase
                && !(ad instanceof HomeInterstitialAd)) {
            return false;
        }

        try {
            // The time is stamped before the limiter call, so it counts as a show even when
            // recordAdShow returns false or throws.
            lastShownMillis = System.currentTimeMillis();
            return AdShowLimiter.recordAdShow(ctx, ad);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void recordShowTime() {
        lastShownMillis = System.currentTimeMillis();
    }

    public static DisconnectVpnAdShowBean getDisconnectAdConfig(Context ctx) {
        // Loaded once and then reused, so later remote config changes are not picked up. A null
        // parse result causes another load on the next call.
        if (cachedAdConfig != null) return cachedAdConfig;
        String json = RemoteConfigManager.getConfigWithFallback(ctx,"vpn_disconnect_show_ad", false);
        cachedAdConfig = JsonUtils.fromJson(json, DisconnectVpnAdShowBean.class);
        return cachedAdConfig;
    }

    public static boolean canShowExitAd() {
        JSONObject configJson = RemoteConfigManager.getJsonConfig("exit_ad_ctrl", false);
        // A missing config allows the ad. Example: with interval_millis at 60000 and the last show
        // 30000 ms ago, 30000 > 60000 is false, so the ad is blocked.
        if (configJson == null) return true;
        int intervalMillis = configJson.optInt("interval_millis", 0);
        long now = System.currentTimeMillis();
        return now - lastShownMillis > intervalMillis;
    }
}
