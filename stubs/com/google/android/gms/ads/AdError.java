package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdError.
 */
public class AdError {
    private final String message;

    /**
     * The code is dropped here; the SDK's AdError keeps it.
     */
    public AdError(int code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
