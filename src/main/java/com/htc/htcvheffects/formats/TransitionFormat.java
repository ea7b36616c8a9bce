/*
 * Holds a transition effect's type, duration, start time and slide direction as plain fields on an
 * EffectProperty, each with a matching setter and getter.
 */
package com.htc.htcvheffects.formats;

import com.htc.photoenhancer.vh.htcvheffects.EffectProperty;

/**
 * Define the format of Transition struct
 * 
 */
public class TransitionFormat extends EffectProperty {

  /**
   * This is a non-final static field, so its value is shared by every instance and can be
   * reassigned by any caller.
   */
  public static int mNumOfLayer = 3;
  
  protected int mTransitionType; //Transition type  
  
  
  protected int mNumOfcuts;
  
  protected int mDuration;
  protected long mStartTime;
  
  protected int mSlideDirection;
  
  public TransitionFormat() {
    
  }
  
  public void setTransitionType(int type) {
    this.mTransitionType = type;
  }
  
  public int getTransitionType() {
    return this.mTransitionType;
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
  
  public void setDirection(int direction){
    this.mSlideDirection = direction;
  }
  
  /**
   * Returns the value stored by setDirection; the getter's name is spelled differently from the
   * setter's.
   */
  public int getDiretion(){
    return this.mSlideDirection;
  }

}
