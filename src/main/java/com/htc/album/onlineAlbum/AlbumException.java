/*
 * Unchecked exception that carries an integer error cause, set at construction and read back
 * through getErrorCause.
 */
package com.htc.album.onlineAlbum;

public class AlbumException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private int mCause = 0;

    public AlbumException(int cause) {
        mCause = cause;
    }

    public int getErrorCause() {
        return mCause;
    }

}
