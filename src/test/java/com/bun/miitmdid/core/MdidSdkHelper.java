package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Test double of the MSA SDK: answers its listener at once with the OAID set here.
 */
public class MdidSdkHelper {
    public static String oaid;
    public static int calls;
    public static boolean initFails;

    /**
     * Counts every call, including one that throws, so tests can tell whether this path was tried.
     */
    public static int InitSdk(Context context, boolean log, IIdentifierListener listener) {
        calls++;
        if (initFails) {
            throw new IllegalStateException("init failed");
        }
        // Answers the listener before returning.
        listener.OnSupport(true, new Supplier());
        return 0;
    }

    public static class Supplier {
        public String getOAID() {
            return oaid;
        }
    }
}
