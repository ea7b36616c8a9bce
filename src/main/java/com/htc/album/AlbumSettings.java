/*
 * Shows the slide-show settings loaded from the settings XML resource and keeps each list
 * preference's summary set to the label of its current value, both at start and on every change.
 * While HDMI is connected in mode 1, the orientation and transition entries are disabled and show
 * fixed labels instead. If the launching intent carries "fromMainActivity", the screen finishes
 * when stopped, and pressing back relaunches AlbumTabSwitchActivity with the same extras.
 */
package com.htc.album;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceGroup;

public class AlbumSettings extends HtcPreferenceActivity implements HtcPreference.OnPreferenceChangeListener {

    private static final String TAG = "AlbumSettings";
    /**
     * These keys must match the keys in the settings XML, because findPreference results are cast
     * straight to HtcListPreference.
     */
    private static final String SLIDE_SHOW_ORIENTATION_KEY = "slide_show_orientation_setting";
    private static final String SLIDE_SHOW_TRANS_KEY = "slide_show_transition_setting";
    private static final String SLIDE_SHOW_SPEED_KEY = "slide_show_duration_setting";
    /**
     * KEY_FACEBOOK_TAB and KEY_FLICKR_TAB are read by AlbumTabSwitchActivity from the default
     * shared preferences, with true as the default.
     */
    static final String KEY_SOCIALNETWORK = "social_network_section";
    static final String KEY_FACEBOOK_TAB = "facebook_tab";
    static final String KEY_FLICKR_TAB = "flickr_tab";

    static final String KEY_SC_CAMERA_SHOTS = "smart_collection_camera_shot";
    static final String KEY_SC_ALL_PHOTOS = "smart_collection_all_photos";
    static final String KEY_SC_ALL_VIDEOS = "smart_collection_all_videos";
    static final String KEY_SC_ALL_DOWNLOADS = "smart_collection_all_downloads";
    static final String KEY_SC_MY_FAVORITES = "smart_collection_my_favorite";

    /**
     * Set in onResume from the "fromMainActivity" extra; it decides both the finish in onStop and
     * the back-key relaunch.
     */
    private boolean mDoMemLow = false;
    private HtcListPreference mPhotoOriPref;
    private HtcListPreference mSlideShowTrans;
    private HtcListPreference mSlideShowSpeed;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.settings);
        mPhotoOriPref = (HtcListPreference) findPreference(SLIDE_SHOW_ORIENTATION_KEY);
        mSlideShowTrans = (HtcListPreference) findPreference(SLIDE_SHOW_TRANS_KEY);
        mSlideShowSpeed = (HtcListPreference) findPreference(SLIDE_SHOW_SPEED_KEY);
        // Summaries start from the stored values, so the screen shows what is saved before any
        // change is made.
        setSummary(mPhotoOriPref, mPhotoOriPref.getValue());
        setSummary(mSlideShowTrans, mSlideShowTrans.getValue());
        setSummary(mSlideShowSpeed, mSlideShowSpeed.getValue());
        mPhotoOriPref.setOnPreferenceChangeListener(this);
        mSlideShowTrans.setOnPreferenceChangeListener(this);
        mSlideShowSpeed.setOnPreferenceChangeListener(this);
        HtcPreferenceGroup smartCollection = (HtcPreferenceGroup) findPreference(KEY_SOCIALNETWORK);

        // While HDMI is connected in mode 1, orientation and transition are fixed
        if(HdmiAlbumLib.GetMgr().IsHdmiConnection() && HdmiAlbumLib.GetMgr().GetHdmiMode() == 1){
            mPhotoOriPref.setEnabled(false);
            mSlideShowTrans.setEnabled(false);
            // Only the summaries are overridden here; the stored values stay as they were, so the
            // real settings show again once this condition no longer holds.
            setSummary( mPhotoOriPref, "1" );
            setSummary( mSlideShowTrans, "-2" );
        }

  }

    /**
     * Finds the value's index among the entry values and shows the entry label at that same index;
     * if the value is not listed (index -1), the summary stays as it was.
     */
    private void setSummary(HtcListPreference prefernce, String value) {
        int index = prefernce.findIndexOfValue(value);
        if (index != -1) {
            CharSequence[] seq = prefernce.getEntries();
            prefernce.setSummary(seq[index]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent(); 
        // Read on every resume; a null intent counts as false.
        mDoMemLow = (null != i) ? i.getBooleanExtra("fromMainActivity", false) : false;

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Finishing here keeps the settings screen from staying in the back stack after it was
        // opened from the main activity.
        if(mDoMemLow)
        {
            Log.d(TAG, "[HTCAlbum][AlbumSettings][dispatchKeyEvent] Low down memory enabled, finish settings now!!");
            finish();
        }
    }

    /**
     * Returning true lets the new value be saved; the cast to String relies on list preferences
     * holding string values.
     */
    public boolean onPreferenceChange(HtcPreference preference, Object newValue) {
        Log.d("AlbumSettings", "new Value " + newValue);
        if (preference.equals(mPhotoOriPref) || preference.equals(mSlideShowTrans) || preference.equals(mSlideShowSpeed))
            setSummary((HtcListPreference)preference, (String) newValue);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean isActionDown = (event.getAction() == KeyEvent.ACTION_DOWN);
        // Only the down event of back triggers the relaunch; every other event, including the
        // matching up event, goes to the default dispatch.
        final boolean isBackkeyDown = (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isActionDown);

        if (isBackkeyDown && mDoMemLow){
            Intent i = getIntent();
            if (null!=i){
                Log.d(TAG, "[HTCAlbum][AlbumSettings][dispatchKeyEvent] Low down memory enabled, restart collections from backkey!!");
                
                final String fromMainActivity = "fromMainActivity";
                // mDoMemLow came from this same extra, so this normally passes true on to the tab
                // activity.
                final boolean isFromMainActivity = null!=i ? i.getBooleanExtra(fromMainActivity, false) : false;
                
                final String listviewPosStr = "listviewPos";
                final int listviewPos = null!=i ? i.getIntExtra(listviewPosStr, -1) : -1;
                
                Intent gotoIntent = new Intent();
                gotoIntent.putExtra(fromMainActivity, isFromMainActivity);
                gotoIntent.putExtra(listviewPosStr, listviewPos);

                gotoIntent.setClassName(this, AlbumTabSwitchActivity.class.getName());
                startActivity(gotoIntent);
                // Consuming the key skips the default back handling, so this screen is not
                // finished here; it ends in onStop because mDoMemLow is set.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
