package com.htc.mediamanager.providers.tagcollection;

import com.htc.mediamanager.providers.media.SQLiteTableProvider;

/**
 * The tag tables of the database Tag_info (TagInfoDBHelper): Tag_info_Table, Image_tab_Table and
 * Neg_Image_tab_Table.
 */
public class TagCollectionProvider extends SQLiteTableProvider {
    public TagCollectionProvider() {
        super(null, TagInfoDBHelper::new);
    }
}
