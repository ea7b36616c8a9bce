package com.htc.album.AlbumCommon;

/**
 * Ids of the local scenes' menu items and footer buttons. Share (1, the footer's share bubble),
 * delete (2), details (11), download (95), move (62) and copy (63) are the ids the scenes also
 * use as plain numbers; the others are the gallery's own, apart from every plain id in use.
 */
public class CommonLocalMenuID {
    public static final int SHARE = 1;
    public static final int DELETE = 2;
    public static final int DETAILS = 11;
    public static final int MOVE_TO = 62;
    public static final int COPY_TO = 63;
    public static final int DOWNLOAD = 95;

    public static final int VIEW_PHOTO = 201;
    public static final int VIEW_VIDEO = 202;
    public static final int EDIT_PHOTO = 203;
    public static final int SETAS = 204;
    public static final int FAVORITE = 205;
    public static final int EDIT_DATE = 206;
    public static final int PRINT = 207;
    public static final int PRINT_STUDIO = 208;
    public static final int TRIM = 209;
    public static final int SHOW_ON_MAP = 210;
    public static final int PROTECTED_DETAILS = 211;
    public static final int LANDING_MEDIA_SERVER = 212;
    public static final int SHOW_HIDE_ALBUMS = 213;
    public static final int CAMERA = 214;
    public static final int SELECT_ALL = 215;
    public static final int DESELECT_ALL = 216;
    public static final int VISUAL_SEARCH = 217;
    public static final int ADD_TO_ALBUM = 218;
    public static final int ADD_TAG = 219;
}
