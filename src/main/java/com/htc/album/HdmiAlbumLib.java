/*
 * Process-wide HDMI helper reached through GetMgr. In this form every method returns a fixed value
 * (0 or false) or does nothing, so no HDMI connection or output is ever reported. The constants
 * name activity types, lifecycle states and the two output modes for callers.
 */
package com.htc.album;

public class HdmiAlbumLib {
    /**
     * Created eagerly; GetMgr always returns this one instance.
     */
    private static HdmiAlbumLib mHdmiLib = new HdmiAlbumLib();

    public static final int _ACTIVITY_VIDEO = 1;
    public static final int _ACTIVITY_SLIDE = 2;

    //For Activity Change
    public static final int _ACTIVITYSTATUS_CREATE = 0;
    public static final int _ACTIVITYSTATUS_START = 1;
    public static final int _ACTIVITYSTATUS_RESUME = 2;
    public static final int _ACTIVITYSTATUS_PAUSE = 3;
    public static final int _ACTIVITYSTATUS_STOP = 4;
    public static final int _ACTIVITYSTATUS_DESTROY = 5;
    public static final int _ACTIVITYSTATUS_PLAYSLIDESHOW = 6;
    public static final int _ACTIVITYSTATUS_HDMIPLUGIN = 7;
    public static final int _ACTIVITYSTATUS_HDMIPLUGOUT = 8;
    public static final int _ACTIVITYSTATUS_PAUSE_START = 9;

    public boolean mInit = false;
    public boolean mbResume = false;
    public int mActivityStatus = _ACTIVITYSTATUS_CREATE;
    
    /**
     * Aliases of the fit_screen and full_screen drawable IDs.
     */
    public static final int _fit_screen_disable = R.drawable.fit_screen;
    public static final int _full_screen_disable = R.drawable.full_screen;

    /**
     * Values for the two HDMI output modes; GetHdmiMode here always returns 0, the mirror value.
     */
    public static final int mirror = 0;
    public static final int presentation = 1;

    public static HdmiAlbumLib GetMgr() {
        return mHdmiLib;
    }
    
    public int OnActivityStatusChange(int nACTIVITYSTATUS, int nTYPE){
        return 0;
    }
    
    public void SetSuitableTVResolution(){
    };
    
    public boolean RunEnableIfNecessary(int nType){
        return false;
        
    };
    
    public boolean IsHdmiConnection(){
        return false;
    }
    
    public int GetHdmiMode(){
        return 0;
    }
    
    public int GetHdmiState(){
        return 0;
    };
    
    public void loadImageToHdmi(ImageManager.IImage image) {
        return;
    };
}
