/*
 * Checks SubscriptionConfig's defaults and setValue. The base host comes from the environment
 * variable named by BASE_HOST_KEY, and the other keys have fixed defaults.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubscriptionConfigTest {

    @Test
    public void defaultsWithTheTrackingHostFromTheEnvironment() {
        SubscriptionConfig config = new SubscriptionConfig();
        assertEquals(System.getenv(ConfigKeys.BASE_HOST_KEY), config.getString(ConfigKeys.BASE_HOST_KEY));
        assertEquals("subscriptions", config.getString(ConfigKeys.SUBSCRIPTION_ENDPOINT_KEY));
        assertTrue(config.getBoolean(ConfigKeys.MOPUB_ILRD_KEY));
        assertTrue(config.getBoolean(ConfigKeys.SUBSCRIPTION_KEY));
        // A key that has no boolean default reads as null, not false.
        assertNull(config.getBoolean(ConfigKeys.SUBSCRIPTION_HOST_KEY));
        // setValue overrides a default, and the new value is read back.
        config.setValue(ConfigKeys.SUBSCRIPTION_ENDPOINT_KEY, "v2");
        assertEquals("v2", config.getString(ConfigKeys.SUBSCRIPTION_ENDPOINT_KEY));
    }
}
