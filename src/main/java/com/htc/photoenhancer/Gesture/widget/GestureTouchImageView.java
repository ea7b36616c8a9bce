/*
 * Wraps TouchImageView so that each new touch sequence reports its pivot once. Down, location,
 * long-press and edit-mode down events arm a flag. The first zoom or rotate after that calls
 * setPointerDown with its center before applying the change.
 */
package com.htc.photoenhancer.Gesture.widget;

import android.content.Context;

public class GestureTouchImageView extends TouchImageView {
	
	/**
	 * Starts armed, so the very first zoom or rotate also reports its center.
	 */
	private boolean m_isPointerDown = true;
	public GestureTouchImageView(Context context) {
		super (context);
	}
	////////////////////////////////////////////////////////////
    // Touch Interface
    ////////////////////////////////////////////////////////////

	@Override
    public boolean setActionDown(float posX, float posY) {
		m_isPointerDown = true;
        return super.setActionDown(posX, posY);
    }

    @Override
    public boolean setActionDownWhenEditMode(float posX, float posY) {
		m_isPointerDown=true;
        return super.setActionDownWhenEditMode(posX, posY);
    }

    @Override
    public void setLocation(float dx, float dy) {
    	m_isPointerDown=true;
    	super.setLocation(dx, dy);
    }

    @Override
    public boolean setLongPress(float posX, float posY) {
    	m_isPointerDown=true;
        return super.setLongPress(posX, posY);
    }
    
    /** Sets the Zoom and Zoom Center
    * @param dZoom Change in Zoom 
    * @param cX Zoom's Center X 
    * @param cY Zoom's Center Y 
    */
    @Override
    public void setZoom(float cX, float cY, float dZoom){
    	// Only the first zoom step after an arming event passes its center to setPointerDown;
    	// later steps skip it until the flag is armed again.
    	if (m_isPointerDown){
    		m_isPointerDown=false;
    		super.setPointerDown(cX, cY);
    	}
    	super.setZoom(cX, cY, dZoom);
    }

    public void setRotate(float cX, float cY, float dAngle){
    	if (m_isPointerDown){
    		m_isPointerDown=false;
    		super.setPointerDown(cX, cY);
    	}
    	super.setRotate(dAngle);
    }
    @Override
    public void setOneFingerZoom(float posX, float posY , int nMode) {
    	super.setOneFingerZoom(posX, posY, nMode);
    }
}
