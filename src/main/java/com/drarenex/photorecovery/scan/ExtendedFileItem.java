package com.drarenex.photorecovery.scan;

public class ExtendedFileItem extends FileItem {
    public String cacheKey;
    public long offset;
    public long dataLength;

    /**
     * Image-cache entries start in TYPE_IMG_CACHE instead of the base default TYPE_OTHER.
     */
    public ExtendedFileItem() {
        category = TYPE_IMG_CACHE;
    }
}
