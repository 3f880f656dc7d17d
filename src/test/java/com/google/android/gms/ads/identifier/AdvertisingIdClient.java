package com.google.android.gms.ads.identifier;

import android.content.Context;

/**
 * Test double of the device's Google advertising id client, found by the SDK through reflection.
 */
public class AdvertisingIdClient {
    public static String id;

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
