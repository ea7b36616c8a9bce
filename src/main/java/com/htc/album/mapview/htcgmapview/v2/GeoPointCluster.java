/*
 * Groups map points into clusters on a background thread and publishes the result for readers.
 * Points go into a latitude-sorted set. clustering posts a GeoPhotoClusteringTask on the thread
 * created by startHtcFeature. That task snapshots the points and builds groups from the current
 * projection and bubble size. It then swaps the groups into mAllGroups under GROUPING_LOCK and
 * posts the completion callback to the UI thread. startHtcFeature must run first, or no task is
 * posted. stopHtcFeature aborts the task and tears the thread down. getAllGroups and
 * getExclusiveRects read the published groups under the same lock.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.RectD;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class GeoPointCluster {

    public interface OnGroupCompleteListener {
        /**
         * If the grouping task is over, callback the listener.
         */
        void onGroupComplete();
    }

    private static final String TAG = GeoPointCluster.class.getSimpleName();

    /**
     * Lock guarding access to {@link #mAllGroups}.
     */
    private final Object GROUPING_LOCK = new Object();

    /**
     * Posts the group-complete callback on the UI thread.
     */
    private Handler mUiHandler;
    /**
     * Runs the grouping task on the non-UI thread.
     */
    private Handler mNonUiHandler;
    /**
     * Created by startHtcFeature and quit by stopHtcFeature; its looper backs mNonUiHandler.
     */
    private HandlerThread mHandlerThread;

    /**
     * Set of points which we selected to group.
     */
    private TreeSet<HtcGMapGeoPoint> mGeoPointSet = new TreeSet<HtcGMapGeoPoint>(GeoPointComparatorByLatitude.INSTANCE);

    /**
     * Callback task to notify grouping completed.
     */
    private CallbackOnGroupCompleteTask mCallbackOnGroupCompleteTask = new CallbackOnGroupCompleteTask();
    /**
     * The listener if grouping completes.
     */
    private OnGroupCompleteListener mOnGroupCompleteListener;
    /**
     * The task used to group the geo-point set.
     */
    private GeoPhotoClusteringTask mGeoPhotoClusteringTask;

    // Grouping width by pixel unit
    private int mGroupingWidth = 0;
    // Grouping height by pixel unit
    private int mGroupingHeight = 0;

    /**
     * Within this class it is only stored and returned; grouping does not read it.
     */
    private int mPreviousZoomLevel = 0;
    /**
     * Read by the background task through getProjection when the task runs. If it is null then,
     * that run publishes nothing.
     */
    private ProjectionWrapper mProjection;
    private WeakReference<Context> mContextWeakRef;
    /**
     * Latest published groups, ordered by HtcGMapGroupComparatorByLatitude. It is null before the
     * first run and after a run on an empty point set. The task replaces it as a whole rather than
     * editing it.
     */
    private TreeSet<HtcGMapGroup> mAllGroups;

    /**
     * Constructor.
     *
     * @param context interface to global information about an application
     *            environment
     */
    public GeoPointCluster(Context context) {
        // Held weakly so the cluster does not keep the context alive; startHtcFeature does nothing
        // once the context is gone.
        mContextWeakRef = new WeakReference<Context>(context);
    }

    /**
     * Set the grouping width and height.
     *
     * @param nWidth the grouping width.
     * @param nHeight the grouping height.
     */
    public void setBubbleWidthAndHeight(int nWidth, int nHeight) {
        // The task reads these when it runs, not when it is posted, so a change made after
        // clustering still affects a task that is queued.
        mGroupingWidth = nWidth;
        mGroupingHeight = nHeight;
    }

    /**
     * This method helps to add the geo-point.
     *
     * @param point The point to add
     */
    public void addGeoPoint(HtcGMapGeoPoint point) {
        // Locks the set itself, the same monitor group() holds while cloning, so a snapshot never
        // sees an add that is only half done. Distinct instances at the same spot are all kept,
        // because the comparator ends on object IDs.
        synchronized (mGeoPointSet) {
            mGeoPointSet.add(point);
        }
    }

    /**
     * This method helps to remove the all geo-points in the collection.
     */
    public void removeAllGeoPoints() {
        synchronized (mGeoPointSet) {
            mGeoPointSet.clear();
        }
    }

    /**
     * Starts grouping all points in the collection in the background.
     */
    public void clustering() {
        Logger.logW(TAG, "clustering geoPointSet with size: " + mGeoPointSet.size());
        // With zero delay the task runs as soon as the handler thread is free; any earlier task is
        // aborted first.
        startUpdateGroupsInBackground(0);
    }

    public void setOnGroupCompleteListener(OnGroupCompleteListener listenerOnGroupComplete) {
        mOnGroupCompleteListener = listenerOnGroupComplete;
    }

    /**
     * Returns the parts of the given group's region that overlap regions of groups placed before
     * it, dropping any rect that lies inside another. The loop walks mAllGroups in order and ends
     * at the first group whose pin is not strictly before this group's pin, comparing latitude
     * first and longitude on ties.
     */
    public ArrayList<RectD> getExclusiveRects(HtcGMapGroup group) {
        ArrayList<RectD> listOverlapRect = new ArrayList<RectD>(16);

        synchronized (GROUPING_LOCK) {
            double fLatitude = group.getPinPoint().getLatitude();
            double fLongitude = group.getPinPoint().getLongitude();
            for (HtcGMapGroup groupTest : mAllGroups) {
                // Skips earlier groups whose whole region lies below this group's region.
                if (groupTest.m_fRegionTop < group.m_fRegionBottom) {
                    continue;
                }
                if (groupTest.getPinPoint().getLatitude() > fLatitude ||
                        groupTest.getPinPoint().getLatitude() == fLatitude && groupTest.getPinPoint().getLongitude() >= fLongitude) {
                    break;
                }

                // A null result means the two regions do not overlap.
                RectD rectOverlap = group.intersectGroupRegion(groupTest);
                if (rectOverlap != null) {
                    Logger.logD(TAG, String.format("intersected with (%f, %f, %f, %f) --> (%f, %f, %f, %f)", groupTest.m_fRegionTop,
                            groupTest.m_fRegionBottom, groupTest.m_fRegionLeft, groupTest.m_fRegionRight, rectOverlap.top, rectOverlap.bottom,
                            rectOverlap.left, rectOverlap.right));

                    listOverlapRect.add(rectOverlap);
                }
            }
        }

        Logger.logD(TAG, String.format("getExclusiveRects(): %d rects found", listOverlapRect.size()));

        /********** filter out rects contained in others ****************/
        int nSize = listOverlapRect.size();

        // Pairwise pass. If the later rect lies inside the earlier one, the later is removed and j
        // steps back to recheck the element shifted into its slot. If the earlier lies inside the
        // later, the earlier is removed and the inner loop restarts. For example, [A, B, C] with B
        // inside A becomes [A, C], and C is then compared with A. Of two equal rects, the first
        // one stays.
        for (int nChecki = 0; nChecki < nSize; ++nChecki) {
            for (int nCheckj = nChecki + 1; nCheckj < nSize; ++nCheckj) {
                RectD rect1 = listOverlapRect.get(nChecki);
                RectD rect2 = listOverlapRect.get(nCheckj);

                if (rect2.isRectSubSetOf(rect1)) {
                    listOverlapRect.remove(nCheckj);

                    nSize--;
                    // recheck the element shifted into this index
                    nCheckj--;
                } else if (rect1.isRectSubSetOf(rect2)) {
                    nSize--;

                    listOverlapRect.remove(nChecki);
                    // Stepping i back means the outer increment lands on the element that shifted
                    // into position i, so it is not skipped.
                    nChecki--;
                    break;
                }
            }
        }

        /****************************************/

        Logger.logD(TAG, String.format("getExclusiveRects(): %d rects rest", listOverlapRect.size()));

        return listOverlapRect;
    }

    /**
     * Prepare and start {@link #mHandlerThread} to start thread.
     */
    public void startHtcFeature() {
        Logger.logD(TAG, ">>>>startHtcFeature");

        Context context = mContextWeakRef.get();
        if (context != null) {
            // Completion callbacks go to the main looper, so the listener runs on the UI thread.
            mUiHandler = new Handler(context.getMainLooper());

            if (mHandlerThread != null) {
                Logger.logW(TAG, "Previous HTC feature is not stopped well!!!");
            }
            mHandlerThread = new HandlerThread("HtcGMapView_BGThread");

            mHandlerThread.start();

            // Until this handler exists, startUpdateGroupsInBackground posts nothing.
            mNonUiHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    /**
     * Stop all looper / handler / thread by {@link #startHtcFeature()} is
     * called.
     */
    public void stopHtcFeature() {

        Logger.logD(TAG, ">>>>stopHtcFeature");

        // Aborting first makes a run in progress stop at its next check and skip posting the
        // callback.
        if (mGeoPhotoClusteringTask != null) {
            mGeoPhotoClusteringTask.abort();
        }

        if (mUiHandler != null) {
            // Drops a completion callback that the task posted before it saw the abort.
            mUiHandler.removeCallbacks(mCallbackOnGroupCompleteTask);
            mUiHandler = null;
        }

        if (mNonUiHandler != null) {
            mNonUiHandler.removeCallbacks(mGeoPhotoClusteringTask);
            mNonUiHandler = null;
        }

        if (mHandlerThread != null) {
            // quit drops pending messages and ends the looper, so the thread can finish.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * Add {@link #mGeoPhotoClusteringTask} to non-ui thread.
     *
     * @param nMillisec The delay times to add the thread.
     */
    protected void startUpdateGroupsInBackground(int nMillisec) {
        Logger.logD(TAG, ">>>>startUpdateGroupsInBackground in : " + nMillisec + " ms");

        // abort previous one
        if (mGeoPhotoClusteringTask != null) {
            Logger.logD(TAG, "aborting running runnable");
            // The old run stops at its next check instead of publishing groups built from stale
            // settings.
            mGeoPhotoClusteringTask.abort();
        }

        if (mNonUiHandler != null) {
            // Removes the old task if it is still queued. A new instance is needed because an
            // aborted task stays aborted.
            mNonUiHandler.removeCallbacks(mGeoPhotoClusteringTask);
            mGeoPhotoClusteringTask = new GeoPhotoClusteringTask();
            mNonUiHandler.postDelayed(mGeoPhotoClusteringTask, nMillisec);
        }
    }

    /**
     * Group all points and add them into group.
     */
    protected class GeoPhotoClusteringTask implements Runnable {

        /**
         * Volatile, so an abort() from another thread is seen by the checks inside group().
         */
        private volatile boolean m_bAborted = false;

        void abort() {
            m_bAborted = true;
        }

        @Override
        public void run() {
            Logger.logD(TAG, ">>>>start grouping task");

            if (!m_bAborted) {
                Logger.logD(TAG, "Runnable_UpdateGroups()");
            }

            if (!m_bAborted) {
                group(mGroupingWidth, mGroupingHeight);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    // test object pool correct
                    PoolableGeoPoint.dumpStatic();
                }
            }

            if (!m_bAborted) {
                // The handler is copied to a local so that a concurrent stopHtcFeature nulling the
                // field cannot strike between the null check and post.
                Handler uiHandler = mUiHandler;
                if (uiHandler != null) {
                    uiHandler.post(mCallbackOnGroupCompleteTask);
                }
            } else {
                Logger.logW(TAG, "Runnable_UpdateGroups aborted");
            }
        }

        /**
         * Group the points into groups by their surrounding regions.
         *
         * @param nRegionWidth the region width in pixels.
         * @param nRegionHeight the region height in pixels.
         */
        void group(int nRegionWidth, int nRegionHeight) {
            Logger.logD(TAG, ">>>>real group");

            long lStart = System.currentTimeMillis();
            TreeSet<HtcGMapGroup> workingGroups = new TreeSet<HtcGMapGroup>(HtcGMapGroupComparatorByLatitude.INSTANCE);
            TreeSet<HtcGMapGeoPoint> workingGeoPoints;

            if (mGeoPointSet == null) {
                Logger.logD(TAG, "mGeoPointSet is null");
                return;
            }
            synchronized (mGeoPointSet) {
                // Works on a shallow copy taken under the set's monitor, so adds or clears made
                // during grouping do not affect this run.
                workingGeoPoints = (TreeSet<HtcGMapGeoPoint>) mGeoPointSet.clone();
            }
            if (workingGeoPoints == null || workingGeoPoints.size() == 0) {
                Logger.logD(TAG, ">>>>no photo");

                // An empty snapshot publishes null, and getAllGroups then returns an empty set.
                synchronized (GROUPING_LOCK) {
                    // reset groups for no photo situation
                    if (mAllGroups != null) {
                        mAllGroups = null;
                    }
                }

                return;
            }

            Logger.logD(TAG, "grouping photos: " + workingGeoPoints.size());

            ProjectionWrapper projection = getProjection();
            // Returns without touching mAllGroups, so the previous groups stay published.
            if (null == projection) {
                Logger.logD(TAG, "no projection");
                return;
            }

            LatLongDiffCalculator calculator = new LatLongDiffCalculator();

            for (HtcGMapGeoPoint gpt : workingGeoPoints) {
                if (m_bAborted) {
                    Logger.logD(TAG, "aborted");
                    return;
                }

                double dLatitude = gpt.getLatitude();
                double dLongitude = gpt.getLongitude();
                calculator.calculateLatLongDiffByDynamicProjection(projection, gpt, nRegionWidth, nRegionHeight);

                double latDiff = calculator.getLatDiff();
                double longDiff = calculator.getLongDiff();

                // The candidate window spans three latDiff on each side of the point. For example,
                // latitude 25 with latDiff 0.5 gives 23.5 to 26.5.
                double fBottomLatitude = dLatitude - 3 * latDiff;
                double fTopLatitude = dLatitude + 3 * latDiff;

                // Only the low end is clamped here; setLocation clamps both ends of the sentinel
                // points to ±80 in any case.
                if (fBottomLatitude < -80.0) { // Projection only between +-80
                                               // degree
                    fBottomLatitude = -80.0;
                }

                // Pooled sentinel points at longitudes -180 and 180 bound a subSet view of
                // workingGroups by latitude. They are recycled once the candidate loop ends.
                PoolableGeoPoint gptBeginGroup = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(fBottomLatitude, -180.0);
                HtcGMapGroup groupBegin = HtcGMapGroup.create(gptBeginGroup);
                PoolableGeoPoint gptEndGroup = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(fTopLatitude, 180.0);
                HtcGMapGroup groupEnd = HtcGMapGroup.create(gptEndGroup);
                SortedSet<HtcGMapGroup> setCandidate = workingGroups.subSet(groupBegin, groupEnd);

                // loop for all candidates
                boolean bGrouped = false;
                for (HtcGMapGroup group : setCandidate) {
                    if (m_bAborted) {
                        break;
                    }
                    // The search ends at the first candidate whose bottom edge is not below the
                    // point. Regions are open at the bottom and closed at the top, so a point
                    // exactly on a top edge still belongs.
                    if (dLatitude <= group.m_fRegionBottom) {
                        break;
                    }
                    if (dLatitude > group.m_fRegionTop) {
                        continue;
                    }
                    // In a normal region the longitude must lie in [left, right). A region that
                    // crosses the antimeridian has left > right after wrapping, and the point
                    // belongs if it is at or east of left, or west of right. For example, with
                    // left 170 and right -170, 175 and -175 match but 0 does not.
                    if (!(group.m_fRegionLeft > group.m_fRegionRight)) {
                        if (dLongitude < group.m_fRegionLeft || dLongitude >= group.m_fRegionRight) {
                            continue;
                        }
                    } else if (dLongitude < group.m_fRegionLeft && dLongitude >= group.m_fRegionRight) {
                        continue;
                    }

                    // The first matching candidate wins, so a point joins at most one group.
                    bGrouped = true;
                    group.add(gpt);
                    break;
                }
                if (gptBeginGroup != null) {
                    gptBeginGroup.recycle();
                }
                if (gptEndGroup != null) {
                    gptEndGroup.recycle();
                }

                if (m_bAborted) {
                    break;
                }

                // A point with no match founds a group with itself as pin. Its region is pin ±
                // latDiff by pin ± longDiff, a third of the search window's height. For example,
                // longitude 179.5 with longDiff 1 gives left 178.5 and right 180.5, which wraps to
                // -179.5, so the crossing case applies.
                if (!bGrouped) {
                    HtcGMapGroup groupNew = HtcGMapGroup.create(gpt);

                    groupNew.m_fRegionTop = dLatitude + latDiff;
                    groupNew.m_fRegionBottom = dLatitude - latDiff;

                    groupNew.m_fRegionLeft = dLongitude - longDiff;
                    groupNew.m_fRegionRight = dLongitude + longDiff;

                    if (groupNew.m_fRegionTop > 80.0) { // Projection only between
                                                        // +-80 degree
                        groupNew.m_fRegionTop = 80.0;
                    }
                    if (groupNew.m_fRegionLeft < -180.0) {
                        groupNew.m_fRegionLeft += 360.0;
                    }
                    if (groupNew.m_fRegionRight > 180.0) {
                        groupNew.m_fRegionRight -= 360.0;
                    }

                    workingGroups.add(groupNew);
                }
            }

            // An aborted run leaves the previous groups published. A full run replaces them in one
            // assignment under the lock, so readers see either the old set or the new one.
            if (!m_bAborted) {
                synchronized (GROUPING_LOCK) {
                    if (mAllGroups != null) {
                        mAllGroups = null;
                    }

                    mAllGroups = workingGroups;

                    Logger.logD(TAG, String.format("group(): total %d groups", mAllGroups.size()));
                }
                
                long end = System.currentTimeMillis();
                Logger.logD(TAG, "<<<<real group cost: " + (end - lStart));
            }
        }
    }

    /**
     * One reused instance lets stopHtcFeature remove it from the UI handler by identity. The
     * listener is read when the callback runs, not when it is posted.
     */
    private class CallbackOnGroupCompleteTask implements Runnable {

        @Override
        public void run() {
            if (mOnGroupCompleteListener != null) {
                mOnGroupCompleteListener.onGroupComplete();
            }
        }
    }

    public ProjectionWrapper getProjection() {
        return mProjection;
    }

    public void setProjection(ProjectionWrapper projection) {
        this.mProjection = projection;
    }

    public Collection<HtcGMapGroup> getAllGroups() {
        synchronized (GROUPING_LOCK) {
            // The shallow copy lets callers iterate without holding the lock. With no groups, a
            // new empty TreeSet is returned instead of null.
            return mAllGroups == null ? new TreeSet<HtcGMapGroup>() : (Collection<HtcGMapGroup>) mAllGroups.clone();
        }
    }

    public void setZoomLevel(int zoomLevel) {
        this.mPreviousZoomLevel = zoomLevel;
    }

    public int getZoomLevel() {
        return mPreviousZoomLevel;
    }
}
