/*
 * Builds the MediaItem clips that fill each script segment, drawing them from a pool of media feed
 * items one batch of segments at a time. The constructor turns the selected items, or the bucket's
 * contents, into a pool of MediaSourceUnit entries capped at mMaxContentSize. prepare() must then
 * run once to build the special-order group and the timeline group, plus a spare image when
 * adjacent video cuts are to be avoided. After that, process() is called once per batch and fills
 * each segment with a first cut, a special-order item, or the head timeline group's best
 * candidate. The results are read through getMediaItemListHT and getFeedItemResult, both cleared
 * by the next process call, while the last cut's type and size and the owed dual-lens count carry
 * over between calls.
 */
package com.htc.zeroediting.playlist.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.android.media.videoeditor.MediaItem;
import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.framework.HtcMediaImageItem;
import com.htc.zeroediting.framework.HtcMediaVideoItem;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;
import com.htc.zeroediting.playlist.common.MediaSourceUtil;
import com.htc.zeroediting.script.control.MediaSegment;
import com.htc.zeroediting.service.ApiService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TimelineMediaSourceManager {
    private static final String LOGTAG = "TimelineMediaSourceManager";

    /**
     * Ratio passed to getDuoEffectTargetNumber. With 10 segments it yields a target of 2, because
     * (2+1)/10 is the first fraction that reaches 0.3.
     */
    private static final float DUO_EFFECT_UFOCUS_RATIO = 0.3f;
    /**
     * Thresholds compared with FeedItem.getDuration(), the same value that is multiplied by 1000
     * when a unit is built. Any video longer than MEDIUM_DURATION enters the pool twice, and the
     * LONG_DURATION branch gives the same count.
     */
    private static final int LONG_DURATION = 15;
    private static final int MEDIUM_DURATION = 10;

    /**
     * Result codes of getMediaItemByOrder, read by process. FAIL drops the head timeline group and
     * tries the next one, SUCCESS drops the head group after use, and SUCCESS_FROM_FREE_GROUP
     * keeps it.
     */
    private static final int RETURN_ADD_MEDIA_FAIL = 0;
    private static final int RETURN_ADD_MEDIA_SUCCESS = 1;
    private static final int RETURN_ADD_MEDIA_SUCCESS_FROM_FREE_GROUP = 2;

    private final Context mContext;
    private final HtcVideoEditorImpl mVideoEditor;
    private final ArrayList<LocalImageVideoAssetsLoader.FeedItem> mBucketList;
    /**
     * Script indices below this value get a first cut from the pool's first unit during the first
     * batch. The index equal to it takes the first special-order group.
     */
    private int mFirstCut;
    /**
     * When true, process handles the remaining segments in random order instead of list order.
     */
    private final boolean bRandomPick;
    /**
     * Enables both the spare-image decode in prepare and the neighbour check that steers a segment
     * away from video when an adjacent segment already holds video.
     */
    private final boolean bNoContinuousFHDVideo;
    /**
     * True from prepare() until the end of the first process call, so first-cut handling only
     * happens in the first batch.
     */
    private boolean bIsFirst;
    /**
     * Cover items keyed by link, used to flag matching units as covers. It is null when no cover
     * list was given, so every lookup checks for null first.
     */
    private final HashMap<String, LocalImageVideoAssetsLoader.FeedItem> mCoverHT;
    private final ZeroTheme mZeroTheme;
    private final int mMaxContentSize;
    private final MediaSourceUnitTimelineGroup mMediaSourceUnitTimelineGroup;
    private final MediaSourceUnitSpecialOrderGroup mMediaSourceUnitSpecialOrderGroup;
    /**
     * Maps a segment's script index to the clips chosen for it. It is rebuilt by each process call
     * and handed out as-is by getMediaItemListHT.
     */
    private HashMap<Integer, ArrayList<MediaItem>> mMediaItemListHT;
    private ArrayList<LocalImageVideoAssetsLoader.FeedItem> mGeneratedFeedItemList;
    /**
     * The unit pool built in the constructor. A long video appears here twice as the same object,
     * so state changes on one entry show through the other.
     */
    private final ArrayList<MediaSourceUnit> mMSUList;
    /**
     * Type (1 for video, 0 otherwise) and size of the last segment's clip from the previous batch.
     * checkNeighborCut reads them for script index 0.
     */
    private int mCutTypePrev;
    private int mCutWidthPrev;
    private int mCutHeightPrev;
    /**
     * Image-only units, or the single snapshot unit, handed to the timeline group as its free
     * list. It stays null until prepare runs.
     */
    private ArrayList<MediaSourceUnit> mFreeImageMSUList;
    private Random mRnd = null;
    /**
     * Effect ids that randSelectFakeDuoEffect may pick. Ids excluded by the theme are removed from
     * it and only come back when prepare refills the list.
     */
    private ArrayList<Integer> mCandidateFakeEffects = null;

    /**
     * During process this counts the dual-lens cuts placed. At the end of process it is turned
     * into the shortfall, which is added to the next batch's target.
     */
    private int mDuoEffectNumberPrev;
    private int mDuoEffectTargetNumber;
    private int mDuoEffectTargetNumberPartial;
    /**
     * Set by process to the number of segments still unhandled in the batch, counting the current
     * one.
     */
    private int mDuoEffectSegmentSizeLeft;
    private boolean mEnableDecorate3DContent = false;

    /**
     * Throws if neither the selected list nor the bucket yields any feed item. The pool is built
     * before the previous-cut and dual-lens counters are set, but nothing in the pool build reads
     * those counters.
     */
    public TimelineMediaSourceManager(Context context,
                                  HtcVideoEditorImpl videoEditor,
                                  LocalImageVideoAssetsLoader.FeedItem bucket,
                                  ArrayList<LocalImageVideoAssetsLoader.FeedItem> selectFeedItemList,
                                  ArrayList<LocalImageVideoAssetsLoader.FeedItem> coverFeedItemList,
                                  ZeroTheme zeroTheme,
                                  int maxContentSize,
                                  int firstCut,
                                  boolean randomPick,
                                  boolean noContinuousFHDVideo,
                                  boolean enableDecorate3DContent) throws Exception {
        // Initial parameter
        mContext = context;
        mVideoEditor = videoEditor;
        mEnableDecorate3DContent = enableDecorate3DContent;

        mBucketList = new ArrayList<>();
        mFirstCut = firstCut;
        bRandomPick = randomPick;
        bNoContinuousFHDVideo = noContinuousFHDVideo;
        // A non-empty selection replaces the bucket's contents. parseSelectFeedItemList may still
        // return fewer items than were selected.
        if (selectFeedItemList != null && selectFeedItemList.size() > 0) {
            mBucketList.addAll(parseSelectFeedItemList(bucket, selectFeedItemList));
        } else {
            mBucketList.addAll(bucket.getContentsArrayList());
        }

        if (mBucketList.size() <= 0) {
            throw new Exception("There is no media sources to generate playlist!!");
        }

        // The cover map must exist before initImportMediaSourceUnitList runs, because that method
        // marks units whose link is a key in it.
        if (coverFeedItemList != null && coverFeedItemList.size() > 0) {
            mCoverHT = new HashMap<>();
            for (LocalImageVideoAssetsLoader.FeedItem item : coverFeedItemList) {
                mCoverHT.put(item.getLink(), item);
            }
        } else {
            mCoverHT = null;
        }

        mZeroTheme = zeroTheme;
        mMaxContentSize = maxContentSize;
        mMediaSourceUnitTimelineGroup = new MediaSourceUnitTimelineGroup();
        mMediaSourceUnitSpecialOrderGroup = new MediaSourceUnitSpecialOrderGroup();
        mRnd = new Random();
        mMediaItemListHT = new HashMap<>();
        mGeneratedFeedItemList = new ArrayList<>();

        // Initialize media source unit list
        mMSUList = initImportMediaSourceUnitList();

        // Starting at zero means the first batch's index-0 segment sees no video neighbour before
        // it.
        mCutTypePrev = 0;
        mCutWidthPrev = 0;
        mCutHeightPrev = 0;

        mFreeImageMSUList = null;

        mDuoEffectNumberPrev = 0;
        mDuoEffectTargetNumber = 0;
        mDuoEffectTargetNumberPartial = 0;
        mDuoEffectSegmentSizeLeft = 0;
    }

    /**
     * Refills the candidate list with effect ids 5 and 6. This undoes any theme exclusions removed
     * by an earlier randSelectFakeDuoEffect call.
     */
    private void intCandidateFakeEffects() {
        mCandidateFakeEffects = new ArrayList<>();
        mCandidateFakeEffects.add(5); // sketch
        mCandidateFakeEffects.add(6); // speedy
    }

    /**
     * Must run before process, and running it again restarts from the first batch. The spare-image
     * list is built first because the timeline group takes it as its free list. The unit returned
     * by the special-order group is passed on so the timeline group can leave it out.
     */
    public void prepare() {
        intCandidateFakeEffects();
        // Decode video to image if needed
        mFreeImageMSUList = decodeVideoToImageIfNeeded(mMSUList);
        // Initialize media source unit special order group
        MediaSourceUnit ignoreMSU = mMediaSourceUnitSpecialOrderGroup.initGroup(mMSUList);
        // Initialize media source unit timeline group
        mMediaSourceUnitTimelineGroup.initGroup(mMSUList, mFreeImageMSUList, ignoreMSU);
        // Clears results from any earlier run and re-arms the first-batch behaviour that
        // checkFirstCut and the special-order first group depend on.
        mGeneratedFeedItemList.clear();
        bIsFirst = true;
    }

    /**
     * Fills one batch of segments. Each pass of the loop picks one unhandled segment, registers an
     * empty clip list under its script index, and tries to fill it in this order: a first cut, the
     * special-order group, then the timeline groups. Regrouping happens on the first pass, and
     * again whenever the remaining group count reaches zero. After the loop, the last clip's type
     * and size and the dual-lens shortfall are stored for the next batch.
     */
    public void process(List<MediaSegment> mediaSegmentList,
                        int targetGroupNumber, boolean isLast) {
        Log.d(LOGTAG, "[MPLV2] process++");
        Log.d(LOGTAG, "[MPLV2][process] targetGroupNumber = " + targetGroupNumber);
        Log.d(LOGTAG, "[MPLV2][process] mediaSegmentList.size() = " + mediaSegmentList.size());
        Log.d(LOGTAG, "[MPLV2][process] isLast = " + isLast);

        // Stays -1 until the regroup on the first pass sets it. It then counts the timeline groups
        // left to draw from.
        int retGroupSize = -1;
        // Working copy from which handled segments are removed. mediaSegmentList itself stays
        // whole, so its size can serve as the batch size throughout.
        ArrayList<MediaSegment> localMediaSegmentList = new ArrayList<>();
        localMediaSegmentList.addAll(mediaSegmentList);
        mMediaItemListHT.clear();
        mGeneratedFeedItemList.clear();

        // Compute the duo effect target number, including what was left from the previous round
        Log.d(LOGTAG, "[MPLV2][process] mDuoEffectNumberPrev = " + mDuoEffectNumberPrev);
        // Example: with 10 segments the target is 2, and a shortfall of 1 carried from the
        // previous batch makes the partial target 3.
        mDuoEffectTargetNumber = getDuoEffectTargetNumber(mediaSegmentList.size(),
                                                          DUO_EFFECT_UFOCUS_RATIO);
        mDuoEffectTargetNumberPartial = mDuoEffectTargetNumber + mDuoEffectNumberPrev;
        // Reset so it now counts only the dual-lens cuts placed in this batch. The regroup calls
        // pass the partial target minus this count as the number still owed.
        mDuoEffectNumberPrev = 0;

        Log.d(LOGTAG, "[MPLV2][process] mDuoEffectTargetNumber = " + mDuoEffectTargetNumber);
        Log.d(LOGTAG, "[MPLV2][process] mDuoEffectTargetNumberPartial = " + mDuoEffectTargetNumberPartial);

        for (int cnt = 0; cnt < mediaSegmentList.size(); cnt++) {
            ArrayList<MediaItem> mediaItemList = new ArrayList<>();

            // Get media item list
            int executeIndex = 0;
            // Without random pick, index 0 always takes the next segment in list order, because
            // each handled segment is removed at the end of the pass.
            if (bRandomPick) {
                executeIndex = mRnd.nextInt(localMediaSegmentList.size());
            }
            // The clip list is registered before it is filled. checkNeighborCut treats absent or
            // empty entries as non-video, so segments not yet handled never count as video
            // neighbours.
            mMediaItemListHT.put(localMediaSegmentList.get(executeIndex).getIndex(), mediaItemList);
            Log.d(LOGTAG, "[MPLV2][process] executeIndex = " + executeIndex);

            // Regroup the timeline for the first segment
            if (cnt == 0) {
                // Only the final batch uses the segment count as the group target. Other batches
                // use the target group number supplied by the caller.
                if (isLast) {
                    retGroupSize = mMediaSourceUnitTimelineGroup.reGroup(mediaSegmentList.size(),
                                                                         mediaSegmentList.size(),
                                                                         (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev));
                } else {
                    retGroupSize = mMediaSourceUnitTimelineGroup.reGroup(targetGroupNumber,
                                                                         mediaSegmentList.size(),
                                                                         (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev));
                }
                Log.d(LOGTAG, "[MPLV2][process] retGroupSize = " + retGroupSize);
            }

            mDuoEffectSegmentSizeLeft = localMediaSegmentList.size();
            Log.d(LOGTAG, "[MPLV2][process] mDuoEffectSegmentSizeLeft = " + mDuoEffectSegmentSizeLeft);

            // Add first cut if needed
            if (checkFirstCut((localMediaSegmentList.get(executeIndex).getIndex()),
                              (int) (localMediaSegmentList.get(executeIndex).getMediaDuration() / 1000),
                              mediaItemList, bIsFirst, mFirstCut)) {
                Log.d(LOGTAG, "[MPLV2][process] Add dummy cut!");
            } else {
                // check for the special order
                if (getMediaItemFromSpecialOrderGroup((localMediaSegmentList.get(executeIndex).getIndex()),
                                                      (int) (localMediaSegmentList.get(executeIndex).getMediaDuration() / 1000),
                                                      mediaItemList, bIsFirst, mFirstCut, mediaSegmentList.size(), isLast)) {
                    // Mark the status of the MediaSegment as fixed
                    localMediaSegmentList.get(executeIndex).setFixed(true);
                    Log.d(LOGTAG, "[MPLV2][process] Special order GET: " + mediaItemList.get(0).getFilename());
                } else {
                    // Every timeline group has been used up, so the units are restored and
                    // regrouped before this segment draws from them.
                    if (retGroupSize <= 0) {
                        // Reset timebucket if no reource to be added into
                        mMediaSourceUnitTimelineGroup.resetMediaSourceUnitToOriginal();
                        if (isLast) {
                            retGroupSize = mMediaSourceUnitTimelineGroup.reGroup(mediaSegmentList.size(),
                                                                                 mediaSegmentList.size(),
                                                                                 (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev));
                        } else {
                            retGroupSize = mMediaSourceUnitTimelineGroup.reGroup(targetGroupNumber,
                                                                                 mediaSegmentList.size(),
                                                                                 (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev));
                        }
                    }
                    // Allows exactly one reset-and-regroup inside the loop. If the groups run out
                    // a second time, the loop ends with this segment's list left empty.
                    boolean resetGroupFlag = true;
                    while (true) {
                        // The segment always draws from group 0. A failed or normal success
                        // removes that group, so the next group moves up to index 0.
                        int retStatus = getMediaItemByOrder(0, // group index
                                                            (localMediaSegmentList.get(executeIndex).getIndex()),
                                                            (int) (localMediaSegmentList.get(executeIndex).getMediaDuration() / 1000),
                                                            mediaItemList,
                                                            localMediaSegmentList.get(executeIndex),
                                                            mediaSegmentList.size(),
                                                            isLast);
                        if (retStatus == RETURN_ADD_MEDIA_SUCCESS || retStatus == RETURN_ADD_MEDIA_SUCCESS_FROM_FREE_GROUP) {
                            // A pick from the free group leaves the head timeline group in place
                            // for the next segment.
                            if (retStatus == RETURN_ADD_MEDIA_SUCCESS) {
                                mMediaSourceUnitTimelineGroup.removeGroup(0);
                                retGroupSize--;
                            }
                            break;
                        }
                        // The head group had nothing that fit this segment, so it is dropped and
                        // the loop retries with the next group.
                        if (retStatus == RETURN_ADD_MEDIA_FAIL) {
                            mMediaSourceUnitTimelineGroup.removeGroup(0);
                            retGroupSize--;
                        }

                        if (retGroupSize <= 0) {
                            if (resetGroupFlag) {
                                // Reset timebucket if no reource to be added into
                                mMediaSourceUnitTimelineGroup.resetMediaSourceUnitToOriginal();
                                if (isLast) {
                                    retGroupSize = mMediaSourceUnitTimelineGroup.reGroup(mediaSegmentList.size(),
                                                                                         mediaSegmentList.size(),
                                                                                         (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev));
                                } else {
                                    retGroupSize = mMediaSourceUnitTimelineGroup.reGroup(targetGroupNumber,
                                                                                         mediaSegmentList.size(),
                                                                                         (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev));
                                }
                                resetGroupFlag = false;
                            } else {
                                // Second exhaustion: the loop gives up, and this segment keeps an
                                // empty clip list.
                                break;
                            }
                        }
                    }
                }
            }
            localMediaSegmentList.remove(executeIndex);
        }
        // Later batches skip first-cut and special-order first handling.
        bIsFirst = false;
        // Update the neighbor status
        if (mMediaItemListHT.get(mediaSegmentList.size() - 1) != null
            && !mMediaItemListHT.get(mediaSegmentList.size() - 1).isEmpty()) {
            MediaItem mediaItem = mMediaItemListHT.get(mediaSegmentList.size() - 1).get(0);
            if (mediaItem != null && mediaItem instanceof HtcMediaVideoItem) {
                mCutTypePrev = 1;
                mCutWidthPrev = mediaItem.getWidth();
                mCutHeightPrev = mediaItem.getHeight();
            } else {
                mCutTypePrev = 0;
                mCutWidthPrev = mediaItem.getWidth();
                mCutHeightPrev = mediaItem.getHeight();
            }
        } else {
            // No clip was recorded there, so the next batch starts as if no video came before it.
            mCutTypePrev = 0;
            mCutWidthPrev = 0;
            mCutHeightPrev = 0;
        }

        Log.d(LOGTAG, "[MPLV2][process] FOUND = " + mDuoEffectNumberPrev
                      + ", RATIO = " + (mDuoEffectNumberPrev * 100.0f / mediaSegmentList.size()));
        // Handle if no enough resources could be picked for duo effect
        mDuoEffectNumberPrev = (mDuoEffectTargetNumberPartial - mDuoEffectNumberPrev);
        Log.d(LOGTAG, "[MPLV2] process--");
    }

    /**
     * Returns the live map, which the next process call clears and refills.
     */
    public HashMap<Integer, ArrayList<MediaItem>> getMediaItemListHT() { return mMediaItemListHT; }

    /**
     * Feed items of every clip added since the last process or prepare call, in the order they
     * were added.
     */
    public ArrayList<LocalImageVideoAssetsLoader.FeedItem> getFeedItemResult() { return mGeneratedFeedItemList; }

    /**
     * Image length in milliseconds.
     */
    private int getDefaultImageMediaItemDuration() {
        // 4 sec
        return 4000;
    }

    /**
     * Returns the first cnt for which (cnt+1)/segmentSize reaches the ratio. With 10 segments and
     * a ratio of 0.3 this gives 2, with 3 segments it gives 0, and with 0 segments it returns 0.
     */
    private int getDuoEffectTargetNumber(int segmentSize, float ratio) {
        int retNumber = 0;
        for (int cnt = 0; cnt < segmentSize; cnt++) {
            float fValue = ((float) (cnt + 1) / (float) segmentSize);
            if (fValue >= ratio) {
                retNumber = cnt;
                break;
            }
        }
        return retNumber;
    }

    /**
     * Builds the pool so that items with order 1 or 2 win the mMaxContentSize budget first.
     * Example: with 3 such items, 5 others and a maximum of 4, all 3 ordered items are kept, plus
     * the last of the others. Ordered items are taken from last to first, then the others from
     * last to first, so the pool ends up in that reversed order.
     */
    private ArrayList<MediaSourceUnit> initImportMediaSourceUnitList() throws Exception {
        ArrayList<MediaSourceUnit> retMSUList = new ArrayList<>();

        ArrayList<LocalImageVideoAssetsLoader.FeedItem> haveToBucketList = new ArrayList<>();
        ArrayList<LocalImageVideoAssetsLoader.FeedItem> freeBucketList = new ArrayList<>();

        for (int cnt = 0; cnt < mBucketList.size(); cnt++) {
            LocalImageVideoAssetsLoader.FeedItem fi = mBucketList.get(cnt);
            if (fi != null) {
                // Orders 1 and 2 are the must-keep items. Every other order value goes to the free
                // list.
                if (fi.getOrder() == 1 || fi.getOrder() == 2) {
                    haveToBucketList.add(fi);
                } else {
                    freeBucketList.add(fi);
                }
            }
        }

        int haveToCnt = haveToBucketList.size();
        int freeCnt = freeBucketList.size();
        // Counts down over every item exactly once, so each item is taken from one of the two
        // lists.
        int cnt = (haveToCnt + freeCnt - 1);
        // The number of items that may become units, never more than the number of non-null items.
        int resSize = Math.min((haveToCnt + freeCnt), mMaxContentSize);

        Log.d(LOGTAG, "[MPLV2] mBucketList.size() = " + mBucketList.size());
        Log.d(LOGTAG, "[MPLV2] mMaxContentSize = " + mMaxContentSize);
        Log.d(LOGTAG, "[MPLV2] resSize = " + resSize);
        Log.d(LOGTAG, "[MPLV2] haveToCnt = " + haveToCnt);
        Log.d(LOGTAG, "[MPLV2] freeCnt = " + freeCnt);

        for (; cnt >= 0; cnt--) {
            LocalImageVideoAssetsLoader.FeedItem fi;
            if (haveToCnt > 0) {
                fi = haveToBucketList.get(haveToCnt - 1);
                haveToCnt--;
            } else if (freeCnt > 0) {
                fi = freeBucketList.get(freeCnt - 1);
                freeCnt--;
            } else {
                throw new Exception("Content's count is not correct. haveToCnt = "+ haveToCnt
                                  + ", freeCnt = " + freeCnt);
            }
            // Check the size of the resource is available
            if (resSize > 0) {
                resSize--;
            } else {
                continue;
            }

            // For items that isZoeMedia accepts, only videos become units.
            if (MediaSourceUtil.isZoeMedia(fi)) {
                // Zoe media is type video only
                if (fi.getDataType() == 1/*MEDIA_VIDEO*/) {
                    // The feed duration is multiplied by 1000 and truncated to an int before it is
                    // stored in the unit.
                    MediaSourceUnit msu = new MediaSourceUnit(fi,
                                                              (int) (fi.getDuration() * 1000));
                    if (msu != null) {
                        if (mCoverHT != null && mCoverHT.containsKey(msu.getLink())) {
                            msu.setCover(true);
                        }
                        // The section count is also the divisor used when a pick is retried with a
                        // shorter length in addMediaDataFromMSUList and checkFirstCut.
                        int nAppearTimes = 1;
                        if (fi.getDuration() > LONG_DURATION) {
                            nAppearTimes = 2;
                        } else if (fi.getDuration() > MEDIUM_DURATION) {
                            nAppearTimes = 2;
                        }
                        msu.setDividedSectionNum(nAppearTimes);
                        // The same unit object is added once per appearance.
                        for (int i = 0; i < nAppearTimes; i++) {
                            retMSUList.add(msu);
                        }
                    }
                }
            } else {
                if (fi.getDataType() == 1/*MEDIA_VIDEO*/) {
                    MediaSourceUnit msu = new MediaSourceUnit(fi,
                                                              (int) (fi.getDuration() * 1000));
                    if (msu != null) {
                        if (mCoverHT != null && mCoverHT.containsKey(msu.getLink())) {
                            msu.setCover(true);
                        }
                        int nAppearTimes = 1;
                        if (fi.getDuration() > LONG_DURATION) {
                            nAppearTimes = 2;
                        } else if (fi.getDuration() > MEDIUM_DURATION) {
                            nAppearTimes = 2;
                        }
                        msu.setDividedSectionNum(nAppearTimes);
                        for (int i = 0; i < nAppearTimes; i++) {
                            retMSUList.add(msu);
                        }
                    }
                } else if (fi.getDataType() == 0/*MEDIA_IMAGE*/) {
                    // Images get getDefaultImageMediaItemDuration()/1000 as their length, which
                    // evaluates to 4, and they always appear once.
                    MediaSourceUnit msu = new MediaSourceUnit(fi,
                                                              (getDefaultImageMediaItemDuration()/1000));
                    if (msu != null) {
                        if (mCoverHT != null && mCoverHT.containsKey(msu.getLink())) {
                            msu.setCover(true);
                        }
                        retMSUList.add(msu);
                    }
                }
            }
        }
        return retMSUList;
    }

    /**
     * Joins all lines without separators. On a missing or unreadable file it logs the error and
     * returns the empty string.
     */
    private String readFromFile(String filePath){
        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(filePath);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException ex) {
            Log.e("login activity", "File not found: " + ex.toString());
        } catch (IOException ex) {
            Log.e("login activity", "Can not read file: " + ex.toString());
        }
        return ret;
    }

    /**
     * Returns an empty list when bNoContinuousFHDVideo is off. Otherwise it returns every image
     * unit in the pool, or, when the pool has no images, one JPEG snapshot unit taken from the
     * first video that decodes. The snapshot and a text file naming its source link are kept in
     * the project directory, so later runs can reuse it.
     */
    private ArrayList<MediaSourceUnit> decodeVideoToImageIfNeeded(ArrayList<MediaSourceUnit> msuList) {
        ArrayList<MediaSourceUnit> retMSUList = new ArrayList<>();

        boolean decodeFromVideo = true;
        boolean updateSnapShoot = true;
        if (bNoContinuousFHDVideo) {
            // To check if snapshoot_file.txt is exist or not
            String snapShootInfoPath = mVideoEditor.getProjectPath() + File.separatorChar + "snapshoot_file.txt";
            String snapShootFile = readFromFile(snapShootInfoPath);
            Log.d(LOGTAG, "[MPLV2] snapShootFile = " + snapShootFile);

            // Check if need to decode video to image
            for (int cnt = 0; cnt < msuList.size(); cnt++) {
                LocalImageVideoAssetsLoader.FeedItem fi = msuList.get(cnt).getFeedItem();
                if (fi != null) {
                    int type = fi.getDataType();
                    if (type == 0/*MEDIA_IMAGE*/) {
                        decodeFromVideo = false;
                        retMSUList.add(msuList.get(cnt));
                    }
                    if (type == 1/*MEDIA_VIDEO*/
                        && snapShootFile.equals(fi.getLink())) {
                        updateSnapShoot = false;
                    }
                }
            }
            Log.d(LOGTAG, "[MPLV2] decodeFromVideo = " + decodeFromVideo);
            Log.d(LOGTAG, "[MPLV2] updateSnapShoot = " + updateSnapShoot);

            if (decodeFromVideo) {
                MediaMetadataRetriever mediaMetadataRetriever = null;
                FileOutputStream fileOutputSteam = null;
                BufferedOutputStream bufferedOutputStream = null;

                try {
                    String outputFilePath = mVideoEditor.getProjectPath() + File.separatorChar + "snapshoot_free.jpg";
                    File outputFile = new File(outputFilePath);
                    // To check if the snapshoot image is exist or not
                    if (updateSnapShoot == false
                        && outputFile.exists()
                        && outputFile.length() > 0) {
                        retMSUList.add(new MediaSourceUnit(outputFilePath, 0, 4000, null));
                    } else {
                        // Decode video to image, trying each media until one succeeds
                        for (int cnt = 0; cnt < msuList.size(); cnt++) {
                            try {
                                // Releases the previous attempt's retriever and stream before
                                // starting a new one.
                                if (mediaMetadataRetriever != null) {
                                    mediaMetadataRetriever.release();
                                }
                                if (fileOutputSteam != null) {
                                    fileOutputSteam.close();
                                }
                                bufferedOutputStream = null;
                                fileOutputSteam = null;
                                mediaMetadataRetriever = new MediaMetadataRetriever();
                                try {
                                    mediaMetadataRetriever.setDataSource(msuList.get(cnt).getLink());
                                    // Duration in milliseconds times 1000 gives microseconds,
                                    // which getFrameAtTime expects, and 0.3 of that is used.
                                    // Example: 20000 ms becomes 6,000,000 µs, a frame six seconds
                                    // in.
                                    Bitmap bitmapImage = mediaMetadataRetriever.getFrameAtTime((long) ((msuList.get(cnt).getDuration()) * 1000 * 0.3));
                                    fileOutputSteam = new FileOutputStream(outputFile);

                                    try {
                                        bufferedOutputStream = new BufferedOutputStream(fileOutputSteam);
                                        try {
                                            // JPEG quality 90. The unit is added only after
                                            // compress returns without throwing.
                                            bitmapImage.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);

                                            // After finish writing, then add into the list
                                            retMSUList.add(new MediaSourceUnit(outputFilePath, 0, 4000, null));

                                            // Update the snapshoot data infomation
                                            try {
                                                // Records which video the snapshot came from. A
                                                // write failure is only logged, so the next run
                                                // decodes a new frame.
                                                OutputStream outStream = new BufferedOutputStream(new FileOutputStream(snapShootInfoPath));
                                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outStream);
                                                outputStreamWriter.write(msuList.get(cnt).getLink());
                                                outputStreamWriter.close();
                                            } catch (IOException ioEx) {
                                                Log.d(LOGTAG, "[MPLV2] File write failed: " + ioEx.toString());
                                            }
                                            break;
                                        } catch (Exception ex) {
                                            Log.d(LOGTAG, "[MPLV2] Transcode to image fail!!");
                                            ex.printStackTrace();
                                        }
                                    } catch (Exception ex) {
                                        Log.d(LOGTAG, "[MPLV2] Transcode to image fail!!");
                                        ex.printStackTrace();
                                    }
                                } catch (Exception ex) {
                                    Log.d(LOGTAG, "[MPLV2] Transcode to image fail!!");
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                                Log.d(LOGTAG, "[MPLV2] Transcode to image fail!!");
                                ex.printStackTrace();
                            }
                        }
                    }
                } finally {
                    try {
                        if (mediaMetadataRetriever != null) {
                            mediaMetadataRetriever.release();
                        }
                        // Close the buffered stream first so its buffer is flushed into the file
                        if (bufferedOutputStream != null) {
                            bufferedOutputStream.close();
                        }
                        if (fileOutputSteam != null) {
                            fileOutputSteam.close();
                        }
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                }
            }
        }

        return retMSUList;
    }

    /**
     * Only in the first batch, each script index below firstCut is filled from the pool's first
     * unit. If the full length does not fit, it retries once with the unit's duration divided by
     * its section count, minus one, e.g. 12000 over 2 sections gives 5999. resetCurrentSection is
     * called on the unit whether or not a clip was added.
     */
    private boolean checkFirstCut(int scriptIndex, int duration, ArrayList<MediaItem> miList, boolean isFirst, int firstCut) {
        // Check first flag
        boolean ret = false;
        if (isFirst) {
            // Check for the condition if more free resource than the first cut count is needed
            if (scriptIndex < firstCut) {
                if (mMSUList.size() > 0) {
                    MediaSourceUnit msu = mMSUList.get(0);
                    ret = addMediaDataList2D(msu, scriptIndex, duration, miList, 0, false, 0, 0);
                    if (ret == false) {
                        int dur = msu.getDuration() / msu.getDividedSectionNum() - 1;
                        ret = addMediaDataList2D(msu, scriptIndex, dur, miList, 0, false, 0, 0);
                    }
                    msu.resetCurrentSection();
                }
            }
        }
        return ret;
    }

    /**
     * Returns true when the previous or next segment holds a video clip with a width and height
     * above WIDTH_MAX and HEIGHT_MAX. Because both limits are 0, any video with a positive size
     * counts. Index 0 uses the state carried from the previous batch.
     */
    private boolean checkNeighborCut(int scriptIndex, int miSegmentSize, boolean isLast) {
        boolean ret = false;
        // Check if there are video cut exist in neighbor
        final int WIDTH_MAX = 0;
        final int HEIGHT_MAX = 0;

        int cutTypePrev = 0;
        int cutWidthPrev = 0;
        int cutHeightPrev = 0;
        int cutTypeNext = 0;
        int cutWidthNext = 0;
        int cutHeightNext = 0;

        if (scriptIndex == 0) { // First script
            // Check previous cut status from previous reshuffle playlist result
            cutTypePrev = mCutTypePrev;
            cutWidthPrev = mCutWidthPrev;
            cutHeightPrev = mCutHeightPrev;
        } else {
            if (mMediaItemListHT.get(scriptIndex - 1) != null
                && !mMediaItemListHT.get(scriptIndex - 1).isEmpty()
                && mMediaItemListHT.get(scriptIndex - 1).get(0) != null
                && mMediaItemListHT.get(scriptIndex - 1).get(0) instanceof HtcMediaVideoItem) {
                cutTypePrev = 1;
                cutWidthPrev = mMediaItemListHT.get(scriptIndex - 1).get(0).getWidth();
                cutHeightPrev = mMediaItemListHT.get(scriptIndex - 1).get(0).getHeight();
            }
        }

        // In the final batch the second-to-last segment sits next to the special last item. That
        // item is placed later, so its group is checked directly.
        if (isLast
            && miSegmentSize > 1
            && scriptIndex == (miSegmentSize - 2)) {
            // Check the media source in the last one
            ArrayList<MediaSourceUnit> msuLastList = mMediaSourceUnitSpecialOrderGroup.getMediaSourceUnitGroupList().get(1).getMediaSourceUnitList();
            boolean isSpecialGroupContainVideo = false;
            for (int cnt = 0; cnt < msuLastList.size(); cnt++) {
                if (msuLastList.get(cnt).getDataType() == 1/*MEDIA_VIDEO*/) {
                    isSpecialGroupContainVideo = true;
                    break;
                }
            }

            if (isSpecialGroupContainVideo) {
                cutTypeNext = 1;
                // Values one above the limits, so a video in the last group always counts as a
                // video neighbour.
                cutWidthNext = WIDTH_MAX + 1;
                cutHeightNext = HEIGHT_MAX + 1;
            } else {
                if (mMediaItemListHT.get(scriptIndex + 1) != null
                    && !mMediaItemListHT.get(scriptIndex + 1).isEmpty()
                    && mMediaItemListHT.get(scriptIndex + 1).get(0) != null
                    && mMediaItemListHT.get(scriptIndex + 1).get(0) instanceof HtcMediaVideoItem) {
                    cutTypeNext = 1;
                    cutWidthNext = mMediaItemListHT.get(scriptIndex + 1).get(0).getWidth();
                    cutHeightNext = mMediaItemListHT.get(scriptIndex + 1).get(0).getHeight();
                }
            }
        } else {
            if (mMediaItemListHT.get(scriptIndex + 1) != null
                && !mMediaItemListHT.get(scriptIndex + 1).isEmpty()
                && mMediaItemListHT.get(scriptIndex + 1).get(0) != null
                && mMediaItemListHT.get(scriptIndex + 1).get(0) instanceof HtcMediaVideoItem) {
                cutTypeNext = 1;
                cutWidthNext = mMediaItemListHT.get(scriptIndex + 1).get(0).getWidth();
                cutHeightNext = mMediaItemListHT.get(scriptIndex + 1).get(0).getHeight();
            }
        }

        if (cutTypePrev == 1
            && cutWidthPrev > WIDTH_MAX
            && cutHeightPrev > HEIGHT_MAX) {
            ret = true;
        }
        // The next neighbour is only checked when the previous one was not a video.
        if (ret == false
            && cutTypeNext == 1
            && cutWidthNext > WIDTH_MAX
            && cutHeightNext > HEIGHT_MAX) {
            ret = true;
        }
        return ret;
    }

    /**
     * Handles the two fixed positions: the first-cut index in the first batch takes special-order
     * group 0, and the last index in the final batch takes group 1. Returns false everywhere else,
     * or when the group is empty.
     */
    private boolean getMediaItemFromSpecialOrderGroup(int scriptIndex, int duration, ArrayList<MediaItem> miList,
                                                      boolean isFirst, int firstCut, int segmentSize, boolean isLast) {
        // Check first flag
        boolean ret = false;
        if (isFirst && scriptIndex == firstCut) {
            ArrayList<MediaSourceUnit> msuFirstList = mMediaSourceUnitSpecialOrderGroup.getMediaSourceUnitGroupList().get(0).getMediaSourceUnitList();
            ArrayList<MediaSourceUnit> retMSUList = new ArrayList<>();
            if (msuFirstList.size() > 0) {
                // The effect type and subtype come from the group's first unit. They are forced to
                // 0 when 3D decoration is enabled.
                int nRandomPickDuoEffectType = msuFirstList.get(0).getDuoEffectType();
                int nRandomPickSubType = msuFirstList.get(0).getDuoEffectSubType();
                if (mEnableDecorate3DContent) {
                    nRandomPickDuoEffectType = 0;
                    nRandomPickSubType = 0;
                }
                // Only units with a depth map are given the chosen effect up front.
                if(msuFirstList.get(0).getDualLensDepthMap() == 1) {
                    Log.d(LOGTAG, "[MPLV2][FirstCut] GetDuoLensDepthMap");
                    msuFirstList.get(0).setDuoEffectType(nRandomPickDuoEffectType);
                    msuFirstList.get(0).setDuoEffectSubType(nRandomPickSubType);
                }
                ret = addMediaDataFromMSUList(msuFirstList, scriptIndex, duration, miList, retMSUList, nRandomPickDuoEffectType, nRandomPickSubType);
                // After a depth-map unit has been used, its effect type is reset, so later picks
                // of that unit start without the effect this cut gave it.
                if (retMSUList.size() > 0
                    && retMSUList.get(0).getDualLensDepthMap() == 1) {
                    retMSUList.get(0).resetDuoEffectType();
                }
            }
        } else {
            if (isLast && scriptIndex == (segmentSize - 1)) {
                ArrayList<MediaSourceUnit> msuLastList = mMediaSourceUnitSpecialOrderGroup.getMediaSourceUnitGroupList().get(1).getMediaSourceUnitList();
                if (msuLastList.size() > 0) {
                    if (msuLastList.get(0).getDataType() == 1) { // Check for MEDIA_VIDEO
                        // A video last item is skipped when continuous video is to be avoided and
                        // a neighbour is already video. In that case the segment falls through to
                        // the timeline groups.
                        if (!bNoContinuousFHDVideo || !checkNeighborCut(scriptIndex, segmentSize, isLast)) {
                            ret = addMediaDataFromMSUList(msuLastList, scriptIndex, duration, miList, null, 0);
                        }
                    } else {
                        ret = addMediaDataFromMSUList(msuLastList, scriptIndex, duration, miList, null, 0);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Sorts the group's sub-groups into lists by tag, then tries them in this order. First the
     * free group, but only when a neighbour is video. Then cover, manual highlight (with a
     * dual-lens effect if that group is selected), dual-lens, auto highlight, the Zoe group, and
     * finally the group's own unit list. Each list is a copy, so the removals inside
     * addMediaDataFromMSUList do not change the group.
     */
    private int getMediaItemByOrder(int groupIndex, int scriptIndex, int duration, ArrayList<MediaItem> miList, MediaSegment miSegment, int miSegmentSize, boolean isLast) {
        ArrayList<MediaSourceUnit> retMSUList = new ArrayList<>();

        ArrayList<MediaSourceUnit> msuList = new ArrayList<>();

        ArrayList<MediaSourceUnit> msuCoverList = new ArrayList<>();
        ArrayList<MediaSourceUnit> msuManualHighlightList = new ArrayList<>();
        ArrayList<MediaSourceUnit> msuDualLensList = new ArrayList<>();
        ArrayList<MediaSourceUnit> msuAutoHighlightList = new ArrayList<>();

        ArrayList<MediaSourceUnit> msuZoeList = new ArrayList<>();
        ArrayList<MediaSourceUnit> msuFreeList = new ArrayList<>();
        MediaSourceUnitDualLensGroup msugDualLens = null;

        MediaSourceUnitGroup msug = mMediaSourceUnitTimelineGroup.getGroup(groupIndex);
        if (msug.getMediaSourceUnitGroupList().size() > 0) {
            for (int cnt = 0; cnt < msug.getMediaSourceUnitGroupList().size(); cnt++) {
                if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitCoverGroup.class.getName()) {
                    msuCoverList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
                } else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitManualHighlightGroup.class.getName()) {
                    msuManualHighlightList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
                } else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitDualLensGroup.class.getName()) {
                    msuDualLensList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
                    msugDualLens = (MediaSourceUnitDualLensGroup) msug.getMediaSourceUnitGroupList().get(cnt);
                } else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitAutoHighlightGroup.class.getName()) {
                    msuAutoHighlightList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
                } else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitZoeGroup.class.getName()) {
                    msuZoeList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
                } else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitFreeGroup.class.getName()) {
                    // An empty free sub-group is refilled in every timeline group at the same
                    // position before it is copied, so the free list is never left empty just
                    // because it was used up.
                    if (msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList().size() <= 0) {
                        for (int timeGroupIndex = 0; timeGroupIndex < mMediaSourceUnitTimelineGroup.getMediaSourceUnitGroupList().size(); timeGroupIndex++) {
                            MediaSourceUnitGroup msugroup = mMediaSourceUnitTimelineGroup.getGroup(timeGroupIndex);
                            msugroup.getMediaSourceUnitGroupList().get(cnt).resetMediaSourceUnitToOriginal();
                        }
                    }
                    msuFreeList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
                } else {
                    Log.d(LOGTAG, "[MPLV2][getMediaItemByOrder] Should not come into this condition!!");
                }
            }
        }
        msuList.addAll(msug.getMediaSourceUnitList());

        // Next to a video cut, the first free unit (images or the snapshot) is taken. It is then
        // removed from all groups through the "AllSpecialGroup" call, and the head group is kept.
        if (bNoContinuousFHDVideo) {
            if (checkNeighborCut(scriptIndex, miSegmentSize, isLast)) {
                Log.d(LOGTAG, "[MPLV2] msuFreeList size = " + msuFreeList.size());
                if (addMediaDataFromMSUList(msuFreeList, scriptIndex, duration, miList, retMSUList, 0, false, 0, 0, true)) {
                    Log.d(LOGTAG, "[MPLV2] Add cut from free group");
                    Log.d(LOGTAG, "[MPLV2] retMSUList size = " + retMSUList.size());
                    if (retMSUList.size() > 0) {
                        mMediaSourceUnitTimelineGroup.removeMediaSourceUnitFromAllGroup("AllSpecialGroup", retMSUList);
                    }
                    return RETURN_ADD_MEDIA_SUCCESS_FROM_FREE_GROUP;
                }
            }
        }
        if (addMediaDataFromMSUList(msuCoverList, scriptIndex, duration, miList, null, 0)) {
            Log.d(LOGTAG, "[MPLV2] Add cut from cover group");
            return RETURN_ADD_MEDIA_SUCCESS;
        } else {
            int duoEffectType = 0;
            // Type 2 is the normal dual-lens effect. With 3D decoration, one of the candidate
            // effects is picked instead.
            if (msugDualLens.getSelected()) {
                retMSUList.clear();
                duoEffectType = 2;
                if (mEnableDecorate3DContent) {
                    duoEffectType = randSelectFakeDuoEffect(mZeroTheme);
                }
                if (addMediaDataFromMSUList(msuManualHighlightList, scriptIndex, duration, miList, retMSUList, duoEffectType)) {
                    Log.d(LOGTAG, "[MPLV2] retMSUList size = " + retMSUList.size());
                    if (retMSUList.size() > 0) {
                        // A placement counts toward the dual-lens target only if the chosen unit
                        // ended up with a positive effect type.
                        if (retMSUList.get(0).getDuoEffectType() > 0) {
                            Log.d(LOGTAG, "[MPLV2] Add cut from manual highlight group with dual lens effect");
                            mDuoEffectNumberPrev++;
                        } else {
                            Log.d(LOGTAG, "[MPLV2] Add cut from manual highlight group without dual lens effect");
                        }
                    }
                    return RETURN_ADD_MEDIA_SUCCESS;
                }
            } else {
                if (addMediaDataFromMSUList(msuManualHighlightList, scriptIndex, duration, miList, null, 0)) {
                    Log.d(LOGTAG, "[MPLV2] Add cut from manual highlight group");
                    return RETURN_ADD_MEDIA_SUCCESS;
                }
            }

            if (msugDualLens.getSelected()) {
                if (mEnableDecorate3DContent) {
                    // Keeps a candidate effect already picked above and only picks again when the
                    // current type is not one of them.
                    if (!isFakeDuoEffect(duoEffectType)) {
                        duoEffectType = randSelectFakeDuoEffect(mZeroTheme);
                    }
                } else {
                    duoEffectType = 2;
                }
                if (addMediaDataFromMSUList(msuDualLensList, scriptIndex, duration, miList, null, duoEffectType)) {
                    // Every dual-lens group placement counts toward the target.
                    mDuoEffectNumberPrev++;
                    Log.d(LOGTAG, "[MPLV2] Add cut from dual lens group");
                    return RETURN_ADD_MEDIA_SUCCESS;
                }
            }
            if (addMediaDataFromMSUList(msuAutoHighlightList, scriptIndex, duration, miList, null, 0)) {
                Log.d(LOGTAG, "[MPLV2] Add cut from auto highlight group");
                return RETURN_ADD_MEDIA_SUCCESS;
            }
            if (addMediaDataFromMSUList(msuZoeList, scriptIndex, duration, miList, null, 0)) {
                Log.d(LOGTAG, "[MPLV2] Add cut from zoe group");
                return RETURN_ADD_MEDIA_SUCCESS;
            }
        }
        // Fallback to the group's plain units. FAIL is returned only when this is empty too.
        if (addMediaDataFromMSUList(msuList, scriptIndex, duration, miList, null, 0)) {
            Log.d(LOGTAG, "[MPLV2] Add cut from normal timeline group");
            return RETURN_ADD_MEDIA_SUCCESS;
        }
        return RETURN_ADD_MEDIA_FAIL;
    }

    /**
     * Shortcut with no effect subtype, no layout and a random pick.
     */
    private boolean addMediaDataFromMSUList(ArrayList<MediaSourceUnit> msuList, int scriptIndex, int duration, ArrayList<MediaItem> miList,
                                            ArrayList<MediaSourceUnit> retMSUList, int duoEffectType) {
        return addMediaDataFromMSUList(msuList, scriptIndex, duration, miList, retMSUList, duoEffectType, false, 0, 0);
    }

    /**
     * Shortcut that passes a subtype, with no layout and a random pick.
     */
    private boolean addMediaDataFromMSUList(ArrayList<MediaSourceUnit> msuList, int scriptIndex, int duration, ArrayList<MediaItem> miList,
                                            ArrayList<MediaSourceUnit> retMSUList, int duoEffectType, int duoEffectSubType) {
        return addMediaDataFromMSUList(msuList, scriptIndex, duration, miList, retMSUList, duoEffectType, false, 0, duoEffectSubType);
    }

    /**
     * Shortcut with a random pick.
     */
    private boolean addMediaDataFromMSUList(ArrayList<MediaSourceUnit> msuList, int scriptIndex, int duration, ArrayList<MediaItem> miList,
                                            ArrayList<MediaSourceUnit> retMSUList, int duoEffectType, boolean isMpovCut,
                                            int mpovLayoutId, int duoEffectSubType) {
        return addMediaDataFromMSUList(msuList, scriptIndex, duration, miList, retMSUList, duoEffectType, isMpovCut,
                                       mpovLayoutId, duoEffectSubType, false);
    }

    /**
     * Tries units in random order, or always index 0 when pickFirstOne is true. For each one it
     * tries the full duration first, then the duration divided by the section count minus one.
     * Each tried unit is removed from the passed list, whether it was used or not, so the caller's
     * list shrinks. On success, retMSUList, if given, holds only the unit used.
     */
    private boolean addMediaDataFromMSUList(ArrayList<MediaSourceUnit> msuList, int scriptIndex, int duration, ArrayList<MediaItem> miList,
                                            ArrayList<MediaSourceUnit> retMSUList, int duoEffectType, boolean isMpovCut,
                                            int mpovLayoutId, int duoEffectSubType, boolean pickFirstOne) {
        boolean ret = false;
        int msuListSize = msuList.size();
        if (msuListSize > 0) {
            while (true) {
                int rndValue = mRnd.nextInt(msuListSize);
                if (pickFirstOne) {
                    rndValue = 0;
                }
                if (addMediaDataList2D(msuList.get(rndValue), scriptIndex, duration, miList, duoEffectType, isMpovCut, mpovLayoutId, duoEffectSubType)) {
                    ret = true;
                    if (retMSUList != null) {
                        retMSUList.clear();
                        retMSUList.add(msuList.get(rndValue));
                    }
                    msuList.remove(rndValue);
                    break;
                }
                // Shorter second try, e.g. a unit of 15000 with 2 sections retries with 7499.
                int dur = msuList.get(rndValue).getDuration()/msuList.get(rndValue).getDividedSectionNum() - 1;
                if (addMediaDataList2D(msuList.get(rndValue), scriptIndex, dur, miList, duoEffectType, isMpovCut, mpovLayoutId, duoEffectSubType)) {
                    ret = true;
                    if (retMSUList != null) {
                        retMSUList.clear();
                        retMSUList.add(msuList.get(rndValue));
                    }
                    msuList.remove(rndValue);
                    break;
                }
                // A unit that fit neither length is dropped, so the loop ends once the list is
                // empty.
                msuList.remove(rndValue);
                msuListSize = msuList.size();
                if (msuListSize <= 0) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Asks the unit for a source period of the given length and returns false when it reports (-1,
     * -1). Otherwise it builds a video or image clip over that period, copies the dual-lens fields
     * onto it, and appends the clip and its feed item to the two result lists.
     */
    private boolean addMediaDataList2D(MediaSourceUnit msi, int index, int duration, ArrayList<MediaItem> miList,
                                        int duoEffectType, boolean isMpovCut, int mpovLayoutId, int duoEffectSubType) {
        HtcMediaImageItem mii = null;
        HtcMediaVideoItem mvi = null;
        MediaItem mi = null;

        // Check if media source unit is valid
        if (msi == null) {
            Log.d(LOGTAG, "[MPLV2][addMediaData] msi is null");
            return false;
        }

        // Get the period of media source unit
        Point ptrSrc;
        // Passing isMpovCut selects getFixedPeriodSmart. Otherwise getFixedPeriodRandSmart is
        // used.
        if (isMpovCut) {
            ptrSrc = msi.getFixedPeriodSmart(duration, false);
        } else {
            ptrSrc = msi.getFixedPeriodRandSmart(duration, false);
        }

        if ((ptrSrc.x == -1) && (ptrSrc.y == -1)) {
            return false;
        }

        Log.d(LOGTAG, "[MPLV2] msi getLink = " + msi.getLink());
        // Create media image and video item for the elements
        if (msi.getDataType() == 1/*MEDIA_VIDEO*/) {
            try {
                mvi = new HtcMediaVideoItem(mVideoEditor,
                                            ApiService.generateId(),
                                            msi.getLink(),
                                            0,
                                            msi.getFeedItem());
                // Make sure the duration between msi and mvi is the same
                if (mvi.getDuration() != msi.getDuration()) {
                    msi.setDuration((int) mvi.getDuration());
                }
                mvi.setExtractBoundaries(ptrSrc.x, ptrSrc.y);
                // Only depth-map units take the requested effect. Other units keep whatever effect
                // type they already carry.
                if (msi.getDualLensDepthMap() == 1) {
                    msi.setDuoEffectType(duoEffectType);
                    msi.setDuoEffectSubType(duoEffectSubType);
                }
                mvi.setDuoEffectType(msi.getDuoEffectType());
                mvi.setDuoEffectSubType(msi.getDuoEffectSubType());
                mvi.setDualLensDepthMap(msi.getDualLensDepthMap());
                mi = mvi;
            } catch (Exception ex) {
                Log.d(LOGTAG, "[MPLV2][addMediaData] Create video MediaItem fail!!");
                ex.printStackTrace();
                return false;
            }
        } else if (msi.getDataType() == 0/*MEDIA_IMAGE*/) {
            // Calculate appear duration
            int period = (ptrSrc.y) - (ptrSrc.x);
            try {
                mii = new HtcMediaImageItem(mVideoEditor,
                                            ApiService.generateId(),
                                            msi.getLink(),
                                            period,
                                            0,
                                            msi.getFeedItem());
                if (msi.getDualLensDepthMap() == 1) {
                    msi.setDuoEffectType(duoEffectType);
                }
                mii.setDuoEffectType(msi.getDuoEffectType());
                mii.setDuoEffectSubType(msi.getDuoEffectSubType());
                mii.setDualLensDepthMap(msi.getDualLensDepthMap());
                mi = mii;
            } catch (Exception ex) {
                Log.d(LOGTAG, "[MPLV2][addMediaData] Create image MediaItem fail!!");
                ex.printStackTrace();
                return false;
            }
        }
        // Clips are added only after they were fully built. A build failure returns false before
        // any list is touched.
        mi.setClipLayoutId(mpovLayoutId);
        miList.add(mi);
        mGeneratedFeedItemList.add(msi.getFeedItem());
        Log.d(LOGTAG, "[MPLV2] mi.getDuoEffectType() = " + mi.getDuoEffectType() + ", mi.getDualLensDepthMap() = " + mi.getDualLensDepthMap());
        Log.d(LOGTAG, "[MPLV2] Add into miList for" + mi.getFilename() + ", current miList size = " + miList.size());
        return true;
    }

    /**
     * Keeps selected items that isZoeMedia rejects. Keeps selected videos that isZoeMedia accepts.
     * Swaps each accepted selected image for the bucket video with the same name before the last
     * dot, e.g. "clip.jpg" maps to "clip.mp4", and drops the image when there is no match.
     */
    private ArrayList<LocalImageVideoAssetsLoader.FeedItem> parseSelectFeedItemList(LocalImageVideoAssetsLoader.FeedItem targetFeedItem,
                                                                                ArrayList<LocalImageVideoAssetsLoader.FeedItem> selectFeedItemList) {
        ArrayList<LocalImageVideoAssetsLoader.FeedItem> retFeedItemList = new ArrayList<>();
        HashMap<String, LocalImageVideoAssetsLoader.FeedItem> zoeVideoFeedItemHT = new HashMap<>();

        List<LocalImageVideoAssetsLoader.FeedItem> targetFeedItemList = targetFeedItem.getContentsArrayList();
        if (targetFeedItemList.size() > 0) {
            for (int idx = 0; idx < targetFeedItemList.size(); idx++) {
                LocalImageVideoAssetsLoader.FeedItem fi = targetFeedItemList.get(idx);
                if (fi != null
                    && MediaSourceUtil.isZoeMedia(fi)
                    && fi.getDataType() == 1/*MEDIA_VIDEO*/) {
                    // The key is the file name without its last extension, so it matches across
                    // image and video files.
                    String filename = MediaSourceUtil.getName(fi);
                    String key = filename.substring(0, filename.lastIndexOf("."));
                    zoeVideoFeedItemHT.put(key, fi);
                }
            }
        }

        if (selectFeedItemList.size() > 0) {
            for (int cnt = 0; cnt < selectFeedItemList.size(); cnt++) {
                LocalImageVideoAssetsLoader.FeedItem fi = selectFeedItemList.get(cnt);
                if (fi != null) {
                    if (MediaSourceUtil.isZoeMedia(fi)) {
                        if (fi.getDataType() == 1/*MEDIA_VIDEO*/) {
                            retFeedItemList.add(fi);
                        } else if (fi.getDataType() == 0/*MEDIA_IMAGE*/) {
                            String filename = MediaSourceUtil.getName(fi);
                            String key = filename.substring(0, filename.lastIndexOf("."));
                            if (zoeVideoFeedItemHT.get(key) != null) {
                                retFeedItemList.add(zoeVideoFeedItemHT.get(key));
                            }
                        }
                    } else {
                        retFeedItemList.add(fi);
                    }
                }
            }
        }
        return retFeedItemList;
    }

    /**
     * The parameter shadows the field of the same name. Returns 0 when no theme is given or every
     * candidate is excluded, the only candidate when one remains, and otherwise a random one.
     * Excluded ids are removed from the shared list until prepare refills it.
     */
    private int randSelectFakeDuoEffect(ZeroTheme mZeroTheme) {
        int duoEffectType;
        if (mZeroTheme == null) {
            duoEffectType = 0;
        } else {
            HashSet<Integer> excludeEffects = mZeroTheme.getExcludeEffects();
            Iterator<Integer> iterator = excludeEffects.iterator();
            while (iterator.hasNext()) {
                Integer effectId = iterator.next();
                // effectId is an Integer, so this removes the value itself rather than the element
                // at that index.
                mCandidateFakeEffects.remove(effectId);
            }

            duoEffectType = 0;
            if (mCandidateFakeEffects.size() == 1) {
                duoEffectType = mCandidateFakeEffects.get(0);
            } else if (mCandidateFakeEffects.size() > 1) {
                int type = mRnd.nextInt(mCandidateFakeEffects.size());
                duoEffectType = mCandidateFakeEffects.get(type);
            }

            if (duoEffectType == 5) {
                Log.d(LOGTAG, "randSelectFakeDuoEffect, sketch");
            } else if (duoEffectType == 6) {
                Log.d(LOGTAG, "randSelectFakeDuoEffect, speedy");
            } else if (duoEffectType == 0) {
                Log.d(LOGTAG, "randSelectFakeDuoEffect, none");
            }
        }
        return duoEffectType;
    }

    /**
     * True only for the two candidate ids that intCandidateFakeEffects adds.
     */
    private boolean isFakeDuoEffect(int type) {
        // 5: sketch, 6: speedy
        if (type == 5
            || type == 6) {
            return true;
        }
        return false;
    }
}
