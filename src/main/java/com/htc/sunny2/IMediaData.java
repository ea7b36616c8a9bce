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

    /** What a decoder reads the image from, where it is no plain file (0: the file). */
    default long getDateModified() { return 0; }

    default int getDecoderType() { return 0; }

    default String getMediaMimeType() { return null; }

    default java.io.InputStream getDisplayImageInputStream() { return null; }

    default android.os.ParcelFileDescriptor getDisplayImageParcelFileDescriptor() { return null; }

    default String getDisplayImageUri() { return null; }

    default boolean isZoe() { return false; }

    default boolean isVideo() { return false; }
}
