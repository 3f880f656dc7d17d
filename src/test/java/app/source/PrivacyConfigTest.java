/*
 * Checks PrivacyConfig.filter on a ten-key map. Seven of the keys survive every setting, and the
 * other three depend on opt-out and the allowed and blocked lists.
 */
package app.source;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PrivacyConfigTest {

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        for (String key : new String[]{"bundle_id", "platform", "session_id", "tenjin_id", "sdk_version", "sent_at",
                "conversion_value", "locale", "device", "imei"}) {
            params.put(key, "v");
        }
        return params;
    }

    private static HashSet<String> keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    @Test
    public void optOutKeepsOnlyRequiredParamsUntilOptIn() {
        PrivacyConfig config = new PrivacyConfig();
        // Opting out keeps the seven required keys, conversion_value among them. Opting in again
        // restores all ten.
        config.optOut();
        assertEquals(keys("bundle_id", "platform", "session_id", "tenjin_id", "sdk_version", "sent_at", "conversion_value"),
                config.filter(params()).keySet());
        config.optIn();
        assertEquals(params().keySet(), config.filter(params()).keySet());
    }

    @Test
    public void allowedParamsJoinTheRequiredOnesAndBlockedParamsAreDropped() {
        PrivacyConfig config = new PrivacyConfig();
        config.setAllowed(new String[]{"locale", "device"});
        // "locale" is added from the allowed list. "device" is dropped because blocking wins.
        // Blocking "platform" has no effect because it is required.
        config.setBlocked(new String[]{"device", "platform"});
        assertEquals(keys("bundle_id", "platform", "session_id", "tenjin_id", "sdk_version", "sent_at", "conversion_value",
                "locale"), config.filter(params()).keySet());
    }
}
