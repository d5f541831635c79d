/*
 * Provides a single process-wide instance holding the application context. It lists installed
 * packages without the system flag as label and package-name maps, and can wrap that list together
 * with the device country code in a JSON object. Each call to getInstalledApps rescans the package
 * manager and clears and refills the same list object. A list returned earlier therefore changes
 * on the next call, including calls made through toJson.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the label and package name of the installed non-system apps.
 */
public class AppManager {
    /**
     * Only the application context is stored, taken in getInstance, so this static field does not
     * hold on to the caller's activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AppManager instance;
    private final Context appContext;
    private final List<Map<String, String>> installedApps;

    private AppManager(Context context) {
        appContext = context;
        installedApps = new ArrayList<>();
    }

    public static AppManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // package info map like: {"appName": "label name", "packageName": "package_name"}
    @SuppressLint("QueryPermissionsNeeded")
    private void loadInstalledApps() {
        StatLogger.info("AppManager", "initAllInstalledAppInfo start");
        List<PackageInfo> allPkgInfoList;
        try {
            // get all installed apps
            allPkgInfoList = appContext.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            // If the package query throws, the previous list is returned unchanged, since clearing
            // happens only after a successful query.
            return;
        }
        installedApps.clear();
        for (PackageInfo packageInfo : allPkgInfoList) {
            if (null == packageInfo || null == packageInfo.applicationInfo) {
                continue;
            }
            int flags = packageInfo.applicationInfo.flags;
            // FLAG_SYSTEM is a single positive bit, so the masked value is either 0 or that bit.
            // The <= 0 test keeps only packages without it.
            if ((flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                final Map<String, String> appInfoMap = buildAppInfo(packageInfo);
                installedApps.add(appInfoMap);
                StatLogger.info("AppManager", "add installed app: " + packageInfo.packageName);
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Triggers a fresh scan. Each map in the list becomes a nested JSON object in the array.
        JSONArray jsonArray = new JSONArray(getInstalledApps());
        try {
            json.put("apps", jsonArray);
            json.put("country", NetworkUtils.getCountryCode(appContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public List<Map<String, String>> getInstalledApps() {
        long benchmark = System.currentTimeMillis();
        loadInstalledApps();
        StatLogger.info("AppManager", "getAllLauncherAppInfos done, take millis: " + (System.currentTimeMillis() - benchmark));
        return installedApps;
    }

    private Map<String, String> buildAppInfo(PackageInfo packageInfo) {
        // A ConcurrentHashMap rejects null values, so both the label string and the package name
        // must be non-null here.
        Map<String, String> appInfo = new ConcurrentHashMap<>();
        appInfo.put("appName", String.valueOf(
                packageInfo.applicationInfo.loadLabel(appContext.getPackageManager())));
        appInfo.put("packageName", packageInfo.packageName);
        return appInfo;
    }
}
