/*
 * Lazily created singleton over one private SharedPreferences file, opened through the process
 * Application so callers need no Context. Writes go through apply, which updates memory at once
 * and saves to disk in the background. String reads default to "" and boolean reads to false
 * unless the caller gives a default.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylanex.sdk.core.provider.ApplicationWrapper;

/**
 * SDK 的 SharedPreferences
 */
public class PreferencesHelper {

    private static final String NAME = "cylanex_sdk_preferences";

    /**
     * volatile lets the double-checked creation in getDefault publish a fully built instance.
     */
    private static volatile PreferencesHelper helper = null;

    private final SharedPreferences preferences;

    private PreferencesHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferencesHelper getDefault() {
        if (helper == null) {
            synchronized (PreferencesHelper.class) {
                if (helper == null) {
                    helper = new PreferencesHelper(ApplicationWrapper.context()
                            .getSharedPreferences(NAME, Context.MODE_PRIVATE));
                }
            }
        }
        return helper;
    }

    public void put(String key, String value) {
        // Each put opens and applies its own editor, so writing several values means several
        // separate edits.
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        // A key stored with another type makes SharedPreferences throw ClassCastException.
        return preferences.getBoolean(key, def);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
