/*
 * Holds shared constants for the enhancer: render options, frame drawable tables, working-file
 * paths under external storage, filter and white-balance tables, and sets of share option strings.
 * Several arrays are parallel and read by the same index, so entries must be added or reordered
 * together across their group.
 */
package com.htc.photoenhancer;

import android.os.Environment;

public class PEConst {
    public enum RenderOptions {
        NORMAL, FRONT_OF_QUEUE, REMOVE_ALL_AND_THEN_RENDER, REMOVE_PREVIEW, REMOVE_THUMBNAIL
    }

    /** Colour laid over a focused gallery item. */
    public static final int ID_OVERLAY_COLOR = R.color.overlay_color;
    
    /**
     * Fourteen full-size frames: seven portrait entries followed by the same seven in landscape,
     * in the same order, so each landscape entry sits seven places after its portrait one.
     */
    public static final int[] NON_NINEPATCH_FRAME_IDS = new int[]{
        R.drawable.effects_image_postcard_full,
        R.drawable.effects_image_memo_full,
        R.drawable.effects_image_memories_full,
        R.drawable.effects_image_airmail_full,
        R.drawable.effects_image_splash_full,
        R.drawable.effects_image_montage_full,
        R.drawable.effects_image_crease_full,
        R.drawable.effects_image_postcard_full_land,
        R.drawable.effects_image_memo_full_land,
        R.drawable.effects_image_memories_full_land,
        R.drawable.effects_image_airmail_full_land,
        R.drawable.effects_image_splash_full_land,
        R.drawable.effects_image_montage_full_land,
        R.drawable.effects_image_crease_full_land
    };
    
    public static final int[] NINEPATCH_FRAME_IDS = new int[]{
        0,
        0,
        0,
        0,
        0,
        0,
        0,
    };
    
    public static final int[] FRAME_THUMBNAIL_ID = new int[]{
        R.drawable.effects_icon_postcard,
        R.drawable.effects_icon_memo,
        R.drawable.effects_icon_memories,
        R.drawable.effects_icon_splash, 
        R.drawable.effects_icon_airmail,
        R.drawable.effects_icon_montage,
        R.drawable.effects_icon_crease
    };    

    
    /**
     * Resolved once, when the class loads, from the external storage directory at that moment; the
     * temp folder and its files are built from it. With a root of /sdcard, the draw file becomes
     * /sdcard/DCIM/.thumbnails/PhotoEnhancer/temp/sendToDraw.bin.
     */
    public static final String PH_FOLDER_PATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/.thumbnails/PhotoEnhancer";
    public static final String PH_TEMP_FOLDER_PATH = PH_FOLDER_PATH + "/temp";
    public static final String PH_TEMP_FILE_TO_DRAW_PATH = PH_TEMP_FOLDER_PATH + "/sendToDraw.bin";
    public static final String PH_TEMP_FILE_ZOE_EXTRACT_EXIF_PATH = PH_TEMP_FOLDER_PATH + "/tempZoe.jpg";
    
    /**
     * Ten filter keys; FILTER_NAMES_RES and FILTER_IDS hold the label and id for each one at the
     * same index. For example, index 3 is PH_Exposure, with the exposure label and id 1015.
     */
    public static final String[] FILTER_NAMES = {
        "PH_AutoEnhance",
        "PH_WhiteBalance",
        "PH_Levels",
        "PH_Exposure",
        "PH_Contrast",
        "PH_Brightness",
        "PH_Saturation",
        "PH_Sharpness",
        "PH_Noise",
        "PH_Vignette",
    };
    public static final int[] FILTER_NAMES_RES = {
        R.string.photo_enhancer_filter_auto_enhance,
        R.string.photo_enhancer_filter_white_balance,
        R.string.photo_enhancer_filter_levels,
        R.string.photo_enhancer_filter_exposure,
        R.string.photo_enhancer_filter_contrast,
        R.string.enhancer_comm_nn_brightness,
        R.string.photo_enhancer_filter_saturation,
        R.string.photo_enhancer_filter_sharpness,
        R.string.photo_enhancer_filter_noise,
        R.string.photo_enhancer_filter_vignette
    };
    
    public static final long[] FILTER_IDS = {
        1012L,
        1013L,
        1014L,
        1015L,
        1016L,
        1017L,
        1018L,
        1019L,
        1020L,
        1021L,
    };
    
    /**
     * The seven white-balance modes share one index across the icon, menu string, menu id,
     * temperature and tint arrays. For example, index 4 (tungsten) pairs temperature -27 with tint
     * -5.
     */
    public static final int[] WHITEBALANCE_MODE_ICON_RES = new int[]{
        R.drawable.icon_btn_auto_dark,
        R.drawable.icon_btn_daylight_dark,
        R.drawable.icon_btn_cloudy_dark,
        R.drawable.icon_btn_shade_dark,
        R.drawable.icon_btn_tungsten_dark,
        R.drawable.icon_btn_fluorescent_dark,
        R.drawable.icon_btn_flash_on_dark,
    };
    public static final int[] WHITEBALANCE_MODE_MENU_RES = new int[]{
        R.string.photo_enhancer_filter_White_balance_menu_as_shot,
        R.string.photo_enhancer_filter_White_balance_menu_daylight,
        R.string.photo_enhancer_filter_White_balance_menu_cloudy,
        R.string.photo_enhancer_filter_White_balance_menu_shade,
        R.string.photo_enhancer_filter_White_balance_menu_tungsten,
        R.string.photo_enhancer_filter_White_balance_menu_fluorescent,
        R.string.photo_enhancer_filter_White_balance_menu_flash,
    };
    
    /**
     * The menu ids do not follow index order: as-shot at index 0 uses 106 while daylight at index
     * 1 uses 105, so they must be looked up by index and not computed.
     */
    public static final int[] WHITEBALANCE_MODE_MENU_ID = new int[]{
        106,
        105,
        107,
        108,
        109,
        110,
        111,
    };
    public static final int[] WHITEBALANCE_MODE_TEMP_VALUE = new int[]{
        0,      //"as_shot
        4,      //"daylight
        10,     //"cloudy
        15,     //"shade
        -27,    //"tungsten
        -12,     //"fluorescent
        4,      //"flash
    };
    public static final int[] WHITEBALANCE_MODE_TINT_VALUE = new int[]{
        0,      //"as_shot
        0,      //"daylight
        0,      //"cloudy
        0,      //"shade
        -5,     //"tungsten
        7,      //"fluorescent
        -5,     //"flash
    };
    
    public static final String[] PREFER_SUB_TYPE = new String[]{
        "SKETCH","ZOOM_BLUR","CARTOON","COLORIZE", "WATERCOLOR",
        "PASTEL", "INK", "DRAFT", "RETRO", "POINTILLISM"
    };
    
    // share
    public static final int[][] SHARED_OPTION_STRING_DIMENSION_PLUS = {
        { R.string.photo_enhancer_web_share_dimension_plus_decription },
        { R.string.enhancer_comm_nn_link, R.string.photo_enhancer_web_share_dimension_plus_link_comment },
        { R.string.enhancer_comm_nn_photo, R.string.photo_enhancer_web_share_dimension_plus_file_comment },
    };
    /**
     * Has the same three rows as the preceding table: a description, a link title with its
     * comment, then a photo row. Here the photo row carries only its title, with no comment.
     */
    public static final int[][] SHARED_OPTION_STRING_FORGROUNDER = {
        { R.string.photo_enhancer_web_share_dimension_plus_decription },
        { R.string.enhancer_comm_nn_link, R.string.photo_enhancer_web_share_dimension_plus_link_comment },
        { R.string.enhancer_comm_nn_photo },
    };
    /**
     * Holds exactly the same entries as SHARED_OPTION_STRING_FORGROUNDER.
     */
    public static final int[][] SHARED_OPTION_STRING_UFOCUS = {
        { R.string.photo_enhancer_web_share_dimension_plus_decription },
        { R.string.enhancer_comm_nn_link, R.string.photo_enhancer_web_share_dimension_plus_link_comment },
        { R.string.enhancer_comm_nn_photo },
    };

}
