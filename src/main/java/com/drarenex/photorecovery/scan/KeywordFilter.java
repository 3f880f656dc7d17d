/*
 * Pairs a scan root (name, path, level) and its found-file list with found and checked counters,
 * and tests text against a set of exclusion keywords. Keywords go in through addExcludedPath, and
 * isExcluded reports whether a string contains any of them.
 */
package com.drarenex.photorecovery.scan;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeywordFilter {

    public Map<String, Integer> keywords = new HashMap<>();
    /**
     * Lets isExcluded return false at once before any keyword has been added.
     */
    private boolean hasKeywords = false;

    public String rootPath;
    public String rootName;
    public int level;

    public List<FileItem> files;

    public int foundCount;
    public int checkedCount;

    public KeywordFilter(String volumeName, String volumePath, int volumeLevel, List<FileItem> fileList) {
        rootName = volumeName;
        rootPath = volumePath;
        level = volumeLevel;
        files = fileList;
        foundCount = 0;
        checkedCount = 0;
    }

    public void addExcludedPath(String kw) {
        // Null or empty keywords are ignored; adding the same keyword twice just overwrites its
        // map entry.
        if (!TextUtils.isEmpty(kw)) {
            keywords.put(kw, 1);
            hasKeywords = true;
        }
    }

    public boolean isExcluded(String item) {
        if (!hasKeywords) return false;
        if (TextUtils.isEmpty(item)) return false;
        for (Map.Entry<String, Integer> entry : keywords.entrySet()) {
            // Substring match anywhere in the text, so keyword "cache" excludes "/a/cache2/x.jpg"
            // as well as "/a/cache/x.jpg".
            if (item.contains(entry.getKey())) {
                return true;
            }
        }
        return false;
    }
}
