/*
 * Holds the opt-out flag and the allow and block lists, which filter applies to a full param map
 * to build a new map, leaving the input unchanged.
 */
package app.source;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shapes which params a request sends: opted out, only the required ones; with allowed params,
 * those and the required ones; blocked params are dropped.
 */
public class PrivacyConfig {
    /**
     * Keys on this list pass filter whatever the flag and the lists say, so blocking them has no
     * effect.
     */
    private static final List<String> REQUIRED = Arrays.asList("bundle_id", "platform", "session_id",
            "tenjin_id", "sdk_version", "sent_at", "api_key", "conversion_value");

    private boolean optedOut = false;
    /**
     * Null means every key is allowed; setAllowed(null) returns to that state.
     */
    private Set<String> allowed = null;
    private Set<String> blocked = new HashSet<>();

    public void optIn() {
        optedOut = false;
    }

    public void optOut() {
        optedOut = true;
    }

    public void setAllowed(String[] params) {
        allowed = params == null ? null : new HashSet<>(Arrays.asList(params));
    }

    public void setBlocked(String[] params) {
        blocked = params == null ? new HashSet<>() : new HashSet<>(Arrays.asList(params));
    }

    public Map<String, String> filter(Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            // Blocking beats allowing: with allowed {"device"} and blocked {"device"}, device is
            // dropped while bundle_id still passes as required. Once opted out, only required keys
            // remain.
            boolean keep = REQUIRED.contains(key)
                    || (!optedOut && (allowed == null || allowed.contains(key)) && !blocked.contains(key));
            if (keep) {
                result.put(key, param.getValue());
            }
        }
        return result;
    }
}
