/*
 * Application entry point that prepares storage and component hooks in every process, and the
 * app's SDKs only in the main process. attachBaseContext publishes the instance through
 * ApplicationHolder and initializes SpKV before components attach. onCreate runs component
 * creation, then checks the process name. Secondary processes get their own WebView data directory
 * and stop there, while the main process runs initApp. initApp stops early while GDPR consent must
 * be shown. Otherwise it starts stats, the VPN agent and ad config, registers a timer receiver
 * that shows ads, and on first launch queries the install referrer.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.allconnected.spkv.SpKV;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.AdConfigManager;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.rate.StarRateManager;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.VpnServerUtils;
import app.util.AdShowStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class AppContext extends MultiDexApplication {

    /**
     * Set by AppActivityTracker when activities are created.
     */
    public static boolean coldStart;

    private InstallReferrerClient referrerClient;
    /**
     * Built during construction, before attachBaseContext, so the components exist when attachAll
     * runs.
     */
    private ComponentRegistry componentRegistry = new ComponentRegistry(this);


    private void destroyComponents() {
        componentRegistry.destroyAll();
        // After this the field is null, so the method must run at most once per process. The
        // secondary-process branch of onCreate and initApp each call it on separate paths.
        componentRegistry = null;
    }

    private void startReferrerConnection() {
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The result arrives later through referrerListener.
        referrerClient.startConnection(referrerListener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ApplicationHolder.setApplication(this);
        // Storage is initialized before components attach and before onCreate uses any stored
        // flag.
        SpKV.initialize(this);
        componentRegistry.attachAll(base);
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A stored debug flag raises logging to verbose and turns on stats debugging.
        if (AdShowStore.isDebugMode(this)) {
            StatLogger.setLevel(Log.VERBOSE);
            StatAgent.setDebugEnabled(true);
        }
        componentRegistry.createAll();

        ProcessNameResolver resolver = new ProcessNameResolver(this);
        String processName = resolver.getProcessName();
        // Android runs Application.onCreate in each of the app's processes, and only the process
        // named after the package gets full setup. An unresolved name of "unknown" also takes this
        // branch. From Android P on, processes that use WebView cannot share one data directory,
        // hence the per-process suffix.
        if (!TextUtils.equals(processName, getPackageName())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(processName);
            }
            destroyComponents();
            return;
        }

        initApp();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_COMPLETE is the higher level and is tested first, so only that level also
        // destroys pending ads. Both branches report the level.
        if (level >= TRIM_MEMORY_COMPLETE) {
            // Activities are finished only while the tracker flags the app as coming from
            // background.
            if (AppActivityTracker.getInstance().isFromBackground()) {
                AppActivityTracker.getInstance().finishAll();
            }
            AdLoader.destroyPending();
            AppUtils.reportEvent(this, "trime_memory", "level", String.valueOf(level));
        } else if (level >= TRIM_MEMORY_MODERATE) {
            if (AppActivityTracker.getInstance().isFromBackground()) {
                AppActivityTracker.getInstance().finishAll();
            }

            AppUtils.reportEvent(this, "trime_memory", "level", String.valueOf(level));
        }
    }

    private void reportInstallStats() {
        //统计用户安装天数
        long firstLaunchMills = AdConfigManager.getInstance(this).getFirstLaunchTime(this);
        // Days since first launch, counting the first day as 1. A launch 36 hours ago gives
        // 129600000 / 86400000 = 1, plus 1, so 2. Anything above 180 days is reported as the fixed
        // value "1000", as is a zero first-launch time.
        long deltaDays = (System.currentTimeMillis() - firstLaunchMills) / (24 * 60 * 60 * 1000L) + 1;
        if (deltaDays > 180L) {
            FirebaseAnalytics.getInstance(this)
                    .setUserProperty("day_installed", "1000");
        } else {
            FirebaseAnalytics.getInstance(this)
                    .setUserProperty("day_installed", String.valueOf(deltaDays));
        }

        FirebaseAnalytics.getInstance(this)
                .setUserProperty("sim_country_code", NetworkUtils.getCountryCode(this));

        FirebaseAnalytics.getInstance(this)
                .setUserProperty("version_code", String.valueOf(NativeUtils.getVersionCode(this)));

        StarRateManager.setStartTime(firstLaunchMills);
    }

    private class VpnTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the timer action is handled, the same action that initApp puts in the
            // receiver's filter.
            if (TextUtils.equals(intent.getAction(), OpenVpnLauncher.getTimerTaskAction(context))) {
                try {
                    String placement = null;
                    BeanVpnAgent vpnAgent = BeanVpnAgent.getInstance(context);
                    if (vpnAgent.getCurrentServer() != null) {
                        // Strict mode keys the ads by server host and other modes by server flag.
                        // The key stays null when no server is selected.
                        placement = VpnServerUtils.isStrictMode() ? vpnAgent.getCurrentServer().host : vpnAgent.getCurrentServer().flag;
                    }

                    AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext());
                    builder.withVpnCountry(placement);
                    builder.withConfigKey("vpn_timer_task");
                    builder.build().showConfiguredAds();
                } catch (OutOfMemoryError error) {
                    AdLoader.destroyPending();
                }
            }
        }
    }

    public void initApp() {
        //先检查gdpr
        if (AppUtils.shouldShowGdprConsent(this)) {
            // Nothing else is set up while consent is still required.
            return;
        }
        AdShowStore.migrateLegacyPrefs(this, "freenet_sharepreference");

        // Component hooks end here for the main process.
        destroyComponents();

        AppActivityTracker.getInstance().register(this);
        RemoteConfigManager.initialize(this, 0);
        StatAgent.init(this);
        BeanVpnAgent.initialize(this);

        // A zero value is the default, meaning no first launch time has been stored yet.
        long firstLaunch = SpKvStore.getLongWithDefault(this, "first_launch_time", 0L);

        if (firstLaunch == 0) {
            AdShowStore.setFirstLaunch(this, true);
        } else {
            AdShowStore.setFirstLaunch(this, false);
        }

        AdConfigManager.init(this);

        reportInstallStats();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OpenVpnLauncher.getTimerTaskAction(this));
        // Registered on the application itself, so the receiver lasts as long as the process.
        registerReceiver(new VpnTimerReceiver(), intentFilter);

        //获取firebase 的appInstanceId
        FirebaseAnalytics.getInstance(this).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed task leaves the stored instance id unchanged.
                if (task.isSuccessful()) {
                    String appInstanceId = task.getResult();
                    StatLogger.info("AppContext", "appInstanceId = " + appInstanceId);
                    PrefsStore.setAppInstanceId(getApplicationContext(), appInstanceId);
                }
            }
        });
        //Install referrer
        if (AdShowStore.isFirstLaunch(getApplicationContext())) {
            startReferrerConnection();
        }
    }

    private final InstallReferrerStateListener referrerListener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    // Connection established.
                    StatLogger.info("AppContext", "Connection established");
                    try {
                        // Without a client, the details are not read.
                        if (referrerClient == null) {
                            return;
                        }
                        ReferrerDetails response = referrerClient.getInstallReferrer();
                        String referrerUrl = response.getInstallReferrer();
                        // Both timestamps are in seconds and are sent as decimal strings.
                        long referrerClickTime = response.getReferrerClickTimestampSeconds();
                        long appInstallTime = response.getInstallBeginTimestampSeconds();
                        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                        Map<String, String> params = new HashMap<>();
                        params.put("referrer_url", referrerUrl);
                        params.put("referrer_click_time", String.valueOf(referrerClickTime));
                        params.put("app_install_time", String.valueOf(appInstallTime));
                        params.put("instant_launch", String.valueOf(instantExperienceLaunched));
                        StatAgent.onEventParams(getApplicationContext(), "install_refer", params);

                        referrerClient.endConnection();
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                    break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    // API not available in the current Play Store app.
                    StatLogger.info("AppContext", "API not available on the current Play Store app");
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    // Connection couldn't be established.
                    StatLogger.info("AppContext", "Connection couldn't be established");
                    break;
                default:
                    StatLogger.info("AppContext", "responseCode = " + responseCode);
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            StatLogger.error("AppContext", "onInstallReferrerServiceDisconnected");
            if (referrerClient != null && referrerListener != null) {
                // Each unexpected disconnect reconnects with the same listener, and there is no
                // retry limit.
                referrerClient.startConnection(referrerListener);
            }
        }
    };
}
