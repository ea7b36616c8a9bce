/*
 * Abstract base whose only contract is that each subclass reports an integer error code.
 */
package com.htc.album.onlineAlbum;

public abstract class OnlineItem {
    public abstract int getErrorCode();
}
