/*
 * Static entry point for analytics events. Each onEvent variant calls FirebaseApp.initializeApp on
 * the application context and sends the event to FirebaseAnalytics, with an optional Bundle of
 * string parameters. It then writes a verbose log line when debug is on and passes the event name
 * to the one registered EventCallback. init only starts NetworkMonitor. The listener and the debug
 * flag are static and volatile, so a value set on one thread is seen by the next event on any
 * thread.
 */
package com.alroro.lib.stat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroro.lib.stat.callback.EventCallback;
import com.alroro.lib.stat.util.StatLogger;

import java.util.HashMap;
import java.util.Map;

public class StatAgent {

    /**
     * Holds a single shared callback; setListener replaces any previous one, and setting null
     * stops notification.
     */
    private static volatile EventCallback listener;

    private static volatile boolean debugEnabled = false;

    public static void init(Context context) {
        NetworkMonitor.init(context);
    }

    @SuppressLint("MissingPermission")
    public static void onEvent(Context context, String eventName) {
        FirebaseApp.initializeApp(context.getApplicationContext());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventName, null);
        logDebug(eventName, null);
        if (listener != null) {
            listener.onEvent(context.getApplicationContext(), eventName);
        }
    }

    @SuppressLint("MissingPermission")
    public static void onEventParam(Context context, String eventName, String params) {
        FirebaseApp.initializeApp(context.getApplicationContext());
        Bundle event = new Bundle();
        // The whole params string goes into the Bundle under one key named params.
        event.putString("params", params);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventName, event);
        // The debug line shows only the event name, not params.
        logDebug(eventName, null);
        if (listener != null) {
            listener.onEvent(context.getApplicationContext(), eventName);
        }
    }

    public static void onEventKeyValue(Context context, String eventName, String key, String value) {
        // Wraps the single pair in a map so that the shared onEventParams path both sends it and
        // logs it.
        Map<String, String> param = new HashMap<>();
        param.put(key, value);
        onEventParams(context, eventName, param);
    }

    @SuppressLint("MissingPermission")
    public static void onEventParams(Context context, String eventName, Map<String, String> params) {
        FirebaseApp.initializeApp(context.getApplicationContext());
        Bundle event = new Bundle();
        // Each map entry becomes one string entry in the Bundle; a null params map throws here.
        for (Map.Entry<String, String> param : params.entrySet()) {
            event.putString(param.getKey(), param.getValue());
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventName, event);
        logDebug(eventName, params);
        if (listener != null) {
            listener.onEvent(context.getApplicationContext(), eventName);
        }
    }

    private static void logDebug(String eventName, Map<String, String> params) {
        if (!debugEnabled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(eventName);
        sb.append("  ");
        // Example: event login with the map {method=email} logs the text "login  method = email
        // ".
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                sb.append(param.getKey())
                        .append(" = ")
                        .append(param.getValue())
                        .append("  ");
            }
        }

        StatLogger.verbose("StatAgent", sb.toString());
    }

    public static void setListener(EventCallback listener) {
        StatAgent.listener = listener;
    }

    public static void setDebugEnabled(boolean enabled) {
        StatAgent.debugEnabled = enabled;
    }
}
