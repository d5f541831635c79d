/*
 * Asks AdLoader to show the "app_launch" ads limited to the "splash" group and the "open_admob"
 * ad. It then reports whether AdLoader's splash list holds an AdmobAppOpenAd. The ad key follows
 * the connected server, using its host in strict mode and its flag otherwise, only while the VPN
 * runs. At other times the key is the network country code.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.content.Context;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.appopen.AdmobAppOpenAd;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.vpn.VpnServerUtils;

import java.util.List;

public class SplashAdChecker {

    public static boolean hasSplashAd(Context context) {
        BeanVpnAgent vpnAgent = BeanVpnAgent.getInstance(context);

        String countryCode = NetworkUtils.getCountryCode(context);
        String placement;
        if (vpnAgent.isVpnRunning() && vpnAgent.getCurrentServer() != null) {
            placement = VpnServerUtils.isStrictMode() ? vpnAgent.getCurrentServer().host : vpnAgent.getCurrentServer().flag;
        } else {
            placement = countryCode;
        }

        AdLoader.Builder builder = new AdLoader.Builder(context);
        builder.withConfigKey("app_launch");
        builder.withIncludeGroups(new String[]{"splash"});
        builder.withIncludeAds(new String[]{"open_admob"});
        builder.withVpnCountry(placement);
        builder.build().showConfiguredAds();

        // A null list, or one without an AdmobAppOpenAd, gives false.
        List<AdBase> adBases = AdLoader.getAdsFor("splash");
        if (adBases == null) {
            return false;
        }
        for (AdBase ad : adBases) {
            if (ad instanceof AdmobAppOpenAd) {
                return true;
            }
        }
        return false;
    }

}
