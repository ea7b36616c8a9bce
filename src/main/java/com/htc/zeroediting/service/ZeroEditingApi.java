/*
 * Holds the shared vocabulary for exchanges with the editing service: integer op, message, result,
 * mode and error codes, plus the String texts used as keys, setting names and markers. Every field
 * is implicitly public static final because it is declared in an interface, and the only code that
 * runs is the initializer of the two media Uri fields when the interface is first initialized. The
 * int, float, boolean and String fields are compile-time constants, so callers compile their
 * values in, and changing one means recompiling every user. Several key texts repeat across
 * constants and several int families reuse the same numbers, so a value is only meaningful within
 * its own family.
 */
package com.htc.zeroediting.service;

import android.net.Uri;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManager;

/**
 * Define the api to communicate with framework service
 *
 */
public interface ZeroEditingApi {

    /* Broadcast between framework and ZeroEditing */
    final static String SETTING_IS_SELECT_AUDIO = "com.htc.zeroediting.LEGAL_INFORMATION";
    /**
     * These setting names are compared as exact text by any code that reads them, so renaming a
     * constant is harmless but changing its string breaks matching with code that uses the literal
     * instead of the constant.
     */
    final static String SETTING_IS_REMIX_DISPLAY = "com.htc.zeroediting.REMIX_DISPLAY";
    final static String SETTING_IS_MUSIC_SELECT = "com.htc.zeroediting.MUSIC_SELECT_FUNCTION";
    final static String SKIP_2K_WARNING = "com.htc.zeroediting.SKIP_2K_WARNING";

    /**
     * KEY_PROJECT has the same text, "project", as PARAM_PROJECT_PATH, and KEY_THEME matches
     * PARAM_THEME, so in one Bundle or map each pair writes to a single slot and the later put
     * replaces the earlier value.
     */
    final static String KEY_PROJECT = "project";
    final static String KEY_MUSIC = "music";
    final static String KEY_THEME = "theme";
    final static String KEY_SCRIPT = "script";
    final static String KEY_VIDEOEDITOR = "videoeditor";
    final static String KEY_FILE_PATH = "file_path";
    /**
     * Same text as PARAM_DURATION, so the two constants name one key.
     */
    final static String KEY_DURATION = "duration";
    final static String KEY_AUDIO_INCLUDED = "audio_included";
    final static String KEY_MUSIC_START = "music_start";
    final static String KEY_MUSIC_END = "music_end";
    final static String KEY_EXPORT_MESSENGER = "export_messenger";
    final static String KEY_COLLECTION_COVER_PATH = "collection_cover_path_prism";
    /**
     * The explicit public changes nothing: interface fields are public whether or not it is
     * written, so the KEY_ constants above are just as visible.
     */
    public final static String KEY_EXPORT_BUNDLE = "export_bundle";
    public final static String KEY_EXPORT_INFO = "export_info";
    public final static String KEY_EXTEND_JSON = "extend_json";
    //For PRISM
    final static String KEY_EVENT_ID = "event_id";
    /**
     * KEY_EVENT_ID just above has the text "event_id", the same as PARAM_PROJECT_EVENT_ID, while
     * PARAM_EVENT_ID uses "eventId"; a value stored under one spelling is not found under the
     * other.
     */
    final static String KEY_EVENT_NAME = "event_name";
    /**
     * The text "parentId_key" differs from PARAM_PARENT_ID's "parent_id", so these are two
     * separate keys.
     */
    final static String KEY_PARENT_ID = "parentId_key";
    final static String KEY_CALLER_PACKAGE = "caller_package";

    /* data operation */
    final static int EXPORT_QUALITY_NORMAL                          = 0;
    /**
     * Quality codes 0 and 1 form their own family; EXPORT_RESULT_DONE and
     * EXPORT_LOAD_PROJECT_ERROR also equal 1, so a bare 1 is readable only when its family is
     * known.
     */
    final static int EXPORT_QUALITY_HIGH                            = 1;
    /**
     * Result codes run 1 to 3 with no 0, so an int field left at its default of 0 matches none of
     * them.
     */
    final static int EXPORT_RESULT_DONE                             = 1;
    final static int EXPORT_RESULT_CANCEL                           = 2;
    final static int EXPORT_RESULT_ERROR                            = 3;
    final static int EXPORT_LOAD_PROJECT_ERROR                      = 1;

    /**
     * Error codes 500 to 532 overlap the op codes numerically: 500 equals OP_AUDIO_TRACK_ADD and
     * 510 equals OP_UPDATE_EXPORT_MESSENGER, so an error code and an op code cannot share one
     * field without ambiguity.
     */
    final static int MEDIA_ERROR_ZEROEDITING_FAIL                   = 500;
    final static int MEDIA_ERROR_ZEROEDITING_MEDIA_NOT_FOUND        = 510;
    final static int MEDIA_ERROR_ZEROEDITING_AUDIO_NOT_FOUND        = 511;
    final static int MEDIA_ERROR_ZEROEDITING_MEDIA_BROKEN           = 520;
    final static int MEDIA_ERROR_ZEROEDITING_PLAYBACK_CODEC_OCCUPIED= 531;
    final static int MEDIA_ERROR_ZEROEDITING_EXPORT_CODEC_OCCUPIED  = 532;

    // Project generation actions
    final static int GEN_PROJECT_ACTION_RANDOM_THEME_AND_NO_SAVE      = -5;
    /**
     * The negative codes -5 to -1 and the positive codes 3, 5, 6, 8, 9 and 10 leave gaps such as
     * 0, 4 and 7 that match no action, so a switch over this family needs a default branch to
     * catch them.
     */
    final static int GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_AND_NO_SAVE = -4;
    final static int GEN_PROJECT_ACTION_RANDOM_THEME_IF_NO_SAVE       = -3;
    final static int GEN_PROJECT_ACTION_MUTE_RANDOM_THEME_IF_NO_SAVE  = -2;
    final static int GEN_PROJECT_ACTION_NORMAL                        = -1;
    final static int GEN_PROJECT_ACTION_REMIX_A                       = 3;
    final static int GEN_PROJECT_ACTION_CHANGE_THEME                  = 5;
    final static int GEN_PROJECT_ACTION_REMIX_B                       = 6;
    final static int GEN_PROJECT_ACTION_MUSIC_SELECTION               = 8;
    final static int GEN_PROJECT_ACTION_MUSIC_SELECTION_TRIM          = 9;
    final static int GEN_PROJECT_ACTION_PRISM                         = 10;

    /**
     * The marker text "DOWNLOADING_CLIP_ITEM" is compared as an exact string, and the constant
     * name must be referenced with its COLLABRATION spelling as written.
     */
    final static String COLLABRATION_CLIP_DOWNLOADING = "DOWNLOADING_CLIP_ITEM";
    /**
     * Not a compile-time constant: the value is computed once, when the interface is initialized,
     * by passing the MediaStore external Files URI through MediaManager.convertURI_MPtoMMP, and
     * every later read returns that same Uri object.
     */
    final static Uri DEFAULT_LOAD_MEDIA_PROVIDER_URI = MediaManager.convertURI_MPtoMMP(MediaStore.Files.getContentUri("external"));
    /**
     * The same external Files URI without that conversion, so callers can pick either the
     * converted or the raw form.
     */
    final static Uri ZERO_LOAD_MEDIA_PROVIDER_URI = MediaStore.Files.getContentUri("external");
    /**
     * Implicitly public and static as an interface member; ordinals follow declaration order,
     * STARTING 0 through STOPPED 3, so inserting a value in the middle shifts the ordinals of the
     * later ones.
     */
    enum ActionStatus {
        STARTING,
        STARTED,
        /**
         * Spelled with one P and must be referenced that way; ActionStatus.valueOf("STOPPING")
         * throws IllegalArgumentException.
         */
        STOPING,
        STOPPED,
    }
    /**
     * ACTION and API_SERVICE_CLASS_NAME hold identical text, and java.lang.String here is the same
     * type as plain String.
     */
    public static final java.lang.String ACTION = "com.htc.zeroediting.service.ApiService";
    public static final String API_SERVICE_CLASS_NAME = "com.htc.zeroediting.service.ApiService";

    /**
     * The GC and DCIM markers differ only in their suffix, and REMIX_COLLABORATION_EVENT_DATA
     * further down is a third, distinct value.
     */
    public static final String GC_COLLABORATION_EVENT_DATA = "new_collaborator_event_from_gc";
    public static final String PSEUDO_COLLABORATION_EVENT_DATA = "new_collaborator_event_from_dcim";
    /**
     * The key text "LOAD_MEDIA_PROVIDER_URI" is uppercase and matched case-sensitively; it is a
     * key, whereas the two Uri fields above are values.
     */
    public static final String KEY_LOAD_MEDIA_PROVIDER_URI                       = "LOAD_MEDIA_PROVIDER_URI";

    /*
     * integer data operation
     */

    // VideoEditor operation
    public static final int OP_VIDEO_EDITOR_LOAD                           = 2;

    /**
     * VideoEditor op codes run 2 to 13 and then 16 to 25, skipping 7, 14 and 15, with
     * OP_MEDIA_FILE_ID_GET_IMAGE set apart at 115; a new op needs an unused number, since a switch
     * cannot hold two equal case labels.
     */
    public static final int OP_VIDEO_EDITOR_SAVE                           = 3;
    public static final int OP_VIDEO_EDITOR_EXPORT                         = 4;
    public static final int OP_VIDEO_EDITOR_CANCEL_EXPORT                  = 5;
    public static final int OP_VIDEO_EDITOR_EXPORT_STATUS                  = 6;
    public static final int OP_VIDEO_EDITOR_RELEASE                        = 8;
    public static final int OP_VIDEO_EDITOR_DELETE                         = 9;
    public static final int OP_VIDEO_EDITOR_SET_ASPECT_RATIO               = 10;
    public static final int OP_VIDEO_EDITOR_APPLY_THEME                    = 11;
    public static final int OP_VIDEO_EDITOR_GENERATE_PREVIEW_PROGRESS      = 12;

    public static final int OP_VIDEO_EDITOR_LOAD_PROJECTS                  = 13;

    public static final int OP_VIDEO_EDITOR_LOAD_BY_SQL                    = 16;
    public static final int OP_VIDEO_EDITOR_SHARE                          = 17;
    public static final int OP_VIDEO_EDITOR_CANCEL_SHARE                   = 18;
    public static final int OP_VIDEO_EDITOR_SWITCH_SAVE_SPEED              = 19;
    public static final int OP_VIDEO_EDITOR_CANCEL_NOTIFICATION            = 20;
    public static final int OP_VIDEO_EDITOR_CANCEL_ANALYSIS_MUSIC          = 21;
    public static final int OP_VIDEO_EDITOR_SHOEBOX_QUERY_AUDIO            = 22;
    public static final int OP_VIDEO_EDITOR_QUERY_EXPORT_STATE             = 23;
    public static final int OP_VIDEO_EDITOR_LAUNCH_SHARE_INTENT            = 24;
    // Media file id and image
    public static final int OP_MEDIA_FILE_ID_GET_IMAGE                     = 115;

    /**
     * The value 25 continues the 2 to 24 sequence, although it is declared after the media image
     * op.
     */
    public static final int OP_DELETE_PROJECT_BY_COLLECTION_ID = 25;

    /**
     * These two negative codes sit below the VideoEditor range, so they never equal any of its
     * codes.
     */
    public static final int OP_POST_EXECUTOR                               = -2;
    public static final int OP_STOP_SERVICE                                = -1;
    /**
     * 600 lies above the audio-track block, 500 to 509, and above OP_UPDATE_EXPORT_MESSENGER at
     * 510.
     */
    public static final int OP_NEW_LISTENER_REGISTERED                     = 600;

    /**
     * 510 is one past the last audio-track offset, OP_AUDIO_TRACK_ADD + 9 = 509, so the two do not
     * overlap; an audio op at offset 10 would collide with this code.
     */
    public static final int OP_UPDATE_EXPORT_MESSENGER                     = 510;

    /**
     * Audio-track ops are offsets from OP_AUDIO_TRACK_ADD, so moving the base moves the whole
     * block. With base 500, REMOVE is 501, SET_VOLUME 502 and SET_MUTE 503, offset 4 is unused,
     * and SET_BOUNDARIES is 505. Each sum of two constants is still a compile-time constant, so it
     * can serve as a case label.
     */
    public static final int OP_AUDIO_TRACK_ADD                             = 500;
    public static final int OP_AUDIO_TRACK_REMOVE                          = OP_AUDIO_TRACK_ADD + 1;
    public static final int OP_AUDIO_TRACK_SET_VOLUME                      = OP_AUDIO_TRACK_ADD + 2;
    public static final int OP_AUDIO_TRACK_SET_MUTE                        = OP_AUDIO_TRACK_ADD + 3;
    public static final int OP_AUDIO_TRACK_SET_BOUNDARIES                  = OP_AUDIO_TRACK_ADD + 5;
    public static final int OP_AUDIO_TRACK_SET_LOOP                        = OP_AUDIO_TRACK_ADD + 6;
    public static final int OP_AUDIO_TRACK_SET_DUCK                        = OP_AUDIO_TRACK_ADD + 7;
    public static final int OP_AUDIO_TRACK_EXTRACT_AUDIO_WAVEFORM          = OP_AUDIO_TRACK_ADD + 8;
    public static final int OP_AUDIO_TRACK_EXTRACT_AUDIO_WAVEFORM_STATUS   = OP_AUDIO_TRACK_ADD + 9;

    /*
     * bundle keys
     */
    public static final String PARAM_OP                                  = "op";
    /**
     * Key texts are matched exactly, including case: PARAM_MESSENGER is "MESSENGER" in capitals,
     * while PARAM_REQUEST_ID is the short "rid".
     */
    public static final String PARAM_ACTION                              = "action";
    public static final String PARAM_BUNDLE                              = "bundle";
    public static final String PARAM_COUNT                               = "count";
    public static final String PARAM_EXPORT_ID                           = "exportid";
    public static final String PARAM_MESSENGER                            = "MESSENGER";
    public static final String PARAM_REQUEST_ID                           = "rid";
    public static final String PARAM_ACTION_ID                            = "action_id";
    public static final String PARAM_BITRATE                              = "bitrate";
    public static final String PARAM_WIDTH                                = "width";
    public static final String PARAM_EXCEPTION                            = "ex";
    public static final String PARAM_HEIGHT                               = "height";
    public static final String PARAM_MOVIE_URI                            = "uri";
    public static final String PARAM_MUTE                                 = "mute";
    public static final String PARAM_LOOP                                 = "loop";
    public static final String PARAM_VOLUME                               = "volume";
    public static final String PARAM_DUCK                                 = "duck";
    public static final String PARAM_BEGIN_BOUNDARY                       = "b_boundary";
    public static final String PARAM_END_BOUNDARY                         = "e_boundary";
    /**
     * Same text as KEY_THEME, "theme".
     */
    public static final String PARAM_THEME                                = "theme";
    public static final String PARAM_MEDIA_ITEM_RENDERING_MODE            = "rm";
    public static final String PARAM_MEDIA_ITEM_START_RECT                = "start_rect";
    public static final String PARAM_MEDIA_ITEM_END_RECT                  = "end_rect";
    public static final String PARAM_TRANSITION_BEHAVIOR                  = "behavior";
    public static final String PARAM_ATTRIBUTES                           = "attributes";
    public static final String PARAM_FILENAME                             = "filename";
    public static final String PARAM_REQUEST_FROM                         = "requested_from";
    /**
     * The key text contains a space, "query what", and works like any other string key as long as
     * it is copied exactly.
     */
    public static final String PARAM_QUERY_EXPORT_TYPE                    = "query what";
    public static final String PARAM_PROGRESS_VALUE                       = "prog_value";
    public static final String PARAM_ASPECT_RATIO                         = "aspect_ratio";
    public static final String PARAM_EFFECT_TYPE                          = "e_type";
    public static final String PARAM_EFFECT_PARAM                         = "e_param";
    public static final String PARAM_START_TIME                           = "s_time";
    public static final String PARAM_END_TIME                             = "e_time";
    public static final String PARAM_TRANSITION_DIRECTION                 = "t_dir";
    public static final String PARAM_TRANSITION_INVERT                    = "t_invert";
    public static final String PARAM_TRANSITION_MASK                      = "t_mask";
    public static final String PARAM_RELATIVE_STORYBOARD_ITEM_ID          = "r_item_id";
    public static final String PARAM_STORYBOARD_ITEM_ID                   = "item_id";
    public static final String PARAM_DURATION                             = "duration";
    public static final String PARAM_STATE_IDX                            = "state_index";
    public static final String PARAM_EXPORT_QUALITY                       = "exportQuality";
    public static final String PARAM_IS_SHARE                             = "is_share";
    public static final String PARAM_TARGET_ACTION_NAME                   = "targetactname";
    /**
     * Unlike the short key texts around them, these three values are full dotted names, compared
     * as whole strings.
     */
    public static final String PARAM_REQUEST_FROM_CAMERA                  = "com.htc.camera";
    public static final String PARAM_REQUEST_FROM_CAMERA_TO_PAUSE_EXPORT  = "com.htc.intent.action.PAUSE_BACKGROUND_ENCODING";
    public static final String PARAM_REQUEST_FROM_CAMERA_TO_RESUME_EXPORT = "com.htc.intent.action.RESUME_BACKGROUND_ENCODING";
    public static final String PARAM_SWITCH_EXPORT_SPEED                  = "speed";
    public static final String PARAM_ONLY_CANCEL_FOREGROUND_EXPORT        = "OnlyCancelForegorundExport";
    public static final String PARAM_KEEP_SERVICE                         = "keepService";
    public static final String PARAM_INDICES                              = "indices";

    // Project Mg related
    public static final String PARAM_PROJECT_FOLDER_TYPE                  = "folder_type";
    /**
     * "type" is also the text of SHARE_TYPE, and PARAM_PROJECT_FOLDER_TYPE just above shares
     * "folder_type" with STATE_PROJECT_FOLDER_TYPE, so each pair names one key.
     */
    public static final String PARAM_PROJECT_TYPE                         = "type";

    public static final String PARAM_COLLECTION_TYPE                      = "collectionType";
    public static final String PARAM_COLLECTION_ID                        = "collection_id";
    /**
     * The text "project" equals KEY_PROJECT.
     */
    public static final String PARAM_PROJECT_PATH                         = "project";
    public static final String PARAM_COLLECTION                           = "collection";
    public static final String PARAM_PROJECT_NAME                         = "name";
    public static final String PARAM_PROJECT_DATE                         = "project_date";
    public static final String PARAM_PROJECT_COVER_IDS                    = "cover_ids";
    public static final String PARAM_PROJECT_CURRENT_BKG_MUSIC            = "current_bkg_music";
    public static final String PARAM_PROJECT_MUTE_STATUS                  = "current_mute_status";
    public static final String PARAM_PROJECT_REQUEST_ID                   = "request_id";
    /**
     * The text "event_id" equals KEY_EVENT_ID, not PARAM_EVENT_ID ("eventId").
     */
    public static final String PARAM_PROJECT_EVENT_ID                     = "event_id";
    public static final String PARAM_PROJECT_USER_SELECTED_URIS           = "user_selected_uris";
    public static final String PARAM_PROJECT_MUSIC_START_TIME             = "music_start_time";
    public static final String PARAM_PROJECT_MUSIC_END_TIME               = "music_end_time";
    public static final String PARAM_PROJECT_USER_SELECTED_MUSIC          = "user_selected_music";

    public static final String PARAM_PROJECT_QUERYSTRING                  = "query_string";
    /**
     * STATE_PROJECT_FOLDER_TYPE and STATE_PROJECT_PARAMETER_VALUE repeat the texts of their PARAM_
     * counterparts, so a value put under a STATE_ name is read back by the PARAM_ name, and the
     * reverse.
     */
    public static final String STATE_PROJECT_FOLDER_TYPE                  = "folder_type";
    public static final String STATE_PROJECT_PARAMETER_VALUE              = "query_parameter_string";
    public static final String PARAM_PROJECT_DISPLAY_NAME                 = "display_name";

    /**
     * PARAM_PROJECT_PARAMETER_VALUE and PARAM_SQL_PARAMETER_VALUE both use
     * "query_parameter_string", so within one Bundle a put under either replaces the other, and
     * only one such value can be carried.
     */
    public static final String PARAM_PROJECT_PARAMETER_VALUE              = "query_parameter_string";
    public static final String PARAM_SQL_STRING                           = "sqlString";
    public static final String PARAM_SQL_PARAMETER_VALUE                  = "query_parameter_string";

    // Event Load
    public static final String PARAM_PARENT_ID                        = "parent_id";
    public static final String PARAM_EVENT_ID                         = "eventId";

    // Thumbnail/ frames
    public static final String PARAM_MAX_IMAGE_SIZE                       = "max_image_size";
    public static final String PARAM_PHOTOS_FILENAMES                     = "images";
    public static final String PARAM_MOVIES_FILENAMES                     = "movies";

    // Recent Music/music analysis
    public static final String PARAM_RECENT_MUSIC                      = "recentMusic";
    /**
     * Differs from PARAM_RECENT_MUSIC only by the trailing underscore, so the two are distinct
     * keys.
     */
    public static final String PARAM_RECENT_MUSIC_INDEX                = "recentMusic_";
    public static final String PARAM_RECENT_MUSIC_COUNT               = "recentMusicCount";
    public static final String PARAM_RECENT_MUSIC_START_TIME          = "recentMusicStartTime";
    public static final String PARAM_RECENT_MUSIC_END_TIME            = "recentMusicEndTime";

    public static final String PARAM_TOKEN                                = "token";
    public static final String SHOE_BOX_SHARE_PACKAGE_NAME                = "com.htc.cssshare.SHARE_PUBLISH";
    public static final String VIDEOHIGHLIGHT_LANDSCAPE_FRAGMENT_NAME     = "com.htc.videohighlight.fragment.VideoHighlightFullFrag";
    public static final String VIDEOHIGHLIGHT_PORTRAIT_FRAGMENT_NAME      = "com.htc.videohighlight.fragment.VideoHighlightFragment";
    public static final String PACKAGE_ZOE                                = "com.htc.zero";
    public static final String PACKAGE_GALLERY                            = "com.htc.album";
    /**
     * Holds the same text as FULLSCREEN_ACTION further down, so the two are interchangeable.
     */
    public static final String PARAM_ZERO_ACTION                          = "com.htc.zeroediting.FullScreen";
    /**
     * Equal to the platform's Intent.CATEGORY_DEFAULT string.
     */
    public static final String PARAM_ZERO_CATEGORY                        = "android.intent.category.DEFAULT";
    public static final String PARAM_INTENT                               = "req_intent";

    public static final String PRISM_EVENT_ID_PREFIX                      = "_PRISM_EVENT_";
    /**
     * The text contains spaces and is compared as the whole phrase.
     */
    public static final String RESTORE_DEFAULT_THEME                      = "restore default theme";


    public static final String NOTIFICATION_BROADCAST_ACTION = "com.htc.ZeroEditingMainActivity.NotificationBroadcast";
    public static final String EXPORT_DONE = "EXPORT_DONE";
    public static final String REMIX_COLLABORATION_EVENT_DATA = "new_remix_collaborator_event";

    public static final String PARAM_ZERO_THEME_TYPE = "zero_theme_type";
    public static final String THEME_COLOR_INT = "com.htc.zeroediting.THEME_COLOR_INT";

    /**
     * These limits are Strings, not ints, so a caller needing a number must parse them; for
     * example, Integer.parseInt(MAX_CONTENT_200) gives 200.
     */
    public static final java.lang.String MAX_CONTENT_50  = "50";
    public static final java.lang.String MAX_CONTENT_200 = "200";

    //Request and query export state
    public final static int MSG_UPDATE_ZERO_PROGRESS                = 6;
    public final static int MSG_COMPLETE_ZERO_PROGRESS              = 7;
    public final static int MSG_ZERO_BUSY                           = 8;
    public final static int MSG_ZERO_ERROR                          = 9;
    public final static int MSG_USER_SELECT_AUDIO_OR_NOT            = 10;
    /**
     * Same value, 10, as MSG_USER_SELECT_AUDIO_OR_NOT just above, so a switch on the message code
     * cannot list both as case labels, and a receiver cannot tell them apart by code alone.
     */
    public final static int MSG_EXPORTING_OR_NOT                    = 10;
    public final static int MSG_EXPORTING_LAST_SAVED_FILE_NAME      = 11;
    public final static int MSG_SWITCH_EXPORT_SPEED_DONE            = 12;
    public final static int MSG_RECENT_MUSIC                        = 13;
    /**
     * QUERY_ codes 0 to 2 form a separate family, and none of them equals an MSG_ value.
     */
    public final static int QUERY_IS_EXPORTING                      = 0;
    public final static int QUERY_EXPORTING_LAST_SAVED_FILE_NAME    = 1;
    public final static int QUERY_IS_USER_SELECT_AUDIO              = 2;
    /**
     * Several of these key texts are uppercase phrases with spaces, such as "IS ZERO EXPORTING",
     * and they match only character for character.
     */
    public final static String PARAM_ZERO_EXPORT_PROGRESS           = "PROGRESS";
    public final static String PARAM_ZERO_EXPORT_LAST_SAVED_FILE_NAME = "LAST SAVED FILE NAME";
    public final static String PARAM_ZERO_IS_EXPORTING = "IS ZERO EXPORTING";
    /**
     * The BACKFROUND and SHAER spellings belong to the constant names, which callers must use as
     * written; the key texts themselves read "IS BACKGROUND EXPORTING" and "IS SHARE".
     */
    public final static String PARAM_ZERO_IS_BACKFROUND_EXPORTING = "IS BACKGROUND EXPORTING";
    /**
     * "IS SHARE" is a different key from PARAM_IS_SHARE's lowercase "is_share".
     */
    public final static String PARAM_ZERO_IS_EXPORT_WITH_SHAER = "IS SHARE";
    public final static String PARAM_ZERO_IS_SELECT_AUDIO = "IS USER SELECT AUDIO";
    public final static String PARAM_ZERO_PATH                      = "ZEROPATH";
    public final static String PARAM_SUPPORT_PLAYBACK_EXPORT_AT_THE_SAME_TIME = "SUPPORT PLAYBACK EXPORT AT THE SAME TIME";

    public static final String ZERO_FULLSCREEN_PACKAGE_NAME = "com.htc.zeroediting.ZeroEditVideoEditorActivity";

    public final static String SHARE_ZERO_PACKAGE = "com.htc.zero.SHARE_ZERO";
    public static final String SHARE_ACTION = "share_action";
    public static final String SHARE_PACKAGE_NAME = "package";
    public static final String SHARE_CLASS_NAME = "class";
    /**
     * "type" here is also PARAM_PROJECT_TYPE's text, so a share type and a project type put into
     * one Bundle would overwrite each other.
     */
    public static final String SHARE_TYPE = "type";





    public final static String FULLSCREEN_ACTION                            = "com.htc.zeroediting.FullScreen";

    /**
     * These flags are compile-time constant true, so javac drops the false branch of any if on
     * them in calling code, and flipping one takes effect only after callers are recompiled.
     */
    public final static boolean DEMO_REMOVE_UNDECIDE_ITEMS                                            = true;
    public final static boolean KIDD_TEST_SWITCH_EXPORT_IN_MINI_PLAY                                  = true;
    /**
     * Declared float but given the int literal 99, which widens to 99.0f.
     */
    public final static float EXPORT_ALMOST_COMPLETE_RATIO                                            = 99;
    public final static String PARAM_ERROR_ID                                                         = "error_id";
    public final static String PARAM_CANCELLED                                                        = "cancelled";
    public final static String PARAM_KILL_MYSELF                                                      = "kill_myself";

    /**
     * Plain ints with no range check here, so nothing in this interface keeps a volume or
     * threshold within bounds.
     */
    public final static int DUCK_THRESHOLD                = 20;
    public final static int DUCK_TRACK_VOLUME             = 65;
    public final static int DEFAULT_AUDIO_TRACK_VOLUME    = 50;

    public final static String PARAM_TASK_ID              = "taskid";
    public final static String PARAM_TARGET_VIEW_SIZE     = "targetViewSize";
    /**
     * Export modes are consecutive, 0 to 3, and EXPORT_IN_FORGROUND at 0 is also the default value
     * of an uninitialized int field.
     */
    public static final int EXPORT_IN_FORGROUND = 0;
    public static final int EXPORT_IN_BACKROUND = 1;
    public static final int EXPORT_SUSPEND = 2;
    public static final int EXPORT_RESUME = 3;
    /**
     * Declared long, so it passes to timeout parameters of type long without a cast; in
     * milliseconds it is 3 × 1000 = 3000.
     */
    public static final long WAIT_EXPORT_ON_START_LOCK_TIMEOUT_SECONDS = 3; //seconds
    public static final String PARAM_COMMAND_START_ID = "commandStartId";
    public final static String PARAM_SCAN_EXPORT_FILE = "scanExportFile";
    /**
     * The text "t_blending" follows the same t_ prefix as "t_dir", "t_invert" and "t_mask" above,
     * and is a separate key from each of them.
     */
    public static final String PARAM_TRANSITION_BLENDING = "t_blending";
}
