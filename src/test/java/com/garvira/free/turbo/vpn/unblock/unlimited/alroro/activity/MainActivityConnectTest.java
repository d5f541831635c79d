/*
 * Drives the app from its main page against a local API server. The first test picks a server,
 * connects, checks the tunnel, notification and result page, then disconnects. Other tests cover a
 * refused password, connecting at start and switching notifications off. Class setup hands the app
 * a remote config naming the server, and each test resets the process-wide singletons. waitFor
 * runs the main looper in step with the real clock while background threads work.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.rate.RateDialog;
import com.alroro.lib.stat.StatRoomDatabase;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.VpnState;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import apiserver.ApiServer;
import app.net.proxy.UrlEngine;
import app.util.AdShowStore;
import device.DeviceVpnBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Connecting from the main page through the VPN service, with the device's VPN layer and the OpenVPN
 * process as stand-ins (stubs/host/device, stubs/openvpn).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConnectTest {
    /**
     * Package of an extra app registered in the first test, so the app list holds exactly one
     * entry to exclude from the tunnel.
     */
    private static final String BROWSER = "org.example.browser";
    /**
     * Started once for the class in startApiServer and closed in stopApiServer.
     */
    private static ApiServer api;

    @Test
    public void tapConnectsOpensTheResultAndDisconnectTurnsTheVpnOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Adds an activity with a MAIN/LAUNCHER filter, so the package looks like a launchable app
        // to the app list.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(BROWSER, BROWSER + ".Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(BROWSER, BROWSER + ".Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        ActivityController<VpnInflactAppListsActivity> filter = Robolectric.buildActivity(VpnInflactAppListsActivity.class).setup();
        ListView apps = filter.get().findViewById(R.id.apps_listview);
        // The list fills asynchronously, so the looper runs until the list has its one entry.
        waitFor("the app list", () -> apps.getCount() == 1);
        // populateItems creates the row views that getChildAt reads on the next line.
        shadowOf(apps).populateItems();
        // Switching this row on excludes the browser, which the tunnel check later expects to find
        // in disallowedApps.
        apps.getChildAt(0).findViewById(R.id.apps_switch).performClick();
        // Pauses and stops the list page, as leaving it would, before the main page opens.
        filter.pause().stop();

        MainActivity main = openMainPage();
        // A pick in the server list brings back one main page, the picked server on its row.
        main.findViewById(R.id.main_msg_view).performClick();
        // The main page starts the server list for a result; the same intent opens the list here
        // and is handed back below.
        Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ListView servers = Robolectric.buildActivity(VpnServerListsActivity.class, listIntent).setup().get().findViewById(R.id.server_lv);
        // Starts at position 1, so position 0 is never picked; every row whose area is Tokyo is
        // clicked.
        for (int i = 1; i < servers.getCount(); i++) {
            if ("Tokyo".equals(((BeanVpnServer) servers.getItemAtPosition(i)).area)) {
                shadowOf(servers).performItemClick(i);
            }
        }
        // The result carries no data, yet the row then reads Tokyo, so the pick reaches the main
        // page by some path other than the result intent.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tokyo", ((TextView) main.findViewById(R.id.msg_area_tv)).getText().toString());

        TextView tap = main.findViewById(R.id.tap_tv);
        main.findViewById(R.id.tap_layout).performClick();
        // While connecting, the timer shows and the tap text is empty, until the text reads
        // tap_connected.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_timer_view).getVisibility());
        assertEquals("", tap.getText().toString());
        waitFor("connected", () -> main.getString(R.string.tap_connected).equals(tap.getText().toString()));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 1000 counts as showing traffic once its text starts with the down arrow.
        waitFor("the traffic", () -> {
            Notification shown = shadowOf(notifications).getNotification(1000);
            return shown != null && String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("↓");
        });
        assertEquals(main.getString(R.string.state_connected),
                shadowOf(notifications).getNotification(1000).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(Collections.singletonList(BROWSER), DeviceVpnBuilder.lastTunnel().disallowedApps);
        assertEquals(Collections.singletonList("10.8.0.6/24"), DeviceVpnBuilder.lastTunnel().addresses);

        // Connecting must start exactly one result page; open fails otherwise.
        Activity result = open(main, VpnConnectedResultActivity.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.connected_container).getVisibility());
        assertTrue(((FragmentActivity) result).getSupportFragmentManager()
                .findFragmentById(R.id.connected_container) instanceof RateDialog);
        // A low rating opens the mail app for feedback.
        result.findViewById(R.id.iv_star1).performClick();
        Intent mail = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());

        // A second tap on the same view, now that the app is connected, starts the disconnect
        // page, whose button ends the connection.
        main.findViewById(R.id.tap_layout).performClick();
        open(main, VpnDisconnectAdShowActivity.class).findViewById(R.id.disconnect_button).performClick();
        // Once the service has ended, the agent, the notification and the tap text must all show
        // the disconnected state.
        waitFor("the VPN service to end", () -> BeanACVpnService.getInstance() == null);
        assertFalse(BeanVpnAgent.getInstance(app).isVpnRunning());
        assertNull(shadowOf(notifications).getNotification(1000));
        assertEquals(main.getString(R.string.tap_to_connect), tap.getText().toString());
    }

    @Test
    public void aPasswordTheServerDidNotIssueIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> statuses = new ArrayList<>();
        // Registered before connecting, so every status broadcast of the attempt is collected in
        // order.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter(OpenVpnLauncher.getStatusBroadcastAction(app)));
        MainActivity main = openMainPage();
        // Stored under vpn_password before the tap, so the connect attempt uses it.
        PrefsStore.putString(app, "vpn_password", "not-issued");

        main.findViewById(R.id.tap_layout).performClick();
        // Waits first for the auth error and then for a final broadcast with status 0; status 8
        // must never appear.
        waitFor("the refusal", () -> statuses.stream().anyMatch(s -> "AUTH:Auth".equals(s.getStringExtra("error"))));
        waitFor("the end of the session", () -> statuses.get(statuses.size() - 1).getIntExtra("status", -1) == 0);
        assertTrue(statuses.stream().noneMatch(s -> s.getIntExtra("status", -1) == 8));

        // A minute of attempts has passed: the service refuses the next start as stale.
        PrefsStore.putLong(app, "connect_time_stamp", System.currentTimeMillis() - 58000);
        // The toast and the reset tap text show the refused start, after which the service ends on
        // its own.
        waitFor("the connect error", () -> main.getString(R.string.vpn_connect_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.tap_to_connect), ((TextView) main.findViewById(R.id.tap_tv)).getText().toString());
        waitFor("the VPN service to end", () -> BeanACVpnService.getInstance() == null);
    }

    @Test
    public void withConnectAtStartOnOpeningTheAppConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the main page opens, so the page finds it as it starts.
        AdShowStore.putBoolean(app, "connect_when_app_starts", true);
        try {
            MainActivity main = openMainPage();
            waitFor("connected", () -> main.getString(R.string.tap_connected).equals(
                    ((TextView) main.findViewById(R.id.tap_tv)).getText().toString()));
        } finally {
            // The flag goes back off and the session is ended, so later tests, which share these
            // stores and the service, start disconnected.
            AdShowStore.putBoolean(app, "connect_when_app_starts", false);
            disconnect();
        }
    }

    @Test
    public void switchingNotificationsOffWhileConnectedRemovesTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        MainActivity main = openMainPage();
        main.findViewById(R.id.tap_layout).performClick();
        // Waits for both the notification and the connected text, so the switch acts on a
        // notification that is showing.
        waitFor("connected", () -> shadowOf(notifications).getNotification(1000) != null && main.getString(R.string.tap_connected)
                .equals(((TextView) main.findViewById(R.id.tap_tv)).getText().toString()));
        // The settings page opens while the session is still connected.
        Switch notification = Robolectric.buildActivity(AppSettingsActivity.class).setup().get().findViewById(R.id.switchNotification);

        notification.performClick();
        // The change is immediate: no looper run comes between the tap and the check.
        assertNull(shadowOf(notifications).getNotification(1000));
        notification.performClick();
        assertNotNull(shadowOf(notifications).getNotification(1000));
        disconnect();
    }

    /**
     * The API server stand-in, which the remote config handed to the app names. The preference
     * stores and the API base URLs are process-wide: this class starts and leaves them fresh.
     */
    @BeforeClass
    public static void startApiServer() throws Exception {
        // Also cleared first, so stores left by earlier test classes in the same process do not
        // leak in.
        forgetProcessState();
        api = new ApiServer(Paths.get("stubs/api_server.json")).start(0);
        Path config = Files.createTempFile("remote_config", ".json");
        // Writes the copy to a temporary file, and the property on the next line points the app at
        // it.
        api.writeRemoteConfig(Paths.get("stubs/remote_config.json"), config);
        System.setProperty("remote.config.file", config.toString());
        // Fetch and activate before any activity starts, so the app sees the values from the
        // start.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
    }

    @AfterClass
    public static void stopApiServer() throws Exception {
        api.close();
        forgetProcessState();
    }

    /** The agent, the database and the user are process-wide: each test gets its own. */
    @Before
    @After
    public void forgetTheAgent() throws Exception {
        // Nulling the static instances makes the next getInstance build fresh ones.
        field(BeanVpnAgent.class, "instance").set(null, null);
        field(StatRoomDatabase.class, "instance").set(null, null);
        VpnState.currentUser = null;
        // An empty server list makes openMainPage wait for this test's own load.
        VpnState.ovServers = new ArrayList<>();
    }

    private static void forgetProcessState() throws Exception {
        // Nulls the static stores so that the next use opens them again.
        field(PrefsStore.class, "kv").set(null, null);
        field(SpKvStore.class, "store").set(null, null);
        AdShowStore.store = null;
        ((List<?>) field(UrlEngine.class, "proxies").get(null)).clear();
        ((List<?>) field(UrlEngine.class, "fastProxies").get(null)).clear();
        // The proxy lists are emptied in place, not replaced, and the ready flag is reset.
        field(UrlEngine.class, "ready").set(null, false);
    }

    /**
     * Makes a private static field accessible; callers then get and set it with a null target.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The main page once the server list is loaded. A new user first agrees to the privacy policy;
     * the app's preference stores are process-wide, so a later test is a returning user.
     */
    private static MainActivity openMainPage() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (main.findViewById(R.id.policy_agree_tv) != null) {
            main.findViewById(R.id.policy_agree_tv).performClick();
        }
        // The tap view exists only once the main layout is in place, and the server list loads
        // separately after it.
        waitFor("the main page", () -> main.findViewById(R.id.tap_layout) != null);
        waitFor("the server list", () -> !VpnState.ovServers.isEmpty());
        return main;
    }

    /** Opens the one activity of that class that from has started. */
    private static Activity open(Activity from, Class<? extends Activity> type) {
        List<Intent> opened = new ArrayList<>();
        // Drains every activity start recorded on from and keeps those of the given class; the
        // other starts are consumed and lost.
        for (Intent started = shadowOf(from).getNextStartedActivity(); started != null;
             started = shadowOf(from).getNextStartedActivity()) {
            if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
                opened.add(started);
            }
        }
        // Exactly one start is required, so a duplicate or a missing start fails here.
        assertEquals(type.getSimpleName() + " screens started", 1, opened.size());
        return Robolectric.buildActivity(type, opened.get(0)).setup().get();
    }

    /** Ends the connection and the VPN service. */
    private static void disconnect() throws InterruptedException {
        // Ends the session through the agent's failure path, passing this class's name, then stops
        // the service and waits for it to go.
        BeanVpnAgent.getInstance(RuntimeEnvironment.getApplication()).onConnectFailed(MainActivityConnectTest.class.getName());
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), BeanACVpnService.class));
        waitFor("the VPN service to end", () -> BeanACVpnService.getInstance() == null);
    }

    /** Runs the main looper, at the pace of the real clock, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait fails after forty seconds in all.
        long end = System.currentTimeMillis() + 40000;
        // The condition is checked before each pass, so a wait whose condition already holds runs
        // no looper at all.
        for (long last = System.currentTimeMillis(); !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advances the looper by the real time elapsed since the last pass, so a 50 ms sleep
            // that ran 53 ms moves it 53 ms and posted delays keep pace with background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
