/*
 * Draws map groups and "extra" geopoint markers on a Google MapView, and turns touches on them
 * into delayed group or geopoint tap callbacks on HtcGMapView. Groups live in a sorted set guarded
 * by its own lock. The extra-above list, the groups and the extra-under list are drawn in one
 * order and hit-tested in the reverse order, so whatever is painted on top is hit first. A
 * touch-down that hits a marker marks it pressed. Movement, cancel or a second pointer clears it,
 * and the overlay's tap callback later fires the listener through a Handler message. A
 * self-rescheduling runnable on the map view's UI handler steps AnimationDrawable frames for each
 * group while the overlay is active.
 */
package com.htc.album.mapview.htcgmapview;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

class GroupsOverlay extends Overlay
{
    /**
     * Sorted by HtcGMapView.m_comparatorGroupGrouping. draw walks it in ascending order and
     * hitTest in descending order, so the last group painted is the first one hit. Every access
     * goes through synchronized (m_groups).
     */
    private TreeSet<HtcGMapGroupImpl> m_groups = null;

    /**
     * Held weakly so the overlay does not keep the map view reachable; most callers check get()
     * for null before they use it.
     */
    private WeakReference<HtcGMapView> m_mapview = null;
    Rect m_rect = null;
    Drawable m_marker = null; // default marker
    /**
     * Set by activate and cleared by deactivate; the animation runnable reschedules itself only
     * while this is true.
     */
    boolean m_bActive = false;

    Runnable m_runnableCheckAnimation = new Runnable_CheckAnimation();
    /**
     * Touch-down position; ACTION_MOVE compares against it to cancel a press once the finger
     * drifts too far.
     */
    float m_fTouchDownX = 0;
    float m_fTouchDownY = 0;

    /**
     * Group pressed in the current gesture. It holds its own addReference that resetGroupTapping
     * releases, so it stays usable even after removeAll or clear.
     */
    HtcGMapGroupImpl m_groupTapping = null;

    /** 
     * The acceptable moving bound between touchdown point and touch up point for onTap() of the overlay.
     */
    private float m_fPressedMoveBoundX = 7;
    private float m_fPressedMoveBoundY = 7;

    Drawable m_markerExtra = null;

    /**
     * Extra markers share the single m_markerExtra drawable. "Above" entries paint over the groups
     * and "under" entries paint beneath them; both are read without the m_groups lock.
     */
    private ArrayList<HtcGMapGroupImpl> m_groupsExtraAbove = null;
    private ArrayList<HtcGMapGroupImpl> m_groupsExtraUnder = null;

    public GroupsOverlay (HtcGMapView gMapView)
    {
        m_mapview = new WeakReference<HtcGMapView>(gMapView);
        m_groups = new TreeSet<HtcGMapGroupImpl>(HtcGMapView.m_comparatorGroupGrouping);
        m_groupsExtraAbove = new ArrayList<HtcGMapGroupImpl>(32);
        m_groupsExtraUnder = new ArrayList<HtcGMapGroupImpl>(32);
    }

    public void setPressedMoveBound (float fThreshX, float fThreshY)
    {
        m_fPressedMoveBoundX = fThreshX;
        m_fPressedMoveBoundY = fThreshY;
    }

    /**
     * Setting m_nLastFrame to -1 makes updateMarker and checkMarker restart any frame animation
     * from frame 0 with the new drawable.
     */
    void setDefaultMarker (Drawable marker)
    {
        m_marker = marker;
        for (HtcGMapGroupImpl group : m_groups)
        {
            group. m_nLastFrame = -1;
            group. m_nLastTime = 0;
        }
    }
    
    void setExtraMarker (Drawable marker)
    {
        m_markerExtra = marker;
    }

    /**
     * Each group gains a reference before entering the set; removeAll pairs this with recycle. Any
     * pending press is dropped because the hit targets have changed.
     */
    void addAll (Collection<HtcGMapGroupImpl> collection)
    {
        synchronized (m_groups)
        {
            for (HtcGMapGroupImpl group : collection)
            {
                group.addReference();
            }
            m_groups.addAll(collection);
        }

        resetGroupTapping();
    }

    /**
     * Calls recycle on every given group, including any not present in the set, before removing
     * them.
     */
    void removeAll (Collection<HtcGMapGroupImpl> collection)
    {
        synchronized (m_groups)
        {
            for (HtcGMapGroupImpl group : collection)
            {
                group.recycle();
            }
            m_groups.removeAll(collection);
        }

        resetGroupTapping();
    }

    /**
     * The whole set goes to the static HtcGMapGroupImpl.recycle under the set's lock, then the
     * current press is released.
     */
    void clear ()
    {
        synchronized (m_groups)
        {
            HtcGMapGroupImpl.recycle(m_groups);
        }

        resetGroupTapping();
    }

    /**
     * Returns the topmost marker under view pixel (x, y), or null if there is none. It checks
     * extra-above markers, then groups from the top of the set down, then extra-under markers. For
     * each marker it first asks the matching listener; TS_UNDETERMINED (also used when there is no
     * listener) falls back to the drawable's bounds.
     */
    HtcGMapGroupImpl hitTest (HtcGMapView gMapView, Projection proj,
                              int x, int y)
    {
        Point ptGroup = new Point();
        Point ptHit = new Point();
        
        //check the extra items drawn above the groups first
        if(m_markerExtra != null)
        {
            for (HtcGMapGroupImpl group : m_groupsExtraAbove)
            {
                // The hit point is made relative to the group's head position, because drawAt
                // draws the marker's bounds offset from that pixel.
                proj.toPixels(group.m_gptHead.toGeoPoint (), ptGroup);
                ptHit.x = x - ptGroup. x;
                ptHit.y = y - ptGroup. y;
                HtcGMapView.TriState stateFromCallback;
                if (gMapView.m_listenerOnExtraGeoPointHitTest != null)
                    stateFromCallback = gMapView.m_listenerOnExtraGeoPointHitTest.
                    				onHitTest(group.m_gptHead, m_markerExtra, ptHit.x, ptHit.y);
                else
                    stateFromCallback = HtcGMapView.TriState.TS_UNDETERMINED;
                if (stateFromCallback == HtcGMapView.TriState.TS_UNDETERMINED)
                {
                    Rect bounds = m_markerExtra.getBounds();
                    // Bounds are half-open. For example, with bounds (-10,-20,10,0), head at pixel
                    // (100,200) and a touch at (105,195), ptHit is (5,-5), which lies inside. A
                    // touch at (110,195) gives x = 10 and misses, because right is exclusive.
                    if (ptHit.x >= bounds.left &&
                        ptHit.x < bounds.right &&
                        ptHit.y >= bounds.top &&
                        ptHit.y < bounds.bottom)
                        stateFromCallback = HtcGMapView.TriState.TS_TRUE;
                    else
                        stateFromCallback = HtcGMapView.TriState.TS_FALSE;
                }

                if (stateFromCallback == HtcGMapView.TriState.TS_TRUE)
                    return group;
            }
        }

        synchronized (m_groups)
        {
            // Descending order matches the reverse of draw's ascending order, so overlapping
            // markers resolve to the one visible on top.
            for (HtcGMapGroupImpl group : m_groups.descendingSet())
            {
                proj.toPixels(group.m_gptHead.toGeoPoint (), ptGroup);
                Drawable marker = group.m_drawable;
                // Groups with no drawable of their own use the default marker; if neither exists,
                // the group cannot be hit.
                if (marker == null)
                    marker = m_marker;
                if (marker != null)
                {
                    ptHit.x = x - ptGroup. x;
                    ptHit.y = y - ptGroup. y;
                    HtcGMapView.TriState stateFromCallback;
                    if (gMapView.m_listenerOnGroupHitTest != null)
                        stateFromCallback = gMapView.m_listenerOnGroupHitTest.
                        				onHitTest(group, marker, ptHit.x, ptHit.y);
                    else
                        stateFromCallback = HtcGMapView.TriState.TS_UNDETERMINED;
                    if (stateFromCallback == HtcGMapView.TriState.TS_UNDETERMINED)
                    {
                        Rect bounds = marker.getBounds();
                        if (ptHit.x >= bounds.left &&
                            ptHit.x < bounds.right &&
                            ptHit.y >= bounds.top &&
                            ptHit.y < bounds.bottom)
                            stateFromCallback = HtcGMapView.TriState.TS_TRUE;
                        else
                            stateFromCallback = HtcGMapView.TriState.TS_FALSE;
                    }

                    if (stateFromCallback == HtcGMapView.TriState.TS_TRUE)
                        return group;
                }
            }
        }
        
        //return as soon as we cannot find the item (not in group and extra-item underlying)
        if(m_markerExtra != null)
        {
            for (HtcGMapGroupImpl group : m_groupsExtraUnder)
            {
                proj.toPixels(group.m_gptHead.toGeoPoint (), ptGroup);
                ptHit.x = x - ptGroup. x;
                ptHit.y = y - ptGroup. y;
                HtcGMapView.TriState stateFromCallback;
                if (gMapView.m_listenerOnExtraGeoPointHitTest != null)
                    stateFromCallback = gMapView.m_listenerOnExtraGeoPointHitTest.
                    					onHitTest(group.m_gptHead, m_markerExtra, ptHit.x, ptHit.y);
                else
                    stateFromCallback = HtcGMapView.TriState.TS_UNDETERMINED;
                if (stateFromCallback == HtcGMapView.TriState.TS_UNDETERMINED)
                {
                    Rect bounds = m_markerExtra.getBounds();
                    if (ptHit.x >= bounds.left &&
                        ptHit.x < bounds.right &&
                        ptHit.y >= bounds.top &&
                        ptHit.y < bounds.bottom)
                        stateFromCallback = HtcGMapView.TriState.TS_TRUE;
                    else
                        stateFromCallback = HtcGMapView.TriState.TS_FALSE;
                }

                if (stateFromCallback == HtcGMapView.TriState.TS_TRUE)
                    return group;
            }
        } 

        return null;
    }

    /**
     * Prepares a possibly nested drawable for one group before drawing. It walks down
     * DrawableContainers through getCurrent, sets the pressed or plain state on each
     * StateListDrawable, and selects the group's stored frame on each AnimationDrawable. One
     * shared drawable therefore shows each group's own state at the moment that group is drawn.
     */
    void updateMarker (Drawable marker, HtcGMapGroupImpl group)
    {
        Drawable me = marker;
        while (me instanceof DrawableContainer)
        {
            if (me instanceof StateListDrawable)
            {
                if (group.m_bStatePressed)
                    me.setState(HtcGMapGroup.DRAWABLE_STATE_PRESSED);
                else
                    me.setState(HtcGMapGroup.DRAWABLE_STATE_NONE);
            }
            else if (me instanceof AnimationDrawable)
            {
                // A negative frame means the animation has not started; it starts at frame 0 and
                // is timed from now, so checkMarker measures the first frame from this point.
                if (group. m_nLastFrame < 0)
                {
                    group. m_nLastFrame = 0;
                    group. m_nLastTime = SystemClock.uptimeMillis();
                }
                AnimationDrawable ani = (AnimationDrawable) me;
                ani.selectDrawable(group. m_nLastFrame);
            }

            // After selectDrawable, getCurrent returns the chosen child, so the walk continues
            // into a frame that is itself a container.
            me = me. getCurrent();
        }
    }

    /**
     * Does nothing until both handlers on the map view exist. A zoom-level change posts the zoom
     * callback and, when grouping is enabled, starts a background regroup and skips drawing this
     * frame. Otherwise it paints extra-under markers, then groups, then extra-above markers, using
     * the shadow flags to decide what the shadow pass draws.
     */
    @Override public void draw (Canvas canvas, MapView mapView, boolean shadow)
    {
        HtcGMapView gMapView = m_mapview. get ();
        if (gMapView != null)
        {
            synchronized (gMapView.m_lockInitHtcFeature)
            {
                if (gMapView.m_objUIThreadHandler == null || gMapView.m_objBGThreadHandler == null)
                    return;
            }

            // Recording the new level before posting means later draws at the same zoom do not
            // trigger the callback again.
            if (gMapView.getZoomLevel () != gMapView.m_nPrevZoomLevel)
            {
                gMapView. m_nPrevZoomLevel = gMapView.getZoomLevel ();
                synchronized (gMapView.m_lockInitHtcFeature)
                {
                    if (gMapView.m_objUIThreadHandler != null)
                    {
                        // Removing before posting keeps at most one pending copy of the zoom
                        // callback in the queue.
                        gMapView.m_objUIThreadHandler.removeCallbacks (gMapView. m_runnableOnZoomLevelChanged);
                        gMapView.m_objUIThreadHandler.post (gMapView. m_runnableOnZoomLevelChanged);
                    }
                }

                if (gMapView.m_bGroupingEnabled)
                {
                    if (gMapView. m_bClearScreenBeforeRegroup)
                    {
                        synchronized (gMapView. m_lockGrouping)
                        {
                            if (gMapView. m_setAllGroups != null)
                            {
                                HtcGMapGroupImpl.recycle (gMapView. m_setAllGroups);
                                gMapView. m_setAllGroups = null;
                            }
                        }

                        gMapView. m_runnableUpdateGroupOverlay.resetOverlay ();
                        gMapView. m_runnableUpdateGroupOverlay.startUpdateGroupOverlay ();
                    }

                    // m_bIsGrouping is raised here and blocks presses and tap dispatch until it is
                    // cleared elsewhere. Returning skips painting groups that are about to be
                    // replaced.
                    gMapView. startUpdateGroupsInBackground (400);
                    gMapView. m_bIsGrouping = true;
                    return;
                }
            }
            // The overlay update starts only when no regroup is running.
            if (!gMapView. m_bIsGrouping)
                gMapView. m_runnableUpdateGroupOverlay.startUpdateGroupOverlay ();

            Point pt = new Point();
            Projection proj = gMapView.getProjection ();

            // Extra markers are drawn in the normal pass always, and in the shadow pass only if
            // m_bNeedDrawExtraGeoPointShadow is set.
            if(m_markerExtra != null && (!shadow || gMapView. m_bNeedDrawExtraGeoPointShadow))
            {
                // The list is walked backwards, so index 0 is painted last and sits on top;
                // hitTest checks index 0 first to match.
                for(int i = m_groupsExtraUnder. size() - 1; i >= 0; --i)
                {
                    HtcGMapGroupImpl group = m_groupsExtraUnder. get(i);
                    updateMarker(m_markerExtra, group);

                    proj.toPixels(group.m_gptHead.toGeoPoint (), pt);

                    drawAt (canvas, m_markerExtra, pt. x, pt. y, shadow);
                }
            }
            // Groups are drawn in the shadow pass only when m_bNeedDrawShadow asks for it.
            if (!shadow || gMapView. m_bNeedDrawShadow)
            {
                synchronized (m_groups)
                {
                    for (HtcGMapGroupImpl group : m_groups)
                    {
                        Drawable marker = group. getDrawable();
                        if (marker == null)
                            marker = m_marker;
                        if (marker != null)
                        {
                            updateMarker (marker, group);

                            proj.toPixels(group.m_gptHead.toGeoPoint (), pt);

                            drawAt (canvas, marker, pt. x, pt. y, shadow);
                            
                            // The post-draw hook runs only in the non-shadow pass, once per drawn
                            // group, after its marker is painted.
                            if (!shadow && gMapView. m_listenerOnPostDrawGroup != null)
                                gMapView. m_listenerOnPostDrawGroup.draw (canvas, group, marker, pt. x, pt. y);
                        }
                    }
                }
            }
            if(m_markerExtra != null && (!shadow || gMapView. m_bNeedDrawExtraGeoPointShadow))
            {
                for(int i = m_groupsExtraAbove. size() - 1; i >= 0; --i)
                {
                    HtcGMapGroupImpl group = m_groupsExtraAbove. get(i);
                    updateMarker(m_markerExtra, group);

                    proj.toPixels(group.m_gptHead.toGeoPoint (), pt);

                    drawAt (canvas, m_markerExtra, pt. x, pt. y, shadow);
                }
            }
        }
    }

    /**
     * Clears the pressed look and releases the reference taken on touch-down. It is safe to call
     * repeatedly because it nulls the field.
     */
    void resetGroupTapping ()
    {
        if (m_groupTapping != null)
        {
            m_groupTapping.setPressed(false);
            m_groupTapping.recycle();
            m_groupTapping = null;
        }
    }

    /**
     * Message 7000 is the delayed single-tap trigger that onTap(GeoPoint, MapView) posts.
     */
    Handler mHandler = new Handler ()
    {

        public void handleMessage (Message msg)
        {
            if(msg.what == 7000 /*TRIGGER_ON_SINGLE_TAP*/)
            {
                onTap();
            }
        }
    };
    /**
     * Drops a pending tap trigger so no tap callback fires for it.
     */
    void clearTapEvent(){
    	if(mHandler.hasMessages(7000))
    		mHandler.removeMessages(7000);
    }
    /**
     * Runs from the delayed message. It dispatches the held group to the listener chosen by group
     * type: 0 sends the group and 1 sends its head geopoint. Any other type, or a regroup in
     * progress, fires nothing. The press is always released afterwards.
     */
    private boolean onTap ()
    {
        if (m_groupTapping == null)
        {
            Log.v("HtcGMapView", "group tapping is null");
            Log.v("HtcGMapView", "<<<<onTap");
            return false;
        }

        HtcGMapView gMapView = m_mapview.get();
        if (gMapView != null && !gMapView. m_bIsGrouping)
        {
            switch(m_groupTapping.m_nGroupType)
            {
            case 0: // normal group
                if (gMapView.m_listenerOnGroupTap != null)
                    gMapView.m_listenerOnGroupTap.onTap(m_groupTapping);
                break;
            case 1: // extra geopoint
                if (gMapView.m_listenerOnExtraGeoPointTap != null)
                    gMapView.m_listenerOnExtraGeoPointTap.onTap(m_groupTapping.m_gptHead);
                break;
            }
        }
        resetGroupTapping();

        Log.v("HtcGMapView", "<<<<onTap");

        return true;
    }

    /**
     * Delaying by the double-tap timeout leaves a window to call clearTapEvent before the listener
     * fires. Returning false lets the map and other overlays still handle the tap.
     */
    @Override public boolean onTap (GeoPoint p, MapView mapView)
    {
        Log.v("HtcGMapView", ">>>>onTap");
        if (m_groupTapping != null)
            mHandler.sendEmptyMessageDelayed(7000 /*TRIGGER_ON_SINGLE_TAP*/, ViewConfiguration. getDoubleTapTimeout());
        return false;
    }

    @Override public boolean onTouchEvent (MotionEvent e, MapView mapView)
    {
        // getAction is not masked, so pointer-down events for a pointer index other than 0 fall
        // into default, where the pointer-count check still cancels the press.
        switch (e.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            // A press starts only for single-finger touches, with a tap listener set and no
            // regroup running.
            if (e.getPointerCount() == 1)
            {
                HtcGMapView gMapView = m_mapview.get();
                if (gMapView != null && gMapView.m_listenerOnGroupTap != null
                    && !gMapView. m_bIsGrouping)
                {
                    m_fTouchDownX = e.getX ();
                    m_fTouchDownY = e.getY ();

                    Projection proj = gMapView.getProjection ();

                    HtcGMapGroupImpl group = hitTest (gMapView, proj, (int)m_fTouchDownX, (int)m_fTouchDownY);
                    if(group != null)
                    {
                        // The old press is released before the new group takes its own reference,
                        // so each press holds one reference.
                        resetGroupTapping();
                        
                        m_groupTapping = group;
                        m_groupTapping.addReference();
                        
                        m_groupTapping.setPressed(true);
                    }
                }
                else
                    resetGroupTapping();
            }
            else
                resetGroupTapping();
        }
            break;
        // Repeats the hit test against the pressed group at the lift-off point. If the finger left
        // the marker the press is dropped; otherwise it stays so the delayed tap can dispatch it.
        case MotionEvent.ACTION_UP:
            if (m_groupTapping != null)
            {
                m_groupTapping. setPressed (false);

                Point ptGroup = new Point();
                Point ptHit = new Point();
                HtcGMapView.TriState stateFromCallback = HtcGMapView.TriState.TS_UNDETERMINED;
                boolean bHit = false;

                HtcGMapView gMapView = m_mapview.get ();
                Projection proj = gMapView.getProjection ();
                Drawable marker = null;
                proj.toPixels (m_groupTapping.m_gptHead.toGeoPoint (), ptGroup);
                ptHit.x = (int)e. getX() - ptGroup. x;
                ptHit.y = (int)e. getY() - ptGroup. y;
                // Each branch either leaves the state TS_UNDETERMINED with a non-null marker or
                // sets TS_FALSE, so the bounds check below never sees a null marker.
                switch(m_groupTapping.m_nGroupType)
                {
                case 0: // normal group
                    {
                        marker = m_groupTapping.getDrawable();
                        if (marker == null)
                            marker = m_marker;
                        if (marker != null)
                        {
                            if (gMapView.m_listenerOnGroupHitTest != null)
                                stateFromCallback = gMapView.m_listenerOnGroupHitTest.onHitTest(m_groupTapping, 
                                		marker, ptHit.x, ptHit.y);
                        }
                        else
                            stateFromCallback = HtcGMapView.TriState.TS_FALSE;
                    }
                    break;
                case 1: // extra geopoint
                    {
                        if(m_markerExtra != null)
                        {
                            marker = m_markerExtra;
                            if (gMapView.m_listenerOnExtraGeoPointHitTest != null)
                                stateFromCallback = gMapView.m_listenerOnExtraGeoPointHitTest.
                                								onHitTest(m_groupTapping.m_gptHead, marker, ptHit.x, ptHit.y);
                        }
                        else
                            stateFromCallback = HtcGMapView.TriState.TS_FALSE;
                    }
                    break;
                default:
                {
                    Log.e ("HtcGMapView", "Invalid group type!!!");
                    stateFromCallback = HtcGMapView.TriState.TS_FALSE;
                }
                    break;
                }
                // As in hitTest, the marker's half-open bounds decide only when no listener gave a
                // definite answer.
                if (stateFromCallback == HtcGMapView.TriState.TS_UNDETERMINED)
                {
                    Rect bounds = marker.getBounds();
                    if (ptHit.x >= bounds.left &&
                        ptHit.x < bounds.right &&
                        ptHit.y >= bounds.top &&
                        ptHit.y < bounds.bottom)
                        bHit = true;
                }
                else
                {
                    if (stateFromCallback == HtcGMapView.TriState.TS_TRUE)
                        bHit = true;
                }

                if (!bHit)
                {
                    resetGroupTapping ();
                }
            }
            break;

        // The bounds default to 7 px. With a touch-down at x = 100, a move to 106 keeps the press
        // and a move to 107 cancels it, because the test uses >=.
        case MotionEvent.ACTION_MOVE:
            if (m_groupTapping != null)
            {
                if (Math.abs(e. getX () - m_fTouchDownX) >= m_fPressedMoveBoundX
                 || Math.abs(e. getY () - m_fTouchDownY) >= m_fPressedMoveBoundY)
                    resetGroupTapping ();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent. ACTION_OUTSIDE:
        case MotionEvent. ACTION_POINTER_DOWN:
            resetGroupTapping ();
            break;
        // Catches other actions, such as indexed pointer-down events, while more than one finger
        // is down.
        default:
            if (e. getPointerCount() > 1)
                resetGroupTapping ();
            break;
        }
        // Always returns false so the map keeps receiving touch events for panning and zooming.
        return false;
    }

    /**
     * Marks the overlay active and starts the animation check right away; the remove before post
     * keeps a single pending instance.
     */
    void activate () 
    {
        HtcGMapView gMapView = m_mapview. get ();
        if (gMapView != null)
        {
            m_bActive = true;

            synchronized (gMapView. m_lockInitHtcFeature)
            {
                if (gMapView.m_objUIThreadHandler != null)
                {
                    gMapView.m_objUIThreadHandler.removeCallbacks (m_runnableCheckAnimation);
                    gMapView.m_objUIThreadHandler.post (m_runnableCheckAnimation);
                }
            }
        }
    }
    /**
     * Clearing m_bActive also stops any copy already running from rescheduling itself.
     */
    void deactivate () 
    {
        HtcGMapView gMapView = m_mapview. get ();
        if (gMapView != null)
        {
            m_bActive = false;

            synchronized (gMapView. m_lockInitHtcFeature)
            {
                if (gMapView.m_objUIThreadHandler != null)
                    gMapView.m_objUIThreadHandler.removeCallbacks (m_runnableCheckAnimation);
            }
        }
    }
    /**
     * Restarts the animation check, for example after drawables change. It does nothing while the
     * overlay is inactive.
     */
    void checkAnimation()
    {
        HtcGMapView gMapView = m_mapview. get ();
        if (gMapView != null)
        {
            synchronized (gMapView. m_lockInitHtcFeature)
            {
                if (gMapView.m_objUIThreadHandler != null && m_bActive)
                {
                    gMapView.m_objUIThreadHandler.removeCallbacks (m_runnableCheckAnimation);
                    gMapView.m_objUIThreadHandler.post (m_runnableCheckAnimation);
                }
            }
        }
    }

    /**
     * Each run steps every animated marker at most one frame, then reschedules itself for the
     * soonest next frame change. The three fields are per-run totals that run resets first.
     */
    class Runnable_CheckAnimation implements Runnable
    {
        boolean m_bAnimating = false;
        boolean m_bNeedRedraw = false;
        /**
         * Shortest wait until any marker needs its next frame. It starts at MAX_VALUE so the first
         * candidate always replaces it.
         */
        int m_nNextDuration = Integer.MAX_VALUE;
        
        /**
         * Walks the drawable like updateMarker and stops at the first AnimationDrawable. It
         * advances that group's frame when the frame's time has passed and lowers m_nNextDuration
         * to this group's next deadline.
         */
        void checkMarker (Drawable marker, HtcGMapGroupImpl group, long when)
        {
            Drawable me = marker;
            while (me instanceof DrawableContainer)
            {
                if (me instanceof StateListDrawable)
                {
                    if (group.m_bStatePressed)
                        me.setState(HtcGMapGroup.DRAWABLE_STATE_PRESSED);
                    else
                        me.setState(HtcGMapGroup.DRAWABLE_STATE_NONE);
                }
                else if (me instanceof AnimationDrawable)
                {
                    AnimationDrawable ani = (AnimationDrawable) me;
                    if (group. m_nLastFrame < 0)
                    {
                        m_bAnimating = true;

                        group. m_nLastFrame = 0;
                        group. m_nLastTime = when;
                        
                        m_bNeedRedraw = true;
                        
                        // A just-started animation needs its next check after frame 0's duration.
                        if (m_nNextDuration > ani.getDuration (group. m_nLastFrame))
                            m_nNextDuration = ani.getDuration (group. m_nLastFrame);
                        return;
                    }
                    else
                    {
                        // A one-shot animation on its last frame is finished. It leaves
                        // m_bAnimating unchanged, so once all animations end the runnable stops
                        // rescheduling.
                        if (group. m_nLastFrame >= ani.getNumberOfFrames() - 1 &&
                            ani.isOneShot())
                        {
                            return;
                        }
                        else
                        {
                            m_bAnimating = true;
                            // For example, with a frame of 100 ms last set at 1000 and when =
                            // 1060, nTimeDiff is 60, so the next check is due in 40. At when =
                            // 1120 the frame advances. A negative difference also advances.
                            int nTimeDiff = (int)(when - group. m_nLastTime);
                            int nDur = ani.getDuration (group. m_nLastFrame);

                            if (nTimeDiff < nDur && nTimeDiff >= 0)
                            {
                                if (m_nNextDuration > nDur - nTimeDiff)
                                    m_nNextDuration = nDur - nTimeDiff;
                            }
                            else
                            {
                                // Only one frame advances per run even if several durations have
                                // passed; the index wraps to 0 at the end for looping animations.
                                group. m_nLastFrame ++;
                                if (group. m_nLastFrame >= ani.getNumberOfFrames())
                                {
                                    group. m_nLastFrame = 0;
                                }
                                group. m_nLastTime = when;
                                
                                m_bNeedRedraw = true;
                                
                                // The wait uses the duration of the frame just left, not the new
                                // frame's duration.
                                if (m_nNextDuration > nDur)
                                    m_nNextDuration = nDur;
                            }
                            return;
                        }
                    }
                }

                me = me. getCurrent();
            }
        }
        
        @Override
        public void run () 
        {
            HtcGMapView gMapView = m_mapview. get ();
            if (gMapView != null)
            {
                m_bAnimating = false;
                m_bNeedRedraw = false;
                m_nNextDuration = Integer.MAX_VALUE;
                
                // A single timestamp is shared by all groups in this run, so markers that share a
                // drawable advance in step.
                long when = SystemClock.uptimeMillis();
                
                if(m_markerExtra != null)
                {
                    for (HtcGMapGroupImpl group : m_groupsExtraAbove)
                    {
                        checkMarker(m_markerExtra, group, when);
                    }
                }
                
                synchronized (m_groups)
                {
                    for (HtcGMapGroupImpl group : m_groups)
                    {
                        Drawable marker = group. m_drawable;
                        if (marker == null)
                            marker = m_marker;
                        if (marker != null)
                        {
                            checkMarker (marker, group, when);
                        }
                    }
                }
                if(m_markerExtra != null)
                {
                    for (HtcGMapGroupImpl group : m_groupsExtraUnder)
                    {
                        checkMarker(m_markerExtra, group, when);
                    }
                }
                if (m_bAnimating)
                {
                    synchronized (gMapView. m_lockInitHtcFeature)
                    {
                        // The delay is clamped to 10–1000 ms. This avoids a busy loop on very
                        // short frames and keeps checks coming at least once a second.
                        if (m_nNextDuration < 10)
                            m_nNextDuration = 10;
                        else if (m_nNextDuration > 1000)
                            m_nNextDuration = 1000;
                        
                        if (gMapView.m_objUIThreadHandler != null && m_bActive)
                        {
                            gMapView.m_objUIThreadHandler.removeCallbacks (m_runnableCheckAnimation);
                            gMapView.m_objUIThreadHandler.postDelayed (m_runnableCheckAnimation, m_nNextDuration);
                        }
                    }
                }
                
                // postInvalidate can be called from any thread; it schedules draw, which calls
                // updateMarker to show the new frames.
                if (m_bNeedRedraw)
                {
                    gMapView. postInvalidate();
                }
            }
        }
    }
}
