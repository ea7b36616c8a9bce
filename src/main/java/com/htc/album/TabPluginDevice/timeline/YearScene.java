/*
 * Year level of the timeline. Each adapter item is a year collection whose sub-collections are
 * months. It supplies the TimelineScene2D base with the year adapter, animation, neighbouring
 * scene names, cache set ids and decode limits. It also answers the base's questions about month
 * covers, thumbnail counts and which month to focus. Selecting a view opens the thumbnail scene
 * with either the whole year or a single month, chosen by selectedType.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetYear;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;

import java.util.ArrayList;

public class YearScene extends TimelineScene2D {

    @Override
    public void onBindAdapter(){
        super.onBindAdapter();
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Timeline_Year");
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        // The animation runs over the scene's main view, which must be a ViewGroup for this cast
        // to work.
        return new animationSetYear((ViewGroup)mMainView);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout manager is told after the base class has handled the change, and only when
        // one exists.
        if (mLayoutManager != null) {
            mLayoutManager.onNotifyConfigurationChanged(newConfig);
        }
    }

    @Override
    public String sceneIdentity() {
        return "YearScene";
    }

    @Override
    public String getNextScene() {
        // There is no deeper scene except under the China Sense customization, where the grid
        // scene follows.
        if (CustFeatureItem.enableChinaSenseCustomization()) {
            return "GridScene";
        }

        return null;
    }

    @Override
    public String getPreviousScene() {
        return "EventsScene";
    }

    @Override
    public String adapterIdentity() {
        return "YearAdapter";
    }

    @Override
    public int getGroupLevel() {
        return 3;
    }

    @Override
    protected TimelineAdapter doCreateAdapter(final Activity activity) {
        final String LOG_TAG = "YearScene";
        Log.d(LOG_TAG, "[HTCAlbum][YearScene][doCreateAdapter]: ");
        final TimelineAdapter adapter = new YearAdapter(
                activity,
                getHandler(),
                getAdapterServiceType(),
                getAdapterMediaType(),
                mSceneBundle,
                getFragmentCollectionManager());

        return adapter;
    }

    @Override
    protected CoverMedia getSubMediaAt(final int subIndex, final TimelineCollection collection) {
        CoverMedia cm = null;
        final ArrayList<TimelineCollection> monthCollectionList = collection.getSubCollectionList();
        // Returns null for a missing month list or an index outside it, so callers get no cover
        // instead of an exception.
        if (monthCollectionList != null && subIndex>=0 && subIndex < monthCollectionList.size() ) {
            cm = monthCollectionList.get(subIndex).getCover();
        }
        return cm;
    }

    @Override
    protected int getThumbnailCount(final TimelineCollection yearCollection) {
        final ArrayList<TimelineCollection> monthCollectionList = yearCollection.getSubCollectionList();
        if (monthCollectionList != null) {
            // Counts every month entry, including dummy ones that getFocusCollection skips.
            return monthCollectionList.size();
        }else {
            return 0;
        }
    }

    @Override
    protected TimelineCollection getFocusCollection(final TimelineCollection yearCollection) {
        if (yearCollection == null) {
            return null;
        }

        final ArrayList<TimelineCollection> monthCollectionList = yearCollection.getSubCollectionList();
        if (monthCollectionList != null) {
            final int size = monthCollectionList.size();
            if (size>0) {
                // Scans from the end and returns the last month whose type is not the dummy type;
                // for types [month, month, dummy] it returns index 1, and it returns null if all
                // are dummies.
                for (int i = size-1; i>=0; i--) {
                    final TimelineCollection monthCollection = monthCollectionList.get(i);
                    // The reference comparison is only a fast path; equals decides whether the
                    // type is the dummy type.
                    if ("collection_timeline_dummy" != monthCollection.getType() &&
                        !"collection_timeline_dummy".equals(monthCollection.getType())) {
                        return monthCollection;
                    }
                }
                return null;
            }else {
                return null;
            }
        }else {
            return null;
        }
    }

    @Override
    public void onViewSelected(final int index, final int subIndex, final int selectedType)  {
        final TimelineAdapter adapter = mAdapter;
        if (adapter != null) {
            final TimelineCollection yearCollection = adapter.getItem(index);
            if ( yearCollection != null) {
                // Recorded before the target is resolved, so it is set even when nothing opens.
                mItemSelected = index;
                TimelineCollection dataCollection = null;
                // Type 2 opens the whole year; any other type opens the month at subIndex, and
                // nothing opens if subIndex is past the end of the list.
                if ( 2 == selectedType ) {
                    dataCollection = yearCollection;
                } else {
                    final ArrayList<TimelineCollection> monthCollectionList = yearCollection.getSubCollectionList();
                    if (monthCollectionList != null) {
                        final int monthCount = monthCollectionList.size();
                        if (subIndex< monthCount) {
                            dataCollection = monthCollectionList.get(subIndex);
                        }
                    }
                }
                if (dataCollection != null) {
                    gotoFragment(
                            getBundleForNextFragment(dataCollection),
                            getThumbnailSceneId(),
                            false);
                }
            }
        }

    }

    @Override
    protected int getMaxBitmapPoolSize() {
        // One page of on-screen items times the scan page count, e.g. 6 on screen with a scan size
        // of 3 allows 18 pooled bitmaps.
        return getOnScreenItemSize() * getScanPageSize();
    }

    @Override
    protected int getMaxDecodeLevel() {
        return 3;
    }

    @Override
    protected int pickerScene() {
        return 0x01000000;
    }

    @Override
    protected int getLowThumbnailCacheSetId() {
        return 130;
    }

    @Override
    protected int getHighThumbnailCacheSetId() {
        return 131;
    }

}
