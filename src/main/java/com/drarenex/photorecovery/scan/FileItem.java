/*
 * Holds one scanned file's path, size, extension, modification time, name, state, selection flag
 * and category, and can be serialized. New items start unchecked in TYPE_OTHER, and the copy
 * constructor carries over each field FileItem declares, so a copy keeps its source's category and
 * checked state.
 */
package com.drarenex.photorecovery.scan;

import java.io.Serializable;
import java.util.Locale;

public class FileItem implements Serializable {

    /**
     * Values stored in category; the field defaults to TYPE_OTHER.
     */
    public static final int TYPE_IMG_CACHE = 1;
    public static final int TYPE_DCIM = 2;
    public static final int TYPE_WHATSAPP = 3;
    public static final int TYPE_FACEBOOK = 4;
    public static final int TYPE_OTHER = 5;

    public String path;
    public long size;
    public String extension;
    public long lastModified;
    public String name;
    public int state;
    public boolean checked = false;

    public int category = TYPE_OTHER;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{mFilePath:%s, mFileSize:%d}", path, size);
    }

    public FileItem() {
    }

    public FileItem(FileItem otherObj) {
        path = otherObj.path;
        size = otherObj.size;
        extension = otherObj.extension;
        lastModified = otherObj.lastModified;
        name = otherObj.name;
        state = otherObj.state;
        checked = otherObj.checked;
        category = otherObj.category;
    }

}
