/*
 * Adapts Android SharedPreferences to KeyValueStore: every call looks up the named private
 * preferences file through the stored context, and each put opens its own editor and commits it
 * with apply().
 */
package com.lordavia.userdatacollection.core.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.userdatacollection.core.KeyValueStore;

public class SharedPreferenceStore implements KeyValueStore {

    private Context context;
    private String prefsName;

    public SharedPreferenceStore(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    /**
     * Looked up on each call rather than cached here; Android returns the same instance for the
     * same name, so repeated lookups stay cheap.
     */
    protected SharedPreferences sharedPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPrefs().getBoolean(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return sharedPrefs().getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return sharedPrefs().getString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPrefs().edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory copy at once, so an immediate get sees the value, while
        // the disk write runs in the background and its failure is not reported.
        editor.apply();
    }

    @Override
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPrefs().edit();
        editor.putLong(key, value);
        editor.apply();

    }

    @Override
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public boolean contains(String key) {
        // Returns true for any stored value, including false, which is how ConsentSubscriber
        // detects that the notice was already shown.
        return sharedPrefs().contains(key);
    }
}
