/*
 * Answers whether a video URI can be played; canPlay ignores both arguments and always returns
 * true.
 */
package com.htc.album.media;

import android.content.Context;
import android.net.Uri;

public class VideoFilter {
    public static boolean canPlay(Context context, Uri uri) {
        return true;
    }
}
