/*
 * Checks that the connected-result screen asks once more for a banner whose load fails, and no
 * more than once. The test hands activate a config with one AdMob banner under
 * banner_connected_inner and a 1000 ms load delay. The helper then opens the screen with one or
 * two no-fill failures queued and looks up the banner root view three seconds later. After each
 * test, activate gets an empty object instead.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import static app.base.fragment.SplashFragmentTest.activate;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** With no native ad ready, the result screen shows a banner, which loads a second after it is asked for. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectedResultActivityTest {

    @After
    public void noRemoteConfig() throws Exception {
        activate(new JSONObject());
    }

    @Test
    public void aBannerThatFailsToLoadIsAskedForOnceMore() throws Exception {
        activate(new JSONObject().put("bean_all_banner_ad_show_msg_config", new JSONObject().put("banner_connected_inner",
                new JSONArray().put(new JSONObject().put("admob_id", "demo/banner").put("ad_type", "banner_admob").put("delay_load_millis", 1000)))));
        assertNotNull(bannerAfterFailedLoads(1));
        // With two failures, the retry also fails and the root view is gone, so nothing asks a
        // third time within the wait.
        assertNull(bannerAfterFailedLoads(2));
    }

    /** Opens the screen and fails that many loads of its banner, one a second; gives the banner shown. */
    private static Object bannerAfterFailedLoads(int failures) {
        MobileAds.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        Activity result = Robolectric.buildActivity(VpnConnectedResultActivity.class).setup().get();
        // With failures at 2 the loop runs once: a second of looper time lets the first request go
        // out and fail, and then the next failure is queued for the retry.
        for (int i = 1; i < failures; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            MobileAds.failNextLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return result.findViewById(R.id.admobBannerRootView);
    }
}
