/*
 * Intent extra keys, actions, request codes and SQL selection fragments shared across the video
 * highlight code.
 */
package com.htc.videohighlights.util;

public final class Constants {

    /**
     * Same key that the collaboration utilities read as a literal for the GC downloaded id list.
     */
    public static final String KEY_INTENT_GC_SELECT_URI_ID = "GC_DOWNLOADED_FILE_ID_LIST";

    public static final String KEY_INTENT_GC_FIRST_SELECT_URI = "key_intent_gc_first_select_uri";

    /**
     * Holds a raw where string that is OR-ed into the MediaStore selection.
     */
    public static final String KEY_INTENT_EXTERNAL_WHERE_STRING = "key_intent_external_where_string";

    public static final String KEY_INTENT_PROVIDER_URI = "key_intent_provider_uri";
    
    /**
     * Formats to media_type IN (1, 3).
     */
    public static final String SQL_ALL_MEDIA = String.format("%s IN (%s, %s)", 
            "media_type", 
            Integer.valueOf(1), 
            Integer.valueOf(3));
    
    /**
     * Rows with media_type=1 must pass several favorite and htc_type bit tests, rows with
     * media_type=3 must pass one favorite bit test, and every row must have is_drm null or 0.
     */
    public static final String SQL_MMP_MEDIA_EXCLUSION = "( ( ( media_type=1 AND (favorite IS NULL" + 
            " OR favorite&64>>6=0" + 
            " OR (favorite&64>>6=1 AND favorite&128>>7=1)" + 
            ") " + 
            "AND (htc_type IS NULL OR htc_type&2=0) " + 
            "AND (favorite IS NULL" + 
            " OR favorite&16>>4=0" + 
            " OR (favorite&16>>4=1 AND favorite&32>>5=1)" + 
            ")" + 
            "AND (htc_type IS NULL" + 
            " OR htc_type&2048>>11=0" + 
            " OR (htc_type&2048>>11=1 AND htc_type&4096>>12=1)" + 
            ") " + 
            ") " + 
            "OR  ( media_type=3 AND (favorite IS NULL OR favorite&64=0) ) " + 
            ") " + 
            " AND ( is_drm IS NULL OR is_drm IS 0 ) ) ";
    
    public static final String KEY_INTENT_CREATE_VIEW_SELECTED_ID = "create_view_selected_id";

    public static final String KEY_INTENT_CONTENT_PICKER_FORCE_SETCURRENT = "key_intent_content_picker_force_setcurrent";

    public static final int MAXIMUM_SELECT_CONTENT_COUNT = 16;

    public static final String INTENT_ACTION_ZOE_EDITOR_FROM_GC = "com.htc.videohighlight.intent.action.EDIT_FROM_GC";

    public static final String INTENT_ACTION_REQUEST_GC_PICKER = "com.htc.gc.companion.intent.action.REQUEST_GC_PICKER";

    /**
     * Request codes are kept distinct so that activity results can be told apart.
     */
    public static final int REQUEST_CODE_GC_PICKER = 1003;
    public static final int REQUEST_CODE_ALBUM_PICKER = 1004;
    
    public static final String INTENT_ACTION_ZOE_EDITOR_FROM_CREATE_VIEW = "com.htc.album.action.CREATE_VIEW";
}
