/*
 * Sets up the app's shared pieces at launch: the static instance, a default for the ads purchase
 * flag, the ad manager, Glide's loader for image-cache entries and the tracker connection.
 */
package com.drarenex.photorecovery;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.util.InputStreamLoaderFactory;
import com.drarenex.photorecovery.util.PaperKeyValueStore;

import java.io.InputStream;

import app.callback.Tracker;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the setup below, so App.getInstance already returns this instance during that
        // setup.
        instance = this;
        // No billing here: unpaid unless something was stored.
        PaperKeyValueStore store = new PaperKeyValueStore(this);
        if (store.get(PurchaseKeys.PURCHASE_ADS_KEY) == null) {
            store.b(PurchaseKeys.PURCHASE_ADS_KEY, false);
        }
        AdManager.getInstance(this).initialize();
        // Lets Glide.load take an ExtendedFileItem and fetch it as an InputStream through the
        // loader this factory provides.
        Glide.get(this).getRegistry().append(ExtendedFileItem.class, InputStream.class, new InputStreamLoaderFactory());
        Tracker.getInstance(this, getString(R.string.tracker_api_key)).connect();
    }
}
