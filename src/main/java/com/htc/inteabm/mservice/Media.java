/*
 * Immutable holder of a media item's path, numeric ID, type string and message code, all set once
 * in the constructor and read through getters.
 */
package com.htc.inteabm.mservice;

public class Media {

    private String mType;
    private String mPath;
    private long mID;
    private int mMessage;

    public Media(String imgPath, long IDnumber, String type, int message) {
        mType = type;
        mPath = imgPath;
        mID = IDnumber;
        mMessage = message;
    }

    public String getType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    public long getID() {
        return mID;
    }

    public int getMessage() {
        return mMessage;
    }

}
