/*
 * Turns an audio file into a timed list of transition and effect points and reports them to a
 * BeatAnalyzerListener. start() opens an AudioDecoder and picks the range [mMusicStart, mMusicEnd]
 * from the trimming mode. It then either replays points from a beats script file, or runs the
 * decoder on its own thread. In the second case, decoded buffers go to SpectrumAnalyzer, its
 * spectra go to BeatDetector2, and the detector's flagged peaks become points through
 * updateBeatList. updateBeatList uses mPreTransitionTime to keep transitions at least CUT_MIN_TIME
 * apart: it demotes transitions that come too close and fills long gaps with extra ones. Native
 * buffers are allocated in the constructor, freed in onDecodingComplete and allocated again by the
 * next decoding start().
 */
package com.htc.zeroediting.detector;

import android.content.Context;
import android.media.MediaFormat;
import android.util.Log;

import com.htc.beat.ndk.NativeHelper;
import com.htc.zeroediting.detector.segment.FrameInfo;
import com.htc.zeroediting.detector.segment.Mp3Decoder;
import com.htc.zeroediting.detector.segment.Waveform;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BeatAnalyzer implements AudioDecoder.AudioDecoderListener, SpectrumAnalyzer.SpectrumAnalyzerListener {
    private static final String LOGTAG                            = "BeatAnalyzer";
    private static final boolean LOG_BA                           = false;
    /**
     * Sample window passed to NativeHelper.allocate and to SpectrumAnalyzer as its window size.
     */
    private static final int SAMPLE_WINDOW_SIZE                   = 1024;
    private static final float TRANSITION_THREASHOLD              = 1.0f;
    private static final float EFFECT_THREASHOLD                  = 0.6f;

    private SpectrumAnalyzer spectrumAnalyzer;
    private BeatDetector2[] beatDetectors;
    private AudioDecoder audioDecoder;
    private Thread decoderThread;
    private BeatAnalyzerListener mBeatAnalyzerListener;
    /**
     * All times in this class are microseconds; this default of 5,500,000 us is replaced by the
     * constructor argument, and no detected point is reported inside the last mOutroDuration of
     * the range.
     */
    private long mOutroDuration                                   = 1500000 * 3 + 1000000;
    private Waveform wave;
    private long algo_time_prev                                   = 0;
    private long COMPENSATE_TIME                                  = 0;
    private int WINDOW_SIZE                                       = 19;
    private int PEAK_WINDOW_SIZE                                  = 13;
    /**
     * (19 + 1) / 2 gives 10.
     */
    private int WINDOW_HALF_SIZE                                  = (WINDOW_SIZE + 1) / 2;
    private int iteration                                         = 0;
    /**
     * Compared with FrameInfo timestamps, which are scaled by 1000 to reach microseconds, so 5000
     * here means 5 seconds; chooseStartSegment also divides the track length by it.
     */
    private static final int VALLEY_LEAST_INTERVAL                = 5000;
    private static final int VALLEY_LEAST_INTERVAL2               = 3000;
    /**
     * 30 s and 39 s: auto trimming only picks a computed end point for tracks longer than the
     * lower bound, and findValleys2 only accepts end candidates between the two bounds.
     */
    private static final int MUSIC_END_LOWER_BOUND                = 30000000;
    private static final int MUSIC_END_UPPER_BOUND                = 39000000;
    private static final int EXCEPT_MP3_FROMAT_FIXED_END_TIME     = 35000000;
    private Context mContext;
    private long mMusicStart                                      = 0;
    private long mMusicEnd                                        = 0;
    private long mMusic_length                                    = 0;
    /**
     * Segment length used by findValleys to test whether a segment fits, and by chooseStartSegment
     * to derive the end from the start.
     */
    private long mTRIMMING_TIME;
    private String mPathFile;
    private String mMusicType                                     = null;
    private ThemeGenerator.Theme mTheme;
    /**
     * Volatile because stop() and the decoder callbacks that read these flags may run on different
     * threads.
     */
    private volatile boolean isCanceledByUser                     = false;
    /**
     * Set when onDecodingComplete frees the native buffers, so the next decoding start() knows to
     * allocate them again.
     */
    private volatile boolean mNativeFreed                         = false;
    private boolean isTrimmingAutoMode                            = false;
    private boolean isTrimmingCustomMode                          = false;
    /**
     * Point types passed as the type argument of onStep and chosen by updateBeatList.
     */
    private static final int APPLY_TRANSITION                     = 1;
    private static final int APPLY_EFFECT                         = 2;
    /**
     * Modes accepted by start(int), mapped there to 15 s, 30 s and 60 s segments.
     */
    public static final int TRIMMING_SHORT                        = 1;
    public static final int TRIMMING_MEDIUM                       = 2;
    public static final int TRIMMING_LONG                         = 3;
    /**
     * Minimum spacing between two transitions, 1.5 s.
     */
    private static long CUT_MIN_TIME                              = 1500000;
    /**
     * Both lists hold indices into wave.getFrames(), not timestamps.
     */
    ArrayList<Integer> MajorEdgeGroup                             = new ArrayList<Integer>();
    ArrayList<Integer> CandidateEdgeGroup                         = new ArrayList<Integer>();

    public PresnetationTimeUsWindow preTimeWindow;

    /**
     * onStart gets the chosen range, onStep gets each point in microseconds cut down to whole
     * milliseconds, and onStop follows the end point; onGetBeatsScriptFileName may return null to
     * force live analysis.
     */
    public interface BeatAnalyzerListener {
        void onStart(long musicStart, long musicEnd);

        void onStep(long presentationTimeUs, int type);

        void onStop();

        void onError();

        String onGetBeatsScriptFileName();
    }

    private ThemeGenerator mThemeGenerator;

    /**
     * Time of the last point that left updateBeatList as a transition; the spacing rules there are
     * measured from it.
     */
    private long mPreTransitionTime = 0;

    /**
     * Only one detector slot is created here; it is filled in onOutputFormatChanged once the
     * sample rate is known.
     */
    public BeatAnalyzer(String pathName, Context context, long outroDuration) {
        Log.d(LOGTAG, "BeatAnalyzer, outro duration = " + outroDuration);
        mOutroDuration = outroDuration;
        mPathFile      = pathName;
        beatDetectors  = new BeatDetector2[1];

        mBeatAnalyzerListener = null;
        mContext              = context;
        NativeHelper.allocate(SAMPLE_WINDOW_SIZE);
        preTimeWindow = new PresnetationTimeUsWindow(WINDOW_SIZE);

        mThemeGenerator     = null;
        mTheme              = ThemeGenerator.Theme.THEME_POLARIS;
        isTrimmingAutoMode   = false;
        isTrimmingCustomMode = false;
        mPreTransitionTime = 0;
    }

    /**
     * Clears the mode flags and the cancel flag but keeps mMusicStart and mMusicEnd, so
     * start(long, long) can set them right after calling it.
     */
    private void reset() {
        isTrimmingCustomMode = false;
        isTrimmingAutoMode   = false;
        isCanceledByUser     = false;
        mPreTransitionTime = 0;
    }

    /**
     * Emits one point, or several, for a time and records it as the last transition when the final
     * type is a transition. Example with mPreTransitionTime at 1,000,000 and presentationTimeUs at
     * 5,200,000: the gap of 4.2 s is at least 3 s, so the loop counts one filler (3.7 s is then
     * only 2.7 s from the last transition). The method emits 3,700,000, then 5,200,000, both as
     * transitions.
     */
    private void updateBeatList(long presentationTimeUs, int type, boolean bLoadFromFile) {
        int i;
        int dummyTransNum = 0;

        if (mBeatAnalyzerListener != null) {
            // The end point emits two steps: the start of the outro, then the end itself, both
            // with the caller's type.
            if (presentationTimeUs == mMusicEnd) {
                // Draw from start to end-outro
                Log.d("BeatAnalyzer", "[Kyle][OK][UP] updateBeatList time = " + (mMusicEnd - mOutroDuration)  + "       Type = " + typeToString(type));
                // Dividing and multiplying by 1000 drops the sub-millisecond part, so 12,345,678
                // becomes 12,345,000.
                mBeatAnalyzerListener.onStep((mMusicEnd - mOutroDuration) / 1000 * 1000, type);
                // Draw End endpoint
                Log.d("BeatAnalyzer", "[Kyle][OK][UP] updateBeatList time = " + presentationTimeUs  + "       Type = " + typeToString(type));
                mBeatAnalyzerListener.onStep(presentationTimeUs / 1000 * 1000, type);
            } else if (!bLoadFromFile && ((presentationTimeUs-mPreTransitionTime) >= CUT_MIN_TIME)) { // Draw a normal number between 2 transitions
                type = APPLY_TRANSITION;
                // Fill long gaps with extra transition points, one every CUT_MIN_TIME
                if ((presentationTimeUs-mPreTransitionTime) >= (CUT_MIN_TIME*2)) {
                    long tempTime = presentationTimeUs;
                    while ((tempTime-mPreTransitionTime) >= (CUT_MIN_TIME*2)) {
                        dummyTransNum++;
                        tempTime -= CUT_MIN_TIME;
                    }

                    type = APPLY_TRANSITION;

                    for (i=dummyTransNum; i>0; i--) {
                        Log.d("BeatAnalyzer", "[Kyle][OK][UP] updateBeatList time = " + presentationTimeUs  + "       Type = " + typeToString(type));
                        mBeatAnalyzerListener.onStep((presentationTimeUs - (CUT_MIN_TIME*i)) / 1000 * 1000, type);
                    }
                }
                // Write transitions points
                Log.d("BeatAnalyzer", "[Kyle][OK][UP] updateBeatList time = " + presentationTimeUs  + "       Type = " + typeToString(type));
                mBeatAnalyzerListener.onStep(presentationTimeUs / 1000 * 1000, type);
            } else if (!bLoadFromFile && (presentationTimeUs != 0) && (presentationTimeUs != mMusicStart) && ((presentationTimeUs-mPreTransitionTime) < CUT_MIN_TIME) && (type == APPLY_TRANSITION)) {
                // Add effect beat if presentationTimeUs can't be applied transition
                type = APPLY_EFFECT;
                Log.d("BeatAnalyzer", "[Kyle][OK][UP] updateBeatList time = " + presentationTimeUs  + "       Type = " + typeToString(type));
                mBeatAnalyzerListener.onStep(presentationTimeUs / 1000 * 1000, type);
            } else { // Draw a normal number
                Log.d("BeatAnalyzer", "[Kyle][OK][UP] updateBeatList time = " + presentationTimeUs  + "       Type = " + typeToString(type));
                mBeatAnalyzerListener.onStep(presentationTimeUs / 1000 * 1000, type);
            }
        }

        // Uses the type after demotion, so a demoted point does not move mPreTransitionTime.
        if (type == APPLY_TRANSITION) {
            mPreTransitionTime = presentationTimeUs;
        }
    }

    /**
     * On failure audioDecoder is left null and the listener is told through onError; start()
     * checks for null right after this call.
     */
    private void initAudioDecoder() {
        Log.d(LOGTAG, "[Kyle] Init Decoder.");
        try {
            audioDecoder = new AudioDecoder(mPathFile, null);
        } catch (Exception e) {
            e.printStackTrace();
            audioDecoder = null;
            onError();
            return;
        }
        audioDecoder.setAudioDecoderListener(this);

        mMusic_length = audioDecoder.getMusicDuration();
        mMusicType = audioDecoder.getMusicType();
    }

    /**
     * Sets mMusicStart and mMusicEnd from the mode flags, then clamps them and cuts both to whole
     * milliseconds. It needs mMusic_length and mMusicType, so initAudioDecoder must run first.
     */
    private void updateMusicStartAndEnd() {
        Log.d(LOGTAG, "[Kyle] isTrimmingAutoMode = " + isTrimmingAutoMode + " isTrimmingCustomMode = " + isTrimmingCustomMode);
        if (isTrimmingAutoMode) {
            mMusicStart  = 0;
            mMusicEnd    = mMusicStart + mMusic_length;
            mTRIMMING_TIME = mMusicEnd - mMusicStart;

            // Tracks of 30 s or less keep their full length as the range.
            if (mMusic_length>MUSIC_END_LOWER_BOUND) {
                if (mMusicType.equals("audio/mpeg")) {
                    generateEndPoint();
                } else {
                    // Random end point between 30 and 40 seconds
                    Random r = new Random();
                    // Example: a 34.7 s track gives 34 - 30 = 4, so nextInt(4) yields an end of 30
                    // to 33 s; an 80 s track caps the interval at 10, giving 30 to 39 s; at 30.5 s
                    // the interval is 0 and the end is 30 s.
                    int interval = ((int)(mMusic_length/1000000))-30;
                    if (interval >= 10) {
                        interval = 10;
                    }
                    // At most 39 * 1,000,000, which fits in an int before widening to long.
                    long ranMusicEndTime = (30+(interval > 0 ? r.nextInt(interval) : 0))*1000000;
                    mMusicEnd = ranMusicEndTime;
                }
            }
        } else if (isTrimmingCustomMode) {
            // A custom range is clamped to [0, mMusic_length].
            if (mMusicStart < 0) {
                mMusicStart = 0;
            }
            if (mMusicEnd > mMusic_length) {
                mMusicEnd = mMusic_length;
            }
        } else { // No trimming mode
            mMusicStart = 0;
            mMusicEnd   = mMusic_length;
        }

        if (mMusicStart < 0) {// should not happen
            mMusicStart = 0;
        }

        // A negative end or an end past the track falls back to the waveform valley search.
        if ((mMusicEnd < 0) || (mMusicEnd > mMusic_length)) { // Pick an end point from the waveform
            generateEndPoint();
        }

        mMusicStart = mMusicStart / 1000 * 1000;
        mMusicEnd = mMusicEnd / 1000 * 1000;
        Log.d(LOGTAG, "[Kyle] mMusicStart = " + mMusicStart + " mMusicEnd = " + mMusicEnd + " mMusic_length = " + mMusic_length);
    }

    public void setBeatAnalyzerListener(BeatAnalyzerListener beatListener) {
        mBeatAnalyzerListener = beatListener;
    }

    public ThemeGenerator.Theme getTheme() {
        return mTheme;
    }

    /**
     * Runs one analysis in order: stop any earlier decoder, open a new one, fix the range, call
     * onStart, emit the opening transition, then replay the script or start decoding. The end
     * point and onStop come from here on the script path and from onDecodingComplete on the
     * decoding path.
     */
    public void start() {
        Log.d(LOGTAG, "[MBEAT] start++");
        File scriptFile = null;
        String mBeatScriptPathName = null;

        if (mBeatAnalyzerListener != null) {
            mBeatScriptPathName = mBeatAnalyzerListener.onGetBeatsScriptFileName();
        }

        if (mBeatScriptPathName != null) {
            scriptFile = new File(mBeatScriptPathName);
        }
        // A previous run's decoder is stopped and its thread interrupted before audioDecoder is
        // replaced.
        if (audioDecoder != null) {
            audioDecoder.stop();
            if (decoderThread != null) {
                decoderThread.interrupt();
            }
        }

        initAudioDecoder();
        if (audioDecoder == null) {
            return;
        }
        updateMusicStartAndEnd();

        if (mBeatAnalyzerListener != null) {
            mBeatAnalyzerListener.onStart(mMusicStart, mMusicEnd);
        }

        // The point at zero is kept out of the demotion branch, so it is emitted as a transition
        // whatever mPreTransitionTime holds.
        if (mMusicStart != 0) {
            updateBeatList(0, APPLY_TRANSITION, false);
        }

        // Setting the last transition to mMusicStart makes the gap zero, and the start point is
        // also kept out of the demotion branch, so it is emitted as a transition.
        mPreTransitionTime = mMusicStart;
        updateBeatList(mMusicStart, APPLY_TRANSITION, false);

        if (scriptFile != null && scriptFile.exists()) {
            Log.d(LOGTAG, "[MBEAT][EthanTest1] beat script file exists!");
            ArrayList<BeatsScriptItem> beatsScriptItemList = new ArrayList<BeatsScriptItem>();
            ArrayList<BeatsScriptItem> retBeatsScriptItemList = new ArrayList<BeatsScriptItem>();
            InputStream beatsScriptInputStream = null;
            try {
                beatsScriptInputStream = new BufferedInputStream(new FileInputStream(scriptFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                onError();
                return;
            }
            BeatsScriptParser beatsScriptParser = new BeatsScriptParser();
            beatsScriptItemList = (ArrayList<BeatsScriptItem>)beatsScriptParser.parse(beatsScriptInputStream);

            // Keeps only items after mMusicStart and more than outro plus CUT_MIN_TIME before the
            // end. An item at least CUT_MIN_TIME after the last kept transition becomes a
            // transition; otherwise at most one effect is kept per gap. Example after a transition
            // at 10 s: 10.5 s becomes an effect, 11.0 s is dropped, 11.6 s becomes a transition.
            long curTimeStamp, preTransitionTimeStamp = mMusicStart;
            boolean bApplyTransitonBeat = false, bApplyEffectBeat = false;
            int curBeatsType = APPLY_TRANSITION;

            Log.d(LOGTAG, "[MBEAT][EthanTest2] mMusicEnd - OUTRO_TIME - CUT_MIN_TIME = " + (mMusicEnd - mOutroDuration - CUT_MIN_TIME));
            for (int i = 0; i < beatsScriptItemList.size(); i++) {
                curTimeStamp = beatsScriptItemList.get(i).getTimeStamp();
                curBeatsType = beatsScriptItemList.get(i).getBeatsType();
                if (curTimeStamp > mMusicStart && curTimeStamp < (mMusicEnd - mOutroDuration - CUT_MIN_TIME)) {
                    Log.d(LOGTAG, "[MBEAT][EthanTest2] timestamp = " + curTimeStamp + " preTransitionTimeStamp = " + preTransitionTimeStamp);
                    if ((curTimeStamp - preTransitionTimeStamp) >= CUT_MIN_TIME) {
                        beatsScriptItemList.get(i).setBeatsType(APPLY_TRANSITION);
                        retBeatsScriptItemList.add(beatsScriptItemList.get(i));
                        bApplyTransitonBeat = true;
                    } else if (!bApplyEffectBeat && curTimeStamp > preTransitionTimeStamp) {
                        beatsScriptItemList.get(i).setBeatsType(APPLY_EFFECT);
                        retBeatsScriptItemList.add(beatsScriptItemList.get(i));
                        bApplyEffectBeat = true;
                    }
                }

                // A new transition resets the gap, so another effect may be kept after it.
                if (bApplyTransitonBeat) {
                    preTransitionTimeStamp = curTimeStamp;
                    bApplyTransitonBeat = false;
                    bApplyEffectBeat = false;
                }
            }

            for (int i = 0; i < retBeatsScriptItemList.size(); i++) {
                curTimeStamp = retBeatsScriptItemList.get(i).getTimeStamp();
                curBeatsType = retBeatsScriptItemList.get(i).getBeatsType();
                // bLoadFromFile is true so the types chosen above are emitted as they are, without
                // the spacing rules.
                updateBeatList(curTimeStamp, curBeatsType, true);
            }

            updateBeatList(mMusicEnd, APPLY_TRANSITION, false);

            if (mBeatAnalyzerListener != null) {
                mBeatAnalyzerListener.onStop();
            }
        } else {
            if (mPathFile != null) {
            	// decodes from the music start chosen in the previous step
                try {
                	// The native buffers were freed at the end of the previous decode and must be
                	// back before spectra are computed.
                	if (mNativeFreed) {
                	    NativeHelper.allocate(SAMPLE_WINDOW_SIZE);
                	    mNativeFreed = false;
                	}
                	// Decoding starts at the range start, so detection never sees audio before
                	// mMusicStart.
                	audioDecoder.seekTo(mMusicStart);
                    decoderThread = new Thread(audioDecoder);
                    decoderThread.start();
                } catch (Exception e) {
                    Log.d(LOGTAG, "[Kyle] Not support audio file format!!");
                    mBeatAnalyzerListener.onError();
                }
            }
        }

        Log.d(LOGTAG, "[MBEAT] start--");
    }

    /**
     * Auto trimming; a mode outside the three constants leaves mTRIMMING_TIME as it was.
     */
    public void start(int mode) {
        Log.d(LOGTAG, "[MBEAT][Kyle] Music Trimming Auto mode ++");
        reset();

        switch (mode) {
            case TRIMMING_SHORT:
                mTRIMMING_TIME = 15000000;
            break;
            case TRIMMING_MEDIUM:
                mTRIMMING_TIME = 30000000;
            break;
            case TRIMMING_LONG:
                mTRIMMING_TIME = 60000000;
            break;
            default:
            break;
        }
        isTrimmingAutoMode   = true;
        isTrimmingCustomMode = false;

        start();
    }

    /**
     * Custom trimming with caller times in microseconds; start() later clamps them to the track.
     */
    public void start(long musicStart, long musicEnd) {
        Log.d(LOGTAG, "[MBEAT][Kyle] Music Trimming Custom mode ++");
        reset();
        mMusicStart = musicStart;
        mMusicEnd = musicEnd;
        mTRIMMING_TIME = mMusicEnd - mMusicStart;

        isTrimmingCustomMode = true;
        isTrimmingAutoMode = false;

        start();
    }

    /**
     * A stop from outside counts as a user cancel, so onDecodingComplete will not emit the end
     * point.
     */
    public void stop() {
        Log.d(LOGTAG, "[MBEAT] isCanceledByUser stop++");
        stop(true);
        Log.d(LOGTAG, "[MBEAT] isCanceledByUser stop--");
    }

    /**
     * Stops the decoder and interrupts its thread; the listener gets onStop later from
     * onDecodingComplete.
     */
    private void stop(boolean isCanceledByUser) {
        Log.d(LOGTAG, "[MBEAT] stop++");
        // A stop at the outro leaves an earlier user cancel standing.
        if (isCanceledByUser) {
            this.isCanceledByUser = true;
        }

        Log.d(LOGTAG, "[kylescript] stop() isCanceledByUser = " + isCanceledByUser);
        if (audioDecoder != null) {
            audioDecoder.stop();
            if (decoderThread != null) {
                decoderThread.interrupt();
            }
        }
        Log.d(LOGTAG, "[MBEAT] stop--");
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        Log.d(LOGTAG,"[kyle] Beat Analyzer, onOutputFormatChanged");

        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        spectrumAnalyzer = new SpectrumAnalyzer(sampleRate, SAMPLE_WINDOW_SIZE, audioDecoder.getOutputBufferSize());
        spectrumAnalyzer.setSpectrumAnalyzerListener(this);

        setupBeatDetectors();
    }

    @Override
    public void onOutputBufferChanged(ByteBuffer buffer, long presentationTimeUs,
                                      int size, int sampleRate, int channels) {
        // Empty buffers are not handed to the analyzer.
        if (size> 0) {
            spectrumAnalyzer.submitNative(buffer, size, presentationTimeUs, sampleRate, channels);
        }
    }

    /**
     * Flushes the peaks still in the detector's window, frees the native buffers, emits the end
     * point unless the user cancelled, and calls onStop.
     */
    @Override
    public void onDecodingComplete() {
        Log.d(LOGTAG, "[MBEAT][Kyle] onDecodingComplete ++");

        FloatWindow pk_me_tmp;
        // Stays null if the decoder never reported an output format.
        if (beatDetectors[0] != null) {
            pk_me_tmp = beatDetectors[0].getPeakWindowTemp();
            if ( pk_me_tmp != null) {
                for (int k = 0; k < (pk_me_tmp.getCurIndex() + 1); k++) {
                    if (pk_me_tmp.getTime(k) != 0) {
                        if (pk_me_tmp.getFlag(k) == 1) {
                            // Late transitions are dropped when they fall within 1 s of the outro
                            // start; late effects are kept.
                            if (pk_me_tmp.getTime(k) < (mMusicEnd - mOutroDuration - 1000000)) {
                                updateBeatList(pk_me_tmp.getTime(k), APPLY_TRANSITION, false);
                            }
                        } else if (pk_me_tmp.getFlag(k) == 2) {
                            updateBeatList(pk_me_tmp.getTime(k), APPLY_EFFECT, false);
                        }
                    }
                }
            }
        }

        NativeHelper.free();
        mNativeFreed = true;

        Log.d(LOGTAG, "[kylescript] onDecodingComplete isCanceledByUser = " + isCanceledByUser);
        if (!isCanceledByUser) {
            updateBeatList(mMusicEnd, APPLY_TRANSITION, false);
        }

        if (mBeatAnalyzerListener != null) {
            mBeatAnalyzerListener.onStop();
        }
    }

    @Override
    public void onSpectrumUpdated(float[] previousSpectrum, float[] spectrum, long presentationTimeUs) {
        boolean proper_beat = false;
        FloatWindow pk_tmp;
        FloatWindow pk;

        // Every spectrum goes to each detector; the peak windows are only read when at least one
        // reports a proper beat.
        for (int i = 0; i < beatDetectors.length; ++i) {
            beatDetectors[i].detect(previousSpectrum, spectrum, presentationTimeUs);
            proper_beat |= beatDetectors[i].isProperBeat();
        }
        if (proper_beat) {
            pk_tmp = beatDetectors[0].getPeakWindowTemp();
            pk = beatDetectors[0].getPeakWindow();

            // Once the latest peak passes the start of the outro, decoding stops. stop(false)
            // is not a user cancel, so onDecodingComplete still emits the end point unless the
            // user cancelled.
            if (pk.getCurIndex() != -1 && pk.getTime(pk.getCurIndex()) > (mMusicEnd - mOutroDuration)) {
                Log.d("BeatAnalyzer", "[Kyle][UP] Stop analyzing, start outro ");
                stop(false);
            } else {
                //print out detected time token and process flag
                for(int k = 0; k < (pk_tmp.getCurIndex()+1); k++) {
                    if(pk_tmp.getTime(k) != 0) {
                        if(pk_tmp.getFlag(k)==1){                                                //Apply Transition
                            updateBeatList(pk_tmp.getTime(k), APPLY_TRANSITION, false);
                        }
                        else if(pk_tmp.getFlag(k)==2){                                            //Apply Effect
                            updateBeatList(pk_tmp.getTime(k), APPLY_EFFECT ,false);
                        }
                    }
                }

                // Done after the flagged times are reported; the detector's process flags are then
                // cleared.
                pk_tmp.CopyToMe(pk);
                pk.KeepRemaining();
                beatDetectors[0].clearProcessFlag();
            }
        }
    }

    @Override
    public void onError() {
        if (mBeatAnalyzerListener != null) {
            mBeatAnalyzerListener.onError();
        }
    }

    /**
     * The detection band runs from the bin of 0 Hz to the bin of 16000 Hz; the last peak time
     * starts at mMusicStart, so spacing is measured from the range start.
     */
    private void setupBeatDetectors() {
        beatDetectors[0] = new BeatDetector2(spectrumAnalyzer.getFrequencyIndex(0), spectrumAnalyzer.getFrequencyIndex(16000));
        BeatDetector2.setLastPeakTime(mMusicStart);
    }

    private void generateStartAndEnd() {
        mMusicStart = 0;
        mMusicEnd   = mMusic_length;

        Log.d(LOGTAG, "[Kyle][init] musicStart = " + mMusicStart + " musicEnd = " + mMusicEnd);
    }

    /**
     * Takes the candidate with the lowest normalized gain as the end, scaling its millisecond
     * timestamp to microseconds; with no candidates the end is 30 s, and the result never exceeds
     * the track length.
     */
    private void chooseEndSegment() {
        int Min_Valley_index = 0;
        List<FrameInfo> frames = wave.getFrames();

        if (!CandidateEdgeGroup.isEmpty()) {
            for (int j = 0; j < CandidateEdgeGroup.size(); j++) {
                // Strict less-than keeps the earliest candidate when gains are equal.
                if (frames.get(CandidateEdgeGroup.get(j)).getNormalizedGain() < frames.get(CandidateEdgeGroup.get(Min_Valley_index)).getNormalizedGain()) {
                    Min_Valley_index = j;
                }
            }

            mMusicEnd = (long)(frames.get(CandidateEdgeGroup.get(Min_Valley_index)).getTimestamp() * 1000);
        } else {
            mMusicEnd = 30000000;
        }

        if (mMusicEnd > mMusic_length) {
            mMusicEnd = mMusic_length;
        }

        Log.d("[Kyle][Trim]", "chooseStartSegment, mMusicStart = " + mMusicStart + " mMusicEnd = " + mMusicEnd);
    }

    /**
     * Decodes only the first 39 s, smooths the gains, collects end candidates with findValleys2,
     * and sets mMusicEnd from them.
     */
    private void generateEndPoint() {
        if (mPathFile != null) {
            wave = decodeMp3(mPathFile, MUSIC_END_UPPER_BOUND, mContext);
            wave.computeMovingAverage();
            findValleys2();
            chooseEndSegment();
        }
    }

    /**
     * Same search for a given file and context; it replaces wave and CandidateEdgeGroup and sets
     * mMusicEnd.
     */
    public void generateEndPoint(String musicPathFile, Context appContext) {
        Waveform tmpWave;

        if (musicPathFile != null) {
            tmpWave = decodeMp3(musicPathFile, MUSIC_END_UPPER_BOUND, appContext);
            tmpWave.computeMovingAverage();
            wave = tmpWave;
            findValleys2();
            chooseEndSegment();
        }
    }

    /**
     * Sorts major valleys by gain, quietest first, and picks one at random among the first
     * Final_Valley_num. That count is the track length / 5000 / 2000 in integer division, so a 180
     * s track allows 18 and a 65 s track 6, limited by the list size. The end is the start plus
     * mTRIMMING_TIME.
     */
    private void chooseStartSegment() {
        int RandomIndex = 0;
        int Final_Valley_num = 0;
        double Random_Value = 0.0;
        List<FrameInfo> frames = wave.getFrames();

        Log.d("[Kyle][Seg]", "MajorEdgeGroup.size = " + MajorEdgeGroup.size());
        //Sorting of Candidate_Valley by it normalized gain
        bubbleSort2(MajorEdgeGroup);
        // Both divisions are on longs, so the value is already whole before Math.ceil.
        Final_Valley_num = (int)Math.ceil(((mMusic_length / VALLEY_LEAST_INTERVAL) / 2000));
        if (MajorEdgeGroup.size()<Final_Valley_num) {
            Final_Valley_num = MajorEdgeGroup.size();
        }
        Random_Value = Math.random() * Final_Valley_num;
        RandomIndex = (int)Random_Value;

        Log.d("[Kyle][Seg]", "chooseStartSegment, RandomIndex = " + RandomIndex + " MajorEdgeGroup.size = " + MajorEdgeGroup.size() + " MajorEdgeGroup.get(RandomIndex) = " + MajorEdgeGroup.get(RandomIndex));

        FrameInfo minimum = frames.get(MajorEdgeGroup.get(RandomIndex));

        mMusicStart = (long)(minimum.getTimestamp() * 1000);
        mMusicEnd = mMusicStart + mTRIMMING_TIME;

        Log.d("[Kyle][Seg]", "chooseStartSegment, mMusicStart = " + mMusicStart + " chosenFrame.getTimestamp() = " + minimum.getTimestamp());
    }

    /**
     * Decodes up to mMusicEnd, smooths gains, finds valleys, then picks a start; each stage's time
     * in milliseconds is logged.
     */
    private void generateTrimmedPoint() {
        long time;

        if (mPathFile != null) {
        	time = System.currentTimeMillis();
        	wave = decodeMp3(mPathFile, mMusicEnd, mContext);
            time = System.currentTimeMillis() - time;
        	Log.d(LOGTAG, "[Kyle][Seg] decodeMp3 to get waveform, time = " + time);
            time = System.currentTimeMillis();
            wave.computeMovingAverage();
            time = System.currentTimeMillis() - time;
        	Log.d(LOGTAG, "[Kyle][Seg] computeMovingAverage, time = " + time);
            time = System.currentTimeMillis();
            findValleys();
            time = System.currentTimeMillis() - time;
        	Log.d(LOGTAG, "[Kyle][Seg] findValleys, time = " + time);
            time = System.currentTimeMillis();
            chooseStartSegment();
            time = System.currentTimeMillis() - time;
        	Log.d(LOGTAG, "[Kyle][Seg] chooseStartSegment, time = " + time);
        }
    }

    private Waveform decodeMp3(String path, long EndTime, Context c) {
        Mp3Decoder mp3 = new Mp3Decoder();
        // EndTime is in microseconds and is passed to the decoder divided by 1000.
        Waveform w = mp3.decode(path, EndTime/1000, c);
        return w;
    }

    /**
     * Walks the frames as a two-state machine. A valley opens when the gain drops below half the
     * moving average and tracks the lowest gain seen. It closes when the gain rises above that
     * level again, marking the lowest frame as an in-zone segment edge. A candidate is recorded
     * and, every 5 s of valley time, the quietest candidate moves to MajorEdgeGroup.
     */
    public void findValleys(){
        List<FrameInfo> frames = wave.getFrames();
        int valley_index =0;
        int index = frames.size();

        double gain = 0.0, average = 0.0;
        double veLeastIntervaley_gain = 10000.0;
        double threshold = 0.5;
        boolean isvalley = false;
        double candidate = 0;

        for(int i = 0; i<index; i++){ //Loop every frame of the waveform
            FrameInfo frame = frames.get(i);
            // Edge flags from a previous pass are cleared unless the frame is a major edge.
            if(!frame.IsMajorEdge()) {                                               // reset edge flag unless it is a major edge
                frame.setSegmentEdge(false);
            }
            gain = frame.getNormalizedGain();                                        //normalized gain

            average = threshold * frame.getAverageGain();                            //Multiply threshold by current average gain
            if (isvalley) {                                                            //When isvalley is true, find the lowest gain marked as Candidate Valley
                if (gain < veLeastIntervaley_gain) {                                 // if current normalized gain is lower than the lowest valley
                    veLeastIntervaley_gain = gain;                                       // Assign this value to the lowest valley
                    valley_index = i;
                }

                if(gain > average) {                                            //When the gain of lower part is larger than average gain*threshod, mark this valley
                    isvalley = false;
                    FrameInfo minimum = frames.get(valley_index);
                    minimum.setInZone(true);
                    minimum.setSegmentEdge(true);

                    // A candidate needs the valley time in microseconds plus mTRIMMING_TIME to end
                    // before mMusicEnd, so a segment starting there fits.
                    if(((long)(minimum.getTimestamp() * 1000)+mTRIMMING_TIME) < mMusicEnd){
                        CandidateEdgeGroup.add(i);                                  //Add lowest valley to candidate valley group
                    }

                    // Timestamps here are milliseconds, so this asks for more than 5 s since the
                    // last promotion; the quietest candidate is promoted and the candidate list
                    // starts over.
                    if((long)minimum.getTimestamp() - candidate > VALLEY_LEAST_INTERVAL ){
                        int Min_Valley_index = 0;

                        for(int j=0; j<CandidateEdgeGroup.size();j++){
                            if (frames.get(CandidateEdgeGroup.get(j)).getNormalizedGain() < frames.get(CandidateEdgeGroup.get(Min_Valley_index)).getNormalizedGain())
                                Min_Valley_index = j;
                        }

                        candidate = minimum.getTimestamp();
                        if(!CandidateEdgeGroup.isEmpty()){
                            MajorEdgeGroup.add(CandidateEdgeGroup.get(Min_Valley_index));
                            Log.d(LOGTAG, "[Kyle][Seg] findValleys, Add time = " + frames.get(MajorEdgeGroup.get(MajorEdgeGroup.size()-1)).getTimestamp() + " gain = " + frames.get(MajorEdgeGroup.get(MajorEdgeGroup.size()-1)).getNormalizedGain());
                            CandidateEdgeGroup.clear();
                        }
                    }
                }
            }else if(gain <  average) {                                    // When the next value is lower than average gain * threshold, switch isvalley to true
                isvalley = true;
                valley_index = i;
                veLeastIntervaley_gain = gain;
            }
        }
        return;
    }

    /**
     * Same valley walk as findValleys, but it clears the candidates first and stops past 39 s. It
     * keeps a valley only if it lies between 30 s and 39 s, more than 2 s after the last kept one,
     * with gain above 0.1. Example: valleys at 31.0, 32.5 and 33.4 s keep 31.0 and 33.4, since
     * 32.5 is within 2 s of 31.0.
     */
    public void findValleys2(){
        List<FrameInfo> frames = wave.getFrames();
        CandidateEdgeGroup.clear();
        int valley_index =0;
        int index = frames.size();
        double gain = 0.0, average = 0.0;
        double veLeastIntervaley_gain = 10000.0;
        double threshold = 0.5;
        boolean isvalley = false;
        double candidate = 0;

        for(int i = 0; i<index; i++){ //Loop every frame of the waveform

        	FrameInfo frame = frames.get(i);

        	// Frames are in time order, so nothing past the upper bound can become a candidate.
        	if (frame.getTimestamp() * 1000>MUSIC_END_UPPER_BOUND) {
                break;
            }

            if(!frame.IsMajorEdge()) {                                               // reset edge flag unless it is a major edge
                frame.setSegmentEdge(false);
            }
            gain = frame.getNormalizedGain();                                        //normalized gain

            average = threshold * frame.getAverageGain();                            //Multiply threshold by current average gain
            if (isvalley){                                                            //When isvalley is true, find the lowest gain marked as Candidate Valley
                if (gain < veLeastIntervaley_gain) {                                 // if current normalized gain is lower than the lowest valley
                    veLeastIntervaley_gain = gain;                                       // Assign this value to the lowest valley
                    valley_index = i;
                }

                if(gain > average) {                                            //When the gain of lower part is larger than average gain*threshod, mark this valley
                    isvalley = false;
                    FrameInfo minimum = frames.get(valley_index);
                    minimum.setInZone(true);
                    minimum.setSegmentEdge(true);
                    if((long)(minimum.getTimestamp() * 1000)>MUSIC_END_LOWER_BOUND && (long)(minimum.getTimestamp() * 1000)<MUSIC_END_UPPER_BOUND && (long)(minimum.getTimestamp() * 1000)> (candidate + 2000000) && minimum.getNormalizedGain() > 0.1){
                        CandidateEdgeGroup.add(valley_index);                       //Add lowest valley to candidate valley group
                        candidate = minimum.getTimestamp() * 1000;
                    }
                }
            }
            else if(gain <  average) {                                    // When the next value is lower than average gain * threshold, switch isvalley to true
                isvalley = true;
                valley_index = i;
                veLeastIntervaley_gain = gain;
            }
        }

        return;
    }

    /**
     * Sorts the indices in place by ascending normalized gain, repeating passes until one makes no
     * swap; equal gains keep their order.
     */
    private void bubbleSort2(ArrayList<Integer> MajorEdgeGroup){
        List<FrameInfo> frames = wave.getFrames();
        boolean doMore = true;
        while (doMore){
            doMore = false;
            for(int j=0; j<MajorEdgeGroup.size()-1;j++){
                if (frames.get(MajorEdgeGroup.get(j)).getNormalizedGain() > frames.get(MajorEdgeGroup.get(j+1)).getNormalizedGain()) {
                    int tempInt = MajorEdgeGroup.get(j);
                    MajorEdgeGroup.set(j,MajorEdgeGroup.get(j+1));
                    MajorEdgeGroup.set(j+1,tempInt);
                    doMore = true;
                }
            }
        }
    }

    /**
     * Log label for a point type; any value other than the two constants gives "ERR".
     */
    private String typeToString(int type) {
        String ret;
        switch (type) {
            case APPLY_TRANSITION:
                ret = "TRANSITION";
                break;
            case APPLY_EFFECT:
                ret = "EFFECT";
                break;
            default:
                Log.d(LOGTAG, "[Kyle][NG][ERR] No such type");
                ret = "ERR";
                break;
        }
        return ret;
    }
}
