package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Play services' advertising id client (a device service), found by the SDK through
 * reflection: the device's advertising id is a random UUID made once and kept for the process,
 * limit-ad-tracking is off. A test may set another id, or null for a device without one.
 */
public class AdvertisingIdClient {
    public static String id = UUID.randomUUID().toString();

    /**
     * Never throws, unlike Play services on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return id == null ? null : new Info();
    }

    public static class Info {
        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
