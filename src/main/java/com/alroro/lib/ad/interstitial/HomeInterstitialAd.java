/*
 * Shows a NativeHomeAd-based full-screen ad by launching an activity: BeanHomeAdActivityO on API
 * 26 and 27, BeanHomeAdActivity on every other level. The ad unit id travels as the home_ad_id
 * extra.
 */
package com.alroro.lib.ad.interstitial;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alroro.lib.ad.BeanHomeAdActivity;
import com.alroro.lib.ad.BeanHomeAdActivityO;
import com.alroro.lib.ad.nativead.NativeHomeAd;

public class HomeInterstitialAd extends NativeHomeAd {

    public HomeInterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public boolean show() {
        Intent intent;
        int sdk = Build.VERSION.SDK_INT;
        // 8.0 or 8.1
        if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) {
            intent = new Intent(context, BeanHomeAdActivityO.class);
        } else {
            intent = new Intent(context, BeanHomeAdActivity.class);
        }
        // NEW_TASK is required because an activity is started from this context, which need not
        // itself be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("home_ad_id", getAdUnitId());

        // Returns true once startActivity returns, before the ad is drawn. reportShowInvoke has
        // already run when a throw makes this return false.
        try {
            reportShowInvoke();
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            // skip
        }
        return false;
    }

    @Override
    public String getAdType() {
        return "full_home";
    }
}
