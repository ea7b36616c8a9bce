package com.htc.mediamanager.retriever.cloudtag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.album.AlbumCollection;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A cloud tag's collection (source type 5): a user tag (collection_cloudtag_user) or a service's
 * tag (collection_cloudtag_service). Its id is the tag's name. It gathers its cover, time and
 * counts as an album does; the tagged type is the source type of the tag.
 */
public class CloudTagCollection extends AlbumCollection {
    private int mTaggedType = 4;

    public CloudTagCollection(String type, String id, String name) {
        super(type, id, name);
        mSourceType = 5;
        setName(name);
    }

    public void setTaggedType(int type) {
        mTaggedType = type;
    }

    public int getTaggedType() {
        return mTaggedType;
    }

    /** The tag name a collection id stands for (ids are the names). */
    public static String decodeIDToTagName(String id) {
        return id;
    }

    /** The local items of the tag: files URI, "_id IN (?,...)" with the default show filter, the ids as arguments. */
    public static Bundle getWhereParams(Context context, Collection c, int mediaType, Bundle extras) {
        if (c == null || c.getName() == null) {
            return null;
        }
        CloudTagUtils.TagStruct tag = CloudTagUtils.loadSpecificTag(context, "collection_cloudtag_service".equals(c.getCollectionType())
                ? CloudTagUtils.TAG_TYPE.SERVICE : CloudTagUtils.TAG_TYPE.USER, c.getName(), 0);
        ArrayList<String> localIds = new ArrayList<String>();
        if (tag != null) {
            CloudTagUtils.queryMediaIdByTag(context, localIds, null, tag);
        }
        Bundle b = new Bundle();
        b.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        b.putString("key_files_where", MPSQLDescriptions.AND(new String[] {
            "_id IN (" + TextUtils.join(",", Collections.nCopies(localIds.size(), "?")) + ")",
            MPSQLDescriptions.getDefaultShowFilter_Local(context)}));
        b.putStringArray("key_files_args", localIds.toArray(new String[0]));
        return b;
    }
}
