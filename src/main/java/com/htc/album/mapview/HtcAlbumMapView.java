/*
 * Shows every photo that has usable coordinates as grouped, numbered pins on a map, and opens a
 * thumbnail view for a tapped group. onCreate picks the starting zoom and center from intent
 * extras or saved preferences and wires the map controller's listeners. CollectionExpander asks
 * getCollectionForExpand for the all-photos collection and hands the media list to
 * onExpandResultUpdated, which filters it and rebuilds the controller's geo points.
 * MediaContentObserver calls onMediaChange, which re-expands the collection and so repopulates the
 * map. onPause saves zoom and center so the next launch can restore them.
 */
package com.htc.album.mapview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.album.mapview.htcgmapview.HtcGMapController;
import com.htc.album.mapview.htcgmapview.HtcGMapGeoPoint;
import com.htc.album.mapview.htcgmapview.HtcGMapGroup;
import com.htc.album.mapview.htcgmapview.HtcGMapView;
import com.htc.album.mapview.htcgmapview.HtcGMapViewActivity;
import com.htc.album.mapview.locationtab.MediaChangeCallback;
import com.htc.album.mapview.locationtab.MediaContentObserver;
import com.htc.album.mapview.util.ActivityRecreateChecker;
import com.htc.album.mapview.util.BackgroundDrawableHelper;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.RectD;
import com.htc.albummapview.R;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements two callbacks: CollectionExpander calls getCollectionForExpand and then
 * onExpandResultUpdated, and MediaContentObserver calls onMediaChange.
 */
public class HtcAlbumMapView extends HtcGMapViewActivity implements CollectionExpander.ExpandResultWrapperCallback, MediaChangeCallback{
	private static final String TAG = "HtcAlbumMapView";

	private BackgroundDrawableHelper mBackgroundDrawableHelper;
	private ActivityRecreateChecker mActivityRecreateChecker;
	private DLNAReceiver mDLNAReceiver;
	private ActionBarContainer mActionBarContainer;
	private boolean mShouldRelaunchGallery;
	/**
	 * Both are set in onCreate; the listeners, key handling and result code below dereference the
	 * controller.
	 */
	private HtcGMapView m_MapView = null;
	private HtcGMapController m_MapController = null;
	/**
	 * Zoom used only on the very first launch, read from an integer resource.
	 */
	private int FIRST_LAUNCH_ZOOM_LEVEL;
	/**
	 * These preference keys are assigned in onCreate and then read there and written in onPause,
	 * so onPause depends on onCreate having run.
	 */
	private String IS_FIRST_LAUNCH_PREF_KEY;
	private String CENTER_LATITUDE_PREF_KEY;
	private String CENTER_LONGITUDE_PREF_KEY;
	private String ZOOM_LEVEL_PREF_KEY;

	/**
	 * Bounds of the pin's tappable box, measured from the point where the pin touches the map;
	 * computed by initPinIconConstant and tested by Listener_OnGroupHitTest.
	 */
	public int HIT_AREA_PINPOINT_LEFT;
	public int HIT_AREA_PINPOINT_TOP;
	public int HIT_AREA_PINPOINT_RIGHT;
	public int HIT_AREA_PINPOINT_BOTTOM;

	/**
	 * Created during field initialisation, so it runs on the thread that constructs the activity;
	 * the toast and the map animation are routed through it.
	 */
	private Handler m_objHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// 4000 is the message code onExpandResultUpdated sends when no photo passes the
				// coordinate filter.
				case 4000:
					showNoGeographicsToast();
					break;
				default:	// do nothing
			}
		}
	};

	private Drawable m_iconPinSmall = null;
	private Drawable m_iconPinMedium = null;
	private Drawable m_iconPinLarge = null;

	/**
	 * Grouping cell size, taken from the outer circle drawable and passed to setGroupingEnabled in
	 * initMapController.
	 */
	private int GROUPING_WIDTH;
	private int GROUPING_HEIGHT;
	private float TEXT1_FONT_SIZE;

	/**
	 * NaN means the value was not passed in the intent; m_fZoomRatio is also reset to NaN once the
	 * user changes zoom.
	 */
	private float m_fZoomRatio = Float.NaN;
	private float m_fLatitude = Float.NaN;
	private float m_fLongitude = Float.NaN;

	// add for MediaChangeCallback to update map view page
	private CollectionExpander mCollectionExpander;
	private MediaContentObserver mMediaContentObserver;
	/**
	 * True only on a first launch; cleared after the map has been animated once to the newest
	 * photo.
	 */
	private boolean mIsMoveToLastPositionNecessary;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        mActivityRecreateChecker = new ActivityRecreateChecker(this);
		mActivityRecreateChecker.onCreate();

        ActionBarExt actionBarExt = createActionBarExt();
        mBackgroundDrawableHelper = new BackgroundDrawableHelper(this, actionBarExt);
        mBackgroundDrawableHelper.onCreate();

        // Read once here and used by onBackPressed to decide whether to start the gallery before
        // closing.
        mShouldRelaunchGallery = getIntent().getBooleanExtra("should_relaunch_gallery", false);

        initActionBar(actionBarExt);

		//init pin icons and grouping constants
		initPinIcons();
		// Must follow initPinIcons because it measures m_iconPinLarge, and must precede
		// initMapController because it sets the grouping size and font size that method and
		// Listener_OnPostDrawGroup read.
		initPinIconConstant();
		FIRST_LAUNCH_ZOOM_LEVEL = getResources().getInteger(R.integer.albummapview_first_launch_zoom_level);

		//get zoom ratio and center location from loc page
		m_fZoomRatio = getIntent().getFloatExtra ("ZoomRatio", Float.NaN);
		// The caller may pass the zoom ratio and center it was showing; missing extras leave NaN.
		m_fLatitude = getIntent().getFloatExtra ("CenterLatitude", Float.NaN);
		m_fLongitude = getIntent().getFloatExtra ("CenterLongitude", Float.NaN);

		registerDLNAReceiver();

		setContentView( R.layout.specific_albummapview_main );
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		m_MapView = (HtcGMapView)findViewById(R.id.mapview);
		initMapController();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_MapView.setDensity(dm.densityDpi);
		// D-pad scroll step is one sixteenth of the screen width, using integer division, e.g.
		// 1080 px gives 67 px.
		mDpadMovePixels = dm.widthPixels / 16;

		IS_FIRST_LAUNCH_PREF_KEY = "IsFirstLaunch_all_photo";
		CENTER_LATITUDE_PREF_KEY = "CenterLatitude_all_photo";
		CENTER_LONGITUDE_PREF_KEY = "CenterLongitude_all_photo";
		ZOOM_LEVEL_PREF_KEY = "ZoomLevel_all_photo";

		// With no stored value this is a first launch; the flag is written false at once, so later
		// launches take the else branch.
		boolean isFirstLaunch = pref.getBoolean(IS_FIRST_LAUNCH_PREF_KEY, true);
		mIsMoveToLastPositionNecessary = isFirstLaunch;

		if (isFirstLaunch){
			m_MapController.setZoom(FIRST_LAUNCH_ZOOM_LEVEL);
			pref.edit().putBoolean(IS_FIRST_LAUNCH_PREF_KEY, false).apply();
		} else{
			// An intent ratio wins over the saved zoom level; with neither present the level
			// defaults to 4.
			if (Float.isNaN(m_fZoomRatio)){
				m_MapController.setZoom(pref.getInt(ZOOM_LEVEL_PREF_KEY, 4));
			} else{
				m_MapController.setZoom(convertRatioToZoomLevel(m_fZoomRatio));
			}
		}

		// If either coordinate is missing the saved center is used, defaulting to (0, 179.99998).
		if (Float.isNaN(m_fLatitude) || (Float.isNaN(m_fLongitude)))
			m_MapController.setCenter(pref.getFloat(CENTER_LATITUDE_PREF_KEY, 0), pref.getFloat(CENTER_LONGITUDE_PREF_KEY, 179.99998f));
		else
			m_MapController.setCenter(m_fLatitude, m_fLongitude);

		// Created after the controller is ready, because onExpandResultUpdated writes geo points
		// into m_MapController.
		mMediaContentObserver = new MediaContentObserver(this, this);
		mCollectionExpander = new CollectionExpander(this, this);
	}

	/**
	 * Returns null when the window has no action bar, in which case initActionBar skips the title
	 * and back button.
	 */
	private ActionBarExt createActionBarExt() {
		ActionBar actionBar = getActionBar();
		return (actionBar == null) ? null : new ActionBarExt(this, actionBar);
	}

	private void initActionBar(ActionBarExt actionBarExt) {
        if (actionBarExt != null){
            mActionBarContainer = actionBarExt.getCustomContainer();
            if (mActionBarContainer != null) {
                initActionBarTitle();
                initBackUpButton();
            }
        }
    }

	private void initActionBarTitle() {
		ActionBarDropDown title = new ActionBarDropDown(this);
		title.setPrimaryText(R.string.location_tab_title);
		mActionBarContainer.addCenterView(title);
	}

	private void initBackUpButton() {
        mActionBarContainer.setBackUpEnabled(true);
        mActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

	@Override
	public void onBackPressed() {
        // When the activity was started with should_relaunch_gallery, the gallery location view is
        // started first and then this activity closes as usual.
        if (mShouldRelaunchGallery) {
            Logger.logD(TAG, "launch gallery by " + TAG);
            Intent galleryIntent = new Intent("com.htc.album.action.VIEW_LOCATION");
            // Sets only the MIME type wildcard with no data URI.
            galleryIntent.setDataAndType(null, "*/*");
            startActivity(galleryIntent);
        } else {
            Logger.logD(TAG, "back to gallery directly");
        }
        super.onBackPressed();
    }

	private void initPinIcons() {
		m_iconPinLarge = getResources().getDrawable(R.drawable.albummapview_map_pin_large);
		m_iconPinMedium = getResources().getDrawable(R.drawable.albummapview_map_pin_medium);
		m_iconPinSmall = getResources().getDrawable(R.drawable.albummapview_map_pin_small);
	}

	/**
	 * The pin's anchor is its bottom centre, so the box spans half the width on each side and the
	 * full height above. Example: a 40x60 icon gives (-20, -60) to (20, 0); the zero thresholds
	 * add no margin.
	 */
	private void initPinIconConstant() {
		int nIconWidth = m_iconPinLarge.getIntrinsicWidth();
		int nIconHeight = m_iconPinLarge.getIntrinsicHeight();
		float fHorizontalAnchor = 0.5f;
		float fVerticalAnchor = 1.0f;
		float fTHoldW = 0.0f;
		float fTHoldH = 0.0f;
		HIT_AREA_PINPOINT_LEFT = (int)(-fHorizontalAnchor * nIconWidth - fTHoldW * nIconWidth);
		HIT_AREA_PINPOINT_TOP = (int)(-fVerticalAnchor * nIconHeight - fTHoldH * nIconHeight);
		HIT_AREA_PINPOINT_RIGHT = (int)((1 - fHorizontalAnchor) * nIconWidth + fTHoldW * nIconWidth);
		HIT_AREA_PINPOINT_BOTTOM = (int)((1 - fVerticalAnchor) * nIconHeight + fTHoldH * nIconHeight);
		Log.i(TAG, "(" + HIT_AREA_PINPOINT_LEFT + ", " + HIT_AREA_PINPOINT_TOP + ") to (" + HIT_AREA_PINPOINT_RIGHT + ", " + HIT_AREA_PINPOINT_BOTTOM + ")");

		Drawable drawOuterCircle = getResources().getDrawable(R.drawable.gallery_b_circle_l_outer);
		GROUPING_WIDTH = drawOuterCircle.getIntrinsicWidth();
		GROUPING_HEIGHT = drawOuterCircle.getIntrinsicHeight();
		Log.i(TAG, "width="+GROUPING_WIDTH+",height="+GROUPING_HEIGHT);
		initBubbleTextSize();
		Log.i(TAG, "font size="+TEXT1_FONT_SIZE);
	}

	/**
	 * Reads textSize from the style, returning 0 when the style has none.
	 */
	private void initBubbleTextSize() {
		int[] attrs = new int[] { android.R.attr.textSize };
		TypedArray ta = obtainStyledAttributes(R.style.fixed_info_primary_m, attrs);
		final int textSize = ta.getDimensionPixelSize(0/* index */, 0/* defValue */);
		TEXT1_FONT_SIZE = textSize;
		// The TypedArray must be recycled after use.
		ta.recycle();
	}

	/**
	 * Turns off the built-in zoom controls, clears before regrouping, enables grouping with the
	 * circle size, disables shadows, registers every listener class below, and sets a static
	 * projection that uses DefaultCandidateRangeMultiplier.
	 */
	private void initMapController(){
		m_MapController = m_MapView.getHtcGMapController();
		m_MapController.setBuiltInZoomControls(false);
		m_MapController.setClearScreenBeforeRegroup(true);

		// set grouping size
		m_MapController.setGroupingEnabled(true, GROUPING_WIDTH, GROUPING_HEIGHT);

		m_MapController.setNeedDrawShadow(false);

		//register all listeners
		m_MapController.setOnGroupTapListener(new Listener_OnGroupTap());
		m_MapController.setOnGroupCompleteListener(new Listener_OnGroupComplete());
		m_MapController.setOnZoomLevelChangedListener(new Listener_OnZoomLevelChanged());
		m_MapController.setOnGroupHitTestListener(new Listener_OnGroupHitTest());
		m_MapController.setOnPrepareGroups(new Listener_OnPrepareGroup());
		m_MapController.setOnPostDrawGroupListener(new Listener_OnPostDrawGroup());

		// set static projection
		m_MapController.setStaticProjection(false, MapViewConstants.HDPI_LATITUDE_PER_PIXEL, MapViewConstants.HDPI_LATITUDE_PER_PIXEL_NEGATIVE, new DefaultCandidateRangeMultiplier());
	}

	/**
	 * The observer and expander are paused first, then zoom level and center are saved for the
	 * next onCreate that gets no intent values.
	 */
	@Override
	public void onPause() {
		mMediaContentObserver.onPause();
		mCollectionExpander.onPause();

		// Save map view setting
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		HtcGMapGeoPoint gpt = m_MapController.getMapCenter();
		// Coordinates are stored as floats, so the double values from the controller lose
		// precision.
		pref.edit()
				.putInt(ZOOM_LEVEL_PREF_KEY, m_MapController.getZoomLevel())
				.putFloat(CENTER_LATITUDE_PREF_KEY, (float) gpt.getLatitude())
				.putFloat(CENTER_LONGITUDE_PREF_KEY, (float) gpt.getLongitude()).apply();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after super.onResume, before the observer and expander resume.
		mActivityRecreateChecker.recreateIfNeed();
		mMediaContentObserver.onResume();
		mCollectionExpander.onResume();
	}

	/**
	 * Guards onDestroy so unregisterReceiver is called only after a successful register;
	 * unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean mIsDLNAReceiverRegistered = false;
	private void registerDLNAReceiver(){
		mDLNAReceiver = new DLNAReceiver(this);
		IntentFilter filter = new IntentFilter("com.htc.album.DLNA_SERVICE_ACTIVITY");
		// The permission argument limits delivery to senders holding that permission.
		registerReceiver(mDLNAReceiver, filter, "com.htc.permission.APP_MEDIA", null);
		mIsDLNAReceiverRegistered = true;
	}

	@Override
	public void onDestroy()
	{
	    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
	        Log.d(TAG, "onDestroy");

	    if (mIsDLNAReceiverRegistered){
			unregisterReceiver(mDLNAReceiver);
			mIsDLNAReceiverRegistered = false;
		}
	    mActivityRecreateChecker.onDestroy();
		super.onDestroy();
	}

	/**
	 * The thumbnail view started in launchAlbumThumbnail with request code 0 can set
	 * LocationViewClose to close this map too; any other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null) {
			if (data.getBooleanExtra("LocationViewClose", false)) {
				finishWithResult(Activity.RESULT_CANCELED, true);
			}
		}
	}

	private int mDpadMovePixels = 0;
	/**
	 * Moves the map by one D-pad step on key release; the event is passed to super in every case.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (m_MapController == null)
		{
			return super.onKeyUp(keyCode, event);
		}

    	switch(keyCode)
    	{
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		m_MapController.scrollMapBy(-mDpadMovePixels, 0);
    		break;
    	case KeyEvent.KEYCODE_DPAD_UP:
    		m_MapController.scrollMapBy(0, -mDpadMovePixels);
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		m_MapController.scrollMapBy(mDpadMovePixels, 0);
    		break;
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		m_MapController.scrollMapBy(0, mDpadMovePixels);
    		break;
    	}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Packs zoom ratio, center and the close flag into the result intent. A ratio received from
	 * the caller is kept until the user zooms; otherwise the live zoom level is converted back to
	 * a ratio.
	 */
	void finishWithResult(int nResultCode, boolean bLocationViewClose)
	{
		Intent newIntent = new Intent();
		newIntent.putExtra("LocationViewClose", bLocationViewClose);

		if (m_MapView != null)
		{
			if (Float.isNaN(m_fZoomRatio)){
				m_fZoomRatio = convertZoomLevelToRatio(m_MapController.getZoomLevel());
			}
			HtcGMapGeoPoint center = m_MapController.getMapCenter();
			m_fLatitude = (float)center.getLatitude();
			m_fLongitude = (float)center.getLongitude();
		}

		newIntent.putExtra("ZoomRatio", m_fZoomRatio);
		newIntent.putExtra("CenterLatitude", m_fLatitude);
		newIntent.putExtra("CenterLongitude", m_fLongitude);

		setResult(Activity.RESULT_CANCELED, newIntent);
		finish();
	}

	/**
	 * Turns a tapped group into a map Collection whose query is a where clause over the group's
	 * region, saves it in the cache database in the background and opens the photo view.
	 */
	void launchAlbumThumbnail( HtcGMapGroup group )
	{
		Intent intentAlbum = new Intent("com.htc.album.action.LAUNCH_LOCATION_PHOTO");

		// The current time in milliseconds serves as a fresh collection id for each tap.
		String mapId = String.valueOf(System.currentTimeMillis());
		String mapName = getString(R.string.albummapview_map_category);
		String whereClause = createWhereClause(group);

		Collection mapCollection = convertGroup2Collection(mapId, mapName, whereClause, group.size());

		intentAlbum.putExtra("collection_data", mapCollection);
		intentAlbum.putExtra("Loc_Address_Category", "Map");

		HtcGMapGeoPoint firstGeoPoint = group.first();

		long photoTime = 0;
		MediaObject coverMedia = null;
		// Only MyGeoPoint carries media, so for any other point the collection gets time 0 and a
		// null cover.
		if (firstGeoPoint instanceof MyGeoPoint){
			MyGeoPoint firstMyGeoPoint = (MyGeoPoint)group.first();
			photoTime = firstMyGeoPoint.getDate();
			coverMedia = firstMyGeoPoint.getCoverMediaObject();
		}
		mapCollection.setTime(photoTime);
		mapCollection.setCoverMedia(coverMedia);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			intentAlbum.putExtra("start_intro_animation", true);
		}

		// The database insert runs on its own thread and may finish after the activity has been
		// started.
		saveMapCollection(mapId, mapName, whereClause, group.size());

		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
			Log.d(TAG, "passing map collection id:" + mapCollection.getId());
		try {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
			{
				Log.d(TAG, "start intent com.htc.album.action.LAUNCH_LOCATION_PHOTO");
			}
			startActivityForResult(intentAlbum, 0);
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
			{
				Log.d(TAG, "after start intent com.htc.album.action.LAUNCH_LOCATION_PHOTO");
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to launch com.htc.album.action.LAUNCH_LOCATION_PHOTO");
			e.printStackTrace();
		}
	}

	/**
	 * Builds the query from the group's rectangle minus the rectangles the controller reports as
	 * exclusive for that group, copying the list into the array RectD.getWhereStatement takes.
	 */
	private String createWhereClause(HtcGMapGroup group){
		ArrayList<RectD> listExceusiveRanges = m_MapController.getExclusiveRects(group);
		RectD viewRange = new RectD(group.getRegionLeft(), group.getRegionTop(), group.getRegionRight(), group.getRegionBottom());
		RectD[] exclusiveRectArray = new RectD[listExceusiveRanges.size()];
		for (int index = 0; index < listExceusiveRanges.size(); ++index){
			exclusiveRectArray[index] = listExceusiveRanges.get(index);
		}
		return RectD.getWhereStatement(viewRange, exclusiveRectArray);
	}

	private void saveMapCollection(final String mapId, final String mapName, final String whereClause, final int collectionCount){
		new Thread(){
			public void run(){
				MapCacheDbHelper helper = new MapCacheDbHelper(HtcAlbumMapView.this);
				helper.insertMapCollection(mapId, mapName, whereClause, collectionCount);
			}
		}.start();
	}

	/**
	 * The where clause travels in the bundle under key_custom_files_where; the image count is the
	 * group size.
	 */
	private Collection convertGroup2Collection(String mapId, String mapName, String whereClause, int collectionCount){
		Collection mapCollection = new Collection("collection_location_map", mapId, mapName);
		mapCollection.setSourceType(3);
		mapCollection.setLevel(6);
		mapCollection.setImageCount(collectionCount);
		Bundle bundle = new Bundle();
		bundle.putString("key_custom_files_where", whereClause);
		mapCollection.setBundleExtra(bundle);
		return mapCollection;
	}

	/**
	 * Scans from index 1 and returns the first index whose table entry is at most fRatio; if none
	 * matches, the loop ends and the table length is returned.
	 */
	int convertRatioToZoomLevel(float fRatio)
	{
		int nNewLevel = 1;
		for (nNewLevel = 1; nNewLevel < MapViewConstants.HDPI_RATIO_TO_ZOOM_LEVEL.length; nNewLevel++)
		{
			if (fRatio >= MapViewConstants.HDPI_RATIO_TO_ZOOM_LEVEL[nNewLevel])
				break;
		}
		return nNewLevel;
	}

	/**
	 * Clamps out-of-range levels: zero or below uses entry 1, and levels at or past the table end
	 * use the last entry.
	 */
	float convertZoomLevelToRatio(int nZoomLevel)
	{
		float fRatio;
		if (nZoomLevel <= 0)
		{
			fRatio = MapViewConstants.HDPI_ZOOM_LEVEL_TO_RATIO[1];
		}
		else if (nZoomLevel >= MapViewConstants.HDPI_ZOOM_LEVEL_TO_RATIO.length)
		{
			fRatio = MapViewConstants.HDPI_ZOOM_LEVEL_TO_RATIO[MapViewConstants.HDPI_ZOOM_LEVEL_TO_RATIO.length - 1];
		}
		else
		{
			fRatio = MapViewConstants.HDPI_ZOOM_LEVEL_TO_RATIO[nZoomLevel];
		}
		return fRatio;
	}

	// class for user's final callback
	class Listener_OnGroupTap implements HtcGMapView.OnGroupTapListener
	{
		public void onTap(HtcGMapGroup group)
		{
			launchAlbumThumbnail(group);
		}
	}

	class Listener_OnGroupComplete implements HtcGMapView.OnGroupCompleteListener
	{
		public void onGroupComplete()
		{
		}
	}

	class Listener_OnZoomLevelChanged implements HtcGMapView.OnZoomLevelChangedListener
	{
		boolean m_bIsFirstZoom = true;
		public void onZoomLevelChanged(int nLevel)
		{
			// Any level below 4 is pushed back by setting level 3 and calling zoomIn.
			if (nLevel < 4)
			{
				m_MapController.setZoom(3);
				m_MapController.zoomIn();
			}

			// The first change, caused by the zoom set in onCreate, keeps the caller's ratio;
			// every later change clears it so finishWithResult reports the live level.
			if (m_bIsFirstZoom)
			{
				m_bIsFirstZoom = false;
			}
			else
			{
				m_fZoomRatio = Float.NaN;	//reset the value after first zoom level changed
			}
		}
	}

	class Listener_OnGroupHitTest implements HtcGMapView.OnGroupHitTestListener
	{
		/**
		 * nX and nY are tested against the inclusive box from initPinIconConstant. Example: with a
		 * 40x60 pin, (0, -30) hits and (0, 5) misses.
		 */
		public HtcGMapView.TriState onHitTest(HtcGMapGroup group, Drawable icon, int nX, int nY)
		{
			if ((nX >= HIT_AREA_PINPOINT_LEFT) && (nY >= HIT_AREA_PINPOINT_TOP)
					&& (nX <= HIT_AREA_PINPOINT_RIGHT) && (nY <= HIT_AREA_PINPOINT_BOTTOM))
			{
				// set the result to HitTest passed
				return HtcGMapView.TriState.TS_TRUE;
			}
			else
			{
				return HtcGMapView.TriState.TS_FALSE;
			}
		}
	}

	// For user can custom the icon for each group
	class Listener_OnPrepareGroup implements HtcGMapView.OnPrepareGroupsListener
	{
		/**
		 * Only newly appearing groups get an icon; persisting and leaving groups keep theirs.
		 */
		public void onPrepareGroups(ArrayList<? extends HtcGMapGroup> listComingGroups, ArrayList<? extends HtcGMapGroup> listPersistGroups, ArrayList<? extends HtcGMapGroup> listLeavingGroups)
		{
			if (listComingGroups != null)
			{
				for (HtcGMapGroup group : listComingGroups)
				{
					// Sizes 1 to 9 get the small pin, 10 to 99 the medium and 100 or more the
					// large; draw uses the same thresholds.
					if (group.size() < 10)
					{
						group.setDrawable(m_iconPinSmall);
					}
					else
						if (group.size() < 100)
						{
							group.setDrawable(m_iconPinMedium);
						}
						else
						{
							group.setDrawable(m_iconPinLarge);
						}
				}
			}
		}
	}

	class Listener_OnPostDrawGroup implements HtcGMapView.OnPostDrawGroupListener
	{
		/**
		 * The builder and char buffer are reused on every draw; five chars cover the longest
		 * label, "999+".
		 */
		private Paint m_paintText = new Paint();
		StringBuilder m_strBuilder = new StringBuilder(5);
		char[] m_cBuffer = new char[5];
		private int SMALL_ICON_INNER_CIRCLE_WIDTH;
        private int SMALL_ICON_INNER_CIRCLE_HEIGHT;
        private int MEDIUM_ICON_INNER_CIRCLE_WIDTH;
        private int MEDIUM_ICON_INNER_CIRCLE_HEIGHT;
        private int LARGE_ICON_INNER_CIRCLE_WIDTH;
        private int LARGE_ICON_INNER_CIRCLE_HEIGHT;

		public Listener_OnPostDrawGroup()
		{
			Resources res = getResources();
			m_paintText.setTextSize(TEXT1_FONT_SIZE);
			m_paintText.setTextAlign(Paint.Align.CENTER);
			m_paintText.setColor(res.getColor(R.color.albummapview_bubble_font_color));
			m_paintText.setAntiAlias(true);
            initInnerCircleWidthAndHeight(getResources());
		}

        private void initInnerCircleWidthAndHeight(Resources resource) {
            Drawable drawable = resource.getDrawable(R.drawable.gallery_b_circle_l_rest);
            LARGE_ICON_INNER_CIRCLE_WIDTH = drawable.getIntrinsicWidth();
            LARGE_ICON_INNER_CIRCLE_HEIGHT = drawable.getIntrinsicHeight();

            drawable = resource.getDrawable(R.drawable.gallery_b_circle_rest);
            MEDIUM_ICON_INNER_CIRCLE_WIDTH = drawable.getIntrinsicWidth();
            MEDIUM_ICON_INNER_CIRCLE_HEIGHT = drawable.getIntrinsicHeight();

            drawable = resource.getDrawable(R.drawable.gallery_b_circle_s_rest);
            SMALL_ICON_INNER_CIRCLE_WIDTH = drawable.getIntrinsicWidth();
            SMALL_ICON_INNER_CIRCLE_HEIGHT = drawable.getIntrinsicHeight();
        }

		/**
		 * Writes the group's photo count, centred in the inner circle of the pin chosen for that
		 * size.
		 */
		public void draw(Canvas canvas, HtcGMapGroup group, Drawable icon, int nX, int nY)
		{
			float fStartX = 0;
			float fStartY = 0;
			int nGroupSize = group.size();
			int nStrLen = 0;

			// Counts above 999 are shown as 999+.
			if (nGroupSize > 999)
			{
				m_cBuffer[0] = m_cBuffer[1] = m_cBuffer[2] = '9';
				m_cBuffer[3] = '+';
				nStrLen = 4;
			}
			else
			{
				m_strBuilder.setLength(0);
				m_strBuilder.append(nGroupSize);
				nStrLen = m_strBuilder.length();
				m_strBuilder.getChars(0, nStrLen, m_cBuffer, 0);
			}

			// The icon's top-left is (nX - w/2, nY - h); half the inner circle is added, and the
			// baseline is moved down by half of (ascent + descent) so the digits sit centred.
			// Example: a 40x60 small pin with a 30x30 circle at (100, 200) gives x = 95 and y =
			// 155 plus that offset.
			if (nGroupSize < 10)
			{
				int nIconWidth = m_iconPinSmall.getIntrinsicWidth();
				int nIconHeight = m_iconPinSmall.getIntrinsicHeight();
				fStartX = nX - nIconWidth / 2 + SMALL_ICON_INNER_CIRCLE_WIDTH / 2;
				fStartY = nY - nIconHeight + SMALL_ICON_INNER_CIRCLE_HEIGHT / 2 - (m_paintText.descent() + m_paintText.ascent()) / 2;
			}
			else if (nGroupSize < 100)
			{
				int nIconWidth = m_iconPinMedium.getIntrinsicWidth();
				int nIconHeight = m_iconPinMedium.getIntrinsicHeight();
                fStartX = nX - nIconWidth / 2 + MEDIUM_ICON_INNER_CIRCLE_WIDTH / 2;
                fStartY = nY - nIconHeight + MEDIUM_ICON_INNER_CIRCLE_HEIGHT / 2 - (m_paintText.descent() + m_paintText.ascent()) / 2;
			}
			else
			{
				int nIconWidth = m_iconPinLarge.getIntrinsicWidth();
				int nIconHeight = m_iconPinLarge.getIntrinsicHeight();
                fStartX = nX - nIconWidth / 2 + LARGE_ICON_INNER_CIRCLE_WIDTH / 2;
                fStartY = nY - nIconHeight + LARGE_ICON_INNER_CIRCLE_HEIGHT / 2 - (m_paintText.descent() + m_paintText.ascent()) / 2;
			}

			canvas.drawText(m_cBuffer, 0, nStrLen, fStartX, fStartY, m_paintText);
		}
	}
	/**
	 * Holds the activity weakly and finishes it when the DLNA service action arrives, provided the
	 * activity has not been collected.
	 */
	private static class DLNAReceiver extends BroadcastReceiver{
		WeakReference<Activity> mActvityRef = null;
		public DLNAReceiver(Activity activity){
			mActvityRef = new WeakReference<Activity>(activity);
		}
		public void onReceive(Context context, Intent intent) {
			if ("com.htc.album.DLNA_SERVICE_ACTIVITY".equals(intent.getAction())){
				Activity activity = mActvityRef.get();
				if (activity != null)
					activity.finish();
			}
		}
	}

	/**
	 * Widens the candidate range at low zoom: 1.4 by default, 2.2 or 1.7 at level 3 and 1.6 or 1.5
	 * at level 4, the larger value when latitude is above 55.
	 */
	class DefaultCandidateRangeMultiplier implements HtcGMapView.CandidateRangeMultiplier{
		@Override
		public double getCandidateRangeMultiplier(int nZoomLevel, double dLatitude) {
			double dExtendCandidate = 1.4;

			if (nZoomLevel < 5)
			{
				// maybe need to modify the extend multiplier
				if (nZoomLevel == 3)
				{
					if (dLatitude > 55.0)
					{
						dExtendCandidate = 2.2;
					}
					else
					{
						dExtendCandidate = 1.7;
					}
				}
				else
					if (nZoomLevel == 4)
					{
						if (dLatitude > 55.0)
						{
							dExtendCandidate = 1.6;
						}
						else
						{
							dExtendCandidate = 1.5;
						}
					}
			}
			return dExtendCandidate;
		}
	}

	/**
	 * Wraps one MediaObject so the controller can group, sort and compare photos by date and
	 * identity.
	 */
	class MyGeoPoint extends HtcGMapGeoPoint {
		private MediaObject mMediaObject;
		public MyGeoPoint(MediaObject mediaObject){
			super(mediaObject.getLatitude(), mediaObject.getLongitude());
			mMediaObject = mediaObject;
		}

		/**
		 * Online items are identified by document id, others by numeric id as a string.
		 */
		private String getPhotoUniqueId(){
			if (isOnline())
				return mMediaObject.getDocId();
			else
				return String.valueOf(mMediaObject.getId());
		}

		/**
		 * Online means any bit of mask 0x1e is set in the service type.
		 */
		private boolean isOnline(){
			return (mMediaObject.getServiceType() & 0x1e) > 0 ? true : false;
		}

		private long getPhotoTime(){
			return mMediaObject.getDateTime();
		}

		/**
		 * Sorts newest first by date; equal dates fall back to ascending unique id. The other
		 * point must also be a MyGeoPoint or the cast throws.
		 */
		@Override
		public int compareTo(HtcGMapGeoPoint another) {
			MyGeoPoint myAnother = (MyGeoPoint)another;
			return getPhotoTime() < myAnother.getPhotoTime() ? 1 : (getPhotoTime() > myAnother.getPhotoTime() ? -1 : getPhotoUniqueId().compareTo(myAnother.getPhotoUniqueId()));
		}

		/**
		 * Two points are equal when they wrap the same photo id, whatever their coordinates.
		 */
		@Override
	    public boolean equals(Object o) {
	        if (!(o instanceof MyGeoPoint))
	            return false;

	        MyGeoPoint other = (MyGeoPoint) o;
	        return getPhotoUniqueId().equals(other.getPhotoUniqueId());
	    }

		public long getDate()
		{
			return mMediaObject.getDateTime();
		}

		public MediaObject getCoverMediaObject(){
			return mMediaObject;
		}
	}

	@Override
	public void onExpandResultUpdated(ArrayList<MediaObject> mediaObjectList) {
		Logger.logD(TAG, ">>>>onExpandResultUpdated with size: "+ mediaObjectList.size());

		ArrayList<MediaObject> filteredMediaObjectList = getFilteredMediaObjectList(mediaObjectList);
		Logger.logD(TAG, "get filtered media object list with size: "+ filteredMediaObjectList.size());

		// On a first launch the map is animated to element 0 of the filtered list, treated as the
		// newest photo, and only once.
		if (filteredMediaObjectList.isEmpty()){
			m_objHandler.sendEmptyMessage(4000);
		} else{
			if (mIsMoveToLastPositionNecessary){
				MediaObject latestMediaObject = filteredMediaObjectList.get(0);
				moveToLatestPhotoPosition(latestMediaObject.getLatitude(), latestMediaObject.getLongitude());
				mIsMoveToLastPositionNecessary = false;
			}
		}
		// populate geo points
		m_MapController.removeAllGeoPoints();
		// All points are added before populate, which then regroups them.
		for (MediaObject mediaObject : filteredMediaObjectList) {
			m_MapController.addGeoPoint(new MyGeoPoint(mediaObject));
		}
		m_MapController.populate();
	}

	private ArrayList<MediaObject> getFilteredMediaObjectList(ArrayList<MediaObject> mediaObjectList) {
		ArrayList<MediaObject> newMediaObjectList = new ArrayList<MediaObject>();
		for (MediaObject mediaObject : mediaObjectList){
			if (isValidGeoMediaObjectInMapView(mediaObject)){
				newMediaObjectList.add(mediaObject);
			}
		}
		return newMediaObjectList;
	}

	/**
	 * Rejects the exact (0, 0) pair and latitudes beyond ±80. Example: (0, 10) is kept, while (0,
	 * 0) and (85, 10) are dropped.
	 */
	private boolean isValidGeoMediaObjectInMapView(MediaObject mediaObject) {
		double latitude = mediaObject.getLatitude();
		double longitude = mediaObject.getLongitude();
		return !(latitude == 0 && longitude == 0) && isValidLatitudeInMapView(latitude)
				&& isValidLongitudeInMapView(longitude);
	}

	private boolean isValidLatitudeInMapView(double latitude) {
		return latitude >= -80 && latitude <= 80;
	}

	private boolean isValidLongitudeInMapView(double longitude) {
		return longitude >= -180 && longitude <= 180;
	}

	/**
	 * The animation is posted through the handler so it runs on the thread that owns it.
	 */
	private void moveToLatestPhotoPosition(final double latitude, final double longitude) {
		m_objHandler.post(new Runnable() {
			@Override
			public void run() {
				m_MapController.animateTo(new HtcGMapGeoPoint(latitude, longitude));
			}
		});
	}

	/**
	 * Requests the all-photos collection with quick_get_collection set in the bundle.
	 */
	@Override
	public Collection getCollectionForExpand(MediaManager mediaManager) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("quick_get_collection", true);
		return mediaManager.getCollection(0, "collection_all_photos", "collection_all_photos", bundle);
	}

	private void showNoGeographicsToast() {
		Toast.makeText(this, R.string.no_geographics_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Forwards the change to the recreate checker and the background helper.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mActivityRecreateChecker.onConfigurationChanged();
		mBackgroundDrawableHelper.onConfiguration(newConfig);
	}

	/**
	 * The re-expand ends in onExpandResultUpdated, which rebuilds the map from the new media list.
	 */
	@Override
	public void onMediaChange() {
		Logger.logD(TAG, ">>>>onMediaChange");
		mCollectionExpander.reExpand();
		Logger.logD(TAG, "<<<<onMediaChange");
	}
}
