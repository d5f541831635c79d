package com.alroro.lib.store;

/**
 * String entries looked up by key; getCount reports how many entries are held.
 */
public interface Prefs {
    String getString(String key, String value);

    void remove(String key);

    int getCount();

    void clear();
}
