package com.drarenex.photorecovery;

import android.provider.MediaStore;

import org.robolectric.Robolectric;

import mediastore.MediaStoreProvider;

/**
 * Robolectric's stand-in for App under test (found by its name): the singletons of the previous
 * test are dropped, the tracking stand-in is up and the MediaStore stand-in registered before App's
 * own start runs.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // The reset has to come before super.onCreate; otherwise App's start would reuse the
        // previous test's singletons.
        try {
            TestSupport.reset();
            TestSupport.tracking();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The provider is registered before App's start, so it already exists when App starts.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        super.onCreate();
    }
}
