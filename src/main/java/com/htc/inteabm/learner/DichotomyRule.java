package com.htc.inteabm.learner;

import java.util.Date;

/**
 * A time rule that splits photos at one break point and matches those on the chosen side of it.
 */
class DichotomyRule extends TimeRule{
  private long breakPoint;
  private boolean isAfter;

  public DichotomyRule(boolean label, float confidence, long b, boolean a){
    super(label, confidence);
    breakPoint = b;
    isAfter = a;
  }

  public String toString(){
    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append("DichotomyRule(").append(getConfidence()).append("): ");
    sBuilder.append(isAfter?"after ":"before ");
    sBuilder.append(sdf.format(new Date(breakPoint)));

    return sBuilder.toString();
  }

  /**
   * Both directions include the break point itself: with isAfter true and breakPoint 1000, times
   * 1000 and 1500 match and 999 does not.
   */
  public boolean match(TimeLearner.TimeInfo timeInfo){
    boolean result = true;
    if(isAfter){
      if(timeInfo.exifTime < breakPoint)
        result = false;
    }
    else{
      if(timeInfo.exifTime > breakPoint)
        result = false;
    }

    return result;
  }
}
