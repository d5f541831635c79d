/*
 * Resolves named configuration values from Firebase Remote Config first and, when the remote value
 * is empty, from an encrypted bundled JSON asset whose entries are memoized in a static JSON
 * cache. initialize must run first: it stores the application context used for the asset read,
 * applies defaults, fetches remotely, activates on success, and reports start, success or failure
 * with the elapsed seconds as analytics events. String lookups run through getConfigString,
 * getConfig, getConfigWithFallback and getOfflineConfig; JSON lookups run through getConfigJson,
 * getJsonConfig and getOfflineJson.
 */
package com.alroro.lib.stat.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.StatLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase remote config manager with a fallback to the encrypted local config.
 */
public class RemoteConfigManager {
  private static final FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
  /**
   * Keyed by the trimmed name; getOfflineConfig stores normalized strings while getOfflineJson
   * stores JSONObjects, and the two cache readers treat these differently.
   */
  private static JSONObject offlineCache = new JSONObject();
  @SuppressLint("StaticFieldLeak")
  private static Context appContext;

  /**
   * Whole seconds by integer division: 4,500 ms gives "4", 30,999 ms gives "30", and 31,000 ms
   * gives 31, which exceeds the limit and yields "-1".
   */
  private static String formatFetchAge(final long startTimestamp) {
    // Seconds elapsed since the fetch started, or -1 when more than 30 seconds have passed.
    long lastFetchAgeSeconds = (System.currentTimeMillis() - startTimestamp) / 1000;
    if (lastFetchAgeSeconds <= 30L) {
      return String.valueOf(lastFetchAgeSeconds);
    }
    return "-1";
  }

  /**
   * Any exception, such as a null key failing in stripJsonSuffix, becomes null; callers treat null
   * and the empty string alike as no remote value.
   */
  public static String fetchRemoteString(String key) {
    try {
      return FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Empty values and parse failures both end as null, with the exception printed rather than
   * rethrown.
   */
  public static JSONObject fetchRemoteJson(String key) {
    try {
      String config = FirebaseRemoteConfig.getInstance().getString(stripJsonSuffix(key));
      StatLogger.info(TAG, "getFirebaseConfigs config name = " + key + "   config = " + config);
      if (!TextUtils.isEmpty(config)) {
        return new JSONObject(config);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String readAssetConfig(String key) {
    return readLocalConfig(appContext, key);
  }

  /**
   * Checks the cache first, then the encrypted asset; a found asset value is normalized before
   * caching. If that parse fails, the raw asset text is still returned and only the caching is
   * skipped, so the asset is read again on the next call.
   */
  public static String getOfflineConfig(String key) {
    String config = null;
    try {
      config = getCachedString(stripJsonSuffix(key));
      StatLogger.info(TAG, "getOfflineConfig config name = " + key + ",getCachedConfigString " +
                           "config= " + config);
      if (!TextUtils.isEmpty(config)) {
        return config;
      }
      config = readAssetConfig(key);
      StatLogger.info(TAG, "getOfflineConfig config name = " + key + ",getJsonFromAssets " +
                           "config= " + config);
      if (!TextUtils.isEmpty(config)) {
        try {
          // Text framed by [] or {} is re-serialized through org.json, e.g. asset text [1, 2] is
          // cached as [1,2]; any other text is cached as is.
          if (config.startsWith("[") && config.endsWith("]")) {
            JSONArray jsonArray = new JSONArray(config);
            offlineCache.put(stripJsonSuffix(key), jsonArray.toString());
          } else if (config.startsWith("{") && config.endsWith("}")) {
            JSONObject jsonObject = new JSONObject(config);
            offlineCache.put(stripJsonSuffix(key), jsonObject.toString());
          } else {
            offlineCache.put(stripJsonSuffix(key), config);
          }
        } catch (JSONException e) {
          logger.log("Exception message = " + e.toString());
        }
      }
    } catch (Exception e) {
      logger.log("Exception message = " + e.toString());
    }
    return config;
  }

  /**
   * A cache hit counts only when the stored value is a JSONObject, and an asset value that is not
   * an object fails in the JSONObject constructor, is logged, and yields null.
   */
  public static JSONObject getOfflineJson(String key) {
    JSONObject localConfig = null;
    try {
      localConfig = getCachedJson(stripJsonSuffix(key));
      StatLogger.info(TAG, "getOfflineJson getCachedConfigJson config name = " + key + "   " +
                           "config = " + localConfig);
      if (localConfig != null) {
        return localConfig;
      }
      String config = readAssetConfig(key);
      StatLogger.info(TAG, "getOfflineJson getJsonFromAssets config name = " + key + "   config " +
                           "= " + config);
      if (TextUtils.isEmpty(config)) {
        return null;
      }
      localConfig = new JSONObject(config);
      // Replaces any string entry that getOfflineConfig cached for the same key with the parsed
      // object.
      offlineCache.put(stripJsonSuffix(key), localConfig);
    } catch (Exception e) {
      logger.log("Exception message = " + e.toString());
    }
    return localConfig;
  }

  /**
   * An empty name returns null at once; remote text that is empty or not a JSON object falls
   * through to the offline lookup when includeOffline is set, otherwise to null.
   */
  public static JSONObject getJsonConfig(String configName, boolean includeOffline) {
    if (TextUtils.isEmpty(configName)) return null;
    JSONObject remoteConfigJson = null;
    String config = fetchRemoteString(configName);

    StatLogger.info(TAG, "getOnlineJson config name = " + configName + "   config = " + config);
    if (!TextUtils.isEmpty(config)) {
      try {
        remoteConfigJson = new JSONObject(config);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (remoteConfigJson != null) {
      return remoteConfigJson;
    }
    if (includeOffline) {
      return getOfflineJson(configName);
    }
    return null;
  }

  private static String getCachedString(String key) {
    if (offlineCache.has(key)) {
      return offlineCache.optString(key);
    }
    return null;
  }

  /**
   * optJSONObject yields null when the entry is a string, so a key first cached by
   * getOfflineConfig misses here and is re-read from the asset; the reverse works because
   * optString renders a stored JSONObject as its JSON text.
   */
  private static JSONObject getCachedJson(String key) {
    if (offlineCache.has(key)) {
      return offlineCache.optJSONObject(key);
    }
    return null;
  }

  public static String getConfig(String configName, boolean includeOffline) {
    return getConfigWithFallback(appContext, configName, includeOffline);
  }

  /**
   * The offline branch reads the asset through appContext set by initialize, not through the
   * context argument; before initialize, that field is null.
   */
  public static String getConfigWithFallback(Context context, String configName, boolean includeOffline) {
    String remoteConfig = fetchRemoteString(configName);
    StatLogger.info(TAG, "getOnlineConfig config name = " + configName + ",config= " + remoteConfig +
                         " ,includeOfflineJson = " + includeOffline);
    if (!TextUtils.isEmpty(remoteConfig)) {
      return remoteConfig;
    }
    if (includeOffline) {
      return getOfflineConfig(configName);
    }
    return null;
  }


//  获取远程配置值String
  public static String getConfigString(String key) {
    return getConfig(key, true);
  }

  //  获取远程配置值JSONObject
  public static JSONObject getConfigJson(String key) {
    return getJsonConfig(key, true);
  }

  /**
   * Cuts at the first ".json" wherever it occurs: "ads.json" gives "ads" and "ads.json.v2" also
   * gives "ads". A null key throws NullPointerException.
   */
  private static String stripJsonSuffix(String key) {
    int suffixIndex = key.indexOf(".json");
    return suffixIndex != -1 ? key.substring(0, suffixIndex) : key;
  }

  /**
   * Keeps the application context rather than the caller's, so the static field does not hold on
   * to an Activity.
   */
  public static void initialize(Context context, int defaultsResId) {
    final Context applicationContext = context.getApplicationContext();
    appContext = applicationContext;

    FirebaseApp.initializeApp(applicationContext);
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    
    if (defaultsResId > 0) {
      // Defaults load asynchronously on the main thread so parsing the resource does not block it;
      // on other threads they are set synchronously before the fetch starts.
      if (Looper.getMainLooper() == Looper.myLooper()) {
        remoteConfig.setDefaultsAsync(defaultsResId);
      } else {
        remoteConfig.setDefaults(defaultsResId);
      }
    }

    // Debug-level logging in StatLogger doubles as the switch for developer mode and the 3-second
    // minimum fetch interval.
    if (StatLogger.isLoggable(Log.DEBUG)) {
      // Set config settings to ensure developer mode is enabled.
      FirebaseRemoteConfigSettings.Builder settings = new FirebaseRemoteConfigSettings.Builder();
      settings.setDeveloperModeEnabled(true);
      settings.setMinimumFetchIntervalInSeconds(MINIMUM_FETCH_INTERVAL_IN_SECONDS);
      remoteConfig.setConfigSettingsAsync(settings.build());
    }

    StatAgent.onEvent(applicationContext, "conf_remoteconfig_start");

    final long startTime = System.currentTimeMillis();

    // Cached values younger than this are reused instead of refetched: 3 seconds with debug
    // logging, otherwise 7200 seconds, which is two hours.
    long cacheExpirationInSeconds =
        StatLogger.isLoggable(Log.DEBUG) ? MINIMUM_FETCH_INTERVAL_IN_SECONDS : 7200L;

    remoteConfig
        .fetch(cacheExpirationInSeconds)
        .addOnCompleteListener(
            new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                // cost_time is measured from just before fetch was issued, so it includes network
                // time.
                Map<String, String> messages = new HashMap<>();
                messages.put("cost_time", formatFetchAge(startTime));

                if (task.isSuccessful()) {
                  StatAgent.onEventParams(applicationContext, "conf_remoteconfig_success",messages);
                  // Fetched values take effect only after activate; until then, getString keeps
                  // serving the previously active values or defaults.
                  FirebaseRemoteConfig.getInstance().activate();
                } else {
                  StatAgent.onEventParams(applicationContext, "conf_remoteconfig_fail", messages);
                }
              }
            });
  }

  private static final String TAG = "FirebaseConfigManager";
  /**
   * Fetch interval in seconds used while debug logging is enabled.
   */
  private static final long MINIMUM_FETCH_INTERVAL_IN_SECONDS = 3L;

  /**
   * Reads local_config.json through VpnServerUtils.readEncryptedAsset with the key from
   * NativeUtils.getPlainCipherKey on every call, and returns the entry's toString, so nested
   * objects come back as JSON text. Only a trailing ".json" is dropped here, so "ads.json.v2"
   * stays unchanged where stripJsonSuffix gives "ads". A missing asset, a missing entry or any
   * Throwable yields null.
   */
  public static String readLocalConfig(Context context, String key) {
    try {
      String raw = VpnServerUtils.readEncryptedAsset(context, "local_config.json", NativeUtils.getPlainCipherKey(context));
      if (raw != null) {
        JSONObject local = new JSONObject(raw);
        String configKey = key.endsWith(".json") ? key.substring(0, key.length() - 5) : key;
        return local.has(configKey) ? local.get(configKey).toString() : null;
      }
    } catch (Throwable t) {
      StatLogger.errorWithThrowable("stat_FirebaseConfigManager", t, "remote config error %s", key);
    }
    return null;
  }

}
