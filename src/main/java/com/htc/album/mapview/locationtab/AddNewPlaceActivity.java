/*
 * Collects a place name from the user and either adds a new nearby place or renames an existing
 * place collection, depending on the "is_rename_action" intent flag. The text field's watcher
 * enables Save only while the field is non-empty. In add mode, Save builds a NearbyPlace from the
 * typed name, the intent's coordinates and the collection's "city_id", then returns it as the
 * result. In rename mode, Save starts RenamePlaceTask, which updates the place cache database in
 * the background and then returns the rebuilt collection id. The title text uses
 * mActionBarDropDown, so initActionBar must have created it before setupActionBarTitle runs.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.htc.album.mapview.BaseActivity;
import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcEditText;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.mediamanager.Collection;

public class AddNewPlaceActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private final static String TAG = AddNewPlaceActivity.class.getSimpleName();

    /**
     * Coordinates come from the intent and are used only when building a new place; they default
     * to 0.0 when the extras are absent.
     */
    private double mLatitude;
    private double mLongitude;
    private boolean mIsRenameAction;
    /**
     * Parceled in by the caller: add mode reads "city_id" from its bundle extra, while rename mode
     * uses its name to prefill the field and its id to find the database row.
     */
    private Collection mPlaceCollection;
    private HtcEditText mHtcEditText;
    private HtcFooterTextButton mSaveButton;
    private ActionBarDropDown mActionBarDropDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_albummapview_add_new_place);

        HtcOverlapLayout frame = (HtcOverlapLayout) findViewById(R.id.frame);
        frame.setInsetStatusBar(true);
        initViews();

        mLatitude = getIntent().getDoubleExtra("Loc_latitude", 0);
        mLongitude = getIntent().getDoubleExtra("Loc_longitude", 0);

        mPlaceCollection = getIntent().getParcelableExtra("collection_data");
        if (getIntent().getBooleanExtra("is_rename_action", false)) {
            mIsRenameAction = true;
            // Setting the text fires onTextChanged, so Save becomes enabled at once when the
            // existing name is non-empty.
            mHtcEditText.setText(mPlaceCollection.getName());
        }
        // Runs after mIsRenameAction is set, because the title depends on it.
        setupActionBarTitle();
    }

    private void initViews() {
        initHtcEditText();
        initFooterButtons();
    }

    private void initHtcEditText() {
        mHtcEditText = (HtcEditText) findViewById(R.id.new_place_name);
        mHtcEditText.addTextChangedListener(this);
    }

    private void initFooterButtons() {
        initHtcFooter();
        initSaveFooterButton();
        initCancelFooterButton();
    }

    private void initHtcFooter() {
        HtcFooter htcFooter = (HtcFooter) findViewById(R.id.footer);
        htcFooter.setDividerEnabled(true);
        htcFooter.ReverseLandScapeSequence(true);
    }

    private void initSaveFooterButton() {
        mSaveButton = (HtcFooterTextButton) findViewById(R.id.save);
        mSaveButton.setText(R.string.albummapview_comm_va_save);
        // Save starts disabled; onTextChanged turns it on once the field has any text.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String placeName = mHtcEditText.getText().toString();
                if (TextUtils.isEmpty(placeName)) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                if (mIsRenameAction) {
                    // Rename mode does not finish here; the task finishes the activity in
                    // onPostExecute after the database write.
                    new RenamePlaceTask(AddNewPlaceActivity.this, mPlaceCollection, placeName).execute();
                } else {
                    String cityId = mPlaceCollection.getBundleExtra().getString("city_id");

                    // The typed name is passed for both name arguments.
                    NearbyPlace nearbyPlace = new NearbyPlace(cityId,
                            placeName, placeName, mLatitude, mLongitude);

                    nearbyPlace.setUserLocalAdded();

                    Intent data = new Intent();
                    data.putExtra("new_nearby_place", nearbyPlace);

                    // The caller receives the new place parceled under "new_nearby_place".
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    private void setupActionBarTitle() {
        if (mIsRenameAction) {
            mActionBarDropDown.setPrimaryText(R.string.albummapview_rename_place);
        } else {
            mActionBarDropDown.setPrimaryText(R.string.albummapview_add_new_place);
        }
    }

    private void initCancelFooterButton() {
        HtcFooterTextButton cancelButton = (HtcFooterTextButton) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void initActionBar(ActionBarExt aActionBarExt) {
        if (aActionBarExt != null) {
            mActionBarDropDown = new ActionBarDropDown(this);
            // Only the primary text line is shown, and it is set later by setupActionBarTitle.
            mActionBarDropDown.setSecondaryVisibility(View.GONE);
            ActionBarContainer actionBarContainer = aActionBarExt.getCustomContainer();
            actionBarContainer.addCenterView(mActionBarDropDown);
            actionBarContainer.setBackUpEnabled(true);
            // The back-up button routes to this activity's own onClick, while Save and Cancel use
            // their own listeners.
            actionBarContainer.setBackUpOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Reached only from the action bar's back-up button, so it behaves like the system back
        // key.
        onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //do nothing here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the field to "" disables Save, and typing "a" enables it again.
        mSaveButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void afterTextChanged(Editable s) {
        //do nothing here
    }

    /**
     * Runs the rename in three steps: a progress dialog on the UI thread, the database update on a
     * worker thread, then the activity result on the UI thread.
     */
    private class RenamePlaceTask extends AsyncTask<Void, Void, Void> {
        private String mCityId;
        private String mOldPlaceName;
        private PlaceCacheDbHelper mDbHelper;

        private String mNewPlaceName;

        public RenamePlaceTask(Context context, Collection oldPlaceCollection, String newPlaceName) {
            mDbHelper = new PlaceCacheDbHelper(context);

            if (oldPlaceCollection == null) {
                Logger.logW(TAG, "old place collection is null");

            } else {
                String id = oldPlaceCollection.getId();
                if (TextUtils.isEmpty(id)) {
                    Logger.logW(TAG, "old place collection id is empty");

                } else {
                    // collection id has the form [city_id]_*_[place_id]
                    int index = id.indexOf("_*_");

                    // For the id "42_*_Cafe", the index is 2, the city id becomes "42" and the old
                    // name becomes "Cafe". indexOf splits at the first separator, so a name that
                    // itself contains "_*_" stays whole.
                    if (index < 0) {
                        Logger.logW(TAG, "id is not composed by [city_id]_*_[place_id]");

                    } else {
                        mCityId = id.substring(0, index);
                        mOldPlaceName = id.substring(index + "_*_".length());
                        mNewPlaceName = newPlaceName;
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the background work starts, under the fragment tag
            // "dialog".
            HtcProgressDialogFragment.newInstance(
                    R.string.albummapview_comm_st_updating).show(getFragmentManager(), "dialog");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so the database write does not block the UI.
            mDbHelper.renamePlace(mOldPlaceName, mNewPlaceName, mCityId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent data = new Intent();
            data.putExtra("collection_type", "collection_location_place");
            // Rebuilds the id in the same "[city_id]_*_[name]" form with the new name; for
            // example, renaming to "Bistro" in city "42" gives "42_*_Bistro".
            data.putExtra("collection_id", mCityId + "_*_" + mNewPlaceName);
            data.putExtra("collection_source_type", 3);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
