/*
 * Shows all geotagged photos on a map: onCreate builds the point cluster, the receivers and the
 * collection expander, and once the map is ready the saved camera is restored from shared
 * preferences. The expander hands media lists to onExpandResultUpdated, which drops points that
 * cannot be shown, loads the rest into mGeoPointCluster and starts clustering. The cluster's
 * completion listener stores the groups and redraws bubbles through a subclass task on a
 * single-thread executor. launchAlbumThumbnail turns one group's region into a where clause,
 * records it and opens the photo list. Subclasses supply the concrete map, the camera moves and
 * the bubble drawing.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.Toast;

import com.htc.album.mapview.CollectionExpander;
import com.htc.album.mapview.locationtab.MediaChangeCallback;
import com.htc.album.mapview.locationtab.MediaContentObserver;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.RectD;
import com.htc.albummapview.R;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses must call onMapReadyCallback once their map exists. Restoring the camera and the
 * first-launch move both wait for it, while the expander may deliver photos before or after that
 * point.
 */
public abstract class BaseAlbumMapView extends HtcGMapViewActivity implements CollectionExpander.ExpandResultWrapperCallback, MediaChangeCallback {
    private static final String TAG = BaseAlbumMapView.class.getSimpleName();

    /**
     * These stay null until restoreMapPositionAndZoomLevel assigns them, and onPause writes the
     * camera state under them.
     */
    private String CENTER_LATITUDE_PREF_KEY;
    private String CENTER_LONGITUDE_PREF_KEY;
    private String ZOOM_LEVEL_PREF_KEY;

    /**
     * Zoom used in place of the saved one the first time the screen is shown; read from resources
     * in onCreate.
     */
    private int FIRST_LAUNCH_ZOOM_LEVEL;

    protected GeoPointCluster mGeoPointCluster;

    /**
     * Pan step for directional keys, set in onCreate to one sixteenth of the screen width.
     */
    protected int mDpadMovePixels = 0;

    /**
     * Most recent bubble drawing task, kept so that a newer draw or onPause can cancel it.
     */
    private AsyncTask<Void, Pair<HtcGMapGroup, Object>, Void> mDrawBubbleTask;

    /**
     * A single worker thread, so bubble tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService DRAW_BUBBLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Read from the launch intent. When true, a back press starts the gallery location view before
     * this screen closes.
     */
    private boolean mShouldRelaunchGallery;
    private int GROUPING_WIDTH;
    private int GROUPING_HEIGHT;
    private DLNAReceiver mDLNAReceiver;
    private MediaContentObserver mMediaContentObserver;
    private CollectionExpander mCollectionExpander;
    /**
     * True only on a first launch, and only until the camera has been animated to mLastPosition
     * once.
     */
    private boolean mIsMoveToLastPositionNecessary;
    private BubbleCreator mBubbleCreator;
    /**
     * False while onExpandResultUpdated rebuilds the point set, so clustering() refuses to run on
     * a partial set.
     */
    private boolean mIsPhotoLoaded;
    /**
     * Groups from the latest completed clustering; null until the first completion.
     */
    private Collection<HtcGMapGroup> mAllGroup;
    /**
     * Position of the first accepted photo in a media list; set only while the first-launch move
     * is still pending.
     */
    private CommonLatLng mLastPosition;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.logD(TAG, ">>>>onCreate");
        super.onCreate(savedInstanceState);
        mShouldRelaunchGallery = getIntent().getBooleanExtra("should_relaunch_gallery", false);
        // Must run before initGeoPointCluster, which hands GROUPING_WIDTH and GROUPING_HEIGHT to
        // the cluster as the bubble size.
        initGroupingWidthAndHeight();
        initGeoPointCluster();
        FIRST_LAUNCH_ZOOM_LEVEL = getResources().getInteger(R.integer.albummapview_first_launch_zoom_level);
        mDLNAReceiver = new DLNAReceiver(this);
        mDLNAReceiver.register();
        mMediaContentObserver = new MediaContentObserver(this, this);
        mCollectionExpander = new CollectionExpander(this, this);
        // The layout is in place before the subclass initialises its map object.
        setContentView(getLayoutId());
        initMapObjectIfNeed();
        initDpadMovePixel();
        mBubbleCreator = new BubbleCreator(this);
    }

    protected void onMapReadyCallback(){
        Logger.logD(TAG, ">>>>onMapReadyCallback");
        // Restore runs first because it sets mIsMoveToLastPositionNecessary, which the following
        // move checks.
        restoreMapPositionAndZoomLevel();
        moveToLastPositionIfNeed();
    }

    protected abstract void initMapObjectIfNeed();

    protected abstract void setUpMapListener();

    protected abstract double getCenterLatitude();

    protected abstract double getCenterLongitude();

    protected abstract int getLayoutId();

    protected abstract float getDefaultCenterLatitude();

    protected abstract float getDefaultCenterLongitude();

    protected abstract void moveCamera(double latitude, double longitude, int zoomLevel);

    protected abstract void animateCamera(double latitude, double longitude);

    protected abstract AsyncTask<Void, Pair<HtcGMapGroup, Object>, Void> newDrawBubbleTask();

    protected abstract boolean isMapAvailable();
    
    protected abstract void clearBubbles();

    @Override
    public void onBackPressed() {
        // The gallery is started before super.onBackPressed finishes this screen, so the location
        // view comes up as this one closes.
        if (mShouldRelaunchGallery) {
            Logger.logD(TAG, "launch gallery by HtcAlbumMapView");
            Intent galleryIntent = new Intent("com.htc.album.action.VIEW_LOCATION");
            galleryIntent.setDataAndType(null, "*/*");
            startActivity(galleryIntent);
        } else {
            Logger.logD(TAG, "back to gallery directly");
        }
        super.onBackPressed();
    }

    private void initGroupingWidthAndHeight() {
        Drawable drawable = getResources().getDrawable(R.drawable.gallery_b_circle_l_outer);
        // The outer circle's intrinsic size is the area one bubble covers when points are grouped.
        GROUPING_WIDTH = drawable.getIntrinsicWidth();
        GROUPING_HEIGHT = drawable.getIntrinsicHeight();
        Logger.logD(TAG, "width=" + GROUPING_WIDTH + ",height=" + GROUPING_HEIGHT);
    }

    private void initGeoPointCluster() {
        mGeoPointCluster = new GeoPointCluster(this);
        mGeoPointCluster.setBubbleWidthAndHeight(GROUPING_WIDTH, GROUPING_HEIGHT);
        mGeoPointCluster.setOnGroupCompleteListener(new Listener_OnGroupComplete());
    }

    private void initDpadMovePixel() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division: a 1080-pixel-wide screen gives 67.
        mDpadMovePixels = metrics.widthPixels / 16;
    }

    private void restoreMapPositionAndZoomLevel() {
        String IS_FIRST_LAUNCH_PREF_KEY = "IsFirstLaunch_all_photo";
        CENTER_LATITUDE_PREF_KEY = "CenterLatitude_all_photo";
        CENTER_LONGITUDE_PREF_KEY = "CenterLongitude_all_photo";
        ZOOM_LEVEL_PREF_KEY = "ZoomLevel_all_photo";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing flag means this is the first launch.
        final boolean isFirstLaunch = pref.getBoolean(IS_FIRST_LAUNCH_PREF_KEY, true);
        mIsMoveToLastPositionNecessary = isFirstLaunch;
        // A missing saved zoom falls back to 4. A first launch always uses FIRST_LAUNCH_ZOOM_LEVEL
        // and also arms the move to mLastPosition.
        final int zoomLevel = isFirstLaunch ? FIRST_LAUNCH_ZOOM_LEVEL : pref.getInt(ZOOM_LEVEL_PREF_KEY, 4);
        if (isFirstLaunch) {
            // The flag is cleared at once, so the next start restores the saved state even if the
            // first-launch move never happened.
            pref.edit().putBoolean(IS_FIRST_LAUNCH_PREF_KEY, false).apply();
        }
        // The centre is stored as a float and widened back to double. The subclass defaults apply
        // when nothing was saved.
        double targetLatitude = (double) pref.getFloat(CENTER_LATITUDE_PREF_KEY, getDefaultCenterLatitude());
        double targetLongitude = (double) pref.getFloat(CENTER_LONGITUDE_PREF_KEY, getDefaultCenterLongitude());
        // The cluster's zoom is set to match the camera's.
        mGeoPointCluster.setZoomLevel(zoomLevel);
        moveCamera(targetLatitude, targetLongitude, zoomLevel);
    }

    @Override
    protected void onPause() {
        Logger.logD(TAG, ">>>>onPause");
        // The running draw is cancelled so it does not keep working while the screen is paused.
        if (mDrawBubbleTask != null) {
            mDrawBubbleTask.cancel(true);
        }
        mMediaContentObserver.onPause();
        mCollectionExpander.onPause();
        mBubbleCreator.clearBubbleCache();
        // Saved only while the map is available, since the centre is read from the map. The zoom
        // stored is the cluster's, not the map's.
        if (isMapAvailable()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored as floats, so the saved centre keeps only about seven significant digits.
            pref.edit().putInt(ZOOM_LEVEL_PREF_KEY, mGeoPointCluster.getZoomLevel())
                    .putFloat(CENTER_LATITUDE_PREF_KEY, (float) getCenterLatitude())
                    .putFloat(CENTER_LONGITUDE_PREF_KEY, (float) getCenterLongitude()).apply();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logD(TAG, ">>>>onResume");
        super.onResume();
        mMediaContentObserver.onResume();
        mCollectionExpander.onResume();
    }

    @Override
    protected void onDestroy() {
        Logger.logD(TAG, ">>>>onDestroy");
        mDLNAReceiver.unregister();
        // shutdown lets an already queued task finish but rejects any later submission.
        DRAW_BUBBLE_TASK_EXECUTOR.shutdown();
        super.onDestroy();
    }

    protected void launchAlbumThumbnail(HtcGMapGroup group) {
        Intent intentAlbum = new Intent("com.htc.album.action.LAUNCH_LOCATION_PHOTO");
        // The current time in milliseconds doubles as the collection id.
        String mapId = String.valueOf(System.currentTimeMillis());
        String mapName = getString(R.string.albummapview_map_category);
        String whereClause = createWhereClause(group);
        com.htc.lib1.mediamanager.Collection mapCollection = convertGroup2Collection(mapId, mapName, whereClause, group.size());
        intentAlbum.putExtra("collection_data", mapCollection);
        intentAlbum.putExtra("Loc_Address_Category", "Map");

        // The defaults stay when the group's first point is not a MyGeoPoint: time 0 and no cover.
        long photoTime = 0L;
        MediaObject coverMedia = null;
        if (group.first() instanceof MyGeoPoint) {
            MyGeoPoint firstMyGeoPoint = (MyGeoPoint)(group.first());
            photoTime = firstMyGeoPoint.getDate();
            coverMedia = firstMyGeoPoint.getCoverMediaObject();
        }
        mapCollection.setTime(photoTime);
        mapCollection.setCoverMedia(coverMedia);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            intentAlbum.putExtra("start_intro_animation", true);
        }
        // The database write runs on its own thread and is not awaited, so the launched screen may
        // start before the row exists.
        saveMapCollection(mapId, mapName, whereClause, group.size());
        Logger.logD(TAG, "passing map collection id:" + mapCollection.getId());
        try {
            Logger.logD(TAG, "start intent com.htc.album.action.LAUNCH_LOCATION_PHOTO");
            // A failure to start is logged and swallowed.
            startActivityForResult(intentAlbum, 0);
            Logger.logD(TAG, "after start intent com.htc.album.action.LAUNCH_LOCATION_PHOTO");
        } catch (Exception e) {
            Logger.logW(TAG, "Unable to launch com.htc.album.action.LAUNCH_LOCATION_PHOTO", e);
        }
    }

    private String createWhereClause(HtcGMapGroup group) {
        // Rectangles the cluster returns for this group are left out of the group's region in the
        // statement.
        List<RectD> listExclusiveRanges = mGeoPointCluster.getExclusiveRects(group);
        RectD viewRange = new RectD(group.getRegionLeft(), group.getRegionTop(), group.getRegionRight(), group.getRegionBottom());
        // Copied into an array because getWhereStatement takes one.
        RectD[] exclusiveRectArray = new RectD[listExclusiveRanges.size()];
        for (int index = 0; index < listExclusiveRanges.size(); ++index) {
            exclusiveRectArray[index] = listExclusiveRanges.get(index);
        }
        return RectD.getWhereStatement(viewRange, exclusiveRectArray);
    }

    private void saveMapCollection(final String mapId, final String mapName, final String whereClause, final int groupSize) {
        new Thread() {
            @Override
            public void run() {
                MapCacheDbHelper helper = new MapCacheDbHelper(BaseAlbumMapView.this);
                helper.insertMapCollection(mapId, mapName, whereClause, groupSize);
            }
        }.start();
    }

    private com.htc.lib1.mediamanager.Collection convertGroup2Collection(String mapId, String mapName, String whereClause, int groupSize) {
        com.htc.lib1.mediamanager.Collection mapCollection = new com.htc.lib1.mediamanager.Collection("collection_location_map", mapId, mapName);
        mapCollection.setSourceType(3);
        mapCollection.setLevel(6);
        mapCollection.setImageCount(groupSize);
        Bundle bundle = new Bundle();
        bundle.putString("key_custom_files_where", whereClause);
        mapCollection.setBundleExtra(bundle);
        return mapCollection;
    }

    @Override
    public void onExpandResultUpdated(ArrayList<MediaObject> mediaObjectList) {
        mIsPhotoLoaded = false;
        Logger.logD(TAG, ">>>>onExpandResultUpdated with size: " + mediaObjectList.size());
        ArrayList<MediaObject> filteredMediaObjectList = getFilteredMediaObjectList(mediaObjectList);
        Logger.logD(TAG, "get filtered media object list with size: " + filteredMediaObjectList.size());

        // An empty list after filtering shows the toast. The cluster is still emptied and
        // clustering still runs, so the old bubbles are cleared.
        if (filteredMediaObjectList.isEmpty()){
            showNoGeographicToast();
        }else{
            if (mIsMoveToLastPositionNecessary) {
                // The first filtered entry becomes the first-launch target; it is read only while
                // that move is pending.
                MediaObject latestMediaObject = filteredMediaObjectList.get(0);
                mLastPosition = CommonLatLng.newLatLng(latestMediaObject.getLatitude(), latestMediaObject.getLongitude());
                // If the map is not ready yet, this returns early, and onMapReadyCallback tries
                // the move again later.
                moveToLastPositionIfNeed();
            }
        }

        // Points are rebuilt from scratch on each delivery, so removed photos drop out.
        mGeoPointCluster.removeAllGeoPoints();
        for(MediaObject mediaObject:filteredMediaObjectList){
            mGeoPointCluster.addGeoPoint(new MyGeoPoint(mediaObject));
        }
        mIsPhotoLoaded = true;

        // Results arrive later through Listener_OnGroupComplete.
        clustering();
    }

    protected void clustering() {
        if (!mIsPhotoLoaded){
            Logger.logD(TAG, "photo not loaded, can't clustering");
            return;
        }
        if (!isMapAvailable()) {
            Logger.logD(TAG, "map not available, can't clustering");
            return;
        }
        // Bubble removal is posted to the UI thread, while clustering itself starts on the calling
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearBubbles();
            }
        });
        mGeoPointCluster.clustering();
    }

    private ArrayList<MediaObject> getFilteredMediaObjectList(ArrayList<MediaObject> mediaObjectList) {
        ArrayList<MediaObject> newMediaObjectList = new ArrayList<MediaObject>();
        for (MediaObject mediaObject : mediaObjectList) {
            if (isValidGeoMediaObjectInMapView(mediaObject)) {
                newMediaObjectList.add(mediaObject);
            }
        }
        return newMediaObjectList;
    }

    /**
     * Examples: (0, 0) is rejected as the origin, (85, 10) fails the latitude bound, and (-80,
     * 180) passes because both bounds are inclusive.
     */
    private boolean isValidGeoMediaObjectInMapView(MediaObject mediaObject) {
        double latitude = mediaObject.getLatitude();
        double longitude = mediaObject.getLongitude();
        if (!isOrigin(latitude, longitude) && isValidLatitudeInMapView(latitude) && isValidLongitudeInMapView(longitude)) {
            return true;
        }
        return false;
    }

    private boolean isOrigin(double latitude, double longitude) {
        // The float zeros widen to 0.0, and -0.0 also compares equal, so any pair of signed zeros
        // counts.
        return latitude == 0f && longitude == 0f;
    }

    private boolean isValidLatitudeInMapView(double latitude) {
        return latitude >= -80 && latitude <= 80;
    }

    private boolean isValidLongitudeInMapView(double longitude) {
        return longitude >= -180 && longitude <= 180;
    }

    private void moveToLastPositionIfNeed() {
        // Three guards follow. The map-ready path and the photo-delivery path both call this, and
        // the move happens on whichever call finds every precondition met.
        if (!mIsMoveToLastPositionNecessary) {
            Logger.logD(TAG, "not first launch, no need to move");
            return;
        }

        if (mLastPosition == null) {
            Logger.logD(TAG, "last position is not ready, can't move");
            return;
        }
        if (!isMapAvailable()){
            Logger.logD(TAG, "map is not ready, can't move");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateCamera(mLastPosition.getLatitude(), mLastPosition.getLongitude());
            }
        });
        // Cleared after posting, so the animation is requested at most once. The runnable reads
        // mLastPosition when it runs.
        mIsMoveToLastPositionNecessary = false;
    }


    /**
     * Cluster point wrapping one media object; ordering and equality go by photo, not by
     * coordinates.
     */
    static class MyGeoPoint extends HtcGMapGeoPoint {
        private MediaObject mMediaObject;
        public MyGeoPoint(MediaObject mediaObject) {
            super(mediaObject.getLatitude(), mediaObject.getLongitude());
            mMediaObject = mediaObject;
        }

        private String getPhotoUniqueId() {
            // Online media are identified by doc id, others by the numeric id as text.
            return isOnline() ? mMediaObject.getDocId() : String.valueOf(mMediaObject.getId());
        }

        private boolean isOnline() {
            // bits 0x1e mark media held by an online service
            return (mMediaObject.getServiceType() & 0x1e) > 0;
        }

        private long getPhotoTime() {
            // photo time 为 0, 置于最后面
            return mMediaObject.getDateTime();
        }

        @Override
        public int compareTo(HtcGMapGeoPoint another) {
            // Assumes every point compared is a MyGeoPoint; any other type throws
            // ClassCastException.
            MyGeoPoint myAnother = (MyGeoPoint)another;
            // A later time sorts first, so 200 comes before 100. Equal times fall back to the ids'
            // text order, where "10" precedes "9".
            if (this.getPhotoTime() < myAnother.getPhotoTime()) {
                return 1;
            } else if (this.getPhotoTime() > myAnother.getPhotoTime()) {
                return -1;
            } else {
                return this.getPhotoUniqueId().compareTo(myAnother.getPhotoUniqueId());
            }
        }

        @Override
        public boolean equals(Object o) {
            // Two points with the same unique id are equal even at different coordinates.
            if (!(o instanceof MyGeoPoint)) {
                return false;
            }
            MyGeoPoint other = (MyGeoPoint)o;
            return getPhotoUniqueId().equals(other.getPhotoUniqueId());
        }

        public MediaObject getCoverMediaObject() {
            return mMediaObject;
        }

        public long getDate() {
            return mMediaObject.getDateTime();
        }
    }

    /**
     * Returns the groups from the latest clustering, or null before the first one completes.
     */
    protected Collection getAllGroups() {
        return mAllGroup;
    }

    protected void drawBubbles(){
        // The previous task is cancelled with interruption before the next starts, so only the
        // newest draw stays live.
        if (mDrawBubbleTask != null){
            mDrawBubbleTask.cancel(true);
        }
        mDrawBubbleTask = newDrawBubbleTask();
        mDrawBubbleTask.executeOnExecutor(DRAW_BUBBLE_TASK_EXECUTOR);
    }

    private void showNoGeographicToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseAlbumMapView.this, R.string.no_geographics_toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public com.htc.lib1.mediamanager.Collection getCollectionForExpand(MediaManager mediaManager) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("quick_get_collection", true);
        return mediaManager.getCollection(0, "collection_all_photos", "collection_all_photos", bundle);
    }

    @Override
    public void onMediaChange() {
        Logger.logD(TAG, ">>>>onMediaChange");
        // Re-expanding leads back to onExpandResultUpdated with a fresh list.
        mCollectionExpander.reExpand();
        Logger.logD(TAG, "<<<<onMediaChange");
    }

    @Override
    protected void onStart() {
        Logger.logD(TAG, ">>>>onStart");
        super.onStart();
        // Started here and stopped in onStop, so the two calls stay paired with the visible
        // lifetime.
        mGeoPointCluster.startHtcFeature();
    }

    @Override
    protected void onStop() {
        Logger.logD(TAG, ">>>>onStop");
        mGeoPointCluster.stopHtcFeature();
        super.onStop();
    }

    private class Listener_OnGroupComplete implements GeoPointCluster.OnGroupCompleteListener {
        @Override
        public void onGroupComplete() {
            Logger.logD(TAG, ">>>>onGroupComplete");
            // Groups are saved before the redraw, so getAllGroups returns the new set to anything
            // the draw task reads.
            mAllGroup = mGeoPointCluster.getAllGroups();
            clearBubbles();
            drawBubbles();
        }
    }

    protected Bitmap createBubble(HtcGMapGroup group) {
        // Bitmaps are cached by group size in BubbleCreator, and onPause empties that cache.
        return mBubbleCreator.createBubble(group);
    }
}
