package com.htc.album.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * This FPSUtil that provide two basic fps count information:
 * 1. Current fps display on target canvas
 * 2. Average fps record for fps calculation in current period.
 */

public class FPSUtil {
    private long mStartTime = -1;
    private long mCounter = 0;
    private long mFps = 0;
    private long mAvgFps = 0;
    private long mAvgCount = 0;
    private android.graphics.Paint mPaint = new android.graphics.Paint();

    // FPS all block
    public  enum ViewType{
        FILMSTRIP         (0),
        GRIDVIEW          (1),
        VIEW_COUNT        (2);

        public final int id;
        private ViewType(int id) { this.id = id; }
    }

    /**
     * There is one slot per view type. VIEW_COUNT only sizes the array and never gets an instance.
     */
    private static FPSUtil[] mFPSUtil = new FPSUtil[ViewType.VIEW_COUNT.id];

    /**
     * Use FPSUtil instance to show your current(1 sec) FPS count for all entry:
     * 1. Single entry for single way fps count
     * 2. Multiple entry for multiple different way fps count
     * 
     * @param viewType the different fps count handler is base on single instance of FPSUtil.
     *                 Differet Entry return different time handler.
     * @param canvas The canvas that paint current fps information
     */
    public static void showFPS(ViewType viewType, Canvas canvas) {
        FPSUtil fps = getInstance(viewType);
        if (null != fps) {
            fps.showFPS(canvas);
        }
    }

    /**
     * Construction in protected mode
     */
    protected FPSUtil() {
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
    }

    /**
     * Get single FPSUtil instance, one viewType one instance
     * 
     * @param viewType Enum FPSUtil::ViewType
     * @return The selected type of FPSUtil reference
     */
    protected static FPSUtil getInstance(ViewType viewType) {
        FPSUtil fps = null;
        // A type without a case, such as VIEW_COUNT, gives null, which showFPS(ViewType, Canvas)
        // skips. A null viewType throws at the switch.
        switch(viewType) {
        // Filmstrip
        case FILMSTRIP:
            if (null == mFPSUtil[ViewType.FILMSTRIP.id]) {
                mFPSUtil[ViewType.FILMSTRIP.id] = new FPSUtil();
            }
            fps = mFPSUtil[ViewType.FILMSTRIP.id];
            break;

        // GridView
        case GRIDVIEW:
            if (null == mFPSUtil[ViewType.GRIDVIEW.id]) {
                mFPSUtil[ViewType.GRIDVIEW.id] = new FPSUtil();
            }
            fps = mFPSUtil[ViewType.GRIDVIEW.id];
            break;

        default:
            fps = null;
        }
        return fps;
    }

    /**
     * Construct data structure , canvas information, and 
     * calculate current fps in first 1 secs. 
     * 
     * @param canvas The canvas that paint current fps information
     */
    protected void showFPS(Canvas canvas) {
        // -1 marks the first call, so the first window starts at the first frame drawn.
        if (mStartTime == -1) {
            mStartTime = SystemClock.elapsedRealtime();
            mCounter = 0;
        }
        long current = SystemClock.elapsedRealtime();
        long delay = current - mStartTime;
        // The drawn number is the count from the last completed window, so it reads 0 during the
        // first second.
        canvas.drawText(mFps + " fps", 20, 20, mPaint);

        // The window closes after more than 1000 ms, and the count is not scaled by the real
        // elapsed time. For example, 45 calls in 1002 ms shows 45. The frame that closes a window
        // is counted in the next one.
        if (delay > 1000) {
            mStartTime = current;
            mFps = mCounter;
            mCounter = 0;
            // These hold a running sum and a window count; mAvgFps / mAvgCount is the average fps.
            mAvgFps += mFps;
            mAvgCount += 1;
        }
        mCounter++;
    }
}
