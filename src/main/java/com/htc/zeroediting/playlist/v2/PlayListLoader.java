/*
 * Rebuilds an editing project from the videoeditor.xml file in a project folder and feeds it into
 * an HtcVideoEditorImpl in stages. preparePartialLoad must run first: it makes a fresh map and
 * reads the XML, grouping each media_item entry by its clip position and summing their lengths.
 * For an audio_track entry that has a filename, it also replaces the editor's audio tracks with
 * that background music. Each performPartialLoad call then turns the script items into media
 * segments and, for as many segments as it gets, builds image or video items from the next clip
 * positions in the map and adds them to the editor. A shared index carries the position reached
 * from one call to the next, and getResult hands back the same editor.
 */
package com.htc.zeroediting.playlist.v2;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaImageItem;
import com.android.media.videoeditor.MediaVideoItem;
import com.htc.zeroediting.framework.HtcAudioTrack;
import com.htc.zeroediting.framework.HtcMediaImageItem;
import com.htc.zeroediting.framework.HtcMediaVideoItem;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.control.MediaSegment;
import com.htc.zeroediting.script.control.ScriptParser;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.MovieAudioTrack;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one loading session. Calling preparePartialLoad again discards the grouped items and
 * restarts the clip index at zero, while the editor keeps whatever items were already added to it.
 */
public class PlayListLoader {

    private static final String LOGTAG = "PlayListLoader";

    /**
     * Element and attribute names of the project file. loadFromXml acts only on media_item and
     * audio_track elements; its branches for the other element names do nothing.
     */
    protected static final String TAG_PROJECT = "project";
    protected static final String TAG_MEDIA_ITEMS = "media_items";
    protected static final String TAG_MEDIA_ITEM = "media_item";
    protected static final String TAG_TRANSITIONS = "transitions";
    protected static final String TAG_TRANSITION = "transition";
    protected static final String TAG_OVERLAYS = "overlays";
    protected static final String TAG_OVERLAY = "overlay";
    protected static final String TAG_OVERLAY_USER_ATTRIBUTES = "overlay_user_attributes";
    protected static final String TAG_EFFECTS = "effects";
    protected static final String TAG_EFFECT = "effect";
    protected static final String TAG_AUDIO_TRACKS = "audio_tracks";
    protected static final String TAG_AUDIO_TRACK = "audio_track";
    protected static final String ATTR_FILENAME = "filename";
    protected static final String ATTR_REGENERATE_PCM = "regeneratePCMFlag";
    protected static final String ATTR_LOOP = "loop";
    protected static final String ATTR_MUTED = "muted";
    protected static final String ATTR_VOLUME = "volume";
    protected static final String ATTR_DUCKED_TRACK_VOLUME = "ducking_volume";
    protected static final String ATTR_DUCK_ENABLED = "ducking_enabled";
    protected static final String ATTR_DUCK_THRESHOLD = "ducking_threshold";
    protected static final String ATTR_AUDIO_WAVEFORM_FILENAME = "waveform";
    protected static final String ATTR_ID = "id";
    protected static final String ATTR_START_TIME = "start_time";
    protected static final String ATTR_END_TIME = "end_time";
    protected static final String ATTR_DURATION = "duration";
    protected static final String ATTR_RENDERING_MODE = "rendering_mode";
    protected static final String ATTR_BEGIN_TIME = "begin_time";
    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_CLIP_POSITION = "clip_position";
    protected static final String ATTR_CLIP_LAYOUT_ID = "clip_layout_id";
    protected static final String ATTR_DUO_EFFECT_TYPE = "duo_effect_type";
    protected static final String ATTR_DUO_EFFECT_SUB_TYPE = "duo_effect_sub_type";
    protected static final String ATTR_DUAL_LENS_DEPTH_MAP = "dual_lens_depth_map";
    protected static final String ATTR_IS_LAST_MEDIA_ITEM = "is_last_media_item";
    protected static final String ATTR_ASPECT_RATIO = "aspect_ratio";
    /**
     * Name of the project file that loadFromXml opens inside mProjectPath.
     */
    protected static final String PROJECT_FILENAME = "videoeditor.xml";

    /**
     * Settings applied to every background track in applyBackgroundMusic: volume 100, and ducking
     * with threshold 20 and ducked volume 65, passed to enableDucking in that order.
     */
    private static final int DEFAULT_AUDIO_TRACK_VOLUME = 100;
    private static final int DUCK_TRACK_VOLUME = 65;
    private static final int DUCK_THRESHOLD = 20;

    private HtcVideoEditorImpl mVideoEditor = null;
    private Context mContext = null;
    private String mProjectPath = null;
    /*path and filename for BG audio music*/
    private String mAudioPathFile;
    /*Variables for Audio processing.*/
    private HashMap<Integer, ArrayList<MediaItemInformation>> mMediaItemInformationListHT;
    /**
     * Next clip position to load and the key looked up in the map of grouped items. It keeps its
     * value between performPartialLoad calls, so each call resumes where the previous one stopped.
     */
    private int mMediaItemInformationListHTIndex = 0;
    /**
     * Segments from the latest script parse; loading uses only their count, plus their index and
     * source type for logging.
     */
    private List<MediaSegment> mMediaSegmentList;
    /**
     * Background music extract window in microseconds; when both are zero, no boundaries are set
     * on the track.
     */
    private long mAudioStartTimeUs = 0;
    private long mAudioEndTimeUs = 0;
    private boolean bAudioMute = false;
    /**
     * Volume and mute given to every video item, replacing the per-item values from the XML; by
     * default video sound is muted.
     */
    private long mVideoAudioVolumePercentage = 100;
    private boolean mVideoAudioMute = true;
    /**
     * Total project length in milliseconds, worked out by loadFromXml.
     */
    private long mMediaItemLengthMs = 0;

    /**
     * Only stores references; nothing is read until preparePartialLoad runs.
     */
    public PlayListLoader(Context context, HtcVideoEditorImpl videoEditor, String projectPath) {
        mMediaSegmentList = null;
        mContext = context;
        mVideoEditor = videoEditor;
        mProjectPath = projectPath;
    }

    /**
     * Times are in microseconds, and applyBackgroundMusic divides them by 1000 before use.
     * loadFromXml calls this with the audio_track times, overwriting any values a caller set
     * earlier.
     */
    public void setAudioPathFile(String pathFile, long startTimeUs, long endTimeUs){
        Log.d(LOGTAG, "[MBEAT][setAudioPathFile] Start Time: " + startTimeUs + " us, End Time: " + endTimeUs + " us, Audio File: " + pathFile);

        mAudioPathFile = pathFile;
        mAudioStartTimeUs = startTimeUs;
        mAudioEndTimeUs = endTimeUs;
    }

    /**
     * Read when applyBackgroundMusic builds the track, so it must be set before preparePartialLoad
     * to affect the music loaded from the XML.
     */
    public void setAudioMute(boolean mute){
        Log.d(LOGTAG, "[MBEAT][setAudioMute] Mute: " + mute);
        bAudioMute = mute;
    }
    /**
     * Stored only; applied to video items as performPartialLoad creates them, so items already in
     * the editor keep their old settings.
     */
    public void setAudioVideoVolume(long volumePercentage, boolean mute){
        mVideoAudioVolumePercentage = volumePercentage;
        mVideoAudioMute = mute;
    }
    public long getAudioStartTimeUs(){
        return mAudioStartTimeUs;
    }
    public long getAudioEndTimeUs(){
        return mAudioEndTimeUs;
    }

    /**
     * Must run before performPartialLoad, which reads the map made here. It throws if the file is
     * missing, the XML is malformed, a media item is bad (IllegalArgumentException) or the audio
     * track fails (IOException).
     */
    public void preparePartialLoad(ArrayList<ScriptItem> scriptItemList) throws Exception {
        Log.d(LOGTAG, "[MBEAT] preparePartialLoad++");

        // A fresh map each time, so entries from an earlier load never mix with this one.
        mMediaItemInformationListHT = new HashMap<Integer, ArrayList<MediaItemInformation>>();
        mMediaItemInformationListHT.clear();

        // Loading restarts at clip position 0.
        mMediaItemInformationListHTIndex = 0;
        /*load parameter from xml file*/
        loadFromXml();

        Log.d(LOGTAG, "[MBEAT] preparePartialLoad--");
    }

    /**
     * Returns false when the list is null, the parse yields no segments, or a needed clip position
     * is absent from the map; parse errors are rethrown to the caller. isLast marks the call that
     * carries the final batch.
     */
    public boolean performPartialLoad(ArrayList<ScriptItem> scriptItemList, boolean isLast) throws Exception {

        Log.d(LOGTAG, "[MBEAT] performPartialLoad++");

        boolean isSuccessfulGenerated = false;

        if(updateMediaSegmentList(scriptItemList)) {
        Log.d(LOGTAG, "[MBEAT][performPartialGeneration] mMediaSegmentList size = " + mMediaSegmentList.size());

        // With zero segments nothing is loaded and the shared index does not move.
        if(mMediaSegmentList.size()>0)
        {
            isSuccessfulGenerated = performPartialLoadMediaItem(scriptItemList, isLast);
        }
        }

        Log.d(LOGTAG, "[MBEAT] performPartialLoad--");

        return isSuccessfulGenerated;
    }

    /**
     * Returns the same editor passed to the constructor, now holding the items and music added so
     * far.
     */
    public HtcVideoEditorImpl getResult(){
        return mVideoEditor;
    }

    /**
     *   Apply background music
     *
     * @param musicId The resource id of the raw audio file
     * @throws IOException If the file can't be open
     */
    private boolean applyBackgroundMusic(int musicId) throws IOException {

        // musicId is used only when no path was set: its raw resource id gives the file name
        // through FileUtils. loadFromXml passes 0 after setting a path, so the path branch is
        // taken there.
        final MovieAudioTrack at;
        HtcAudioTrack audioTrackEx;
        boolean result = false;

        at = new MovieAudioTrack(musicId);
        if (at != null) {
            // Existing tracks are removed before the new one is added, so the editor ends with
            // this track as its background music.
            List<AudioTrack> audioTrackExs = mVideoEditor.getAllAudioTracks();
            /* Remove all audio tracks previously added */
            while (audioTrackExs.size() > 0) {
                mVideoEditor.removeAudioTrack(audioTrackExs.get(0).getId());
            }

            // A path set through setAudioPathFile takes priority over the resource file.
            if(mAudioPathFile!=null){
                audioTrackEx = new HtcAudioTrack(mVideoEditor, ApiService.generateId(), mAudioPathFile);
            }
            else{
                audioTrackEx = new HtcAudioTrack(mVideoEditor, ApiService.generateId(),
                    FileUtils.getAudioTrackFilename(at.getRawResourceId()));
            }

            // Fixed settings for every track: no looping, ducking, and full volume.
            audioTrackEx.disableLoop();
            audioTrackEx.enableDucking(DUCK_THRESHOLD, DUCK_TRACK_VOLUME);
            audioTrackEx.setVolume(DEFAULT_AUDIO_TRACK_VOLUME);
            Log.d(LOGTAG, "[MBEAT][applyBackgroundMusic] audioTrackEx.getDuration() = "+ audioTrackEx.getDuration());
            audioTrackEx.setAudioEffect(true);
            /*According to bAudioMute status*/
            audioTrackEx.setMute(bAudioMute);

            // Boundaries are set only when either time is non-zero, and they go in as
            // milliseconds. Example: an XML begin_time of 2500 is stored as 2500000 us and comes
            // back here as 2500.
            if(mAudioStartTimeUs != 0 || mAudioEndTimeUs !=0){
                audioTrackEx.setExtractBoundaries(mAudioStartTimeUs/1000, mAudioEndTimeUs/1000);
            }

            mVideoEditor.addAudioTrack(audioTrackEx);
            // The result is true whenever the track was added; failures surface as exceptions
            // instead.
            result = true;
        }
        return result;
    }

    /**
     * Walks one clip position per media segment, starting at the shared index. Each position may
     * hold several items, and each is built and added in file order. An IOException on one item is
     * logged and that item is skipped, while the rest and the index still move on. A position
     * missing from the map ends the method with false.
     */
    private boolean performPartialLoadMediaItem(ArrayList<ScriptItem> scriptItemList, boolean isLast){

        HtcMediaImageItem currentMediaItem;
        HtcMediaVideoItem currentVideoItem;

        Log.d(LOGTAG, "[MBEAT][MPLV2] mMediaItemInformationListHT.size() = "+ mMediaItemInformationListHT.size());

        /*For each media segment*/
        for(int cnt = 0; cnt < mMediaSegmentList.size(); cnt++){
            /*Load the media items stored for the current clip position from the HashMap*/
            if (mMediaItemInformationListHT.containsKey(mMediaItemInformationListHTIndex)) {

                ArrayList<MediaItemInformation> miInfoList = mMediaItemInformationListHT.get(mMediaItemInformationListHTIndex);

                MediaItemInformation miInfo;

                /*A clip position may hold several clips, load all of them*/
                for (int idx = 0; idx < miInfoList.size(); idx++) {
                    miInfo = miInfoList.get(idx);

                    // The type string is the simple class name recorded in the XML; both the base
                    // and the Htc name count as an image.
                    if (MediaImageItem.class.getSimpleName().equals(miInfo.mType) || HtcMediaImageItem.class.getSimpleName().equals(miInfo.mType)) {

                        try {
                            /*Load HtcMediaImageItem*/
                            currentMediaItem = new HtcMediaImageItem(mVideoEditor, miInfo.mId,
                                    miInfo.mFilename, miInfo.mDurationMs, miInfo.mRenderingMode, miInfo.mFeedItem);
                            currentMediaItem.setClipPosition(miInfo.mClipPosition);
                            currentMediaItem.setClipLayoutId(miInfo.mClipLayoutId);
                            currentMediaItem.setDuoEffectType(miInfo.mDuoEffectType);
                            currentMediaItem.setDuoEffectSubType(miInfo.mDuoEffectSubType);
                            currentMediaItem.setDualLensDepthMap(miInfo.mDualLensDepthMap);
                            currentMediaItem.setAsLastItem(miInfo.mIsLastMediaItem);

                            // The two-argument add is used only in the isLast call and only for
                            // the position equal to map size minus one. Example: with positions 0
                            // to 4 the size is 5, so position 4 gets true. This matches the
                            // largest position only when positions run from 0 without gaps.
                            if (isLast && mMediaItemInformationListHTIndex == (mMediaItemInformationListHT.size() - 1))
                                mVideoEditor.addMediaItem(currentMediaItem, true);
                            else
                                mVideoEditor.addMediaItem(currentMediaItem);

                            Log.d(LOGTAG, "[MBEAT][MPLV2] no. = " + mMediaSegmentList.get(cnt).getIndex() +
                                    " type = " + mMediaSegmentList.get(cnt).getMediaSource().mType+
                                    " duration = "+ miInfo.mDurationMs + " " +miInfo.mFilename);

                        } catch (IOException e) {
                            Log.d(LOGTAG, "[MBEAT][performPartialLoadMediaItem] Create image MediaItem fail, e= " + e);
                            e.printStackTrace();
                        }
                    }
                    else if(MediaVideoItem.class.getSimpleName().equals(miInfo.mType) || HtcMediaVideoItem.class.getSimpleName().equals(miInfo.mType)){

                        try {
                            // Built with the begin and end in milliseconds plus the XML volume and
                            // mute, then given the same extract boundaries again.
                            currentVideoItem = new HtcMediaVideoItem(mVideoEditor, miInfo.mId,
                                    miInfo.mFilename, miInfo.mRenderingMode, miInfo.mBeginMs, miInfo.mEndMs,
                                    miInfo.mVolume, miInfo.mMuted, null, miInfo.mFeedItem);
                            currentVideoItem.setExtractBoundaries(miInfo.mBeginMs, miInfo.mEndMs);
                            // The XML volume and mute are replaced by the values from
                            // setAudioVideoVolume, so every video item shares them.
                            currentVideoItem.setVolume((int)mVideoAudioVolumePercentage);
                            currentVideoItem.setMute(mVideoAudioMute);
                            currentVideoItem.setClipPosition(miInfo.mClipPosition);
                            currentVideoItem.setClipLayoutId(miInfo.mClipLayoutId);
                            currentVideoItem.setDuoEffectType(miInfo.mDuoEffectType);
                            currentVideoItem.setDuoEffectSubType(miInfo.mDuoEffectSubType);
                            currentVideoItem.setDualLensDepthMap(miInfo.mDualLensDepthMap);
                            currentVideoItem.setAsLastItem(miInfo.mIsLastMediaItem);

                            if (isLast && mMediaItemInformationListHTIndex == (mMediaItemInformationListHT.size() - 1))
                                mVideoEditor.addMediaItem(currentVideoItem, true);
                            else
                                mVideoEditor.addMediaItem(currentVideoItem);

                            Log.d(LOGTAG, "[MBEAT][MPLV2] no. = " + mMediaSegmentList.get(cnt).getIndex() +
                                    " type = " + mMediaSegmentList.get(cnt).getMediaSource().mType+
                                    " duration = "+ currentVideoItem.getTimelineDuration() + " " +miInfo.mFilename+
                                    " B: "+miInfo.mBeginMs+ " E: "+miInfo.mEndMs);
                        } catch (IOException e) {
                            Log.d(LOGTAG, "[MBEAT][performPartialLoadMediaItem] Create video MediaItem fail, e= " + e);
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                // Returning here leaves the index on the missing position, so a later call looks
                // it up again.
                return false;
            }
            // Advanced after each handled position, even if some of its items failed to build.
            mMediaItemInformationListHTIndex++;
        }
        return true;
    }
    /*Parses the script items into the media segment list; called by performPartialLoad */
    private boolean updateMediaSegmentList(ArrayList<ScriptItem> scriptItemList) throws Exception{
        ScriptParser parser;
        // A new parser each call, so the segments reflect only the current script list.
        parser = new ScriptParser(mContext);
        if(scriptItemList!=null) {
            try {
                parser.setScriptItemList(scriptItemList);
                parser.parseMediaSegmentList();
                mMediaSegmentList = parser.getMediaSegmentList();

            } catch (Exception e) {
                Log.d(LOGTAG, "[MBEAT][updateMediaSegmentList] e = " + e);
                e.printStackTrace();
                // The failure is rethrown after logging, so performPartialLoad aborts with it and
                // mMediaSegmentList keeps its previous value.
                throw e;
            }
            return true;
        } else{
            // A null list is not an error: performPartialLoad just returns false.
            return false;
        }
    }

    /**
     * Parsed values of one media_item element. Image items use mDurationMs; video items use the
     * begin, end, volume and mute fields and leave mDurationMs at 0, which loadFromXml relies on
     * when summing lengths.
     */
    public class MediaItemInformation {
        public String mId;
        public String mType;
        public String mFilename;
        public int mRenderingMode;
        /**
         * Looked up from the editor by file name; when null, setCommonInfo skips the depth map
         * check.
         */
        public com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem mFeedItem;

        public long mDurationMs;

        /**
         * Clip trim points in milliseconds.
         */
        public long mBeginMs;
        public long mEndMs;
        public int mVolume;
        public boolean mMuted;

        /**
         * Key under which loadFromXml groups this item, and so the step at which
         * performPartialLoadMediaItem loads it.
         */
        public int mClipPosition;
        public int mClipLayoutId;
        public int mDuoEffectType;
        public int mDuoEffectSubType;
        public int mDualLensDepthMap;
        public boolean mIsLastMediaItem = false;

        public void setCommonInfo(String id, String iType, String filename, int renderingMode,
                                  com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem feedItem,
                                  int clipPosition, int clipLayoutId, int duoEffectType, int duoEffectSubType, int dualLensDepthMap, boolean isLastMediaItem) {
            mId = id;
            mType = iType;
            mFilename = filename;
            mRenderingMode = renderingMode;
            mFeedItem = feedItem;
            mClipPosition = clipPosition;
            mClipLayoutId = clipLayoutId;
            mDuoEffectType = duoEffectType;
            mDuoEffectSubType = duoEffectSubType;
            mDualLensDepthMap = dualLensDepthMap;
            mIsLastMediaItem = isLastMediaItem;

            /* If mDualLensDepthMap differs from mFeedItem's, drop the duo effect settings of this media item. */
            if((mFeedItem != null) && (mDualLensDepthMap != mFeedItem.getDualLensDepthMap()))
            {
                Log.d(LOGTAG, "[MPLV2] mDualLensDepthMap = "+mDualLensDepthMap+", mFeedItem.getDualLensDepthMap() = "+mFeedItem.getDualLensDepthMap());
                // Example: a depth map of 2 in the XML against a feed item reporting 0 sets type,
                // subtype and depth map all to 0 before the item is built.
                mDuoEffectType = 0;
                mDuoEffectSubType = 0;
                mDualLensDepthMap = 0;
            }
        }

        /**
         * Duration is in milliseconds.
         */
        public void setImageInfo(long duration) {
            mDurationMs = duration;
        }

        public void setVideoInfo(long beginMs, long endMs, int volume, boolean muted) {
            mBeginMs = beginMs;
            mEndMs = endMs;
            mVolume = volume;
            mMuted = muted;
        }
    }

    /**
     * Reads one media_item start tag. Every numeric attribute is required: a missing one passes
     * null to parseInt or parseLong, which throws NumberFormatException. Boolean attributes read
     * as false when missing, since Boolean.parseBoolean returns false for null. An unknown type
     * throws IllegalArgumentException, and loadFromXml wraps any of these in its own
     * IllegalArgumentException.
     */
    protected MediaItemInformation parseMediaItemInformation(XmlPullParser parser) throws IOException {
        final String mediaItemId = parser.getAttributeValue("", ATTR_ID);
        final String type = parser.getAttributeValue("", ATTR_TYPE);
        final String filename = parser.getAttributeValue("", ATTR_FILENAME);
        final int renderingModeRaw = Integer.parseInt(parser
                .getAttributeValue("", ATTR_RENDERING_MODE));

        // The feed item is looked up before the type is checked.
        com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem feedItem = mVideoEditor.getFeedItem(filename);

        final int clipPosition = Integer.parseInt(parser
                .getAttributeValue("", ATTR_CLIP_POSITION));
        final int clipLayoutId = Integer.parseInt(parser
                .getAttributeValue("", ATTR_CLIP_LAYOUT_ID));
        final int duoEffectType = Integer.parseInt(parser
                .getAttributeValue("", ATTR_DUO_EFFECT_TYPE));
        final int duoEffectSubType = Integer.parseInt(parser
                .getAttributeValue("", ATTR_DUO_EFFECT_SUB_TYPE));
        final int dualLensDepthMap = Integer.parseInt(parser
                .getAttributeValue("", ATTR_DUAL_LENS_DEPTH_MAP));
        final boolean isLastMediaItem = Boolean.parseBoolean(parser
                .getAttributeValue("", ATTR_IS_LAST_MEDIA_ITEM));

        MediaItemInformation currentMediaItemInformation;

        // The image branch also reads duration; the video branch also reads begin, end, volume and
        // muted.
        if (MediaImageItem.class.getSimpleName().equals(type) || HtcMediaImageItem.class.getSimpleName().equals(type)) {
            final long durationMs = Long.parseLong(parser
                    .getAttributeValue("", ATTR_DURATION));

            currentMediaItemInformation = new MediaItemInformation();
            currentMediaItemInformation.setCommonInfo(mediaItemId,type,filename,renderingModeRaw,feedItem,
                    clipPosition,clipLayoutId,duoEffectType,duoEffectSubType,dualLensDepthMap,isLastMediaItem);
            currentMediaItemInformation.setImageInfo(durationMs);
        } else if (MediaVideoItem.class.getSimpleName().equals(type) || HtcMediaVideoItem.class.getSimpleName().equals(type)) {
            final long beginMs = Long.parseLong(parser
                    .getAttributeValue("", ATTR_BEGIN_TIME));
            final long endMs = Long.parseLong(parser
                    .getAttributeValue("", ATTR_END_TIME));
            final int volumePercent = Integer.parseInt(parser
                    .getAttributeValue("", ATTR_VOLUME));
            final boolean muted = Boolean.parseBoolean(parser
                    .getAttributeValue("", ATTR_MUTED));

            currentMediaItemInformation = new MediaItemInformation();
            currentMediaItemInformation.setCommonInfo(mediaItemId,type,filename,renderingModeRaw,feedItem,
                    clipPosition,clipLayoutId,duoEffectType,duoEffectSubType,dualLensDepthMap,isLastMediaItem);
            currentMediaItemInformation.setVideoInfo(beginMs,endMs,volumePercent,muted);
        } else {
            throw new IllegalArgumentException("Unknown media item type: " + type);
        }

        return currentMediaItemInformation;
    }

    /**
     * Meaningful only after preparePartialLoad; it is 0 before the first load.
     */
    public long getMediaItemLength() {
        return mMediaItemLengthMs;
    }

    /**
     * Reads the whole project file in one pass, filling the map of grouped items and
     * mMediaItemLengthMs and applying any background music. The map must already exist, which is
     * why only preparePartialLoad calls this after creating it.
     */
    protected void loadFromXml() throws FileNotFoundException,
            XmlPullParserException,
            IOException {
        final File file = new File(mProjectPath, PROJECT_FILENAME);
        final FileInputStream is = new FileInputStream(file);
        /*Length of the whole project*/
        mMediaItemLengthMs = 0;
        // Running total taken after the first item that made the total non-zero; used at the end
        // to drop that length.
        long firstMediaItemDuration = 0;

        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            // Holds the audio_track begin time, already converted to microseconds, and decides at
            // the end whether the first item's length is subtracted.
            long beginMs = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        final String name = parser.getName();
                        if (TAG_PROJECT.equals(name)) {

                        } else if (TAG_MEDIA_ITEM.equals(name)) {
                            try {
                            // Lengths add up as the image duration, or end minus begin for a
                            // video. Example: a 3000 ms image then a video from 1000 to 5000 gives
                            // 3000 + 4000 = 7000.
                            MediaItemInformation miInformation = parseMediaItemInformation(parser);
                                /*Accumulate mMediaItemLengthMs*/
                                if(miInformation.mDurationMs == 0)
                                    mMediaItemLengthMs += miInformation.mEndMs - miInformation.mBeginMs;
                                else
                                    mMediaItemLengthMs += miInformation.mDurationMs;
                                // Set once, from the first non-zero running total, so in the
                                // example above it is 3000.
                                if(firstMediaItemDuration == 0)
                                    firstMediaItemDuration = mMediaItemLengthMs;

                                int clipPostion = miInformation.mClipPosition;

                                // Items sharing a clip position are appended to one list in
                                // document order.
                                if (mMediaItemInformationListHT.containsKey(clipPostion)) {
                                    ArrayList<MediaItemInformation> miList = mMediaItemInformationListHT.get(clipPostion);
                                    miList.add(miInformation);
                                } else {
                                    ArrayList<MediaItemInformation> miList = new ArrayList<MediaItemInformation>();
                                    miList.add(miInformation);
                                    mMediaItemInformationListHT.put(clipPostion, miList);
                                }

                          }catch(Exception ex){
                              Log.d(LOGTAG, "Cannot load media item, ex = " + ex);
                              // Any failure, including number format errors, becomes a generic
                              // IllegalArgumentException that stops the parse; the finally block
                              // still closes the stream.
                              throw new IllegalArgumentException("Illegal MediaItem");
                          }
                        } else if (TAG_TRANSITION.equals(name)) {

                        } else if (TAG_OVERLAY.equals(name)) {

                        } else if (TAG_OVERLAY_USER_ATTRIBUTES.equals(name)) {

                        } else if (TAG_EFFECT.equals(name)) {

                        } else if (TAG_AUDIO_TRACK.equals(name)) {

                                try {
                                    final String filename = parser.getAttributeValue("", ATTR_FILENAME);

                                    // An audio_track without a filename is skipped; one with a
                                    // filename must also have begin and end times.
                                    if(null != filename) {
                                        // Times in the XML are milliseconds and are stored in
                                        // microseconds, so 1500 becomes 1500000.
                                        beginMs = Long.parseLong(parser.getAttributeValue("", ATTR_BEGIN_TIME))*1000;
                                        long endTimeUs = Long.parseLong(parser.getAttributeValue("", ATTR_END_TIME))*1000;

                                        setAudioPathFile(filename, beginMs, endTimeUs);
                                        // Each audio_track with a filename replaces the music
                                        // added by an earlier one, since applyBackgroundMusic
                                        // removes existing tracks first.
                                        applyBackgroundMusic(0);
                                    }
                                } catch (Exception ex) {
                                    Log.d(LOGTAG,"Cannot load audio track", ex);
                                    // Any failure becomes an IOException that stops the load.
                                    throw new IOException("Cannot load audio track!!");
                                }

                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                // Advancing here covers every event type, including the tags that are ignored.
                eventType = parser.next();
            }
        // When the music starts after 0, the first item's length is taken off the total. With the
        // example above and a begin_time of 500, the total becomes 7000 - 3000 = 4000.
        if(beginMs > 0)
            mMediaItemLengthMs -= firstMediaItemDuration;

        Log.d(LOGTAG, "[loadFromXml] mMediaItemLengthMs = " + mMediaItemLengthMs);

        } finally {
            if (is != null) {
                // Closes the file whether parsing finished or threw.
                is.close();
            }
        }
    }
}
