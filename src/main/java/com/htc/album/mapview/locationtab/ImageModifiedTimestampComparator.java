package com.htc.album.mapview.locationtab;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cached image files oldest first, by last-modified time, so pruning removes the oldest.
 */
class ImageModifiedTimestampComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
