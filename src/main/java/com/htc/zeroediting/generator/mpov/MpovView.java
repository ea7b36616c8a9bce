/*
 * Describes one rectangular area of a layout: start and end pixel corners, a time range, a type
 * and an orientation, plus screen-capture and sequence-group fields. The constructor derives width
 * and height from the corners, rejects negative sizes and, when orientation NONE is passed, infers
 * portrait, landscape or square from the aspect. MpovLayout reads the type, orientation and
 * sequence group when the view is added, and sets the main-view flag.
 */
package com.htc.zeroediting.generator.mpov;

import android.graphics.Point;
import android.util.Log;

/**
 * A single view area of a multi-pov layout
 *
 */
public class MpovView {
    private static final String LOGTAG = "MpovView";
    /**
     * Type codes that MpovLayout.addMpovView reads to decide whether a view is counted and whether
     * it joins a sequence group.
     */
    public static final int MPOV_VIEW_TYPE_NONE = 0;
    public static final int MPOV_VIEW_TYPE_NORMAL = 1;
    public static final int MPOV_VIEW_TYPE_SCREEN_CAPTURE = 2;
    public static final int MPOV_VIEW_TYPE_SEQUENCE_SINGLE = 3;
    public static final int MPOV_VIEW_TYPE_SEQUENCE_MULTI = 4;

    /**
     * Orientation codes. NONE passed to the constructor is replaced by an inferred value, so a
     * stored orientation is never NONE.
     */
    public static final int MPOV_VIEW_ORIENTATION_NONE = 0;
    public static final int MPOV_VIEW_ORIENTATION_PORTRAIT = 1;
    public static final int MPOV_VIEW_ORIENTATION_LANDSCAPE = 2;
    public static final int MPOV_VIEW_ORIENTATION_SQUARE = 3;

    private int mId;
    private int mType;
    private Point mStartPoint;
    private Point mEndPoint;
    private long mStartTime;
    private long mEndTime;
    /**
     * Fixed at construction from the corners and not recomputed afterwards.
     */
    private int mWidth;
    private int mHeight;
    private int mOrientation;

    private int mScreenCaptureViewId;
    private long mScreenCaptureTime;

    // Valid when mType is MPOV_VIEW_TYPE_SEQUENCE_SINGLE or MPOV_VIEW_TYPE_SEQUENCE_MULTI
    private int mSequenceGroup;

    /**
     * Stays false until MpovLayout.addMpovView marks the view as counted.
     */
    private boolean mMainView;

    public MpovView(int id, int type, int orientation, int startX, int startY, int endX,
                    int endY, long startTime, long endTime) throws Exception {
        // Fills in screen-capture view id -1, capture time 0 and sequence group -1.
        this(id, type, orientation, startX, startY, endX, endY, startTime, endTime, -1, 0, -1);
    }

    public MpovView(int id, int type, int orientation, int startX, int startY, int endX,
                    int endY, long startTime, long endTime, int screenCaptureViewId,
                    long screenCaptureTime, int sequenceGroup) throws Exception {
        mId = id;
        mType = type;
        mStartPoint = new Point(startX, startY);
        mEndPoint = new Point(endX, endY);
        mStartTime = startTime;
        mEndTime = endTime;
        mScreenCaptureViewId = screenCaptureViewId;
        mScreenCaptureTime = screenCaptureTime;
        mSequenceGroup = sequenceGroup;

        // Size is end minus start on each axis, so a zero width or height is accepted.
        mWidth = mEndPoint.x - mStartPoint.x;
        mHeight = mEndPoint.y - mStartPoint.y;
        mMainView = false;

        // Only an end point before the start on either axis throws; the check runs after all
        // fields are assigned.
        if (mWidth < 0 || mHeight < 0) {
            throw new Exception("Invalid start and end point of MpovView");
        }

        if (orientation == MPOV_VIEW_ORIENTATION_NONE) {
            // get orientation
            if (mWidth < mHeight) {
                mOrientation = MPOV_VIEW_ORIENTATION_PORTRAIT;
            } else if (mWidth > mHeight) {
                mOrientation = MPOV_VIEW_ORIENTATION_LANDSCAPE;
            } else {
                mOrientation = MPOV_VIEW_ORIENTATION_SQUARE;
            }
        } else {
            mOrientation = orientation;
        }
    }

    public void printMpovViewInfo() {
        Log.d(LOGTAG, "[MMPOV] ------------------------------------------------------------------");
        Log.d(LOGTAG, "[MMPOV] id = " + mId);
        Log.d(LOGTAG, "[MMPOV] mType = " + mType);
        Log.d(LOGTAG, "[MMPOV] mStartPoint = " + mStartPoint);
        Log.d(LOGTAG, "[MMPOV] mEndPoint = " + mEndPoint);
        Log.d(LOGTAG, "[MMPOV] mStartTime = " + mStartTime);
        Log.d(LOGTAG, "[MMPOV] mEndTime = " + mEndTime);
        Log.d(LOGTAG, "[MMPOV] mWidth = " + mWidth);
        Log.d(LOGTAG, "[MMPOV] mHeight = " + mHeight);
        Log.d(LOGTAG, "[MMPOV] mOrientation = " + mOrientation);
    }

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public Point getStartPoint() {
        // Returns the internal Point. Changing it does not update the stored width, height or
        // orientation.
        return mStartPoint;
    }

    public Point getEndPoint() {
        return mEndPoint;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getSequenceGroup() {
        return mSequenceGroup;
    }

    public boolean isMainView() {
        return mMainView;
    }

    /**
     * Called by MpovLayout.addMpovView with true when the view is counted.
     */
    public void setMainView(boolean mainView) {
        mMainView = mainView;
    }
}
