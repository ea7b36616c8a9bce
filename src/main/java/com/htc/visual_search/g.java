package com.htc.visual_search;

/** The string resources under the short name the visual search code uses; the values are R's. */
public final class g {
    public static final int button_finish = R.string.button_finish;
    public static final int button_ok = R.string.button_ok;
    public static final int button_save_num = R.string.button_save_num;
    public static final int msg_finish_search_beg = R.string.msg_finish_search_beg;
    public static final int msg_indexing_photos = R.string.msg_indexing_photos;
    public static final int msg_save_beg = R.string.msg_save_beg;
    public static final int msg_search_beg = R.string.msg_search_beg;
    public static final int msg_search_failed = R.string.msg_search_failed;
    public static final int title_feature_extract = R.string.title_feature_extract;
    public static final int title_query_result = R.string.title_query_result;
    public static final int toast_no_more_photo = R.string.toast_no_more_photo;
    public static final int toast_not_support_format = R.string.toast_not_support_format;
    public static final int toast_update_more_photo = R.string.toast_update_more_photo;
    public static final int vs_photos_added_to_album = R.string.vs_photos_added_to_album;
}
