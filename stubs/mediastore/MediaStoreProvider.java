package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MediaStore (Robolectric registers no media provider): an insert gives
 * a uri backed by a file under RELATIVE_PATH in external storage, the uri opens that file, and a
 * query answers its data column. Registered with Robolectric by the start and the tests, not by
 * the app's manifest.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    private synchronized File fileOf(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 0 || id >= files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return files.get((int) id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores projection and selection, unlike MediaStore, which honors them.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        try {
            cursor.addRow(new Object[]{fileOf(uri).getAbsolutePath()});
        } catch (FileNotFoundException e) {
            // no such row
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always image/png, unlike MediaStore, which answers each item's own MIME type.
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike MediaStore.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
