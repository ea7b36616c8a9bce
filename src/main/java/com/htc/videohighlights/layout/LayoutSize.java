/*
 * Keeps a process-wide, static table of layout measurements (status bar, action bar, video view,
 * tab, main area, content expand distance and nav bar), with two slots per measurement chosen by a
 * mode index of 0 or 1. Each setter stores into one slot and logs the change. Each getter reads a
 * slot back. A slot that has never been set reads 0, because new int arrays start at zero, so
 * callers should set values for a mode before reading them.
 */
package com.htc.videohighlights.layout;

import android.util.Log;

public class LayoutSize {
    /**
     * Each array has exactly two entries, one per mode, and all the fields below share this
     * layout, so the same mode index selects matching values across them.
     */
    private static int[] mStatusHeight = new int[2];
    private static int[] mActionBarHeight = new int[2];
    private static int[] mVideoViewHight = new int[2];
    private static int[] mTabHeight = new int[2];
    private static int[] mPortraitMainHeight = new int[2];
    private static int[] mContentExpandDistance = new int[2];
    private static int[] mNavBarHeight = new int[2];
    
    
    public static void setStatusHeight(int height, int mode) {
        // A mode outside 0..1 is silently ignored: nothing is stored and nothing is logged, so a
        // call with mode 2 leaves every slot unchanged.
        if ( (mode >= 0) && (mode < 2)) {
            mStatusHeight[mode] = height;
            Log.d("LayoutSize", "setStatusHeight = " + height + ", in mode = " + mode);
        }
    }
    
    public static void setActionBarHeight(int height, int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            mActionBarHeight[mode] = height;
            Log.d("LayoutSize", "setActionBarHeight = " + height + ", in mode = " + mode);
        }
    }
    
    public static void setVideoViewHight(int height, int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            mVideoViewHight[mode] = height;
            Log.d("LayoutSize", "setVideoViewHight = " + height + ", in mode = " + mode);
        }
    }
    
    public static void setTabHeight(int height, int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            mTabHeight[mode] = height;
            Log.d("LayoutSize", "setTabHeight = " + height + ", in mode = " + mode);
        }
    }
    
    public static void setMainHeight(int height, int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            mPortraitMainHeight[mode] = height;
            Log.d("LayoutSize", "setMainHeight = " + height + ", in mode = " + mode);
        }
    }
    
    public static void setContentExpandDistance(int distance, int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            mContentExpandDistance[mode] = distance;
            Log.d("LayoutSize", "setContentExpandDistance = " + distance + ", in mode = " + mode);
        }
    }
    
    /**
     * Stores into mNavBarHeight despite the method name, and the log line reports it as
     * setNavBarHeight.
     */
    public static void setNavBarSize(int height, int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            mNavBarHeight[mode] = height;
            Log.d("LayoutSize", "setNavBarHeight = " + height + ", in mode = " + mode);
        }
    }
    
    /**
     * A mode outside 0..1 returns 0, the same value as a never-set slot, so a caller cannot tell a
     * bad mode from a missing measurement.
     */
    public static int getStatusHeight(int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            return mStatusHeight[mode];
        } else {
            return 0;
        }
    }
    
    public static int getActionBarHeight(int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            return mActionBarHeight[mode];
        } else {
            return 0;
        }
    }
    
    public static int getVideoViewHight(int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            return mVideoViewHight[mode];
        } else {
            return 0;
        }
    }
    
    public static int getTabHeight(int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            return mTabHeight[mode];
        } else {
            return 0;
        }
    }
    
    /**
     * Reads mPortraitMainHeight for both modes, which is the array that setMainHeight writes.
     */
    public static int getMainHeight(int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            return mPortraitMainHeight[mode];
        } else {
            return 0;
        }
    }
    
    public static int getContentExpandDistance(int mode) {
        if ( (mode >= 0) && (mode < 2)) {
            return mContentExpandDistance[mode];
        } else {
            return 0;
        }    
    }
    
}
