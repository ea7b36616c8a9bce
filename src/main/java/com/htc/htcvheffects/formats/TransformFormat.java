/*
 * Describes a transform effect by a type, a start point and an end point in normalized vertex
 * coordinates, start and end zoom ratios, a duration and a start time. Each of these is set and
 * read through plain accessors. Setting the type or the start time also writes the value to the
 * debug log, and printDebug dumps every field. clone is made public and delegates to the
 * superclass, so callers can copy a configured transform.
 */
package com.htc.htcvheffects.formats;

import android.util.Log;

import com.htc.photoenhancer.vh.htcvheffects.EffectProperty;

/**
 * Define the format of Transform struct
 * 
 */
public class TransformFormat extends EffectProperty implements Cloneable{

  public static int mNumOfLayer = 3;
  
  private static final String LOGTAG = "TransformFormat";
  
  protected int mTransformType; //Transform type
  
  
  protected float mPoint1X = 0.0f; //start point X in normalized vertex
  protected float mPoint1Y = 0.0f; //start point Y in normalized vertex
  
  protected float mPoint2X = 0.0f; //end point X in normalized vertex
  protected float mPoint2Y = 0.0f; //end point Y in normalized vertex
  
  protected float mStartRatio; //start zoom ratio
  protected float mEndRatio; //end zoom ratio
  
  protected int mDuration;
  protected long mStartTime;

  
  public TransformFormat() {
    
  }
  
  public void setTransformType(int type) {
    Log.d(LOGTAG,"jdoe test type:"+type);
    this.mTransformType = type;
  }
  
  public int getTransformType() {
    return this.mTransformType;
  }
  
  public void setStartRatio(float ratio){
    this.mStartRatio = ratio;
  }
  
  public float getStartRatio(){
    return this.mStartRatio;
  }
  
  public void setEndRatio(float ratio){
    this.mEndRatio = ratio;
  }
  
  public float getEndRatio(){
    return this.mEndRatio;
  }
  
  /**
   * Point 1 is the start point and is read back through getStartPointX and getStartPointY, while
   * setEndPoint fills point 2.
   */
  public void setStartPoint(float startX, float startY){
    this.mPoint1X = startX;
    this.mPoint1Y = startY;
  }
  
  public void setEndPoint(float endX, float endY){
    this.mPoint2X = endX;
    this.mPoint2Y = endY;
  }
  
  public float getStartPointX(){
    return this.mPoint1X;
  }
  
  public float getStartPointY(){
    return this.mPoint1Y;
  }
  
  public float getEndPointX(){
    return this.mPoint2X;
  }
  
  public float getEndPointY(){
    return this.mPoint2Y;
  }
  
  /**
   * Writes every field to the debug log in six lines, pairing each point's X and Y on one line and
   * the two zoom ratios on the last line.
   */
  public void printDebug(){
    Log.d(LOGTAG,"Test Effect type:"+mTransformType);
    Log.d(LOGTAG,"Test Effect startX:"+mPoint1X+" startY"+mPoint1Y);
    Log.d(LOGTAG,"Test Effect endX:"+mPoint2X+" endY"+mPoint2Y);
    Log.d(LOGTAG,"Test Effect duration:"+mDuration);
    Log.d(LOGTAG,"Test Effect startTime:"+mStartTime);
    Log.d(LOGTAG,"Test Effect startR:"+mStartRatio+" endR:"+mEndRatio);
    
  }
  
  public void setDuration(int duration) {
    this.mDuration = duration;
  }

  public int getDuration() {
    return this.mDuration;
  }
  
  public void setStartTime(long startTime) {
    Log.d(LOGTAG,"jdoe test start time:"+startTime);
    this.mStartTime = startTime;
  }

  public long getStartTime() {
    return this.mStartTime;
  }
  
  /**
   * Overrides the protected Object method as public so other classes can copy an instance. The
   * Cloneable declaration on this class is what Object.clone checks before copying.
   */
  public Object clone() throws CloneNotSupportedException{
    return super.clone();
  }
  
  
}
