/*
 * Holds a color effect's settings as plain fields on an EffectProperty. An integer color type and
 * a mirror flag are set and read through accessors, and a static flag starts true and is only read
 * here.
 */
package com.htc.htcvheffects.formats;

import com.htc.photoenhancer.vh.htcvheffects.EffectProperty;

/**
 * Define the format of Color struct
 * 
 */
public class ColorFormat extends EffectProperty {
  private static final int TYPE_FIELD = 0;
  private static final int OPACITY_FIELD = 0;

  /**
   * This is a non-final static field, so it is shared by every instance and any caller can
   * reassign it for all of them.
   */
  public static int mNumOfLayer = 3;
  
  protected int mColorType; //color type
  
  
  protected boolean mIsMirror = false;
  protected boolean mIsStatic = true;
  protected float mUserDefine1 = 0.0f; //userdefine field
  protected float mUserDefine2 = 0.0f;
  
  

  public ColorFormat() {
    
  }
  
  public void setColorType(int type) {
    this.mColorType = type;
  }
  
  public int getColorType() {
    return this.mColorType;
  }

  public void setMirror(boolean isMirror) {
    this.mIsMirror = isMirror;
  }

  public boolean isMirror() {
    return this.mIsMirror;
  }
  
  public boolean isStatic(){
    return this.mIsStatic;
  }

}
