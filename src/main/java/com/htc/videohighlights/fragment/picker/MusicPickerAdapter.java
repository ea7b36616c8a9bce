/*
 * Feeds the music picker list from one ordered list of MusicItem rows: the current music at index
 * 0, a my-music recent range and a Zoe recent range, each lying between a separator node and a
 * search node, and a trailing BROWSE node. Range bounds are found by looking up those marker
 * nodes, and new recent rows are inserted at the top of a range. The picker's project decides the
 * current row. Track metadata, file checks, durations and Zoe recommendations load off the main
 * thread and apply their results on it. One AudioEntry plays the current segment and drives that
 * row's progress button.
 */
package com.htc.videohighlights.fragment.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.videohighlights.GPpicker.ZoeLibraryMusicPicker;
import com.htc.videohighlights.settings2.AudioEntry;
import com.htc.videohighlights.settings2.AudioPlayerController;
import com.htc.videohighlights.widget.VHListItem;
import com.htc.videohighlights.widget.VHListItem2LineText;
import com.htc.videohighlights.widget.VHListItemSeparator;
import com.htc.videohighlights.widget.VHListItemTileImage;
import com.htc.videohighlights.widget.VHListItemTileImageLayout;
import com.htc.videohighlights.widget.VHThemeProgressButton;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class MusicPickerAdapter extends BaseAdapter{
    private static String LOG_TAG = "MusicPickerAdapter";
    
    /**
     * Recent-type selectors passed to the range, count and clear helpers; any other value leaves
     * the range at {0, 0} and changes neither counter.
     */
    public static final int ZOE_RECENT_MUSIC = 0;
    public static final int MY_RECENT_MUSIC = 1;
    /**
     * File names chosen by queryRecentMusic: the Zoe name for zoeflag 0, the other name for any
     * other flag.
     */
    public static final String ZOE_RECENT_TXT = "zeo_recent.txt";
    public static final String MY_RECENT_TXT = "my_recent.txt";
    private static final int RECENT_SEPARATE_INDEX = 0;
    private static final int SEARCH_SEPARATE_INDEX = 1;
    private LayoutInflater mInflater;
    private Context mContext;
    private MusicPicker mPicker;
    /**
     * Position of the current-music node; the constructor adds that node first and setCurrentMusic
     * replaces it in place, so it stays at index 0.
     */
    private static int CURRENT_ITEM_INDEX = 0;

    //Music item data's userdata[] column count
    public static final int MUSICITEM_DATACOLUMN_COUNT = 5;
    /**
     * Offsets counted back from the last "_"-separated field of a stored recent entry: the end
     * time is last, then the start time, the suggested segment and the gain mode, and every field
     * up to the fourth-from-last belongs to the theme name or path.
     */
    public static final int REVERSE_INDEX_MUSIC_ENDTIME_MS = 0;
    public static final int REVERSE_INDEX_MUSIC_STARTTIME_MS = 1;
    public static final int REVERSE_INDEX_SUGGESTED_SEGMENT = 2;
    public static final int REVERSE_INDEX_GAIN_MODE = 3;
    public static final int REVERSE_INDEX_MUSIC_THEME_OR_PATH = 4;
    public static final int NUMBER_OF_RECENT_MUSIC = 2;
    /**
     * Cap on the rows in one recent range; at the cap addRecentMusic drops the bottom row instead
     * of letting the range grow.
     */
    private static int RECENT_MUSIC_MAX_COUNT = 3;
    private int mMyRecentMusicCount = 0;   //Record how many recent do we have now? Don't count the "theme" we set in
    private int mZoeRecentMusicCount = 0; //the music pickcer content list.
    
    /**
     * Static, so the Zoe artist label and loading cover written by the latest constructor are
     * shared by every adapter instance; getLoadingCover returns null until one adapter has been
     * built.
     */
    private static String mZOE_Artist = null;
    public static Drawable mLoaingCover = null;
    
    /**
     * Holds every row, separators and search commands included; getView, getItem and the
     * recent-range helpers all index straight into it.
     */
    private SynchronizedLinkedList<Object> mMusicItemListQ = null;
    /**
     * Marker nodes bounding the two recent ranges; getRecentMusicRangeIndices locates them with
     * indexOf, and recent rows always sit strictly between a separator and its search node.
     */
    private MusicItem mNodeZoeRecent = null;
    private MusicItem mNodeZoeSearch = null;
    private MusicItem mNodeMyRecent = null;
    private MusicItem mNodeMySearch = null;
    private MusicItem nodeBrowseSeparate = null;
    
    public MusicItem getCurrentMusic() {
        return (MusicItem)mMusicItemListQ.get(CURRENT_ITEM_INDEX);
    }
    
    /**
     * Lists each row of the given recent range, top to bottom: a default-theme row contributes its
     * title (the theme name) and any other row its path. The four getters below walk the same
     * range in the same order, so element i of each list describes the same row.
     */
    public ArrayList<String> getRecentMusic(int type) {

        ArrayList<String> ret = new ArrayList<String>();
        int[] indices = getRecentMusicRangeIndices(type);
        int searchSeparateIndex = indices[1];
        int recentSeparateIndex = indices[0];

        for (int j = recentSeparateIndex + 1; j < searchSeparateIndex; j++) {

            MusicItem item = (MusicItem)mMusicItemListQ.get(j);
            if (item.isDefaultTheme()) {
                ret.add(item.getTitle());
            } else {
                ret.add(item.getPath());
            }
        }

        Log.d(LOG_TAG, "debug getRecentMusic size=" + ret.size());

        for (int i = 0; i < ret.size(); i++) {
            Log.d(LOG_TAG, "debug getRecentMusic [" + i + "]=" + ret.get(i));
        }
        return ret;
    }
    
    /**
     * Gain modes of the recent rows, aligned index by index with getRecentMusic.
     */
    public ArrayList<Integer> getRecentGainMode(int type) {

        ArrayList<Integer> ret = new ArrayList<Integer>();
        int[] indices = getRecentMusicRangeIndices(type);
        int searchSeparateIndex = indices[1];
        int recentSeparateIndex = indices[0];

        for (int i = recentSeparateIndex + 1; i < searchSeparateIndex; i++) {

            MusicItem item = (MusicItem)mMusicItemListQ.get(i);
            ret.add(item.getGainMode());
        }

        return ret;
    }
    
    /**
     * Suggested segments of the recent rows, aligned with getRecentMusic.
     */
    public ArrayList<Long> getRecentSuggestedSegment(int type) {

        ArrayList<Long> ret = new ArrayList<Long>();
        int[] indices = getRecentMusicRangeIndices(type);
        int searchSeparateIndex = indices[1];
        int recentSeparateIndex = indices[0];

        for (int i = recentSeparateIndex + 1; i < searchSeparateIndex; i++) {

            MusicItem item = (MusicItem)mMusicItemListQ.get(i);
            ret.add(item.getSuggestedSegment());
        }

        return ret;
    }
    
    /**
     * Start times of the recent rows, aligned with getRecentMusic.
     */
    public ArrayList<Long> getRecentMusicStartTime(int type) {

        ArrayList<Long> ret = new ArrayList<Long>();
        int[] indices = getRecentMusicRangeIndices(type);
        int searchSeparateIndex = indices[1];
        int recentSeparateIndex = indices[0];

        for (int i = recentSeparateIndex + 1; i < searchSeparateIndex; i++) {

            MusicItem item = (MusicItem)mMusicItemListQ.get(i);
            ret.add(item.getMusicStartTime());
        }

        return ret;
    }
    
    /**
     * End times of the recent rows, aligned with getRecentMusic.
     */
    public ArrayList<Long> getRecentMusicEndTime(int type) {

        ArrayList<Long> ret = new ArrayList<Long>();
        int[] indices = getRecentMusicRangeIndices(type);
        int searchSeparateIndex = indices[1];
        int recentSeparateIndex = indices[0];

        for (int i = recentSeparateIndex + 1; i < searchSeparateIndex; i++) {

            MusicItem item = (MusicItem)mMusicItemListQ.get(i);
            ret.add(item.getMusicEndTime());
        }

        return ret;
    }
    
    // sync the current item with the loaded project
    // return value :
    // true - if the current music was removed from the recent list
    // false - otherwise
    public boolean checkAfterProjectLoaded(String theme, boolean forceUpdate)
    {
        boolean isLoadNewProject = false;
        // Only a known theme name triggers syncing; a null or unknown name returns false and
        // leaves the list alone. Every handled branch below also rebuilds the recommended Zoe
        // range for this theme.
        if (theme != null && ThemeMapping.isTheme(theme)) {
            MusicItem nodeCurrentMusic = (MusicItem)mMusicItemListQ
                    .get(CURRENT_ITEM_INDEX);
            Log.d(LOG_TAG, "checkAfterProjectLoaded, nodeCurrentMusic, title = "
                    + nodeCurrentMusic.getTitle()
                    + ", path="
                    + nodeCurrentMusic.getPath() + ", cover="
                    + nodeCurrentMusic.getCover() + ", isDefaultTheme="
                    + nodeCurrentMusic.isDefaultTheme());

            // The current row holds a track picked by the user rather than the theme's own music.
            if (!nodeCurrentMusic.isDefaultTheme()) { // user select music cover
                if (mPicker != null && mPicker.getVideoProject() != null) {
                    String audio = mPicker.getVideoProject()
                            .getUserSelectedMusic();
                    // The project's chosen track differs from the row: a copy of the row carrying
                    // the project's path and Zoe status goes to updateMusicList, which reads its
                    // duration on a worker thread and only then makes it current, so the result
                    // here is false.
                    if (!TextUtils.equals(audio, nodeCurrentMusic.getPath())) {
                        Log.d(LOG_TAG
                                , "checkAfterProjectLoaded, project audio = "
                                + audio + " != item.getPath() = "
                                + nodeCurrentMusic.getPath()
                                + ", updateMusicList");

                        MusicItem music = new MusicItem("Theme");
                        music.copy(nodeCurrentMusic);
                        music.setPath(audio);
                        music.setZoeMusic(ZoeLibraryMusicPicker.isZoeMusic(audio));
                        updateMusicList(music);
                        updateZoePreferMusicList(theme);
                        isLoadNewProject = false;
                    } else {
                        Log.d(LOG_TAG
                                , "checkAfterProjectLoaded, project audio = item.getPath(), check removeRecentMusic");
                        // With both paths null the row is still passed through updateMusicList, so
                        // setCurrentItem can resolve the theme's default track and its duration is
                        // read.
                        if (nodeCurrentMusic.getPath() == null) {
                            updateMusicList(nodeCurrentMusic);
                        }
                        updateZoePreferMusicList(theme);
                        // The current track must not also be listed in the my-music recent range,
                        // so any row with its path is removed there; that removal is what this
                        // method reports.
                        isLoadNewProject = removeRecentMusic(nodeCurrentMusic,
                                MY_RECENT_MUSIC); //rm from my music recent list
                    }

                } else {
                    Log.d(LOG_TAG
                            , "checkAfterProjectLoaded, unexpected");
                }
            } else { // use theme music
                Log.d(LOG_TAG
                        , "checkAfterProjectLoaded, current theme = " + theme);
                // Element 0 of the theme info is used as the drawable resource id of the theme
                // cover.
                Object[] info = ThemeMapping.getThemeInfoByName(theme);
                Drawable d2 = mContext.getResources().getDrawable(
                        (Integer) info[0]);

                // The title comes from the Zoe library name lookup on the row's path, and the
                // caller's forceUpdate flag is passed on to the row unchanged.
                nodeCurrentMusic.setTitle(ZoeLibraryMusicPicker.getZoeMusicName(mContext, nodeCurrentMusic.getPath()));
                nodeCurrentMusic.setCover(d2);
                nodeCurrentMusic.setForceUpdate(forceUpdate);
                updateZoePreferMusicList(theme);
                isLoadNewProject = false;
            }
        }

        return isLoadNewProject;

    }
    
    public MusicItem getCurrentItem() {
        return (MusicItem) mMusicItemListQ.get(CURRENT_ITEM_INDEX);
    }
    
    private static String timePeriodToString(long start, long end) {
        return AudioPlayerController.toHHMMSS(start) + " - "
                + AudioPlayerController.toHHMMSS(end);
    }
    
    /**
     * Fills the given item in place from the project's music choice and reports whether track
     * metadata still has to be queried. A Zoe track gets its title and cover from the Zoe library
     * at once and needs no query; any other chosen track keeps or takes the project path and
     * returns true so QueryTrackInfo can fill artist, title and cover. With no chosen track the
     * item becomes the theme's default music. Without a picker or project, audio stays null and
     * the item is left untouched.
     */
    private boolean setCurrentItem(MusicItem item) {
        boolean needQueryMore = false;
        String audio = null;
        long musicStartTime = 0;
        long musicEndTime = 0;
        String themeDisplayName = null;

        // The chosen track and its trim times are read once; without a picker or project they stay
        // null and 0.
        if(mPicker != null && mPicker.getVideoProject() != null){
            audio = mPicker.getVideoProject().getUserSelectedMusic();
            musicStartTime = mPicker.getVideoProject().getMusicStartTime();
            musicEndTime = mPicker.getVideoProject().getMusicEndTime();
        }
        Log.d(LOG_TAG, "get audio = " + audio);
        Log.d(LOG_TAG, "item.forceUpdate = " + item.isForceUpdate());
        Log.d(LOG_TAG, "item.path = " + item.getPath());
        if (audio != null ) { // user select music

            if (ZoeLibraryMusicPicker.isZoeMusic(audio)) {
                item.setZoeMusic(true);
                item.setPath(audio);
                item.setTitle(ZoeLibraryMusicPicker.getZoeMusicName(mContext, audio));
                item.setCover(ZoeLibraryMusicPicker.getZoeMusicCover(
                        mContext, audio));
                
                // The path was set to audio just above, so for a Zoe track the project's start and
                // end times are copied here.
                if (audio.equals(item.getPath())) {
                    item.setMusicStartTime(musicStartTime);
                    item.setMusicEndTime(musicEndTime);
                }
                item.setDefaultTheme(false);
                
                Log.d(LOG_TAG, "select music " + audio + " is Zoe music");

            } else if (audio.equals(item.getPath())) {
                item.setMusicStartTime(musicStartTime);
                item.setMusicEndTime(musicEndTime);
                needQueryMore = true;
                Log.d(LOG_TAG
                        , "select music & QueryTrackInfo, use audio=item=" + audio);
            } else {
                
                // get other information
                item.setPath(audio);

                // A different non-Zoe track: the path is replaced and both flags cleared, while
                // title, artist and cover keep their old values until QueryTrackInfo replaces
                // them.
                item.setZoeMusic(false);

                item.setDefaultTheme(false);
                needQueryMore = true;
                Log.d(LOG_TAG
                        , "select music & QueryTrackInfo, use audio=" + audio);
            }
        } else { // not select music   //use default theme music
        	if (mPicker != null && mPicker.getVideoProject() != null) {
                String theme = mPicker.getVideoProject().getZTheme();
                // Element 0 of the theme info is read as the cover drawable id and element 3, when
                // not null, as the display-name string id.
                Object[] info = ThemeMapping.getThemeInfoByName(theme);
                Drawable d3 = mContext.getResources().getDrawable(
                        (Integer) info[0]);
                if (info[3] != null) {
                    themeDisplayName = mContext.getResources().getString(
                            (Integer) info[3]);
                }
                ZeroTheme ztheme = new ZeroTheme(theme);
                String themeMusicPath = null;
                
                // The theme's track file is found through the ZeroTheme id for the theme name; if
                // that throws, the exception is only logged and the item's path becomes null.
                try {
					themeMusicPath = FileUtils.getAudioTrackFilename(ztheme.getId());
				} catch (Exception e) {
                    Log.d(LOG_TAG, "exception = " + e);
				}

                item.setPath(themeMusicPath);

                item.setArtist(null);
                item.setTitle(themeDisplayName);
                item.setCover(d3);
                
                item.setDefaultTheme(true);
                // A default-theme item is fully described here, so no later refresh is requested
                // for it.
                item.setForceUpdate(false);
                Log.d(LOG_TAG, "not select music & get theme default music");
            }
        }

        return needQueryMore;
    }
    
    
    /**
     * Caches the child views of an inflated row in its tag. Which fields are filled depends on the
     * layout type: type 1 sets music_art and music_text, type 2 only music_text, type 3 the
     * current-art tile, music_text and the play button.
     */
    static class ViewHolder {
        RelativeLayout music_loading = null;
        VHListItemTileImage music_art = null;
        VHListItemTileImageLayout music_art_current = null;
        VHListItem2LineText music_text = null;
        VHThemeProgressButton music_button = null;
    }
    
    //---------------------------------------
    private static int MAX_QUERY_TRACK_INFO_TASK_NUMBER=20;
    /**
     * One task slot per list position, 20 positions, for each of the two kinds of background task;
     * asking for a slot cancels the task already in it, so each slot keeps only its latest task.
     */
    QueryTrackInfo[] mQueryTrackInfoArray=new QueryTrackInfo[MAX_QUERY_TRACK_INFO_TASK_NUMBER];
    CheckTrackExist[] mCheckTrackExistArray=new CheckTrackExist[MAX_QUERY_TRACK_INFO_TASK_NUMBER];
    
    // cancel any previous task in this slot and hand out a fresh one
    private QueryTrackInfo getQueryTrackInfoTask(int index){
    	QueryTrackInfo ret=null;
    	// Positions outside 0..19 get null and no task is created.
    	if(index>=0 && index<MAX_QUERY_TRACK_INFO_TASK_NUMBER){
    		if(mQueryTrackInfoArray[index] !=null){
	    		// cancel(true) may interrupt a running doInBackground; a cancelled AsyncTask does
	    		// not get onPostExecute, so its result is never written to the row.
	    		mQueryTrackInfoArray[index].cancel(true);
	    		mQueryTrackInfoArray[index]=null;
    		}
    		mQueryTrackInfoArray[index]=new QueryTrackInfo();
    		ret=mQueryTrackInfoArray[index];
    	}
    	
    	return ret;
    }
    /**
     * Same slot handling as getQueryTrackInfoTask, for file-existence checks; it returns null
     * outside 0..19.
     */
    private CheckTrackExist getCheckTrackExistTask(int index){
    	CheckTrackExist ret=null;
    	if(index>=0 && index<MAX_QUERY_TRACK_INFO_TASK_NUMBER){
    		if(mCheckTrackExistArray[index] !=null){
	    		mCheckTrackExistArray[index].cancel(true);
	    		mCheckTrackExistArray[index]=null;
    		}
    		mCheckTrackExistArray[index]=new CheckTrackExist();
    		ret=mCheckTrackExistArray[index];
    	}
    	
    	return ret;
    }
    
    // Loads artist, title, album id and cover of a music item in background
    public class QueryTrackInfo extends
            AsyncTask<MusicItem, Void, Drawable> {
    	private String LOG_TAG="QueryTrackInfo";
    	/**
    	 * The row being filled, kept so onPostExecute on the main thread writes the cover into the
    	 * same object.
    	 */
    	MusicItem item;
        @Override
        protected Drawable doInBackground(MusicItem... items) {
            Drawable drawables = null;
            if (items != null) {
                // Only the first item is used; any further arguments are ignored. A null path
                // returns null, which later means the loading cover.
                item=items[0];
                if (item.getPath() != null) {
                    drawables = download_Image(item);
                }
            }
            return drawables;
        }

        @Override
        protected void onPostExecute(Drawable result) {
        
            // A cover that could not be read falls back to the shared loading cover; either way
            // forceUpdate is cleared, so the next getView draws the stored title, artist and cover
            // instead of starting another query.
            if (result != null) {
                item.setCover(result);
            }
            else
                item.setCover(getLoadingCover());
            Log.d(LOG_TAG, "done");
            item.setForceUpdate(false);
            mPicker.updateViewNow();
        }

        /**
         * Runs on the worker thread and writes artist, title and album id straight into the item
         * before the cover is decoded; the three values are picked from the array by FileUtils'
         * index constants. A path belonging to a theme track is titled with the theme's display
         * name instead of the file's own title. Any exception, such as a non-numeric album id, is
         * logged and yields null, and fields already written stay set.
         */
        private Drawable download_Image(MusicItem item) {
            try {
                String[] ret = FileUtils.getTrackInfoByUri(mContext,
                        item.getPath());
                item.setArtist(ret[FileUtils.TRACK_INFO_ARTIST]);
                ZeroTheme theme = ZeroTheme.getZeroThemeByPath(item.getPath());
                if(theme!=null) {//to fix when audio is theme music, it gives its title as theme name
                    Object[] info = ThemeMapping.getThemeInfoByName(theme.getName());
                    String themeDisplayName = mContext.getResources().getString((Integer)info[3]);
                    item.setTitle(themeDisplayName);
                } else
                    item.setTitle(ret[FileUtils.TRACK_INFO_TITLE]);
                item.setAlbumID(Long.parseLong(ret[FileUtils.TRACK_INFO_ABLUM_ID]));

                Log.d(LOG_TAG, "item.artist="+item.getArtist());
                Log.d(LOG_TAG, "item.title="+item.getTitle());
                Log.d(LOG_TAG, "item.albumID="+item.getAlbumID());
                

                BitmapDrawable drawable = null;
                Uri coverURI = FileUtils.getAlbumArtBySong(mPicker.getContext(), item.getPath());
                Log.d(LOG_TAG, "cover uris="+coverURI);

                // Without album art the result stays null and onPostExecute shows the loading
                // cover; otherwise the URI's string form is decoded as a file path.
                if (coverURI != null) {
                    Bitmap bmp=BitmapFactory.decodeFile(coverURI.toString());
                    drawable = new BitmapDrawable(mContext.getResources(), bmp);
                }
                
                return drawable;
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception: " + e.getMessage());
                return null;
            }
        }

    }
    
    /**
     * Checks on a worker thread whether a row's file still exists and, if it does not, drops that
     * row from the list on the main thread.
     */
    public class CheckTrackExist extends
    AsyncTask<MusicItem, Void, Boolean> {
    	private String LOG_TAG="CheckTrackExist";
    	MusicItem item;
        @Override
        protected Boolean doInBackground(MusicItem... items) {
        	// A null path also yields false, so in onPostExecute such a row is handled as a
        	// missing file.
        	Boolean ret=false;
            if (items != null) {
                item=items[0];
                if (item.getPath() != null) {
                	File music=new File(item.getPath());
                	Log.d(LOG_TAG, "CheckTrackExist, music="+music);
                	if(!music.exists()) {
                		Log.d(LOG_TAG, "CheckTrackExist, f.exists()=false");
                		ret=false;
                	}else{
                		Log.d(LOG_TAG, "CheckTrackExist, f.exists()=true");
                		ret=true;
                	}
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        
        	Log.d(LOG_TAG, "CheckTrackExist, done & result="+result);
            
            // Only a missing file changes anything; a row whose file exists is left as it is.
            if (result==false) {
            	// The position and both ranges are read before the removal, because removing the
            	// row shifts every later index; the position then tells which counter to lower.
            	// Example: my range 1~5 and the row at 3 lowers the my-music count by one. A row
            	// outside both ranges is removed without changing either counter.
            	int index = mMusicItemListQ.indexOf(item);
            	int[] myRange = getRecentMusicRangeIndices(MY_RECENT_MUSIC);
            	int[] zoeRange = getRecentMusicRangeIndices(ZOE_RECENT_MUSIC);
            	mMusicItemListQ.remove(item);
            	if (index > myRange[0] && index < myRange[1]) {
            		decreaseRecentMusicCount(MY_RECENT_MUSIC);
            	} else if (index > zoeRange[0] && index < zoeRange[1]) {
            		decreaseRecentMusicCount(ZOE_RECENT_MUSIC);
            	}
            	Log.d(LOG_TAG, "CheckTrackExist, remove recent music due to file missing");
            	item.setForceUpdate(true);
            	// The adapter redraws here through notifyDataSetChanged, while the other list
            	// updates go through the picker's updateViewNow.
            	MusicPickerAdapter.this.notifyDataSetChanged();
            }
        }
    }
    //---------------------------------------------------------------------
    
    public void setupPlayer(MusicItem music) {
        // Rebuilds the player for the given music's trimmed segment and resets the progress
        // button; nothing happens when the picker, project, music or path is missing.
        Log.d(LOG_TAG, "+++ setupPlayer: " + music);
        if (mPicker != null && mPicker.getVideoProject() != null && music != null && !TextUtils.isEmpty(music.getPath())) {
            int startTime = (int) music.getMusicStartTime();
            // An end time of 0 or less means untrimmed, so playback runs to the total duration;
            // both values are cast to int milliseconds.
            int endTime = (int) ((music.getMusicEndTime() > 0) ? music.getMusicEndTime() : music.getMusicTotalDuration());
            Log.d(LOG_TAG, "startTime: " + startTime + "  endTime: " + endTime);

            // Only one AudioEntry exists at a time; the old one is stopped and released before it
            // is replaced.
            if (mAudioEntry != null) {
                mAudioEntry.stopMedia();
                mAudioEntry.releaseMedia();
            }

            mAudioEntry = new AudioEntry(music.getPath(), startTime, endTime);
            // Events from the new entry reach mOnEventListener, which moves mProgressButton.
            mAudioEntry.setCustomEventListener(mOnEventListener);

            // The button's range is the segment length, e.g. start 5000 and end 35000 give a max
            // of 30000; a length of 0 or less is replaced by Integer.MAX_VALUE so the button never
            // gets a max below 1.
            mCurrentMax = endTime - startTime;
            if (mProgressButton != null) {
                mProgressButton.setMax(mCurrentMax > 0 ? mCurrentMax : Integer.MAX_VALUE);
                mCurrentProgress = 0;
                mProgressButton.setProgress(mCurrentProgress);
                mProgressButton.setImageResource(R.drawable.icon_btn_play_dark_s);
            }
            Log.d(LOG_TAG, "--- setupPlayer: " + music);
        }
    }
    
    //Be sure to call this after we've got the music total duration.
    private void adjustStartEndTime(MusicItem music) {
        if(mPicker != null && mPicker.getVideoProject() != null){
            int projectDuration = (int) mPicker.getVideoProject().getProjectDuration();
            
            // reset start & end time
            Log.d(LOG_TAG, "++ MusicStartTime:" + music.getMusicStartTime() + " MusicEndTime:"
                    + music.getMusicEndTime() + " MusicDuration:" + music.getMusicTotalDuration() + " projectDuration: " + projectDuration);
            
            // Fits the playback window to the project length. Unknown duration: 0 to the project
            // length. Track no longer than the project: the whole track. Too little track left
            // after the start: the window shifts back to end at the track end, e.g. total 60000,
            // project 20000, start 50000 gives 40000~60000. Otherwise the start stays and the end
            // becomes start plus project length, e.g. start 10000 gives 10000~30000.
            if (music.getMusicTotalDuration() <= 0) {
                Log.d(LOG_TAG, "cannot get music duration, skep start/end time adjust");
                music.setMusicStartTime(0);
                music.setMusicEndTime(projectDuration);
            } else if (music.getMusicTotalDuration() <= projectDuration) { 
                music.setMusicStartTime(0);
                music.setMusicEndTime(music.getMusicTotalDuration());
            } else if ((music.getMusicTotalDuration() - music.getMusicStartTime()) < projectDuration) {
                music.setMusicStartTime(music.getMusicTotalDuration() - projectDuration);
                music.setMusicEndTime(music.getMusicTotalDuration());
            } else {
                music.setMusicEndTime(music.getMusicStartTime() + projectDuration);
            }
            
            Log.d(LOG_TAG, "-- MusicStartTime:" + music.getMusicStartTime() + " MusicEndTime:"
                    + music.getMusicEndTime());
        }
        
    }
    
    // set current music; returns true if the current node was replaced
    public boolean setCurrentMusic(MusicItem music) {

        boolean ret = false;

        // A null music returns false and changes nothing.
        if (music == null) { // return false if music is null
            return ret;
        }

        // setCurrentItem rewrites the passed music from the project's state, so the caller's
        // object is already changed before the path comparison below.
        boolean needQueryMore = setCurrentItem(music);

        MusicItem nodeCurrentMusic = (MusicItem) mMusicItemListQ
                .get(CURRENT_ITEM_INDEX);
        if (nodeCurrentMusic != null) {
            printDebugMsg("setCurrentMusic, current node",nodeCurrentMusic);

            // check if user select the same music or not
            int recentType = MY_RECENT_MUSIC;
            // Zoe tracks map to the Zoe range, but only my-music tracks are ever removed from a
            // recent range by this method.
            if (music.isZoeMusic()) {
                recentType = ZOE_RECENT_MUSIC;
            }
            // set player and progress button before the path compare,
            // otherwise start and end time would not be updated properly
            setupPlayer(music);
            // A path match keeps the existing current node and updates it in place, and the method
            // then returns false.
            boolean result = nodeCurrentMusic.compareByPath(music);
            if (result) {
                // same music: just update times, gain mode and suggested segment
                Log.d(LOG_TAG, "[musictrim] set current music: starttime = " + music.getMusicStartTime() + " end time = " + music.getMusicEndTime());
                nodeCurrentMusic.setMusicStartTime(music.getMusicStartTime());
                nodeCurrentMusic.setMusicEndTime(music.getMusicEndTime());
                Log.d(LOG_TAG, "[musictrim] set current music: gainMode = " + music.getGainMode() + " suggestedSegment = " + music.getSuggestedSegment());
            	nodeCurrentMusic.setGainMode(music.getGainMode());
            	nodeCurrentMusic.setSuggestedSegment(music.getSuggestedSegment());
            	nodeCurrentMusic.setZoeMusic(music.isZoeMusic());
            	Log.d(LOG_TAG, "setCurrentMusic, check removeRecentMusic");
                // The current track is dropped from my recent range so it is not listed twice.
                if(recentType == MY_RECENT_MUSIC)
                    removeRecentMusic(nodeCurrentMusic, recentType);
            } else {
                Log.d(LOG_TAG, "setCurrentMusic, check removeRecentMusic");
                
                if(recentType == MY_RECENT_MUSIC)
                    removeRecentMusic(music, recentType); //if duplicate exist in recent, remove it first.
                
            	
                // we can see this block in 2 case.
                // 1. user change another music to previous music thru music picker
                // 2. Continuely to add another project. ie. add the second project with highlight video
                MusicItem currentMusic = new MusicItem("Theme");
                // The current slot gets a new "Theme" node built by copying the picked music, with
                // forceUpdate set.
                currentMusic.copy(music);
                currentMusic.setForceUpdate(true);
                // Removing before inserting at the same index keeps the current node at index 0
                // and every other row at its position.
                mMusicItemListQ.remove(CURRENT_ITEM_INDEX);
                mMusicItemListQ.add(CURRENT_ITEM_INDEX, currentMusic);
                // The metadata query for the current row uses task slot 0.
                if (needQueryMore) { // Need to do query Task if user select a new music (non-Zoe music). 
                    QueryTrackInfo task = getQueryTrackInfoTask(0);
                    task.execute(currentMusic);
                }
            	printDebugMsg("setCurrentMusic done, current node", music);
                // True tells updateMusicList that the old current node was replaced and may be
                // pushed into my recent range.
                ret = true;
            }

        }

        return ret;
    }

    // add a music into recent list
    public boolean addRecentMusic(MusicItem music, int recentType) {
        boolean ret = false;

        // Null music or music without a path is rejected with false.
        if (music == null || music.getPath() == null) {
            return ret;
        }

        // The range stores its own "Song" copy, not the caller's object.
        MusicItem addMusic = new MusicItem("Song");
        addMusic.copy(music);

        // remove same music first
        Log.d(LOG_TAG, "addRecentMusic, check removeRecentMusic");
        // Removing an older row with the same path first lets a re-added track move to the top
        // instead of being listed twice, and may lower the count before the cap check.
        removeRecentMusic(addMusic, recentType);

        // check if the number of recent music >= RECENT_MUSIC_MAX_COUNT
        
        int[] indices = getRecentMusicRangeIndices(recentType);
        // Indices are looked up after that removal, since removing a row moves the search node up
        // by one.
        int searchSeparateIndex = indices[1];
        int recentSeparateIndex = indices[0];
        
        int recentMusicCount = getRecentMusicCount(recentType);

        // At the cap the bottom row, just above the search node, is dropped and the new row goes
        // on top, so the count stays the same. Example: separator at 1, three rows at 2..4, search
        // at 5: index 4 is removed and the new row is inserted at 2.
        if (recentMusicCount >= RECENT_MUSIC_MAX_COUNT) {
            mMusicItemListQ.remove(searchSeparateIndex - 1);
            Log.d(LOG_TAG,
                "addRecentMusic more than " + RECENT_MUSIC_MAX_COUNT
                    + " reecnt, remove one");
            mMusicItemListQ.add(recentSeparateIndex + 1, addMusic);
        } else {
            mMusicItemListQ.add(recentSeparateIndex + 1, addMusic);
            increaseRecentMusicCount(recentType);
        }
        Log.d(LOG_TAG, "addRecentMusic recent music count="
                + getRecentMusicCount(recentType));
        printDebugMsg("addRecentMusic, add music", addMusic);
        ret = true;

        return ret;
    }

    // remove a music from recent list
    public boolean removeRecentMusic(MusicItem music, int recentType) {
        boolean ret = false;
        boolean find = false;
        MusicItem item = null;

        // Returns false for null music or before the list exists; otherwise true once a row with
        // the same path has been removed from the given range.
        if (music == null || mMusicItemListQ == null) {
            return ret;
        }

        int[] indices = getRecentMusicRangeIndices(recentType);
        int recentSeparateIndex = indices[0], searchSeparateIndex = indices[1];

        // Rows match by path only; each removal also lowers that range's counter so it keeps
        // matching the number of rows between the markers.
        for (int i = recentSeparateIndex + 1; i < searchSeparateIndex; i++) {
            item = (MusicItem) mMusicItemListQ.get(i);
            if (item == null)
                continue;
            printDebugMsg("removeRecentMusic check ", item);
            find = false;

            // check by path
            if (item.compareByPath(music)) {
                find = true;
            }

            if (find) {
                ret = true;
                mMusicItemListQ.remove(i);
                decreaseRecentMusicCount(recentType);
                printDebugMsg("removeRecentMusic find the same item & remove ",
                        item);
            }
        }

        return ret;
    }
    

    // add zoe's recommended music for theme
    public boolean updateZoePreferMusicList(final String theme){
        boolean ret = false;
        // A null theme returns false; otherwise the result is true as soon as the worker thread
        // starts, before the list has changed.
        if(theme==null)
            return ret;
        // Building the list reads each track's duration with MediaMetadataRetriever, so it runs on
        // a new thread; the list itself is changed only in the Runnable posted to the main looper.
        Thread thread=new Thread(new Runnable(){

            @Override
            public void run() {
                Log.d(LOG_TAG, "+++ getZoePreferMusicList");
                final List<MusicItem> result = getZoePreferMusicList(theme);
                Log.d(LOG_TAG, "--- getZoePreferMusicList");
                // A Handler on the main looper moves the list update onto the main thread, where
                // getView reads the list.
                Handler UIHandler = new Handler(Looper.getMainLooper());
                 UIHandler.post(new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         // UI thread code
                         // fill out the recent music item

                         // clear current zoe recommand music list
                         clearRecentMusic(ZOE_RECENT_MUSIC);
                         // The separator index is read after clearing; it stays valid during the
                         // inserts because each one goes below it.
                         int indices[] = getRecentMusicRangeIndices(ZOE_RECENT_MUSIC);
                         int recentSeparateIndex = indices[0];
                         // Each item is inserted right below the separator, which reverses the
                         // order once more: getZoePreferMusicList returns the group reversed, so
                         // group [A, B, C] arrives as [C, B, A] and ends up shown as A, B, C.
                         for (MusicItem item : result) {

                             // Each row gets the "Theme_prefer_musics" id, which getView draws
                             // with the Zoe cover and Zoe artist label.
                             MusicItem music = new MusicItem("Theme_prefer_musics");
                                     
                             music.copy(item);
                             music.setZoeMusic(true);

                             mMusicItemListQ.add(recentSeparateIndex + 1,
                                         music);
                             increaseRecentMusicCount(ZOE_RECENT_MUSIC);
                         }
                         mPicker.updateViewNow();
                     }

                 });
            }}
            );
        thread.start();
        ret = true;
        
        
        return ret;
    
    }

    /**
     * Copies the theme's preferred Zoe group from last to first, marking each copy as Zoe music
     * and reading its duration; a theme without a group gives an empty list.
     */
    private ArrayList<MusicItem> getZoePreferMusicList(String theme)
    {
        ArrayList<MusicItem> ret = new ArrayList<MusicItem>();
        ZoeLibraryMusicPicker.ZoeMusicGroup themeGroup = ZoeLibraryMusicPicker.getThemePreferMusic(theme);

        if(themeGroup != null) {
            ArrayList<MusicItem> preferMusics = themeGroup.getAllMusics();
            
            for( int i = preferMusics.size()-1; i>= 0 ; i--) {
                MusicItem temp = preferMusics.get(i);
                MusicItem music = new MusicItem("Theme_prefer_musics");
                music.copy(temp);
                music.setZoeMusic(true);
                
                getMusicDuration(music, theme);
                ret.add(music);                
            }                       
        }
        return ret;
    }
    
    // load the music duration in background, then make the music current
    public void updateMusicList(final MusicItem music) {

        // A null music does nothing. The theme is read on the calling thread, the duration on a
        // worker thread, and only the posted Runnable touches the list and the player.
        if (music != null) {
        	String zTheme;
        	
        	if (mPicker != null && mPicker.getVideoProject() != null) {
        		zTheme = mPicker.getVideoProject().getZTheme();
			}else{
				zTheme = null;
			}
        	final String theme = zTheme;
        	Thread thread=new Thread(new Runnable() {
				@Override
				public void run() {		
					 Log.d(LOG_TAG, "+++ updateMusicList, getMusicTotalDuration");
		             // The duration is read before the music is made current, so setupPlayer can
		             // fall back to it when no end time is set.
		             getMusicDuration(music, theme);
		             Log.d(LOG_TAG, "--- updateMusicList, getMusicTotalDuration");
		         
		             Handler UIHandler = new Handler(Looper.getMainLooper());
		             UIHandler.post(new Runnable()
		             {
		                 @Override
		                 public void run()
		                 {
		                     // The old current node is captured before setCurrentMusic may replace
		                     // index 0; if it was replaced and held a user track (neither theme
		                     // default nor Zoe), that old track is pushed into my recent range.
		                     MusicItem nodeCurrentMusic = (MusicItem) mMusicItemListQ.get(CURRENT_ITEM_INDEX);
		                     
		                     printDebugMsg("updateMusicList, going to insert music, ", music);
		                     printDebugMsg("updateMusicList, before insert music, current music", nodeCurrentMusic);
		                      
		                     
		                     if (setCurrentMusic(music) &&
		                    		 !nodeCurrentMusic.isDefaultTheme() && 
		                    		 !nodeCurrentMusic.isZoeMusic()) {
		                     	addRecentMusic(nodeCurrentMusic, MY_RECENT_MUSIC);
		                     }
		                     
		                     Log.d(LOG_TAG, "updateMusic");
		                     
		                     MusicItem nodeCurrentMusicAfter = (MusicItem) mMusicItemListQ.get(CURRENT_ITEM_INDEX);
		                     printDebugMsg("updateMusicList, after insert music, current music", nodeCurrentMusicAfter);
		                     
		                     mPicker.updateViewNow();
		                  
		                 }
		             });
				}
			});
           thread.start();
        }
    }
    
    /**
     * Removes rows from the top of the given range until a search node is reached, then zeroes its
     * counter and refreshes the picker. Either search node id stops the loop, so each range has to
     * end in one; with an empty range the first row read is already the search node and nothing is
     * removed.
     */
    public void clearRecentMusic(int type){
        
        int[] indices = getRecentMusicRangeIndices(type);
        //search and clear fixed "Recent music" item
        int recentSeparateIndex = indices[0];

        MusicItem item = null;
        // The row right after the separator is read again after each removal, since every removal
        // pulls the next row into that position.
        item = (MusicItem) mMusicItemListQ.get(recentSeparateIndex + 1);
        while(!item.getIdentityID().equals("Search zoe library")){
            if(item.getIdentityID().equals("Search my library new"))
                break;
            mMusicItemListQ.remove(item);
            item = (MusicItem) mMusicItemListQ.get(recentSeparateIndex + 1);
        }
        
        resetRecentMusicCount(type);
        
        mPicker.updateViewNow();
    }



    public void restoreRecentMusic(Context context, String strEvent) {
        // Marks the current row for refresh and empties my recent range.
        MusicItem nodeCurrentMusic = (MusicItem) mMusicItemListQ
                .get(CURRENT_ITEM_INDEX);
        nodeCurrentMusic.setForceUpdate(true);
        clearRecentMusic(MY_RECENT_MUSIC);
    }
    
    /**
     * Builds the fixed skeleton in display order: current music, my separator, my search, Zoe
     * separator, Zoe search, BROWSE. Both recent ranges start empty because each separator is
     * directly followed by its search node, which matches the zero counters.
     */
    public MusicPickerAdapter(Context context, MusicPicker picker) {
        mContext = context;
        mPicker = picker;
        mInflater = (LayoutInflater)mPicker.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mLoaingCover = mContext.getResources().getDrawable(
                R.drawable.music_default_albumart_list_item);
        mZOE_Artist = mContext.getResources().getString(
                R.string.vh_music_picker_zoe);

        mMusicItemListQ = new SynchronizedLinkedList<Object>();

        // add current music item
        MusicItem nodeCurrentMusic = new MusicItem("Theme");
        // The initial current node is flagged so getView fades its cover in when it is first
        // drawn.
        nodeCurrentMusic.setAnimate(true);
        mMusicItemListQ.add(nodeCurrentMusic);
        
        //add my recent music
        mNodeMyRecent = new MusicItem("My music seperate"); 
        mMusicItemListQ.add(mNodeMyRecent);
        
        //add search base library command
        mNodeMySearch = new MusicItem("Search my library new"); 
        // Both search nodes get the search icon as cover; getView hides the art tile for search
        // rows that use a tile layout.
        mNodeMySearch.setCover(mContext.getResources().getDrawable(R.drawable.icon_btn_search_light));
        mMusicItemListQ.add(mNodeMySearch);        
        
        //add zoe recent music
        mNodeZoeRecent = new MusicItem("Zoe music seperate"); 
        mMusicItemListQ.add(mNodeZoeRecent);
        
        //add search base library command
        mNodeZoeSearch = new MusicItem("Search zoe library"); 
        mNodeZoeSearch.setCover(mContext.getResources().getDrawable(R.drawable.icon_btn_search_light));
        mMusicItemListQ.add(mNodeZoeSearch);
        
        // Add a seperator to distinguish between "pick current music" or pick recommended zoe search musics
        nodeBrowseSeparate = new MusicItem("BROWSE"); 
        mMusicItemListQ.add(nodeBrowseSeparate);
    }
    
    
    
    /**
     * Every row reports id 0.
     */
    @Override
    public final long getItemId(int position) {
        return 0;
    }
    
    @Override
    public final Object getItem(int position) {
        return mMusicItemListQ.get(position);
    }

    /**
     * The last row, BROWSE, is not counted, so it is never shown; every insert lands at index 0 or
     * just below a separator, so BROWSE stays last. While the picker stops view updates, the
     * adapter reports no rows.
     */
    @Override
    public final int getCount() {
        return (mPicker == null || !mPicker.isStopUpdateView()) ? mMusicItemListQ
                .size() - 1 : 0;
    }

    /**
     * Must exceed every value getLayoutType returns, since getItemViewType passes that value
     * straight through; getView inflates layouts for types 1, 2 and 3.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The cast holds because every element added in this class is a MusicItem.
        MusicItem item = (MusicItem) mMusicItemListQ.get(position);
        return item.getLayoutType();
    }
    
    private void printDebugMsg(String msg, MusicItem music) {
        Log.d(LOG_TAG, msg + ", title = " + music.getTitle() + ", path="
                + music.getPath() + ", cover=" + music.getCover()
                + ", isDefaultTheme=" + music.isDefaultTheme()
                + ", isZoeMusic=" + music.isZoeMusic());
    }
    
    public static Drawable getLoadingCover() {
        return mLoaingCover;
    }
    
    /**
     * Returns {separator index, search-node index}; the rows strictly between them form the range.
     * For an unknown type both stay 0, so loops over the range run zero times.
     */
    private int[] getRecentMusicRangeIndices(int recentType) {
        int[] ret = new int[2]; // Beginning index, end index
        boolean isZoeMusic = false;

        if (recentType == ZOE_RECENT_MUSIC) {
            ret[0] = mMusicItemListQ.indexOf(mNodeZoeRecent);
            ret[1] = mMusicItemListQ.indexOf(mNodeZoeSearch);
            isZoeMusic = true;
        } else if (recentType == MY_RECENT_MUSIC) {
            ret[0] = mMusicItemListQ.indexOf(mNodeMyRecent);
            ret[1] = mMusicItemListQ.indexOf(mNodeMySearch);
            isZoeMusic = false;
        }
        Log.d(LOG_TAG,
                "getRecentMusicRangeIndices, " + ret[0] + "~" + ret[1]
                    + ", isZoeMusic=" + isZoeMusic);
        return ret;
    }
    
    private int getRecentMusicCount(int recentType) {
        int count = 0;
        if (recentType == ZOE_RECENT_MUSIC) {
            count = mZoeRecentMusicCount;
        } else if (recentType == MY_RECENT_MUSIC) {
            count = mMyRecentMusicCount;
        }
        return count;
    }

    /**
     * The counters are kept in step by hand at each insert and removal; they are never recounted
     * from the list.
     */
    private void increaseRecentMusicCount(int recentType) {
        if (recentType == ZOE_RECENT_MUSIC) {
            mZoeRecentMusicCount++;
        } else if (recentType == MY_RECENT_MUSIC) {
            mMyRecentMusicCount++;
        }
    }

    private void decreaseRecentMusicCount(int recentType) {
        if (recentType == ZOE_RECENT_MUSIC) {
            mZoeRecentMusicCount--;
        } else if (recentType == MY_RECENT_MUSIC) {
            mMyRecentMusicCount--;
        }
    }

    private void resetRecentMusicCount(int recentType) {
        if (recentType == ZOE_RECENT_MUSIC) {
            mZoeRecentMusicCount = 0;
        } else if (recentType == MY_RECENT_MUSIC) {
            mMyRecentMusicCount = 0;
        }
    }
    
    
    @Override
    public boolean isEnabled(int position)
    {
        // Only the two recent separators are disabled; BROWSE is not counted by getCount, so it is
        // never asked about.
        MusicItem item = (MusicItem) getItem(position);
        String ID = item.getIdentityID();

        if (ID.equals("My music seperate") ||
            ID.equals("Zoe music seperate"))
            return false;
        else
            return true;
    }
    
    /**
     * Picks texts and art by the row's identity id, then either builds a separator view or fills a
     * layout chosen by the row's layout type. Song rows also start background tasks keyed by
     * position: a file-existence check on each bind with a path, and a metadata query while
     * forceUpdate is set.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rView = null;
        View v = null;
        
        String primaryText = null;
        String secondaryText= null;
        
        // By setting this flag (bViewAssigned) to true, we represent the current
        // view's contents have been updated and go ahead to the next steps (setting data).
        boolean bViewAssigned = false;
        Drawable albumArt = null;
        MusicItem item = (MusicItem) getItem(position);
        int viewType = item.getLayoutType();
        String ID = item.getIdentityID();
        Drawable cover = item.getCover();

        Log.d(LOG_TAG, "getView position=" + position + ", ID=" + ID
                + ", item.title=" + item.getTitle() + ", item.path="
                + item.getPath() + ", item.artist=" + item.getArtist()
                + ", item.cover=" + item.getCover() + ", item.mLayoutType="
                + item.getLayoutType() + ", item.isDefaultTheme="
                + item.isDefaultTheme() + ", item.isZoeMusic="
                + item.isZoeMusic());
        // Separators are built in code and returned without the holder steps below; BROWSE keeps
        // its raw id as its title.
        if (ID.equals("Zoe music seperate") ||
            ID.equals("My music seperate") ||
            ID.equals("BROWSE")
            ) { // This always create new view since this is a separator
            
            rView = new com.htc.videohighlights.widget.VHListItemSeparator(mContext);
            String titleString = ID;
            
            if (ID.equals("My music seperate")) {
                if (mContext != null && mContext.getResources() != null)
                    titleString = mContext.getResources().getString(
                            R.string.recent_music_indicator);
            } else if (ID.equals("Zoe music seperate")) {
                if (mContext != null && mContext.getResources() != null)
                    titleString = mContext.getResources().getString(
                            R.string.zoe_recent_music_indicator);
            }

            ((com.htc.videohighlights.widget.VHListItemSeparator)rView).setText(0, titleString);

            bViewAssigned = true;
        } else if (ID.equals("Clear recent")) {
		    primaryText = ID;
            albumArt = cover;
        } else if (ID.equals("Theme_prefer_musics")) {
            primaryText = item.getTitle();
            albumArt = ZoeLibraryMusicPicker.getZoeMusicCover(mContext, item.getPath());
            secondaryText = mZOE_Artist;
        } else if (ID.equals("Theme")) {
            primaryText = item.getTitle();
            if (item.isDefaultTheme() && !item.isZoeMusic()) {
                secondaryText = item.getArtist();
            } else {
                if (primaryText != null) {
                    if (item.isZoeMusic()) {
                        secondaryText = mZOE_Artist;
                    } else {
                        secondaryText = item.getArtist();
                    }
                }
            }
            albumArt = item.getCover();
        } else if (ID.equals("Search my library")) {
            // Search rows take their title from a string resource when resources are reachable and
            // fall back to the raw id otherwise.
            if (mContext != null && mContext.getResources() != null)
                primaryText = mContext.getResources().getString(R.string.search_my_library);
            else {
                primaryText = ID;
            }
            albumArt = cover;
        } else if (ID.equals("Search zoe library")) {
            if (mContext != null && mContext.getResources() != null)
                primaryText = mContext.getResources().getString(R.string.browse_zoe_library);
            else{
                primaryText = ID;
            }
            albumArt = cover;
        } else if (ID.equals("Search my library new")) {
            if (mContext != null && mContext.getResources() != null)
                primaryText = mContext.getResources().getString(R.string.browse_my_library);
            else{
                primaryText = ID;
            }
            albumArt = cover;    
        } else if (ID.equals("Artists")) {
            // Category rows show their id text as is, with the row's own cover.
            primaryText = ID;
            albumArt = cover;
        } else if (ID.equals("Albums")) {
            primaryText = ID;
            albumArt = cover;
        } else if (ID.equals("Songs")) {
            primaryText = ID;
            albumArt = cover;
        } else if (ID.equals("Playlists")) {
            primaryText = ID;
            albumArt = cover;
        } else { // song item: check the file and fill out the track info
            
            // The existence check restarts on each bind; a missing file makes CheckTrackExist
            // remove the row afterwards.
            if(item.getPath()!=null ){
            	CheckTrackExist checkTrackExist=getCheckTrackExistTask(position);
            	checkTrackExist.execute(item);
            }

            // forceUpdate rows are refreshed here: Zoe tracks from the Zoe library at once, theme
            // defaults from the current project's theme, and other tracks by a QueryTrackInfo
            // whose completion clears the flag and redraws.
            if (item.isForceUpdate()) {
                if (item.isZoeMusic()) {
                    Log.d(LOG_TAG, "item.path = " + item.getPath()
                            + " is Zoe music");
                    // Title and cover come from the Zoe library by path, so no task is needed;
                    // forceUpdate stays set for this row.
                    item.setTitle(ZoeLibraryMusicPicker.getZoeMusicName(mContext, item.getPath()));
                    item.setCover(ZoeLibraryMusicPicker.getZoeMusicCover(
                            mContext, item.getPath()));

                    primaryText = item.getTitle();
                    secondaryText = mZOE_Artist;
                    albumArt = item.getCover();
                } else {
                    if (item.isDefaultTheme()) { // No need to check the
                       // Uri, cause "music addition" in project can't be reset from UI.
                    	if (mPicker != null && mPicker.getVideoProject() != null) {
                    		
                    		String theme = mPicker.getVideoProject().getZTheme();
                            Object[] info = ThemeMapping.getThemeInfoByName(theme);
                            Drawable d1 = mContext.getResources().getDrawable((Integer)info[0]);
                            String themeDisplayName = null;
                            if (info[3] != null) {
                                themeDisplayName = mContext.getResources()
                                        .getString((Integer) info[3]);
                            }
                            
                            item.setTitle(ZoeLibraryMusicPicker.getZoeMusicName(
                                    mContext, item.getPath()));
                            item.setCover(d1);
                            item.setForceUpdate(false);
                            Log.d(LOG_TAG, "get theme=" + theme);
                            
                            // The shown title is the theme's display name, while the item's title
                            // holds the Zoe library name of its path.
                            primaryText = themeDisplayName;
                            secondaryText = item.getArtist();
                            albumArt = item.getCover();
                            Log.d(LOG_TAG, " position=" + position
                                    + ", title = " + item.getTitle() + ", path="
                                    + item.getPath() + ", cover="
                                    + item.getCover());
						}
                    } else {
                        if (item.getPath() != null) {
                        	QueryTrackInfo queryTrackInfo=getQueryTrackInfoTask(position);
                        	queryTrackInfo.execute(item);
                            Log.d(LOG_TAG, "select music & QueryTrackInfo, use item.path="+ item.getPath());
                            
                            // Text and art stay empty until QueryTrackInfo finishes and the picker
                            // redraws.
                            primaryText = null;
                            secondaryText = null;
                            albumArt = null;
                            
                            Log.d(LOG_TAG, " position=" + position + ", title = "
                                    + item.getTitle() + ", path=" + item.getPath()
                                    + ", cover=" + item.getCover());
                        }

                    }
                }
            }else { // not force update
                // A default-theme recent row stores the theme name as its title, so the theme
                // table is looked up by title to get the display-name string id at element 3.
                if (item.isDefaultTheme()) {
                    Object[] info = ThemeMapping.getThemeInfoByName(item
                            .getTitle());
                    if (info[3] != null) {
                        primaryText = mContext.getResources().getString(
                                (Integer) info[3]);
                    } else {
                        primaryText = null;
                    }
                } else {
                    primaryText = item.getTitle();
                }

                secondaryText = item.getArtist();
                albumArt = item.getCover();

                Log.d(LOG_TAG, " position=" + position + ", title = "
                        + item.getTitle() + ", path=" + item.getPath()
                        + ", cover=" + item.getCover());
            }

        }
        
        // Every row except the separators gets a holder-based layout.
        if(!bViewAssigned){
            ViewHolder holder = null;

            // If v is null or the view holder metadata is wrong due to recycle issue, reassigned it.
            if (v == null) { // create view
                holder = new ViewHolder();
                // The layout type decides which holder fields exist: 2 is text only, 3 adds the
                // current-art tile and play button, 1 adds a plain art tile.
                if (viewType == 2) {
                    rView = (
                    com.htc.videohighlights.widget.VHListItem) mInflater
                            .inflate(R.layout.vh_music_picker_layout_text_next,
                                parent, false);
                    holder.music_text = (
                    com.htc.videohighlights.widget.VHListItem2LineText) rView
                            .findViewById(R.id.music_text);
                } else if (viewType == 3) {
                    rView = (
                    com.htc.videohighlights.widget.VHListItem) mInflater
                            .inflate(R.layout.vh_music_picker_layout_btn, parent,
                                false);
                    holder.music_art_current = (
                    VHListItemTileImageLayout) rView
                            .findViewById(R.id.music_album_art);
                    holder.music_text = (
                    com.htc.videohighlights.widget.VHListItem2LineText) rView
                            .findViewById(R.id.music_text);
                    holder.music_button = (
                    com.htc.videohighlights.widget.VHThemeProgressButton) rView
                            .findViewById(R.id.music_button);
                    // Every play button shares one listener that toggles the single AudioEntry.
                    holder.music_button.setOnClickListener(mButtonListener);
                    
                } else if (viewType == 1) {
                    rView = (
                    com.htc.videohighlights.widget.VHListItem) mInflater
                            .inflate(R.layout.vh_music_picker_layout, parent,
                                false);
                    holder.music_art = (
                    VHListItemTileImage) rView
                            .findViewById(R.id.music_album_art);
                    holder.music_text = (
                    com.htc.videohighlights.widget.VHListItem2LineText) rView
                            .findViewById(R.id.music_text);
                }
                rView.setTag(holder);
            } else { // reuse view              
                 if (v instanceof com.htc.videohighlights.widget.VHListItem) { // check if view is the same layout (since view recycle problem)
                     rView = v;
                     holder = (ViewHolder) rView.getTag();
                } else {
                    holder = new ViewHolder();
                    if (viewType == 2) {
	                    rView = (com.htc.videohighlights.widget.VHListItem) mInflater.inflate(R.layout.vh_music_picker_layout_text_next, parent,
	                            false);
	                    
	                    holder.music_text = (com.htc.videohighlights.widget.VHListItem2LineText) rView.findViewById(R.id.music_text);
                    } else if (viewType == 3) {
	                    rView = (com.htc.videohighlights.widget.VHListItem) mInflater.inflate(R.layout.vh_music_picker_layout_btn, parent,
	                            false);
	                    holder.music_art_current = (VHListItemTileImageLayout) rView.findViewById(R.id.music_album_art);
	                    holder.music_text = (com.htc.videohighlights.widget.VHListItem2LineText) rView.findViewById(R.id.music_text);
	                    holder.music_button = (com.htc.videohighlights.widget.VHThemeProgressButton) rView.findViewById(R.id.music_button);
	                    holder.music_button.setOnClickListener(mButtonListener);
                    } else if (viewType == 1) {
	                    rView = (com.htc.videohighlights.widget.VHListItem) mInflater.inflate(R.layout.vh_music_picker_layout, parent,
	                            false);
	                    holder.music_art = (VHListItemTileImage) rView.findViewById(R.id.music_album_art);
	                    holder.music_text = (com.htc.videohighlights.widget.VHListItem2LineText) rView.findViewById(R.id.music_text);
                    }
                    rView.setTag(holder);
                }
               
            }

            // fill out the content of view
            if (holder != null) {
                if (holder.music_text != null) {
                    holder.music_text.setPrimaryText(primaryText);

                    // Without a secondary text only that line is hidden; otherwise the whole text
                    // view is made visible and given the text.
                    if (secondaryText != null) {
                        holder.music_text.setVisibility(View.VISIBLE);
                        holder.music_text.setSecondaryText(secondaryText);
                    } else {
                        holder.music_text.setSecondaryTextVisibility(View.GONE);
                    }
                }
                
                // Art is applied only when there is a drawable; a null albumArt leaves the tile
                // unchanged.
                if (holder.music_art != null && albumArt != null) {
                    holder.music_art.setTileImageDrawable(albumArt);

                    // Search command rows hide the art tile right after it is set.
                    if(ID.equals("Search my library") || 
                        ID.equals("Search zoe library")||
                        ID.equals("Search my library new")){
                        holder.music_art.setScaleType(ImageView.ScaleType.CENTER);
                        holder.music_art.setBackground(null);
                        holder.music_art.setVisibility(View.GONE);
                    }else{
                        holder.music_art.setVisibility(View.VISIBLE);
                    }                
                   
                }
                
                if (holder.music_art_current != null && ID.equals("Theme")) {
    
                    if(albumArt != null)
                        holder.music_art_current.setTileImageDrawable(albumArt);
					
					// The animate flag is cleared after the fade, so the cover fades in once per
					// flag set.
					if (item.isAnimate()) {
                        VHListItemTileImageLayout artView = holder.music_art_current;
                        ViewUtils.fadeIn(artView, 1, null, true);
                        item.setAnimate(false);
                    }   
                }
                
                if (holder.music_loading != null) { // don't show loading
                    holder.music_loading.setVisibility(View.GONE);

                }
                // Player events update whichever button is stored here, so the current row's
                // newest button takes over and gets the saved max and progress.
                if (ID.equals("Theme") && holder.music_button != null) {
                    mProgressButton = holder.music_button;
                    // A max of 0 or less, as before any setupPlayer call, leaves the newly
                    // inflated button at its defaults.
                    if (mCurrentMax > 0) {
                        mProgressButton.setMax(mCurrentMax);
                        mProgressButton.setProgress(mCurrentProgress);
                    }

                }
            }
        }
        
        return rView;
    }

    /**
     * Receives player events: status 101 shows the pause icon, 102 and 103 the play icon. Positive
     * progress is made relative to the project's music start time, e.g. position 12000 with a
     * start of 5000 shows 7000 on a button whose max is the segment length.
     */
    private AudioEntry.OnEventListener mOnEventListener = new AudioEntry.OnEventListener() {
        @Override
        public void onEvent(Bundle data) {
            // Bundle.getInt returns 0 for a missing key, so an event without progress leaves the
            // button's progress unchanged.
            int eventStatus = data.getInt(AudioEntry.EVENT_STATUS);
            switch (eventStatus) {
            case 101:
                mProgressButton
                        .setImageResource(R.drawable.icon_btn_pause_dark_s);
                break;

            case 102:
                mProgressButton
                        .setImageResource(R.drawable.icon_btn_play_dark_s);
                break;

            case 103:
                mProgressButton
                        .setImageResource(R.drawable.icon_btn_play_dark_s);
                break;
            }

            int nProg = data.getInt(AudioEntry.EVENT_PROGRESS);

            Log.d(LOG_TAG, "mAudioEntry EVENT_PROGRESS progress = " + nProg + " " + eventStatus);

            if (nProg > 0) {
                mCurrentProgress = nProg - (int) mPicker.getVideoProject()
                        .getMusicStartTime();
                mProgressButton.setProgress(mCurrentProgress);
            }

        }
    };

    /**
     * Toggles play and pause of the current AudioEntry; a click while none exists, before
     * setupPlayer or after onStop, does nothing.
     */
    View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAudioEntry != null) {

                if (mAudioEntry.isplayingMedia()) {
                    mAudioEntry.pauseMedia();
                } else {
                    mAudioEntry.playMedia();
                }
            }
        }
    };

    /**
     * Parses the recent list stored for a theme. Entries are separated by ";" and read from last
     * to first, each ending in gain mode, segment, start and end joined by "_". Only my-music
     * entries (zoeflag 1) are returned, each with its total duration read.
     */
    public static List<MusicItem> queryRecentMusic(Context context, String theme, int zoeflag) {
        final String BAD_TEXT = "";
        //zoeflag: 0 : zoe music , 1: my music
        String filename;
        if(zoeflag == 0)
            filename = ZOE_RECENT_TXT;
        else
            filename = MY_RECENT_TXT;
        LinkedList<MusicItem> ret = new LinkedList<MusicItem>();
        String recentMusic = FileUtils.readRecentMusicFromSDCard(
            context, theme, filename);

        if (recentMusic == null || recentMusic.equals(BAD_TEXT)) {
            // Do nothing
        } else { // entries are seperated by ";"
           String[] recentMusicArray = recentMusic.split(";");
           
           
            for (int i = recentMusicArray.length - 1; i >= 0; i--) { //Reverse reading the loader .ex; C_B_A ,read as C first
                String recentMusicArrayComp = recentMusicArray[i].trim();
                if (recentMusicArrayComp != null && !recentMusicArrayComp.equals(BAD_TEXT)) {
                    // each recentMusicArrayComp format : info_gainMode_suggestedSegment_musicStartTime_musicEndTime
                    String[] comp = recentMusicArrayComp.split("_");
                    String musicInfo = BAD_TEXT;
                    String musicStart = null;
                    String musicEnd = null;
                    String musicMode = null;
                    String musicModeSegment = null;
                    // Example: "/music/My_Song.mp3_1_0_5000_35000" splits into six fields with
                    // MAX_INDEX 5: gain mode is field 2, segment 3, start 4 and end 5, while
                    // fields 0 and 1 are appended with a "_" between them, so the underscore
                    // inside the path survives.
                    if(comp!=null){ 
                        int MAX_INDEX = comp.length - 1;
                        //if comp length < 5, illegal, skip it.
                        if(comp.length < MUSICITEM_DATACOLUMN_COUNT) {
                            continue;           
                        }
                        musicMode = comp[MAX_INDEX - REVERSE_INDEX_GAIN_MODE].trim();
                        musicModeSegment = comp[MAX_INDEX - REVERSE_INDEX_SUGGESTED_SEGMENT].trim();
                        musicStart = comp[MAX_INDEX - REVERSE_INDEX_MUSIC_STARTTIME_MS].trim();
                        // The end time sits in the last field, since its reverse offset is 0.
                        musicEnd = comp[MAX_INDEX + REVERSE_INDEX_MUSIC_ENDTIME_MS].trim();
                       
                        // since the music info may contain "_"
                        for(int j =0 ; j<= (MAX_INDEX - REVERSE_INDEX_MUSIC_THEME_OR_PATH); j++){
                            if(j==(MAX_INDEX - REVERSE_INDEX_MUSIC_THEME_OR_PATH))
                                musicInfo = musicInfo.concat(comp[j]);
                            else
                                musicInfo = musicInfo.concat(comp[j] + "_");
                        }
                        
                        Log.i(LOG_TAG, "tesla:: musicInfo=" + musicInfo);
                        Log.i(LOG_TAG, "tesla:: musicMode=" + musicMode);
                        Log.i(LOG_TAG, "tesla:: musicModeSegment=" + musicModeSegment);
                        Log.i(LOG_TAG, "tesla:: musicStart=" + musicStart);
                        Log.i(LOG_TAG, "tesla:: musicEnd=" + musicEnd);
                    }
                    
                    // A null field, or one equal to BAD_TEXT, skips the entry; a field that is
                    // present but not a number makes the parsing below throw NumberFormatException
                    // out of this method.
                    if (musicInfo == null || musicInfo.equals(BAD_TEXT) 
                            || musicMode == null || musicMode.equals(BAD_TEXT)
                            || musicModeSegment == null || musicModeSegment.equals(BAD_TEXT)
                            || musicStart == null || musicStart.equals(BAD_TEXT)
                            || musicEnd == null || musicEnd.equals(BAD_TEXT)) {
                        // Do nothing
                        continue;
                    }
                    long musicStartTime = Long.parseLong(musicStart);
                    long musicEndTime = Long.parseLong(musicEnd);
                    int gainMode = Integer.parseInt(musicMode);
                    long suggestedSegment = Long.parseLong(musicModeSegment);
                    
                    MusicItem music = new MusicItem("Song");
                    if(zoeflag == 1){
                        // A stored theme name becomes a default-theme row titled with that name
                        // and without a path; anything else is kept as a path.
                        if(ThemeMapping.isTheme(musicInfo)){
                            music.setTitle(musicInfo);
                        	music.setDefaultTheme(true);
                            music.setGainMode(gainMode);
                            music.setSuggestedSegment(suggestedSegment);
                            music.setMusicStartTime(musicStartTime);
                            music.setMusicEndTime(musicEndTime);
                        } else {
                        	music.setPath(musicInfo);

                            music.setGainMode(gainMode);
                            
                            music.setSuggestedSegment(suggestedSegment);
                            
                            music.setMusicStartTime(musicStartTime);
	                        music.setMusicEndTime(musicEndTime);
                        	
                        }
                    } else {
                    	music.setZoeMusic(true);
                    	music.setPath(musicInfo);

                    	music.setGainMode(gainMode);
                        
                        music.setSuggestedSegment(suggestedSegment);
                    	
                    	music.setMusicStartTime(musicStartTime);
                        music.setMusicEndTime(musicEndTime);
                    	
                    }

                    if(zoeflag == 1){  //Doing this for my music case only.
                        // Each returned entry's duration is read from its file here, so this
                        // method does file I/O per entry.
                        getMusicDuration(music, null);
                        ret.add(music);
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * Fills the total duration only while it is not yet known (0 or less), from the item's path
     * or, without one, from the theme's track file. Any failure, such as an unreadable source or a
     * missing duration value, is logged and leaves the duration unchanged; the retriever is
     * released in every case.
     */
    private static void getMusicDuration(MusicItem music, String themeStr) {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        try {
            String path;

        	if(music.getPath() != null)
        	{
        		path = music.getPath();
        	}
        	else
        	{
        		path = FileUtils.getAudioTrackFilename(new ZeroTheme(themeStr).getId());
        	}

            if (path != null && music.getMusicTotalDuration() <= 0){
                Log.d(LOG_TAG, "++ get music duration "+ path);
                metadata.setDataSource(path);

                // extractMetadata gives the duration as a decimal string of milliseconds; a null
                // or non-numeric value throws and is caught below.
                long duration = Long.parseLong(metadata
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                music.setMusicTotalDuration(duration);
                Log.d(LOG_TAG, "-- get music duration : " + duration);
            }          
        } catch (Exception e) {

            Log.d(LOG_TAG, " cannot get music duration", e);
        } finally {

            try {
                // release() is declared here to throw IOException, which is only logged.
                metadata.release();
            } catch (java.io.IOException e) {
                Log.d(LOG_TAG, " cannot release the retriever", e);
            }
        }
    }
    
    
    /**
     * Segment length and progress offset of the current playback, kept so getView can restore them
     * on a newly inflated button.
     */
    private int mCurrentMax;
    private int mCurrentProgress;
    private VHThemeProgressButton mProgressButton;
    private AudioEntry mAudioEntry;
    
    /**
     * Cancels the pending task in each of the slots of both arrays, then stops and releases the
     * player.
     */
    public void onStop(boolean bOnPause) {
    	for(int i=0;i<MAX_QUERY_TRACK_INFO_TASK_NUMBER;i++){
    		if(mQueryTrackInfoArray[i]!=null){
    			mQueryTrackInfoArray[i].cancel(true);
    			mQueryTrackInfoArray[i]=null;
    		}	
    		if(mCheckTrackExistArray[i]!=null){
    			mCheckTrackExistArray[i].cancel(true);
    			mCheckTrackExistArray[i]=null;
    		}
    	}
    	
    	if (mAudioEntry != null) {
    		mAudioEntry.stopMedia();
    		mAudioEntry.releaseMedia();
    		// With the entry cleared, the play button does nothing until setupPlayer builds a new
    		// one.
    		mAudioEntry = null;
    	}
        
    }

    /**
     * SynchronizedLinkedList<br>
     * 每一個方法都為 "synchronized"。
     * <b>注意：</b>
     * 即使每一個方法都是同步，但方法之間，像是在 <code>foreach</code> 迴圈中操作元素
     * 並不是同步的，這種操作要小心多執行緒的影響。
     */
    public class SynchronizedLinkedList<T>  implements List<T> {
        private LinkedList<T> list = new LinkedList<T>();
        /**
         * Every method takes this one private lock for just its single call on the inner list;
         * outside code cannot hold it, so a sequence such as indexOf followed by remove is not
         * atomic.
         */
        private Object lock = new Object();
        @Override
        public boolean add(T object) {
            synchronized (lock) {
                list.add(object);
            }
            return false;
        }

        @Override
        public void add(int location, T object) {
            synchronized (lock) {
                list.add(location, object);
            }
        }

        @Override
        public boolean addAll(int location, Collection<? extends T> collection) {
            synchronized (lock) {
                return list.addAll(location, collection);
            }
        }

        @Override
        public boolean addAll(Collection<? extends T> collection) {
            synchronized (lock) {
                return list.addAll(collection);
            }
        }

        @Override
        public void clear() {
            synchronized (lock) {
                list.clear();
            }
        }

        @Override
        public boolean contains(Object object) {
            synchronized (lock) {
                return list.contains(object);
            }
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            synchronized (lock) {
                return list.containsAll(collection);
            }
        }

        @Override
        public T get(int location) {
            synchronized (lock) {
                return list.get(location);
            }
        }

        @Override
        public int indexOf(Object object) {
            synchronized (lock) {
                return list.indexOf(object);
            }
        }

        @Override
        public boolean isEmpty() {
            synchronized (lock) {
                return list.isEmpty();
            }
        }

        @Override
        public Iterator<T> iterator() {
            synchronized (lock) {
                return list.iterator(); // iterator 本身仍然不是同步操作
            }
        }

        @Override
        public int lastIndexOf(Object object) {
            synchronized (lock) {
                return list.lastIndexOf(object);
            }
        }

        @Override
        public ListIterator<T> listIterator() {
            synchronized (lock) {
                return list.listIterator(); // listIterator 本身仍然不是同步
                                            // 操作
            }
        }

        @Override
        public ListIterator<T> listIterator(int location) {
            synchronized (lock) {
                return list.listIterator(location); // listIterator
                                                    // 本身仍然不是同步操作
            }
        }

        /**
         * remove(int) removes by position and remove(Object) removes the first element equal to
         * the argument; the adapter uses both, replacing index 0 by position and dropping a
         * missing row by object.
         */
        @Override
        public T remove(int location) {
            synchronized (lock) {
                return list.remove(location);
            }
        }

        @Override
        public boolean remove(Object object) {
            synchronized (lock) {
                return list.remove(object);
            }
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            synchronized (lock) {
                return list.removeAll(collection);
            }
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            synchronized (lock) {
                return list.retainAll(collection);
            }
        }

        @Override
        public T set(int location, T object) {
            synchronized (lock) {
                return list.set(location, object);
            }
        }

        @Override
        public int size() {
            synchronized (lock) {
                return list.size();
            }
        }

        @Override
        public List<T> subList(int start, int end) {
            synchronized (lock) {
                return list.subList(start, end); // subList 本身仍然不是同步操作
            }
        }

        @Override
        public Object[] toArray() {
            synchronized (lock) {
                return list.toArray();
            }
        }

        @Override
        public <T> T[] toArray(T[] array) {
            synchronized (lock) {
                return list.toArray(array);
            }
        }
    }
}
