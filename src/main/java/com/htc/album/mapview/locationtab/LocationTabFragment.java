/*
 * Shows the location (city) tab either as a normal gallery view or as a picker, choosing the role
 * from the launching intent. customizeFragment reads intent extras into the mode, filtering flags,
 * MIME type, media and service types and an optional title. Those fields then shape the grouping
 * query sent to MediaManager, the action bar title, the empty-view text and the map menu item.
 * Tapping a city opens the city's album, starts a picker activity whose result is relayed back
 * through onActivityResult, or returns the city's identity directly. The count of city taps is
 * written through HtcUPManager on a background thread when the fragment is destroyed.
 */
package com.htc.album.mapview.locationtab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.mapview.HtcAlbumMapViewEntry;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.MemoryChecker;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.upm.HtcUPManager;

import java.util.List;

public class LocationTabFragment extends BaseTabFragment{
    private static final String TAG = LocationTabFragment.class.getSimpleName();
    private static final String LOCATION_TAB_FRAGMENT_TAG = "Location_city";
    private static final String REQUEST_DUALLENS_WITH_DEPTH_MAP = "key_request_duallens_with_depth_map";
    private static final String REQUEST_MEDIA_WITH_FACE = "key_request_media_with_face";

    private static final String ACTION_ITEM_PICKER_FROM_COLLECTIONS = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
    private static final String ACTION_MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS = "com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS";
    private static final String ACTION_FOLDER_PICKER_FROM_COLLECTIONS = "com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS";

    private static final String ACTION_PICK_NF_SINGLE_ITEM = "com.htc.album.ACTION_PICK_NF_SINGLE_ITEM";
    private static final String ACTION_PICK_NF_MULTIPLE_ITEM = "com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM";

    /**
     * Chosen by initCurrentMode from the intent action; every value other than GENERIC_MODE counts
     * as a picker mode.
     */
    private static enum GalleryMode{
        GENERIC_MODE,           //normal gallery mode
        CITY_PICKER_MODE,       //choose a city, and return its collection info.
        SINGLE_PICKER_MODE,     //choose a single item in a city.
        MULTIPLE_PICKER_MODE,   //choose multiple items in a city.
    }

    /**
     * Incremented on each city tap and written out once, in onDestroy.
     */
    private int mCityTappedCount = 0;
    /**
     * Media type mask passed to startGrouping; 1023 stays unless picker setup replaces it from the
     * intent.
     */
    private int mMediaType = 1023;
    private int mServiceType = 31;
    private GalleryMode mCurrentMode = GalleryMode.GENERIC_MODE;
    private String mPickerMimeType = "*/*";
    /**
     * Stays empty unless initCustomizeTitle finds the caller's string resource; while it is empty,
     * the picker shows the default picker title.
     */
    private String mCustomizeTitle = "";
    /**
     * Both flags come from the launching intent, narrow the grouping query, and are forwarded to
     * the city album intent.
     */
    private boolean mIsDualLensFiltered;
    private boolean mIsMediaWithFaceFiltered;

    /**
     * Null until the options menu is prepared outside picker mode, so the refresh callbacks check
     * it before use.
     */
    private MenuItem mAlbumMapViewMenuItem;

    @Override
    void customizeFragment() {
        // The mode must be known before the picker-only setup runs, since isGalleryPickerMode
        // reads it.
        initFilteringFlags();
        initCurrentMode();
        if(isGalleryPickerMode()){
            initPickerParameter();
            initCustomizeTitle();
        }
    }

    private void initFilteringFlags() {
        Activity activity = getActivity();
        if (null != activity) {
            Intent intent = activity.getIntent();
            if (null != intent) {
                mIsDualLensFiltered = intent.getBooleanExtra(REQUEST_DUALLENS_WITH_DEPTH_MAP, false);
                mIsMediaWithFaceFiltered = intent.getBooleanExtra(REQUEST_MEDIA_WITH_FACE, false);
            }
        }
    }

    private void initCurrentMode(){
        Activity activity = getActivity();
        if(null != activity){
            Intent intent = activity.getIntent();
            if(null != intent){
                String action = intent.getAction();
                // A missing or empty action falls back to the normal gallery view.
                if(TextUtils.isEmpty(action)){
                    Logger.logD(TAG, "intent action is null");
                    mCurrentMode = GalleryMode.GENERIC_MODE;
                }else{
                    Logger.logD(TAG, "get intent action:" + action);
                    // ACTION_GET_CONTENT and ACTION_PICK are handled like the item picker action
                    // and select a single item; any unrecognized action gives normal mode.
                    if(action.equals(ACTION_FOLDER_PICKER_FROM_COLLECTIONS)){
                        mCurrentMode = GalleryMode.CITY_PICKER_MODE;
                    }else if(action.equals(ACTION_ITEM_PICKER_FROM_COLLECTIONS) ||
                            action.equals(Intent.ACTION_GET_CONTENT) ||
                            action.equals(Intent.ACTION_PICK)){
                        mCurrentMode = GalleryMode.SINGLE_PICKER_MODE;
                    }else if(action.equals(ACTION_MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS)){
                        mCurrentMode = GalleryMode.MULTIPLE_PICKER_MODE;
                    }else{
                        mCurrentMode = GalleryMode.GENERIC_MODE;
                    }
                    Logger.logD(TAG, "current mode is:"+mCurrentMode.toString());
                }
            }
        }
    }

    private void initPickerParameter(){
        // The MIME type must be set first, because the media-type fallback calls isVideoMimeType,
        // which reads mPickerMimeType.
        initMimeType();
        initPickerMediaAndServiceType();
    }

    private void initMimeType(){
        Activity activity = getActivity();
        if(null == activity){
            mPickerMimeType = "*/*";
        }else{
            Intent intent = activity.getIntent();
            if(null == intent){
                mPickerMimeType = "*/*";
            }else{
                mPickerMimeType = intent.resolveType(activity);
                if(null == mPickerMimeType){
                    mPickerMimeType = "*/*";
                }else if(mPickerMimeType.contains("image")){
                    mPickerMimeType = "image/*";
                }else if(mPickerMimeType.contains("video")){
                    mPickerMimeType = "video/*";
                }else{
                    mPickerMimeType = "*/*";
                }
                Logger.logD(TAG, "current mime type is:"+mPickerMimeType);
            }
        }
    }

    private void initPickerMediaAndServiceType(){
        Activity activity = getActivity();
        if(null != activity){
            Intent intent = activity.getIntent();
            if(null != intent){
                // -1 marks a missing extra, so that a fallback can be chosen from the MIME type.
                int INVALID_MEDIA_TYPE = -1;
                mMediaType = intent.getIntExtra("key_int_supported_media_types", INVALID_MEDIA_TYPE);
                mServiceType = intent.getIntExtra("key_int_supported_service_types", 31);
                Logger.logD(TAG, "get media type: "+mMediaType);
                Logger.logD(TAG, "get service type: "+mServiceType);
                // Without an explicit media type, a video MIME type selects 752 and anything else
                // selects 1023.
                if(INVALID_MEDIA_TYPE == mMediaType ){
                    if(isVideoMimeType()){
                        Logger.logD(TAG, "video mime type");
                        mMediaType = 752;
                    }else{
                        Logger.logD(TAG, "image mime type");
                        mMediaType = 1023;
                    }
                }
            }
        }
    }

    @Override
    Pair<String,String> getActionBarTitle() {
        Activity activity = getActivity();
        if(null == activity){
            return Pair.create("", "");
        }

        String primaryTitle;
        // Picker modes prefer the caller-supplied title and fall back to the generic picker title;
        // the secondary title is always empty.
        if(isGalleryPickerMode()){
            if(TextUtils.isEmpty(mCustomizeTitle)){
                primaryTitle = activity.getString(R.string.albummapview_photo_picker_title);
            }else{
                primaryTitle = mCustomizeTitle;
            }
        }else{
            primaryTitle = activity.getString(R.string.location_tab_title);
        }
        return Pair.create(primaryTitle, "");
    }

    @Override
    String getFragmentTagName() {
        // Same string that LocationTabPlugin publishes as the tab's tag name.
        return LOCATION_TAB_FRAGMENT_TAG;
    }

    private boolean isGalleryPickerMode(){
        return (mCurrentMode != GalleryMode.GENERIC_MODE);
    }

    private void initCustomizeTitle() {
        Activity activity = getActivity();
        if (null != activity) {
            Intent intent = activity
                    .getIntent();
            if (null != intent) {
                String packageName = intent
                        .getStringExtra("customize_title_package_name");
                int titleID = intent.getIntExtra(
                        "customize_location_title_string_id", 0);
                Resources resource;
                // Both the package name and a positive resource id are required, and the title is
                // looked up in that package's resources. If the package or the string is not
                // found, mCustomizeTitle stays empty.
                if (null != packageName && titleID > 0) {
                    PackageManager pm;
                    try {
                        pm = activity.getPackageManager();
                        resource = pm.getResourcesForApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logW(TAG, "NameNotFoundException " + e);
                        return;
                    }

                    try {
                        mCustomizeTitle = resource.getString(titleID);
                    } catch (Resources.NotFoundException e) {
                        Logger.logW(TAG, e.toString());
                    }
                } else {
                    Logger.logW(TAG, "Customize Extra null !");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.logD(TAG, ">>>>onDestroy");
        // Runs before super.onDestroy while the activity is still reachable; the write itself
        // happens off the main thread.
        logUserDataInBackground();
        super.onDestroy();
    }

    private void logUserDataInBackground() {
        Context context = getActivity();
        if (null == context) {
            Logger.logW(TAG, "context is null, can't log user data");
            return;
        }
        HtcUPManager htcUpManager = HtcUPManager.getInstance(context.getApplicationContext());
        if (null == htcUpManager) {
            Logger.logW(TAG, "htcUpManager is null, can't log user data");
            return;
        }
        // The task receives the count by value, so later changes to the field do not affect what
        // is written.
        new Thread(new LogUserDataTask(htcUpManager, mCityTappedCount)).start();
    }

    /**
     * Static, so the thread holds no reference to the fragment, only the manager and the copied
     * count.
     */
    private static class LogUserDataTask implements Runnable{
        private final HtcUPManager mHtcUPManager;
        private final int mCityTappedCount;

        LogUserDataTask(HtcUPManager htcUPManager, int cityTappedCount) {
            mHtcUPManager = htcUPManager;
            mCityTappedCount = cityTappedCount;
        }

        @Override
        public void run() {
            logUserData();
        }

        private void logUserData() {
            Logger.logD(TAG, ">>>>logUserData");
            final String HTC_ALBUMMAPVIEW_PACKAGE = "com.htc.albummapview";
            final String USER_DATA_CATEGORY = "group";
            final String USER_DATA_KEY = "group";
            // Writes the count as a decimal string under the package name, with category and key
            // both "group".
            mHtcUPManager.write(HTC_ALBUMMAPVIEW_PACKAGE, USER_DATA_CATEGORY,
                    USER_DATA_KEY, String.valueOf(mCityTappedCount), 0);
            Logger.logD(TAG, "<<<<logUserData");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.logD(TAG, ">>>>onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        // The map shortcut is offered only in normal mode and only when internal memory is not
        // low.
        if (!isGalleryPickerMode() && !MemoryChecker.isLowInternalMemory()) {
            addAlbumMapViewMenuItem(menu);
            Logger.logD(TAG, "<<<<onPrepareOptionsMenu");
        }
    }

    private void addAlbumMapViewMenuItem(Menu menu) {
        // Id 1003 is the value onOptionsItemSelected matches to open the map view.
        MenuItem item = menu.add(0, 1003,
                3, R.string.albummapview_browse_on_map);
        item.setIcon(getResources().getDrawable(R.drawable.icon_btn_map_dark));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mAlbumMapViewMenuItem = item;
        // Hidden while the collection list held by the base class is empty; the refresh callbacks
        // below toggle it as the list changes.
        mAlbumMapViewMenuItem.setVisible(!mCollectionList.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
        case 1003:
            launchAlbumMapView();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchAlbumMapView() {
        Intent albumMapViewIntent = new Intent();
        albumMapViewIntent.setClass(getActivity(), HtcAlbumMapViewEntry.class);
        albumMapViewIntent.putExtra("should_relaunch_gallery", false);
        startActivity(albumMapViewIntent);
    }

    @Override
    void refreshLocationWithEmptyCollectionList() {
        if(mAlbumMapViewMenuItem != null){
            mAlbumMapViewMenuItem.setVisible(false);
        }
    }

    @Override
    void refreshLocationWithNonEmptyCollectionList(List<Collection> collectionList) {
        if(mAlbumMapViewMenuItem != null){
            mAlbumMapViewMenuItem.setVisible(true);
        }
    }

    @Override
    void updateEmptyViewText(HtcEmptyView emptyView) {
        // Normal mode shows the no-geotag message; picker modes name the missing media according
        // to the normalized MIME type.
        if(null != emptyView){
            if(!isGalleryPickerMode()){
                emptyView.setText(getString(R.string.no_geographics_toast));
            }else{
                if(isVideoMimeType()){
                    emptyView.setText(getString(R.string.albummapview_no_video_found));
                }else{
                    emptyView.setText(getString(R.string.albummapview_no_photo_found));
                }
            }
        }
    }

    @Override
    GroupDisplayItem createGroupDisplayItem(Collection collection, DecodePhotoInfo decodePhotoInfo) {
        // The subtitle is the item count in parentheses; for example, a collection of 12 items
        // gets "(12)".
        return GroupDisplayItem.make(decodePhotoInfo,
                collection.getName(),
                "(" + collection.getTotalCount() + ")");
    }

    private boolean isVideoMimeType(){
        return (!TextUtils.isEmpty(mPickerMimeType)) && mPickerMimeType.startsWith("video");
    }

    @Override
    void onLocationItemClick(Collection city) {
        // Counted in every mode, picker modes included.
        mCityTappedCount++;
        Intent intentAlbum = new Intent();
        intentAlbum.putExtra("Display_Name", city.getName());
        intentAlbum.putExtra("collection_data", city);
        intentAlbum.putExtra("key_request_native_uri", true);
        intentAlbum.putExtra("from_location", true);
        intentAlbum.putExtra(REQUEST_DUALLENS_WITH_DEPTH_MAP, mIsDualLensFiltered);
        intentAlbum.putExtra(REQUEST_MEDIA_WITH_FACE, mIsMediaWithFaceFiltered);
        Logger.logD(TAG, "city time:" + city.getTime());
        // A tap in landscape asks the next screen to play its intro animation.
        final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            intentAlbum.putExtra("start_intro_animation", true);
        }
        // GENERIC_MODE sets the location-tier action and falls through to default to start it;
        // every mode has its own case, so default is reached only that way. Picker modes forward
        // all extras of the launching intent and wait for request 5000. City picker mode returns
        // the city's source, type and id to the caller and finishes without starting anything.
        switch (mCurrentMode) {
            case GENERIC_MODE:
                intentAlbum.setAction("com.htc.album.action.LAUNCH_LOCATION_TIER");
                // fall through
            default:
                startActivity(intentAlbum);
                break;
            case SINGLE_PICKER_MODE:
                intentAlbum.setAction(ACTION_PICK_NF_SINGLE_ITEM);
                intentAlbum.setType(mPickerMimeType);
                intentAlbum.putExtras(getActivity().getIntent().getExtras());
                startActivityForResult(intentAlbum,5000);
                break;
            case MULTIPLE_PICKER_MODE:
                intentAlbum.setAction(ACTION_PICK_NF_MULTIPLE_ITEM);
                intentAlbum.setType(mPickerMimeType);
                intentAlbum.putExtras(getActivity().getIntent().getExtras());
                startActivityForResult(intentAlbum,5000);
                break;
            case CITY_PICKER_MODE:
                Intent data = new Intent();
                data.putExtra("collection_source", city.getSourceType());
                data.putExtra("collection_type", city.getCollectionType());
                data.putExtra("collection_id", city.getId());
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                break;
        }

    }

    @Override
    void startGrouping(MediaManager mediaManager) {
        // Grouping uses the media type resolved from the intent and the bundle built below; the
        // other two arguments are fixed.
        mediaManager.startGrouping(3,
                mMediaType, 4, createGroupingBundle());
    }

    private Bundle createGroupingBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt(
                "key_integer_service_type",
                mServiceType);

        // Each enabled flag adds a bitwise test on htc_type. With both flags on, the clause is "(
        // htc_type&256 != 0 AND htc_type&512 != 0 )"; with neither, it is empty and no where keys
        // are set.
        String filteredDualLensClause = mIsDualLensFiltered ? constructHtcTypeFilteringClause(256L) : "";
        String filteringMediaWithFaceClause = mIsMediaWithFaceFiltered ? constructHtcTypeFilteringClause(512L) : "";
        String where = andWhereClause(filteredDualLensClause, filteringMediaWithFaceClause);
        if (!TextUtils.isEmpty(where)) {
            // The same clause filters images, videos and files alike.
            bundle.putString("key_custom_image_where", where);
            bundle.putString("key_custom_video_where", where);
            bundle.putString("key_custom_files_where", where);
        }
        return bundle;
    }

    private String constructHtcTypeFilteringClause(long filteringNumber) {
        return "htc_type&" + filteringNumber + " != 0";
    }

    /**
     * Joins two optional clauses: an empty side is dropped, and two non-empty sides are ANDed
     * inside parentheses.
     */
    private String andWhereClause(String clause1, String clause2){
        String where = "";
        if (TextUtils.isEmpty(clause1)) {
            where = TextUtils.isEmpty(clause2) ? "" : clause2;
        } else {
            where = TextUtils.isEmpty(clause2) ? clause1 : "( " + clause1 + " AND " + clause2 + " )";
        }
        return where;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of picker request 5000 ends this activity; any other result
        // keeps the city list open.
        if (requestCode == 5000) {
            if (resultCode == Activity.RESULT_OK) {
                Activity activity = getActivity();
                if (activity != null) {
                    if (data == null) {
                        activity.setResult(Activity.RESULT_CANCELED);
                    }else{
                        // The picked data is passed on under the item-picker action; a successful
                        // result with no data is reported as cancelled instead.
                        data.setAction(ACTION_ITEM_PICKER_FROM_COLLECTIONS);
                        activity.setResult(Activity.RESULT_OK, data);
                    }
                    activity.finish();
                }
            }
        }
    }

    @Override
    boolean isContextMenuNeed() {
        return false;
    }
}
