package com.drarenex.photorecovery;

/**
 * Keys of the purchase flags kept in the app's PaperKeyValueStore.
 */
public class PurchaseKeys {
    /**
     * True once the ads have been bought off; missing counts as true.
     */
    public static final String PURCHASE_ADS_KEY = "purchase_ads";
}
