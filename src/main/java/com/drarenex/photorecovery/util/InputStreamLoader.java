/*
 * Serves Glide the bytes of one image-cache entry, the dataLength bytes that start at offset in
 * the item's file. buildLoadData keys each entry by path plus cache key and gives SliceFetcher the
 * item; the fetcher reads the whole entry into memory with readEntry and hands Glide a stream over
 * that array. The activities also call readEntry directly to decode or copy an entry.
 */
package com.drarenex.photorecovery.util;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.drarenex.photorecovery.scan.ExtendedFileItem;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Loads one image-cache entry: the dataLength bytes at offset in the item's file.
 */
public class InputStreamLoader implements ModelLoader<ExtendedFileItem, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ExtendedFileItem item, int width, int height, @NonNull Options options) {
        // The key joins path and cache key, so entries sharing one file get separate slots in
        // Glide's caches.
        return new LoadData<>(new ObjectKey(item.path + item.cacheKey), new SliceFetcher(item));
    }

    @Override
    public boolean handles(@NonNull ExtendedFileItem item) {
        // Every ExtendedFileItem is accepted.
        return true;
    }

    /**
     * The entry's bytes: dataLength bytes from offset in its file.
     */
    public static byte[] readEntry(ExtendedFileItem item) throws IOException {
        try (FileInputStream is = new FileInputStream(item.path)) {
            // A nonzero result from skipFully means the offset couldn't be reached, which is
            // reported as an IOException.
            if (StreamUtils.skipFully(is, item.offset) != 0) {
                throw new IOException("Entry offset past the end of " + item.path);
            }
            byte[] data = new byte[(int) item.dataLength];
            int read = StreamUtils.readFully(is, data, data.length);
            // A short read is trimmed to the bytes got: with dataLength 1000 and only 600 bytes
            // left after offset, a 600-byte array comes back.
            return read == data.length ? data : Arrays.copyOf(data, read);
        }
    }

    private static class SliceFetcher implements DataFetcher<InputStream> {
        private final ExtendedFileItem item;

        SliceFetcher(ExtendedFileItem item) {
            this.item = item;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // The file is already closed once readEntry returns, so cleanup has nothing to
                // release.
                callback.onDataReady(new ByteArrayInputStream(readEntry(item)));
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * The read runs to its end once started; nothing here can stop it.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // The bytes come from a file on the device.
            return DataSource.LOCAL;
        }
    }
}
