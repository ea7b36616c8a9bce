package com.htc.inteabm.learner;

import java.util.Date;

/**
 * A time rule that matches photos whose exif time falls inside a fixed window, and carries the
 * number of photos in that window.
 */
class EventRule extends TimeRule{
  private long startTime;
  private long endTime;
  private int photoCount;

  public EventRule(boolean label, float confidence, long start, long end, int count){
    super(label, confidence);
    startTime = start;
    endTime = end;
    photoCount = count;
  }

  /**
   * Both ends are inclusive: a window from 100 to 200 matches times 100 and 200 but not 201.
   */
  public boolean match(TimeLearner.TimeInfo time){
    return (time.exifTime >= startTime && time.exifTime <= endTime)?true:false;
  }

  public String toString(){
    return "EventRule(" + getConfidence() + "): " + photoCount + " photos, " 
           + sdf.format(new Date(startTime)) + " ~ " + sdf.format(new Date(endTime));
  }

  /**
   * Equality looks only at photoCount, so rules with different windows but equal counts compare
   * equal; hashCode uses the same field to stay consistent.
   */
  public boolean equals(Object obj){
    boolean result = false;
    if(obj instanceof EventRule){
      EventRule event = (EventRule)obj;
      if(event.photoCount == this.photoCount)
        result = true;
    }
    return result;
  }

  public int hashCode(){
    return photoCount;
  }
}
