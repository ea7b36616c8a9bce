/*
 * Wraps two playlist back ends in one object: a generation path that builds a playlist handle from
 * feed items, script items, theme and audio settings, and a load path that rebuilds from a saved
 * project path. Each path starts with a prepare call that stores the inputs and creates its back
 * end. One or more partial calls then feed script items in batches, with a flag marking the last
 * batch. After each successful batch the back end's result replaces the stored video editor and
 * the theme is set on it again. Failures inside these steps are rethrown as a plain Exception
 * whose message is one of the four public constants.
 */
package com.htc.zeroediting.generator;

import android.content.Context;
import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.playlist.v2.PlayListHandle;
import com.htc.zeroediting.playlist.v2.PlayListLoader;
import com.htc.zeroediting.script.component.ScriptItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistGenerator {

    /**
     * These strings are the whole message of the Exception thrown by the prepare and partial
     * methods, so a caller tells the failing step apart by comparing getMessage() with them. The
     * underlying cause is only printed, not attached.
     */
    public final static String EXCEPTION_PREPARE_PLAYLIST_GENERATION = "EXCEPTION_PREPARE_PLAYLIST_GENERATION";
    public final static String EXCEPTION_PLAYLIST_GENERATION = "EXCEPTION_PLAYLIST_GENERATION";
    public final static String EXCEPTION_PREPARE_PLAYLIST_LOAD = "EXCEPTION_PREPARE_PLAYLIST_LOAD";
    public final static String EXCEPTION_PLAYLIST_LOAD = "EXCEPTION_PLAYLIST_LOAD";

    private static final String LOGTAG = "PlaylistGenerator";

    //playlist
    private PlayListLoader mPlayListLoader = null;
    /**
     * Set only by praparePartialGeneration; while it is null, updateProjectEndTime does nothing
     * and getCover returns null.
     */
    private PlayListHandle mPlayListHandle = null;
    private List<ScriptItem> mScriptItemList = null;
    private Context mContext = null;
    private HtcVideoEditorImpl mVideoEditor = null;
    private int mPlaylistOption = 0;
    private int mMediaSampleType = 0;
    private String mAudioPathName = null;
    private String mProjectPath = null;
    private boolean bAudioMute = false;
    /**
     * Handed to the back end together with mVideoAudioMute; both are overwritten by whichever
     * prepare method runs.
     */
    private long mVideoAudioVolumePercentage = 100;
    private boolean mVideoAudioMute = true;
    private LocalImageVideoAssetsLoader.FeedItem mBucket = null;
    private List<LocalImageVideoAssetsLoader.FeedItem> mCoverFeedItemList = null;
    private List<LocalImageVideoAssetsLoader.FeedItem> mSelectFeedItemList = null;
    private List<LocalImageVideoAssetsLoader.FeedItem> mPlaylistFeedItemList = null;
    /**
     * Filled only by praparePartialLoad, so it stays 0 on the generation path.
     */
    private long mMediaItemLength = 0;
    private String mZeroTheme = null;


    public static interface PlaylistGeneratorListener {

        public void onPlaylistUpdate();

    }

    public PlaylistGenerator() {
    }

    /**
     * Forwards the new end time to the generation handle. An IOException is printed and not
     * rethrown, and with no handle yet the call does nothing.
     */
    public void updateProjectEndTime(long lProjectEndTimeUs){
        if(mPlayListHandle != null){
            try {
                mPlayListHandle.updateProjectEndTime(lProjectEndTimeUs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void praparePartialGeneration(Context context,
                                  HtcVideoEditorImpl videoEditor,
                                  LocalImageVideoAssetsLoader.FeedItem bucket,
                                  List<LocalImageVideoAssetsLoader.FeedItem> coverFeedItemList,
                                  List<LocalImageVideoAssetsLoader.FeedItem> selectFeedItemList,
                                  List<LocalImageVideoAssetsLoader.FeedItem> playlistFeedItemList,
                                  List<ScriptItem> scriptItemList,
                                  int mediaSampleType,
                                  int playlistOption,
                                  String zeroThemeType,
                                  String audioPathName,
                                  long audioStartTimeUs,
                                  long audioEndTimeUs,
                                  boolean audioMute,
                                  long videoAudioVolumePercentage,
                                  boolean videoAudioMute,
                                  boolean enableNewOutro,
                                  boolean enableDecorate3DContent) throws Exception
    {
        Log.d(LOGTAG, "[MBEAT] praparePartialGeneration++");
        mContext = context;
        mVideoEditor = videoEditor;
        mBucket = bucket;
        mCoverFeedItemList = coverFeedItemList;
        mSelectFeedItemList = selectFeedItemList;
        mPlaylistFeedItemList = playlistFeedItemList;
        mScriptItemList = scriptItemList;
        mMediaSampleType = mediaSampleType;
        mPlaylistOption = playlistOption;
        mZeroTheme = zeroThemeType;
        mAudioPathName = audioPathName;
            bAudioMute = audioMute;
            mVideoAudioVolumePercentage = videoAudioVolumePercentage;
            mVideoAudioMute = videoAudioMute;

            // Constructed outside the try block, so an exception from this constructor reaches the
            // caller as is rather than as EXCEPTION_PREPARE_PLAYLIST_GENERATION; each call also
            // drops any earlier handle.
            mPlayListHandle = new PlayListHandle(mContext, mVideoEditor, mBucket, mCoverFeedItemList,
                                                             mSelectFeedItemList, mPlaylistFeedItemList,
                                                             mMediaSampleType, mPlaylistOption, mZeroTheme,
                                                             enableNewOutro, enableDecorate3DContent);

            try {
                // The audio path with its start and end window, the mute flag and the video-audio
                // volume are all applied before preparePartialGeneration runs.
                mPlayListHandle.setAudioPathFile(mAudioPathName, audioStartTimeUs, audioEndTimeUs);
                mPlayListHandle.setAudioMute(bAudioMute);
                mPlayListHandle.setAudioVideoVolume(mVideoAudioVolumePercentage, mVideoAudioMute);
                // The cast requires an ArrayList; any other List type throws ClassCastException,
                // which is caught and reported as EXCEPTION_PREPARE_PLAYLIST_GENERATION.
                mPlayListHandle.preparePartialGeneration((ArrayList<ScriptItem>)mScriptItemList);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(EXCEPTION_PREPARE_PLAYLIST_GENERATION);
            }
        Log.d(LOGTAG, "[MBEAT] praparePartialGeneration--");
    }

    /**
     * Feeds one batch to the handle made by praparePartialGeneration, and isLast is passed
     * straight through. Without that prepare call the handle is null, and the resulting
     * NullPointerException is reported as EXCEPTION_PLAYLIST_GENERATION. A null list makes the
     * whole call a no-op.
     */
    public void doPartialGeneration(List<ScriptItem> scriptItemList, boolean isLast) throws Exception {
        Log.d(LOGTAG, "[MBEAT] doPartialGeneration++");
        Log.d(LOGTAG, "[MBEAT] doPartialGeneration isLast = " + isLast);
        if(scriptItemList != null){
            int iScriptSize = scriptItemList.size();
            Log.d(LOGTAG, "[MBEAT][doPartialGeneration] scriptItemList.size() = " + iScriptSize);
            try {
                // A false return and any exception, including the one thrown just below, all end
                // as EXCEPTION_PLAYLIST_GENERATION, so the perform-fail text only reaches the
                // printed stack trace.
                if(!mPlayListHandle.performPartialGeneration((ArrayList<ScriptItem>) scriptItemList, isLast)) {
                    Log.d(LOGTAG, "[MBEAT][doPartialGeneration] Perform fail!!");
                    throw new Exception("Partial playlist generation perform fail!!");
                }
                // The stored editor is replaced by the handle's result after every batch, and the
                // theme from the prepare call is applied to it each time.
                mVideoEditor = mPlayListHandle.getResult();
                mVideoEditor.setZTheme(mZeroTheme);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(EXCEPTION_PLAYLIST_GENERATION);
            }

            Log.d(LOGTAG, "[MBEAT] doPartialGeneration--");
        }
    }

    /**
     * Returns the length cached by praparePartialLoad, or 0 if the load path has not been
     * prepared.
     */
    public long getMediaItemLength(){
        return mMediaItemLength;
    }

    /**
     * Load counterpart of praparePartialGeneration: it stores the inputs and creates a new loader
     * from the project path outside the try block, so constructor errors propagate unchanged. It
     * then applies mute and volume and prepares the script items, which must be an ArrayList.
     * Failures in those steps become EXCEPTION_PREPARE_PLAYLIST_LOAD.
     */
    public void praparePartialLoad(Context context,
                            HtcVideoEditorImpl videoEditor,
                            String projectPath,
                            List<ScriptItem> scriptItemList,
                            String zeroThemeType,
                            boolean audioMute,
                            long videoAudioVolumePercentage,
                            boolean videoAudioMute) throws Exception{
        Log.d(LOGTAG, "[MBEAT] praparePartialLoad++");
        mContext = context;
        mVideoEditor = videoEditor;
        mProjectPath = projectPath;
        mScriptItemList = scriptItemList;
        mZeroTheme = zeroThemeType;
        bAudioMute = audioMute;
        mVideoAudioVolumePercentage = videoAudioVolumePercentage;
        mVideoAudioMute = videoAudioMute;

        mPlayListLoader = new PlayListLoader(mContext, mVideoEditor, mProjectPath);
        try {
            mPlayListLoader.setAudioMute(bAudioMute);
            mPlayListLoader.setAudioVideoVolume(mVideoAudioVolumePercentage, mVideoAudioMute);
            mPlayListLoader.preparePartialLoad((ArrayList<ScriptItem>) mScriptItemList);
            // Cached here; getMediaItemLength returns this value rather than asking the loader
            // again.
            mMediaItemLength = mPlayListLoader.getMediaItemLength();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(EXCEPTION_PREPARE_PLAYLIST_LOAD);
        }
        Log.d(LOGTAG, "[MBEAT] praparePartialLoad--");
    }

    /**
     * Same batch protocol as doPartialGeneration, against the loader. It requires
     * praparePartialLoad first, does nothing for a null list, and reports any failure as
     * EXCEPTION_PLAYLIST_LOAD.
     */
    public void doPartialLoad(List<ScriptItem> scriptItemList, boolean isLast) throws Exception{
        Log.d(LOGTAG, "[MBEAT] doPartialLoad++");
        Log.d(LOGTAG, "[MBEAT][doPartialLoad] isLast = " + isLast);

        if(scriptItemList != null){
            int iScriptSize = scriptItemList.size();
            Log.d(LOGTAG, "[MBEAT][doPartialLoad] scriptItemList.size() = " + iScriptSize);
            try {
                if(!mPlayListLoader.performPartialLoad((ArrayList<ScriptItem>)scriptItemList, isLast)) {
                    Log.d(LOGTAG, "[MBEAT][doPartialLoad] Perform fail!!");
                    throw new Exception("Partial playlist load perform fail!!");
                }
                mVideoEditor = mPlayListLoader.getResult();
                mVideoEditor.setZTheme(mZeroTheme);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception(EXCEPTION_PLAYLIST_LOAD);
            }
            Log.d(LOGTAG, "[MBEAT] doPartialLoad--");
        }
    }

    /**
     * Audio window times come only from the loader; before praparePartialLoad has run, both
     * getters return 0.
     */
    public long getAudioStartTimeUs(){
        if(mPlayListLoader != null)
            return mPlayListLoader.getAudioStartTimeUs();
        else
            return 0;
    }
    public long getAudioEndTimeUs(){
        if(mPlayListLoader != null)
            return mPlayListLoader.getAudioEndTimeUs();
        else
            return 0;
    }

    /**
     * The cover comes only from the generation handle, so this is null until
     * praparePartialGeneration has created one.
     */
    public String getCover(){
        if(mPlayListHandle != null)
            return mPlayListHandle.getCover();
        else
            return null;
    }
}
