package com.drarenex.photorecovery.util;

import java.io.File;

public class FileUtils {

    /**
     * The length of a regular file; 0 for a folder or a missing file.
     */
    public static long getFileSize(File file) {
        // isFile is false for a missing path, so 0 comes back without a length read.
        return file.isFile() ? file.length() : 0;
    }
}
