/*
 * Declares the control surface of a process that builds or loads a playlist and reports through a
 * ZeroGeneratorListener passed to initProcess. resetProcess hands over the inputs: feed items,
 * playlist and beat options, theme, an audio file with its start and end window, and mute and
 * volume settings. The remaining calls start, keep, stop, seek and release the process, and
 * getState is meant to report the process state.
 */
package com.htc.zeroediting.generator;

import android.content.Context;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;

import java.util.List;

/**
 * Constants are grouped by purpose, and values are unique only within a group:
 * OPTION_AUTO_GENERATION_FULL and STATE_STARTING are both 1. Compare each value only against its
 * own group.
 */
public interface ZeroGeneratorInterface {

    // Auto generaton option
    public static final int OPTION_AUTO_GENERATION_PARTIAL = 0;
    public static final int OPTION_AUTO_GENERATION_FULL = 1;
    // Load from file option
    public static final int OPTION_LOAD_FROM_FILE_PARTIAL = 2;
    
    // Beat duration option
    public static final int BEAT_DETECTION_OPTION_DURATION_AUTO = 0;
    public static final int BEAT_DETECTION_OPTION_DURATION_MANUAL = 1;
    public static final int BEAT_DETECTION_OPTION_DURATION_FULL = 2;
    /**
     * The default is -1, outside the 0 to 2 range of the explicit duration choices.
     */
    public static final int BEAT_DETECTION_OPTION_DURATION_DEFAULT = -1;
    
    // Generator state: internal
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_RUN = 2;
    public static final int STATE_STOP = 3;
    public static final int STATE_STOPPING = 4;
    
    // Error code
    public static final int ERROR_CODE_UNDEFINE = -100;
    /**
     * Success is 0 and every failure code is negative, with the undefined case at -100, apart from
     * the step codes -1 to -5.
     */
    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_CODE_BEAT_DETECTION = -1;
    public static final int ERROR_CODE_PREPARE_PLAYLIST_GENERATION = -2;
    public static final int ERROR_CODE_PLAYLIST_GENERATION = -3;
    public static final int ERROR_CODE_PREPARE_PLAYLIST_LOAD = -4;
    public static final int ERROR_CODE_PLAYLIST_LOAD = -5;

    public void initProcess(Context context, ZeroGeneratorListener listener);
    public void resetProcess(HtcVideoEditorImpl videoEditor,
                             String projectPath,
                             LocalImageVideoAssetsLoader.FeedItem bucket,
                             List<LocalImageVideoAssetsLoader.FeedItem> coverFeedItemList,
                             List<LocalImageVideoAssetsLoader.FeedItem> selectFeedItemList,
                             List<LocalImageVideoAssetsLoader.FeedItem> playlistFeedItemList,
                             int mediaSampleType,
                             int playlistOption,
                             int beatDetectionOption,
                             String zeroThemeType,
                             String audioPathName,
                             int processOption,
                             long audioStartTimeUs,
                             long audioEndTimeUs,
                             boolean audioMute,
                             long videoAudioVolumePercentage,
                             boolean videoAudioMute) throws Exception;
    public void startProcess() throws Exception;
    public void keepProcess();
    public void stopProcess();
    public void seekProcess();
    public void releaseProcess() throws Exception;

    public int getState();

    public void enableVariableProjectDuration(boolean enabled);
}
