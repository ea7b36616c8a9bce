/*
 * Builds a two-page pager of music pickers at runtime and returns the picked track to the caller.
 * onCreate inflates one layout per page and creates each picker on its page with the shared
 * listener. It marks the intent's data URI in the device-music picker and loads the highlight
 * track data before that picker is made. Finally it puts both pages in an adapter and opens the
 * requested page. On a single pick, the listener resolves a file path, writes one result intent
 * carrying both callers' extras plus the current HighlightViewManager options, and finishes with
 * RESULT_OK.
 */
package com.htc.videohighlights.GPpicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.PickerViewPager;
import com.htc.videohighlights.fragment.picker.PickerViewPagerManager;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.R;
import com.htc.zeroediting.util.FileUtils;

import java.util.List;

/**
 * The music library (IntentHelper.launchMusicSearch): the device's music (UserLibraryMusicPicker,
 * page 0) and the highlights' own tracks (ZoeLibraryMusicPicker, page 1), opened on the page that
 * "initial_page" names, with the caller's track (the intent's data) marked. The picked track goes
 * back as its callers read it: a trim result for the music picker (USER_SELECTED_FILE_PATH and the
 * highlight's own settings) and music_uri / music_path for the video settings.
 */
public class ViewPagerMusicPickerActivity extends Activity {
    /**
     * The views given to the adapter; their order must match the page index passed to each picker.
     */
    private final View[] mPages = new View[2];

    private final BasePicker.PickerListener mListener = new BasePicker.PickerListener() {
        @Override
        public void onSingleItemSelect(String pickerName, String pick, Object... userObjects) {
            // Which picker reported decides how pick is read. The highlight picker's pick is used
            // directly as a path. The device picker's pick is a URI string, resolved to a file
            // path through MediaStore's DATA column.
            boolean zoe = ZoeLibraryMusicPicker.PICKER_NAME.equals(pickerName);
            String path = zoe ? pick : FileUtils.getRealPathFromURI(ViewPagerMusicPickerActivity.this, MediaStore.Audio.Media.DATA, Uri.parse(pick));
            Intent result = new Intent();
            // music_uri is only set for device music; a highlight track has no content URI here.
            if (!zoe) {
                result.putExtra("music_uri", pick);
            }
            result.putExtra("music_path", path);
            result.putExtra("music_from_zoe_library", zoe);
            // The same path is also stored under USER_SELECTED_FILE_PATH, so both callers find it
            // under the key they read.
            result.putExtra("USER_SELECTED_FILE_PATH", path);
            result.putExtra("GAIN_MODE", 4);
            result.putExtra("OPTION_INCLUDE_SOURCE_AUDIO", HighlightViewManager.getIsSourceIncluded());
            result.putExtra("OPTION_CHRONOLOGICAL_PLAYBACK", HighlightViewManager.getIsChronological());
            result.putExtra("PROJECT_FILE_PATH", HighlightViewManager.getProjectPath());
            setResult(RESULT_OK, result);
            finish();
        }

        // Multiple selection is ignored; the activity only finishes on a single pick.
        @Override
        public void onMultipleItemsSelect(String pickerName, List<String> picks, Object... userObjects) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickerViewPager pager = new PickerViewPager(this);
        pager.setId(R.id.sense60_pickers_viewpage);
        ViewGroup user = (ViewGroup) getLayoutInflater().inflate(R.layout.vh_user_library_music_page, null);
        ViewGroup zoe = (ViewGroup) getLayoutInflater().inflate(R.layout.vh_zoe_library_music_page, null);
        UserLibraryMusicPicker userPicker = new UserLibraryMusicPicker(this, this, pager, user, 0, mListener);
        // getData is null when the intent carries no data URI.
        userPicker.setSelected(getIntent().getData());
        // Runs before the highlight picker is constructed, so its data is in place when the picker
        // is made.
        ZoeLibraryMusicPicker.initZoeMusicData(this);
        new ZoeLibraryMusicPicker(this, this, pager, zoe, 1, mListener);
        mPages[0] = user;
        mPages[1] = zoe;
        pager.setAdapter(new PickerViewPagerManager.PagesAdapter(mPages));
        // Falls back to page 0, the device music, when the extra is missing.
        pager.setCurrentItem(getIntent().getIntExtra("initial_page", 0));
        setContentView(pager);
    }
}
