/*
 * Builds, for each segment of a script, the list of MediaItem objects that fill it, drawing on a
 * bucket of feed items, optional user selection and cover items. The constructor turns the bucket
 * into MediaSourceUnit entries; prepare() loads them into a collaboration group and a
 * special-order group; each process() call then fills mMediaItemListHT (segment index to items)
 * and mGeneratedFeedItemList for one batch of segments. A segment whose list holds more than one
 * item is an mpov cut, built from a layout taken from MpovConfig, with one item per view. Cut and
 * mpov counters, bIsFirst and mViewNumberPrev carry over between process() calls. The required
 * order is constructor, prepare(), then process() per batch, reading the getters before the next
 * process() clears them.
 */
package com.htc.zeroediting.playlist.v2;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.android.media.videoeditor.MediaItem;
import com.htc.assetsloader.LocalImageVideoAssetsLoader.FeedItem;
import com.htc.videohighlights.util.DeviceInfo;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.framework.HtcMediaImageItem;
import com.htc.zeroediting.framework.HtcMediaVideoItem;
import com.htc.zeroediting.framework.HtcVideoEditorImpl;
import com.htc.zeroediting.generator.mpov.MpovConfig;
import com.htc.zeroediting.generator.mpov.MpovLayout;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;
import com.htc.zeroediting.playlist.common.MediaSourceUtil;
import com.htc.zeroediting.script.control.MediaSegment;
import com.htc.zeroediting.service.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Only prepare(), process() and the two getters are public; every other method is a helper reached
 * from process() or the constructor.
 */
public class CollaborationMediaSourceManager {
	private static final String LOGTAG = "CollaborationMediaSourceManager";
	private final Context mContext;
	private final HtcVideoEditorImpl mVideoEditor;
	/**
	 * Feed items the sources are built from: either the parsed user selection or all contents of
	 * the bucket, and never empty once construction succeeds.
	 */
	private final ArrayList<FeedItem> mBucketList;
	/**
	 * Cover feed items keyed by getLink(), checked against MediaSourceUnit.getLink() to flag
	 * covers; null when no cover list was given.
	 */
	private final HashMap<String, FeedItem> mCoverHT;
	/**
	 * Upper bound on how many trailing bucket entries initImportMediaSourceUnitList visits.
	 */
	private final int mMaxContentSize;
	private final MediaSourceUnitCollaborationGroup mMediaSourceUnitCollaborationGroup;
	private final boolean bRandomPick;
	private final MediaSourceUnitSpecialOrderGroup mMediaSourceUnitSpecialOrderGroup;
	/**
	 * Rebuilt by each process() call; a value list with more than one item marks an mpov cut,
	 * which checkNeighborMpovCut relies on.
	 */
	private HashMap<Integer, ArrayList<MediaItem>> mMediaItemListHT;
	/**
	 * Gets one entry per MediaItem appended by addMediaDataList2D, so trailing entries can be
	 * dropped to match a discarded miList.
	 */
	private ArrayList<FeedItem> mGeneratedFeedItemList;
	private final ArrayList<MediaSourceUnit> mMSUList;
	private Random mRnd = null;
	/**
	 * True only during the first process() after prepare(), enabling the first-cut handling.
	 */
	private boolean bIsFirst;
	private int mFirstCut;
	private final ZeroTheme mZeroTheme;
	private static final boolean BOKEH_TEST = false;
	/**
	 * Share of all cuts seen so far that should be mpov cuts, applied cumulatively in
	 * calculateMpovCutNumber.
	 */
	private static final double MPOV_RATIO = 0.20;
	private static final int MPOV_DURATION_MIN = 1000;
	/**
	 * Running total of segments passed to process(), the base of the cumulative mpov target.
	 */
	private int mCutNumber;
	/**
	 * Running total of mpov cuts already requested, subtracted so each batch gets only the newly
	 * owed share.
	 */
	private int mMpovCutNumber;
	/**
	 * Mpov cuts actually built in the current batch; subtracted from the target handed to reGroup.
	 */
	private int mPartialMpovCutNumber;
	/**
	 * Target of the previous batch, so unmet mpov cuts are carried into the next one.
	 */
	private int mMpovCutNumberPrev;
	/**
	 * View count of the last segment of the previous batch, used as the left neighbour of segment
	 * 0.
	 */
	private int mViewNumberPrev;
	/**
	 * Maximum number of 1920x1080 video decoders as reported by DeviceInfo; bounds how many mpov
	 * views may hold video.
	 */
	public static final int MPOV_HARDWARE_LIMIT_FOR_VIDEO_NUMBER = DeviceInfo.getMaxVideoDecoderNumbers(1920, 1080);

	// for supporting mpov
	private MpovConfig mMpovConfig;

	/**
	 * Throws when neither the selection nor the bucket yields any feed item.
	 */
	public CollaborationMediaSourceManager(Context context, HtcVideoEditorImpl videoEditor, FeedItem bucket, ArrayList<FeedItem> selectFeedItemList,
			ArrayList<FeedItem> coverFeedItemList, ZeroTheme zeroTheme, int maxContentSize, int firstCut, boolean randomPick) throws Exception {
		mContext = context;
		mVideoEditor = videoEditor;
		mBucketList = new ArrayList<FeedItem>();
		mFirstCut = firstCut;
		bRandomPick = randomPick;

		// add feedItem to mBucketList
		if (selectFeedItemList != null && selectFeedItemList.size() > 0) {
			// Selected zoe images are swapped for their zoe video and unmatched ones dropped by
			// parseSelectFeedItemList.
			mBucketList.addAll(parseSelectFeedItemList(bucket, selectFeedItemList)); // user selected feedItems
		} else {
			mBucketList.addAll(bucket.getContentsArrayList()); // all feedItems
		}

		// A non-empty selection that parses to nothing also ends here, because it does not fall
		// back to the whole bucket.
		if (mBucketList.size() <= 0) {
			throw new Exception("There is no media sources to generate playlist!!");
		}

		// add feedItem to mCoverHT
		if (coverFeedItemList != null && coverFeedItemList.size() > 0) {
			mCoverHT = new HashMap<String, FeedItem>();
			for (FeedItem item : coverFeedItemList) {
				mCoverHT.put(item.getLink(), item);
			}
		} else {
			mCoverHT = null;
		}

		mZeroTheme = zeroTheme;
		// mBucketList, mCoverHT and mMaxContentSize must all be set before
		// initImportMediaSourceUnitList reads them below.
		mMaxContentSize = maxContentSize;

		// create group list with importing media list
		mMediaSourceUnitCollaborationGroup = new MediaSourceUnitCollaborationGroup();
		mMediaSourceUnitSpecialOrderGroup = new MediaSourceUnitSpecialOrderGroup();
		mRnd = new Random();
		mMediaItemListHT = new HashMap<Integer, ArrayList<MediaItem>>();
		mGeneratedFeedItemList = new ArrayList<FeedItem>();

		// get all media source unit from importing media list
		mMSUList = initImportMediaSourceUnitList();
		mCutNumber = 0;
		mMpovCutNumber = 0;
		mPartialMpovCutNumber = 0;
		mMpovCutNumberPrev = 0;
		mViewNumberPrev = 0;

		// If MpovConfig construction throws, the exception is only printed and mMpovConfig stays
		// null.
		try { // for supporting mpov
			mMpovConfig = new MpovConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(LOGTAG, "[MPLV2] MPOV_HARDWARE_LIMIT_FOR_VIDEO_NUMBER = " + MPOV_HARDWARE_LIMIT_FOR_VIDEO_NUMBER);

	}

	/**
	 * Must run before process(); both groups start from the same mMSUList, and bIsFirst is raised
	 * so the next process() applies the first-cut rules.
	 */
	public void prepare() {
		// initialize the first group which includes basic importing media lists
		mMediaSourceUnitCollaborationGroup.initGroup(mMSUList);
		mMediaSourceUnitSpecialOrderGroup.initGroup(mMSUList);
		mGeneratedFeedItemList.clear();
		bIsFirst = true;
	}

	/**
	 * Each segment is served by the first rule that succeeds: dummy first cut, special first or
	 * last cut, then the collaboration groups, taken one group per segment and re-grouped when
	 * they run out; segments nothing can fill keep an empty list.
	 */
	public void process(List<MediaSegment> mediaSegmentList, int targetGroupNumber, boolean isLast) {
		Log.d(LOGTAG, "[MPLV2] process++");
		Log.d(LOGTAG, "[MPLV2][process] targetGroupNumber = " + targetGroupNumber);
		Log.d(LOGTAG, "[MPLV2][process] mediaSegmentList.size() = " + mediaSegmentList.size());
		Log.d(LOGTAG, "[MPLV2][process] isLast = " + isLast);
		// Starting at -1 makes the reset-and-regroup branch below fire when the first regular
		// segment is not at cnt 0, because earlier iterations were taken by first-cut or
		// special-order handling.
		int retGroupSize = -1;
		ArrayList<MediaSegment> circleList = new ArrayList<MediaSegment>();
		// Working copy; each handled segment is removed from it, so random picking never revisits
		// one.
		circleList.addAll(mediaSegmentList);
		mMediaItemListHT.clear();
		mGeneratedFeedItemList.clear();
		// Example: first batch of 10 segments gives round(10*0.20)=2 new mpov cuts and no carry,
		// so 2; if a following batch of 7 builds on only 1 of those, it gets round(17*0.20)-2=1
		// plus carry 2-1=1, so 2.
		int mpovTargetSize = calculateMpovCutNumber(mediaSegmentList.size()) + (mMpovCutNumberPrev - mPartialMpovCutNumber);
		mMpovCutNumberPrev = mpovTargetSize;
		// Reset after the carry was computed; it now counts mpov cuts built in this batch only.
		mPartialMpovCutNumber = 0; // reset
		Log.d(LOGTAG, "[MPLV2][process] mpovTargetSize = " + mpovTargetSize);

		int executeIndex;
		nextSegment:
		for (int cnt = 0; cnt < mediaSegmentList.size(); cnt++) {
			Log.d(LOGTAG, "[MPLV2][process] mPartialMpovCutNumber = " + mPartialMpovCutNumber);
			ArrayList<MediaItem> mediaItemList = new ArrayList<MediaItem>();
			if (bRandomPick == true) {
				// Random pick over the segments still unhandled; otherwise segments are taken in
				// list order.
				executeIndex = mRnd.nextInt(circleList.size());
			} else {
				// execute one by one
				executeIndex = 0;
			}
			// Registered before it is filled, so a segment that ends up skipped still maps to an
			// empty list.
			mMediaItemListHT.put(circleList.get(executeIndex).getIndex(), mediaItemList);
			Log.d(LOGTAG, "[MPLV2][process] executeIndex = " + executeIndex);
			boolean addCutSuccess = false;

			// Check first cut
			addCutSuccess = checkFirstCut(
					circleList.get(executeIndex).getIndex(),
					(int) (circleList.get(executeIndex).getMediaDuration() / 1000),
					mediaItemList,
					bIsFirst,
					mFirstCut);
			// Segments before mFirstCut in the first batch all reuse the first source unit and
			// skip grouping.
			if (addCutSuccess) {
				Log.d(LOGTAG, "[MPLV2][process] Add dummy cut!");
				circleList.remove(executeIndex);
				continue;
			}

			// Get the cut which is specified their position, e.g: first cut, last cut
			addCutSuccess = getMediaItemFromSpecialOrderGroup(circleList.get(executeIndex).getIndex(), (int) (circleList.get(executeIndex).getMediaDuration() / 1000), mediaItemList, bIsFirst, mFirstCut, mediaSegmentList.size(), isLast);
			// Special order cut(first cut or last cut) get successful, continue next iteration
			if (addCutSuccess) {
				Log.d(LOGTAG, "[MPLV2][process] Special order GET: " + mediaItemList.get(0).getFilename());
				// The special-order cut consumed this segment; it does not touch the collaboration
				// groups.
				circleList.remove(executeIndex);
				continue;
			}

			// not special order cut(first cut or last cut), try to add mpov or value added cuts
			if (cnt == 0) {
				// Re-group
				if (isLast) {
					// For the last batch the group count equals the segment count instead of
					// targetGroupNumber.
					retGroupSize = mMediaSourceUnitCollaborationGroup.reGroup(mediaSegmentList.size(), mediaSegmentList.size(), mpovTargetSize - mPartialMpovCutNumber);
				} else {
					retGroupSize = mMediaSourceUnitCollaborationGroup.reGroup(targetGroupNumber, mediaSegmentList.size(), mpovTargetSize - mPartialMpovCutNumber);
				}

				// retGroupSize is the number of groups still available; each served segment
				// decrements it.
				Log.d(LOGTAG, "[MPLV2][process] retGroupSize = " + retGroupSize);
			}

			// search all mpov, cover, human, zoe and auto highlight media source to avoid no media source could be
			// selected when re-group count is small than segment number
			if (retGroupSize <= 0) {
				// re-group work, needs to reset group to original one, and re-group again
				mMediaSourceUnitCollaborationGroup.getHostGroup().resetMediaSourceUnitToOriginal();
				// Re-group
				if (isLast) {
					retGroupSize = mMediaSourceUnitCollaborationGroup.reGroup(mediaSegmentList.size(), mediaSegmentList.size(), mpovTargetSize - mPartialMpovCutNumber);
				} else {
					retGroupSize = mMediaSourceUnitCollaborationGroup.reGroup(targetGroupNumber, mediaSegmentList.size(), mpovTargetSize - mPartialMpovCutNumber);
				}
			}

			// Allows one reset and re-group per segment; a second exhaustion gives up on the
			// segment.
			boolean secondResetFlag = true;
			// In the mMediaSourceUnitCollaborationGroup, try from the first group and escape from circling to get media
			// source unit, avoid no media source could be selected when re-group count is small than segment number
			while (!getMediaItemByOrder(0, circleList.get(executeIndex).getIndex(), (int) (circleList.get(executeIndex).getMediaDuration() / 1000), mediaItemList,
					circleList.get(executeIndex), mediaSegmentList.size() - cnt, mpovTargetSize - mPartialMpovCutNumber)) {
				// Group 0 could not serve the segment, so it is discarded and the next group
				// becomes group 0.
				mMediaSourceUnitCollaborationGroup.getHostGroup().removeGroup(0); // move to next group
				retGroupSize -= 1;
				if (retGroupSize <= 0) {
					// First exhaustion for this segment: restore the host group's source units and
					// rebuild the groups, then retry.
					if (secondResetFlag == true) {
						// re-group work, needs to reset group to original one, and re-group again
						mMediaSourceUnitCollaborationGroup.getHostGroup().resetMediaSourceUnitToOriginal();
						// if it's last cut
						if (isLast) {
							retGroupSize = mMediaSourceUnitCollaborationGroup.reGroup(mediaSegmentList.size(), mediaSegmentList.size(), mpovTargetSize - mPartialMpovCutNumber);
						} else {
							retGroupSize = mMediaSourceUnitCollaborationGroup.reGroup(targetGroupNumber, mediaSegmentList.size(), mpovTargetSize - mPartialMpovCutNumber);
						}
						secondResetFlag = false;
						// Restarts the while condition with group 0 of the fresh grouping.
						continue; // try second time
					} else {
						// no group could supply a cut for this segment, skip it
						circleList.remove(executeIndex);
						// Second exhaustion: the segment keeps its empty list and the outer loop
						// moves on.
						continue nextSegment;
					}
				}
			}
			// the current group supplied the cut, move to the next group
			mMediaSourceUnitCollaborationGroup.getHostGroup().removeGroup(0);
			// The group that served this segment is consumed even though it may still hold unused
			// sources.
			retGroupSize -= 1;
			circleList.remove(executeIndex);
		}

		// Later batches skip first-cut and first special-order handling.
		bIsFirst = false;
		// Looks up key mediaSegmentList.size() - 1; a missing key records zero views for the next
		// batch's segment 0.
		if (mMediaItemListHT.get(mediaSegmentList.size() - 1) != null) {
			mViewNumberPrev = mMediaItemListHT.get(mediaSegmentList.size() - 1).size();
		} else {
			mViewNumberPrev = 0;
		}
		Log.d(LOGTAG, "[MPLV2] process--");
	}

	/**
	 * Returns the live map, which the next process() call clears.
	 */
	public HashMap<Integer, ArrayList<MediaItem>> getMediaItemListHT() {
		return mMediaItemListHT;
	}

	/**
	 * Returns the live list; entries line up with the items added in the last process() call, not
	 * with segment order.
	 */
	public ArrayList<FeedItem> getFeedItemResult() {
		return mGeneratedFeedItemList;
	}

	/**
	 * Divided by 1000 when building image source units, giving a duration value of 4.
	 */
	private int getDefaultImageMediaItemDuration() {
		return 4000;
	}

	/**
	 * Walks mBucketList from its last entry backwards; resSize counts down for every visited
	 * entry, so zoe images and items of other data types still use up the quota. Example: 10
	 * entries and max 6 visit indices 9 down to 4 only.
	 */
	private ArrayList<MediaSourceUnit> initImportMediaSourceUnitList() {
		HashMap<String, Object> retHT = new HashMap<String, Object>();
		ArrayList<Object> retKeyList = new ArrayList<Object>();
		ArrayList<MediaSourceUnit> retMSUList = new ArrayList<MediaSourceUnit>();
		int cnt;
		int resSize;

		cnt = mBucketList.size() - 1;
		// A zero or negative max content size leaves the result empty.
		resSize = Math.min(mBucketList.size(), mMaxContentSize);
		Log.d(LOGTAG, "[MPLV2] mBucketList.size() = " + mBucketList.size());
		Log.d(LOGTAG, "[MPLV2] mMaxContentSize = " + mMaxContentSize);
		Log.d(LOGTAG, "[MPLV2] resSize = " + resSize);

		for (; cnt >= 0; cnt--) {
			FeedItem fi = mBucketList.get(cnt);
			if (resSize > 0) {
				resSize--;
				Log.d(LOGTAG, "[MPLV2] order = " + fi.getOrder() + ", duo Effect = " + fi.getDuoEffectType() + ", file: " + fi.getLink());
				// Zoe media is handled apart from plain items: only its data type 1 entry becomes
				// a source, with a duration of getDuration() * 1000.
				if (MediaSourceUtil.isZoeMedia(fi)) {
					// only the video part of zoe media is used
					if (fi.getDataType() == 1) {
						MediaSourceUnit msu = new MediaSourceUnit(fi, (int) (fi.getDuration() * 1000));
						if (msu != null) {
							if (mCoverHT != null && mCoverHT.containsKey(msu.getLink())) {
								msu.setCover(true);
							}
							retMSUList.add(msu);
						}
					}
					// Skips the generic handling so a zoe entry is never added twice.
					continue;
				}

				if (fi.getDataType() == 1) {
					// Data type 1 entries become video items in addMediaDataList2D; their duration
					// value is getDuration() * 1000.
					MediaSourceUnit msu = new MediaSourceUnit(fi, (int) (fi.getDuration() * 1000));
					if (msu != null) {
						if (mCoverHT != null && mCoverHT.containsKey(msu.getLink())) {
							msu.setCover(true);
						}
						retMSUList.add(msu);
					}
				} else if (fi.getDataType() == 0) {
					// Data type 0 entries become images with the fixed default duration 4000 /
					// 1000 = 4.
					MediaSourceUnit msu = new MediaSourceUnit(fi, getDefaultImageMediaItemDuration() / 1000);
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
	 * Strips a name at "_bokeh" if it occurs after position 0, else at the last dot. Example:
	 * "clip_bokeh2.jpg" gives "clip", "clip.mp4" gives "clip"; a name with neither past position 0
	 * gives null.
	 */
	private String getMSUKey(String filename) {
		String retString = null;
		int posBokeh = filename.indexOf("_bokeh");
		int posDot = filename.lastIndexOf(".");
		Log.d(LOGTAG, "[MKEY] filename = " + filename);
		if (posBokeh > 0) {
			retString = filename.substring(0, posBokeh);
			Log.d(LOGTAG, "[MKEY] posBokeh = " + posBokeh);
		} else if (posDot > 0) {
			retString = filename.substring(0, posDot);
			Log.d(LOGTAG, "[MKEY] posDot = " + posDot);
		}
		Log.d(LOGTAG, "[MKEY] retString = " + retString);
		Log.d(LOGTAG, "[MKEY] ---------------------------------------------------");
		return retString;
	}

	/**
	 * In the first batch every segment before firstCut takes mMSUList entry 0 without removing it,
	 * so all those segments share that source.
	 */
	private boolean checkFirstCut(int scriptIndex, int duration, ArrayList<MediaItem> miList, boolean isFirst, int firstCut) {
		boolean ret = false;
		if (isFirst == true && scriptIndex < firstCut) {
			if (mMSUList.size() > 0) {
				MediaSourceUnit msu = mMSUList.get(0);
				ret = addMediaDataList2D(msu, scriptIndex, duration, miList, false, 0);
			}
		}
		return ret;
	}

	/**
	 * Group 0 of the special-order group serves segment firstCut of the first batch; group 1
	 * serves index segmentSize - 1 of the last batch, where segmentSize is the batch size.
	 */
	private boolean getMediaItemFromSpecialOrderGroup(int scriptIndex, int duration, ArrayList<MediaItem> miList, boolean isFirst, int firstCut, int segmentSize, boolean isLast) {
		boolean ret = false;
		if (isFirst == true && scriptIndex == firstCut) {
			// group 0 holds the first cut
			ArrayList<MediaSourceUnit> msuFirstList = mMediaSourceUnitSpecialOrderGroup.getMediaSourceUnitGroupList()
					.get(0).getMediaSourceUnitList();
			if (msuFirstList.size() > 0) {
				ret = addMediaDataFromMSUList(msuFirstList, scriptIndex, duration, miList);
			}
		} else if (isLast == true && scriptIndex == segmentSize - 1) {
			// group 1 holds the last cut
			ArrayList<MediaSourceUnit> msuLastList = mMediaSourceUnitSpecialOrderGroup.getMediaSourceUnitGroupList()
					.get(1).getMediaSourceUnitList();
			if (msuLastList.size() > 0) {
				ret = addMediaDataFromMSUList(msuLastList, scriptIndex, duration, miList);
			}
		}
		return ret;
	}

	/**
	 * Keeps the cumulative mpov count at the rounded 20% of all cuts. Example with three batches
	 * of 3: round(0.6)=1, then round(1.2)-1=0, then round(1.8)-1=1.
	 */
	private int calculateMpovCutNumber(int inSize) {
		int retSize = 0;
		mCutNumber += inSize;
		retSize = (int) Math.round(mCutNumber * MPOV_RATIO) - mMpovCutNumber;
		mMpovCutNumber += retSize;
		return retSize;
	}

	/**
	 * Neighbours with more than one view are mpov cuts; index 0 uses the previous batch's last
	 * segment, and a missing next index counts as zero views.
	 */
	private boolean checkNeighborMpovCut(int scriptIndex) {
		boolean ret = false;
		int cutSizePrev = 0;
		int cutSizeNext = 0;
		if (scriptIndex == 0) { // for scriptIndex = 0
			cutSizePrev = mViewNumberPrev;
		} else {
			if (mMediaItemListHT.get(scriptIndex - 1) != null) {
				cutSizePrev = mMediaItemListHT.get(scriptIndex - 1).size();
			}
		}
		if (mMediaItemListHT.get(scriptIndex + 1) != null) { // for scriptIndex = size - 1
			cutSizeNext = mMediaItemListHT.get(scriptIndex + 1).size();
		}
		if (cutSizePrev > 1 || cutSizeNext > 1) {
			// if pervious or next cut is mpov cut, retrun true
			ret = true;
		}
		return ret;
	}

	/**
	 * Tries an mpov cut first when group groupIndex has its mpov subgroup selected, otherwise or
	 * on failure a single cut by source priority. targetNumber is the count of segments left and
	 * mpovGroupNumber the mpov cuts still wanted, both passed to updateMpovGroup.
	 */
	private boolean getMediaItemByOrder(int groupIndex, int scriptIndex, int duration, ArrayList<MediaItem> miList, MediaSegment miSegment, int targetNumber, int mpovGroupNumber) {
		boolean ret = false;
		ArrayList<MediaSourceUnit> msuList = new ArrayList<MediaSourceUnit>();
		ArrayList<MediaSourceUnit> msuCoverList = new ArrayList<MediaSourceUnit>();
		ArrayList<MediaSourceUnit> msuManualHighlightList = new ArrayList<MediaSourceUnit>();
		ArrayList<MediaSourceUnit> msuAutoHighlightList = new ArrayList<MediaSourceUnit>();
		ArrayList<MediaSourceUnit> msuZoeList = new ArrayList<MediaSourceUnit>();
		MediaSourceUnitMpovGroup msugMpov = null;

		// Step 1, get group and media sources
		MediaSourceUnitGroup msug = mMediaSourceUnitCollaborationGroup.getHostGroup().getGroup(groupIndex);
		// Subgroups are sorted into local lists by tag; the lists copy references, so removals
		// below do not shrink the group itself.
		if (msug.getMediaSourceUnitGroupList().size() > 0) {
			for (int cnt = 0; cnt < msug.getMediaSourceUnitGroupList().size(); cnt++) {
				if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitCoverGroup.class.getName()) {
					msuCoverList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
				} else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitManualHighlightGroup.class.getName()) {
					msuManualHighlightList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
				} else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitAutoHighlightGroup.class.getName()) {
					msuAutoHighlightList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
				} else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitZoeGroup.class.getName()) {
					msuZoeList.addAll(msug.getMediaSourceUnitGroupList().get(cnt).getMediaSourceUnitList());
				} else if (msug.getMediaSourceUnitGroupList().get(cnt).getTag() == MediaSourceUnitMpovGroup.class.getName()) {
					msugMpov = (MediaSourceUnitMpovGroup) msug.getMediaSourceUnitGroupList().get(cnt);
				} else {
					Log.d(LOGTAG, "[MPLV2][getMediaItemByOrder] Should not come into this condition!!");
				}
			}
		}
		// The group's own units become the lowest-priority fallback.
		msuList.addAll(msug.getMediaSourceUnitList());

		// Step 2, create cut
		// Step 2-1, if the mpov group can be selected
		if (msugMpov.getSelected() == true) {
			// Two mpov cuts are never placed next to each other.
			if (checkNeighborMpovCut(scriptIndex)) { // check if previous or next cut are mpov cut, if yes (not be
														// selected), delete
														// selected flag
				Log.d(LOGTAG, "[MPLV2] Add mpov cut fail because previous or next cut are mpov cut!!");
				// reset mpov selected
				mMediaSourceUnitCollaborationGroup.getHostGroup().updateMpovGroup(targetNumber, mpovGroupNumber);
				miList.clear();
			} else if (duration < MPOV_DURATION_MIN) {
				Log.d(LOGTAG, "[MPLV2] Add mpov cut fail because cut's duration < 1000 ms!!");
				// reset mpov selected
				mMediaSourceUnitCollaborationGroup.getHostGroup().updateMpovGroup(targetNumber, mpovGroupNumber);
				miList.clear();
			} else {
				ret = addMpovMediaDataFromMSUG(msugMpov, scriptIndex, duration, miList, miSegment);
				// if fails, then try normal cut
				if (ret == false) {
					Log.d(LOGTAG, "[MPLV2] Add mopv cut fail!!");
					mMediaSourceUnitCollaborationGroup.getHostGroup().updateMpovGroup(targetNumber, mpovGroupNumber);
					// drop the feed items recorded for the views being discarded
					for (int i = 0; i < miList.size() && mGeneratedFeedItemList.size() > 0; i++) {
						mGeneratedFeedItemList.remove(mGeneratedFeedItemList.size() - 1);
					}
					// Partial mpov views are discarded so the normal cut starts from an empty
					// list.
					miList.clear();
				} else {
					Log.d(LOGTAG, "[MPLV2] Add mpov cut success!!");
					// Counted so process() lowers the mpov target passed to later reGroup calls.
					mPartialMpovCutNumber++;
					return ret;
				}
			}
		}

		// Step 2-2, try to add cut from value added groups
		// First in the cover group
		ret = addMediaDataFromMSUList(msuCoverList, scriptIndex, duration, miList);
		// Priority order is cover, manual highlight, auto highlight, zoe, then the group's own
		// units; the first list yielding a cut wins.
		if (ret) {
			Log.d(LOGTAG, "[MPLV2] Add cut from cover group");
		} else {
			// Second in the manual highlight group
			ret = addMediaDataFromMSUList(msuManualHighlightList, scriptIndex, duration, miList);
			if (ret) {
				Log.d(LOGTAG, "[MPLV2] Add cut from manual highlight group");
			} else {
				// Third in the auto highlight group
				ret = addMediaDataFromMSUList(msuAutoHighlightList, scriptIndex, duration, miList);
				if (ret) {
					Log.d(LOGTAG, "[MPLV2] Add cut from auto highlight group");
				} else {
					// Then in the zoe group
					ret = addMediaDataFromMSUList(msuZoeList, scriptIndex, duration, miList);
					if (ret) {
						Log.d(LOGTAG, "[MPLV2] Add cut from zoe group");
					} else {
						// Finally in the normal list
						ret = addMediaDataFromMSUList(msuList, scriptIndex, duration, miList);
						if (ret) {
							Log.d(LOGTAG, "[MPLV2] Add cut from normal timeline group");
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Non-mpov variant: random period pick and layout id 0.
	 */
	private boolean addMediaDataFromMSUList(ArrayList<MediaSourceUnit> msuList, int scriptIndex, int duration, ArrayList<MediaItem> miList) {
		return addMediaDataFromMSUList(msuList, scriptIndex, duration, miList, false, 0);
	}

	/**
	 * Picks units at random; a unit is tried with the requested duration, then with its own
	 * duration minus one, and is removed from msuList whether it succeeds or fails, so each unit
	 * is tried at most once per call. Returns false once the list is empty.
	 */
	private boolean addMediaDataFromMSUList(ArrayList<MediaSourceUnit> msuList, int scriptIndex, int duration, ArrayList<MediaItem> miList, boolean isMpovCut, int mpovLayoutId) {
		boolean ret = false;
		int msuListSize = msuList.size();
		if (msuListSize > 0) {
			do {
				int rndValue = mRnd.nextInt(msuListSize);
				// Step 1, try original, some image still can add successfully by original
				if (addMediaDataList2D(msuList.get(rndValue), scriptIndex, duration, miList, isMpovCut, mpovLayoutId)) {
					msuList.remove(rndValue);
					return true;
				}
				// Step 2, try another duration specified
				int dur = msuList.get(rndValue).getDuration() - 1;
				if (addMediaDataList2D(msuList.get(rndValue), scriptIndex, dur, miList, isMpovCut, mpovLayoutId)) {
					msuList.remove(rndValue);
					return true;
				}
				// Step 3, for fail, delete original one to avoid taking too long time
				msuList.remove(rndValue);
				msuListSize = msuList.size(); // recalculate
			} while (msuListSize > 0);
		}
		return ret;
	}

	// return 0: fail, return 1: got a video, return 2: got an image.
	private int addMpovMediaDataFromSpecifiedMSUG(MediaSourceUnitMpovGroup msugMpov, int scriptIndex, int duration, ArrayList<MediaItem> miList, int hardwareVideoLimitCount, int videoType,
			int imageType,
			int mpovLayoutId) {
		int ret = 0;
		Log.d(LOGTAG, "[MPLV2] hardwareVideoLimitCount = " + hardwareVideoLimitCount);
		// Video is tried only while fewer video views than the decoder limit are filled. Example:
		// with a limit of 2, the third video-capable view falls to images.
		if (hardwareVideoLimitCount < MPOV_HARDWARE_LIMIT_FOR_VIDEO_NUMBER
				&& msugMpov.getMediaSourceUnitGroupList().get(videoType).getMediaSourceUnitList().size() > 0) {
			// Step 1, try video type while the decoder limit allows
			if (addMediaDataFromMSUList(msugMpov.getMediaSourceUnitGroupList().get(videoType).getMediaSourceUnitList(), scriptIndex, duration, miList, true, mpovLayoutId)) {
				ret = 1;
			}
		} else {
			// Step 2, otherwise try image type, resetting the image list if it ran out
			if (msugMpov.getMediaSourceUnitGroupList().get(imageType).getMediaSourceUnitList().size() <= 0) {
				// An exhausted image subgroup is refilled from its original list so images can
				// repeat; video subgroups are never refilled here.
				msugMpov.getMediaSourceUnitGroupList().get(imageType).resetMediaSourceUnitToOriginal();
			}
			if (msugMpov.getMediaSourceUnitGroupList().get(imageType).getMediaSourceUnitList().size() > 0) {
				if (addMediaDataFromMSUList(msugMpov.getMediaSourceUnitGroupList().get(imageType).getMediaSourceUnitList(), scriptIndex, duration, miList, true, mpovLayoutId)) {
					ret = 2;
				}
			}
		}
		return ret;
	}

	/**
	 * Fills every view of a layout, or returns false as soon as one view cannot be filled, leaving
	 * the views added so far in miList for the caller to discard. The layout is chosen from the
	 * subgroup's portrait and landscape counts, with fallbacks when no exact layout exists, and is
	 * stored on miSegment only on success.
	 */
	private boolean addMpovMediaDataFromMSUG(MediaSourceUnitMpovGroup msugMpov, int scriptIndex, int duration, ArrayList<MediaItem> miList, MediaSegment miSegment) {
		boolean ret = false;
		if (msugMpov != null && msugMpov.getMediaSourceUnitList().size() > 0) {
			// Host orientation uses the same values as the views: 2 by default, 1 when the first
			// unit is portrait.
			int hostOrientation = 2;
			if (msugMpov.getMediaSourceUnitList().get(0).getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT) {
				hostOrientation = 1;
			}

			// Step 0, try first exact one time
			MpovLayout mpovLayout = mMpovConfig.getMpovLayout(msugMpov.getPortraitNumber(), msugMpov.getLandscapeNumber(), hostOrientation);
			Log.d(LOGTAG, "[MPLV2] Step 0: mpovLayout = " + mpovLayout);
			// Exact layout path. In the first pass view 0 uses subgroups 4/5, orientation 2 views
			// use 2/3 and orientation 1 views use 0/1; the second pass fills orientation 3 views
			// from 6/7.
			if (mpovLayout != null) {
				int hardwareVideoLimitCount = 0;
				int mpovViewId;

				// mpov cut 1, fill the first view, then the landscape and portrait views
				for (int cnt = 0; cnt < mpovLayout.getMpovViewNumber(); cnt++) {
					// hardwareVideoLimitCount is shared by both passes, so the decoder limit
					// covers the whole cut.
					mpovViewId = mpovLayout.getMpovView(cnt).getId();

					if (cnt == 0) { // first view
						int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 4, 5,
								mpovViewId);
						if (retValue == 1) { // got video
							ret = true;
							hardwareVideoLimitCount++;
						} else if (retValue == 2) { // got image
							ret = true;
						} else {
							return false;
						}
						continue;
					}

					if (mpovLayout.getMpovView(cnt).getOrientation() == 2) { // landscape view
						int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 2, 3, mpovViewId);
						if (retValue == 1) { // got video
							ret = true;
							hardwareVideoLimitCount++;
						} else if (retValue == 2) { // got image
							ret = true;
						} else {
							return false;
						}
						continue;
					} else if (mpovLayout.getMpovView(cnt).getOrientation() == 1) { // portrait view
						int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 0, 1, mpovViewId);
						if (retValue == 1) { // got video
							ret = true;
							hardwareVideoLimitCount++;
						} else if (retValue == 2) { // got image
							ret = true;
						} else {
							return false;
						}
						continue;
					}
				}

				// mpov cut 2, fill the remaining views of orientation 3
				for (int cnt = 0; cnt < mpovLayout.getMpovViewNumber(); cnt++) {
					mpovViewId = mpovLayout.getMpovView(cnt).getId();

					// View 0 was already filled in the first pass.
					if (cnt == 0) { // skip first view
						continue;
					} else if (mpovLayout.getMpovView(cnt).getOrientation() == 3) {
						int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 6, 7,
								mpovViewId);
						if (retValue == 1) { // got video
							ret = true;
							hardwareVideoLimitCount++;
						} else if (retValue == 2) { // got image
							ret = true;
						} else {
							return false;
						}
					}
				}

				// Recorded on the segment only after every view has been filled.
				miSegment.setMpovLayout(mpovLayout);
			} else {
				// Step 1, retry get landscape mpov layout according to landscape media source number,
				// try landscape video first
				if (msugMpov.getLandscapeNumber() > 0) {
					// The landscape fallback is taken whenever any landscape source exists; with
					// no original images in subgroup 3 it asks for as many landscape views as the
					// decoder limit, otherwise it passes 100 as the landscape count.
					if (msugMpov.getMediaSourceUnitGroupList().get(3).getMediaSourceUnitOriginalList().size() <= 0) {
						// Re-get landscape mpov layout without consideration of image
						mpovLayout = mMpovConfig.getMpovLayout(0, MPOV_HARDWARE_LIMIT_FOR_VIDEO_NUMBER, hostOrientation);
					} else {
						mpovLayout = mMpovConfig.getMpovLayout(msugMpov.getPortraitNumber(), 100, hostOrientation);
					}
					Log.d(LOGTAG, "[MPLV2] Step 1: mpovLayout = " + mpovLayout);
					if (mpovLayout != null) {
						int hardwareVideoLimitCount = 0;
						int mpovViewId;

						// mpov cut 1, fill the first view, then the landscape and portrait views
						for (int cnt = 0; cnt < mpovLayout.getMpovViewNumber(); cnt++) {
							mpovViewId = mpovLayout.getMpovView(cnt).getId();

							if (cnt == 0) { // first view
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 4, 5,
										mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
								continue;
							}

							if (mpovLayout.getMpovView(cnt).getOrientation() == 2) { // landscape view
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 2, 3, mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
								continue;
							} else if (mpovLayout.getMpovView(cnt).getOrientation() == 1) { // portrait view
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 0, 1, mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
								continue;
							}
						}

						// mpov cut 2, fill the remaining views of orientation 3
						for (int cnt = 0; cnt < mpovLayout.getMpovViewNumber(); cnt++) {
							mpovViewId = mpovLayout.getMpovView(cnt).getId();

							if (cnt == 0) { // skip first view
								continue;
							} else if (mpovLayout.getMpovView(cnt).getOrientation() == 3) {
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 6, 7,
										mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
							}
						}

						miSegment.setMpovLayout(mpovLayout);
					} else {
						Log.d(LOGTAG, "[MPLV2] Can NOT get suitable layout for landscape case!!");
					}
				} else if (msugMpov.getPortraitNumber() > 0) { // try portrait media
					// The portrait fallback is taken only when the landscape count is 0; it
					// mirrors the landscape case using image subgroup 1.
					if (msugMpov.getMediaSourceUnitGroupList().get(1).getMediaSourceUnitOriginalList().size() <= 0) {
						// Re-get portrait mpov layout without consideration of image
						mpovLayout = mMpovConfig.getMpovLayout(MPOV_HARDWARE_LIMIT_FOR_VIDEO_NUMBER, 0, hostOrientation);
					} else {
						mpovLayout = mMpovConfig.getMpovLayout(100, msugMpov.getLandscapeNumber(), hostOrientation);
					}
					Log.d(LOGTAG, "[MPLV2] Step 2: mpovLayout = " + mpovLayout);
					if (mpovLayout != null) {
						int hardwareVideoLimitCount = 0;
						int mpovViewId;

						// mpov cut 1, fill the first view, then the landscape and portrait views
						for (int cnt = 0; cnt < mpovLayout.getMpovViewNumber(); cnt++) {
							mpovViewId = mpovLayout.getMpovView(cnt).getId();

							if (cnt == 0) { // first view
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 4, 5,
										mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
								continue;
							}

							if (mpovLayout.getMpovView(cnt).getOrientation() == 2) { // landscape view
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 2, 3, mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
								continue;
							} else if (mpovLayout.getMpovView(cnt).getOrientation() == 1) { // portrait view
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 0, 1, mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
								continue;
							}
						}

						// mpov cut 2, fill the remaining views of orientation 3
						for (int cnt = 0; cnt < mpovLayout.getMpovViewNumber(); cnt++) {
							mpovViewId = mpovLayout.getMpovView(cnt).getId();

							if (cnt == 0) { // skip first view
								continue;
							} else if (mpovLayout.getMpovView(cnt).getOrientation() == 3) {
								int retValue = addMpovMediaDataFromSpecifiedMSUG(msugMpov, scriptIndex, duration, miList, hardwareVideoLimitCount, 6, 7,
										mpovViewId);
								if (retValue == 1) { // got video
									ret = true;
									hardwareVideoLimitCount++;
								} else if (retValue == 2) { // got image
									ret = true;
								} else {
									return false;
								}
							}
						}

						miSegment.setMpovLayout(mpovLayout);
					} else {
						Log.d(LOGTAG, "[MPLV2] Can NOT get suitable layout for portrait case!!");
					}
				} else {
					Log.d(LOGTAG, "[MPLV2] Illegal condition!!");
				}
			}
		} else {
			Log.d(LOGTAG, "[MPLV2] msugMpov's content is NOT enough!!");
			return false;
		}
		// Stays false when a fallback layout could not be found, since no view was filled.
		return ret;
	}

	/**
	 * Appends one item for msi covering a period of the requested duration; the layout id is 0 for
	 * normal cuts and the view id for mpov cuts. Every success adds exactly one miList item and
	 * one feed item.
	 */
	private boolean addMediaDataList2D(MediaSourceUnit msi, int index, int duration, ArrayList<MediaItem> miList, boolean isMpovCut, int mpovLayoutId) {
		MediaItem mi = null;
		Point ptrSrc;
		int period;
		if (msi == null) {
			Log.d(LOGTAG, "[MPLV2][addMediaData] msi is null");
			return false;
		}
		if (isMpovCut) {
			// Mpov views take a fixed period so all views of a cut line up; normal cuts may take a
			// random period.
			ptrSrc = msi.getFixedPeriodSmart(duration, false); // mpov can NOT be random pick
		} else {
			ptrSrc = msi.getFixedPeriodRandSmart(duration, false); // can be random pick
		}

		// (-1, -1) from the period lookup means no period of that duration exists.
		if (ptrSrc.x == -1 && ptrSrc.y == -1) {
			return false; // no period of the requested duration is available
		}
		Log.d(LOGTAG, "[MPLV2][addMediaData] msi getLink = " + msi.getLink());

		if (msi.getDataType() == 1) {
			try {
				mi = new HtcMediaVideoItem(mVideoEditor, ApiService.generateId(), msi.getLink(), 0, msi.getFeedItem());
				// keep the source duration in sync with the created item
				if (mi.getDuration() != msi.getDuration()) {
					msi.setDuration((int) (mi.getDuration()));
				}

				((HtcMediaVideoItem) mi).setExtractBoundaries(ptrSrc.x, ptrSrc.y);
				mi.setDuoEffectType(msi.getDuoEffectType());
				mi.setDuoEffectSubType(msi.getDuoEffectSubType());
				mi.setDualLensDepthMap(msi.getDualLensDepthMap());
			} catch (Exception e) {
				Log.d(LOGTAG, "[MPLV2][addMediaData] Create video MediaItem fail!!");
				e.printStackTrace();
				return false;
			}
		} else if (msi.getDataType() == 0) {
			// For images the period length becomes the item's duration.
			period = ptrSrc.y - ptrSrc.x;

			// create item
			try {
				mi = new HtcMediaImageItem(mVideoEditor, ApiService.generateId(), msi.getLink(), period, 0, msi.getFeedItem());
				mi.setDuoEffectType(msi.getDuoEffectType());
				mi.setDuoEffectSubType(msi.getDuoEffectSubType());
				mi.setDualLensDepthMap(msi.getDualLensDepthMap());
			} catch (Exception e) {
				Log.d(LOGTAG, "[MPLV2][addMediaData] Create image MediaItem fail!!");
				e.printStackTrace();
				return false;
			}
		}
		// add mpovLayoutId
		mi.setClipLayoutId(mpovLayoutId);

		// Appended together with the feed item below so the two lists stay paired.
		miList.add(mi);
		mGeneratedFeedItemList.add(msi.getFeedItem());
		Log.d(LOGTAG, "[MPLV2][addMediaDataList2D] Add into miList for" + mi.getFilename() + ", current miList size = " + miList.size());
		return true;
	}

	/**
	 * Returns the selection with zoe images replaced by the zoe video whose name matches up to the
	 * last dot, for example x.jpg matching x.mp4; unmatched zoe images and null entries are
	 * dropped, and non-zoe items are kept as is. Selecting both a zoe image and its video yields
	 * that video twice.
	 */
	private ArrayList<FeedItem> parseSelectFeedItemList(FeedItem targetFeedItem, ArrayList<FeedItem> selectFeedItemList) {
		ArrayList<FeedItem> retFeedItemList = new ArrayList<FeedItem>();
		HashMap<String, FeedItem> zoeVideoFeedItemHT = new HashMap<String, FeedItem>();
		List<FeedItem> targetFeedItemList = targetFeedItem.getContentsArrayList();

		// add zoe video into HT
		if (targetFeedItemList.size() > 0) {
			for (int idx = 0; idx < targetFeedItemList.size(); idx++) {
				FeedItem fi = targetFeedItemList.get(idx);
				if (fi != null && MediaSourceUtil.isZoeMedia(fi) && fi.getDataType() == 1) {
					String filename = MediaSourceUtil.getName(fi);
					// The key is the name up to its last dot, matched against selected zoe images
					// below.
					String key = filename.substring(0, filename.lastIndexOf("."));
					zoeVideoFeedItemHT.put(key, fi);
				}
			}
		}

		// check selected item and remove missed one, which only could be zoe image for now
		if (selectFeedItemList.size() > 0) {
			for (int cnt = 0; cnt < selectFeedItemList.size(); cnt++) {
				FeedItem fi = selectFeedItemList.get(cnt);

				if (fi != null) {
					if (MediaSourceUtil.isZoeMedia(fi)) {
						if (fi.getDataType() == 1) {
							retFeedItemList.add(fi);
						} else if (fi.getDataType() == 0) {
							String filename = MediaSourceUtil.getName(fi);
							String key = filename.substring(0, filename.lastIndexOf("."));
							if (zoeVideoFeedItemHT.get(key) != null) { // zoe image -> get zoe video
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
}
