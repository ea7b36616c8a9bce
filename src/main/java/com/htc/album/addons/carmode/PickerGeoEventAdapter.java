/*
 * Event adapter for the car-mode picker that keeps only a small preload cache of timeline
 * collections and no full cache. Reads and writes use the same service name and a key derived from
 * the adapter's media types, so a list written by onWritePreloadCache is what onLoadPreloadCache
 * reads back for the same types. Background loading and section lookups are left to the parent
 * adapter, and the scene loading dialog is turned off.
 */
package com.htc.album.addons.carmode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.EventsAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

public class PickerGeoEventAdapter extends EventsAdapter {
    private static final String TAG = "AdapterSmartEvent";

    protected ArrayList<FastScrollInfo> mFastScrollInfoList = null;

    public PickerGeoEventAdapter(
            Activity activity,
            Handler mainThreadHandler,
            int serviceType,
            int mediaTypes,
            Bundle bundle,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, mainThreadHandler, serviceType, mediaTypes, bundle, collectionManager);
    }

    @Override
    public String getIdentity() {
        // Matches the adapter identity the scene reports in adapterIdentity.
        return "AdapterSmartEvent";
    }

    @Override
    protected ArrayList<TimelineCollection> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader objectCacher) {
        String service = "car_event";
        String key = PickerFolderHelper.getCacheUID(mMediaTypes);
        // The cached list is cast without checking element types, and whatever readCache returns,
        // null included, goes back to the caller unchanged.
        ArrayList<TimelineCollection> collections = (ArrayList) AlbumCacher.readCache(context,
                service, key, 8, 11, true, null);
        if (Constants.DEBUG) {
            Log.d2(TAG, "[PickerGeoEventAdapter][onLoadPreloadCache] service = ", service, ", uid = ", key, ", sizeof(list) = ", (collections == null ? null : collections.size()));
        }
        return collections;
    }

    @Override
    protected ArrayList<TimelineCollection> onLoadFullCache(Context context) {
        // do not use full cache
        return null;
    }

    @Override
    protected void onWritePreloadCache(
            Context context,
            ArrayList<TimelineCollection> data,
            int preloadNum) {
        String service = "car_event";
        String key = PickerFolderHelper.getCacheUID(mMediaTypes);
        AlbumCacher.writeCache(mContext, service, key, data, 8, 11, 12);
        if (Constants.DEBUG) {
            Log.d2(TAG, "[PickerGeoEventAdapter][onWritePreloadCache] service = ", service, ", uid = ", key, ", sizeof(list) = ", (data == null ? null : data.size()), ", limit = ", preloadNum);
        }
    }

    @Override
    protected void onWriteFullCache(Context context, ArrayList<TimelineCollection> data) {
        // do not use full cache
    }

   /**
    * Background loading and the section-to-position and position-to-section mapping all defer to
    * EventsAdapter.
    */
   @Override
   protected Integer onLoadDataInBackground(Integer nPreloadCount) {
       return super.onLoadDataInBackground(nPreloadCount);
   }

   @Override
   public int getPositionForSection(int section) {
           return super.getPositionForSection(section);

   }

   @Override
   public int getSectionForPosition(int position) {
       return super.getSectionForPosition(position);
   }

    @Override
    protected boolean showSceneLoadingDialog() {
        // Opts this adapter out of the scene loading dialog.
        return false;
    }

}
