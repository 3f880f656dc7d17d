package com.drarenex.photorecovery.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriPathResolver {

    /**
     * The file path in the uri's data column, null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // Only the data column is queried; a null cursor, an empty result and any thrown exception
        // all end in null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
