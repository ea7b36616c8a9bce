package com.htc.sunny2;

/**
 * An item an adapter of the gallery's scenes holds: a file (or a server's medium) shown by its
 * image, with its date and size.
 */
public interface IMediaData {
    /** The file the item's image is decoded from (null: none yet). */
    String getDisplayImageFilePath();

    long getDateTaken();

    long getSize();
}
