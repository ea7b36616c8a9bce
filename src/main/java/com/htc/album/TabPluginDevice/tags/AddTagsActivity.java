package com.htc.album.TabPluginDevice.tags;

import android.app.Activity;

/**
 * The screen that adds tags to items; the keys of what its callers hand it.
 */
public class AddTagsActivity extends Activity {
    public static final String KEY_CHOOSE_SINGLE_TAG = "key_choose_single_tag";
    public static final String KEY_SHOW_ORIGINAL_TAG = "key_show_original_tag";
    public static final String KEY_QUERY_ORIGINAL_TAG = "key_query_original_tag";
    public static final String KEY_ORIGINAL_TAG_SOURCE_MEDIA = "key_original_tag_source_media";
}
