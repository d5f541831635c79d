// Stand-in for the SpKV key-value store (an MMKV-like native library), written for this project in
// plain Java: each named store is a map of ints, longs, strings, booleans and string sets, written
// whole to <files folder>/spkv/<name> on every change and read back when first opened.
package com.allconnected.spkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpKV {
    private static File root;
    private static final Map<File, SpKV> opened = new HashMap<>();
    private final File file;
    private final HashMap<String, Object> values;

    public static synchronized void initialize(Context context) {
        root = new File(context.getFilesDir(), "spkv");
        root.mkdirs();
    }

    /** Throws IllegalStateException before initialize. */
    public static synchronized SpKV open(String name) {
        if (root == null) {
            throw new IllegalStateException("SpKV.initialize has not been called");
        }
        File file = new File(root, name);
        SpKV kv = opened.get(file);
        if (kv == null) {
            kv = new SpKV(file);
            opened.put(file, kv);
        }
        return kv;
    }

    @SuppressWarnings("unchecked")
    private SpKV(File file) {
        this.file = file;
        HashMap<String, Object> read = new HashMap<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                read = (HashMap<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.w("SpKV", "unreadable store " + file + ": " + e);
            }
        }
        values = read;
    }

    private synchronized void put(String key, Object value) {
        values.put(key, value);
        save();
    }

    private void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(values);
        } catch (IOException e) {
            Log.w("SpKV", "store " + file + " not written: " + e);
            return;
        }
        tmp.renameTo(file);
    }

    private synchronized Object get(String key) {
        return values.get(key);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putStringSet(String key, Set<String> value) {
        put(key, value == null ? null : new HashSet<>(value));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /** A number stored under another type is read as this one. */
    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Object value = get(key);
        return value instanceof Set ? new HashSet<>((Set<String>) value) : defaultValue;
    }

    public synchronized void remove(String key) {
        if (values.remove(key) != null) {
            save();
        }
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    /** Copies every value of the preferences file into this store. */
    public synchronized void importFromSharedPreferences(SharedPreferences prefs) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            values.put(entry.getKey(), value instanceof Set ? new HashSet<>((Set<?>) value) : value);
        }
        save();
    }
}
