/*
 * Resolves storage locations: the DCIM camera folder, mounted volume roots, and app and recovery
 * directories. It also reports as an int code whether a path exists and what kind it is. Volume
 * roots come from a hidden StorageManager method reached through reflection, and the primary
 * external storage root is added when it is missing.
 */
package com.drarenex.photorecovery.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.blankj.utilcode.util.RomUtils;

import app.identity.ReflectionUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StorageUtils {

    private static String TAG = StorageUtils.class.getSimpleName();

    public static String getDcimPath() {
        // On devices where any of these maker checks is true, the Camera subfolder of DCIM is
        // returned instead of DCIM itself.
        if (RomUtils.isXiaomi() || RomUtils.isHuawei()
                || RomUtils.isSamsung()) {
            return String.format(Locale.getDefault(), "%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(), "Camera");
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        }
    }

    /**
     * Returns the volume roots from the reflective call and makes sure the primary external
     * storage root is among them.
     */
    public static ArrayList<String> getStorageVolumePaths(Context mContext) {
        ArrayList<String> paths = new ArrayList<String>();
        StorageManager mStorageManager = (StorageManager) mContext
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is a hidden API, so it is called through reflection
            Method getVolumePathsMethod = mStorageManager.getClass().getMethod("getVolumePaths");
            String[] pathList = (String[]) getVolumePathsMethod.invoke(mStorageManager);
            paths.addAll(Arrays.asList(pathList));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        String externalPath = getExternalStoragePath();
        // isContain is true while externalPath is absent and turns false on a match. Volumes
        // [/storage/emulated/0] with external root /storage/emulated/0 leave the list unchanged,
        // while an empty list gets that root appended.
        boolean isContain = true;
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(externalPath)) {
                isContain = false;
                break;
            }
        }
        if (isContain) {
            paths.add(externalPath);
        }
        return paths;
    }

    public static String getAppFilesPath(Context mContext) {
        File rootDir = mContext.getFilesDir();
        // File drops the trailing separator, and the directory is not created here.
        File appDir = new File(rootDir, "PhotoRecovery" + File.separator);

        return appDir.getAbsolutePath();
    }

    public static String createVideoRecoverDir() {
        String fileDir = String.format(Locale.getDefault(), "%s/%s", getExternalStoragePath(), "VideoRecover");
        File fileDirFile = new File(fileDir);
        // The result of mkdirs is ignored, so the path is returned whether or not the folder
        // exists afterwards.
        fileDirFile.mkdirs();
        return fileDir;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().toString();
    }

    // Reads the volumes through the hidden StorageManager#getVolumeList
    private static StorageVolume[] getVolumes(Context context) throws Exception {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Object[] objects = (Object[]) ReflectionUtils.invokeInstanceMethod(sm, "getVolumeList", null);
        return (StorageVolume[]) objects;
    }

    /**
     * Codes: -1 for null or empty input, 0 for an existing directory, 2 for an existing
     * non-directory, and 1 when nothing exists at the path.
     */
    public static int checkPathStatus(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                return 0;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    /**
     * Uses the same codes as checkPathStatus but without the file/directory split: -1 for empty
     * input, 0 if it exists, 1 if it is missing.
     */
    public static int checkPathExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return 0;
        } else {
            return 1;
        }
    }

    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
}
