/*
 * Records one segment of media on the project timeline: start and end times, extra extend and
 * overlap times, a type code, two type indices, a media source, an MPOV layout and two flags.
 * Setters store values without checks. Both durations are derived on demand from the stored times,
 * so they change as soon as any time is set.
 */
package com.htc.zeroediting.script.control;

import com.htc.zeroediting.generator.mpov.MpovLayout;
import com.htc.zeroediting.script.component.MediaSource;

public class MediaSegment {
    /**
     * These are sequential codes rather than bit flags, so a segment has exactly one of them.
     */
    public static final int TYPE_NONE = 0x0000;
    public static final int TYPE_ZOE = 0x0001;
    public static final int TYPE_DUAL_START = 0x0002;
    public static final int TYPE_DUAL_END = 0x0003;

    private int mIndex;
    private int mType;
    private long mStartTime;
    private long mEndTime;
    private long mExtendTime;
    private long mOverlapTime;

    /**
     * Stays at -1 until setTypeIndex is called. The same applies to mVideoImageTypeIndex.
     */
    private int mTypeIndex = -1;
    private MediaSource mSource;

    private int mVideoImageTypeIndex = -1;
    private boolean mSetMedia = false;

    public void setStartTime(long start_time) {
        mStartTime = start_time;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long end_time) {
        mEndTime = end_time;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setExtendTime(long extend_time) {
        mExtendTime = extend_time;
    }

    public void setMediaSource(MediaSource source) {
        mSource = source;
    }

    public MediaSource getMediaSource() {
        return mSource;
    }

    public MediaSegment(int index) {
        mIndex = index;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public long getExtendTime() {
        return mExtendTime;
    }

    public void setOverlapTime(long overlap_time) {
        mOverlapTime = overlap_time;
    }

    /**
     * Adds the extend time to the project duration. For example, with start 1000, end 4000,
     * overlap 500 and extend 200, the project duration is 3500 and the media duration is 3700.
     */
    public long getMediaDuration() {
        return (getProjectDuration() + mExtendTime);
    }

    /**
     * The overlap is added to the span from start to end. Nothing enforces end >= start, so the
     * result can be negative.
     */
    public long getProjectDuration() {
        return (mEndTime - mStartTime + mOverlapTime);
    }

    public int getIndex() {
        return mIndex;
    }

    public int getTypeIndex() {
        return mTypeIndex;
    }

    public void setTypeIndex(int index) {
        mTypeIndex = index;
    }

    public int getVITypeIndex() {
        return mVideoImageTypeIndex;
    }

    public void setVITypeIndex(int index) {
        mVideoImageTypeIndex = index;
    }

    public boolean isMediaSeted() {
        return mSetMedia;
    }

    public void setMedia(boolean state) {
        mSetMedia = state;
    }

    private MpovLayout mMpovLayout = null;
    public void setMpovLayout(MpovLayout mpov_layout) {
        mMpovLayout = mpov_layout;
    }

    public MpovLayout getMpovLayout() {
        return mMpovLayout;
    }

    private boolean bFixed = false;
    public boolean getFixed() {
        return bFixed;
    }

    public void setFixed(boolean is_fixed) {
        bFixed = is_fixed;
    }
}
