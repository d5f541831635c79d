// Stand-in for Firebase Analytics' FirebaseAnalytics, written for this project: events, the user
// id and user properties are kept in memory and logged (tag FirebaseAnalytics), never sent. The
// app instance id is a random UUID made once and kept in the app's preferences.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private final Context context;
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // The name is not checked here, so any name is recorded, even null. Firebase Analytics
        // drops events whose names are too long, badly formed or reserved.
        String event = name + (params == null ? "" : " " + params);
        events.add(event);
        Log.i(TAG, "event " + event + " (user " + userId + ", properties " + userProperties + ")");
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i(TAG, "user property " + name + " = " + value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    public synchronized Task<String> getAppInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).commit();
        }
        return Tasks.forResult(id);
    }
}
