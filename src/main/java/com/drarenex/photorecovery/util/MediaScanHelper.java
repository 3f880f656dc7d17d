/*
 * Asks the system media scanner to index files. scanPathList and scanFiles both call scanPaths
 * once for each path.
 */
package com.drarenex.photorecovery.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.List;

public class MediaScanHelper {

    /**
     * 通过 {@link MediaScannerConnection} 实现媒体扫描
     *
     * @param context         上下文
     * @param scanPathList    扫描路径列表
     */
    public static void scanPathList(Context context, List<String> scanPathList) {
        for(String path: scanPathList) {
            scanPaths(context, path);
        }
    }

    /**
     * 扫描指定File列表.
     *
     * @param context 上下文
     * @param files 指定文件列表
     */
    public static void scanFiles(Context context, File... files) {
        for(File file: files) {
            scanPaths(context, file.getAbsolutePath());
        }
    }
    public static void scanPaths(Context context, String... paths) {
        // The application context is passed. Null MIME types leave the scanner to infer each type
        // from the file extension, and a null callback means no completion notice comes back.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
