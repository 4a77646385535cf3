/*
 * All reads and writes go to the preferences file lordavia_common_api through prefs(), so
 * CommonApi must hold a context before first use. Writes use apply, which updates the in-memory
 * values at once and saves to disk in the background, so a read right after a put sees the new
 * value. Missing keys read as null for strings, 0 for longs and ints, and the given default for
 * booleans.
 */
package com.lordavia.commonapi.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.commonapi.CommonApi;

/**
 * Key-value store of the common API over one SharedPreferences file. get/put and
 * getString/putString are the same string entries.
 */
public class LocalStore {
    /**
     * Prefix of the keys under which storage credentials are cached.
     */
    public static String LOCAL_PATH = "lordavia_local_";
    private static LocalStore instance;

    private LocalStore() {
    }

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized LocalStore getInstance() {
        if (instance == null) {
            instance = new LocalStore();
        }
        return instance;
    }

    /**
     * Looked up on each call, so the store follows the context that CommonApi was last given.
     */
    private SharedPreferences prefs() {
        return CommonApi.getInstance().getContext().getSharedPreferences("lordavia_common_api", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs().getString(key, null);
    }

    public void put(String key, String value) {
        // A null value removes the key, which JsonCache.putObject relies on to clear entries.
        prefs().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return get(key);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public int getInt(String key) {
        // A key stored as a different type makes these typed getters throw ClassCastException, so
        // each key must keep one type.
        return prefs().getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
