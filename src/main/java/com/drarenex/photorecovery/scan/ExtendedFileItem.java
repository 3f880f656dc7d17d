package com.drarenex.photorecovery.scan;

public class ExtendedFileItem extends FileItem {
    public String cacheKey;
    public long offset;
    public long dataLength;

    /**
     * Items of this subclass start in TYPE_1 instead of the base default TYPE_5.
     */
    public ExtendedFileItem() {
        category = TYPE_1;
    }
}
