/*
 * Holds one integer preprocess type on an EffectProperty, and setting that type also writes the
 * new value to the debug log.
 */
package com.htc.htcvheffects.formats;

import android.util.Log;

import com.htc.photoenhancer.vh.htcvheffects.EffectProperty;

/**
 * Define the format of Preprocess struct
 * 
 */
public class PreprocessFormat extends EffectProperty implements Cloneable{

  private static final String LOGTAG = "PreprocessFormat";
  
  protected int mPreprocessType; //Preprocess type
  
  
  
  public PreprocessFormat() {
    
  }
  
  public void setPreprocessType(int type) {
    Log.d(LOGTAG,"jdoe test type:"+type);
    this.mPreprocessType = type;
  }
  
  public int getPreprocessType() {
    return this.mPreprocessType;
  }
  
  /**
   * The body is empty, so calling it logs nothing, unlike the transform format's field dump.
   */
  public void printDebug(){
  }
  
  
}
