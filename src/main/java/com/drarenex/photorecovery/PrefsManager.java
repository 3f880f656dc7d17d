/*
 * Reads typed values from the private "settings" SharedPreferences through one eagerly made shared
 * instance.
 */
package com.drarenex.photorecovery;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences; each getter returns the default when unset.
 */
public class PrefsManager {
    private static final PrefsManager instance = new PrefsManager();

    public static PrefsManager getInstance() {
        return instance;
    }

    /**
     * Resolved at each call through App.getInstance, so any getter throws NullPointerException if
     * used before App.onCreate has set the instance.
     */
    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }
}
