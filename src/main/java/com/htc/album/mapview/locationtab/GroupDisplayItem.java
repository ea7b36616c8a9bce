package com.htc.album.mapview.locationtab;

import android.graphics.Bitmap;

/**
 * The display information for group adapter.
 */
public class GroupDisplayItem {
    /** Decode photo info of the cover */
    private final DecodePhotoInfo mDecodePhotoInfo;

    /** First line description */
    private final String mFirstLineDescription;

    /** Second line description */
    private final String mSecondLineDescription;

    /** Is a group item which context menu supported */
    private boolean mIsContextMenuSupported;

    /**
     * Instantiates a new GroupDisplayItem.
     * 
     * @param decodePhotoInfo the decode photo info for cover
     * @param firstLineDescription the first line description
     * @param secondLineDescription the second line description
     * @param isContextMenuSupported is a group item which context menu supported
     */
    private GroupDisplayItem(DecodePhotoInfo decodePhotoInfo, String firstLineDescription, String secondLineDescription,
            boolean isContextMenuSupported) {
        mDecodePhotoInfo = decodePhotoInfo;
        mFirstLineDescription = firstLineDescription;
        mSecondLineDescription = secondLineDescription;
        // Set only through make or makeWithContextMenuSupported, and nothing in this class changes
        // it afterwards.
        mIsContextMenuSupported = isContextMenuSupported;
    }

    /**
     * Make.
     * 
     * @param decodePhotoInfo the decode photo info
     * @param firstLineDescription the first line description
     * @param secondLineDescription the second line description
     * @return the group display item
     */
    public static GroupDisplayItem make(DecodePhotoInfo decodePhotoInfo, String firstLineDescription, String secondLineDescription) {
        return new GroupDisplayItem(decodePhotoInfo, firstLineDescription, secondLineDescription, false);
    }

    /**
     * Make with context menu supported.
     * 
     * @param decodePhotoInfo the decode photo info
     * @param firstLineDescription the first line description
     * @param secondLineDescription the second line description
     * @return the group display item
     */
    public static GroupDisplayItem makeWithContextMenuSupported(DecodePhotoInfo decodePhotoInfo, String firstLineDescription,
            String secondLineDescription) {
        return new GroupDisplayItem(decodePhotoInfo, firstLineDescription, secondLineDescription, true);
    }

    /**
     * Gets the cover.
     * 
     * @return the cover
     */
    public Bitmap getCover() {
        // Only looks in the memory cache. Returns null when the cover is not decoded yet or has
        // been evicted.
        DecodeBitmap decodedCover = BitmapLruCache.getInstance().getPhotoMemoryCache(mDecodePhotoInfo);

        return (decodedCover == null) ? null : decodedCover.bitmap;
    }

    /**
     * Gets the first line description.
     * 
     * @return the first line description
     */
    public String getFirstLineDescription() {
        return mFirstLineDescription;
    }

    /**
     * Gets the second line description.
     * 
     * @return the second line description
     */
    public String getSecondLineDescription() {
        return mSecondLineDescription;
    }

    /**
     * Checks if is bitmap corrupted
     * 
     * @return true, if is bitmap corrupted
     */
    public boolean isBitmapCorrupted() {
        // The corrupted state is looked up by the cover's decode info, not stored in this item.
        return CorruptedPhotoManger.getInstance().isPhotoCorrupted(mDecodePhotoInfo);
    }

    /**
     * Checks if is context menu supported.
     * 
     * @return true, if is context menu supported
     */
    public boolean isContextMenuSupported() {
        return mIsContextMenuSupported;
    }
}
