/*
 * Stores a filter effect as a filter type, a fixed table of three layers (each a type and an
 * opacity), a duration and a start time. Each layer accessor checks the index against mNumOfLayer
 * first. For an index out of range, the setter logs a warning and writes nothing, and each getter
 * logs a warning and returns 0.
 */
package com.htc.htcvheffects.formats;

import android.util.Log;

import com.htc.photoenhancer.vh.htcvheffects.EffectProperty;

import java.lang.reflect.Array;

/**
 * Define the format of Filter struct
 * 
 */
public class FilterFormat extends EffectProperty {
  private static final int TYPE_FIELD = 0;
  private static final int OPACITY_FIELD = 1;

  public static final int mNumOfLayer = 3;
  
  private static final String LOGTAG = "FilterFormat";
  
  protected int mFilterType; //filter type
  
  
  protected int mOpacity = 0; //opacity
  
  protected int[][] mLayers; //Layers        
  
  protected int mDuration;
  protected long mStartTime;

  public FilterFormat(){
    super();    
    // Builds an mNumOfLayer-by-2 int array, so each row has slot TYPE_FIELD (0) for the type and
    // slot OPACITY_FIELD (1) for the opacity, and every entry starts at 0.
    int size[] = {mNumOfLayer,2};
    mLayers = (int[][])Array.newInstance(Integer.TYPE,size);
  }
  
  public void setFilterType(int type) {
    this.mFilterType = type;
  }
  
  public int getFilterType() {
    return this.mFilterType;
  }
  
  public void setLayer(int index, int type, int opacity){
    if(index < 0 || index >= mNumOfLayer){
      Log.w(LOGTAG,"layer index is not correct"+index);
      return;
    }
    // For example, setLayer(2, 5, 80) stores row 2 as {5, 80}, after which getLayerType(2) returns
    // 5 and getLayerOpacity(2) returns 80.
    this.mLayers[index][TYPE_FIELD] = type;
    this.mLayers[index][OPACITY_FIELD] = opacity;
  }
  
  public int getLayerType(int index){
    if(index < 0 || index >= mNumOfLayer){
      Log.w(LOGTAG,"layer index is not correct"+index);
      return 0;
    }
    return this.mLayers[index][TYPE_FIELD];
  }
  
  public int getLayerOpacity(int index){
    if(index < 0 || index >= mNumOfLayer){
      Log.w(LOGTAG,"layer index is not correct"+index);
      return 0;
    }
    return this.mLayers[index][OPACITY_FIELD];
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
