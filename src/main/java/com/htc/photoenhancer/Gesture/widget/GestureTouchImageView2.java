/*
 * Makes the first two-finger zoom after a touch also report a pointer-down event to
 * TouchImageView2. The constructor and the down, edit-mode down, location and long-press calls all
 * arm m_isPointerDown, and the next setZoom clears it. One-finger zoom passes straight through
 * without touching the flag.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;

/**
 * GestureTouchImageView2 Class extends TouchImageView2
 *
 */
public class GestureTouchImageView2 extends TouchImageView2{
    
    /**
     * True while a pointer-down is still owed to the parent and has not yet been sent by setZoom.
     */
    private boolean m_isPointerDown;
    
    public GestureTouchImageView2(Context context){
        super(context);
        m_isPointerDown = true;                        
    }
    
    @Override    
    public boolean setActionDown(float x, float y)
    {
        m_isPointerDown = true;
        return super.setActionDown(x, y);        
    }
    
    @Override     
    public boolean setActionDownWhenEditMode(float x, float y)
    {
        m_isPointerDown = true;
        return super.setActionDownWhenEditMode(x, y);   
    }    

    @Override    
    public void setLocation(float x, float y)
    {
        m_isPointerDown = true;
        super.setLocation(x, y);
    }
    
    @Override    
    public boolean setLongPress(float x, float y)
    {
        m_isPointerDown = true;
        return super.setLongPress(x, y);
    }
    
    //The first zoom after a reset also reports the pointer down
    @Override    
    public void setZoom (float ScaleFactor, float x, float y, float prevSpan)
    {
        // For example, setActionDown, then setZoom(1.2, …), then setZoom(1.1, …) calls
        // setPointerDown once with 1.2, while setZoom reaches the parent both times.
        if (m_isPointerDown)
        {
            m_isPointerDown = false;
            super.setPointerDown(ScaleFactor, x, y, prevSpan);
        }

        super.setZoom(ScaleFactor, x, y, prevSpan);
    }

    @Override
    public void setOneFingerZoom (float ScaleFactorX, float ScaleFactorY, int span)
    {
        // Leaves m_isPointerDown unchanged, so a one-finger zoom does not use up the pending
        // pointer-down of a later two-finger zoom.
        super.setOneFingerZoom(ScaleFactorX, ScaleFactorY, span);
    }    

}
