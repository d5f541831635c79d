/*
 * Picks a proxy URL that matches an installed external plugin and loads that plugin's class by
 * reflection. prepare must be called first. selectPluginUrl keeps the UrlEngine second-proxy URLs
 * whose "plugin" query parameter starts with an installed plugin name, and picks one of them at
 * random. loadPlugin then maps that name to a class name, creates an instance with the context and
 * records the outcome in connected. After that, isConnected, getLocalPort and requestStop read the
 * state that prepare left. run passes the chosen URL to the plugin's remove call, and shutdown
 * calls its clear.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.net.proxy.UrlEngine;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alroro.lib.store.Prefs;
import com.alroro.lib.vpn.VpnServerUtils;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class PluginLauncher extends Thread {
    private final static FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();

    private Context context;
    private Prefs plugin;
    private String pluginUrl, pluginClass;
    private int pluginStatus;

    /**
     * Starts as true and only means something after prepare; every failure path in loadPlugin sets
     * it to false.
     */
    private volatile boolean connected = true;

    private String host;

    public PluginLauncher(Context context) {
        this.context = context.getApplicationContext();
    }

    private String selectPluginUrl() {
        // Below Lollipop no URL is selected, so loadPlugin then marks the launcher as not
        // connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        JSONArray second_proxies = UrlEngine.getSecondProxies(context);
        if (second_proxies == null) {
            return null;
        }

        final String plugins = VpnServerUtils.getExternalPlugins(context);
        final List<String> installed = new ArrayList<>();
        if (!TextUtils.isEmpty(plugins)) {
            // The plugin string is a semicolon-separated list of entries, each a name optionally
            // followed by =suffix; only the name is kept here.
            for (final String plugin : plugins.split(";")) {
                installed.add(plugin.split("=")[0]);
            }
        }
        final List<String> matchedUrls = new ArrayList<>();
        String url, decoded, param_plugin;
        for (int i = 0; i < second_proxies.length(); i++) {
            url = second_proxies.optString(i);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            try {
                // URLs are stored URL-encoded; the decoded form is the one parsed and returned.
                decoded = URLDecoder.decode(url, "UTF-8");
                param_plugin = Uri.parse(decoded).getQueryParameter("plugin");
                if (param_plugin == null) {
                    continue;
                }

                for (final String plugin : installed) {
                    // Only the first ;-separated segment of the parameter is matched, by prefix:
                    // "foo;opts" matches an installed "foo". A URL that matches several installed
                    // names is added once per match, which gives it more weight in the random
                    // pick.
                    if (param_plugin.split(";")[0].startsWith(plugin)) {
                        matchedUrls.add(decoded);
                    }
                }
            } catch (Throwable e) {
                logger.log("Exception = " + e.toString());
            }
        }

        if (!matchedUrls.isEmpty()) {
            int index = new Random(System.currentTimeMillis()).nextInt(matchedUrls.size());
            return matchedUrls.get(index);
        }

        return null;
    }

    private void loadPlugin() {
        if (TextUtils.isEmpty(pluginUrl)) {
            connected = false;
            return;
        }

        try {
            final Uri uri = Uri.parse(pluginUrl);
            final String param_plugin = uri.getQueryParameter("plugin");
            host = uri.getHost();
            if (param_plugin != null) {
                final String[] nameParts = param_plugin.split(";");
                final String plugins = VpnServerUtils.getExternalPlugins(context);
                if (!TextUtils.isEmpty(plugins)) {
                    for (final String entry : plugins.split(";")) {
                        final String[] pair = entry.split("=");
                        // The first installed entry whose name is a prefix of the parameter wins.
                        // The class name uses the suffix after = when there is one, and otherwise
                        // the name itself.
                        if (nameParts[0].startsWith(pair[0])) {
                            if (pair.length == 2) {
                                pluginClass = String.format(Locale.US, "com.alroro.plugin.%s.OpenVpnPluginImpl", pair[1]);
                            } else {
                                pluginClass = String.format(Locale.US, "com.alroro.plugin.%s.OpenVpnPluginImpl", pair[0]);
                            }
                            break;
                        }
                    }
                }
            }

            // With no matching entry, pluginClass stays empty, and the IllegalStateException below
            // is caught, ending with connected set to false.
            if (!TextUtils.isEmpty(pluginClass)) {
                final Class<?> openVpnClass = Class.forName(pluginClass);
                Constructor<?> constructor = openVpnClass.getConstructor(Context.class);
                Object instance = constructor.newInstance(context);
                // Only a Prefs instance is accepted, and its getCount value becomes what
                // getLocalPort returns. Any other type falls through to connected = false.
                if (instance instanceof Prefs) {
                    plugin = (Prefs) instance;
                    pluginStatus = plugin.getCount();
                    connected = true;
                    return;
                }
            } else {
                throw new IllegalStateException("unsupported plugin: " + param_plugin);
            }
        } catch (Throwable e) {
            logger.log("Exception = " + e.toString());
        }

        connected = false;
    }

    private void notifyUrl() {
        if (!TextUtils.isEmpty(pluginUrl) && plugin != null) {
            plugin.remove(pluginUrl);
        }
    }

    public String getBaseUrl() {
        host = "203.0.113.10";
        return "http://" + host + "/";
    }

    public int getLocalPort() {
        return pluginStatus;
    }

    public boolean isConnected() {
        return connected;
    }

    public void prepare() {
        pluginUrl = selectPluginUrl();
        loadPlugin();
    }

    public void shutdown() {
        if (plugin != null) {
            plugin.clear();
        }
    }

    @Override
    public void run() {
        // No Runnable was passed to the Thread constructor, so super.run does nothing and the
        // thread's only work is notifyUrl.
        super.run();
        notifyUrl();
    }

    public boolean requestStop(String pluginClass) {
        // Stops only when the given name equals the class name that loadPlugin built;
        // TextUtils.equals also treats two nulls as equal.
        if (TextUtils.equals(pluginClass, this.pluginClass)) {
            shutdown();
            return true;
        }
        return false;
    }
}
