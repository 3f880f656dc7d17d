package com.drarenex.photorecovery.scan;

import java.io.Serializable;
import java.util.Locale;

/**
 * Plain scanned-file record; every field is public and mutable, so callers read and write them
 * directly.
 */
public class FileItem implements Serializable {

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    public String filePath;
    public long fileSize;
    public long lastModified;
    public String name;
    public int state;
    public boolean checked = false;

    public int category = TYPE_5;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{mFilePath:%s, mFileSize:%d}", filePath, fileSize);
    }

    public FileItem() {
    }

    /**
     * Field-by-field copy; both objects share the same String instances.
     */
    public FileItem(FileItem otherObj) {
        filePath = otherObj.filePath;
        fileSize = otherObj.fileSize;
        lastModified = otherObj.lastModified;
        name = otherObj.name;
        state = otherObj.state;
        checked = otherObj.checked;
        category = otherObj.category;
    }

}
