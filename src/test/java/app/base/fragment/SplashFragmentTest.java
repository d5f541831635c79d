package app.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.alroro.lib.ad.AdLoader;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.AboutUsActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppActivityTracker;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppContext;
import com.google.android.gms.ads.AdActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/** Outside the GDPR countries the app opens on the splash page, which gives way to the main page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIN")
public class SplashFragmentTest {

    @Test
    public void splashLeadsToTheMainPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("splash").isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("main"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("splash").isAdded());
    }

    @Test
    public void theOpenAdShowsOnceAndNotPastItsDailyLimit() throws Exception {
        JSONObject config = stubsRemoteConfig();
        config.getJSONObject("ad_show_distance_config").getJSONObject("daily_ad_max_show_count").put("splash", 1);
        activate(config);
        // The framework reads Robolectric's clock: at the wall clock's time, a show counts for today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        try {
            assertEquals(1, adScreensOfALaunch());
            assertEquals(0, adScreensOfALaunch());
        } finally {
            activate(new JSONObject());
            AdLoader.destroyPending();
        }
    }

    @Test
    public void aReturnAdOnScreenKeepsTheSplashUntilItCloses() throws Exception {
        try {
            MainActivity activity = returnAfterTheReturnAdsInterval(stubsRemoteConfig());
            // Past the splash timeout, the one return ad is still on screen over the splash.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent ad = shadowOf(activity).getNextStartedActivity();
            assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("main"));

            Robolectric.buildActivity(AdActivity.class, ad).setup().get().finish();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        } finally {
            activate(new JSONObject());
            AdLoader.destroyPending();
        }
    }

    @Test
    public void aReturnAdThatCannotShowLeavesTheSplashAtItsTimeout() throws Exception {
        // The return ad is an app-open ad, which shows only as the splash's own open ad.
        JSONObject config = stubsRemoteConfig();
        config.getJSONObject("vpn_show_admob_config").getJSONObject("placements").getJSONObject("return_app")
                .put("ads", new JSONArray().put(new JSONArray().put("open_splash").put(0)));
        try {
            MainActivity activity = returnAfterTheReturnAdsInterval(config);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        } finally {
            activate(new JSONObject());
            AdLoader.destroyPending();
        }
    }

    /**
     * The app went to the background, loading the return ads as the home key does, longer ago than
     * the return ad's interval; it opens again.
     */
    private static MainActivity returnAfterTheReturnAdsInterval(JSONObject config) throws Exception {
        activate(config);
        AboutUsActivity page = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        new AdLoader.Builder(page).withConfigKey("go_to_background").withVpnCountry(AppUtils.getCurrentFlag()).build().showConfiguredAds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppActivityTracker.getInstance().setFromBackground(true);
        Field paused = AppActivityTracker.class.getDeclaredField("lastPausedTime");
        paused.setAccessible(true);
        paused.set(AppActivityTracker.getInstance(), 1L);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches the app, as a new process does, and counts (and closes) the ad screens its splash opens. */
    private static int adScreensOfALaunch() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        // The first page of a new process.
        AppContext.coldStart = true;
        MainActivity activity = launch.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int screens = 0;
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
             started = shadowOf(activity).getNextStartedActivity()) {
            if (AdActivity.class.getName().equals(started.getComponent().getClassName())) {
                screens++;
                Robolectric.buildActivity(AdActivity.class, started).setup().get().finish();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screens;
    }

    private static JSONObject stubsRemoteConfig() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/remote_config.json")), StandardCharsets.UTF_8));
    }

    /** Makes these the remote config's values, as a fetch of them does. */
    public static void activate(JSONObject config) throws Exception {
        Path file = Files.createTempFile("remote_config", ".json");
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config.file", file.toString());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
    }
}
