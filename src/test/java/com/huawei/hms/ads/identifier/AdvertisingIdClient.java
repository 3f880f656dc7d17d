package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Test double of Huawei's OAID client: fails with IOException the given number of times, or with
 * another exception when asked.
 */
public class AdvertisingIdClient {
    public static String oaid;
    public static int ioFailures;
    public static boolean otherFailure;
    public static int calls;

    /**
     * Counts every call. otherFailure wins over pending I/O failures and leaves them untouched;
     * each IOException uses up one of ioFailures.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        calls++;
        if (otherFailure) {
            throw new IllegalStateException("not an I/O failure");
        }
        if (ioFailures > 0) {
            ioFailures--;
            throw new IOException("service busy");
        }
        return new Info();
    }

    public static class Info {
        /**
         * Reads oaid when called, not when the Info was made.
         */
        public String getId() {
            return oaid;
        }

        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
