package com.htc.album.ObjectWriter;

/**
 * An object that AlbumCacher writes to a cache file as one line of text and reads back.
 */
public interface ObjectFormatter {
    /** The object as one line (no line breaks). */
    String toFormatedString();

    /** Takes the object's values from a line written by toFormatedString of the file's version. */
    void readFrom(boolean isVersionChange, int currentVersion, int fileVersion, String line);
}
