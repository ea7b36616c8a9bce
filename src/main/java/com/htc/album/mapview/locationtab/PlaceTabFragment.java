/*
 * Shows the place groups inside one city, taking that city from the hosting activity's intent.
 * customizeFragment fills mCityCollection and mCityID, which the title, grouping and click code
 * read later, so it has to run before them. startGrouping asks the media manager for this city's
 * groups, and createGroupDisplayItem builds one list row for each group. Taps and context-menu
 * choices turn a group into an Intent for a photo view, EditPlaceActivity or AddNewPlaceActivity.
 */
package com.htc.album.mapview.locationtab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;

import java.util.List;

public class PlaceTabFragment extends BaseTabFragment {
    private static final String TAG = PlaceTabFragment.class.getSimpleName();
    /**
     * City id from the "collection_id" extra. It is used as the title and grouping key only when
     * no city collection came with the intent.
     */
    private String mCityID;
    /**
     * Parcelled city collection from the "collection_data" extra. When present it wins over
     * mCityID for both the name and the id.
     */
    private Collection mCityCollection;

    @Override
    void customizeFragment() {
        // If there is no activity or no intent, both fields stay null, so the title pair becomes
        // (null, "").
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                mCityCollection = intent.getParcelableExtra("collection_data");
                mCityID = intent.getStringExtra("collection_id");
            }
        }
    }

    @Override
    String getFragmentTagName() {
        return "Location_place";
    }

    @Override
    Pair<String, String> getActionBarTitle() {
        // For example, a city collection named "Paris" with 12 photos gives ("Paris", "(12)").
        // Without the collection, the count part is left empty.
        return mCityCollection == null ? Pair.create(mCityID, "")
                : Pair.create(mCityCollection.getName(), "(" + mCityCollection.getTotalCount() + ")");
    }

    @Override
    void refreshLocationWithNonEmptyCollectionList(List<Collection> collections) {
        updateActionBarTitle(collections);
    }

    private void updateActionBarTitle(List<Collection> collectionList) {
        // The name prefers the city collection, but the count comes from the loaded groups, not
        // from the city's own total.
        String name = mCityCollection != null ? mCityCollection.getName() : mCityID;
        int photoCount = 0;
        // Adds up the totals of every group, so groups of 3 and 5 photos show "(8)".
        for (Collection collection : collectionList) {
            photoCount += collection.getTotalCount();
        }
        String photoCountText = "(" + photoCount + ")";
        updateActionBarTitle(Pair.create(name, photoCountText));
    }

    @Override
    GroupDisplayItem createGroupDisplayItem(Collection collection, DecodePhotoInfo decodePhotoInfo) {
        String countInformation = "(" + collection.getTotalCount() + ")";
        final Bundle extras = collection.getBundleExtra();
        // A POI set shows its own name as the title, with the count below. Any other group shows a
        // tap-to-edit prompt as the title, with its name and count below.
        if (extras.getBoolean("is_poi_set")) {
            return GroupDisplayItem.makeWithContextMenuSupported(decodePhotoInfo, collection.getName(),
                    countInformation);
        } else {
            return GroupDisplayItem.makeWithContextMenuSupported(decodePhotoInfo, getString(R.string.albummapview_tap_to_edit_location),
                    collection.getName() + " " + countInformation);
        }
    }

    @Override
    void onLocationItemClick(Collection selectedCollection) {
        Intent intent = new Intent();
        Bundle extras = selectedCollection.getBundleExtra();
        // A POI set opens a photo view through an implicit action. Any other group opens
        // EditPlaceActivity by explicit class.
        if (extras.getBoolean("is_poi_set")) {//POI Set not support Edit Place
            intent.setAction("com.htc.album.action.LAUNCH_LOCATION_PHOTO");
        } else {
            intent.setClass(getActivity(), EditPlaceActivity.class);
        }
        Configuration configuration = getResources().getConfiguration();
        // Only in landscape is the extra set that asks the next screen to play its intro
        // animation.
        if (configuration.orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            intent.putExtra("start_intro_animation", true);
        }
        intent.putExtra("collection_data", selectedCollection);
        // The city collection is passed along as it stands and may be null.
        intent.putExtra("key_collection_city", mCityCollection);
        intent.putExtra("Display_Name", selectedCollection.getName());
        startActivity(intent);
    }


    @Override
    void startGrouping(MediaManager mediaManager) {
        final Bundle options = new Bundle();
        options.putInt("key_integer_service_type", 31);
        // Only a known city collection is attached to the options. Otherwise the bare id from the
        // intent is the only city key.
        if (mCityCollection == null) {
            options.putString("city_id", mCityID);
        } else {
            options.putString("city_id", mCityCollection.getId());
            options.putParcelable("collection_data", mCityCollection);
        }
        mediaManager.startGrouping(3,
                1023,
                5, options);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The bounds check keeps a position outside the current list from throwing. When it fails,
        // no header or items are added.
        if (mCollectionList != null && info.position < mCollectionList.size()) {
            Collection selectedCollection = mCollectionList.get(info.position);
            menu.setHeaderTitle(selectedCollection.getName());
            // Ids 1000 and 1001 are the values onContextItemSelected switches on. Rename is
            // offered only for groups flagged "user_local_added".
            menu.add(Menu.NONE, 1000, Menu.NONE, R.string.albummapview_edit_location);
            Bundle extras = selectedCollection.getBundleExtra();
            if (extras.getBoolean("user_local_added"))
                menu.add(Menu.NONE, 1001, Menu.NONE + 1, R.string.albummapview_rename_place);
        }
    }

    @Override
    boolean isContextMenuNeed() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.logD(TAG, ">>>>onContextItemSelected");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Returns true even when the position is out of range, so the event counts as handled
        // either way.
        if (mCollectionList != null && info.position < mCollectionList.size()) {
            final Collection collection = mCollectionList.get(info.position);
            Intent intent = new Intent();
            switch (item.getItemId()) {
                // 1001 opens AddNewPlaceActivity in rename mode. 1000 opens EditPlaceActivity.
                // Both receive the chosen group as "collection_data".
                case 1001:
                    intent.setClass(getActivity(), AddNewPlaceActivity.class);
                    intent.putExtra("is_rename_action", true);
                    break;
                case 1000:
                    intent.setClass(getActivity(), EditPlaceActivity.class);
                    break;
                default:
                    break;
            }
            intent.putExtra("collection_data", collection);
            startActivity(intent);
        }
        return true;
    }
}
