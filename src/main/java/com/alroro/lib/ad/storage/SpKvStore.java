/*
 * Static helper over one lazily opened SpKV store for counters, numbers and strings, with a
 * one-time import from legacy SharedPreferences. Each accessor opens the shared store on first use
 * through openStore, which uses double-checked locking. If opening throws IllegalStateException,
 * openStore initializes the library with the given context and tries again. When no store is
 * available, reads return a fixed fallback value and writes are skipped.
 */
package com.alroro.lib.ad.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.allconnected.spkv.SpKV;

/**
 * A MMKV helper class.
 */
public class SpKvStore {
    /**
     * Opened on first use and then shared by every method.
     */
    private static SpKV store;

    public static void incrementCount(Context context, String key) {
        // Reads through getCount, which also opens the store, then writes the value plus one; a
        // stored 4 becomes 5, and a missing key becomes 1.
        int i = getCount(context, key);
        if (store != null) {
            i++;
            store.putInt(key, i);
        }
    }

    public static void putInt(Context context, String key, int value) {
        if (store == null) {
            openStore(context);
        }
        if (store != null) {
            store.putInt(key, value);
        }
    }

    public static long getLong(Context context, String key) {
        if (store == null) {
            store = openStore(context);
        }
        if (store != null) {
            return store.getLong(key, 0L);
        }
        return 0;
    }

    public static void remove(Context context, String key) {
        if (store == null) {
            store = openStore(context);
        }
        if (store != null) {
            store.remove(key);
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (store == null) {
            store = openStore(context);
        }
        if (store != null) {
            return store.getInt(key, defaultValue);
        }
        return 0;
    }

    public static void putLong(Context context, String key, long value) {
        if (store == null) {
            openStore(context);
        }
        if (store != null) {
            store.putLong(key, value);
        }
    }

    public static long getLongWithDefault(Context context, String key, long defaultValue) {
        if (store == null) {
            store = openStore(context);
        }
        if (store != null) {
            return store.getLong(key, defaultValue);
        }
        return 0;
    }

    public static void putString(Context context, String key, String value) {
        if (store == null) {
            openStore(context);
        }
        if (store != null) {
            store.putString(key, value);
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (store == null) {
            store = openStore(context);
        }
        if (store != null) {
            return store.getString(key, defaultValue);
        }
        return "";
    }

    public static int getCount(Context context, String key) {
        if (store == null) {
            store = openStore(context);
        }
        if (store != null) {
            return store.getInt(key, 0);
        }
        return 0;
    }

    private static SpKV openStore(Context context) {
        if (store == null) {
            synchronized (SpKvStore.class) {
                // Checked again inside the lock so that concurrent first callers open the store
                // only once.
                if (store == null) {
                    try {
                        store = SpKV.open("vpn.mmkv");
                    } catch (IllegalStateException e) {
                        // An IllegalStateException on open leads to initializing the library with
                        // the context and retrying once; a second failure is not caught here.
                        SpKV.initialize(context);
                        store = SpKV.open("vpn.mmkv");
                    }
                }
            }
        }
        return store;
    }

    /**
     * Migrate Shared-preference data to MMkv.
     */
    public static void migrateLegacyPrefs(Context context) {
        if (store == null) {
            store = openStore(context);
        }
        // The marker key makes the import run once per store, so later calls return here.
        if (store == null || store.contains("sdk_pres_copyed")) {
            return;
        }
        if (store != null) {
            SharedPreferences pres = context.getSharedPreferences("sdk_pres", Context.MODE_PRIVATE);
            store.importFromSharedPreferences(pres);
            // The marker is written first, then the legacy preferences are cleared asynchronously
            // through apply.
            store.putBoolean("sdk_pres_copyed", true);
            pres.edit().clear().apply();
        }
    }
}
