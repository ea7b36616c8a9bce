/*
 * Wraps one image or video item as a source of timed clips. The constructor derives duration,
 * burst, zoe, orientation, importance and panorama values from the link, the file name, the feed
 * item and the attribute object built for the data type. Used time is kept in mDirtyRegions as
 * Points read as intervals (x start, y end), seeded with the zero-length entries (0,0) and
 * (duration,duration); free time is each gap between one entry's y and the next entry's x. The
 * getFixedPeriod methods pick a period of the requested length, and the two smart ones, when their
 * flag is true, record it and re-sort the list so later picks avoid it. isOutofMediaSource reports
 * when no gap is left, and resetMediaSourceUnit restores the two seed entries.
 */
package com.htc.zeroediting.playlist.common;

import android.graphics.Point;
import android.util.Log;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class MediaSourceUnit
{
    // private settings
    private static final String LOGTAG = "MediaSourceUnit";
    private static final int DUO_EFFECT_UFOCUS_RATIO = 15;

    /**
     * Data type codes compared with the value given to the constructor; any other value builds no
     * attribute object and lands in the "Others" branches below.
     */
    public static final int MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE = 0;
    public static final int MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO = 1;

    /**
     * Burst codes, chosen by parseBurst from the file name.
     */
    public static final int MEDIA_SOURCE_UNIT_BURST_NONE  = 20000;
    public static final int MEDIA_SOURCE_UNIT_BURST_ONLY  = 20001;
    public static final int MEDIA_SOURCE_UNIT_BURST_COVER = 20002;

    /**
     * Zoe codes, chosen by parseZoe from the feed item.
     */
    public static final int MEDIA_SOURCE_UNIT_ZOE_NONE  = 30000;
    public static final int MEDIA_SOURCE_UNIT_ZOE_ONLY  = 30001;
    public static final int MEDIA_SOURCE_UNIT_ZOE_COVER = 30002;

    /**
     * Orientation codes, chosen by parseOrientation from the attribute width and height.
     */
    public static final int MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE = 40000;
    public static final int MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT  = 40001;

    // class members
    private Random mRnd = null;

    /**
     * Only read through getCanBeUsed; resetMediaSourceUnit sets it back to true.
     */
    private boolean mCanBeUsed = true;

    private String mId;
    private String mLink;
    private String mFilename;
    private int mDataType;
    /**
     * For images this is DEFAULT_IMAGE_MEDIA_SOURCE_DURATION at construction; for videos it is the
     * given duration less 3 when above 3; setDuration can change it for either type.
     */
    private int mDuration;
    private int mBurst;
    private int mZoe;
    private String mZoeFriend = null;
    private int mDuoEffectType = 0;
    private int mDuoEffectSubType = 0;
    private int mDualLensDepthMap = 0;
    /**
     * Keeps the feed item's duo effect type so resetDuoEffectType can undo setDuoEffectType; stays
     * 0 without a feed item.
     */
    private int mDuoEffectTypeOriginal = 0;
    private int mOrientation;
    private int mImportance;
    private boolean mSlowMotion;
    private boolean mPanorama;
    /**
     * Seconds since the epoch, from the feed item's publication date; stays 0 when there is no
     * feed item.
     */
    private long mTime;
    private boolean bCover;
    static final int DEFAULT_IMAGE_MEDIA_SOURCE_DURATION = 4000;
    private MediaSourceImageAttribute mMediaSourceImageAttribute = null;
    private MediaSourceVideoAttribute mMediaSourceVideoAttribute = null;
    /**
     * Sorted by x after every sortDirtyRegion call; checkDirtyRegion expects each entry to have y
     * >= x and each next entry to start at or after the previous one's end.
     */
    private List<Point> mDirtyRegions = null;
    /**
     * Divisor in getFixedPeriodRandSmart, so it must not be zero.
     */
    private int mDividedSectionNum = 1;
    /**
     * Section that the next getFixedPeriodRandSmart call samples; it wraps back to 0 after the
     * last section.
     */
    private int mCurrentSection = 0;

    private final LocalImageVideoAssetsLoader.FeedItem mFeedItem;

    /**
     * Field order matters here: mFeedItem, mLink and mDataType are set before
     * parseMediaSourceAttribute, and the attribute object it builds must exist before
     * parseImportance, parseOrientation and parsePanorama read it. The link must be non-null
     * because parseFilename calls lastIndexOf on it.
     */
    public MediaSourceUnit(String link, int data_type, int dur, LocalImageVideoAssetsLoader.FeedItem feedItem)
    {
        // random generator for period selection
        mRnd = new Random();

        // Set early because parseMediaSourceAttribute and parseZoe read the feed item.
        mFeedItem = feedItem;

        // general information
        mId = StringUtils.randomString(6);

        // path of the media
        mLink = link;

        // name of the media
        mFilename = parseFilename(mLink);

        // data type of the media
        mDataType = data_type;

        // duration of the media, minus 3
        if (dur > 3)
        {
            // Example: 10000 becomes 9997; 3 or less is kept as is. Only videos keep this value.
            dur -= 3;
        }
        // Images ignore the given duration and get the fixed default of 4000.
        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            mDuration = DEFAULT_IMAGE_MEDIA_SOURCE_DURATION;
        }
        else
        {
            mDuration = dur;
        }

        // check if media source can be used or not
        mCanBeUsed = true;

        // parse media source attribute
        parseMediaSourceAttribute();

        // burst type of the media
        mBurst = parseBurst(getFilename());

        // zoe type of the media
        mZoe = parseZoe();

        // orientation type of the media
        mOrientation = parseOrientation();

        // importance of the media
        mImportance = parseImportance();

        // panorama
        mPanorama = parsePanorama();

        // Without a feed item the three duo fields keep their initial 0.
        if (feedItem != null)
        {
            mDuoEffectType = feedItem.getDuoEffectType();
            mDuoEffectTypeOriginal = feedItem.getDuoEffectType();
            mDuoEffectSubType = 0;
            mDualLensDepthMap = feedItem.getDualLensDepthMap();
        }

        // slow motion is not detected
        mSlowMotion = false;

        // init for dirty region
        mDirtyRegions = new ArrayList<Point>();
        // Zero-length seed entries at both ends leave one gap covering the whole item; for a
        // duration of 9997 the list is [(0,0),(9997,9997)].
        Point startPtr = new Point(0,0);
        Point endPtr = new Point(getDuration(),getDuration());
        mDirtyRegions.add(startPtr);
        mDirtyRegions.add(endPtr);

        // capture time of the media
        if (mFeedItem != null)
        {
            // Date.getTime is in milliseconds, so dividing by 1000 gives whole seconds; the
            // publication date must be non-null.
            mTime = mFeedItem.getPubDate().getTime() / 1000;
        }

        bCover = false;

        // Logs every parsed value once, at debug level.
        printPars();
    }

    /**
     * The feed item must be non-null here, since its link and data type are read before the main
     * constructor runs.
     */
    public MediaSourceUnit(LocalImageVideoAssetsLoader.FeedItem feedItem, int dur)
    {
        this(
                feedItem.getLink(),
                feedItem.getDataType(),
                dur,
                feedItem
            );
    }

    /**
     * Set how many sections which MediaSourceUnit should be divided into
     * @param dividedSectionNum , number of the sections to be divided into
     */
    public void setDividedSectionNum(int dividedSectionNum)
    {
        // No check is made: zero would make getFixedPeriodRandSmart divide by zero, and
        // mCurrentSection keeps its old index, which may now lie past the last section.
        mDividedSectionNum = dividedSectionNum;
    }
    /**
     *
     * @return how many sections which MediaSourceUnit is divided.
     */
    public int getDividedSectionNum()
    {
        return mDividedSectionNum;
    }

    /**
     * Reset counter of current section for getFixedPeriodRandSmart.
     */
    public void resetCurrentSection()
    {
        // The next getFixedPeriodRandSmart call then starts from section 0, whose random offset is
        // pinned to 0 when there is more than one section.
        mCurrentSection = 0;
    }

    // unit test hook, currently empty
    private void unitTest00()
    {
        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {

        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {

        }
    }

    private void printPars()
    {
        Log.d(LOGTAG, "[MMSU] -------------------- Parameters -------------------------------------------");
        Log.d(LOGTAG, "[MMSU] getId() = " + getId());
        Log.d(LOGTAG, "[MMSU] getLink() = " + getLink());
        Log.d(LOGTAG, "[MMSU] getFilename() = " + getFilename());
        Log.d(LOGTAG, "[MMSU] getDataType() = " + getDataType());
        Log.d(LOGTAG, "[MMSU] getDuration() = " + getDuration());
        Log.d(LOGTAG, "[MMSU] getBurst() = " + getBurst());
        Log.d(LOGTAG, "[MMSU] getZoe() = " + getZoe());
        Log.d(LOGTAG, "[MMSU] getSlowMotion() = " + getSlowMotion());
        Log.d(LOGTAG, "[MMSU] getPanorama() = " + getPanorama());
        Log.d(LOGTAG, "[MMSU] getOrientation() = " + getOrientation());
        Log.d(LOGTAG, "[MMSU] getImportance() = " + getImportance());
        Log.d(LOGTAG, "[MMSU] getTime() = " + getTime());
    }

    /**
     * Called at the end of every sortDirtyRegion to log the interval list.
     */
    private void printDirtyRegion()
    {
        Log.d(LOGTAG, "[MMSU] -------------------- Dirty Region ----------------------------------------");
        Log.d(LOGTAG, "[MMSU] getLink() = " + getLink());
        Log.d(LOGTAG, "[MMSU] mDirtyRegions.size() = " + mDirtyRegions.size());
        if (mDirtyRegions.size() > 0)
        {
            for (int cnt = 0; cnt < mDirtyRegions.size(); cnt++)
            {
                Log.d(LOGTAG, "[MMSU] DirtyRegion[" + cnt +"] = (" + mDirtyRegions.get(cnt).x + ", " + mDirtyRegions.get(cnt).y + ")");
            }
        }
    }

    private String parseFilename(String link)
    {
        // Keeps the text after the last '/'; with no '/', lastIndexOf returns -1 and the whole
        // link is kept. Example: "/a/b/IMG_BURST_COVER.jpg" gives "IMG_BURST_COVER.jpg".
        String filename = link.substring(link.lastIndexOf("/") + 1, link.length());
        return filename;
    }

    private int parseZoe()
    {
        int ret = MEDIA_SOURCE_UNIT_ZOE_NONE;
        if (mFeedItem != null)
        {
            // The cover test runs first, so a cover item gets ZOE_COVER even if its priority type
            // is 18.
            if (MediaSourceUtil.isZoeCoverImage(mFeedItem) == true)
            {
                ret = MEDIA_SOURCE_UNIT_ZOE_COVER;
            }
            else if (mFeedItem.getPriorityType() == 18)
            {
                ret = MEDIA_SOURCE_UNIT_ZOE_ONLY;
            }
        }
        return ret;
    }

    private int parseBurst(String filename)
    {
        String burstMarker = "BURST";
        String coverMarker = "COVER";
        int ret = MEDIA_SOURCE_UNIT_BURST_NONE;
        // Images only, with case-insensitive substring matches. Example: "img_burst_cover.jpg"
        // gives BURST_COVER, "IMG_burst01.jpg" gives BURST_ONLY, and a video named "BURST.mp4"
        // gives BURST_NONE.
        if ((getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE) &&
                (filename.toLowerCase().contains(burstMarker.toLowerCase())))
        {
            if (filename.toLowerCase().contains(coverMarker.toLowerCase()))
            {
                ret = MEDIA_SOURCE_UNIT_BURST_COVER;
            }
            else
            {
                ret = MEDIA_SOURCE_UNIT_BURST_ONLY;
            }
        }
        return ret;
    }

    private void parseMediaSourceAttribute()
    {
        // Only the attribute object matching the data type is built; the other stays null, and an
        // unknown data type builds neither.
        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            mMediaSourceVideoAttribute = new MediaSourceVideoAttribute(getLink(),getFeedItem());
        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            mMediaSourceImageAttribute = new MediaSourceImageAttribute(getLink(),getFeedItem());
        }
    }

    private int parseImportance()
    {
        // Stays 0 when no attribute object exists.
        int ret = 0;
        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            if (mMediaSourceVideoAttribute != null)
            {
                ret = mMediaSourceVideoAttribute.getImportance();
            }
        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            if (mMediaSourceImageAttribute != null)
            {
                ret = mMediaSourceImageAttribute.getImportance();
            }
        }
        return ret;
    }

    private int parseOrientation()
    {
        int w = 0;
        int h = 0;
        int ret = MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE;

        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            if (mMediaSourceVideoAttribute != null)
            {
                w = mMediaSourceVideoAttribute.getWidth();
                h = mMediaSourceVideoAttribute.getHeight();
            }
        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            if (mMediaSourceImageAttribute != null)
            {
                w = mMediaSourceImageAttribute.getWidth();
                h = mMediaSourceImageAttribute.getHeight();
            }
        }

        // Uses >=, so square media and a missing attribute (w and h both 0) both count as
        // landscape.
        if (w >= h)
        {
            ret = MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE;
        }
        else
        {
            ret = MEDIA_SOURCE_UNIT_ORIENTATION_PORTRAIT;
        }
        return ret;
    }

    private boolean parsePanorama()
    {
        int w = 0;
        int h = 0;
        float ratio = 0;
        boolean ret = false;

        // Videos are never flagged as panorama.
        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            ret = false;
        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            if (mMediaSourceImageAttribute != null)
            {
                w = mMediaSourceImageAttribute.getWidth();
                h = mMediaSourceImageAttribute.getHeight();
            }

            // Compares the longer side to the shorter one in either orientation. Example:
            // 4000x2000 gives 2.0, so true; 1920x1080 gives about 1.78, so false. A zero or
            // negative side leaves the result false.
            if (w > 0 && h > 0 && w >= h)
            {
                ratio = (float) w / (float) h;
                if (ratio > 1.90)
                {
                    ret = true;
                }
            }
            else if (w > 0 && h > 0 && w < h)
            {
                ratio = (float) h / (float) w;
                if (ratio > 1.90)
                {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns false when an entry ends before it starts or the next entry starts before this one
     * ends; entries that only touch (next x equal to this y) pass. Example:
     * [(0,0),(0,3000),(9997,9997)] passes.
     */
    private boolean checkDirtyRegion()
    {
        boolean ret = true;
        for (int cnt = 0; cnt < mDirtyRegions.size() - 1; cnt++)
        {
            Point firstPtr = mDirtyRegions.get(cnt);
            Point secondPtr = mDirtyRegions.get(cnt + 1);

            if (firstPtr.y - firstPtr.x < 0 ||
                    secondPtr.x - firstPtr.y < 0)
            {
                ret = false;
                break;
            }
        }
        return ret;
    }

    private void sortDirtyRegion()
    {
        if (mDirtyRegions.size() > 0)
        {
            // Sorts by start only. Collections.sort is stable, so entries with equal x keep
            // insertion order; the seed (0,0) stays ahead of a later (0,3000).
            Collections.sort(mDirtyRegions, new Comparator<Point>()
            {
                @Override
                public int compare(Point object1, Point object2)
                {
                    return (object1.x < object2.x) ? -1 : ((object1.x == object2.x) ? 0 : 1);
                }
            });
            // A failed check is only logged; the list is kept as sorted.
            if (checkDirtyRegion() == false)
            {
                Log.d(LOGTAG, "[MMSU] checkDirtyRegion fail!!");
            }
        }

        printDirtyRegion();
    }

    /**
     * Returns (-1,-1) when the list has fewer than two entries or nothing fits. With an ROI, it
     * builds a window of dur centred on the ROI's midpoint, clamped to the item's start or end. It
     * accepts that window only if it lies wholly inside one gap. Without an ROI, it takes the
     * start of the first gap at least dur long.
     */
    private Point calculateValidPeriodFirst(int dur, Point roi)
    {
        Log.d(LOGTAG, "[MMSU] -------------------- calculateValidPeriodFirst ----------------------------------------");
        Point ptr = new Point(-1,-1);
        Log.d(LOGTAG, "[MMSU] mDirtyRegions.size() = " + mDirtyRegions.size());
        if (mDirtyRegions.size() > 1)
        {
            // roi region exist or not
            if (roi != null)
            {
                Point target_roi = new Point();

                // Integer midpoint; for ROI (4000,5000) it is 4500.
                int center_pos = (roi.y - roi.x)/2 + roi.x;
                Log.d(LOGTAG, "[MMSU] center_pos = " + center_pos);
                Log.d(LOGTAG, "[MMSU] dur = " + dur);

                // Example with duration 10000 and dur 3000: centre 4500 has room on both sides,
                // giving (3000,6000); centre 750 is too near the start, giving (0,3000); centre
                // 9500 is too near the end, giving (7000,10000).
                if (center_pos > dur/2 &&
                        (getDuration() - center_pos) > dur/2)
                {
                    target_roi.x = center_pos - dur/2;
                    target_roi.y = center_pos + dur/2;
                }
                else if (center_pos <= dur/2 &&
                        (getDuration() - center_pos) > dur/2)
                {
                    target_roi.x = 0;
                    target_roi.y = dur;
                }
                else if (center_pos > dur/2 &&
                        (getDuration() - center_pos) <= dur/2)
                {
                    target_roi.x = getDuration() - dur;
                    target_roi.y = getDuration();
                }
                else
                {
                    // Here target_roi keeps its (0,0) from new Point(); it can match the gap after
                    // the (0,0) seed, but every caller drops it because they require y greater
                    // than x.
                    Log.d(LOGTAG, "[MMSU] Invalid ROI region!!");
                }
                Log.d(LOGTAG, "[MMSU] target_roi = " + target_roi);

                // try to contain the ROI region
                for (int cnt = 0; cnt < mDirtyRegions.size() - 1; cnt++)
                {
                    Point firstPtr = mDirtyRegions.get(cnt);
                    Point secondPtr = mDirtyRegions.get(cnt + 1);

                    // The window must start at or after this entry's end and finish at or before
                    // the next entry's start.
                    if (target_roi.x >= firstPtr.y && target_roi.y <= secondPtr.x)
                    {
                        ptr.x = target_roi.x;
                        ptr.y = target_roi.y;
                        break;
                    }
                }
            }
            else
            {
                // try to fit first available duration
                for (int cnt = 0; cnt < mDirtyRegions.size() - 1; cnt++)
                {
                    Point firstPtr = mDirtyRegions.get(cnt);
                    Point secondPtr = mDirtyRegions.get(cnt + 1);

                    // Example: with [(0,0),(0,3000),(9997,9997)] and dur 2000, the gap 0..0 is too
                    // short and the gap 3000..9997 fits, giving (3000,5000).
                    if (secondPtr.x - firstPtr.y >= dur)
                    {
                        ptr.x = firstPtr.y;
                        ptr.y = ptr.x + dur;
                        break;
                    }
                }
            }
        }

        return ptr;
    }

    private Point calculateValidPeriodBest(int dur)
    {
        Point ptr = new Point(0,0);

        // not implemented

        return ptr;
    }

    public String getId()
    {
        return mId;
    }

    public String getLink()
    {
        return mLink;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public int getDataType()
    {
        return mDataType;
    }

    public int getDuration()
    {
        return mDuration;
    }

    /**
     * Ignored unless the list has at least two entries and the trimmed value is positive. The
     * value is trimmed by 3 like in the constructor, and the last sorted entry is moved to
     * (dur,dur). Example: setDuration(8000) on [(0,0),(9997,9997)] gives mDuration 7997 and
     * [(0,0),(7997,7997)].
     */
    public void setDuration(int dur)
    {
        if (mDirtyRegions.size() > 1)
        {
            int last_dr_idx = mDirtyRegions.size() - 1;

            // trim 3 from the duration
            if (dur > 3)
            {
                dur = dur - 3;
            }

            // sanity check
            if (dur > 0)
            {
                // The Point is changed in place, then the list is re-sorted in case the new end
                // lies before a recorded period.
                mDirtyRegions.get(last_dr_idx).x = dur;
                mDirtyRegions.get(last_dr_idx).y = dur;
                mDuration = dur;
                sortDirtyRegion();
            }
        }
    }

    public int getBurst()
    {
        return mBurst;
    }

    public int getZoe()
    {
        return mZoe;
    }

    public boolean getSlowMotion()
    {
        return mSlowMotion;
    }

    public int getDuoEffectType()
    {
        return mDuoEffectType;
    }

    public void setDuoEffectType(int type)
    {
        mDuoEffectType = type;
    }

    public void resetDuoEffectType()
    {
        // Restores the feed item's value, or 0 when there was no feed item.
        mDuoEffectType = mDuoEffectTypeOriginal;
    }

    public void setDuoEffectSubType(int type)
    {
        mDuoEffectSubType = type;
    }

    public int getDuoEffectSubType()
    {
        return mDuoEffectSubType;
    }

    public int getDualLensDepthMap()
    {
        return mDualLensDepthMap;
    }

    public boolean getPanorama()
    {
        return mPanorama;
    }

    public int getOrientation()
    {
        return mOrientation;
    }

    public boolean getCanBeUsed()
    {
        return mCanBeUsed;
    }

    public void setCanBeUsed(boolean used)
    {
        mCanBeUsed = used;
    }

    public int getImportance()
    {
        return mImportance;
    }

    public long getTime()
    {
        return mTime;
    }

    public String getZoeRelation()
    {
        return mZoeFriend;
    }

    public void setZoeRelation(String ZoeFriend)
    {
        mZoeFriend = ZoeFriend;
    }

    public void setImportance(int importance)
    {
        mImportance = importance;
    }

    public LocalImageVideoAssetsLoader.FeedItem getFeedItem()
    {
        return mFeedItem;
    }

    public void setCover(boolean cover)
    {
        bCover = cover;
    }

    public boolean getCover()
    {
        return bCover;
    }

    public void resetMediaSourceUnit()
    {
        // general information
        mCanBeUsed = true;

        // init for dirty region
        mDirtyRegions = null;
        // Uses the current getDuration, so any setDuration is kept. mCurrentSection and ROI
        // regions already removed from the video attribute are not restored.
        mDirtyRegions = new ArrayList<Point>();
        Point startPtr = new Point(0,0);
        Point endPtr = new Point(getDuration(),getDuration());
        mDirtyRegions.add(startPtr);
        mDirtyRegions.add(endPtr);
    }

    // method for random period for dirty region
    public Point getFixedPeriodRand(int dur)
    {
        Point ptr = new Point(-1,-1);
        if (mDataType == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            // Strict < keeps the nextInt bound positive, since nextInt throws on zero or less.
            if (dur < getDuration())
            {
                int rnd_boundary = getDuration() - dur;
                int rnd_position = mRnd.nextInt(rnd_boundary);
                ptr.x = rnd_position;
                ptr.y = ptr.x + dur;
            }
            else  if (dur == getDuration())
            {
                ptr.x = 0;
                ptr.y = dur;
            }
            else  // default ==> -1, -1
            {
                Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodRand (Video)");
            }
        }
        else if (mDataType == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            ptr.x = 0;
            ptr.y = dur;
        }
        else  // default ==> -1, -1
        {
            Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodRand (Others)");
        }

        return ptr;
    }

    // method for smart random period for dirty region
    public Point getFixedPeriodSmart(int dur, boolean flag)
    {
        Log.d(LOGTAG, "[MMSU] -------------------- getFixedPeriodSmart ----------------------------------------");
        Point ptr = new Point(-1,-1);

        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            // ROI
            int ROISize = mMediaSourceVideoAttribute.getROIRegionsSize();
            Log.d(LOGTAG, "[MMSU] ROISize = " + ROISize);

            if (ROISize > 0)
            {
                for (int cnt = 0; cnt < ROISize; cnt++)
                {
                    Point ptrROI = mMediaSourceVideoAttribute.getROIRegion(cnt);
                    Log.d(LOGTAG, "[MMSU] ptrROI = " + ptrROI);

                    // roi fits in the requested duration
                    if (dur >= ptrROI.y - ptrROI.x)
                    {
                        Point ptrTemp = calculateValidPeriodFirst(dur, ptrROI);
                        Log.d(LOGTAG, "[MMSU] VV ptrTemp = " + ptrTemp);
                        if (ptrTemp.x >= 0 && ptrTemp.y >= 0 && ptrTemp.y - ptrTemp.x > 0)
                        {
                            ptr.x = ptrTemp.x;
                            ptr.y = ptrTemp.y;

                            if (flag == true)
                            {
                                // Recording then sorting keeps the list ordered for the next
                                // calculateValidPeriodFirst search.
                                mDirtyRegions.add(ptr);
                                sortDirtyRegion();

                                mMediaSourceVideoAttribute.removeROIRegion(cnt);
                            }
                            return ptr;
                        }
                    }
                }
            }

            // get NON_Highlights
            Point ptrTemp = calculateValidPeriodFirst(dur, null);
            Log.d(LOGTAG, "[MMSU] ptrTemp = " + ptrTemp);
            if (ptrTemp.x >= 0 && ptrTemp.y >= 0 && ptrTemp.y - ptrTemp.x > 0)
            {
                ptr.x = ptrTemp.x;
                ptr.y = ptrTemp.y;

                if (flag == true)
                {
                    mDirtyRegions.add(ptr);
                    sortDirtyRegion();
                }
            }
            else  // default ==> -1, -1
            {
                Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodSmart (Video)");
            }
        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            // there should be only one interval after sort
            if (mDirtyRegions.size() == 2)
            {
                ptr.x = 0;
                ptr.y = ptr.x + dur;

                if (flag == true)
                {
                    mDirtyRegions.add(ptr);
                    sortDirtyRegion();
                }
            }
            else  // default ==> -1, -1
            {
                Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodSmart (Image)");
            }
        }
        else  // default ==> -1, -1
        {
            Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodSmart (Others)");
        }

        return ptr;
    }

    // pick a random period inside the current section of the divided MediaSourceUnit
    public Point getFixedPeriodRandSmart(int dur, boolean flag)
    {
        Log.d(LOGTAG, "[MMSU] -------------------- getFixedPeriodRandSmart ----------------------------------------");
        Point ptr = new Point(-1,-1);
        // Integer division drops the remainder, so the tail of the item after the last full
        // section is never sampled here.
        int nSectionDuration = getDuration() / mDividedSectionNum;
        int nSectionStartTime = nSectionDuration * mCurrentSection;

        Log.d(LOGTAG, "[MMSU] nSectionDuration = " + nSectionDuration  + " nSectionStartTime = " + nSectionStartTime);
        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            // Caps the retries so a fully used section cannot loop forever.
            int cnt = 24;

            Point ptrTemp = null;
            Point ptrRand = null;
            int rnd_boundary;
            int rnd_position;
            do {
                if (cnt <= 0)
                    return ptr;
                ptrRand = new Point(-1,-1);
                cnt--;
                // Also keeps rnd_boundary positive for nextInt below.
                if (dur >= nSectionDuration)
                    return ptr;

                rnd_boundary = nSectionDuration - dur;
                rnd_position = mRnd.nextInt(rnd_boundary);
                // In a multi-section split, the first section starts at the item's start.
                if (mCurrentSection == 0 && mDividedSectionNum > 1)
                    rnd_position = 0;
                ptrRand.x = rnd_position + nSectionStartTime;
                ptrRand.y = ptrRand.x + dur;

                ptrTemp = calculateValidPeriodFirst(dur, ptrRand);
                Log.d(LOGTAG, "[MMSU] RandSmart ptrTemp = " + ptrTemp);
            }while(ptrTemp.x < 0 || ptrTemp.y < 0 || ptrTemp.y - ptrTemp.x <= 0);

            ptr.x = ptrTemp.x;
            ptr.y = ptrTemp.y;

            if (flag == true)
            {
                mDirtyRegions.add(ptr);
                sortDirtyRegion();
            }

            // With 3 sections, successive successful calls sample sections 0, 1, 2, 0.
            mCurrentSection++;
            if (mCurrentSection >= mDividedSectionNum)
                mCurrentSection = 0;
            Log.d(LOGTAG, "[MMSU] selected start = " + ptr.x + " selected end = " + ptr.y);
        }
        else  if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            // there should be only one interval after sort
            if (mDirtyRegions.size() == 2)
            {
                ptr.x = 0;
                ptr.y = ptr.x + dur;

                if (flag == true)
                {
                    mDirtyRegions.add(ptr);
                    sortDirtyRegion();
                }
            }
            else  // default ==> -1, -1
            {
                Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodRandSmart (Image)");
            }
        }
        else  // default ==> -1, -1
        {
            Log.d(LOGTAG, "[MMSU] Fail to getFixedPeriodRandSmart (Others)");
        }
        return ptr;
    }

    /**
     * For a video, returns false while any gap of positive length remains, even one shorter than
     * the next request. Example: [(0,0),(0,3000),(3000,9997),(9997,9997)] has no gap left, so it
     * returns true. For an image it returns false only while nothing is recorded, and an unknown
     * data type always gives true.
     */
    public boolean isOutofMediaSource()
    {
        boolean ret = true;

        if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_VIDEO)
        {
            for (int cnt = 0; cnt < mDirtyRegions.size() - 1; cnt++)
            {
                Point firstPtr = mDirtyRegions.get(cnt);
                Point secondPtr = mDirtyRegions.get(cnt + 1);
                if (secondPtr.x - firstPtr.y > 0)
                {
                    ret = false;
                    break;
                }
            }
        }
        else if (getDataType() == MEDIA_SOURCE_UNIT_DATA_TYPE_IMAGE)
        {
            // if there are only two intervals ret will be false, otherwise ret will always be true
            if (mDirtyRegions.size() == 2)
            {
                ret = false;
            }
        }
        return ret;
    }
}
