/*
 * Builds a key-value configuration map at construction: defaults go in first, then selected
 * environment variables replace them, so a non-empty environment value wins over its default.
 * Reads go through typed getters that return null when the stored value has another type. setValue
 * can replace any entry afterwards.
 */
package app.config;

import app.identity.TenjinUtils;

import java.util.HashMap;

public class SubscriptionConfig {
    private static final Boolean TRUE_FLAG = Boolean.TRUE;
    private static final Boolean FALSE_FLAG = Boolean.FALSE;

    /**
     * Each value is a Boolean or a String depending on the key, and the getters check the runtime
     * type rather than the key.
     */
    private final HashMap<String, Object> values = new HashMap<>();

    public SubscriptionConfig() {
        setDefaults();
        applyEnvOverrides();
    }

    private void setDefaults()
    {
        //setup defaults
        values.put(ConfigKeys.MOPUB_ILRD_KEY, TRUE_FLAG);
        values.put(ConfigKeys.SUBSCRIPTION_KEY, FALSE_FLAG);
        values.put(ConfigKeys.SUBSCRIPTION_HOST_KEY, "https://subscription-server.staging.service.example");
        values.put(ConfigKeys.SUBSCRIPTION_ENDPOINT_KEY, "subscriptions");
        values.put(ConfigKeys.BASE_HOST_KEY, "https://track.service.example");
    }

    /**
     * Only the MOPUB_ILRD, SUBSCRIPTION and BASE_HOST keys can be overridden here; the
     * subscription host and endpoint keep their defaults.
     */
    private void applyEnvOverrides()
    {
        // overrides from env vars if set
        if (!TenjinUtils.isNullOrEmpty(System.getenv(ConfigKeys.MOPUB_ILRD_KEY))) {
            values.put(ConfigKeys.MOPUB_ILRD_KEY, Boolean.valueOf(System.getenv(ConfigKeys.MOPUB_ILRD_KEY)));
        }

        if (!TenjinUtils.isNullOrEmpty(System.getenv(ConfigKeys.SUBSCRIPTION_KEY))) {
            values.put(ConfigKeys.SUBSCRIPTION_KEY, Boolean.valueOf(System.getenv(ConfigKeys.SUBSCRIPTION_KEY)));
        }

        if (!TenjinUtils.isNullOrEmpty(System.getenv(ConfigKeys.BASE_HOST_KEY))) {
            values.put(ConfigKeys.BASE_HOST_KEY, System.getenv(ConfigKeys.BASE_HOST_KEY));
        }
    }

    /**
     * Returns null both for a missing key and for a String value, e.g. getBoolean on the base host
     * key.
     */
    public Boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean)value : null;
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
        String str = "Set " + key + " = " + value.toString();
    }

    public String getString(String key)
    {
        Object value = values.get(key);
        return value instanceof String ? (String)value : null;
    }

}
