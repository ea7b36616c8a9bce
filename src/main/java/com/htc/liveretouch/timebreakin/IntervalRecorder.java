/*
 * Static named timing slots for stages of an image pipeline, shared process-wide through public
 * mutable fields. Each Value holds a name and a started flag. Start, End, ResetAll and PrintAll
 * have empty bodies, so calling them changes no state and prints nothing.
 */
package com.htc.liveretouch.timebreakin;

import java.util.ArrayList;
import java.util.List;

public class IntervalRecorder {
    public static class Value {
        private String Name;
        /**
         * Stays false, because neither Start nor End assigns it.
         */
        private boolean isStarted = false;
        
        public Value(String name) {
            this.Name = name;
        }
        
        public void Start() {
        }
        
        public void End() {
        }
    }
    
    public static void ResetAll() {
    }
    
    /**
     * Starts empty, and nothing in this class appends to it.
     */
    public static String KPILog = "";
    
    /**
     * Every slot name is exactly ten characters. Shorter ones are padded with trailing spaces, for
     * example "ShowThumb " and "Allready  ", so the labels line up when printed side by side.
     */
    public static IntervalRecorder.Value PreAnalysis = new IntervalRecorder.Value("PreAnalyze");
    public static IntervalRecorder.Value ImageAlignment = new IntervalRecorder.Value("ImageAlign");
    public static IntervalRecorder.Value ImageAlignmentUI = new IntervalRecorder.Value("ImgAlignUI");
    
    /**
     * Both lists start empty, and no code in this class adds entries. Callers have to fill them
     * with their own Value objects.
     */
    public static List<IntervalRecorder.Value> PreviwUpdate = new ArrayList<IntervalRecorder.Value>();
    
    public static List<IntervalRecorder.Value> PreviwUpdateUI = new ArrayList<IntervalRecorder.Value>();
    
    public static IntervalRecorder.Value BackgroundEstimation = new IntervalRecorder.Value("BGEstimate");
    
    public static IntervalRecorder.Value BackgroundEstimationUI = new IntervalRecorder.Value("BGEstimaUI");
    
    public static IntervalRecorder.Value FinalImage = new IntervalRecorder.Value("LastPictur");
    
    public static IntervalRecorder.Value ImageSaved = new IntervalRecorder.Value("ImageSaved");
    
    public static IntervalRecorder.Value ThumbnailsShown = new IntervalRecorder.Value("ShowThumb ");
    
    public static IntervalRecorder.Value BackgroundShown = new IntervalRecorder.Value("BackShown ");
    
    public static IntervalRecorder.Value AllReady = new IntervalRecorder.Value("Allready  ");
    
    public static void PrintAll() {
    }
}
