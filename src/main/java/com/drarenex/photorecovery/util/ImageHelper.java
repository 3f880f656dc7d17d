/*
 * Loads images into ImageViews through Glide and saves a Bitmap as PNG on a background thread,
 * reporting back through FileSearchCallback on the UI thread. getInstance lazily creates one
 * shared instance, and loadImageWithContext uses the context stored by setContext, so setContext
 * has to run first. On API levels above P, saveBitmap writes through MediaStore; otherwise it
 * writes a temp file into the given directory and can ask the media scanner to index it. The
 * outcome reaches the callback as onFile, onError or onComplete.
 */
package com.drarenex.photorecovery.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageHelper {

    private Context context;
    private static ImageHelper instance;

    /**
     * Checks for null once outside the lock and again inside it, so threads that race on first use
     * still end up sharing one instance.
     */
    public static ImageHelper getInstance() {
        if (instance == null) {
            synchronized (ImageHelper.class) {
                if (instance == null) {
                    instance = new ImageHelper();
                }
            }
        }

        return instance;
    }

    public void loadImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).into(imageView);
    }

    public void loadImageWithContext(ImageView imageView, String url) {
        // Uses the context field, which stays null until setContext has been called.
        Glide.with(context).load(url).into(imageView);
    }

    public void loadImageWithPlaceholder(Context context, ImageView imageView, String url, int placeholderRes) {
        DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();

        // Cross-fades the loaded drawable in over what the view already shows.
        Glide.with(context).load(url).transition(DrawableTransitionOptions.withCrossFade(options)).into(imageView);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private static void scanFile(Context context, File... files) {
        MediaScanHelper.scanFiles(context, files);
    }

    /**
     * All disk and MediaStore work runs on a new thread, and the callback is posted back to the
     * activity's UI thread.
     */
    public static void saveBitmap(Activity activity, String parent, String name, Bitmap bitmap, boolean notify, FileSearchCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Q and later go through MediaStore, matching the @RequiresApi on
                // saveBitmapToMediaStore.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    saveBitmapToMediaStore(activity, parent, name, bitmap, notify, callback);
                    return;
                }
                // Save as file
                File dir = new File(parent);
                // Evaluates as (exists and is a directory) or mkdirs; when both fail, no file is
                // written and the callback gets onComplete.
                if (dir.exists() && dir.isDirectory() || dir.mkdirs()) {
                    try {
                        // Save Bitmap
                        final File tempFile = File.createTempFile(name, ".png", dir);
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        }
                        if (notify) {
                            // The scan request is made on the worker thread, before the callback
                            // is posted.
                            scanFile(activity, tempFile);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFile(tempFile);
                            }
                        });
                    } catch (final IOException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                }
            }
        }).start();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void saveBitmapToMediaStore(Activity activity, String parent, String name, Bitmap bitmap, boolean notify, FileSearchCallback callback) {
        // Create display name
        String displayName = name + System.currentTimeMillis() + ".png";

        ContentValues cv = new ContentValues();
        // Set name and type
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Set file path relatively
        int end = parent.lastIndexOf("/");
        if (end == parent.length() - 1) {
            end = parent.substring(0, end - 1).lastIndexOf("/");
        }
        parent = parent.substring(end + 1);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, parent);
        // Insert into MediaStore.
        ContentResolver contentResolver = activity.getContentResolver();
        Uri url;
        String state = Environment.getExternalStorageState();
        // Inserts into the external image collection when external storage is mounted, and into
        // the internal one otherwise.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // External storage
            url = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        } else {
            // Internal storage
            url = contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, cv);
        }
        // A null row means nothing was inserted, so the callback gets onComplete and no file.
        if (url == null) {
            // Could not insert into database
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete();
                }
            });
        } else {
            // All right, write the bitmap.
            try {
                // compress runs even when the returned stream is null; only the flush is guarded,
                // and the stream is closed even when the flush fails.
                try (OutputStream os = contentResolver.openOutputStream(url)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    if (os != null) {
                        os.flush();
                    }
                }
                // Path lookup runs on the UI thread; when no file path can be resolved for the new
                // row, onComplete is reported instead of onFile.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Try get file path
                        String path = UriPathResolver.getPath(activity, url);
                        if (path == null) {
                            callback.onComplete();
                        } else {
                            callback.onFile(new File(path));
                        }
                    }
                });
            } catch (final IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
            }
        }
    }
}
