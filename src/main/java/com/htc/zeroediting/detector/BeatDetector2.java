package com.htc.zeroediting.detector;

// Class used to detect beats. Note that the detection is done using a sliding flux history,
// so there will be some lag involved.

public class BeatDetector2 {

    private static final boolean LOG_BD = false;
    private static final String LOGTAG = "BeatDetector";

    // Number of frames worth of samples to keep in the flux history
    private int FLUX_WINDOW_SIZE = 19;

    private int PEAK_WINDOW_SIZE = 13;

    /**
     * Offset 10 for a 19-slot window, the same offset getMiddleValue uses, so flux and the time t
     * below refer to the same frame.
     */
    private int FLUX_WINDOW_HALF_SIZE = (FLUX_WINDOW_SIZE + 1) / 2;
    private float VOLUME_THREASHOLD = 30.0f;
    // Sliding windows for flux values, candidate peaks and presentation times
    private FloatWindow fluxWindow;
    private FloatWindow peakWindow;
    private FloatWindow peakWindowTemp;
    private FloatWindow updateWindow;
    private PresnetationTimeUsWindow preTimeWindow;
    public  static  final long BEAT_INTERVAL_MIN = 1000000;
    private static final long TIMEOUT =2800000;
    private static final long BEAT_INTERVAL_1 = 1000000;

    private static final long BEAT_INTERVAL_2 = 0;
    private static final long COMPENSATE_TIME = 0;
    private static  final  int APPLY_TRANSITION = 1;
    private static  final  int APPLY_EFFECT = 2;


    /**
     * These fields are static, so every detector instance, whichever band it serves, reads and
     * writes the same peak times, indices and effect flags.
     */
    private static float peakMax = -1000;
    private static long peakMaxTime = 0;
    private static float EffectMax = -1000;
    private static long EffectMaxTime = 0;
    private static int lastPeakIteration = -100;
    private static long lastPeakTime = 0 ;
    private static long curPeakTime = 0;
    private static int lastMaxIndex = 0;
    private static boolean hasApplyEffect = false;
    private static boolean hasUpdateEffect = false;
    private static long beatCountTime = 0;
    private static boolean ProcessPeak = false;
    private float  EffectThresholdLevel;
    private final static float ENERGY_TOO_LOW = -1.0f;

    /**
     * Static counter shared by all instances. Band numbers cycle 0, 1, 2, 3, so a fifth detector
     * gets band 0 again.
     */
    private static  int global_band_num = -1;
    private int band_num = -1;

    private  float EffectEnergyThreshold ;
    private static  final  float EnergyThreshold_1band = 0f;
    private static  final  float EnergyThreshold_2band = 0f;
    private static  final  float EnergyThreshold_3band = 0f;
    private static  final  float EnergyThreshold_4band = 0f;

    // Threshold and flux for the most recent frame
    private float threshold;
    private float flux;
    private float peak;

    // Parameters for peaked average
    private float peakAverage;
    private int iteration = 0;
    private float peakDecayPerIteration;
    private float peakSaveLevel;
    private float peakReportLevel;
    private boolean savePeak;
    private boolean reportPeak;

    // Maximum flux
    private float maxFlux;

    //beat counter
    private int beatCount = 0;
    private long WORKING_INTERVAL ;

    private boolean isCompensated = false;

    // Listener for beat events
    public interface BeatDetectorListener {
        void onBeatDetected(BeatDetector2 detector, float flux, float peak, boolean isStrong);
    }

    private BeatDetectorListener beatDetectorListener;

    private int processCount;
    private int lowIndex;
    private int highIndex;

    /**
     * Bins lowIndex up to but not including highIndex are used. highIndex must exceed lowIndex,
     * and both spectra need at least highIndex entries.
     */
    public BeatDetector2(int lowIndex, int highIndex) {

        this.lowIndex = lowIndex;
        this.highIndex = highIndex;

        fluxWindow = new FloatWindow(FLUX_WINDOW_SIZE);
        peakWindow = new FloatWindow(PEAK_WINDOW_SIZE);
        peakWindowTemp = new FloatWindow(PEAK_WINDOW_SIZE);
        updateWindow = new FloatWindow(PEAK_WINDOW_SIZE);
        preTimeWindow = new PresnetationTimeUsWindow(FLUX_WINDOW_SIZE);


        // Set default parameter values
        peakAverage = 0.0f;
        peakDecayPerIteration = 0.008f;
        peakSaveLevel = 0.0f;
        peakReportLevel = 0.45f;
        WORKING_INTERVAL = 2500000;
        EffectThresholdLevel = 0.9f ;
        // reset() clears the static state, so constructing any detector also restarts peak
        // tracking for all the others.
        reset();

        // each new detector takes the next band number 0-1-2-3
        global_band_num++;
        if(global_band_num == 4){   //wrap around after four detectors
            global_band_num = 0;
        }
        band_num = global_band_num;
        switch (band_num){
            case 0:
                EffectEnergyThreshold = EnergyThreshold_1band;
                break;
            case 1:
                EffectEnergyThreshold = EnergyThreshold_2band;
                break;
            case 2:
                EffectEnergyThreshold = EnergyThreshold_3band;
                break;
            case 3:
                EffectEnergyThreshold = EnergyThreshold_4band;
                break;
        }

    }

    // Process a single frame of flux values
    // previousSpectrum are previous spectrum value
    // spectrum is current spectrum value,
    // preTimeUs current presentationtimes
    public float detect(float[] previousSpectrum, float[] spectrum, long preTimeUs) {

        // Returns 0 for a skipped frame. Otherwise it returns the middle flux, which lags the
        // newest frame by 10 frames.
        float newprocessTime = 0;
        // A frame whose time equals preTimeWindow.getCurrent() is ignored, so a repeated frame
        // does not advance any state.
        if(preTimeUs == preTimeWindow.getCurrent()){
            return newprocessTime;
        }else {
            preTimeWindow.add(preTimeUs);
            // Compute the flux value and add it to the history
            float curFlux = computeFlux(previousSpectrum, spectrum);
            if (curFlux != -1 && curFlux > maxFlux) {
                maxFlux = curFlux;
            }


            iteration++;
            savePeak = false;
            reportPeak = false;
            ProcessPeak = false;
            // CurEnergy is written by computeFlux as a side effect, so this add must follow that
            // call.
            fluxWindow.add(curFlux, preTimeUs , -1 , CurEnergy);
            // 2.1 The threshold is a multiple of the average flux in the window
            float tempThreadshold = fluxWindow.average();
            float tempThreadRatio = 2.0f;
            threshold = tempThreadshold * tempThreadRatio;

            // 2.2 Read the middle flux in the frame history
            flux = fluxWindow.getMiddleValue();

            // 2.3 is it above threshold
            peak = flux - threshold;

            long t = preTimeWindow.getPrevious(FLUX_WINDOW_HALF_SIZE);

            // Presentation times are in microseconds. Once more than WORKING_INTERVAL has passed
            // since lastPeakTime, the candidates collected so far are resolved into a transition.
            // Until then, frames above threshold only add candidates.
            if((t - lastPeakTime > WORKING_INTERVAL)){
                // isEmpty tests only slot 0.
                if (peakWindow.isEmpty())//if peakwindow is empty,update lastPeakTime first
                {
                    // With no candidate, a transition is placed exactly one interval later: a last
                    // time of 2 000 000 with an interval of 2 500 000 gives 4 500 000.
                    lastPeakTime = lastPeakTime + WORKING_INTERVAL;
                    lastMaxIndex = 0;
                    peakWindow.add(flux, lastPeakTime, APPLY_TRANSITION, CurEnergy);
                }else if (peakWindow.getValue(1) == 0){

                    // A lone candidate is used only if it lies at least 1 s after the previous
                    // transition; otherwise the interval time is used.
                    if(peakWindow.getTime(0) - lastPeakTime >= BEAT_INTERVAL_MIN ){
                        lastPeakTime = peakWindow.getTime(0);
                        lastMaxIndex = 0;

                        peakWindow.setFlag(0, APPLY_TRANSITION);
                        peakWindow.add(flux, lastPeakTime, APPLY_TRANSITION, CurEnergy);

                    }else {

                        lastPeakTime = lastPeakTime + WORKING_INTERVAL;
                        lastMaxIndex = 0;
                        peakWindow.add(flux, lastPeakTime, APPLY_TRANSITION, CurEnergy);
                    }

                }
                else{    //other condition

                    int index_1st = -1;
                    int temp_index = -1;
                    int index_2nd = -1;
                    boolean FIRST_TIME = false;
                    // Strongest candidate not yet flagged as a transition or effect, or -1 if
                    // every slot is flagged.
                    index_1st = peakWindow.findMaxValue(0,PEAK_WINDOW_SIZE);
                    if(index_1st != -1){
                            //interval <= BEAT_INTERVAL_MIN
                            if((peakWindow.getTime(index_1st) - lastPeakTime)<= BEAT_INTERVAL_MIN){
                                //compare with last pos,choose max value
                                if(lastMaxIndex == -1){
                                    FIRST_TIME = true;
                                    lastMaxIndex = 0;
                                }
                                // If a candidate closer than 1 s outweighs the earlier choice kept
                                // in peakWindowTemp, that earlier choice becomes an effect and
                                // this one replaces it. isCompensated stops this from happening in
                                // two rounds running.
                                if(peakWindow.getValue(index_1st) > peakWindowTemp.getValue(lastMaxIndex) && (isCompensated == false) && (FIRST_TIME == false)
                                        &&((peakWindow.getTime(index_1st) - lastPeakTime)<BEAT_INTERVAL_MIN))
                                {
                                    peakWindowTemp.setFlag(lastMaxIndex, APPLY_EFFECT);
                                    lastPeakTime = peakWindow.getTime(index_1st);
                                    index_2nd = index_1st;
                                    isCompensated = true;

                                }else {
                                    isCompensated = false;
                                    //skip the entries that are still within BEAT_INTERVAL_MIN of the last peak
                                    int index_min = PEAK_WINDOW_SIZE;
                                    // Steps past candidates still within 1 s of lastPeakTime.
                                    // index_min ends at the first later one, or at
                                    // PEAK_WINDOW_SIZE.
                                    for(index_min = index_1st+1;index_min<PEAK_WINDOW_SIZE;index_min++)
                                    {
                                        if(peakWindow.getTime(index_min) - lastPeakTime <= BEAT_INTERVAL_MIN)
                                        {
                                            continue;
                                        }else {
                                            break;
                                        }
                                    }
                                        temp_index = index_1st;
                                        // The end bound getCurIndex()+1 restricts the search to
                                        // written slots.
                                        index_2nd = peakWindow.findMaxValue(index_min,peakWindow.getCurIndex()+1);

                                        if (index_2nd == -1){

                                            // No candidate lies beyond 1 s, so a copy of the first
                                            // candidate is added at the interval time and used
                                            // instead.
                                            curPeakTime = lastPeakTime + WORKING_INTERVAL;//update it here
                                            peakWindow.add(peakWindow.getVr(temp_index), curPeakTime, APPLY_TRANSITION, peakWindow.getEnergy(temp_index));
                                            index_2nd = peakWindow.getCurIndex();//find the new index after add

                                        }
                                }
                            }else {
                                    index_2nd = index_1st;
                                    isCompensated = false;
                             }
                        peakWindow.setFlag(index_2nd, APPLY_TRANSITION);
                        curPeakTime = peakWindow.getTime(index_2nd);
                        // Recorded so that KeepRemaining can later drop this slot and every slot
                        // before it.
                        peakWindow.setMaxIndex(index_2nd);
                    }else {

                        //add 0 when can not find index_1st
                        curPeakTime = lastPeakTime + WORKING_INTERVAL;//update it here
                        lastMaxIndex = 0;
                        // index_2nd stays -1 here, so no effect is searched for and lastMaxIndex
                        // becomes -1 below.
                        peakWindow.add(0, curPeakTime, APPLY_TRANSITION, 0);
                    }
                    //5.1 set Transition time
                    long peakTimeGap = curPeakTime - lastPeakTime;

                    // An empty range, when index_2nd is 0 or -1, yields -1 and therefore no
                    // effect.
                    int temp_index2 = peakWindow.findMaxValue(0,index_2nd);
                    boolean hasEffect = false;
                    if((temp_index2 != -1) && (peakTimeGap != 0)){//has_2nd_peak
                        // An earlier candidate becomes an effect only if it reaches
                        // EffectThresholdLevel of the transition's weight: 0.9 × 40 = 36.
                        float appyThreshold = peakWindow.getValue(index_2nd)* EffectThresholdLevel;
                        if(peakWindow.getValue(temp_index2) > appyThreshold){
                            peakWindow.setFlag(temp_index2, APPLY_EFFECT);
                            hasEffect = true;
                        }
                        // With three or more slots before the transition, a second effect is
                        // picked. The first effect is now flagged, so findMaxValue skips it.
                        if((index_2nd >= 3) && (hasEffect == true)) {
                            temp_index2 = peakWindow.findMaxValue(0,index_2nd);
                            if(temp_index2 != -1) {
                                peakWindow.setFlag(temp_index2, APPLY_EFFECT);
                            }
                        }

                    }
                    lastPeakTime = curPeakTime;
                    lastMaxIndex = index_2nd; //update it when found the max value
                }
                // Visible to callers through isProperBeat. It is cleared at the start of every
                // processed frame.
                ProcessPeak = true; //check beat start
            }
            else if (peak>0) { //search the peak

                float UpdateFlux = fluxWindow.getPreviousValue(FLUX_WINDOW_HALF_SIZE + 1);
                float DowmFlux = fluxWindow.getPreviousValue(FLUX_WINDOW_HALF_SIZE - 1);
                beatCount++;

                // Every 5 s of middle-frame time, the number of above-threshold frames retunes the
                // thresholds and the count restarts.
                if(preTimeWindow.getPrevious(FLUX_WINDOW_HALF_SIZE) - beatCountTime > 5000000){

                    beatCountTime = preTimeWindow.getPrevious(FLUX_WINDOW_HALF_SIZE);
                    setDynamicThreshold();
                    beatCount = 0;
                }

                // Only a flux equal to the largest in the whole window becomes a candidate,
                // stamped with the middle frame's time.
                if (isMax(flux))
                    peakWindow.add(flux, preTimeWindow.getPrevious(FLUX_WINDOW_HALF_SIZE), -1, CurEnergy);// add the search value
            }

        }

        return  flux;

    }


    private float CurEnergy = 0;
    // Computes the flux for a frame of samples, given the
    // spectra from the current and previous frame
    private float computeFlux(float[] previousSpectrum, float[] spectrum) {

        float flux = 0;
        float totalvr = 0;
        float curTotal = 0;
        float preTotal = 0;
        for (int i = lowIndex ; i < highIndex; i++) {

            //1.3 How much energy difference
            float value = spectrum[i] - previousSpectrum[i];
            curTotal = curTotal + spectrum[i];
            preTotal = preTotal + previousSpectrum[i];

            //1.4 The energy is positive
            value = (value + Math.abs(value)) / 2;
            //1.5 Sum of the differences
            flux += value;
            //1.6 accumulate the current energy
            totalvr += spectrum[i];
        }

        flux /= (highIndex - lowIndex);  //average over the band

        CurEnergy = totalvr / (highIndex - lowIndex);

        if (flux > 0) {
            return flux;
        } else {
            flux = 0;
            return flux;
        }

    }


    // Resets the algorithm
    private void reset() {

        hasApplyEffect = false;
        hasUpdateEffect = false;
        lastPeakTime = 0;
        lastMaxIndex = -1;
        peakMax = -1000;
        peakMaxTime = 0;
        curPeakTime = 0;
        beatCount=0;
        processCount =0;
    }


    /**
     * Ties count as a maximum.
     */
    private boolean isMax(float curFlux) {

        float max = 0;
        for (int i = 0; i < FLUX_WINDOW_SIZE; i++) {
            if (fluxWindow.getVr(i) >= max) {
                max = fluxWindow.getVr(i);
            }
        }
        return (curFlux == max);
    }

    /**
     * Fewer above-threshold frames in the last 5 s give a stricter effect level and a longer
     * interval: 12 frames give 0.9 and 4 000 000 µs.
     */
    public void setDynamicThreshold(){

        if(beatCount < 10){
            EffectThresholdLevel = 0.95f;
            WORKING_INTERVAL = 5000000;
        }else if(beatCount < 15){
            EffectThresholdLevel = 0.9f;
            WORKING_INTERVAL = 4000000;
        }else if(beatCount < 20){
            EffectThresholdLevel = 0.75f;
            WORKING_INTERVAL = 2500000;
        }else if(beatCount < 25){
            EffectThresholdLevel = 0.7f;
            WORKING_INTERVAL = 2500000;
        }else {
            EffectThresholdLevel = 0.5f;
            WORKING_INTERVAL = 2000000;
        }
    }



    // Method to calculate the current peak decayed average
    public float getDecayedPeakAverage() {

        int elapsedIterations = iteration - lastPeakIteration;
        return peakAverage - (elapsedIterations * peakAverage * peakDecayPerIteration);
    }

    // Sets the listener that is to be called when a beat is detected
    public void setBeatDetectorListener(BeatDetectorListener listener) {
        this.beatDetectorListener = listener;
    }

    // Returns the current maximum flux
    public float getMaxFlux() {
        return maxFlux;
    }

    // Returns the threshold for the most recent frame
    public float getThreshold() {
        return threshold;
    }

    // Returns the flux for the most recent frame
    public float getFlux() {
        return flux;
    }

    // Returns the peak for the most recent frame
    public float getPeak() {
        return peak;
    }

    // Returns true if the most recent frame was considered to be a beat, false otherwise
    public boolean isBeat() {
        return reportPeak;
    }


    // Returns true if the most recent frame was a saved peak
    public boolean isBigBeat() {
        return savePeak;
    }

    // Returns true if a peak window was processed for the most recent frame
    public boolean isProperBeat() {
        return ProcessPeak;
    }

    /**
     * Reports hasUpdateEffect, which is shared by all instances.
     */
    public static boolean isApplyEffect() {
        return  hasUpdateEffect;

    }

    // Returns the current peak normalized to the peak average
    public float getNormalizedPeak() {
        // A zero peakAverage gives Infinity or NaN, not an exception.
        return peak / peakAverage;
    }

    public float getpeakAverage(){
        return peakAverage;
    }


    public float getNormalizedPeakMax() {
        return peakMax / peakAverage;
    }

    public static float getPeakMax(){
        return  peakMax;
    }

    public static long  getPeakMaxTime(){
        return peakMaxTime;
    }


    public static float getNorEffectMax() {
        return EffectMax;
    }

    public static long  getEffectMaxTime(){
        return EffectMaxTime;
    }

    public int getBandNum() {
        return band_num;
    }

    /**
     * Static, so this clears the shared state for every detector.
     */
    public static void clearProperBeat(){
        peakMaxTime = 0;
        peakMax = -1000;
        EffectMaxTime = 0;
        EffectMax = -1000;
        hasApplyEffect = false;
        hasUpdateEffect = false;

    }

    public void clearProcessFlag(){
        ProcessPeak = false;
    }

    public static void updatePeak(long currentTime, int iten){

        lastPeakTime = currentTime;
        lastPeakIteration = iten;
    }

    /**
     * Also restarts the 5 s window used by setDynamicThreshold.
     */
    public static void setLastPeakTime(long currentTime) {
        lastPeakTime = currentTime;
        beatCountTime = currentTime;
    }

    public static void updateEffect() {
        hasApplyEffect = true;
        hasUpdateEffect = true;
    }

    public static void clearhasUpdateEffect() {
        hasUpdateEffect = false;
    }

    public FloatWindow getPeakWindow() {
        return peakWindow;
    }
    public FloatWindow getPeakWindowTemp(){
        return peakWindowTemp;
    }

    public boolean getCompensatedFlag() {
        return isCompensated;
    }

}
