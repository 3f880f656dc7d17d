/*
 * Holds the string key names that SubscriptionConfig uses both as map keys and as environment
 * variable names.
 */
package app.config;

public class ConfigKeys {
    public static String SUBSCRIPTION_KEY = "__tjn_config_subscription";
    public static String SUBSCRIPTION_HOST_KEY = "__tjn_config_subscription_host";
    public static String SUBSCRIPTION_ENDPOINT_KEY = "__tjn_config_subscription_endpoint";
    public static String MOPUB_ILRD_KEY = "__tjn_config_mopub_ilrd";
    public static String BASE_HOST_KEY = "__tjn_config_base_host";
}
