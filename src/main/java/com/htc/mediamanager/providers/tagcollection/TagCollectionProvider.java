package com.htc.mediamanager.providers.tagcollection;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.htc.mediamanager.providers.media.SQLiteTableProvider;

/**
 * The tag tables of the database Tag_info (TagInfoDBHelper): Tag_info_Table, Image_tab_Table and
 * Neg_Image_tab_Table.
 */
public class TagCollectionProvider extends SQLiteTableProvider {
    private TagInfoDBHelper mHelper;

    public TagCollectionProvider() {
        super(null);
    }

    @Override
    public boolean onCreate(Context context) {
        super.onCreate(context);
        mHelper = new TagInfoDBHelper(context);
        return true;
    }

    @Override
    protected SQLiteOpenHelper getHelper(Uri uri) {
        return mHelper;
    }
}
