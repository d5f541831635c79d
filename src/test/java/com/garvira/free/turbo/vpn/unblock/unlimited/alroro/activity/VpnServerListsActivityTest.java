/*
 * Runs the library's server-list code against a local ApiServer, started once for the class from
 * stubs/api_server.json. The remote config lists the ApiServer's base URL first and a refused
 * loopback address second, and it turns on installed-app reports. Before each test, the
 * BeanVpnAgent singleton is made and its own server update is waited out. Tests share
 * VpnState.currentUser, the cached server files and the ApiServer's accounts and reports, so
 * several tests set currentUser to null to get a freshly registered account. After the class, the
 * ApiServer is closed and the agent and database singletons are cleared.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.model.BeanVpnUser;
import com.alroro.lib.net.BeanSTEP;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.stat.StatRoomDatabase;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.vpn.EncryptedFileIO;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import apiserver.ApiServer;
import app.net.proxy.UrlEngine;
import app.util.CurrentNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server list job against the API server stand-in, which the remote config names (after an
 * address where nothing listens), and the error paths it handles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnServerListsActivityTest {
    private static ApiServer api;
    /**
     * A loopback URL on a port that was bound and closed again at once, so connecting there is
     * refused unless another process takes the port in the meantime.
     */
    private static String unreachableBase;

    @BeforeClass
    public static void startApiServer() throws Exception {
        // start(0) binds any free port, so baseUrl(), and the config written from it, are known
        // only after this call.
        api = new ApiServer(Paths.get("stubs/api_server.json")).start(0);
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachableBase = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        Path config = Files.createTempFile("remote_config", ".json");
        api.writeRemoteConfig(Paths.get("stubs/remote_config.json"), config);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        // The proxy server list becomes [api base URL, unreachableBase];
        // anUnreachableApiBaseMovesOnToTheNext depends on this order.
        json.getJSONObject("api_proxy_server_config").getJSONArray("server").put(unreachableBase);
        json.put("get_installed_apps_config", new JSONObject().put("enable_get_installed_apps", true));
        Files.write(config, json.toString().getBytes(StandardCharsets.UTF_8));
        // The file path goes into the remote.config.file property, and fetch with a zero minimum
        // interval, then activate, are called once here before any test runs.
        System.setProperty("remote.config.file", config.toString());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
    }

    /** The agent's own first server update (when the agent starts) runs to its end first. */
    @Before
    public void startAgent() throws InterruptedException {
        BeanVpnAgent.getInstance(RuntimeEnvironment.getApplication());
        // idle counts checks in a row that find no update running, and drops back to 0 whenever
        // one is running. Ten quiet checks, about a second, end the wait, because a single quiet
        // reading could come before the agent's update has even started.
        for (int idle = 0; idle < 10; idle = VpnServerUpdater.isBusy() ? 0 : idle + 1) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The agent and the database are process-wide singletons: later tests get their own. */
    @AfterClass
    public static void stopApiServer() throws Exception {
        api.close();
        // Sets each class's static instance field to null by reflection, so the next getInstance
        // call in a later test class builds a new agent and a new database.
        for (Class<?> type : new Class<?>[]{BeanVpnAgent.class, StatRoomDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void refreshListsTheApiServersByLatencyAndAPickBecomesTheCurrentServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no current user, the refresh has to register an account, which the userId > 0 check
        // below proves.
        VpnState.currentUser = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("turbovpn://servers?action=refresh"))
                .setClass(app, VpnServerListsActivity.class);
        VpnServerListsActivity activity = Robolectric.buildActivity(VpnServerListsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.server_lv);
        // Waits up to 20 s for the update to end and for the list to hold a row past row 0; the
        // loops below read servers from position 1 on.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (VpnServerUpdater.isBusy() || list.getCount() < 2); ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> areas = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++) {
            BeanVpnServer server = (BeanVpnServer) list.getItemAtPosition(i);
            areas.add(server.flag + " " + server.area);
        }
        // The first server row must be New York, the server expected to answer pings fastest; only
        // the copy is sorted afterwards, to check the set of five free servers.
        assertEquals("US New York", areas.get(0));
        areas.sort(null);
        assertEquals(Arrays.asList("DE Frankfurt", "GB London", "JP Tokyo", "US Dallas", "US New York"), areas);
        assertTrue(VpnState.currentUser.userId > 0);

        for (int i = 1; i < list.getCount(); i++) {
            if ("Tokyo".equals(((BeanVpnServer) list.getItemAtPosition(i)).area)) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals("127.0.1.5", CurrentNode.getCurrentServer().host);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aServerRowShowsTheFlagOfItsCountry() {
        ListView list = Robolectric.buildActivity(VpnServerListsActivity.class).setup().get().findViewById(R.id.server_lv);
        // There is no refresh action here, so the rows come from the servers the agent loaded in
        // startAgent; populateItems builds their views so that row 1 can be read.
        shadowOf(list).populateItems();

        ImageView flag = list.getChildAt(1).findViewById(R.id.server_item_flag_iv);
        // The cast fails unless the flag view holds a BitmapDrawable, and that bitmap must be 48
        // pixels wide.
        assertEquals(48, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aRegisteredUserReportsTheInstalledAppsWhenTheRemoteSwitchIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);

        // run() works on the test thread, but the app report arrives later without the main looper
        // being idled. So the loop sleeps real time, up to 10 s, until a report names
        // org.example.notes.
        new VpnServerUpdater(app, BeanPriority.HIGH).run();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !api.reports("ss/reportapps").toString().contains(notes.packageName); ) {
            Thread.sleep(100);
        }

        // The newest report is checked, since earlier tests may have sent their own; its
        // vpn_user_id must match the current user's.
        JSONObject report = api.reports("ss/reportapps").get(api.reports("ss/reportapps").size() - 1);
        assertTrue(report.getJSONArray("apps").toString().contains(notes.packageName));
        assertEquals(VpnState.currentUser.userId, report.getInt("vpn_user_id"));
    }

    @Test
    public void anUnreachableApiBaseMovesOnToTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UrlEngine.applyConfig(app);
        // The list holds two entries, so at most one advance puts unreachableBase first.
        if (!unreachableBase.equals(UrlEngine.nextServer(0))) {
            UrlEngine.advanceProxyIndex();
        }
        assertEquals(unreachableBase, UrlEngine.nextServer(0));

        JSONObject account = new JSONObject(ServerApi.registerDevice(app));

        assertTrue(account.getInt("vpn_user_id") > 0);
        // Registration still returns an account, and the index has moved past the refused address
        // back to the ApiServer.
        assertEquals(api.baseUrl(), UrlEngine.nextServer(0));
    }

    @Test
    public void anAccountTheServerDidNotIssueFailsToAuthorize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ApiServer never issued id 99999, so its account lookup gives null and getservers answers
        // 401. The updater must report that as STEP_FAIL_TO_AUTHORIZE without reaching
        // STEP_FINISH.
        BeanVpnUser stranger = new BeanVpnUser();
        stranger.userId = 99999;
        stranger.userToken = "0123456789abcdef";
        stranger.activatedAt = "2020-01-01T00:00:00Z";
        VpnState.currentUser = stranger;
        List<BeanSTEP> steps = recordSteps(app);

        new VpnServerUpdater(app, BeanPriority.HIGH).run();
        // The receiver gets its broadcasts only when the main looper runs, so idle must come
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(steps.contains(BeanSTEP.STEP_FAIL_TO_AUTHORIZE));
        assertFalse(steps.contains(BeanSTEP.STEP_FINISH));
    }

    @Test
    public void anEmptyListFallsBackToTheCachedList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnState.currentUser = null;
        // A first run with a fresh account fills the cache; steps are recorded only from the
        // second run on.
        new VpnServerUpdater(app, BeanPriority.HIGH).run();
        List<BeanSTEP> steps = recordSteps(app);

        // While this is set, ApiServer answers with an empty serverlist and vip_servers. The
        // finally block clears it even if run throws, so later tests see servers again.
        api.withholdServers(true);
        try {
            new VpnServerUpdater(app, BeanPriority.HIGH).run();
        } finally {
            api.withholdServers(false);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(steps.contains(BeanSTEP.STEP_GET_SERVER_FROM_CACHE));
        assertFalse(steps.contains(BeanSTEP.STEP_GET_SERVER_FROM_API));
        // The five free servers cached by the first run are used instead.
        assertEquals(5, VpnState.ovServers.size());
    }

    /**
     * A cached list without the shared vpnconfig keeps its servers that bring their own and drops
     * the others; a failed host that is also a VIP entry stays out of the free list.
     */
    @Test
    public void aCachedListWithoutASharedConfigKeepsTheServersWithTheirOwnAndNoFailedVipEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject own = new JSONObject().put("ports", new JSONObject().put("udp", new JSONArray().put(21194)));
        JSONObject cached = new JSONObject()
                .put("serverlist", new JSONArray()
                        .put(new JSONObject().put("server_country", "US").put("host_ip", "127.0.1.1").put("vpnconfig", own))
                        .put(new JSONObject().put("server_country", "GB").put("host_ip", "127.0.1.3")))
                .put("vip_servers", new JSONArray()
                        .put(new JSONObject().put("server_country", "US").put("host_ip", "127.0.2.1").put("vpnconfig", own)));
        String key = NativeUtils.getPlainCipherKey(app);
        EncryptedFileIO.writeEncrypted(VpnServerUtils.getFilePath(app, "swlocal.dat"), cached.toString(), "UTF-8", key);
        // Both files are written encrypted with the app's key, and sw_failed1.dat names the VIP
        // host as failed.
        EncryptedFileIO.writeEncrypted(VpnServerUtils.getFilePath(app, "sw_failed1.dat"), "[\"127.0.2.1\"]", "UTF-8", key);

        new VpnServerUpdater(app, BeanPriority.HIGH, true).run();

        assertEquals(1, VpnState.ovServers.size());
        assertEquals("127.0.1.1", VpnState.ovServers.get(0).host);
    }

    /**
     * Collects the step extra of every broadcast on the app's activate action, in arrival order.
     * Broadcasts arrive on the main looper, so callers idle it before reading the list.
     */
    private static List<BeanSTEP> recordSteps(Context context) {
        List<BeanSTEP> steps = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                steps.add((BeanSTEP) intent.getSerializableExtra("step"));
            }
        }, new IntentFilter(OpenVpnLauncher.getActivateAction(context)));
        return steps;
    }
}
