// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, written for this project: fetch
// reads a JSON object (key -> value) from the file named by the system property
// remote.config.file; activate makes the fetched values the ones getString reads. Without the
// property or the file the fetch fails and only the defaults apply (getString gives "" for others).
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = Collections.synchronizedMap(new HashMap<>());
    private volatile Map<String, String> fetched;
    private volatile Map<String, String> active = Collections.emptyMap();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /**
     * cacheExpirationSeconds is ignored, so every call reads the file again. Firebase serves
     * cached values until they expire and throttles frequent fetches.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty("remote.config.file");
        try {
            if (path == null) {
                throw new FileNotFoundException("system property remote.config.file is not set");
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
            fetched = values;
            Log.i(TAG, "fetched " + values.size() + " values from " + path);
            // The task is already complete when it returns, unlike Firebase's network fetch, which
            // finishes later.
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w(TAG, "fetch failed: " + e);
            return Tasks.forException(e);
        }
    }

    /** Makes the last fetched values active; the task's result tells whether there were any. */
    public Task<Boolean> activate() {
        Map<String, String> values = fetched;
        fetched = null;
        if (values != null) {
            active = values;
        }
        return Tasks.forResult(values != null);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are only logged and never applied, so the minimum fetch interval never
        // limits fetch as it does in Firebase.
        Log.i(TAG, "settings: " + settings);
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        setDefaults(resourceId);
        return Tasks.forResult(null);
    }

    /** Reads defaults from an XML resource of <entry><key>..</key><value>..</value></entry> items. */
    public void setDefaults(int resourceId) {
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext()
                .getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "defaults not read: " + e);
        }
    }
}
