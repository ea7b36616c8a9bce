package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.scene.GalleryBaseScene;

import java.util.ArrayList;

/**
 * The timeline at one level (events, years ...): the media manager groups the device's media by
 * date (source type 1) at the adapter's level, newest first; each row is one span of time.
 */
public abstract class TimelineAdapter extends ObserverAdapter implements SectionIndexer {
    private static final String TAG = "TimelineAdapter";
    /** The timeline's source type at the media manager. */
    static final int SOURCE_TYPE_TIMELINE = 1;
    /** The rows the first screenful preloads. */
    static final int PRELOAD_CACHE_SIZE = 10;
    /** The media of a span its row shows at most (a landscape row's thumbnails). */
    static final int COVER_LIST_SIZE = 12;

    protected ArrayList<TimelineCollection> mList = new ArrayList<TimelineCollection>();
    protected final Bundle mExtras;
    /** The media types the timeline is grouped from. */
    protected final int mMediaTypes;
    private final CollectionManager<? extends AlbumCollection> mCollectionManager;
    /** The fast scroller's sections: one a year, at the year's first row. */
    private ArrayList<FastScrollInfo> mSections = new ArrayList<FastScrollInfo>();
    /** The control that binds the scenes told of changes (addSceneDataChangeNotify) once data is ready. */
    private ISceneDisplayControl mSceneControl = null;
    private final ArrayList<GalleryBaseScene<?, ?>> mScenes = new ArrayList<GalleryBaseScene<?, ?>>();
    private boolean mScenesBound = false;
    private int mSectionColumnNumber = 1;

    /** A section of the fast scroller: its label and its first row. */
    public static class FastScrollInfo {
        public final String label;
        public final int position;

        public FastScrollInfo(String label, int position) {
            this.label = label;
            this.position = position;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public TimelineAdapter(Activity context, Handler messageQueue, int adapterID, int mediaTypes, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(context, messageQueue, adapterID, extras);
        mMediaTypes = mediaTypes;
        mExtras = extras;
        mCollectionManager = collectionManager;
    }

    /** The media manager's grouping level of this timeline. */
    public abstract int getLevel();

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public TimelineCollection getItem(int position) {
        return (position < 0 || position >= mList.size()) ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** A row: the span's name (its date) and how many items it holds. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        TimelineCollection c = getItem(position);
        row.setText(c == null ? "" : c.getDisplayName() + " (" + c.getPhotoCount() + ")");
        return row;
    }

    public CollectionManager<? extends AlbumCollection> getCollectionManager() {
        return mCollectionManager;
    }

    public String getIdentity() {
        return getClass().getSimpleName();
    }

    /** The control binds the scenes told of changes to this adapter once its data is ready. */
    public void setSceneDisplayControl(ISceneDisplayControl control) {
        mSceneControl = control;
    }

    /** The scene is told when the data changed and when a load is complete. */
    public void addSceneDataChangeNotify(GalleryBaseScene<?, ?> scene) {
        if (scene != null && !mScenes.contains(scene)) mScenes.add(scene);
    }

    public void onLoadData() {
        load();
    }

    /** The columns of the grid that shows the spans. */
    public void setSectionColumnNumber(int columns) {
        mSectionColumnNumber = Math.max(1, columns);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (GalleryBaseScene<?, ?> scene : new ArrayList<GalleryBaseScene<?, ?>>(mScenes)) {
            if (!mScenesBound && mSceneControl != null) mSceneControl.setNewAdapter(scene, this);
            scene.notifyDataSetChanged();
            if (!isLoadingInProgress()) scene.onNotifyUpdateComplete();
        }
        mScenesBound = mScenesBound || (mSceneControl != null && !mScenes.isEmpty());
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        if (mSections.isEmpty()) return 0;
        return mSections.get(Math.max(0, Math.min(section, mSections.size() - 1))).position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < mSections.size() && mSections.get(i).position <= position; i++) section = i;
        return section;
    }

    /** Whether the scene shows its loading dialog while this adapter loads. */
    protected boolean showSceneLoadingDialog() {
        return true;
    }

    /** The cached spans shown first (null: none). */
    protected ArrayList<TimelineCollection> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader cacheHeader) {
        return null;
    }

    /** The fully cached spans, read when there is no preload cache (null: none). */
    protected ArrayList<TimelineCollection> onLoadFullCache(Context context) {
        return null;
    }

    /** Keeps the latest spans (the first preloadNum of them) for the next start. */
    protected void onWritePreloadCache(Context context, ArrayList<TimelineCollection> data, int preloadNum) {
    }

    protected void onWriteFullCache(Context context, ArrayList<TimelineCollection> data) {
    }

    /**
     * Shows the cached spans (preload cache, else full cache; at most nPreloadCount) while the
     * media manager groups; returns how many were shown.
     */
    protected Integer onLoadDataInBackground(Integer nPreloadCount) {
        ArrayList<TimelineCollection> cached = onLoadPreloadCache(mContext, null);
        if (cached == null) cached = onLoadFullCache(mContext);
        if (cached == null || cached.isEmpty()) return 0;
        if (nPreloadCount != null && nPreloadCount > 0 && cached.size() > nPreloadCount) {
            cached = new ArrayList<TimelineCollection>(cached.subList(0, nPreloadCount));
        }
        showList(RETRIEVER_MODE.PRELOAD, cached);
        return cached.size();
    }

    /** Loads the timeline if nothing is loaded or loading yet. */
    public void onBindCollectionMgr() {
        if (getLastLoadState() == RETRIEVER_MODE.NONE && !isLoadingInProgress()) {
            load();
        }
    }

    /** The row of the span that holds the time (the rows run newest first); 0 when none. */
    public int getPositionForTime(long time) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getTime() <= time) {
                return i;
            }
        }
        return 0;
    }

    public int getPreloadCacheSize() {
        return PRELOAD_CACHE_SIZE;
    }

    /** The timeline's spans, to hand to another app. */
    public Bundle getTimelineMediaExportedBundle() {
        ArrayList<Collection> spans = new ArrayList<Collection>();
        for (TimelineCollection c : mList) {
            if (c.getData() != null) spans.add(c.getData());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("key_int_source_type", SOURCE_TYPE_TIMELINE);
        bundle.putInt("key_int_level", getLevel());
        bundle.putParcelableArrayList("key_collection_list", spans);
        return bundle;
    }

    /** Drops a span that no longer holds anything (e.g. after its dates were edited). */
    public void removeItem(String collectionType, String collectionId) {
        for (int i = mList.size() - 1; i >= 0; i--) {
            TimelineCollection c = mList.get(i);
            if (collectionType.equals(c.getType()) && collectionId.equals(c.getId())) {
                mList.remove(i);
            }
        }
        mSections = buildSections(mList);
    }

    /** The fast scroller's sections of the spans: one a year, at the year's first row. */
    private static ArrayList<FastScrollInfo> buildSections(ArrayList<TimelineCollection> list) {
        ArrayList<FastScrollInfo> sections = new ArrayList<FastScrollInfo>();
        String year = null;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        for (int i = 0; i < list.size(); i++) {
            calendar.setTimeInMillis(list.get(i).getTime());
            String y = String.valueOf(calendar.get(java.util.Calendar.YEAR));
            if (!y.equals(year)) sections.add(new FastScrollInfo(year = y, i));
        }
        return sections;
    }

    public int getLocalImageCount() {
        int count = 0;
        for (TimelineCollection c : mList) if (c.getData() != null) count += c.getData().getImageCount();
        return count;
    }

    public int getLocalVideoCount() {
        int count = 0;
        for (TimelineCollection c : mList) if (c.getData() != null) count += c.getData().getVideoCount();
        return count;
    }

    public int getCloudImageCount() {
        int count = 0;
        for (TimelineCollection c : mList) if (c.getData() != null) count += c.getData().getOnlineImageCount();
        return count;
    }

    public int getCloudVideoCount() {
        int count = 0;
        for (TimelineCollection c : mList) if (c.getData() != null) count += c.getData().getOnlineVideoCount();
        return count;
    }

    public int getDrmImageCount() {
        int count = 0;
        for (TimelineCollection c : mList) if (c.getData() != null) count += c.getData().getDrmImageCount();
        return count;
    }

    public int getDrmVideoCount() {
        int count = 0;
        for (TimelineCollection c : mList) if (c.getData() != null) count += c.getData().getDrmVideoCount();
        return count;
    }

    /** Asks the media manager for the timeline (once connected). */
    @Override
    protected void onLoad(Bundle dataBundle) {
        if (getLastLoadState() == RETRIEVER_MODE.NONE) onLoadDataInBackground(getPreloadCacheSize());
        groupByMediaManager(TAG);
    }

    @Override
    protected int startGrouping(MediaManager mediaManager) {
        // -1: no service; a task id made from the clock may be negative.
        // each span comes with the media its row shows (its cover list)
        Bundle extras = mExtras == null ? new Bundle() : new Bundle(mExtras);
        extras.putBoolean("key_boolean_enable_coverlist", true);
        extras.putBoolean("KEY_BOOLEAN_RETURN_COVERLIST", true);
        extras.putInt("key_integer_coverlist_size", COVER_LIST_SIZE);
        return mediaManager.startGrouping(SOURCE_TYPE_TIMELINE, mMediaTypes, getLevel(), extras);
    }

    @Override
    protected void onGroupCollectionsReady(ArrayList<Collection> collections) {
        onListReady(items(collections, mMediaTypes, TimelineCollection::new));
    }

    private void onListReady(final ArrayList<TimelineCollection> list) {
        onWritePreloadCache(mContext, list, getPreloadCacheSize());
        onWriteFullCache(mContext, list);
        showList(RETRIEVER_MODE.LATEST, list);
    }

    private void showList(RETRIEVER_MODE mode, final ArrayList<TimelineCollection> list) {
        final ArrayList<FastScrollInfo> sections = buildSections(list);
        onLoadFinished(mode, new Runnable() {
            public void run() {
                mList = list;
                mSections = sections;
            }
        });
    }

    @Override
    public void release() {
        super.release();
        mScenes.clear();
    }
}
