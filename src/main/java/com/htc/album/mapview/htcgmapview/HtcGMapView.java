package com.htc.album.mapview.htcgmapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.htc.album.mapview.util.RectD;
import com.htc.albummapview.R;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class HtcGMapView extends MapView
{
	// Longitude distance per pixel, base on zoom level.
	protected static final double[] LONGITUDE_PER_PIXEL = new double[]{0.0, 1.40625, 0.703125, 0.3515625,
			0.17578125, 0.087890625, 0.0439453125, 0.02197265625, 0.010986328125, 0.0054931640625,
			0.00274658203125, 0.001373291015625, 0.0006866455078125, 0.00034332275390625,
			0.000171661376953125, 8.58306884765625e-05, 4.291534423828125e-05, 2.1457672119140625e-05,
			1.0728836059570312e-05, 5.364418029785156e-06, 2.682208934956523e-06,
			1.3411044674782614e-06};

	// Compator to sort GeoPoint into TreeSet
	protected static GeoPointComparator_ByLatitude m_comparatorGrouping = new GeoPointComparator_ByLatitude();
	// Compator to sort Group into TreeSet
	protected static HtcGMapGroupComparator_ByLatitude m_comparatorGroupGrouping = new HtcGMapGroupComparator_ByLatitude();

	// application interface
	protected HtcGMapController m_controller = new HtcGMapControllerImpl(this);
	/**
	 * The helper keeps only a weak reference back to this view.
	 */
	protected GoogleMapsApiHelper m_googleHelper = new GoogleMapsApiHelperImpl(this);
	protected HtcGMapDevelopHelper m_developHelper = new HtcGMapDevelopHelperImpl(this);

	/**
	 * All GeoPoints in current projection.
	 */
	protected TreeSet<HtcGMapGeoPoint> m_setGeoPointShowing = null;

	/**
	 * All GeoPoints for group updating.
	 */
	protected TreeSet<HtcGMapGeoPoint> m_setGeoPointEditing = null;

	/**
	 * All Groups in current projection. MUST copy content before access
	 */
	protected TreeSet<HtcGMapGroupImpl> m_setAllGroups = null;

	/**
	 * Groups in screen region now.
	 * 
	 * <p>HtcGMapView.Runnable_UpdateGroupOverlay will update the list,
	 * then update GroupOverlay for these groups.
	 */
	protected ArrayList<HtcGMapGroupImpl> m_listShowingGroups = new ArrayList<HtcGMapGroupImpl>(32);

	/**
	 * List of invisible GeoPoints which should be draw under all groups.
	 * 
	 * <p>These GeoPoints DO NOT show returned group information(group count/first geo point).
	 */
	protected List<HtcGMapGeoPoint> m_listGeoPointUnderGroups = new ArrayList<HtcGMapGeoPoint>();

	/**
	 * List of invisible GeoPoints which should be draw above all groups.
	 * 
	 * <p>These GeoPoints DO NOT show returned group information(group count/first geo point).
	 */
	protected List<HtcGMapGeoPoint> m_listGeoPointAboveGroups = new ArrayList<HtcGMapGeoPoint>();

	/**
	 * Overlay list which should be drawn before m_overlayGroups
	 * @see #m_listOverlaysAboveGroups
	 */
	protected List<Overlay> m_listOverlaysUnderGroups = null;

	/**
	 * Overlay list draw after m_overlayGroups
	 * @see #m_listOverlaysUnderGroups
	 */
	protected List<Overlay> m_listOverlaysAboveGroups = null;

	/**
	 * The overlay used to contain the grouping results.
	 * 
	 * @see #getAllGroups()
	 */
	protected GroupsOverlay m_overlayGroups = null;

	// Runnables and handlers

	/**
	 * Runnable to really update groups.
	 * <p>Used by post to BGThreadHandler.
	 *
	 * <p>A new instance is created by startUpdateGroupsInBackground.
	 */
	protected Runnable_UpdateGroups m_runnableUpdateGroups = null;

	/**
	 * Runnable to update m_overlayGroups.
	 * <p>Used by post to UIThreadHandler.
	 */
	protected Runnable_UpdateOverlays m_runnableUpdateOverlays = new Runnable_UpdateOverlays();

	/**
	 * Runnable to update overlay on background thread.
	 */
	protected Runnable_UpdateGroupOverlay m_runnableUpdateGroupOverlay = new Runnable_UpdateGroupOverlay();

	/**
	 * Runnable to call OnZoomLevelChangedListener.onZoomLevelChanged()
	 * <p>Used by post to UIThreadHandler.
	 */
	protected Runnable_OnZoomLevelChanged m_runnableOnZoomLevelChanged = new Runnable_OnZoomLevelChanged();

	/**
	 * Runnable to call OnGroupCompleteListener.onGroupComplete()
	 * <p>Used by post to UIThreadHandler.
	 */
	protected Runnable_OnGroupComplete m_runnableOnGroupComplete = new Runnable_OnGroupComplete();

	/**
	 * A weak reference keeps this view from holding the activity alive. The constructors cast the
	 * context, so any other context type throws ClassCastException.
	 */
	protected WeakReference<HtcGMapViewActivity> m_refActivity = null;

	/**
	 * Thread used to update groups for grouping background update.
	 */
	protected HandlerThread m_BGThread = null;
	/**
	 * Handler to UIThread.
	 */
	protected Handler m_objUIThreadHandler = null;
	/**
	 * Handler to BGThread.
	 */
	protected Handler m_objBGThreadHandler = null;

	// listeners

	/**
	 * Listener to tell user which group is tapped.
	 */
	protected OnGroupTapListener m_listenerOnGroupTap = null;

	/**
	 * Listener to notify on zoom level changed.
	 */
	protected OnZoomLevelChangedListener m_listenerOnZoomLevelChanged = null;

	/**
	 * Listener to notify HtcGoogleMap when background group thread is stopped.
	 */
	protected OnGroupCompleteListener m_listenerOnGroupComplete = null;

	/**
	 * Listener to notify when m_drawableExtraIcon tapped.
	 */
	protected OnExtraGeoPointTapListener m_listenerOnExtraGeoPointTap = null;

	/**
	 * Listener to judge if a group is hit.
	 */
	protected OnGroupHitTestListener m_listenerOnGroupHitTest = null;

	/**
	 * Listener to judge if m_drawableExtraIcon is hit.
	 */
	protected OnExtraGeoPointHitTestListener m_listenerOnExtraGeoPointHitTest = null;

	// Optional Listeners

	/**
	 * Optional listener to notify user groups/overlays will be prepared.
	 * <p>User can prepare overlays based on ComingGroups/PersistGroups/LeavingGroups.
	 * 
	 * @see #m_listenerOnPostDrawGroup
	 */
	protected OnPrepareGroupsListener m_listenerOnPrepareGroups = null;

	/**
	 * Optional listener to draw upon specific group.
	 * <p>User can do V.I.P different grouping behavior base on group.
	 * 
	 * <p>User can only VIEW the groups because the groups are just prepared groups
	 * which are not exactly current group.
	 * 
	 * @see #m_listenerOnPrepareGroups
	 */
	protected OnPostDrawGroupListener m_listenerOnPostDrawGroup = null;

	protected boolean m_bGroupingEnabled = true;

	/**
	 * This is the grouping box half-size in pixels. It is converted to degrees per GeoPoint in
	 * group().
	 */
	protected int m_nGroupingWidth = 0;

	protected int m_nGroupingHeight = 0;

	/**
	 * The drawable used for indicating position or/and status of data.
	 */
	protected Drawable m_drawablePinIcon = null;

	protected Drawable m_drawableExtraIcon = null;

	/**
	 * While there are lots of GeoPoints, host it's better to calculate the visible regions instead of
	 * using  GoogleMap Projection API.
	 * 
	 */
	protected boolean m_bStaticProjectionEnabled = false;
	/**
	 * This is used only when static projection is on. Row 0 holds latitude boundaries, and row n
	 * holds degrees of latitude per pixel at zoom n.
	 */
	protected double[][] m_arrayPositiveLatitudePerPixel = null;
	protected double[][] m_arrayNegativeLatitudePerPixel = null;
	protected CandidateRangeMultiplier m_objCandidateRangeMultiplier = null;

	protected boolean m_bEnableStrictVerification = false;

	/**
	 * This guards the handlers, the background thread and the stopped flag.
	 */
	protected Object m_lockInitHtcFeature = new Object();
	/**
	 * Lock guarding the shown GeoPoints and the grouping results.
	 */
	protected Object m_lockGrouping = new Object();

	/*
	 * Previous zoom level.
	 * 
	 */
	protected int m_nPrevZoomLevel = 0;

	/**
	 * Written on the background thread and read on the UI thread.
	 */
	protected volatile boolean m_bIsGrouping = false;
	protected volatile boolean m_bIsStopped = true;
	protected boolean m_bNeedDrawShadow = false;
	protected boolean m_bNeedDrawExtraGeoPointShadow = false;
	protected boolean m_bClearScreenBeforeRegroup = false;
	protected boolean m_bNeedGroupDetails = false;
	protected boolean m_bIsForeground = true;
	/**
	 * Zoom threshold above which only nearby groups go on the overlay.
	 */
	private int mDefenseZoom = 4;
	private final static String TAG = "HtcGMapView";

	public HtcGMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_overlayGroups = new GroupsOverlay(this);
		m_overlayGroups.setPressedMoveBound(getResources().getDimension(R.dimen.albummapview_touch_move_bound_x), getResources().getDimension(R.dimen.albummapview_touch_move_bound_y));
		m_refActivity = new WeakReference<HtcGMapViewActivity>((HtcGMapViewActivity) context);
		
		// Only this constructor creates the UI handler. The others rely on startHtcFeature to
		// create it.
		m_objUIThreadHandler = new Handler(context.getMainLooper());
	}

	public HtcGMapView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		m_overlayGroups = new GroupsOverlay(this);
		
		m_overlayGroups.setPressedMoveBound(getResources().getDimension(R.dimen.albummapview_touch_move_bound_x), getResources().getDimension(R.dimen.albummapview_touch_move_bound_y));
		m_refActivity = new WeakReference<HtcGMapViewActivity>((HtcGMapViewActivity)context);
	}

	public HtcGMapView(Context context, String apiKey) {
		super(context, apiKey);
		m_overlayGroups = new GroupsOverlay(this);
		m_overlayGroups.setPressedMoveBound(getResources().getDimension(R.dimen.albummapview_touch_move_bound_x), getResources().getDimension(R.dimen.albummapview_touch_move_bound_y));
		m_refActivity = new WeakReference<HtcGMapViewActivity>((HtcGMapViewActivity)context);
	}

	private long mLastTouchTime = -1;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();
			// A second ACTION_DOWN within the double-tap timeout zooms in at the touch point.
			// Since mLastTouchTime starts at -1, the first touch never matches.
			if(thisTime - mLastTouchTime < ViewConfiguration.getDoubleTapTimeout()) {

				m_overlayGroups.clearTapEvent();
				// double tap
				getController().zoomInFixing((int)ev.getX(), (int)ev.getY());
				// The reset keeps a third quick tap from counting as another double tap.
				mLastTouchTime = -1;
			} else {
				// too slow
				mLastTouchTime = System.currentTimeMillis();
			}
		}
		// Touches are never intercepted, so children and the map still get every event.
		return false;
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)	Log.d(TAG, "HtcGMapView::onAttachedToWindow()");
		startHtcFeature();
		
	}
	
	@Override
	protected void onDetachedFromWindow(){
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)	Log.d(TAG, "HtcGMapView::onDetachedFromWindow()");
		stopHtcFeature();
		super.onDetachedFromWindow();
				
	}

	/**
	 * GoogleMapsApiHelper implementation for Google Maps API v1.
	 */
	public static class GoogleMapsApiHelperImpl implements GoogleMapsApiHelper
	{
		WeakReference<HtcGMapView> m_refMapView = null;
		
		GoogleMapsApiHelperImpl(HtcGMapView mapView) {
			m_refMapView = new WeakReference<HtcGMapView>(mapView);
		}

	}

	/**
	 * HtcGMapController interface implementation
	 */
	public HtcGMapController getHtcGMapController() {
		return m_controller;
	}

	/**
	 * Get GoolgeMapsApiHelper interface implementation
	 *
	 * @return GoolgeMapsApiHelper which can be used to manage Map view
	 */
	public GoogleMapsApiHelper getGoogleMapsHelper() {
		return m_googleHelper;
	}

	/**
	 * Get HtcGMapDevelopHelper interface.
	 * <p>If current is not in debug mode, null is returned.
	 * 
	 * @return HtcGMapDevelopHelper
	 */
	public HtcGMapDevelopHelper getHtcGMapDevelopHelper() {
		// Returns null unless the debug flag is set.
		return (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ? m_developHelper : null;
	}

	/**
	 * These values are only stored. They take effect on the next grouping run.
	 */
	protected void setGroupingEnabled(boolean bEnabled, int nWidth, int nHeight) {
		m_bGroupingEnabled = bEnabled;

		m_nGroupingWidth = nWidth;
		m_nGroupingHeight = nHeight;
	}

	/**
	 * The tables and multiplier are stored only when enabling. Disabling keeps whatever was set
	 * before.
	 */
	protected void setStaticProjection(boolean bEnabled, double[][] arrayPositiveLatitudePerPixel,
		double[][] arrayNegativeLatitudePerPixel, CandidateRangeMultiplier objMultiplier)
	{
		m_bStaticProjectionEnabled = bEnabled;

		if( m_bStaticProjectionEnabled ) {
			m_arrayPositiveLatitudePerPixel = arrayPositiveLatitudePerPixel;
			m_arrayNegativeLatitudePerPixel = arrayNegativeLatitudePerPixel;
			m_objCandidateRangeMultiplier = objMultiplier;
		}
	}

	protected void setNeedGroupDetails(boolean bEnabled) {
		m_bNeedGroupDetails = bEnabled;
	}
	
	protected void setClearScreenBeforeRegroup(boolean bEnabled ) {
		m_bClearScreenBeforeRegroup = bEnabled;
	}

	protected void setDefaultDrawable (Drawable drawablePinIcon) {
		m_drawablePinIcon = drawablePinIcon;
		m_overlayGroups.setDefaultMarker(m_drawablePinIcon);
	}

	protected void setNeedDrawShadow (boolean bNeedDrawShadow) {
		m_bNeedDrawShadow = bNeedDrawShadow;
	}

	/**
	 * Add a GeoPoint point into list. User must call populate method to change groups.
	 * 
	 * @param point
	 * 
	 * @see #populate
	 */
	protected void addGeoPoint (HtcGMapGeoPoint point) {

		// Points are kept in a TreeSet ordered by m_comparatorGrouping. A point that compares
		// equal to one already held is not added.
		beginEditGeoPoints();
		
		if(m_setGeoPointEditing == null) {
			Log.w("HtcGMapView", "addGeoPoint, m_setGeoPointEditing = null");
		}
		else {
			m_setGeoPointEditing.add(point);
		}
	}
	
	/**
	 * Clear all points.
	 *
	 *  @see #addGeoPoint
	 *  @see #populate
	 */
	protected void removeAllGeoPoints () {
		// Only the editing copy is cleared. The shown points stay until populate.
		beginEditGeoPoints();

		if(m_setGeoPointEditing == null) {
			Log.w("HtcGMapView", "removeAllGeoPoints, m_setGeoPointEditing = null");
		}
		else {
			m_setGeoPointEditing.clear();
		}
	}

	/**
	 * Apply the GeoPoints which are added via addGeoPoint. You MUST
	 * 	call this method to confirm update GeoPoints.
	 * 
	 * @see #addGeoPoint
	 * @see #removeAllGeoPoints
	 */
	protected void populate() {

		// The edited set becomes the shown set by reference, and the editing slot is emptied. With
		// no edit since the last call, the editing set is null, so the shown set becomes null and
		// the method returns without regrouping.
		synchronized (m_lockGrouping) {
			if(m_setGeoPointShowing != null) {
				m_setGeoPointShowing = null;
			}

			// Just change the reference
			// So user MUST always be aware to call beginEditGeoPoints() to fetch a new group
			m_setGeoPointShowing =m_setGeoPointEditing;
			m_setGeoPointEditing = null;

			if(m_setGeoPointShowing == null) {
				Log.w("HtcGMapView", "populate() m_setGeoPointShowing == null");
				return;
			}

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)	Log.i("HtcGMapView", String.format("Populated %d GeoPoints", Integer.valueOf(m_setGeoPointShowing.size())));
		}

		// Only the first populate records the zoom level and notifies the zoom listener.
		// removeCallbacks before post keeps at most one notification queued.
		if(m_nPrevZoomLevel == 0) {
			m_nPrevZoomLevel = getZoomLevel();

			synchronized (m_lockInitHtcFeature) {
				if(m_objUIThreadHandler != null) {
					// Remove previous callback first
					// In case the MapView is invisible user may put to many m_runnableOnZoomLevelChanged in the queue
					m_objUIThreadHandler.removeCallbacks(m_runnableOnZoomLevelChanged);
					m_objUIThreadHandler.post(m_runnableOnZoomLevelChanged);
				}
			}
		}

		if(m_bGroupingEnabled) {
			startUpdateGroupsInBackground(0);
		}
		else {
			
			// With grouping off, every GeoPoint becomes its own group on the caller's thread. The
			// old groups are recycled before the new set replaces them.
			TreeSet<HtcGMapGroupImpl> workingGroups = new TreeSet<HtcGMapGroupImpl>(m_comparatorGroupGrouping);

			Iterator<HtcGMapGeoPoint> itor = m_setGeoPointShowing.iterator();
			while(itor.hasNext()) {
				HtcGMapGeoPoint gpt = itor.next();
				
				HtcGMapGroupImpl groupNew = ((HtcGMapGroupImpl) ((HtcGMapGroupImpl) HtcGMapGroupImpl.obtain()).init(gpt, m_bNeedGroupDetails));

				workingGroups.add(groupNew);
			}

			synchronized (m_lockGrouping) {
				if( m_setAllGroups != null ) {
					HtcGMapGroupImpl.recycle(m_setAllGroups);
					m_setAllGroups = null;
				}

				m_setAllGroups = workingGroups;
			}

			m_runnableUpdateGroupOverlay.startUpdateGroupOverlay();
		}
	}

	
	/*
	 * =============================================================
	 * 
	 * Groups Listeners
	 * 
	 * =============================================================
	 */
	
	/**
	 * Set listener to notify user when any group is tapped.
	 * 
	 * <p>There may be lots of groups at the same time. So user
	 * MUST keep in mind not to write a slow method as OnTapListener.
	 * 
	 * @param listenerOnGroupTap
	 */
	protected void setOnGroupTapListener(OnGroupTapListener listenerOnGroupTap) {

		m_listenerOnGroupTap = listenerOnGroupTap;
	}

	/**
	 * Set listener to help user to determine if a group is hit.<p>
	 * 
	 * <p>Grouping map can't judge where bubble image is. So you need a hit test method to
	 * determine if the group bubble is hit. If group is hit, it can't be dragged from it's
	 * position and tap/long press event can be sent.
	 * 
	 * @param listenerOnGroupHitTest
	 * @see #setOnGroupTapListener
	 */
	protected void setOnGroupHitTestListener (OnGroupHitTestListener listenerOnGroupHitTest) {
		m_listenerOnGroupHitTest = listenerOnGroupHitTest;
	}

	/**
	 * 
	 * @param listenerOnGroupComplete
	 */
	protected void setOnGroupCompleteListener (OnGroupCompleteListener listenerOnGroupComplete) {
		m_listenerOnGroupComplete = listenerOnGroupComplete;
	}

	/**
	 * Set listener to notify user about coming/persist/leaving groups.
	 * 
	 * @param listenerOnPrepareGroups
	 */
	protected void setOnPrepareGroups(OnPrepareGroupsListener listenerOnPrepareGroups) {
		m_listenerOnPrepareGroups = listenerOnPrepareGroups;
	}

	/**
	 * Set listener to draw upon specific group.
	 * 
	 * @param listenerOnPostDrawGroup
	 * 
	 * @see #setOnPrepareGroups
	 */
	protected void setOnPostDrawGroupListener(OnPostDrawGroupListener listenerOnPostDrawGroup)
	{
		m_listenerOnPostDrawGroup = listenerOnPostDrawGroup;
	}

	/**
	 * Get the list of Rect not overlapped by Rect of currGroup.
	 * 
	 * <p>Used on GroupPopupAnimation.
	 * 
	 * @param currGroup
	 * @return The list of Rect not overlapped by Rect of currGroup.
	 */
	protected ArrayList<RectD> getExclusiveRects(HtcGMapGroupImpl currGroup) {
		ArrayList<RectD> listOverlapRect = null;

		// Returns null with grouping off. Otherwise it returns a list, which may be empty.
		if(!m_bGroupingEnabled) {
			return null;
		}

		listOverlapRect = new ArrayList<RectD>(16);

		synchronized (m_lockGrouping) {
			// GroupAnimation is required only when groups overlaps
			// The groups are sorted by latitude
			// So just traverse the groups before currGroup and add RectD of groups overlapped
			
			double fLatitude = currGroup.m_gptHead.getLatitude();
			double fLongitude = currGroup.m_gptHead.getLongitude();
			
			Iterator<HtcGMapGroupImpl> itorOverlap = m_setAllGroups.iterator();
			while(itorOverlap.hasNext()) {
				HtcGMapGroupImpl groupTest = itorOverlap.next();
				if( groupTest.m_fRegionTop < currGroup.m_fRegionBottom) {
					// Entirely below currGroup
					continue;
				}
				
				// Groups are sorted by head latitude, then longitude. Reaching currGroup's head,
				// or anything after it, ends the scan, so only groups ordered before currGroup are
				// intersected.
				if(groupTest.m_gptHead.getLatitude() > fLatitude || (groupTest.m_gptHead.getLatitude() == fLatitude && groupTest.m_gptHead.getLongitude() >= fLongitude)) {
					// After currGroup
					break;
				}

				RectD rectOverlap = intersectGroupRegion(currGroup, groupTest);

				if(rectOverlap != null) {
					listOverlapRect.add(rectOverlap);
				}
			} // while(itorOverlap.hasNext())

		} // synchronized (m_lockGrouping)

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)	Log.i("HtcGMapView", String.format("getExclusiveRects(): %d rects found", Integer.valueOf(listOverlapRect.size())));

		// Remove sub set
		int nSize = listOverlapRect.size();
		// This drops every rectangle contained in another. When an earlier entry is the subset, it
		// is removed and nChecki steps back, so the element moved into its slot is checked next.
		// When a later entry is the subset, nCheckj stays in place after removal.
		for(int nChecki = 0; nChecki < nSize; ++nChecki) {
			for(int nCheckj = nChecki + 1; nCheckj < nSize; ) {
				if( isRectSubSetOf( listOverlapRect.get(nCheckj), listOverlapRect.get(nChecki) )) {
					// Reduce the array size
					// Re-check the current position
					listOverlapRect.remove(nCheckj);
					--nSize;
				}
				else if( isRectSubSetOf( listOverlapRect.get(nChecki), listOverlapRect.get(nCheckj)) ) {
					listOverlapRect.remove(nChecki);
					--nSize;
					--nChecki;
					break;
				}
				else {
					++nCheckj;
				}
			}
		}

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)	Log.i("HtcGMapView", String.format("getExclusiveRects(): %d rects rest", Integer.valueOf(listOverlapRect.size())));

		return listOverlapRect;
	}
	
	
	/*
	 * =============================================================
	 * 
	 * Extra GeoPoint methods
	 * 
	 * =============================================================
	 */
	
	
	/**
	 * Set image of drawable which is judged by m_listenerOnExtraGeoPointHitTest as true
	 * 
	 * @param drawableExtraIcon
	 * 
	 * @see #m_listenerOnExtraGeoPointHitTest
	 * @see #m_listenerOnExtraGeoPointTap
	 */
	protected void setExtraGeoPointDrawable (Drawable drawableExtraIcon) {
		m_drawableExtraIcon = drawableExtraIcon;
		m_overlayGroups.setExtraMarker(m_drawableExtraIcon);
	}

	protected void setNeedDrawExtraGeoPointShadow(boolean bNeedDrawShadow) {
		m_bNeedDrawExtraGeoPointShadow = bNeedDrawShadow;
	}

	/**
	 * Set listener called when m_drawableExtraIcon is tapped.
	 * 
	 * @param listenerOnExtraGeoPointTap
	 * 
	 * @see #m_listenerOnExtraGeoPointHitTest
	 * @see #m_drawableExtraIcon
	 */
	protected void setOnExtraGeoPointTapListener(OnExtraGeoPointTapListener listenerOnExtraGeoPointTap) {
		m_listenerOnExtraGeoPointTap = listenerOnExtraGeoPointTap;
	}

	/**
	 * Set listener to judge if the pointer hits the drawable m_drawableExtraIcon.
	 * 
	 * @param listenerOnExtraGeoPointHitTest
	 * 
	 * @see #m_drawableExtraIcon
	 * @see #m_listenerOnExtraGeoPointTap
	 */
	protected void setOnExtraGeoPointHitTestListener(OnExtraGeoPointHitTestListener listenerOnExtraGeoPointHitTest) {
		m_listenerOnExtraGeoPointHitTest = listenerOnExtraGeoPointHitTest;
	}
	
	
	/*
	 * =============================================================
	 * 
	 * Overlay methods
	 * 
	 * =============================================================
	 */
	
	
	/**
	 * Set the list which will be drawn as overlays under groups.
	 * 
	 * <p>MUST call before populate() to ensure the impact
	 * 
	 * @see #populate()
	 * @see #m_listOverlaysAboveGroups
	 * @see #setOverlaysAboveGroups(List)
	 * @param listOverlaysUnderGroups
	 */
	protected void setOverlaysUnderGroups(List<Overlay> listOverlaysUnderGroups) {
		
		m_listOverlaysUnderGroups = listOverlaysUnderGroups;

		// Update overlay after changed
		m_runnableUpdateOverlays.startUpdateOverlays();
	}

	/**
	 * Set the list which will be drawn as overlays above groups.
	 * @see #m_listOverlaysAboveGroups
	 * @see #setOverlaysUnderGroups(List)
	 * 
	 * @param listOverlaysAboveGroups
	 */
	protected void setOverlaysAboveGroups(List<Overlay> listOverlaysAboveGroups) {
		
		m_listOverlaysAboveGroups = listOverlaysAboveGroups;

		// Update overlay after changed
		m_runnableUpdateOverlays.startUpdateOverlays();
	}

	
	/*
	 * =============================================================
	 * 
	 *  Zoom level listener methods
	 * 
	 * =============================================================
	 */
	
	protected void setOnZoomLevelChangedListener(OnZoomLevelChangedListener listenerOnZoomLevelChanged) {
		m_listenerOnZoomLevelChanged = listenerOnZoomLevelChanged;
	}
	
	
	/*
	 * =============================================================
	 * 
	 * Groups access methods
	 * 
	 * =============================================================
	 */

	
	protected void setEnableStrictVerification(boolean bEnableStrictVerification) {
		m_bEnableStrictVerification = bEnableStrictVerification;
	}

	/**
	 * Get all groups. Pay attention that you should iterate the groups quickly to prevent
	 * the long-time lock!
	 * 
	 * @return All the groups
	 * 
	 * @see #getGroupsCopy
	 */
	protected Collection<? extends HtcGMapGroup> getAllGroups() {
		return m_setAllGroups;
	}
	
	/**
	 * Set foreground/background state
	 * 
	 * @param bIsForeground
	 */
	protected void setIsForeground(boolean bIsForeground) {
		if(m_bIsForeground != bIsForeground) {
			m_bIsForeground = bIsForeground;

			if(m_bIsForeground) {
				if(m_overlayGroups != null) {
					m_overlayGroups.activate();
				}
				
			}
			else {
				if( m_overlayGroups != null) {
					m_overlayGroups.deactivate();
				}
			}
		}
	}
	
	/**
	 * Workaround for Google Maps API  animateTo method not supported while across 180/-180 longitude.
	 * 
	 * @param gpt
	 * @param runnable
	 */
	protected void animateToCross180(HtcGMapGeoPoint gpt, Runnable runnable) {
		
		// The center point comes from the GeoPoint pool and is recycled at the end.
		PoolableGeoPoint gptMapCenter = (PoolableGeoPoint) m_controller.getMapCenter();
		
		// When the center and the target lie on opposite sides of 0 longitude, and the target
		// appears on the screen side facing 180, the map first animates to 180.
		if(gptMapCenter.getLongitude() < 0 && gpt.getLongitude() >= 0) {
			// from western to eastern
			Projection proj = getProjection();
			Point pt = proj.toPixels(gpt.toGeoPoint(), null);
			
			int nHalfWidth = getWidth() >> 1;
			if(pt.x < nHalfWidth) {
				// animate!!!
				double fLongiSpanBeforeMiddle = gptMapCenter.getLongitude() - (-180.0);
				double fLongiSpan = (gptMapCenter.getLongitude() + 360.0) - gpt.getLongitude();
				if(fLongiSpan < 0.001) {
					// Rounding error
					fLongiSpan = fLongiSpanBeforeMiddle / 1000;
				}

				// The crossing latitude is interpolated along the longitude span. For a center at
				// (10, -170) and a target at (20, 170): the span before 180 is 10, the full span
				// is 20, the ratio is 0.5 and the crossing latitude is 15.
				double dRatioBeforeMiddle = fLongiSpanBeforeMiddle / fLongiSpan;
				double fMiddleLatitude = gptMapCenter.getLatitude() - (gptMapCenter.getLatitude() - gpt.getLatitude()) * dRatioBeforeMiddle;

				// These are microdegrees, as the GeoPoint constructor takes them: ±179.99999
				// degrees, just inside the valid range on each side of 180.
				GeoPoint gptMiddle1 = new GeoPoint((int) (fMiddleLatitude * 1E6), -179999990);
				GeoPoint gptMiddle2 = new GeoPoint((int) (fMiddleLatitude * 1E6), 179999990);

				getController().animateTo(gptMiddle1, new Runnable_AnimateCross180(gptMiddle2, gpt.toGeoPoint(), runnable));
			}
			else {
				if(runnable == null)
					getController().animateTo(gpt.toGeoPoint());
				else
					getController().animateTo(gpt.toGeoPoint(), runnable);
			}
		}
		else if(gptMapCenter.getLongitude() >= 0 && gpt.getLongitude() < 0) {
			// from eastern to western
			Projection proj = getProjection();
			Point pt = proj.toPixels(gpt.toGeoPoint(), null);
			
			int nHalfWidth = getWidth() >> 1;
			if(pt.x > nHalfWidth) {
				// animate!!!
				double fLongiSpanBeforeMiddle = 180.0 - gptMapCenter.getLongitude();
				// For a center at (10, 170) and a target at (20, -170): the span before 180 is 10,
				// the full span is (360 - 170) - 170 = 20, and the ratio is 0.5.
				double fLongiSpan = (360.0 - gptMapCenter.getLongitude()) + gpt.getLongitude();
				if(fLongiSpan < 0.001) {
					// Rounding error
					fLongiSpan = fLongiSpanBeforeMiddle / 1000;
				}

				double dRatioBeforeMiddle = fLongiSpanBeforeMiddle / fLongiSpan;
				double fMiddleLatitude = gptMapCenter.getLatitude() - (gptMapCenter.getLatitude() - gpt.getLatitude()) * dRatioBeforeMiddle;

				GeoPoint gptMiddle1 = new GeoPoint((int) (fMiddleLatitude * 1E6), 179999990);
				GeoPoint gptMiddle2 = new GeoPoint((int) (fMiddleLatitude * 1E6), -179999990);

				getController().animateTo(gptMiddle1, new Runnable_AnimateCross180(gptMiddle2, gpt.toGeoPoint(), runnable));
			}
			else {
				if(runnable == null)
					getController().animateTo(gpt.toGeoPoint());
				else
					getController().animateTo(gpt.toGeoPoint(), runnable);
			}
		}
		else {
			if(runnable == null)
				getController().animateTo(gpt.toGeoPoint());
			else
				getController().animateTo(gpt.toGeoPoint(), runnable);
		}
		
		// Recycled on every path, including the plain animateTo calls.
		gptMapCenter.recycle();
	}
	
	/*
	 * =============================================================
	 * 
	 * Runnable - HandlerThread control runnables
	 * 
	 * =============================================================
	 */
	
	/**
	 * Start the thread that makes the groups which will be shown.
	 */
	protected void startHtcFeature() {
		// Nothing starts once the activity is gone.
		HtcGMapViewActivity activity = m_refActivity.get();
		if(activity == null)
			return;

		if(m_BGThread != null) {
			Log.e("HtcGMapView", "Previous HTC feature is not stopped well!!!");
		}

		// The UI handler is recreated because stopHtcFeature drops it. It and the background
		// thread are created under m_lockInitHtcFeature, and stopHtcFeature takes the same lock.
		synchronized (m_lockInitHtcFeature) {
			// The UI handler is dropped by stopHtcFeature() and not created by every constructor
			if(m_objUIThreadHandler == null) {
				m_objUIThreadHandler = new Handler(getContext().getMainLooper());
			}

			m_BGThread = new HandlerThread("HtcGMapView_BGThread");
			m_BGThread.start();
			m_objBGThreadHandler = new Handler(m_BGThread.getLooper());
			
			m_bIsStopped = false;
		}

		activity.registerMapView(this);

		// Update the overlay list directly instead of posting to UI thread.
		m_runnableUpdateOverlays.startUpdateOverlaysImmediately();

		// Initialize GeoPoints for grouping
		// For first time use, create set for showing
		// For later use, just store the new GeoPoint because old set may still be updated
		beginEditGeoPoints();

		// This makes the edited set the shown set and starts grouping on the new thread.
		populate(); 
	}

	protected void stopHtcFeature() {

		// The stopped flag is set and the running grouping aborted before any handler is dropped.
		// An aborted run discards its groups at its next check.
		synchronized (m_lockInitHtcFeature) {
			m_bIsStopped = true;
			
			// Abort group update and then remove group overlay update post
			if(m_runnableUpdateGroups != null) {
				// Remove all existing group callback otherwise the old data
				// may interfere with the new data
				m_runnableUpdateGroups.abort();
			}

			if(m_objUIThreadHandler != null) {
				m_objUIThreadHandler.removeCallbacks(m_runnableUpdateOverlays);
				// Remove on zoom level notification
				m_objUIThreadHandler.removeCallbacks(m_runnableOnZoomLevelChanged);
				// Remove previous callback to prevent HtcGMapViewActivity is destroyed
				// HtcGMapView is used by user's listener OnGroupCompleteListener
				m_objUIThreadHandler.removeCallbacks(m_runnableOnGroupComplete);
				
				// Dropping the handlers makes later post requests skip work, because the callers
				// check them for null.
				m_objUIThreadHandler = null;
			}
			
			if(m_objBGThreadHandler != null) {
				m_objBGThreadHandler.removeCallbacks(m_runnableUpdateGroups);
				m_objBGThreadHandler.removeCallbacks(m_runnableUpdateGroupOverlay);
				
				m_objBGThreadHandler = null;
			}
			
			// The background thread is quit only after its callbacks are removed.
			if(m_BGThread != null) {
				m_BGThread.quit();
				m_BGThread = null;
			}
		}


		HtcGMapViewActivity activity = m_refActivity.get();
		if(activity != null) {
			activity.unregisterMapView(this);
		}
	}
	
	/*
	 * =============================================================
	 * 
	 * RectD methods
	 * 
	 * =============================================================
	 */
	
	/**
	 * Check if GeoPoint is in RectD
	 * 
	 * @param gpt Test GeoPoint
	 * @param rectd Test RectD
	 * 
	 * @return true if the GeoPoint is inside rectd, otherwise false.
	 */
	protected boolean isGeoPointInRect (HtcGMapGeoPoint gpt, RectD rectd)
	{
		// The rectangle is half-open: the bottom and left edges are excluded and included
		// respectively, the top is included and the right is excluded. A zero-height or zero-width
		// rectangle contains no point.
		if( (rectd.top == rectd.bottom)
			|| (rectd.left == rectd.right)
			|| gpt.getLatitude() <= rectd.bottom
			|| gpt.getLatitude() > rectd.top)
		{
			return false;
		}
		else
		{
			// left > 0 with right < 0 means the rectangle crosses 180. For example, left 170 and
			// right -170 contain 175 and -175 but not 0.
			if (rectd.left > 0 && rectd.right < 0)
				return gpt.getLongitude() >= rectd.left || gpt.getLongitude() < rectd.right;
			else
				return gpt.getLongitude() >= rectd.left && gpt.getLongitude() < rectd.right;
		}
	}

	/**
	 * Check if rect1 is subset of rect2.
	 * 
	 * @param rect1
	 * @param rect2
	 * @return If rect1 is subset of rect2, return true, otherwise false.
	 */
	protected boolean isRectSubSetOf(RectD rect1, RectD rect2)
	{
		// Although rect1.top == rect2.top is overlapped,
		// the same groups will be drawn TWICE at the same position!!!
		if(rect1.top < rect2.top && rect1.bottom > rect2.bottom) {
			
			// left > right marks a rectangle across 180. Such a rectangle can only lie inside
			// another one that also crosses 180.
			if (rect1.left > rect1.right) // Across 180 degree
			{
				// Check 360
				if (rect2.left > rect2.right) {
					return rect1.left >= rect2.left && rect1.right <= rect2.right;
				} else {
					return false;
				}
			}
			else
			{
				// Check 360
				if (rect2.left > rect2.right) {
					return rect1.left >= rect2.left || rect1.right <= rect2.right;
				} else {
					return rect1.left >= rect2.left && rect1.right <= rect2.right;
				}
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Get longitude diff of left/right.
	 * 
	 * <p>Cross boundary of 180/-180 will bring 360 offset.
	 * 
	 * @param fLongitudeLeft
	 * @param fLongitudeRight
	 * @return The longitude diff of left and right.
	 */
	protected double getLongitudeDiff(double fLongitudeLeft, double fLongitudeRight) {
		// Crossing 180 adds 360. For example, left 170 and right -170 give 360 + (-170) - 170 =
		// 20.
		return fLongitudeLeft > fLongitudeRight ? (360.0 + fLongitudeRight - fLongitudeLeft) : (fLongitudeRight - fLongitudeLeft);
	}
	/**
	 * Return the intersect Rect of two groups
	 * 
	 * @param group1 Test group 1
	 * @param group2 Test group 2
	 * 
	 * @return The intersect Rect of two groups, or null if no intersect region.
	 */
	protected RectD intersectGroupRegion(HtcGMapGroupImpl group1, HtcGMapGroupImpl group2)
	{	
		RectD rectResult = null;

		// Make group1 the wider one
		if(getLongitudeDiff(group2.m_fRegionLeft, group2.m_fRegionRight) > getLongitudeDiff(group1.m_fRegionLeft, group1.m_fRegionRight)) {
			HtcGMapGroupImpl groupTmp = group1;
			group1 = group2;
			group2 = groupTmp;
		}
		
		// Groups with no latitude overlap have no intersection, and null is returned.
		if( group2.m_fRegionBottom >= group1.m_fRegionTop || group2.m_fRegionTop <= group1.m_fRegionBottom ) {
			return rectResult;
		}

		// When the wider group crosses 180, its covered longitudes are those at or east of its
		// left edge, or west of its right edge.
		if (group1.m_fRegionLeft > group1.m_fRegionRight) { // group1 across 180 degree

			if( (group2.m_fRegionLeft >= group1.m_fRegionLeft || group2.m_fRegionLeft < group1.m_fRegionRight) ) {
				// group2's left is inside group1
				
				rectResult = new RectD();
				rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
				rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
				rectResult.left = group2.m_fRegionLeft;
				
				if( group2.m_fRegionLeft > group2.m_fRegionRight || group2.m_fRegionLeft < group1.m_fRegionRight ) {
					rectResult.right = Math.min(group1.m_fRegionRight, group2.m_fRegionRight);
				}
				else {
					rectResult.right = group2.m_fRegionRight;
				}
				
			}
			else {
				if( group2.m_fRegionLeft < group1.m_fRegionLeft || group2.m_fRegionLeft >= group1.m_fRegionRight) {
					// group2's left >= group1's right

					if( (group2.m_fRegionRight > group1.m_fRegionLeft || group2.m_fRegionRight <= group1.m_fRegionRight) ) {
						// group2's right is inside group1
						rectResult = new RectD();
						rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
						rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
						rectResult.left = group1.m_fRegionLeft;
						rectResult.right = group2.m_fRegionRight;
					}
				}
			}
		}
		else {
			
			// Neither group crosses here: the result takes whichever edge of group2 falls inside
			// group1. Top and bottom are always the shared latitude span.
			if( group2.m_fRegionLeft >= group1.m_fRegionLeft && group2.m_fRegionLeft < group1.m_fRegionRight ) {
				// right part
				rectResult = new RectD();
				rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
				rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
				rectResult.left = group2.m_fRegionLeft;

				if(group2.m_fRegionLeft > group2.m_fRegionRight) {
					rectResult.right = group1.m_fRegionRight;
				}
				else {
					rectResult.right = Math.min(group1.m_fRegionRight, group2.m_fRegionRight);
				}
			} else if( group2.m_fRegionRight > group1.m_fRegionLeft && group2.m_fRegionRight <= group1.m_fRegionRight ) {
				// left part
				rectResult = new RectD();
				rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
				rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
				rectResult.left = group1.m_fRegionLeft;
				rectResult.right = group2.m_fRegionRight;
			}
		}
		
		return rectResult;
	}
	
	/*
	 * Runnables for callbacks
	 */

	protected class Runnable_OnZoomLevelChanged implements Runnable {

		@Override
		public void run() {
			if(m_listenerOnZoomLevelChanged != null) {
				m_listenerOnZoomLevelChanged.onZoomLevelChanged(getZoomLevel() );
			}
		}
	}

	protected class Runnable_OnGroupComplete implements Runnable {

		@Override
		public void run() {
			if (m_listenerOnGroupComplete != null)
				m_listenerOnGroupComplete.onGroupComplete();
		}
	}

	/**
	 * Runnable to update groups overlay on UI thread.
	 * 	Those groups will be drawn in group UI thead.
	 *
	 * @see HtcGMapView#m_runnableUpdateOverlays
	 */
	protected class Runnable_UpdateOverlays implements Runnable {
		protected boolean m_bForceUpdating = false;
		protected boolean m_bUpdateAfterForceUpdating = false;

		public void startUpdateOverlays() {
			startUpdateOverlays(false);
		}

		/**
		 * Request to update overlay
		 * <p>Force update means the update will be done regardless whether it's under grouping status
		 * @param bForceUpdate
		 */
		public void startUpdateOverlays(boolean bForceUpdate) {
			synchronized (m_lockInitHtcFeature) {
				if( m_objUIThreadHandler != null ) {
					// While a forced update is pending, further requests only mark one follow-up.
					// updateOverlays re-posts it after the forced pass.
					if(m_bForceUpdating) {
						m_bUpdateAfterForceUpdating = true;
					}
					else {
						m_bForceUpdating = bForceUpdate;
						
						// To prevent posting too many runnables
						m_objUIThreadHandler.removeCallbacks(this);
						// Post to UI thread host's handler
						m_objUIThreadHandler.post(this);
					}
				}
			}
		}

		/**
		 * Force update and right now!!!
		 * <p>Run the operation directly
		 */
		public void startUpdateOverlaysImmediately() {
			// This runs on the caller's thread and drops any queued or follow-up pass. It needs
			// the UI handler to exist.
			m_bForceUpdating = false;
			m_bUpdateAfterForceUpdating = false;
			m_objUIThreadHandler.removeCallbacks(this);

			updateOverlays();
		}
		
		/*
		 * Runnable.run()
		 */
		@Override
		public void run() {
			// A non-forced pass is skipped while grouping runs. Runnable_UpdateGroups triggers a
			// group-overlay update when it finishes.
			if( m_bForceUpdating || m_bIsGrouping == false ) {
				updateOverlays();
			}
		}

		/**
		 * Update GeoPoints and groups overlay on overlay list in UI thread.
		 * 
		 * Caution: user MUST call m_overlayGroups.activate() and m_overlayGroups.deactivate()
		 * 	to synchronize with onDraw.
		 * 
		 * @see #m_listOverlaysUnderGroups
		 * @see #m_listOverlaysAboveGroups
		 */
		protected void updateOverlays() {

				// The MapView overlay list is rebuilt in a fixed order: overlays under the groups,
				// then the group overlay, then overlays above it.
				List<Overlay> overlays = HtcGMapView.super.getOverlays();
				
				overlays.clear(); // in case of remove the geopoints
				if( m_listOverlaysUnderGroups != null )
					overlays.addAll(m_listOverlaysUnderGroups);

				synchronized (m_lockGrouping) {

					if (m_overlayGroups != null)
					{
						overlays.add(m_overlayGroups);
						
						if(m_bIsForeground) {
							m_overlayGroups.activate(); 
						}
					}
				}
				
				if(m_listOverlaysAboveGroups != null) {
					overlays.addAll(m_listOverlaysAboveGroups);
				}

				postInvalidate();

			m_bForceUpdating = false;
				// Though overlay list may be updated after the postInvalidate() call,
				//	it is ok because this situation will cause one extra update overlay call
				//	(ie. definitely updated overlay list will be drawn in the next onDraw() call).

			if( m_bUpdateAfterForceUpdating ) {
				m_bUpdateAfterForceUpdating = false;
				m_objUIThreadHandler.post(this);
			}
		}

	}

	/**
	 * Runnable to group all GeoPoints.
	 * <p>Used by post to BGThreadHandler.
	 *
	 * @see HtcGMapView#startUpdateGroupsInBackground(int)
	 * 
	 */
	protected class Runnable_UpdateGroups implements Runnable
	{
		/**
		 * Flag set to true if updating groups should stop.
		 */
		private volatile boolean m_bAborted = false;

		/**
		 * Running loops check the flag between points and between candidate groups.
		 */
		void abort() {
			m_bAborted = true;
		}
		
		/*
		 * Runnable.run()
		 * 
		 * <p>On called, it should take all GeoPoints in m_setGeoPointShowing, grouping them
		 * and make to a set, finally assigned to m_setAllGroups and notify user.
		 */
		@Override
		public void run() {

			if( !m_bAborted ) {
				if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)	Log.d("HtcGMapView", "Runnable_UpdateGroups()");
				// While this is true, Runnable_UpdateOverlays.run skips non-forced updates. It is
				// volatile because it is written here on the background thread and read on the UI
				// thread.
				m_bIsGrouping = true;
			}

			// Update grouping array
			if( !m_bAborted ) {
				group(m_nGroupingWidth, m_nGroupingHeight);
				
				if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
					HtcGMapGroupImpl.dumpStatic();
					PoolableGeoPoint.dumpStatic();
				}
			}

			if( !m_bAborted ) {
				// Let overlay know there's no dynamic change of group
				m_runnableUpdateGroupOverlay.resetOverlay();

				m_bIsGrouping = false;

				synchronized (m_lockInitHtcFeature) {
					if(m_objUIThreadHandler != null) {
						m_objUIThreadHandler.post(m_runnableOnGroupComplete);
					}

					// Force updating group overlay
					// It is needed to add group in showing rect when grouping
					m_runnableUpdateGroupOverlay.startUpdateGroupOverlay();
				}
			}
			else {
				// An aborted run still clears the flag, so later overlay updates are not held
				// back.
				m_bIsGrouping = false;
			}

			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				if(m_bAborted)
					Log.w("HtcGMapView", "Runnable_UpdateGroups aborted");
			}
		}

		/**
		 * Update the group information for all GeoPoints.
		 * 
		 * @param nRegionWidth Max width which is treated as in the same group.
		 * @param nRegionHeight Max height which is treated as in the same group.
		 */
		void group(int nRegionWidth, int nRegionHeight)
		{
			// Play with grouping array
			// => (Probably)New group array
			TreeSet<HtcGMapGroupImpl> workingGroups = new TreeSet<HtcGMapGroupImpl>(m_comparatorGroupGrouping);

			if(m_setGeoPointShowing == null) {
				Log.d("HtcGMapView", "m_setGeoPointShowing is null");
				return;
			}
			
			// TreeSet.clone is a shallow copy, so a later populate that replaces the shown set
			// does not disturb this iteration.
			TreeSet<HtcGMapGeoPoint> workingGeoPoints = (TreeSet<HtcGMapGeoPoint>) m_setGeoPointShowing.clone();
			
			// An empty point set drops and recycles all published groups.
			if( workingGeoPoints == null || workingGeoPoints.size() == 0 ) {
				// No GeoPoint, so drop all previous groups
				synchronized (m_lockGrouping) {
					if(m_setAllGroups != null) {
						HtcGMapGroupImpl.recycle(m_setAllGroups);
						m_setAllGroups = null;
					}
				} // synchronized (m_lockGrouping)
				return;
			}

			// At zoom 1 the first, southernmost, GeoPoint heads one group spanning -80..80 and
			// -180..180. The exclusive tailSet adds every other point to it.
			if( m_nPrevZoomLevel == 1 ) {
				// Zoom level 1 means all GeoPoints should be grouped into one big group
				
				HtcGMapGroupImpl groupNew = ((HtcGMapGroupImpl) ((HtcGMapGroupImpl) HtcGMapGroupImpl.obtain()).init(workingGeoPoints.first(), m_bNeedGroupDetails));

				// MUST initialize the group region
				groupNew.m_fRegionTop = 80;
				groupNew.m_fRegionBottom = -80;
				groupNew.m_fRegionLeft = -180;
				groupNew.m_fRegionRight = 180;

				workingGroups.add(groupNew);

				groupNew.addAll(workingGeoPoints.tailSet(workingGeoPoints.first(), false));
			}
			else {
				// Normal grouping

				PoolableGeoPoint
					gptBeginGroup = null,
					gptEndGroup = null;
				HtcGMapGroupImpl
					groupBegin = null,
					groupEnd = null;

				/*
				 * Point's box is actually like:
				 * 	top-left		top-right
				 * 			.............
				 * 			.			.
				 * 			.			.
				 * 			.............
				 * 	bottom-left		bottom-right
				 */
				Point
					pt = null, // center point of GeoPoint
					ptRange = null; // center point of range box
				Projection proj = null;
				
				// Calculate the range candidate region size in this zoom level
				double dLatiRegionDeg = 0,
					dLongiRegionDeg = 0,
					dExtendCandidate = 3;
				
				// Projection objects are needed only in dynamic mode.
				if( m_bStaticProjectionEnabled == false ) {
					pt = new Point();
					ptRange = new Point();
					proj = getProjection();
				}

				Iterator<HtcGMapGeoPoint> itor = workingGeoPoints.iterator();
				while(itor.hasNext()) {

					// Abort is checked per point, so a long run stops quickly.
					if( m_bAborted == true )
						break;
					
					HtcGMapGeoPoint gpt = itor.next();
					
					// Calculate region
					double fLatitude = gpt.getLatitude();
					double fLongitude = gpt.getLongitude();
					
					if( m_bStaticProjectionEnabled ) {
						// Calculate the range candidate region size of current GeoPoint
						dExtendCandidate = m_objCandidateRangeMultiplier.getCandidateRangeMultiplier(m_nPrevZoomLevel, fLatitude);
						// In static mode the box half-width comes from LONGITUDE_PER_PIXEL,
						// indexed by zoom level; each entry is half the one before, and index 0
						// holds 0.0. At zoom 10 with a grouping width of 20 this gives
						// 0.00274658203125 * 20 = 0.054931640625 degrees. A zoom level above 21
						// would index past the end of the table.
						dLongiRegionDeg = LONGITUDE_PER_PIXEL[m_nPrevZoomLevel] * nRegionWidth;

						// Clip into range
						if(fLatitude >= m_arrayPositiveLatitudePerPixel[0][0]) {
							
							// The positive table's row 0 holds ascending latitude boundaries. The
							// height comes from the band just below the first boundary above the
							// latitude, and rows 1 and up are indexed by zoom level. A latitude
							// beyond the last boundary uses the last column.
							int nLatiIndex;
							for(nLatiIndex = 1; nLatiIndex < m_arrayPositiveLatitudePerPixel[0].length; ++nLatiIndex) {
								if(fLatitude < m_arrayPositiveLatitudePerPixel[0][nLatiIndex]) {
									// We still consider the maximum height
									dLatiRegionDeg = m_arrayPositiveLatitudePerPixel[m_nPrevZoomLevel][nLatiIndex - 1] * nRegionHeight;
									break;
								}
							}

							if(nLatiIndex >= m_arrayPositiveLatitudePerPixel[0].length) {
								// use max record instead
								nLatiIndex = m_arrayPositiveLatitudePerPixel[0].length - 1;
								dLatiRegionDeg = m_arrayPositiveLatitudePerPixel[m_nPrevZoomLevel][nLatiIndex] * nRegionHeight;
							}
						}
						else {
							
							// The negative table is scanned for the first boundary at or below the
							// latitude, so its row 0 must run from high to low. A latitude below
							// every boundary falls back to the last column.
							int nLatiIndex;
							for(nLatiIndex = 0; nLatiIndex < m_arrayNegativeLatitudePerPixel[0].length; ++nLatiIndex) {
								if(fLatitude >= m_arrayNegativeLatitudePerPixel[0][nLatiIndex]) {
									dLatiRegionDeg = m_arrayNegativeLatitudePerPixel[m_nPrevZoomLevel][nLatiIndex] * nRegionHeight;
									break;
								}
							}

							if(nLatiIndex >= m_arrayNegativeLatitudePerPixel[0].length) {
								// use max record instead
								nLatiIndex = m_arrayNegativeLatitudePerPixel[0].length - 1;
								dLatiRegionDeg = m_arrayNegativeLatitudePerPixel[m_nPrevZoomLevel][nLatiIndex] * nRegionHeight;
							}
						}
					}
					else {
						// The range point is moved by the grouping size toward zero longitude and
						// toward the equator. Its distance in degrees from the GeoPoint becomes
						// the box half-size.
						proj.toPixels(gpt.toGeoPoint(), pt);
					
						ptRange.x = pt.x + (fLongitude > 0 ? -nRegionWidth : nRegionWidth);
						ptRange.y = pt.y + (fLatitude > 0 ? nRegionHeight : -nRegionHeight);

						PoolableGeoPoint gptCorner = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(proj.fromPixels(ptRange.x, ptRange.y));
						dLatiRegionDeg = Math.abs(fLatitude - gptCorner.getLatitude());
						dLongiRegionDeg = Math.abs(fLongitude - gptCorner.getLongitude());
						gptCorner.recycle();
					}

					// Find out candidate groups to prevent full search
					SortedSet<HtcGMapGroupImpl> setCandidate;
					// From zoom 3 up, only groups whose head lies within dExtendCandidate box
					// heights of this latitude are searched. The sentinels sit at longitude -180
					// and 180, so the latitude-then-longitude order makes subSet cover the whole
					// band. In dynamic mode the multiplier stays at 3.
					if(m_nPrevZoomLevel <= 2) {
						// All groups are candidates
						setCandidate = workingGroups;
					}
					else {
						double fBottomLatitude = fLatitude - dLatiRegionDeg * dExtendCandidate;
						double fTopLatitude = fLatitude + dLatiRegionDeg * dExtendCandidate;

						if(fBottomLatitude < -80.0) fBottomLatitude = -80.0;

						// The sentinel points and groups come from pools and are recycled after
						// each GeoPoint, whether or not it was grouped.
						gptBeginGroup = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(fBottomLatitude, -180.0);
						groupBegin = (HtcGMapGroupImpl) HtcGMapGroupImpl.obtain().init(gptBeginGroup, false);

						gptEndGroup = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(fTopLatitude, 180.0);
						groupEnd = (HtcGMapGroupImpl) HtcGMapGroupImpl.obtain().init(gptEndGroup, false);

						setCandidate = workingGroups.subSet(groupBegin, groupEnd);
					}
					
					boolean bGrouped = false;
					Iterator<HtcGMapGroupImpl> itorGroup = setCandidate.iterator();
					while(itorGroup.hasNext()) {

						if( m_bAborted == true )
							break;

						HtcGMapGroupImpl group = itorGroup.next();
					
						if(fLatitude <= group.m_fRegionBottom) {
							// Reach the upper bound
							// Because the groups are arranged by latitude
							// So the loop will be terminated
							break;
						}
						else if( !(fLatitude > group.m_fRegionTop) ) {
							// Determine if it's inside group rect
							if( group.m_fRegionLeft > group.m_fRegionRight ) // across 180
							{
								// A box across 180 matches longitudes at or east of its left edge,
								// or west of its right edge.
								if(fLongitude >= group.m_fRegionLeft || fLongitude < group.m_fRegionRight)
								{
									// Found a matched group!!!
									group.add(gpt);
									bGrouped = true;
									break;
								}
							}
							else {
								if(fLongitude >= group.m_fRegionLeft && fLongitude < group.m_fRegionRight)
								{
									// Found a matched group!!!
									group.add(gpt);
									bGrouped = true;
									break;
								}
							}
						}
					} // while(itorGroup.hasNext()) 


					if( groupBegin != null ) {
						groupBegin.recycle();
						groupBegin = null;
					}
					if( groupEnd != null ) {
						groupEnd.recycle();
						groupEnd = null;
					}
					if( gptBeginGroup != null ) {
						gptBeginGroup.recycle();
						gptBeginGroup = null;
					}
					if( gptEndGroup != null ) {
						gptEndGroup.recycle();
						gptEndGroup = null;
					}

					if( m_bAborted == true )
						break;
					
					// A new group box is centred on the point, ±dLatiRegionDeg and
					// ±dLongiRegionDeg. Only the top is clamped, to 80. Longitudes are wrapped, so
					// left > right marks a box across 180. For example, longitude 179.99 with a
					// half-width of 0.05 gives left 179.94 and right 180.04 - 360 = -179.96.
					if(bGrouped == false)
					{
						// No candidate points, so creat new group!!!
						HtcGMapGroupImpl groupNew = ((HtcGMapGroupImpl) ((HtcGMapGroupImpl) HtcGMapGroupImpl.obtain()).init(gpt, m_bNeedGroupDetails));
						// MUST initialize the group region
						groupNew.m_fRegionTop = fLatitude + dLatiRegionDeg;
						groupNew.m_fRegionBottom = fLatitude - dLatiRegionDeg;
						groupNew.m_fRegionLeft = fLongitude - dLongiRegionDeg;
						groupNew.m_fRegionRight = fLongitude + dLongiRegionDeg;

						if(groupNew.m_fRegionTop > 80)
							groupNew.m_fRegionTop = 80;
						if(groupNew.m_fRegionLeft < -180) {
							// Adjust rect into range
							groupNew.m_fRegionLeft += 360;
						}
						if(groupNew.m_fRegionRight > 180) {
							// Adjust rect into range
							groupNew.m_fRegionRight -= 360;
						}
	
						workingGroups.add(groupNew);
					}
				} // while(itor.hasNext())
			} //else normal grouping

			// Results are published under m_lockGrouping only when not aborted, and the previous
			// groups are recycled. An aborted run recycles its own groups instead.
			if( m_bAborted == false ) {
				synchronized (m_lockGrouping) {
					if(m_setAllGroups != null) {
						HtcGMapGroupImpl.recycle(m_setAllGroups);
						m_setAllGroups = null;
					}
					m_setAllGroups = workingGroups;

					if( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) {
						Log.i("HtcGMapView", String.format("group(): total %d groups", Integer.valueOf(m_setAllGroups.size())));
					}
				}
			}
			else {
				// The new groups are not used
				HtcGMapGroupImpl.recycle(workingGroups);
			}
		} // group(...)
	} // class Runnable_UpdateGroups

	
	/*
	 * =============================================================
	 * 
	 * Group methods
	 * 
	 * =============================================================
	 */
	/**
	 * Update GeoPoint list for updating groups.
	 */
	protected void beginEditGeoPoints() {
		
		// The editing set is created lazily, as a copy of the shown set or as an empty set.
		// Repeated calls keep adding to the same set until populate takes it.
		if(m_setGeoPointEditing == null) {
			if(m_setGeoPointShowing == null) {
				m_setGeoPointEditing = new TreeSet<HtcGMapGeoPoint>(m_comparatorGrouping);
			}
			else {
				m_setGeoPointEditing = (TreeSet<HtcGMapGeoPoint>) m_setGeoPointShowing.clone();
			}
		}
	}
	
	/**
	 * Activate the m_runnableUpdateGroups to do grouping job automatically.
	 * By default it uses 0ms delay to update as soon as possible(single
	 * zoom in operation should be handled immediately).
	 * 
	 *  @see #m_runnableUpdateGroups
	 */
	protected void startUpdateGroupsInBackground(int nMillisec) {

		// The previous runnable is aborted even if it is already running. Its abort flag belongs
		// to that instance, so the new instance starts unaborted.
		if(m_runnableUpdateGroups != null) {
			// If previous group runnable is not yet started
			// Abort previous runnable object in case the coming
			// retrieved data will modify previous objects
			m_runnableUpdateGroups.abort();
		}

		// Work is posted only while the background handler exists, that is, between
		// startHtcFeature and stopHtcFeature. Outside that window nothing is scheduled.
		synchronized (m_lockInitHtcFeature) {
			if(m_objBGThreadHandler != null) {
				// If previous group update job is not yet started.

				// Enforce serialize all data updating job.
				m_objBGThreadHandler.removeCallbacks(m_runnableUpdateGroups);

				// Create new instance here because later on we may not able to check
				// which set of data is the latest.
				m_runnableUpdateGroups = new Runnable_UpdateGroups();
				m_objBGThreadHandler.postDelayed(m_runnableUpdateGroups, nMillisec);
			}
		}
	}

	/**
	 * Get all groups. Pay attention that you should iterate the groups quickly to prevent
	 * the long-time lock!
	 * 
	 * @return All the groups which were already cloned.
	 * 
	 * @see #getAllGroups()
	 */
	protected HtcGMapGroup[] getGroupsCopy() {

		ArrayList<HtcGMapGroup> listGroups = null;
		synchronized (m_lockGrouping) {
			// Groups are cloned under the lock, so callers can use the copies after it is
			// released.
			if( m_setAllGroups == null )
				return null;

			int nSize = m_setAllGroups.size();
			if(nSize <= 0)
				return null;

			listGroups = new ArrayList<HtcGMapGroup>(nSize);
			for(HtcGMapGroupImpl gi : m_setAllGroups) {
				listGroups.add((HtcGMapGroup) gi.clone());
			}
		}

		// The typed empty array makes toArray return an HtcGMapGroup[]. With no groups, null is
		// returned rather than an empty array.
		return (listGroups == null) ? (HtcGMapGroup[]) null : listGroups.toArray(EMPTY_GROUP_ARRAY);
	}
	// Tricky: use array of size 0 to get correct array of Group so that
	//	casting later is valid: ArrayList<HtcGMapGroup> listGroups => (HtcGMapGroup[]) listGroups.toArray();
	private static final HtcGMapGroup[] EMPTY_GROUP_ARRAY = new HtcGMapGroup[0];

	/**
	 * Update groups overlay task.
	 * 
	 * <p>Update groups to overlay list to make grouping data visible.
	 * User MUST explicitly call activate and deactivate.
	 * 
	 * @see #m_bIsGrouping
	 */
	class Runnable_UpdateGroupOverlay implements Runnable {
		/**
		 * An all-zero rectangle contains no point, so the first update always rebuilds the
		 * overlay.
		 */
		protected RectD m_rectDynOverlayDefenseRange = new RectD(0, 0, 0, 0);

		/**
		 * Call updateGroupOverlay
		 */
		@Override
		public void run() {
			// Under the grouping lock, so the group set is not replaced while it is read.
			synchronized (m_lockGrouping) {
				updateGroupOverlay();
			}
		}
		
		/**
		 * removeCallbacks before post leaves at most one pending update.
		 */
		public void startUpdateGroupOverlay() {
			if(m_objBGThreadHandler != null) {
				m_objBGThreadHandler.removeCallbacks(this);
				m_objBGThreadHandler.post(this);
			}
		}
		
		void resetOverlay() {
			synchronized (this) {
				m_rectDynOverlayDefenseRange.top = 0;
				m_rectDynOverlayDefenseRange.left = 0;
				m_rectDynOverlayDefenseRange.bottom = 0;
				m_rectDynOverlayDefenseRange.right = 0;
			}
		}

		/**
		 * Membership is by reference, not equals.
		 */
		private boolean isGroupInList(HtcGMapGroupImpl group, List<HtcGMapGroupImpl> list) {
			int nSize = list.size();
			for (int i = 0; i < nSize; i++) {
				if(group == list.get(i)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Populate the groups which in current screen region to m_overlayGroups.
		 */
		private boolean updateGroupOverlay() {

			boolean isScreenReady = false;
			// Still need this condition checking of width/height
			//   Otherwise getProjection() may get wrong value
			for(int i=0; i<5; i++) {
				// The view's size is polled up to 5 times, 100 ms apart, on the background thread.
				// If it stays zero the update is skipped and false is returned.
				if (getWidth() != 0 && getHeight() != 0) {
					isScreenReady = true;
					break;
				}
				Log.w("HtcGMapView", "width/heigh="+getWidth()+"/"+getHeight());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if( !isScreenReady ) {
				return false; // Still not make sense at all
			}

			// Actual view area = (-width, -height) to (2*width, 2*height)
			// The overlay is only rebuilt when the map center leaves the defense range,
			// which extends the screen by 0.4 width/height on each side

			PoolableGeoPoint gptMapCenter = (PoolableGeoPoint) m_controller.getMapCenter();
			synchronized (this) {
				// The overlay is rebuilt only when the map center has left the defense range. An
				// all-zero range, as set by resetOverlay, contains nothing and so forces a
				// rebuild.
				if(isGeoPointInRect(gptMapCenter, m_rectDynOverlayDefenseRange) )
				{
					gptMapCenter.recycle();
					return false; // No need to replace overlay group
				}
			}
			
			// No group: clear the overlay
			if( m_setAllGroups == null || m_setAllGroups.size() == 0 ) {
				synchronized (this) {
					// Cover the whole map so no update is needed until the range is reset
					m_rectDynOverlayDefenseRange.top = 80.1f;
					m_rectDynOverlayDefenseRange.left = -180.1f;
					m_rectDynOverlayDefenseRange.bottom = -80.1f;
					m_rectDynOverlayDefenseRange.right = 180.1f;
				}
				
				// With no groups, the listener gets the current shown list as leaving groups. That
				// list is then recycled and set to null, so the next update treats every group as
				// coming.
				synchronized (m_lockGrouping) {
					if(m_listenerOnPrepareGroups != null) {
						m_listenerOnPrepareGroups.onPrepareGroups(null, null, m_listShowingGroups);
					}
					m_overlayGroups.clear();

					if(m_listShowingGroups != null) {
						HtcGMapGroupImpl.recycle(m_listShowingGroups);
						m_listShowingGroups = null;
					}
					
					gptMapCenter.recycle();
					postInvalidate();
					return true;
				}
			}

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d(TAG, "updateGroupOverlay");
			
			// Above mDefenseZoom only the groups near the screen are put on the overlay. At or
			// below it every group is shown.
			if( getZoomLevel() > mDefenseZoom ) {

				/*
				Remove all leaving groups before add coming groups to prevent reference count
					of one group is 0 in those persisted groups
					When all leaving groups removed, those actually persisted groups can be
					treated as coming groups

				The method must ensure:
					1. StrictGroupLeaving -- All leaving groups must be the one in previous screen
					2. StrictGroupComing -- All coming groups must NOT in previous screen
					3. GroupPersisted -- The more cases can be achieved the better we can improve performance,
						Worst case means StrictGroupComing + StrictGroupLeaving
				 */

				Projection proj = getProjection();
				// Calculate region
				PoolableGeoPoint
					gptOverlayBottomLeft = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(proj.fromPixels(-getWidth(), getHeight() * 2)),
					gptOverlayTopRight =  (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(proj.fromPixels(getWidth() * 2, -getHeight())),
					gptDefenseTopLeft = null,
					gptDefenseBottomRight = null;
				// Update overlay groups
				HtcGMapGroupImpl
					groupBegin = null,
					groupEnd = null;
				
				// Top != bottom because in the borderline of north/south pole
				double fOverlayTop = gptOverlayTopRight.getLatitude(),
					fOverlayBottom = gptOverlayBottomLeft.getLatitude(), 
					fOverlayLeft = gptOverlayBottomLeft.getLongitude(),
					fOverlayRight = gptOverlayTopRight.getLongitude();
				NavigableSet<HtcGMapGroupImpl> setSub = null;

				// The defense range extends the screen by 4/10 of its size on each side. A
				// 1080-pixel-wide view, for example, gets 432 extra pixels left and right.
				int nWidthDiff = (getWidth() << 2) / 10;
				int nHeightDiff = (getHeight() << 2) / 10;
				gptDefenseTopLeft = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(proj.fromPixels(-nWidthDiff, -nHeightDiff));
				gptDefenseBottomRight = (PoolableGeoPoint) PoolableGeoPoint.obtain().setLocation(proj.fromPixels(getWidth() + nWidthDiff, getHeight() + nHeightDiff));

				synchronized (this) {
					m_rectDynOverlayDefenseRange.top = gptDefenseTopLeft.getLatitude();
					m_rectDynOverlayDefenseRange.bottom = gptDefenseBottomRight.getLatitude();
					m_rectDynOverlayDefenseRange.left = gptDefenseTopLeft.getLongitude();
					m_rectDynOverlayDefenseRange.right = gptDefenseBottomRight.getLongitude();

					// If the projected defense range does not contain the map center, both ranges
					// are rebuilt around the center using the same spans. This can happen near 180
					// or the pole edge. Their longitudes are then wrapped back into -180..180.
					if(!isGeoPointInRect(gptMapCenter, m_rectDynOverlayDefenseRange)) {
						// The projected range doesn't contain the map center, so rebuild both ranges around it
						double dLatiDiff = gptOverlayTopRight.getLatitude() - gptOverlayBottomLeft.getLatitude();
						double dLongiDiff = getLongitudeDiff(gptOverlayBottomLeft.getLongitude(), gptOverlayTopRight.getLongitude());
						fOverlayTop = gptMapCenter.getLatitude() + dLatiDiff;
						fOverlayBottom = gptMapCenter.getLatitude() - dLatiDiff;
						fOverlayLeft = gptMapCenter.getLongitude() - dLongiDiff;
						fOverlayRight = gptMapCenter.getLongitude() + dLongiDiff;
						if(fOverlayLeft < -180.0) {
							fOverlayLeft += 360.0;
						}
						else if(fOverlayLeft > 180.0) {
							fOverlayLeft -= 360.0;
						}
						if(fOverlayRight < -180.0) {
							fOverlayRight += 360.0;
						}
						else if(fOverlayRight > 180.0) {
							fOverlayRight -= 360.0;
						}

						dLatiDiff = gptDefenseTopLeft.getLatitude() - gptDefenseBottomRight.getLatitude();
						dLongiDiff = getLongitudeDiff(gptDefenseTopLeft.getLongitude(), gptDefenseBottomRight.getLongitude());
						m_rectDynOverlayDefenseRange.top = gptMapCenter.getLatitude() + dLatiDiff;
						m_rectDynOverlayDefenseRange.bottom = gptMapCenter.getLatitude() - dLatiDiff;
						m_rectDynOverlayDefenseRange.left = gptMapCenter.getLongitude() - dLongiDiff;
						m_rectDynOverlayDefenseRange.right = gptMapCenter.getLongitude() + dLongiDiff;
						if(m_rectDynOverlayDefenseRange.left < -180.0) {
							m_rectDynOverlayDefenseRange.left += 360.0;
						}
						else if(m_rectDynOverlayDefenseRange.left > 180.0) {
							m_rectDynOverlayDefenseRange.left -= 360.0;
						}
						if(m_rectDynOverlayDefenseRange.right < -180.0) {
							m_rectDynOverlayDefenseRange.right += 360.0;
						}
						else if(m_rectDynOverlayDefenseRange.right > 180.0) {
							m_rectDynOverlayDefenseRange.right -= 360.0;
						}
					}

					// Lowering a bottom edge at or below -80 by one degree keeps a center on that
					// edge inside, because isGeoPointInRect excludes the bottom.
					if(m_rectDynOverlayDefenseRange.bottom <= -80.0) {
						m_rectDynOverlayDefenseRange.bottom -= 1.0;
					}
				}

				groupBegin = (HtcGMapGroupImpl) HtcGMapGroupImpl.obtain().init(gptOverlayBottomLeft, false);
				groupEnd = (HtcGMapGroupImpl) HtcGMapGroupImpl.obtain().init(gptOverlayTopRight, false);

				// Fail : top may less than bottom
				try {
				    // The bounds are inclusive. TreeSet.subSet throws IllegalArgumentException
				    // when the begin group sorts after the end group, and the update is then given
				    // up with false.
				    setSub = m_setAllGroups.subSet(groupBegin, true, groupEnd, true);
				}
				catch(Exception e) {
					Log.e(TAG, "m_setAllGroups.subSet fail !");
					Log.e(TAG, "zoom level: " + getZoomLevel());
					resetOverlay();
					groupBegin.recycle();
					groupEnd.recycle();
					gptOverlayBottomLeft.recycle();
					gptOverlayTopRight.recycle();
					gptDefenseTopLeft.recycle();
					gptDefenseBottomRight.recycle();
					gptMapCenter.recycle();
					return false;
				}

			    ArrayList<HtcGMapGroupImpl> listGroups = new ArrayList<HtcGMapGroupImpl>();
				
			    for (Iterator<HtcGMapGroupImpl> itor = setSub.iterator(); itor.hasNext();) {
			    	// The latitude between overlay region isn't changed
			    	//	just specific longitude range will be drawn
			    	HtcGMapGroupImpl group = itor.next();

			    	if( group.m_gptHead.getLatitude() <= fOverlayBottom ) {
			    		continue;
			    	}
			    	
			    	if(group.m_gptHead.getLatitude() > fOverlayTop) {
			    		// All groups are traversed since the set is sorted by latitude.
			    		break;
			    	}

			    	if( fOverlayLeft > fOverlayRight ) {
			    		// Overlay region across 180
			    		if(group.m_gptHead.getLongitude() >= fOverlayLeft || group.m_gptHead.getLongitude() < fOverlayRight) {
			    			listGroups.add(group);
			    		}
			    	}
			    	else {
			    		if(group.m_gptHead.getLongitude() >= fOverlayLeft && group.m_gptHead.getLongitude() < fOverlayRight) {
							if( HtcWrapHtcDebugFlag.Htc_DEBUG_flag ) {
								if(group.getRefCount() > 10)
									Log.w("HtcGMapView", String.format("Group RefCount = %d", Integer.valueOf(group.getRefCount())));
							}
			    			listGroups.add(group);

			    		}
			    	}
			    }

				groupBegin.recycle();
				groupEnd.recycle();
				
				gptOverlayBottomLeft.recycle();
				gptOverlayTopRight.recycle();
				gptDefenseTopLeft.recycle();
				gptDefenseBottomRight.recycle();

				// Only the group re-drawing is required
				ArrayList<HtcGMapGroupImpl> listComingGroups = null;
				ArrayList<HtcGMapGroupImpl> listPersistGroups = null;
				ArrayList<HtcGMapGroupImpl> listLeavingGroups = null;

				// Groups are matched by identity. New groups get a reference and become coming
				// groups. Old groups are split into persisting and leaving ones. On the first pass
				// there is no previous list, so every group is coming.
				if(m_listShowingGroups != null) {
					listComingGroups = new ArrayList<HtcGMapGroupImpl>(32);

					for (HtcGMapGroupImpl group : listGroups) {
						
						if ( !isGroupInList(group, m_listShowingGroups) ) {
							group.addReference();
							listComingGroups.add(group);
						}
					}

					listPersistGroups = new ArrayList<HtcGMapGroupImpl>(32);
					listLeavingGroups = new ArrayList<HtcGMapGroupImpl>(32);
					for (HtcGMapGroupImpl group : m_listShowingGroups) {

						if(isGroupInList(group, listGroups)) {
							listPersistGroups.add(group);
						}
						else {
							// Those groups may still in memory but they are going to be removed
							listLeavingGroups.add(group);
						}
					}
				}
				else {
					listComingGroups = listGroups;
					for (HtcGMapGroupImpl group : listComingGroups) {
						group.addReference();
					}
				}

				// Notify user groups are coming/persisted
				if(m_listenerOnPrepareGroups != null) {
					m_listenerOnPrepareGroups.onPrepareGroups(listComingGroups, listPersistGroups, listLeavingGroups);
				}

				// Remove all left-out groups regardless of group re-draw is required
				if (listLeavingGroups != null) {

					// Leaving groups are taken off the overlay before coming groups are added, as
					// the block comment above requires.
					m_overlayGroups.removeAll(listLeavingGroups);
					
					HtcGMapGroupImpl.recycle(listLeavingGroups);
				}

				m_overlayGroups.addAll(listComingGroups); // overhead is here

				synchronized (m_lockGrouping) {
					// Prepare for next update
					if(m_listShowingGroups != null) {
						m_listShowingGroups.clear();
					}
					// The new list replaces the old one under m_lockGrouping. The old list is only
					// cleared, because its groups were recycled as leaving groups above.
					m_listShowingGroups = listGroups;
				}
			}
			else {
				// At low zoom every group is shown, and each one gets a reference. The whole
				// previous list is reported and recycled as leaving, and no group is reported as
				// persisting.
				ArrayList<HtcGMapGroupImpl> listComingGroups = null;
				ArrayList<HtcGMapGroupImpl> listPersistGroups = null;
				ArrayList<HtcGMapGroupImpl> listLeavingGroups = null;
				listLeavingGroups = m_listShowingGroups;
				
				listComingGroups = new ArrayList<HtcGMapGroupImpl>(m_setAllGroups.size());

				listComingGroups.addAll(m_setAllGroups);
				for (HtcGMapGroupImpl group : listComingGroups) {
					group.addReference();
				}

				if(m_listenerOnPrepareGroups != null) {
					m_listenerOnPrepareGroups.onPrepareGroups(listComingGroups, listPersistGroups, listLeavingGroups);
				}
				m_overlayGroups.clear();
				
				if(listLeavingGroups != null) {
					HtcGMapGroupImpl.recycle(listLeavingGroups);
				}
				
				synchronized (m_lockGrouping) {
					m_listShowingGroups = listComingGroups;

					m_overlayGroups.addAll(m_listShowingGroups);
				}
				
				// All groups are shown: cover the whole map so no update is needed until the range is reset
				synchronized (this) {
					m_rectDynOverlayDefenseRange.top = 80.1f;
					m_rectDynOverlayDefenseRange.left = -180.1f;
					m_rectDynOverlayDefenseRange.bottom = -80.1f;
					m_rectDynOverlayDefenseRange.right = 180.1f;
				}
			}

			gptMapCenter.recycle();
			m_overlayGroups.checkAnimation();
			postInvalidate();
			
			return true;
		} // updateGroupOverlay
		
	}
	
	
	/*
	 * ============
	 * 
	 * Animation runnables
	 * 
	 * ============
	 */
	class Runnable_AnimateCross180 implements Runnable
	{
		GeoPoint m_gptStart = null;
		GeoPoint m_gptTarget = null;
		Runnable m_runnableTarget = null;
		
		public Runnable_AnimateCross180(GeoPoint gptStart, GeoPoint gptTarget, Runnable runnable)
		{
			m_gptStart = gptStart;
			m_gptTarget = gptTarget;
			m_runnableTarget = runnable;
		}

		@Override
		public void run() {
			// This jumps without animation to the far side of 180, then animates from there to the
			// target. The optional runnable is passed on to the final animation.
			getController().setCenter(m_gptStart);
			
			if(m_runnableTarget == null)
				getController().animateTo(m_gptTarget);
			else
				getController().animateTo(m_gptTarget, m_runnableTarget);
		}
	}
	
	/*
	 * =============================================================
	 * 
	 * Grouping related classes
	 * 
	 * =============================================================
	 */
	
	/*
	 * Compartor class object for normal GeoPoint
	 * 
	 */
	protected static class GeoPointComparator_ByLatitude implements Comparator<HtcGMapGeoPoint> {

		/**
		 * Ordering is by latitude, then longitude, then the point's own compareTo. Points equal in
		 * all three count as duplicates in a TreeSet.
		 */
		@Override
		public int compare(HtcGMapGeoPoint object1, HtcGMapGeoPoint object2) {

			int nCompareResult = -1;

			if (object1.getLatitude() < object2.getLatitude()) {
				nCompareResult = -1;
			}
			else if (object1.getLatitude() > object2.getLatitude()) {
				nCompareResult = 1;
			}
			else if (object1.getLongitude() < object2.getLongitude()) {
				nCompareResult = -1;
			}
			else if (object1.getLongitude() > object2.getLongitude()) {
				nCompareResult = 1;
			}
			else
				nCompareResult = object1.compareTo(object2);

			return nCompareResult;
		}
	}

	
	/*
	 * Compartor object for HtcGMapGroup
	 * 
	 */
	protected static class HtcGMapGroupComparator_ByLatitude implements Comparator<HtcGMapGroupImpl>
	{
		/**
		 * Groups are ordered by head latitude, then longitude. The sentinel groups in group() and
		 * updateGroupOverlay rely on this to bound subSet.
		 */
		@Override
		public int compare(HtcGMapGroupImpl object1, HtcGMapGroupImpl object2) {

			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				if(object1.isReferenced() == false)
					Log.e("HtcGMapView", "object 1 is not referenced!!!");
				if(object2.isReferenced() == false)
					Log.e("HtcGMapView", "object 2 is not referenced!!!");
			}
			
			int nCompareResult = -1;

			if (object1.m_gptHead.m_fLatitude < object2.m_gptHead.m_fLatitude) {
				nCompareResult = -1;
			}
			else if (object1.m_gptHead.m_fLatitude > object2.m_gptHead.m_fLatitude) {
				nCompareResult = 1;
			}
			else if (object1.m_gptHead.m_fLongitude < object2.m_gptHead.m_fLongitude) {
				nCompareResult = -1;
			}
			else if (object1.m_gptHead.m_fLongitude > object2.m_gptHead.m_fLongitude) {
				nCompareResult = 1;
			} else
			nCompareResult = object1.m_gptHead.compareTo(object2.m_gptHead);

			return nCompareResult;
		}
	}

	/**
	 * GeoPoint object pool.
	 * 
	 * The object NOT in pool is still alive in memory.
	 */
	static class PoolableGeoPoint extends HtcGMapGeoPoint implements Poolable<HtcGMapView.PoolableGeoPoint>
	{
		private static ObjectPool<PoolableGeoPoint> ms_pool = null;

		PoolableGeoPoint() {
			super(0.0, 0.0);
		}

		final HtcGMapGeoPoint setLocation(GeoPoint gpt)
		{
			m_gpt = gpt;
			// GeoPoint stores microdegrees. For example, 25033000 becomes 25.033 degrees.
			m_fLatitude = m_gpt.getLatitudeE6() / 1E6;
			m_fLongitude = m_gpt.getLongitudeE6() / 1E6;
			
			return this;
		}

		@Override
		public PoolableGeoPoint newInstance() {
			return new PoolableGeoPoint();
		}

		@Override
		public void reset() {

			// Only the GeoPoint is cleared. The latitude and longitude keep their old values until
			// the next setLocation.
			m_gpt = null;
		}

		@Override
		public void addReference() {
		}

		@Override
		public void removeReference() {
		}

		/**
		 * Reference counting does nothing for pooled points, and they never report as referenced.
		 */
		@Override
		public boolean isReferenced() {
			return false;
		}
		
		static void initializePool() {
			if(ms_pool == null) {
				ms_pool = new ObjectPool<PoolableGeoPoint>(new PoolableGeoPoint());
			}
		}

		/**
		 * initializePool must have run first, or ms_pool is null.
		 */
		static PoolableGeoPoint obtain() {
			
			return ms_pool.obtain();
		}

		void recycle () {
			ms_pool.recycle(this);
		}
		
		static void releasePool() {
			ms_pool.releaseAll();
		}
		static void dumpStatic() {
			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.i("HtcGMapView", String.format("HtcGMapGeoPoint Pool: %d / %d / %d, summary = %d, %d",
					Integer.valueOf(ms_pool.getPoolSize()),
					Long.valueOf(ms_pool.getActualMaxPoolSize()),
					Integer.valueOf(ms_pool.getMaxPoolSize()),
					Long.valueOf(ms_pool.getNewInstanceCount()),
					Long.valueOf(ms_pool.getReuseCount())
				));
			}
		}
	}
	
	/*
	 * =============================================================
	 * 
	 * Listener interfaces
	 * 
	 * =============================================================
	 */

	public static interface CandidateRangeMultiplier
	{
		/**
		 * This returns how many box heights above and below a latitude are searched for candidate
		 * groups at a zoom level.
		 */
		double getCandidateRangeMultiplier(int nZoomLevel, double fLatitude);
	}

	/**
	 * Interface definition for a callback to be invoked
	 * when user clicks a group of Points on HtcGoogleMap.
	 */
	public interface OnGroupTapListener
	{
		/**
		 * Called when a group of GeoPoints is clicked.
		 * @param group HtcGMapGroup which has single/multiple GeoPoints.
		 * 	You can use the target object to create a popup view.
		 */
		void onTap(HtcGMapGroup group);
	}

	/**
	 * On zoom level changed listener interface
	 */
	public interface OnZoomLevelChangedListener {

		void onZoomLevelChanged(int nZoomLevel);
	}

	/**
	 * Group complete callback interface for HTCGMapView.
	 * 	When finished grouping, user can get the groups' result.
	 */
	public interface OnGroupCompleteListener
	{
		/**
		 * Callback on HtcGMapView.Runnable_UpdateGroups().
		 */
		void onGroupComplete();
	}

	/**
	 * Album map object don't actually have a default marker. There may be different
	 * markers in different instances. This listener should implement to return TS_UNDETERMINED
	 * in default case. Return TS_TRUE/TS_FALSE only when the group is considered as over a marker/not exactly.
	 */
	public interface OnGroupHitTestListener {

		TriState onHitTest(HtcGMapGroup group, Drawable drawable, int nShiftX, int nShiftY);
	}

	public interface OnExtraGeoPointHitTestListener
	{
		TriState onHitTest(HtcGMapGeoPoint geoPoint, Drawable drawableExtra, int nShiftX, int nShiftY);
	}
	
	/**
	 * TS_UNDETERMINED is the default answer for hit-test listeners.
	 */
	public enum TriState {
		TS_FALSE,
		TS_TRUE,
		TS_UNDETERMINED,
	}

	/**
	 * On tap listener interface
	 */
	public interface OnExtraGeoPointTapListener {
		
		/**
		 * Notify on m_drawableExtra is tapped.
		 * 
		 * @param geoPoint Where the image is tapped.
		 */
		void onTap(HtcGMapGeoPoint geoPoint);
	}

	/**
	 * Notify user about the groups which are coming, persisting and leaving.
	 */
	public interface OnPrepareGroupsListener
	{
		void onPrepareGroups(ArrayList<? extends HtcGMapGroup> listComingGroups, ArrayList<? extends HtcGMapGroup> listPersistGroups, ArrayList<? extends HtcGMapGroup> listLeavingGroups);
	}

	/**
	 * Notify user to draw Drawable upon HtcGMapGroup on Canvas.
	 */
	public interface OnPostDrawGroupListener
	{
		/**
		 * Callback after each draw group image.
		 * 
		 * @param canvas
		 * @param group HtcGMapGroup that the drawable is currently drawed on.
		 * @param drawable Drawable that will be drawed upon group bubble image
		 * @param nShiftX Center point of the drawable in x axis
		 * @param nShiftY Center point of the drawable in Y axis
		 */
		void draw(Canvas canvas, HtcGMapGroup group, Drawable drawable, int nShiftX, int nShiftY);
	}
	
}
