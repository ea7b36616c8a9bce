/*
 * Pairs a recorded Picture with the destination Rect it was built with, both stored as references
 * and returned unchanged by the getters.
 */
package com.htc.lucy.pen;

import android.graphics.Picture;
import android.graphics.Rect;

public class HtcPicture
{
    private Picture mPicture = null;
    private Rect mDstRect = null;
    private boolean mIsModfied = false;
    
    public HtcPicture(Picture picture, Rect rect)
    {
        mPicture = picture;
        mDstRect = rect;
    }
    
    public Picture getPicture()
    {
        return mPicture;
    }
    
    public Rect getDstRect()
    {
        return mDstRect;
    }
}
