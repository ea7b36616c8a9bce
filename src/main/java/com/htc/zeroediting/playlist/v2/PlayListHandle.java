/*
 * Builds a video-editor project from a parsed script. It sets up one background audio track and
 * turns script items into media segments. A timeline or collaboration source manager fills each
 * segment with media items, and those items are added to the editor in order. A caller constructs
 * it, may set the audio file and volumes, calls preparePartialGeneration once, then calls
 * performPartialGeneration for each batch of script items, passing isLast true on the final batch.
 * The clip position counter, the end bound used for group counting and the cover candidates carry
 * over from one batch to the next. Before items are added, a merge pass may fold a cut into the
 * one before it or cut it down, which rewrites the segment list, the item map and the script
 * transitions, whose objects are shared with the caller.
 */
package com.htc.zeroediting.playlist.v2;

import android.content.Context;
import android.util.Log;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.MediaVideoItem;
import com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.framework.HtcAudioTrack;
import com.htc.zeroediting.framework.HtcMediaImageItem;
import com.htc.zeroediting.framework.HtcMediaVideoItem;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.generator.mpov.MpovLayout;
import com.htc.zeroediting.generator.mpov.MpovView;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.control.MediaSegment;
import com.htc.zeroediting.script.control.ScriptParser;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.MovieAudioTrack;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds no locks, and each generation call reads and writes the shared fields below, so calls on
 * one instance must run one after another.
 */
public class PlayListHandle {
    
    protected final static Logger LOG = Logger.getLogger(PlayListHandle.class.getName());
    
    private static final String LOGTAG = "PlayListHandle";
    
    /**
     * Checked before both merge passes: with it true, timeline cuts go through doPostProcessing
     * and collaboration cuts go through the inline three-cut pass.
     */
    private static final boolean POST_PROCESSING_ENABLE         = true;
    private static final int DEFAULT_AUDIO_TRACK_VOLUME     = 100;
    /**
     * Passed together with DUCK_TRACK_VOLUME to enableDucking on the background track; what the
     * two values do is decided inside HtcAudioTrack.
     */
    private static final int DUCK_THRESHOLD                 = 20;
    private static final int DUCK_TRACK_VOLUME              = 65;
    /**
     * Length of one group, in the units of segment times. updateMediaSegmentList divides the span
     * from the first segment start to the project end by this value and rounds up, e.g. a span of
     * 5500000 gives 6 groups.
     */
    private static final int MEDIA_SEGMENT_DURATION_MIN     = 1000000;
    /**
     * Content count limit handed to whichever source manager preparePartialGeneration builds.
     */
    private static final int MAX_CONTENT_COUNT              = 16;
    private static final int POST_PROCESSING_MERGED_DURATION_MAX = 4000;
    private static final int POST_PROCESSING_MERGED_DURATION_MIN = 2000;
    private static final int POST_PROCESSING_CURRENT_DURATION_MIN = 2000;
    /**
     * A multi-item cut in the collaboration pass is merged or reduced only when its length in
     * milliseconds is below this value, e.g. 1500 qualifies and 2000 does not.
     */
    private static final int POST_PROCESSING_MPOV_DURATION_MIN = 2000;
    private static final int POST_PROCESSING_LAST_CUT_DURATION_MIN = 2000;

    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_RANDOM                = 10000;
    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE              = 10001;
    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_RE_SHUFFLE            = 10002;   
    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_COLLABORATION         = 10004;    
    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_COLLABORATION_RANDOM  = 10005;
    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK        = 10006;    
    public static final int ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK_RANDOM = 10007;
    
    /**
     * Bit tested in preparePartialGeneration; when it is set, the timeline manager is built with
     * its FHD-list flag true.
     */
    public static final int PLAYLIST_OPTION_MASK_NO_CONTINUOUS_FHD_VIDEO = 1 << 0;

    //Reserved Bits
    public static final int PLAYLIST_OPTION_MASK_RESERVED_0001 = 1 << 1;
	public static final int PLAYLIST_OPTION_MASK_RESERVED_0002 = 1 << 2;
	public static final int PLAYLIST_OPTION_MASK_RESERVED_0003 = 1 << 3;
	
    private Context                         mContext;
    private HtcVideoEditorImpl              mVideoEditor = null;
    private FeedItem                        mBucket = null;
    /**
     * Rewritten in the constructor to one of the two timeline-with-random-pick values; both
     * generation entry points switch on it.
     */
    private int                             mMediaSampleType = ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE;
    private int                             mPlaylistOption = 0;

    /**
     * End-card image, built only on the last batch when the new outro is off; it stays set
     * afterwards.
     */
    private MediaItem                       mEndMediaItem = null;
    
    /**
     * The three lists hold their own references to the caller's elements, so later changes to the
     * caller's lists do not reach them.
     */
    private final ArrayList<FeedItem>       mCoverFeedItemList = new ArrayList<FeedItem>();
    private final ArrayList<FeedItem>       mSelectFeedItemList = new ArrayList<FeedItem>();
    private final ArrayList<FeedItem>       mPlaylistFeedItemList = new ArrayList<FeedItem>();
    
    /**
     * Replaced by each updateMediaSegmentList call and, after a successful merge pass, by the
     * merged list.
     */
    private List<MediaSegment>              mMediaSegmentList = null;
    private TimelineMediaSourceManager      mTimelineMediaSourceManager;
    private CollaborationMediaSourceManager mCollaborationMediaSourceManager;
    
    private String                          mAudioPathFile;
    private long                            mAudioStartTimeUs = 0;
    private long                            mAudioEndTimeUs = 0;
    /**
     * End bound used to count target groups. It starts as the audio end time and can be moved by
     * updateProjectEndTime.
     */
    private long                            mProjectEndTimeUs = 0;
    /**
     * 1 when the audio starts after time zero, else 0. With 1, doPostProcessing never merges the
     * second cut into the first; the value is also passed to the managers.
     */
    private int                             mFirstCut = 0;
    /**
     * Last clip position handed out. It starts at -1 so the first cut gets 0, and it keeps
     * counting across batches, giving one ascending number per cut for the whole project.
     */
    private int                             mClipPosition = -1;
    /**
     * Set by updateMediaSegmentList and passed to each manager's process call.
     */
    private int                             mTargetGroupNumber;
    private ZeroTheme                       mZeroTheme;
    
    private boolean                         bAudioMute = false;
    /**
     * Volume and mute applied to each video item as it is added; video audio starts muted.
     */
    private long                            mVideoAudioVolumePercentage = 100;
    private boolean                         mVideoAudioMute = true;
    
    /**
     * Best rank and latest publication time seen so far across all batches, each with the link of
     * the item that set it. Both start at zero, so an item only wins with a rank or time above
     * zero.
     */
    private double                          mMaxHighlightRank;
    private long                            mMaxTime;
    private String                          mHighlightRankCover;
    private String                          mTimeCover;
    
    /**
     * Results of the last successful doPostProcessing, read straight after it by the timeline
     * path.
     */
    HashMap<Integer, ArrayList<MediaItem>>  mPostProcessMediaItemListHT = null;
    ArrayList<MediaSegment>                 mPostProcessMediaSegmentList = null;
    ArrayList<ScriptItem>                   mPostProcessScriptItemList = null;
    
    /**
     * When true, no end card is built, and the timeline path marks the final cut of the last batch
     * as the last item instead.
     */
    private boolean                         mEnableNewOutro = false;
    private boolean                         mEnableDecorate3DContent = false;
    
    /**
     * Copies the given lists, ignoring any that are null, and stores the flags and option mask. It
     * also builds the theme and resets the cover candidates to their starting values.
     */
    public PlayListHandle(Context context, HtcVideoEditorImpl videoEditor, FeedItem bucket, List<FeedItem> coverFeedItemList, List<FeedItem> selectFeedItemList, 
            List<FeedItem> PlaylistFeedItemList, int mediaSampleType, int playlistOption, String zeroThemeType, 
            boolean enableNewOutro, boolean enableDecorate3DContent) {
        mContext = context;
        mVideoEditor = videoEditor;
        mBucket = bucket;
        mEnableNewOutro = enableNewOutro;
        mEnableDecorate3DContent = enableDecorate3DContent;

        if(coverFeedItemList != null) {
            mCoverFeedItemList.addAll(coverFeedItemList);
            mCoverFeedItemList.trimToSize();
        }
        
        if(selectFeedItemList != null) {
            mSelectFeedItemList.addAll(selectFeedItemList);
            mSelectFeedItemList.trimToSize();
        }

        if(PlaylistFeedItemList != null) {
            mPlaylistFeedItemList.addAll(PlaylistFeedItemList);
            mPlaylistFeedItemList.trimToSize();
        }
        
        mMediaSampleType = mediaSampleType;
        
        // TIMELINE becomes TIMELINE_WITH_RANDOMPICK, and any other value, including the
        // collaboration ones, becomes TIMELINE_WITH_RANDOMPICK_RANDOM.
        if(mMediaSampleType == ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE) {
            mMediaSampleType = ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK;
        } else {
            mMediaSampleType = ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK_RANDOM;            
        }
        
        mPlaylistOption = playlistOption;
        
        // The theme id picks the built-in music when no audio file has been set.
        mZeroTheme = new ZeroTheme(zeroThemeType);
        
        mMaxHighlightRank = 0;
        mMaxTime = 0;
        mHighlightRankCover = null;
        mTimeCover = null;
    }
    
    /**
     * Stores the music file and its extract window, resets the project end to the window end and
     * flags a non-zero start in mFirstCut, e.g. start 3000000 gives 1. Call this before
     * preparePartialGeneration, because the background track is built there.
     */
    public void setAudioPathFile(String pathFile, long startTime, long endTime) {
        Log.d(LOGTAG, "[MBEAT][setAudioPathFile] Start Time: " + startTime + " us, End Time: " + endTime + " us, Audio File: " + pathFile);
        mAudioPathFile = pathFile;
        mAudioStartTimeUs = startTime;
        mAudioEndTimeUs = endTime;
        mProjectEndTimeUs = endTime;        
        mFirstCut = (mAudioStartTimeUs == 0) ? 0 : 1;
    }

    public void setAudioMute(boolean mute) {
        Log.d(LOGTAG, "[MBEAT][setAudioMute] Mute: " + mute);
        bAudioMute = mute;
    }
    
    /**
     * Only affects video items added after this call; the percentage is narrowed to int when it is
     * applied.
     */
    public void setAudioVideoVolume(long percentage, boolean mute) {
        mVideoAudioVolumePercentage = percentage;
        mVideoAudioMute = mute;
    }
    
    /**
     * Builds the end-card image from the resource root with the given duration, stores it and
     * returns true. On IOException it logs and returns false, and any earlier end card stays in
     * place.
     */
    private boolean createEndMediaItem(long end_duration) {
        boolean ret = false;

        try {
            mEndMediaItem = new HtcMediaImageItem(mVideoEditor, ApiService.generateId(), FileUtils.getResourcesRootDir().getAbsolutePath() + File.separatorChar + "clip" + File.separatorChar + "end_htc_c.png", end_duration, 0, null);
            if(mEndMediaItem != null) {
                Log.d(LOGTAG, "[MBEAT][createEndMediaItem] mEndMediaItem.getDuration() = " + mEndMediaItem.getDuration());
                ret = true;
            }
        } catch (IOException e) {
            Log.d(LOGTAG, "[MBEAT][createEndMediaItem] createEndMediaItem e = " + e);
        }
        
        return ret;
    }

    /**
     * Adds the end card if one was built; otherwise it does nothing.
     */
    private void applyEndMediaItem() {            
        if(mEndMediaItem != null) {
            mVideoEditor.addMediaItem(mEndMediaItem, true);
        }
    }
    
    /**
     * Changes only the bound used by the next updateMediaSegmentList call; segments already parsed
     * keep their group count.
     */
    public void updateProjectEndTime(long lProjectEndTimeUs) throws IOException {
        Log.d(LOGTAG, "[MBEAT][updateProjectEndTime] updateProjectEndTime++ lProjectEndTimeUs = " + lProjectEndTimeUs);       
        mProjectEndTimeUs = lProjectEndTimeUs;
        Log.d(LOGTAG, "[MBEAT][updateProjectEndTime] updateProjectEndTime--");
    }
    
    /**
     * Runs once before the batches. It replaces the audio tracks with the background track, parses
     * the first batch to get the target group count, then builds and prepares the source manager
     * for the current sample type. The boolean right after mFirstCut picks random order. Throws
     * when the script list is null, when parsing fails or when the type is unknown.
     */
    public void preparePartialGeneration(ArrayList<ScriptItem> scriptItemList) throws Exception {
        Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] preparePartialGeneration++");        
        Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] mMediaSampleType = " + mMediaSampleType);  

        switch(mMediaSampleType) {
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_COLLABORATION:
            applyBackgroundMusic(mZeroTheme.getId());

            // Parsing here also sets mTargetGroupNumber, which is used later only by process.
            if(updateMediaSegmentList(scriptItemList) == true) {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] mMediaSegmentList size = " + mMediaSegmentList.size());

                mCollaborationMediaSourceManager = new CollaborationMediaSourceManager(mContext, mVideoEditor, mBucket, 
                        mSelectFeedItemList, mCoverFeedItemList, mZeroTheme, MAX_CONTENT_COUNT, mFirstCut, 
                        false);
                mCollaborationMediaSourceManager.prepare();
            } else {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] updateMediaSegmentList fail");
                throw new Exception("Incorrect media segment list!!!");
            }
            break;
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_COLLABORATION_RANDOM:
            applyBackgroundMusic(mZeroTheme.getId());
            if(updateMediaSegmentList(scriptItemList) == true) {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] mMediaSegmentList size = " + mMediaSegmentList.size());

                mCollaborationMediaSourceManager = new CollaborationMediaSourceManager(mContext, mVideoEditor, mBucket, 
                        mSelectFeedItemList, mCoverFeedItemList, mZeroTheme, MAX_CONTENT_COUNT, mFirstCut, 
                        true);
                mCollaborationMediaSourceManager.prepare();                
            } else {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] updateMediaSegmentList fail");
                throw new Exception("Incorrect media segment list!!!");
            }
            break;
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK:            
            applyBackgroundMusic(mZeroTheme.getId());
            if(updateMediaSegmentList(scriptItemList) == true) {    
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] mMediaSegmentList size = " + mMediaSegmentList.size());                

                // True only when bit 0 of the option mask is set, e.g. option 5 gives true and
                // option 4 gives false.
                boolean mHandleFHDList = (mPlaylistOption & PLAYLIST_OPTION_MASK_NO_CONTINUOUS_FHD_VIDEO) == PLAYLIST_OPTION_MASK_NO_CONTINUOUS_FHD_VIDEO;

                mTimelineMediaSourceManager = new TimelineMediaSourceManager(mContext, mVideoEditor, mBucket, 
                        mSelectFeedItemList, mCoverFeedItemList, mZeroTheme, MAX_CONTENT_COUNT, mFirstCut, 
                        false, mHandleFHDList, mEnableDecorate3DContent);
                mTimelineMediaSourceManager.prepare();                
            } else {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] updateMediaSegmentList fail");
                throw new Exception("Incorrect media segment list!!!");
            }
            break;
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK_RANDOM:
            applyBackgroundMusic(mZeroTheme.getId());
            if(updateMediaSegmentList(scriptItemList) == true) {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] mMediaSegmentList size = " + mMediaSegmentList.size());

                boolean mHandleFHDList = (mPlaylistOption & PLAYLIST_OPTION_MASK_NO_CONTINUOUS_FHD_VIDEO) == PLAYLIST_OPTION_MASK_NO_CONTINUOUS_FHD_VIDEO;

                mTimelineMediaSourceManager = new TimelineMediaSourceManager(mContext, mVideoEditor, mBucket, 
                        mSelectFeedItemList, mCoverFeedItemList, mZeroTheme, MAX_CONTENT_COUNT, mFirstCut, 
                        true, mHandleFHDList, mEnableDecorate3DContent);
                mTimelineMediaSourceManager.prepare();                
            } else {
                Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] updateMediaSegmentList fail");
                throw new Exception("Incorrect media segment list!!!");
            }
            break;
        default:
            throw new Exception("Incorrect mMediaSampleType!!!");
        }
        
        Log.d(LOGTAG, "[MBEAT][preparePartialGeneration] preparePartialGeneration--");
    }
    
    /**
     * Parses one batch, builds its cuts through the manager made in preparePartialGeneration, adds
     * them to the editor and returns whether that step succeeded. With the old outro, the last
     * batch gives its final segment's duration to the end-card image and drops that segment. A
     * batch whose only segment was taken this way returns the end-card result instead.
     */
    public boolean performPartialGeneration(ArrayList<ScriptItem> scriptItemList, boolean isLast) throws Exception {
        Log.d(LOGTAG, "[MBEAT][performPartialGeneration] performPartialGeneration++ media sample type =" 
                + mMediaSampleType);
        long time_prev = System.currentTimeMillis();
        long time_curr;
        boolean ret = false;

        switch(mMediaSampleType) {           
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_COLLABORATION:
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_COLLABORATION_RANDOM:
            if(updateMediaSegmentList(scriptItemList) == true) {
                if(mEnableNewOutro == false) {
                    if(isLast == true && mMediaSegmentList.size() > 0) {
                        // The segment duration divided by 1000 becomes the image duration, e.g.
                        // 3000000 gives 3000.
                        ret = createEndMediaItem(mMediaSegmentList.get(mMediaSegmentList.size() - 1).getMediaDuration() / 1000);
                        if(ret == true) {
                            // The segment is removed only when the end card was built, so a failed
                            // build keeps it as a normal cut.
                            mMediaSegmentList.remove(mMediaSegmentList.size() - 1);
                        }
                    }
                }
                
                Log.d(LOGTAG, "[MBEAT][performPartialGeneration] mMediaSegmentList size = " + mMediaSegmentList.size());
                
                // An empty list skips generation; ret then keeps false or the end-card result.
                if(mMediaSegmentList.size() > 0) {
                    ret = performPartialGenerationByCollaboration(scriptItemList, isLast);
                }
            }
            break;
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK:  
        case ZERO_EDITOR_MEDIA_SAMPLE_TYPE_TIMELINE_WITH_RANDOMPICK_RANDOM:
            if(updateMediaSegmentList(scriptItemList) == true) {
                if(mEnableNewOutro == false) {
                    if(isLast == true && mMediaSegmentList.size() > 0) {
                        ret = createEndMediaItem(mMediaSegmentList.get(mMediaSegmentList.size() - 1).getMediaDuration() / 1000);
                        if(ret == true) {
                            mMediaSegmentList.remove(mMediaSegmentList.size() - 1);
                        }
                    }                    
                }

                Log.d(LOGTAG, "[MBEAT][performPartialGeneration] mMediaSegmentList size = "+ mMediaSegmentList.size());
                
                if(mMediaSegmentList.size() > 0) {
                    ret = performPartialGenerationByTimeline(scriptItemList, isLast);
                }          
            }
            break;
        default:
            throw new Exception("Incorrect mMediaSampleType!!!");
        }    
        
        // The end card is added after all cuts of the last batch and takes the next clip position,
        // so it follows them even when generation returned false.
        if(mEnableNewOutro == false) {
            if(isLast == true) {            
                if(mEndMediaItem != null) {
                    mClipPosition++;
                    mEndMediaItem.setClipPosition(mClipPosition);
                }
                applyEndMediaItem();
            }
        }

        time_curr = System.currentTimeMillis();
        Log.d(LOGTAG, "[MBEAT][performPartialGeneration] performPartialGeneration time = " + (time_curr - time_prev));
        Log.d(LOGTAG, "[MBEAT][performPartialGeneration] performPartialGeneration--");        
        
        return ret;
    }
    
    /**
     * The same editor that was passed in, now holding the added audio track and items.
     */
    public HtcVideoEditorImpl getResult() {
        return mVideoEditor;
    }
    
    /**
     * Prefers the link of the highest-ranked item. It falls back to the latest item's link only
     * when no rank above zero was seen, and returns null before any batch has succeeded.
     */
    public String getCover() {
        String cover = null;

        if(mHighlightRankCover != null) {
            Log.d(LOGTAG, "[MBEAT][MPLV2] Get highlightRankCover: " + mHighlightRankCover);
            cover = mHighlightRankCover;
        } else {
            Log.d(LOGTAG, "[MBEAT][MPLV2] Get timeCover: " + mTimeCover);
            cover = mTimeCover;
        }

        return cover;
    }
    
    /**
     * Clears every audio track from the editor and adds one new background track: the file set by
     * setAudioPathFile if there is one, otherwise the theme's music file looked up by musicId.
     * Looping is turned off and ducking, volume, effect and mute are set. Calling it again
     * replaces the track instead of stacking a second one.
     */
    private boolean applyBackgroundMusic(int musicId) throws IOException {
        boolean ret = true;
        HtcAudioTrack audioTrackEx;
        MovieAudioTrack at = new MovieAudioTrack(musicId);

        if(at != null) {
            List<AudioTrack> audioTrackExs = mVideoEditor.getAllAudioTracks();
            // Each pass removes the track with the id of the first entry; the loop ends only if
            // the list returned by getAllAudioTracks shrinks with each removal.
            while (audioTrackExs.size() > 0) {
                mVideoEditor.removeAudioTrack(audioTrackExs.get(0).getId());
            }        

            if(mAudioPathFile != null) {
                audioTrackEx = new HtcAudioTrack(mVideoEditor, ApiService.generateId(), mAudioPathFile);                
            } else {
                audioTrackEx = new HtcAudioTrack(mVideoEditor, ApiService.generateId(), FileUtils.getAudioTrackFilename(at.getRawResourceId()));
            }            

            audioTrackEx.disableLoop();
            audioTrackEx.enableDucking(DUCK_THRESHOLD, DUCK_TRACK_VOLUME);
            audioTrackEx.setVolume(DEFAULT_AUDIO_TRACK_VOLUME);
            Log.d(LOGTAG, "[MBEAT][applyBackgroundMusic] audioTrackEx.getDuration() = " + audioTrackEx.getDuration());
            audioTrackEx.setAudioEffect(true);
            audioTrackEx.setMute(bAudioMute);
            
            // Both zero means no window, so the whole file is used; otherwise, e.g., start 2000000
            // and end 32000000 become 2000 and 32000.
            if(mAudioStartTimeUs != 0 || mAudioEndTimeUs != 0) {
                audioTrackEx.setExtractBoundaries(mAudioStartTimeUs / 1000, mAudioEndTimeUs / 1000);
            }

            mVideoEditor.addAudioTrack(audioTrackEx);
        } else {
            ret = false;
        }

        return ret;
    }
    
    /**
     * Returns the index of the next marked item after indexCurr (see the test below), or the list
     * size when none is left. Starting from -1 and calling once per cut walks the marked items in
     * order, e.g. types 1, 0, 3 give 0, then 2, then 3.
     */
    private int getNextTransitionScriptItemIndex(ArrayList<ScriptItem> scriptItemList, int indexCurr) {
        int indexNext = indexCurr + 1; 
        
        // Stop at the next script item whose transition type has bit 0 set
        while(indexNext < scriptItemList.size()) {
            if((scriptItemList.get(indexNext).getTransition().mType & 1) != 0) {
                break;
            }
            
            indexNext++;
        }
        
        return indexNext;
    }
    
    /**
     * Lets the timeline manager fill the parsed segments, may run doPostProcessing on the result,
     * then adds each cut's items to the editor under one shared clip position. It also writes each
     * item's kind into the script item for that cut. Returns false when there is no manager or a
     * cut has no items; items added before the empty cut stay in the editor, and cover candidates
     * are updated only on success.
     */
    private boolean performPartialGenerationByTimeline(ArrayList<ScriptItem> scriptItemList, boolean isLast) {
        boolean ret = true;
        int duration = 0;
        int index = -1;
        int count;
        MediaItem mediaItem;
        HashMap<Integer, ArrayList<MediaItem>> mediaItemListHT;

        if(mTimelineMediaSourceManager != null) {
            // Must run before getMediaItemListHT. The loop below reads the map with keys from 0 up
            // to the segment count minus one, so the manager's map must be keyed that way.
            mTimelineMediaSourceManager.process(mMediaSegmentList, mTargetGroupNumber, isLast);          
            mediaItemListHT = mTimelineMediaSourceManager.getMediaItemListHT();
            
            if(POST_PROCESSING_ENABLE == true) {
                // On success the merged map, segment list and script-list copy replace the locals;
                // on failure the manager's results are used unchanged.
                if(doPostProcessing(scriptItemList, mMediaSegmentList, mediaItemListHT, isLast) == true) {
                    mediaItemListHT = getPostProcessMediaItemListHT();
                    mMediaSegmentList = getPostProcessMediaSegmentList();
                    scriptItemList = getPostProcessScriptItemList();
                }
            }
            
            Log.d(LOGTAG, "[MBEAT][MPLV2] mMediaSegmentList.size() = " + mMediaSegmentList.size() + ", mediaItemListHT.size() = " + mediaItemListHT.size());
            
            for(count = 0; count < mMediaSegmentList.size(); count++) {
                mClipPosition++;
                
                duration = (int)(mMediaSegmentList.get(count).getMediaDuration() / 1000);
                // Skips script items whose bit 0 a merge cleared, so each cut lines up with its
                // own script item.
                index = getNextTransitionScriptItemIndex(scriptItemList, index);
                
                int subListSize = mediaItemListHT.get(count).size();
                // A cut with no items ends the loop and makes the whole call fail.
                if(subListSize <= 0) {
                    Log.d(LOGTAG, "[MBEAT][MPLV2][ByTimeline] No media is used in this script segment, " + " fail return!!"); 
                    ret = false;
                    break;
                }
                
                for(int i = 0; i < subListSize; i++) {
                    if(mediaItemListHT != null && count < mediaItemListHT.size()) {
                        mediaItem = mediaItemListHT.get(count).get(i);
                        
                        // Videos set mFinalType to 64 and get the stored volume and mute; images
                        // set 32 and pass their duo-effect type as the hint.
                        if(mediaItem instanceof MediaVideoItem) {                                
                            scriptItemList.get(index).getMediaSource().mFinalType = 64;
                            ((HtcMediaVideoItem)mediaItem).setVolume((int)mVideoAudioVolumePercentage);                        
                            ((HtcMediaVideoItem)mediaItem).setMute(mVideoAudioMute);
                            Log.d(LOGTAG, "[MBEAT][MPLV2][ByTimeline] cut # " + mMediaSegmentList.get(count).getIndex() 
                                        + ", view id: " + mediaItem.getClipLayoutId()
                                        + ", f_type: " + mMediaSegmentList.get(count).getMediaSource().mFinalType
                                        + ", duration: " + duration + " " + mediaItem.getFilename()
                                        + " B: " + ((MediaVideoItem)mediaItem).getBoundaryBeginTime()
                                        + " E: " + ((MediaVideoItem)mediaItem).getBoundaryEndTime());
                        } else {
                            scriptItemList.get(index).getMediaSource().mFinalType = 32;
                            scriptItemList.get(index).getMediaSource().setHint(mediaItem.getDuoEffectType());
                            Log.d(LOGTAG, "[MBEAT][MPLV2][ByTimeline] cut # " + mMediaSegmentList.get(count).getIndex() 
                                        + ", view id: " + mediaItem.getClipLayoutId()
                                        + ", f_type: " + mMediaSegmentList.get(count).getMediaSource().mFinalType
                                        + ", duration: " + duration + " " + mediaItem.getFilename()
                                        + ", hint: " + mediaItem.getDuoEffectType());
                        }      
    
                        // Every item of one cut carries the same clip position.
                        mediaItem.setClipPosition(mClipPosition);

                        // Only with the new outro does the last cut of the last batch get marked
                        // and added with the true flag; with the old outro the end card is added
                        // later instead.
                        if(mEnableNewOutro == true && isLast == true && count == mMediaSegmentList.size() - 1) {
                            mediaItem.setAsLastItem(true);
                            mVideoEditor.addMediaItem(mediaItem, true);
                        } else {
                            mVideoEditor.addMediaItem(mediaItem);
                        }
                    }
                }
            }
        } else {
            ret = false;
        }
        
        if(ret) {
            updateCoverCandidate(mTimelineMediaSourceManager.getFeedItemResult());
        }

        return ret;
    }
    
    /**
     * Collaboration counterpart of the timeline path. A first pass looks at three cuts at a time,
     * A, B and C with A oldest, and rebuilds the cut list. A short multi-item A absorbs B when C
     * has one item, is cut down to its first item when C has several, and is otherwise passed on.
     * A second pass adds each cut's items to the editor, taking one item per main view when the
     * cut has a layout and recording that layout in the script item.
     */
    private boolean performPartialGenerationByCollaboration(ArrayList<ScriptItem> scriptItemList, boolean isLast) {
        boolean ret = false;
        int duration = 0, durationA = 0, durationB = 0, durationC = 0;
        int count, i, cnt;
        MpovView mpovView;
        ArrayList<MpovView> mainMpovViewList = null;
        MediaItem mediaItem;
        // Script related
        MpovLayout mpovLayout;
        // Media Item Hash Table
        HashMap<Integer, ArrayList<MediaItem>> mediaItemListHT;
        // Media Segment  
        MediaSegment mediaSegmentA = null;
        MediaSegment mediaSegmentB = null;
        MediaSegment mediaSegmentC = null;
        // Post Processing Related
        HashMap<Integer, ArrayList<MediaItem>> postProcessMediaItemListHT;
        ArrayList<MediaItem> mediaItemListA = null;
        ArrayList<MediaItem> mediaItemListB = null;
        ArrayList<MediaItem> mediaItemListC = null;
        ArrayList<MediaSegment> postProcessMediaSegmentList;
        int cutCount = 0;

        // Without a manager nothing is added and false is returned.
        if(mCollaborationMediaSourceManager != null) {
            mCollaborationMediaSourceManager.process(mMediaSegmentList, mTargetGroupNumber, isLast);
            
            mediaItemListHT = mCollaborationMediaSourceManager.getMediaItemListHT();
            postProcessMediaItemListHT = new HashMap<Integer, ArrayList<MediaItem>>();
            postProcessMediaSegmentList = new ArrayList<MediaSegment>();
                
            if(POST_PROCESSING_ENABLE == true) {
                Log.d(LOGTAG, "[MBEAT][MPLV2][Before PP] mMediaSegmentList.size() = " + mMediaSegmentList.size() + ", mediaItemListHT.size() = " + mediaItemListHT.size());          

                // Counts marked script items the same way the main loop does. It is not advanced
                // for the first segment, so at each step it points at the item counted for cut B.
                int scriptIndex = -1;
            
                for(cnt = 0; cnt < mediaItemListHT.size(); cnt++) {
                    // The first two steps only fill the window; no cut is emitted until A exists
                    // at cnt 2.
                    if(cnt == 0) {
                        mediaSegmentB = null;
                        mediaSegmentC = mMediaSegmentList.get(cnt);
                        mediaItemListB = null;
                        mediaItemListC = mediaItemListHT.get(cnt);
                        durationA = 0;
                        durationB = 0;
                        durationC = (int)(mediaSegmentC.getMediaDuration() / 1000);
                    } else if(cnt == 1) {
                        mediaSegmentB = mediaSegmentC;
                        mediaSegmentC = mMediaSegmentList.get(cnt);
                        mediaItemListB = mediaItemListC;
                        mediaItemListC = mediaItemListHT.get(cnt);
                        durationA = 0;
                        durationB = durationC;
                        durationC = (int)(mediaSegmentC.getMediaDuration() / 1000);
                        
                        scriptIndex = getNextTransitionScriptItemIndex(scriptItemList, scriptIndex);
                    } else {
                        mediaSegmentA = mediaSegmentB;
                        mediaSegmentB = mediaSegmentC;
                        mediaSegmentC = mMediaSegmentList.get(cnt);
                        mediaItemListA = mediaItemListB;
                        mediaItemListB = mediaItemListC;
                        mediaItemListC = mediaItemListHT.get(cnt);
                        durationA = durationB;
                        durationB = durationC;
                        durationC = (int)(mediaSegmentC.getMediaDuration() / 1000);
                        
                        scriptIndex = getNextTransitionScriptItemIndex(scriptItemList, scriptIndex);
                        Log.d(LOGTAG, "[MPLV2] (durationA, durationB, durationC) = (" + durationA + ", " + durationB + ", " + durationC + ")");

                        // Short multi-item A next to a single-item C: B is folded into A, e.g. A
                        // of 1500 ms and B of 800 ms give A 2300 ms.
                        if(mediaSegmentA != null && mediaItemListA != null && durationA != 0 && mediaItemListA.size() > 1 && 
                                durationA < POST_PROCESSING_MPOV_DURATION_MIN && mediaItemListC.size() == 1) {
                            // Check if we can merge cut B to MPOV cut A?
                            Log.d(LOGTAG, "[MPLV2] Merge cut B to MPOV cut A!!");

                            for(int idx = 0; idx < mediaItemListA.size(); idx++) {
                                MediaItem mi = mediaItemListA.get(idx);
                                if(mi instanceof MediaVideoItem) {
                                    // Videos shorter than the new length keep their own end, e.g.
                                    // a 2000 ms video asked for 2300 ms is bounded at 0 to 1999;
                                    // images simply get the new duration.
                                    if(mi.getDuration() < durationA + durationB) {
                                        ((HtcMediaVideoItem) mi).setExtractBoundaries(0, mi.getDuration() - 1);
                                    } else {
                                        ((HtcMediaVideoItem) mi).setExtractBoundaries(0, durationA + durationB);
                                    }
                                } else {
                                    ((HtcMediaImageItem)mi).setDuration(durationA + durationB);
                                }
                            }

                            // Clearing the transition type drops bit 0, so later scans skip B's
                            // script item and the script stays aligned with the shorter cut list.
                            // This ScriptItem object belongs to the caller's list.
                            scriptItemList.get(scriptIndex).getTransition().mType = 0;
                            // A now runs to B's end time.
                            mediaSegmentA.setEndTime(mediaSegmentB.getEndTime());
                            
                            postProcessMediaSegmentList.add(mediaSegmentA);                        
                            postProcessMediaItemListHT.put(cutCount, mediaItemListA);
                            cutCount++;
                            //reset cut temp variables
                            durationB = 0;
                            // With B emptied, the next step sees A as null and skips it, so B is
                            // not emitted a second time.
                            mediaItemListB = null;
                            mediaSegmentB = null;
                        } else if(mediaSegmentA != null && mediaItemListA != null && durationA != 0 && mediaItemListA.size() > 1 && 
                                durationA < POST_PROCESSING_MPOV_DURATION_MIN && mediaItemListC.size() > 1) {
                            // Check if we can patch MPOV cut A to be normal cut? Normal cut has only one video
                            Log.d(LOGTAG, "[MPLV2] Change MPOV cut A to normal cut!!");
                            
                            // Removes entries from the back down to index 1, keeping only the
                            // first item. The layout is then cleared so the main loop treats A as
                            // a single-item cut.
                            for(int idx = mediaItemListA.size() - 1; idx >= 1; idx--) {
                                mediaItemListA.remove(idx);
                            }
                            
                            mediaSegmentA.setMpovLayout(null);
                            postProcessMediaSegmentList.add(mediaSegmentA);                        
                            postProcessMediaItemListHT.put(cutCount, mediaItemListA);
                            cutCount++;
                        } else if(mediaSegmentA != null && mediaItemListA != null && durationA != 0) {
                            Log.d(LOGTAG, "[MPLV2] Pass normal cut!!");

                            postProcessMediaSegmentList.add(mediaSegmentA);                        
                            postProcessMediaItemListHT.put(cutCount, mediaItemListA);
                            cutCount++;
                        } else {
                            // Reached for an A that a merge in the step before emptied.
                            Log.d(LOGTAG, "[MPLV2] Skip merged cut!!");
                        }
                    }
                }
                    
                // The loop never emits the last two cuts, so they are appended here. A
                // single-segment batch yields only C; otherwise B is added when it was not merged
                // away, followed by C.
                if(mediaItemListHT.size() == 1) { 
                    postProcessMediaItemListHT.put(cutCount, mediaItemListC);
                    postProcessMediaSegmentList.add(mediaSegmentC);
                } else {
                    if(mediaItemListB != null) {
                        postProcessMediaSegmentList.add(mediaSegmentB);
                        postProcessMediaItemListHT.put(cutCount, mediaItemListB);
                        cutCount++;
                    }
                    if(mediaItemListC != null) {
                        postProcessMediaSegmentList.add(mediaSegmentC);
                        postProcessMediaItemListHT.put(cutCount, mediaItemListC);
                    }
                }

                // The rebuilt lists are used only if both are non-empty and the same length;
                // otherwise the manager's output is kept. E.g. an empty batch yields two empty
                // lists and keeps the originals.
                if(postProcessMediaItemListHT.size() > 0 && postProcessMediaSegmentList.size() > 0 && 
                        postProcessMediaItemListHT.size() == postProcessMediaSegmentList.size()) {
                    Log.d(LOGTAG, "[MPLV2] MERGE CUT FLOW SUCCESS!!!");
                    mediaItemListHT = postProcessMediaItemListHT;
                    mMediaSegmentList = postProcessMediaSegmentList;
                } else {
                    Log.d(LOGTAG, "[MPLV2] MERGE CUT FLOW FAIL!!! Should NOT happens!!!");
                }
            }
            
            // Restarts from -1 so the scan walks the marked items again, now skipping those
            // cleared above.
            int scriptIndex = -1;

            Log.d(LOGTAG, "[MBEAT][MPLV2] mMediaSegmentList.size() = " + mMediaSegmentList.size() + ", mediaItemListHT.size() = " + mediaItemListHT.size());
            
            for(count = 0; count < mMediaSegmentList.size(); count++) {
                mClipPosition++;
                
                duration = (int)(mMediaSegmentList.get(count).getMediaDuration() / 1000);
                scriptIndex = getNextTransitionScriptItemIndex(scriptItemList, scriptIndex);
                mainMpovViewList = new ArrayList<MpovView>();

                mpovLayout = mMediaSegmentList.get(count).getMpovLayout();
                // Collects only the main views of this cut's layout; for a cut without a layout
                // the list stays empty.
                if(mpovLayout != null) {
                    Log.d(LOGTAG, "[MPLV2] mpovLayout.getMpovViewNumber() = " + mpovLayout.getMpovViewNumber());
                    for(i = 0; i < mpovLayout.getMpovViewNumber(); i++) {
                        if(mpovLayout.getMpovView(i).isMainView() == true) {
                            mainMpovViewList.add(mpovLayout.getMpovView(i));
                        }
                    }
                }
                
                // Read before the loop below removes items, so it fixes how many items this cut
                // adds.
                int subListSize = mediaItemListHT.get(count).size();
                Log.d(LOGTAG, "[MPLV2] mainMpovViewList.size() = " + mainMpovViewList.size() + ", subListSize = " + subListSize);

                if(subListSize <= 0) {
                    Log.d(LOGTAG, "[MBEAT][MPLV2][ByCollaboration] No media is used in this script segment, " + " fail return!!"); 
                    return false;
                }
                
                for(i = 0; i < subListSize; i++) {
                    if(mediaItemListHT != null && count < mediaItemListHT.size()) {                        
                        mediaItem = null;

                        // With a layout, each pass pairs the i-th main view with the current front
                        // of the cut's list and removes that item. The layout needs at least as
                        // many main views as the cut has items, or get(i) throws.
                        if(mMediaSegmentList.get(count).getMpovLayout() != null) {
                            mpovView = mainMpovViewList.get(i);
                            
                            int size = mediaItemListHT.get(count).size();
                            // mainMpovViewList holds only main views, so the first pass takes and
                            // removes index 0 and breaks.
                            for(cnt = 0; cnt < size; cnt++) {
                                if(mpovView.isMainView() == true) {
                                    mediaItem = mediaItemListHT.get(count).get(cnt);
                                    mediaItemListHT.get(count).remove(cnt);
                                    break;
                                }
                            }
                        } else {
                            // Without a layout, items are read in place by index.
                            mediaItem = mediaItemListHT.get(count).get(i);
                        }
                        
                        // With a layout, the script item gets 96, the layout's view count and the
                        // layout itself, whatever the item kind; without one it gets 64 for a
                        // video and 32 for an image. Only videos get the stored volume and mute.
                        if(mediaItem instanceof MediaVideoItem) {                                
                            if(mpovLayout != null) {
                                scriptItemList.get(scriptIndex).getMediaSource().mFinalType = 96;
                                scriptItemList.get(scriptIndex).getMediaSource().mNumberInLayout = 
                                        mMediaSegmentList.get(count).getMpovLayout().getMpovViewNumber();
                                scriptItemList.get(scriptIndex).getMediaSource().mMpovLayout = 
                                        mMediaSegmentList.get(count).getMpovLayout();
                            } else {
                                scriptItemList.get(scriptIndex).getMediaSource().mFinalType = 64;
                            }

                            ((HtcMediaVideoItem)mediaItem).setVolume((int)mVideoAudioVolumePercentage);
                            ((HtcMediaVideoItem)mediaItem).setMute(mVideoAudioMute);
                            
                            Log.d(LOGTAG, "[MBEAT][MPLV2][ByCollaboration] cut # " + mMediaSegmentList.get(count).getIndex() 
                                        + ", view id: " + mediaItem.getClipLayoutId()
                                        + ", f_type: " + mMediaSegmentList.get(count).getMediaSource().mFinalType
                                        + ", duration: " + duration + " " + mediaItem.getFilename()
                                        + " B: " + ((MediaVideoItem)mediaItem).getBoundaryBeginTime()
                                        + " E: " + ((MediaVideoItem)mediaItem).getBoundaryEndTime());
                        } else {
                            if(mpovLayout != null) {
                                scriptItemList.get(scriptIndex).getMediaSource().mFinalType = 96;
                                scriptItemList.get(scriptIndex).getMediaSource().mNumberInLayout =
                                        mMediaSegmentList.get(count).getMpovLayout().getMpovViewNumber();
                                scriptItemList.get(scriptIndex).getMediaSource().mMpovLayout =
                                        mMediaSegmentList.get(count).getMpovLayout();
                            } else {
                                scriptItemList.get(scriptIndex).getMediaSource().mFinalType = 32;
                            }

                            Log.d(LOGTAG, "[MBEAT][MPLV2][ByCollaboration] cut # " + mMediaSegmentList.get(count).getIndex() 
                                        + ", view id: " + mediaItem.getClipLayoutId()
                                        + ", f_type: " + mMediaSegmentList.get(count).getMediaSource().mFinalType
                                        + ", duration: " + duration + " " + mediaItem.getFilename());
                        }      
    
                        // All items of one cut share the clip position taken at the start of the
                        // cut; unlike the timeline path, none is marked as the last item.
                        mediaItem.setClipPosition(mClipPosition);
                        mVideoEditor.addMediaItem(mediaItem);
                    }
                }
            }
            
            // Reached only when every cut had items; an empty cut returns false above and skips
            // the cover update.
            ret = true;
        } else {
            ret = false;
        }

        if(ret) {            
            updateCoverCandidate(mCollaborationMediaSourceManager.getFeedItemResult());
        }

        return ret;
    }
    
    /**
     * Parses the batch into mMediaSegmentList and sets mTargetGroupNumber from the span between
     * the first segment's start and mProjectEndTimeUs. Returns false only for a null list. Parser
     * errors, and an empty parse result through get(0), are logged and rethrown.
     */
    private boolean updateMediaSegmentList(ArrayList<ScriptItem> scriptItemList) throws Exception {
        boolean ret = false;		
        ScriptParser parser = new ScriptParser(mContext);
        
        try {
            if(scriptItemList != null) {    
                parser.setScriptItemList(scriptItemList);
                parser.parseMediaSegmentList();
                mMediaSegmentList = parser.getMediaSegmentList();
                long lastTimeUs = mMediaSegmentList.get(0).getStartTime();
                Log.d(LOGTAG, "[MBEAT][updateMediaSegmentList] lastTimeUs = " + lastTimeUs + "; mProjectEndTimeUs = " + mProjectEndTimeUs);                
                if(mProjectEndTimeUs > lastTimeUs) {
                    // E.g. start 2000000 and end 7500000 give a span of 5500000, which is not a
                    // whole multiple, so the count is 5 + 1 = 6; an end of 7000000 gives exactly
                    // 5.
                    if(((mProjectEndTimeUs - lastTimeUs) % MEDIA_SEGMENT_DURATION_MIN) != 0) {
                        mTargetGroupNumber = (int)((mProjectEndTimeUs - lastTimeUs) / MEDIA_SEGMENT_DURATION_MIN) + 1;
                    } else {
                        mTargetGroupNumber = (int)((mProjectEndTimeUs - lastTimeUs) / MEDIA_SEGMENT_DURATION_MIN);
                    }
                } else {
                    // An end at or before the first start gives no groups.
                    mTargetGroupNumber = 0;
                }

                ret = true;
            } 
        } catch (Exception e) {
            Log.d(LOGTAG, "[MBEAT][updateMediaSegmentList] e = " + e);
            e.printStackTrace();
            throw e;
        }
        
        return ret;
    }
    
    /**
     * Scans the items a manager used and keeps, across all batches, the link of the highest
     * highlight rank and the link of the latest publication time. Strict comparisons keep the
     * earlier item on ties. Null entries are skipped, but the list itself must not be null.
     */
    private void updateCoverCandidate(ArrayList<FeedItem> itemList) {
        for(int cnt = 0; cnt < itemList.size(); cnt++) {
            FeedItem item = itemList.get(cnt);
            if(item != null) {
                double highlightRank = item.getHighlightRank();
                long time = item.getPubDate().getTime();
                
                if(highlightRank > mMaxHighlightRank) {
                    mMaxHighlightRank = highlightRank;
                    mHighlightRankCover = item.getLink();
                    Log.d(LOGTAG, "[MPLV2] Update HighlightRank cover to " + mHighlightRankCover + ", highlightRank = " + highlightRank + ", itemIndex = " + cnt);
                }

                if(time > mMaxTime) {
                    mMaxTime = time;
                    mTimeCover = item.getLink();
                    Log.d(LOGTAG, "[MPLV2] Update Time cover to " + mTimeCover + ", time = " + time + ", itemIndex = " + cnt);
                }
            }
        }        
    }
    
    /**
     * The three getters and setters below only pass values between doPostProcessing and
     * performPartialGenerationByTimeline.
     */
    private HashMap<Integer, ArrayList<MediaItem>> getPostProcessMediaItemListHT() {
        return (mPostProcessMediaItemListHT);
    }
    
    private void setPostProcessMediaItemListHT(HashMap<Integer, ArrayList<MediaItem>> mediaItemListHT) {
        mPostProcessMediaItemListHT = mediaItemListHT;
    }
    
    private ArrayList<MediaSegment> getPostProcessMediaSegmentList() {
        return (mPostProcessMediaSegmentList);
    }
    
    private void setPostProcessMediaSegmentList(ArrayList<MediaSegment> mediaSegmentList) {
        mPostProcessMediaSegmentList = mediaSegmentList;
    }
    
    private ArrayList<ScriptItem> getPostProcessScriptItemList() {
        return (mPostProcessScriptItemList);
    }

    private void setPostProcessScriptItemList(ArrayList<ScriptItem> scriptItemList) {
        mPostProcessScriptItemList = scriptItemList;
    }   
    
    /**
     * Returns false for any arguments. doPostProcessing merges two cuts only when this returns
     * true, so with it every cut passes through as is.
     */
    private boolean checkMergeCondition(ArrayList<MediaItem> miList, int durationA, int durationB, 
            boolean isLastCut) {
        return (false);
    }
    
    /**
     * Timeline merge pass over pairs of neighbouring cuts, A then B. When merging is allowed, B's
     * length is added to A, B's script transition is cleared and B is dropped; otherwise A is
     * emitted unchanged, and the last B is appended after the loop. Results go to the mPostProcess
     * fields, and true is returned only when the rebuilt map and segment list are non-empty and
     * equal in size. The segments, items and script items of the inputs are changed in place.
     */
    private boolean doPostProcessing(ArrayList<ScriptItem> scriptItemList, List<MediaSegment>  mediaSegmentList, 
            HashMap<Integer, ArrayList<MediaItem>>  mediaItemListHT, boolean isLast) {
        boolean ret = false;
        int cnt, idx;
        HashMap<Integer, ArrayList<MediaItem>> postProcessMediaItemListHT;
        ArrayList<MediaItem> mediaItemListA = null;
        ArrayList<MediaItem> mediaItemListB = null;
        MediaSegment mediaSegmentA = null;
        MediaSegment mediaSegmentB = null;
        ArrayList<MediaSegment> postProcessMediaSegmentList;
        ArrayList<ScriptItem> postProcessScriptItemList;
        int durationA = 0, durationB = 0;
        int cutCount = 0;
        int scriptIndex = -1;
        boolean isFirstCutIgnore;
        boolean isLastCut;

        postProcessMediaItemListHT = new HashMap<Integer, ArrayList<MediaItem>>();
        postProcessMediaSegmentList = new ArrayList<MediaSegment>();
        postProcessScriptItemList = new ArrayList<ScriptItem>();
        // A new list holding the same ScriptItem objects, so clearing a transition type here also
        // changes the caller's items.
        postProcessScriptItemList.addAll(scriptItemList);
        
        Log.d(LOGTAG, "[MBEAT][MPLV2][Before PP] mediaSegmentList.size() = " + mediaSegmentList.size() + ", mediaItemListHT.size() = " + mediaItemListHT.size());          

        for(cnt = 0; cnt < mediaItemListHT.size(); cnt++) {
            // The first segment only fills B; its script item is counted so scriptIndex stays on
            // B's item.
            if(cnt == 0) {
                mediaSegmentB = mediaSegmentList.get(cnt);
                mediaItemListB = mediaItemListHT.get(cnt);
                durationB = (int)(mediaSegmentB.getMediaDuration() / 1000);
                scriptIndex = getNextTransitionScriptItemIndex(postProcessScriptItemList, scriptIndex);
            } else {
                mediaSegmentA = mediaSegmentB;
                mediaSegmentB = mediaSegmentList.get(cnt);
                mediaItemListA = mediaItemListB;
                mediaItemListB = mediaItemListHT.get(cnt);
                durationA = durationB;
                durationB = (int)(mediaSegmentB.getMediaDuration() / 1000);
                
                scriptIndex = getNextTransitionScriptItemIndex(postProcessScriptItemList, scriptIndex);

                // Marks the final pair of the last batch for checkMergeCondition.
                isLastCut = false;
                if(isLast == true) {
                    if(cnt == mediaItemListHT.size() - 1) {
                        isLastCut = true;
                    }
                }
                
                isFirstCutIgnore = false;
                // When the music starts after zero, the first cut is never merged with the second.
                if(cnt == 1 && mFirstCut == 1) {
                    isFirstCutIgnore = true;
                }

                Log.d(LOGTAG, "[MPLV2] (durationA, durationB, isFirstCutIgnore) = (" + durationA + ", " + durationB + ", " + isFirstCutIgnore + ")");
                
                // B must exist and not be fixed, and every check before checkMergeCondition must
                // hold for that method to be asked at all.
                if(mediaSegmentA != null && mediaItemListA != null && durationA != 0 && mediaSegmentB != null && 
                        mediaSegmentB.getFixed() == false && isFirstCutIgnore == false && 
                        checkMergeCondition(mediaItemListA, durationA, durationB, isLastCut) == true) {
                    Log.d(LOGTAG, "[MPLV2] Merge cut B to cut A!!");

                    // Same lengthening as in the collaboration pass: videos are bounded at their
                    // own end when shorter than A plus B, and images get the summed duration.
                    for(idx = 0; idx < mediaItemListA.size(); idx++) {
                        MediaItem mi = mediaItemListA.get(idx);
                        if(mi instanceof MediaVideoItem) {
                            if(mi.getDuration() < durationA + durationB) {
                                ((HtcMediaVideoItem) mi).setExtractBoundaries(0, mi.getDuration() - 1);
                            } else {
                                ((HtcMediaVideoItem) mi).setExtractBoundaries(0, durationA + durationB);
                            }
                        } else {
                            ((HtcMediaImageItem)mi).setDuration(durationA + durationB);
                        }
                    }

                    // B's script item loses bit 0, so later scans skip it and stay aligned with
                    // the merged list.
                    postProcessScriptItemList.get(scriptIndex).getTransition().mType = 0;
                    mediaSegmentA.setEndTime(mediaSegmentB.getEndTime());
                    
                    postProcessMediaSegmentList.add(mediaSegmentA);                        
                    postProcessMediaItemListHT.put(cutCount, mediaItemListA);
                    cutCount++;
                    //reset cut temp variables
                    durationB = 0;
                    // A null B makes the next step skip its A, so the merged cut is emitted only
                    // once.
                    mediaItemListB = null;
                    mediaSegmentB = null;
                } else {
                    if(mediaSegmentA != null && mediaItemListA != null && durationA != 0) {
                        Log.d(LOGTAG, "[MPLV2] Pass normal cut!!");

                        postProcessMediaSegmentList.add(mediaSegmentA);                        
                        postProcessMediaItemListHT.put(cutCount, mediaItemListA);
                        cutCount++;
                    } else {
                        Log.d(LOGTAG, "[MPLV2] Skip merged cut!!");
                    }
                }
            }
        }
        
        // The loop emits only the A of each pair, so the last B still left is added here; it is
        // null when the final pair was merged.
        if(mediaItemListB != null) {
            postProcessMediaSegmentList.add(mediaSegmentB);
            postProcessMediaItemListHT.put(cutCount, mediaItemListB);
            cutCount++;
        }
        
        // An empty input leaves both lists empty, so false is returned and the fields keep their
        // earlier values.
        if(postProcessMediaItemListHT.size() > 0 && postProcessMediaSegmentList.size() > 0 && 
                postProcessMediaItemListHT.size() == postProcessMediaSegmentList.size()) {
            Log.d(LOGTAG, "[MPLV2] MERGE CUT FLOW SUCCESS!!!");
            setPostProcessMediaItemListHT(postProcessMediaItemListHT);
            setPostProcessMediaSegmentList(postProcessMediaSegmentList);
            setPostProcessScriptItemList(postProcessScriptItemList);
            ret = true;
        } else {
            Log.d(LOGTAG, "[MPLV2] MERGE CUT FLOW FAIL!!! Should NOT happens!!!");
        }

        return (ret);      
    }

    
    /**
     * Builds an editor item from a feed entry: data type 1 becomes a video and 0 an image with
     * zero duration. Any other type, or a failed construction, gives null.
     */
    private MediaItem getMediaItemForMpov(FeedItem feed) {
        MediaItem mi = null;
        
        if(feed.getDataType() == 1) {
            try {
                mi = new HtcMediaVideoItem(mVideoEditor, ApiService.generateId(), feed.getLink(), 0, feed);
            } catch (Exception e) {
                Log.d(LOGTAG, "[MTimeline][addMediaData] Create video MediaItem fail!!");
                e.printStackTrace();
                mi = null;
            }
        } else if(feed.getDataType() == 0) {
            try {
                mi = new HtcMediaImageItem(mVideoEditor, ApiService.generateId(), feed.getLink(), 0L, 0, feed);
            } catch (Exception e) {
                Log.d(LOGTAG, "[MTimeline][addMediaData] Create image MediaItem fail!!");
                e.printStackTrace();
                mi = null;
            }
        }
        
        return (mi);
    }
}
