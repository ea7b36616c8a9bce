/*
 * Request codes shared by the highlight activity and its fragment to tell returning activity
 * results apart.
 */
package com.htc.videohighlights;

public class VideoHighlightActivity {
    public static final int REQUEST_MUSIC = 1003;
    public static final int REQUEST_TRIM = 1004;
    public static final int REQUEST_REMIXALERT = 1005;
    public static final int REQUEST_THEME_PICKER = 1010;
    public static final int REQUEST_MUSIC_PICKER = 1011;
    public static final int REQUEST_CONTENT_PICKER = 1012;
}
