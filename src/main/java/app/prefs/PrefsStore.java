/*
 * Contract for a typed key-value store. Each getter returns its default when the key is absent,
 * and SharedPrefsStore implements it over SharedPreferences.
 */
package app.prefs;

import java.util.Map;

public interface PrefsStore {
    void putString(String key, String value);

    long getLong(String key, long defaultValue);

    Map<String,?> getAll();

    void clear();

    void putLong(String key, long value);

    boolean contains(String key);

    int getInt(String key, int defaultValue);

    float getFloat(String key, float defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void remove(String key);
}
