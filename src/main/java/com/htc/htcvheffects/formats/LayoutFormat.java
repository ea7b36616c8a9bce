package com.htc.htcvheffects.formats;

import com.htc.photoenhancer.vh.htcvheffects.EffectProperty;

/**
 * Define the format of Layout struct
 * 
 */
public class LayoutFormat extends EffectProperty {

  public static int mNumOfLayer = 3;
  
  private static final String LOGTAG = "TransformFormat";
  
  protected int mLayoutType; //layout type
  
  
  protected float mFocusX = 0.0f; //focus x in normalized vertex
  protected float mFocusY = 0.0f; //focus y in normalized vertex
  protected float mFocusWidth = 0.0f; //focus width in normalized vertex
  protected float mFocusHeight = 0.0f; //focus height in normalized vertex
  
  protected int mDuration;
  protected long mStartTime;

  
  public LayoutFormat() {
    
  }
  
  public void setLayoutType(int type) {
    this.mLayoutType = type;
  }
  
  public int getLayoutType() {
    return this.mLayoutType;
  }
  
  public void setFocus(float focusX, float focusY){
    this.mFocusX = focusX;
    this.mFocusY = focusY;
  }
  
  public void setSize(float width, float height){
    this.mFocusWidth = width;
    this.mFocusHeight = height;
  }
  
  public void setDuration(int duration) {
    this.mDuration = duration;
  }

  public int getDuration() {
    return this.mDuration;
  }
  
  public void setStartTime(long startTime) {
    this.mStartTime = startTime;
  }

  public long getStartTime() {
    return this.mStartTime;
  }

}
