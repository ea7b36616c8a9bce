package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.modules.collection.GalleryCollection;

/**
 * The collection a scene was handed: "collection_info" of its bundle, else of its activity's
 * intent, else the one the intent names (CollectionMaker); null without an intent.
 */
public class CollectionHelper {

    public static GalleryCollection getCollection(Activity activity, Bundle sceneBundle) {
        GalleryCollection collection = sceneBundle == null ? null : (GalleryCollection) sceneBundle.getParcelable("collection_info");
        Intent intent = activity == null ? null : activity.getIntent();
        if (collection == null && intent != null) collection = intent.getParcelableExtra("collection_info");
        if (collection == null && intent != null) collection = CollectionMaker.makeCollectionByIntent(activity, intent);
        return collection;
    }
}
