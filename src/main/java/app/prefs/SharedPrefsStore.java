/*
 * Implements PrefsStore over one private SharedPreferences file. Each write is its own edit
 * committed with apply, which updates memory at once and persists asynchronously. A typed read
 * returns the default when the stored value has another type.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefsStore implements PrefsStore {

    private final SharedPreferences prefs;

    public SharedPrefsStore(Context context) {
        // The fixed file name means every instance in the app shares the same data, whichever
        // context created it.
        prefs = context.getSharedPreferences("tenjinInstallPreferences",
                Context.MODE_PRIVATE);
    }

    @Override
    public void putString(String key, String value) {
        // One edit per call, so a series of puts is applied as separate, non-atomic steps.
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public long getLong(String key, long defaultValue) {
        try {
            // SharedPreferences throws ClassCastException when the key holds another type, for
            // example an int read with getLong, and the catch returns defaultValue instead.
            return prefs.getLong(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return defaultValue;
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public void clear() {
        // Removes every key in the shared file, including values written through other instances.
        prefs.edit().clear().apply();
    }

    @Override
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        try {
            return prefs.getFloat(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return defaultValue;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    @Override
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
