/*
 * Glide factory that supplies an InputStreamLoader for ExtendedFileItem models. build makes a new
 * loader on each call and does not use multiFactory, and teardown has nothing to release.
 */
package com.drarenex.photorecovery.util;

import androidx.annotation.NonNull;

import com.drarenex.photorecovery.scan.ExtendedFileItem;

import java.io.InputStream;

public class InputStreamLoaderFactory implements com.bumptech.glide.load.model.ModelLoaderFactory<ExtendedFileItem, InputStream> {
    @Override
    public void teardown() {}

    @Override
    @NonNull
    public com.bumptech.glide.load.model.ModelLoader<ExtendedFileItem, InputStream> build(@NonNull com.bumptech.glide.load.model.MultiModelLoaderFactory multiFactory) {
        return new InputStreamLoader();
    }
}
