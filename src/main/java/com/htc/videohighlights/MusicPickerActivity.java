/*
 * Hosts a music picker that lets the user change the current video project's music, and can undo
 * those changes. The first time the project finishes loading, the project's music fields are
 * copied into a MusicSetting snapshot. That snapshot is kept across activity recreation through
 * the saved-state bundle. Cancel, back and up write it back to the project, while done keeps
 * whatever was written. Choices come from two places, a tap in the picker list or a result from
 * the search/trim activity, and both reach onMusicPickerClicked and saveMusicToXML. The picker's
 * recent-music lists are written to storage on every pause, keyed by the current event id.
 */
package com.htc.videohighlights;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.GPpicker.ZoeLibraryMusicPicker;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.picker.MusicPicker;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.widget.VHFooter;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MusicPickerActivity extends BasePickerActivity {
    private final static String TAG = MusicPickerActivity.class.getSimpleName();
    private static final String KEY_MUSIC_SETTING = "KEY_MUSIC_SETTING";
    private MusicPicker mMusicPicker;
    /**
     * Snapshot of the project's music fields from before any change made here. It is null until
     * onLoadProjectSuccess or saved state fills it, and while it is null restoreSetting does
     * nothing.
     */
    private MusicSetting mMusicSetting;
    /**
     * True only between onResume and onPause. onMusicPickerClicked reads it to decide whether the
     * recent lists must be saved right away, because onPause has already saved them.
     */
    private boolean mIsResumed;
    /**
     * Only single selections are handled. userObjects[0] must be a MusicItem or the cast throws.
     * Passing true makes the choice also be written to the project.
     */
    private BasePicker.PickerListener mListener =  new BasePicker.PickerListener() {
        
        @Override
        public void onSingleItemSelect(String pickerType, String pick, Object... userObjects) {
            onMusicPickerClicked((MusicItem)userObjects[0], true);
        }
        
        @Override
        public void onMultipleItemsSelect(String pickerType, List<String> pickList, Object... userObjects) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        // The recent lists are keyed by the first event value. saveRecentMusics2SDCard reads the
        // same key, so reading and writing stay paired.
        String eventId = (String)FragmentInput.getCurrent().getEventValue(0);
        mMusicPicker.restoreRecentMusic(this, eventId);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        // The picker is stopped before its recent lists are read and written, and this happens on
        // every pause.
        mMusicPicker.onStop(true);
        saveRecentMusics2SDCard(mMusicPicker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener so the picker holds no callback into this destroyed activity.
        mMusicPicker.setPickerListener(null);
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item is created in group Menu.FIRST with id Menu.FIRST + 3. onOptionsItemSelected
        // matches both values, so they must change together.
        MenuItem mSearchItem = menu.add(Menu.FIRST, Menu.FIRST + 3, 2, R.string.search_hint);
        Drawable d = getResources().getDrawable(R.drawable.icon_btn_search_light);
        // mutate() gives this drawable its own state, so the white tint does not reach other users
        // of the same resource drawable.
        d.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mSearchItem.setIcon(d);
        mSearchItem.setEnabled(true);
        mSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, whatever the superclass or the switch did.
        super.onOptionsItemSelected(item);    
        if(item.getGroupId() == Menu.FIRST) {
            switch (item.getItemId()) {
            case Menu.FIRST + 3:
                // Request code REQUEST_MUSIC must match the REQUEST_MUSIC case in onActivityResult.
                IntentHelper.launchMusicSearch(this, VideoHighlightActivity.REQUEST_MUSIC, null, false, 0, true);                
                break;
            }
        }
        return true;
    }

    /**
     * Saves the pre-change snapshot so that cancel still restores the original music after the
     * activity is recreated. createContentView reads it back.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_MUSIC_SETTING, mMusicSetting);
    }
    
    /**
     * Up undoes the changes in the same way as cancel and back.
     */
    protected void onBackUpClick(View v) {
        restoreSetting();        
        finish();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.vh_leveltwo2_test, null);
        // mListener is handed to the picker here and cleared in onDestroy. createBasePicker
        // returns this instance, so it is null until this method has run.
        mMusicPicker = new MusicPicker(this, getApplicationContext(), null, viewGroup,
                0,
                mListener);
        mMusicPicker.setScrollEnabled(true);
        VHFooter footer = (VHFooter)viewGroup.findViewById(R.id.footer);
        if(footer != null) {
            footer.ReverseLandScapeSequence(true);
        }       
        viewGroup.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // Done leaves in place the changes that saveMusicToXML already wrote to the
                // project.
                finish();                            
            }
        });
        viewGroup.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                restoreSetting();
                finish();                            
            }
        });
        // Reading the snapshot back here matters because onLoadProjectSuccess only builds one when
        // the field is null. Without this, a recreated activity would snapshot settings that were
        // already changed, and cancel could no longer undo them.
        if(savedInstanceState != null) {
            mMusicSetting = (MusicSetting)savedInstanceState.getParcelable(KEY_MUSIC_SETTING);
        }
        return viewGroup;
    }

    @Override
    protected BasePicker createBasePicker() {
        return mMusicPicker;
    }

    @Override
    protected BasePicker.PickerListener createPickerListener() {
        return mListener;
    }

    /**
     * Back is consumed (returns true) after the snapshot is restored. Every other key goes to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            restoreSetting();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Only the first successful call builds the snapshot, and later calls keep it. Any exception
     * is logged and swallowed. If it is thrown before the snapshot exists, mMusicSetting stays
     * null and cancel cannot restore anything.
     */
    public void onLoadProjectSuccess(ZeroEditingPreviewPlayerInterfaceV2 playerIF) {
        try {
            Log.e(TAG, "going to checkAfterProjectLoaded");
            mMusicPicker.checkAfterProjectLoaded(HighlightViewManager.getVideoProject().getZTheme(), true);
            
            if(mMusicSetting == null) {
                mMusicSetting = new MusicSetting(HighlightViewManager.getVideoProject());
            }
        } catch (Exception e) {
            Log.e(TAG, "updatePickers CRITICAL error");
        }
    }
    
    /**
     * Search and trim results carry the same extras, so both go through parseTrimResult. Cancelled
     * results and results without data are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode); 
        switch (requestCode) {
        case VideoHighlightActivity.REQUEST_MUSIC:
            Log.d(TAG, "onActivityResult(): REQUEST_MUSIC");
            if (resultCode == RESULT_OK && data != null) {
                parseTrimResult(data);
            }
            break;
        case VideoHighlightActivity.REQUEST_TRIM:
            Log.d(TAG, "[robtrim]onActivityResult(): REQUEST_TRIM");
            if (resultCode == RESULT_OK && data != null) {
                parseTrimResult(data);
            }
            break;
        default:
            break;
        } 
    }
    
    /**
     * The defaults (gain mode 4, zero times, null paths, false flags) are used only when the
     * intent has no extras at all. When a bundle exists but lacks a key, Bundle returns 0, false
     * or null instead, so a missing GAIN_MODE gives 0, not 4.
     */
    private void parseTrimResult(Intent data){
        String userSelectedMusic = null;
        String preProjectPath = null;
        int gainMode = 4;
        long suggestedSegment = 0;
        long startTimeMs = 0;
        long endTimeMs = 0;
        boolean includeVideoAudio = false;
        boolean isChronological = false;
        Bundle b = data.getExtras();
        if (b != null) {
            userSelectedMusic = b.getString("USER_SELECTED_FILE_PATH");
            gainMode = b.getInt("GAIN_MODE");
            suggestedSegment = b.getLong("SUGGESTED_SEGMENT");
            startTimeMs = b.getLong("TRIMMING_AUDIO_START_TIME");
            endTimeMs = b.getLong("TRIMMING_AUDIO_END_TIME");
            includeVideoAudio = b.getBoolean("OPTION_INCLUDE_SOURCE_AUDIO");
            isChronological = b.getBoolean("OPTION_CHRONOLOGICAL_PLAYBACK");
            preProjectPath = b.getString("PROJECT_FILE_PATH");
        }
        Log.d(TAG, "REQUEST_TRIM userSelectedMusic = " + userSelectedMusic
                    + " startTimeMs = " + startTimeMs + " endTimeMs = "
                    + endTimeMs + " includeVideoAudio = " + includeVideoAudio
                    + " isChronological = " + isChronological);
        // The project named by PROJECT_FILE_PATH is written first. The picker is then updated with
        // restartPreviewPlay false, so onMusicPickerClicked does not call saveMusicToXML a second
        // time.
        saveMusicToXML(null, userSelectedMusic, gainMode, suggestedSegment, startTimeMs, endTimeMs, 
                    includeVideoAudio, isChronological, preProjectPath, this);
        MusicItem music = new MusicItem("Theme");
        music.setPath(userSelectedMusic);
        music.setGainMode(gainMode);
        music.setSuggestedSegment(suggestedSegment);
        music.setMusicStartTime(startTimeMs);
        music.setMusicEndTime(endTimeMs);
        // The zoe-music flag decides whether saveRecentMusics2SDCard puts this item at the front
        // of the "my" recent list.
        music.setZoeMusic(ZoeLibraryMusicPicker.isZoeMusic(userSelectedMusic)); 
        onMusicPickerClicked(music, false);
    }
    
    /**
     * Writes the snapshot back into the live project and saves it through the player. It is a
     * no-op when no snapshot was ever taken.
     */
    private void restoreSetting() {
        if (mMusicSetting == null) {
            return;
        }
        mMusicSetting.restoreMusicSetting(HighlightViewManager.getVideoProject());
        HighlightViewManager.getPlayer(this).saveProejctChanges(HighlightViewManager.getVideoProject());
    }

    /**
     * Writes two recent files. The zoe list is saved as the picker returns it. The "my" list first
     * gets the current non-zoe music inserted at index 0. A default theme is stored by its title
     * and any other item by its path. Each of the five parallel lists gets exactly one element at
     * index 0, so their indices stay aligned.
     */
    private void saveRecentMusics2SDCard(MusicPicker mp){
        ArrayList<String> recents = mp.getZoeRecentMusic();
        ArrayList<Integer> recentsGainMode = mp.getZoeRecentGainMode();
        ArrayList<Long> recentsSuggestedSegment = mp.getZoeRecentSuggestedSegment();
        ArrayList<Long> recentsMusicStart = mp.getZoeRecentMusicStartTime();
        ArrayList<Long> recentsMusicEnd = mp.getZoeRecentMusicEndTime();
        String eventId = (String)FragmentInput.getCurrent().getEventValue(0);
        FileUtils.saveRecentMusic2SDCard(this, eventId,
                "zeo_recent.txt",
                recents, recentsGainMode, recentsSuggestedSegment, recentsMusicStart, recentsMusicEnd);

        recents = mp.getMyRecentMusic();
        recentsGainMode = mp.getMyRecentGainMode();
        recentsSuggestedSegment = mp.getMyRecentSuggestedSegment();
        recentsMusicStart = mp.getMyRecentMusicStartTime();
        recentsMusicEnd = mp.getMyRecentMusicEndTime();
        MusicItem musicItem = mp.getCurrentMusic();
        if (musicItem != null && !musicItem.isZoeMusic()) {
            recents.add(0,  musicItem.isDefaultTheme() ? musicItem.getTitle() : musicItem.getPath());
            recentsGainMode.add(0, musicItem.getGainMode());
            recentsSuggestedSegment.add(0, musicItem.getSuggestedSegment());
            recentsMusicStart.add(0, musicItem.getMusicStartTime());
            recentsMusicEnd.add(0, musicItem.getMusicEndTime());            
        }
        FileUtils.saveRecentMusic2SDCard(this, eventId,
                "my_recent.txt",
                recents, recentsGainMode, recentsSuggestedSegment, recentsMusicStart, recentsMusicEnd);
    }
   
    /**
     * Value copy of ten project music fields. saveMusicSetting and restoreMusicSetting touch the
     * same set of fields, so a restore returns the project exactly to the captured state.
     */
    private static class MusicSetting implements Parcelable {
        String theme;
        String path;
        int gainMode;
        long suggestedSegemnt;
        int beatDetectionOption;
        long startTime;
        long endTime;
        boolean videoAudioMute;        
        boolean isChronological;
        long lastMediaTime;
        public MusicSetting(VideoEditorProject project) {
            saveMusicSetting(project);
        }
        public void saveMusicSetting(VideoEditorProject project) {
            theme = project.getZTheme();
            path = project.getUserSelectedMusic();
            gainMode = project.getGainMode();
            suggestedSegemnt = project.getSuggestedSegment();
            beatDetectionOption = project.getBeatDetectionOption();
            startTime = project.getMusicStartTime();
            endTime = project.getMusicEndTime();
            videoAudioMute = project.getVideoAudioMute();
            isChronological = project.getIsChronological();
            lastMediaTime = project.getLatestMediaTime();
        }

        public void restoreMusicSetting(VideoEditorProject project) {
            project.setZTheme(theme);
            project.setSelectedMusic(path);
            project.setGainMode(gainMode);
            project.setSuggestedSegment(suggestedSegemnt);
            project.setBeatDetectionOption(beatDetectionOption);            
            project.setMusicStartTime(startTime);
            project.setMusicEndTime(endTime);
            project.setVideoAudioMute(videoAudioMute);
            project.setIsChronological(isChronological);
            project.setLatestMediaTime(lastMediaTime);
        }
        /**
         * Fields must be read in exactly the order writeToParcel writes them. Booleans travel as
         * ints, where 1 means true and anything else false.
         */
        private MusicSetting(Parcel parcel) {
            theme =                 parcel.readString();
            path =                  parcel.readString();
            gainMode =              parcel.readInt();
            suggestedSegemnt =      parcel.readLong();
            beatDetectionOption =   parcel.readInt();
            startTime =             parcel.readLong();
            endTime =               parcel.readLong();
            videoAudioMute =        parcel.readInt() == 1;     
            isChronological =       parcel.readInt() == 1;
            lastMediaTime =         parcel.readLong();
        }        
        public static final Parcelable.Creator<MusicSetting> CREATOR = new Creator<MusicSetting>() {
            public MusicSetting createFromParcel(Parcel source) {
                return new MusicSetting(source);
            }

            public MusicSetting[] newArray(int size) {
                return new MusicSetting[size];
            }
        };
        public int describeContents() {
            return 0;
        }

        /**
         * Mirrors the order of the Parcel constructor. A new field has to be added in both places,
         * at the same position.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(theme);
            dest.writeString(path);
            dest.writeInt(gainMode);
            dest.writeLong(suggestedSegemnt);
            dest.writeInt(beatDetectionOption);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeInt(videoAudioMute ? 1: 0);
            dest.writeInt(isChronological ? 1: 0);
            dest.writeLong(lastMediaTime);
        }
    }
    /**
     * When the live project's path equals preProjectPath (ignoring case), the in-memory project is
     * changed and saved through the player. Otherwise the project is loaded from preProjectPath's
     * XML, changed and saved directly. The theme is replaced only when it is non-null, but the
     * path is always set, even to null. Video audio mute is the inverse of use_video_audio, and
     * the latest media time is reset to 0.
     */
    public static void saveMusicToXML(String theme, String path, int gainMode, long suggestedSegment, 
                long startTimeMs, long endTimeMs, boolean use_video_audio, boolean isChronological, 
                    String preProjectPath, Context context) {
        VideoEditorProject project = HighlightViewManager.getVideoProject();
        if(project != null) {
            String TAG = "saveMusicToXML";
            String curProjectPath = HighlightViewManager.getProjectPath();
            Log.d(TAG, "saveMusicToXML ");
            Log.d(TAG, "[robtrim] saveMusicToXML startime = " + startTimeMs
                        + " endtime = " + endTimeMs + " use_video_audio = " + use_video_audio 
                        + " music path = " + path + " gainMode = " + gainMode 
                        + " suggestedSegment = " + suggestedSegment
                        + " preProjectPath = " + preProjectPath
                        + " curProjectPath = " + curProjectPath);
            if(curProjectPath.equalsIgnoreCase(preProjectPath)){
                if(project != null) {
                    if(theme!= null) {
                        project.setZTheme(theme);
                    }
                    project.setSelectedMusic(path);
                    project.setGainMode(gainMode);
                    project.setSuggestedSegment(suggestedSegment);
                    
                    // Beat detection option: with both times 0 it is 0 when a path is given and 2
                    // when the path is null. If start and end match the project's current values
                    // it is unchanged. Any other trim gives 1. For example, 5000/20000 against a
                    // project at 0/0 gives 1, while 5000/20000 against 5000/20000 keeps the old
                    // option. The comparison has to happen before setMusicStartTime and
                    // setMusicEndTime overwrite those values.
                    if(startTimeMs == 0 && endTimeMs == 0) {
                        if (path != null) {
                            project.setBeatDetectionOption(0);
                        } else {
                            project.setBeatDetectionOption(2);
                        }
                    } else if (startTimeMs == project.getMusicStartTime() && endTimeMs == project.getMusicEndTime()) {
                        //no action
                    } else {
                        project.setBeatDetectionOption(1);
                    }
                    project.setMusicStartTime(startTimeMs);
                    project.setMusicEndTime(endTimeMs);
                    project.setVideoAudioMute(!use_video_audio);                    
                    project.setIsChronological(isChronological);
                    project.setLatestMediaTime(0);
                    HighlightViewManager.getPlayer(context).saveProejctChanges(HighlightViewManager.getVideoProject());
                }
            } else {
                // Load failures are only logged. The project then stays null and nothing is saved.
                project = null;
                try {
                    project = VideoEditorProject.fromXml(null, preProjectPath);
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "" + e, e);
                } catch (XmlPullParserException e) {
                    Log.d(TAG, "" + e, e);
                } catch (IOException e) {
                    Log.d(TAG, "" + e, e);
                }        
                if(project != null) {
                    if(theme!= null) {
                        project.setZTheme(theme);
                    }
                    project.setSelectedMusic(path);
                    project.setGainMode(gainMode);

                    project.setSuggestedSegment(suggestedSegment);
                    // Same beat-detection rule as the in-memory branch, but compared against the
                    // times stored in the loaded file.
                    if(startTimeMs == 0 && endTimeMs == 0) {
                        if (path != null) {
                            project.setBeatDetectionOption(0);
                        } else {
                            project.setBeatDetectionOption(2);
                        }
                    } else if (startTimeMs == project.getMusicStartTime() && endTimeMs == project.getMusicEndTime()) {
                        //no action
                    } else {
                        project.setBeatDetectionOption(1);
                    }
                    project.setMusicStartTime(startTimeMs);
                    project.setMusicEndTime(endTimeMs);
                    project.setVideoAudioMute(!use_video_audio);
                    project.setIsChronological(isChronological);
                    
                    project.setLatestMediaTime(0);
                    try {
                        project.saveToXml();
                    } catch (IOException e) {
                        Log.d(TAG, "" + e, e);
                    }
                } else {
                    Log.d(TAG, "[robtrim] saveMusicToXML project is NULL");
                }
            }
        }
    }

    /**
     * Every non-null choice updates the picker's list. If the activity is not resumed, for example
     * when a result arrives before onResume, the recent lists are saved immediately because this
     * pause's save has already happened.
     */
    private void onMusicPickerClicked(MusicItem music, boolean restartPreviewPlay) {
        Log.d(TAG, "+++ onMusicPickerClicked - music: " + music + "  restartPreviewPlay: " + restartPreviewPlay);
        if (music != null) {
            Log.d(TAG, "[robtrim] onMusicPickerClicked title = " + music.getTitle()
                        + ", path=" + music.getPath()
                        + ", cover=" + music.getCover()
                        + ", isDefaultTheme=" + music.isDefaultTheme()
                        + ", start time="+ music.getMusicStartTime()
                        + ", end time=" + music.getMusicEndTime()
                        + ", gainMode=" + music.getGainMode()
                        + ", suggestedSegment=" + music.getSuggestedSegment()
                        + ", isDefaultTheme=" + music.isDefaultTheme());
            mMusicPicker.updateMusicListNow(music);
            if (!mIsResumed) {
                saveRecentMusics2SDCard(mMusicPicker);
            }
            if (restartPreviewPlay) {
                long start_ms = music.getMusicStartTime();
                long end_ms = music.getMusicEndTime();
                int mode = music.getGainMode();
                long suggestedSegment = music.getSuggestedSegment();
                // A default theme is written with a null music path. With zero times,
                // saveMusicToXML then sets beat detection option 2.
                String s =  music.isDefaultTheme() ? null : music.getPath();
                boolean isSourceIncluded = HighlightViewManager.getIsSourceIncluded(); 
                boolean isChronological = HighlightViewManager.getIsChronological();
                // The current project path is passed as preProjectPath, so the in-memory branch of
                // saveMusicToXML is taken. The source-audio and chronological flags are copied
                // from the current view state, so picking music leaves them unchanged.
                saveMusicToXML(null, s, mode, suggestedSegment, start_ms, end_ms, 
                    isSourceIncluded, isChronological, HighlightViewManager.getProjectPath(),this);
            }
        }
    }

}
