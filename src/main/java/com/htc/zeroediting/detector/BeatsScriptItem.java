/*
 * Holds one beat entry: its position in a list, a timestamp and an integer beat type. The clone
 * copies all three fields into a new item.
 */
package com.htc.zeroediting.detector;

import android.util.Log;

public class BeatsScriptItem {

    private int mIndex;
    private long mTimestamp;
    private int mBeatsType;

    public BeatsScriptItem(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public void setTimeStamp(long timestamp){
        mTimestamp = timestamp;
    }

    public long getTimeStamp(){
        return mTimestamp;
    }

    public void setBeatsType(int beatstype){
        mBeatsType = beatstype;
    }

    public int getBeatsType(){
        return mBeatsType;
    }

    /**
     * Builds the copy through the constructor instead of Object.clone, so no Cloneable support is
     * needed. Each call is logged.
     */
    @Override
    public BeatsScriptItem clone(){
        Log.d("ScriptItem", "[MSCRIPT][Use APK] ScriptItem clone");
        BeatsScriptItem ret = new BeatsScriptItem(mIndex);
        ret.mTimestamp = this.mTimestamp;
        ret.mBeatsType = this.mBeatsType;

        return ret;
    }
}
