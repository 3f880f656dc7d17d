package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' banner sizes: the standard banner only.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
