package com.htc.zeroediting.generator;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.htc.videohighlights.GPpicker.ZoeLibraryMusicPicker;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.detector.BeatAnalyzer;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.MediaSource;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;
import com.htc.zeroediting.script.control.ScriptComposer;
import com.htc.zeroediting.script.control.ScriptParser;
import com.htc.zeroediting.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates transition and effect scripts from the beat analysis of the selected music.
 */
public class ScriptGenerator implements BeatAnalyzer.BeatAnalyzerListener {

    public static final int USE_FULL_SCRIPT = 1;
    public static final int USE_TEMP_SCRIPT = 2;

    /**
     * APPLY_ values and HAS_ values are separate bit flags. HAS_FULL_SCRIPT and HAS_TEMP_SCRIPT
     * equal USE_FULL_SCRIPT and USE_TEMP_SCRIPT, which are stored in the database.
     */
    public static final int APPLY_TRANSITION = 1; // 001
    public static final int APPLY_EFFECT = 2; // 010
    public static final int HAS_NO_SCRIPT = 0; // 000
    public static final int HAS_FULL_SCRIPT = 1; // 001
    public static final int HAS_TEMP_SCRIPT = 2; // 010
    /**
     * 5,500,000 µs is 5.5 s, the length added for the closing segment.
     */
    public static final long OUTRO_TIME = 5500000L;

    private static final String LOGTAG = "ScriptGenerator";

    private final boolean DELAY_SLOT_ENABLE = true; // Set true to enable delay slot algorithm.
    private final boolean MERGE_CUT_ENABLE = false; // Set true to enable merge cut algorithm.
    private final int MIN_CUT_TO_SAVE_TEMP_SCRIPT = 10; // It needs 10 cuts to generate temp script.
    private final float DELAY_SLOT_RATIO = 0.5f;
    private final long DEFAULT_TIME_COST_PER_CUT = 150; // Default execution time: 150 ms per cut.
    private static final long TRANSITION_THRESHOLD = 5; // Minimum number of cuts before a slot is taken

    private boolean bUseExistScriptFile = false; // This variable is used when we want to reuse script file
    private boolean bIsFirstTransition = true; // Used to check if transition is first
    private boolean mEnableNewOutro = false;
    private boolean mEnableDecorate3DContent = false;

    private int mUserClipNumber = 0; // Used to generate variable length video
    private boolean mClipsIsLessThanBeats = false;
    private boolean mEnableVariableProjectDuration = false;

    private String mProjectPath; // Used to load draft project
    private String mAudioPathName;
    private String mAudioScriptPathName;
    private String mZeroTheme; // Used to instantiate EffectGenerator

    private int mOption; // Define if we accelerate the process of transition/effect generation.
    private int mBeatDetectionOption;
    private int mTotalScriptCutSizeInTempScript; // Used to judge when to generate full script

    private long mAudioStartTimeUs;
    private long mAudioEndTimeUs;
    private long mProjectEndTimeUs;
    private long mUserMusicStartTimeUs; // Start point of the audio waveform.
    private long mUserMusicEndTimeUs; // End point of the audio waveform.

    private Context mContext;
    private TransitionGenerator mTransitionGenerator;
    private EffectGenerator mEffectGenerator;
    private ScriptGeneratorListener mScriptGeneratorListener;
    private BeatAnalyzer mBeatAnalyzer;

    private long mLastTransitionTimeStamp;
    private long mLastTransitionDuration;

    /***************************************************
     * Members used for delay slot algorithm
     ***************************************************/
    private int mCollectedTransistionNumber; // It records the number of cuts in one round of transition generation
    private long mRunTimePrevSlotMs; // It records the previous interval of transition generation
    private long mRunTimeStartMs; // It records the staring point ( in ms) of transition generation
    /***************************************************
     * Members used for trigger partial script update
     * mTransitionScriptItemList : scriptitem
     * mTransitionScriptItemNumber : number of scriptitem in list
     * mProcessedTransitionScriptItemList : cutlist
     ***************************************************/
    private ArrayList<ScriptItem> mUpdatedScriptItemList; // Used by ZeroEditor for effect key frame generation
    private ArrayList<ScriptItem> mProcessedScriptItemList; // Used by ZeroEditor for intermediate script generation

    private ArrayList<Long> mBeatSampleList;
    private ArrayList<BeatSampleUnit> mBeatSampleUnitList;// beat info storing for transition generation
    private ArrayList<ScriptItem> mTransitionScriptItemList; // used to collect scriptitems for transition list update
    private ArrayList<ArrayList<ScriptItem>> mProcessedTransitionScriptItemLists;// List of processed transition lists

    private ArrayList<ScriptItem> mTransitionScriptItemPrevList; // used to collect transition scripts in single beat process

    private int mTransitionScriptItemNumber;
    private int mProcessedTransitionScriptItemListsIndex;

    private int mBeatSampleIndexPrev;

    private MusicDatabase mMusicDB = null;
    private Cursor mMusicDBCursor = null;
    /**
     * Constructor
     * 
     * @param context Application context.
     * @param enableNewOutro Whether applying new outro.
     * @param enableDecorate3DContent Whether applying decorate3d.
     * @param userClipNumber Size of clip number.
     */
    public ScriptGenerator(Context context, boolean enableNewOutro,
            boolean enableDecorate3DContent, int userClipNumber) {
        this.mContext = context;
        this.mScriptGeneratorListener = null;

        this.mUpdatedScriptItemList = new ArrayList<ScriptItem>();
        this.mProcessedScriptItemList = new ArrayList<ScriptItem>();

        this.mBeatSampleList = new ArrayList<Long>();
        this.mBeatSampleUnitList = new ArrayList<BeatSampleUnit>();
        this.mTransitionScriptItemList = new ArrayList<ScriptItem>();
        this.mTransitionScriptItemNumber = 0;

        this.mProcessedTransitionScriptItemListsIndex = 0;
        this.mProcessedTransitionScriptItemLists = new ArrayList<ArrayList<ScriptItem>>();

        this.mAudioPathName = null;

        this.mTransitionScriptItemPrevList = null;

        mEnableNewOutro = enableNewOutro;
        mEnableDecorate3DContent = enableDecorate3DContent;
        mUserClipNumber = userClipNumber;
        mClipsIsLessThanBeats = false;

        try {
            mMusicDB = getMusicDatabase();
            if (mMusicDB != null) {
                mMusicDBCursor = getMusicDatabaseCursor();
                // ++check database status
                // -data base is broken when cursor count is zero
                if (mMusicDBCursor != null && mMusicDBCursor.getCount() == 0) {
                    Log.d(LOGTAG, "[MBEAT][MusicDB] mMusicDBCursor.getCount() = "
                            + mMusicDBCursor.getCount());
                    mMusicDB.onUpgrade(mMusicDB.getDB(), 100, 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mMusicDBCursor != null) {
                mMusicDBCursor.close();
            }
            if (mMusicDB != null) {
                mMusicDB.close();
            }
        }
    }

    /**
     * Change to variable project duration mode.
     * 
     * @param varProjDurMode Whether variable project duration mode.
     */
    public void enableVariableProjectDuration(boolean varProjDurMode) {
        mEnableVariableProjectDuration = varProjDurMode;
    }

    /**
     * Set ScriptGeneratorListener.
     * 
     * @param listener Listener for callback.
     */
    public void SetScriptGeneratorListener(ScriptGeneratorListener listener) {
        mScriptGeneratorListener = listener;
    }

    /**
     * Set script generation option.
     * 
     * @param option Option to generate script file.
     */
    public void setOption(int option) {
        mOption = option;
    }

    /**
     * Set the path of the project.
     * 
     * @param path Path to save project.
     */
    public void setProjectPath(String path) {
        mProjectPath = path;
    }

    /**
     * Set the audio path name in specific path.
     * 
     * @param pathName The path name of audio file.
     */
    public void setAudioPathName(String pathName) {
        mAudioPathName = pathName;
    }

    /**
     * Set beat detection option.
     * 
     * @param option Selected option.
     */
    public void setBeatDetectionOption(int option) {
        mBeatDetectionOption = option;
    }

    /**
     * Set the start time of the user selected music.
     * 
     * @param time Start time.
     */
    public void setMusicStartTime(long time) {
        // For example, 12,500 ms is stored as 12,500,000 µs.
        mUserMusicStartTimeUs = time * 1000; // Input is in ms.
    }

    /**
     * Set the end time of the user selected music.
     * 
     * @param time End time.
     */
    public void setMusicEndTime(long time) {
        mUserMusicEndTimeUs = time * 1000; // Input is in ms.
    }

    /**
     * Set theme to ScriptGenerator.
     * 
     * @param theme Theme string.
     */
    public void setZeroTheme(String theme) {
        mZeroTheme = theme;
    }

    /**
     * get music database
     * 
     * @return MusicDatabase
     */
    private MusicDatabase getMusicDatabase() {
        MusicDatabase retMusicDB = null;
        try {
            retMusicDB = new MusicDatabase(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retMusicDB;
    }

    /**
     * get Music Database Cursor
     * 
     * @return Cursor
     */
    private Cursor getMusicDatabaseCursor() {
        Cursor retCursor = null;
        // This makes at most two attempts. When select() throws, the database is reset through
        // onUpgrade before the second try. A null result means both attempts failed.
        int reTry = 2;

        Log.d(LOGTAG, "[MBEAT][MusicDB] getMusicDatabaseCursor!!");

        do {
            try {
                if (mMusicDB != null) {
                    retCursor = mMusicDB.select();
                }
                reTry--;
            } catch (Exception e) {
                // if database is abnormal, reset database
                e.printStackTrace();
                if (mMusicDB != null) {
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB] Reset music database because there are some errors happen!!");
                    mMusicDB.onUpgrade(mMusicDB.getDB(), 100, 100);
                }
                retCursor = null;
                reTry--;
            }
            Log.d(LOGTAG, "[MBEAT][MusicDB] retCursor = " + retCursor + ", reTry = " + reTry);
        } while (retCursor == null && reTry > 0);

        return retCursor;
    }

    /**
     * Reset members.
     */
    private void resetAutoGenerationProcess() {
        mTransitionGenerator = new TransitionGenerator();

        mUpdatedScriptItemList.clear();
        mProcessedScriptItemList.clear();

        mBeatSampleList.clear();
        mBeatSampleUnitList.clear();
        mTransitionScriptItemList.clear();
        mTransitionScriptItemNumber = 0;

        mProcessedTransitionScriptItemListsIndex = 0;
        mProcessedTransitionScriptItemLists.clear();

        mBeatSampleIndexPrev = 0;
        bIsFirstTransition = true;

        mTransitionScriptItemPrevList = null;

        mLastTransitionTimeStamp = 0;
        mLastTransitionDuration = 0;

        mAudioStartTimeUs = 0;
        mAudioEndTimeUs = 0;
        mAudioScriptPathName = null;

        bIsForceStop = false;

        bUseExistScriptFile = false;
        // This value also keeps the minimum for saving a temp script at
        // MIN_CUT_TO_SAVE_TEMP_SCRIPT in onStop, since it is below 10.
        mTotalScriptCutSizeInTempScript = -100; // Default value is -100 which can't generate TRANSITION
        mClipsIsLessThanBeats = false;
    }

    /***************************************************
     * Members used for beats/music script file
     ***************************************************/
    private static String BEATS_SCRIPT_PATH = "/zero_editor/resources/beat/";
    private static String THEME_MUSIC_FOLDER_PATH = "/zero_editor/resources/music/";

    private boolean bIsForceStop;

    /**
     * get Database data
     */
    private int searchMusicDatabase() {
        int ret = HAS_NO_SCRIPT; // 0 means no script
        mMusicDB = getMusicDatabase();
        if (mMusicDB != null) {
            mMusicDBCursor = getMusicDatabaseCursor();
        }
        // cursor count large than zero represent data base is healthy
        if (mMusicDBCursor != null && mMusicDBCursor.getCount() > 0) {
            String audioPathName;
            int beatDetectionOption;
            long musicStartTimeUs;
            long musicEndTimeUs;
            long musicFileSize;
            String musicFullScriptPathName;
            String musicTempScriptPathName;
            int useTempOrFullScript;
            int userClipNumber;

            // The health-check cursor is closed here. Only the per-path cursor from getData is
            // read below. Columns 1 to 9 are path, option, start, end, file size, full path, temp
            // path, full or temp flag, and clip number.
            if (mMusicDBCursor != null) {
                mMusicDBCursor.close();
            }

            Cursor cursor = mMusicDB.getData(mAudioPathName);

            File musicFile = new File(mAudioPathName); // get music file
            if (cursor != null && cursor.getCount() > 0) {

                Log.d(LOGTAG, "[MBEAT][MusicDB2] Music Database -------------------------------->");
                cursor.moveToFirst();
                Log.d(LOGTAG, "[MusicDB2] cursor.getCount() = " + cursor.getCount());
                do {
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database PathName = " + cursor.getString(1));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database Beat Detection Option = "
                                    + cursor.getInt(2));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database Start Time = " + cursor.getLong(3));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database End Time = " + cursor.getLong(4));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database File Size = " + cursor.getLong(5));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database Script PathName = " + cursor.getString(6));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database Temp Script PathName = " + cursor.getString(7));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database Use temp or full script = " + cursor.getString(8));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database User clip number = " + cursor.getInt(9));
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] In Database Music File Size = " + musicFile.length());
                    Log.d(LOGTAG, "[MBEAT][MusicDB2] mUserMusicStartTimeUs = "
                            + mUserMusicStartTimeUs);
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] mUserMusicEndTimeUs = " + mUserMusicEndTimeUs);
                    Log.d(LOGTAG,
                            "[MBEAT][MusicDB2] mUserClipNumber = " + mUserClipNumber);

                    audioPathName = cursor.getString(1);
                    beatDetectionOption = cursor.getInt(2);
                    musicStartTimeUs = cursor.getLong(3);
                    musicEndTimeUs = cursor.getLong(4);
                    musicFileSize = cursor.getLong(5);
                    musicFullScriptPathName = cursor.getString(6);
                    musicTempScriptPathName = cursor.getString(7);
                    useTempOrFullScript = cursor.getInt(8);
                    userClipNumber = cursor.getInt(9);

                    // beatDetectionOption 0/2: ignore start time and end time in this condition
                    if ((mBeatDetectionOption == 0) || (mBeatDetectionOption == 2)) {
                        // With options 0 and 2, the stored times are ignored. A row matches when
                        // its path, file size and stored option 0 or 2 match, and its stored times
                        // are then adopted as the audio range.
                        if (audioPathName.equals(mAudioPathName)
                                && musicFileSize == musicFile.length()
                                && (beatDetectionOption == 0 || beatDetectionOption == 2)) {
                            mAudioStartTimeUs = musicStartTimeUs;
                            mAudioEndTimeUs = musicEndTimeUs;
                            // A full script is preferred when the row is flagged full. A temp path
                            // is used only when the row is flagged temp.
                            if (null != musicFullScriptPathName && useTempOrFullScript == USE_FULL_SCRIPT) {
                                mAudioScriptPathName = musicFullScriptPathName;
                                ret = HAS_FULL_SCRIPT; //0x1
                            } else if (null != musicTempScriptPathName && useTempOrFullScript == USE_TEMP_SCRIPT) {
                                mAudioScriptPathName = musicTempScriptPathName;
                                ret = HAS_TEMP_SCRIPT; //0x2
                            }

                            // judge if user clip number is same with database
                            if (mEnableVariableProjectDuration && userClipNumber != mUserClipNumber) {
                                ret = HAS_NO_SCRIPT;
                            }
                            // The first matching row wins. If no row matches, HAS_NO_SCRIPT is
                            // returned and mAudioScriptPathName stays null.
                            break;
                        }
                    } else {
                        // Other options use a user selected range
                        // need compare start/end time in this condition
                        if (audioPathName.equals(mAudioPathName)
                                && musicFileSize == musicFile.length()
                                && mUserMusicStartTimeUs == musicStartTimeUs
                                && mUserMusicEndTimeUs == musicEndTimeUs) {
                            mAudioStartTimeUs = musicStartTimeUs;
                            mAudioEndTimeUs = musicEndTimeUs;
                            if (null != musicFullScriptPathName && useTempOrFullScript == USE_FULL_SCRIPT) {
                                mAudioScriptPathName = musicFullScriptPathName;
                                ret = HAS_FULL_SCRIPT; //0x1
                            } else if (null != musicTempScriptPathName && useTempOrFullScript == USE_TEMP_SCRIPT) {
                                mAudioScriptPathName = musicTempScriptPathName;
                                ret = HAS_TEMP_SCRIPT; //0x2
                            }

                            // judge if user clip number is same with database
                            if (mEnableVariableProjectDuration && userClipNumber != mUserClipNumber) {
                                ret = HAS_NO_SCRIPT;
                            }
                            break;
                        }
                    }
                } while (cursor.moveToNext());
                Log.d(LOGTAG, "[MBEAT][MusicDB] Music Database <--------------------------------");
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        else {
            // database empty but not closed
            if (mMusicDBCursor != null) {
                mMusicDBCursor.close();
            }
        }
        // database opened
        if (mMusicDB != null) {
            mMusicDB.close();
        }
        return ret;
    }

    /**
     * Start auto generation process.
     */
    public void startAutoGenerationProcess() {
        int useFullOrTempScriptFlag;
        Log.d(LOGTAG, "[MBEAT] startAutoGenerationProcess++");
        Log.d(LOGTAG, "[MBEAT][startAutoGenerationProcess] mAudioPathName = " + mAudioPathName);
        Log.d(LOGTAG, "[MBEAT][startAutoGenerationProcess] mBeatDetectionOption = " + mBeatDetectionOption);
        Log.d(LOGTAG, "[MBEAT][startAutoGenerationProcess] mZeroTheme = " + mZeroTheme);
        int firstCut;

        // ++Check start time, first cut flag is 1 when start time is not 0
        if (mUserMusicStartTimeUs == 0) {
            firstCut = 0;
        } else {
            firstCut = 1;
        }
        // --Check start time
        resetAutoGenerationProcess();

        // ++Make sure the audio script file exists
        useFullOrTempScriptFlag = searchMusicDatabase();
        if (useFullOrTempScriptFlag == HAS_FULL_SCRIPT) {
            Log.d(LOGTAG, "[MBEAT] Has full script, only load full script file");
            String ExternalScriptFile = FileUtils.getExternalScriptFile(mContext, mZeroTheme);
            // An external script for the theme, when present, replaces the script found in the
            // database and is treated as finished content, so no effects are generated for it.
            if (ExternalScriptFile != null) {
                mAudioScriptPathName = ExternalScriptFile;
                bUseExistScriptFile = true; // Use external script file
            }

            File checkScriptFile = new File(mAudioScriptPathName);
            if (checkScriptFile.exists()) {
                // ++effect and transition information load start new thread
                mEffectGenerator = new EffectGenerator(mZeroTheme, firstCut, mEnableNewOutro,
                        mEnableDecorate3DContent);
                // The listener must be set before this call, since it is used without a check.
                // onStart is sent before the worker thread starts, so it always comes before any
                // script update.
                mScriptGeneratorListener.onStart();
                ScriptPostProcess ScriptPostProcess = new ScriptPostProcess();
                Thread ScriptPostThread = new Thread(ScriptPostProcess);
                ScriptPostThread.start();
                return;
            } else {
                // When the script file is missing, the flag drops to HAS_NO_SCRIPT so the block
                // below starts a new analysis instead.
                mAudioScriptPathName = null;
                useFullOrTempScriptFlag = HAS_NO_SCRIPT;
            }
        }
        else if (useFullOrTempScriptFlag == HAS_TEMP_SCRIPT) {
            Log.d(LOGTAG, "[MBEAT] Has temp script, load temp script file");
            String ExternalScriptFile = FileUtils.getExternalScriptFile(mContext, mZeroTheme);
            if (ExternalScriptFile != null) {
                mAudioScriptPathName = ExternalScriptFile;
                bUseExistScriptFile = true; // Use external script file
            }

            File checkScriptFile = new File(mAudioScriptPathName);
            if (checkScriptFile.exists()) {
                // ++effect and transition information load start new thread
                mEffectGenerator = new EffectGenerator(mZeroTheme, firstCut, mEnableNewOutro,
                        mEnableDecorate3DContent);
                mScriptGeneratorListener.onStart();
                // A temp script is replayed first, and the worker then starts a new analysis that
                // continues where the replayed cuts end.
                ScriptPostProcess2 ScriptPostProcess2 = new ScriptPostProcess2();
                Thread ScriptPostThread = new Thread(ScriptPostProcess2);
                ScriptPostThread.start();
                return;
            } else {
                mAudioScriptPathName = null;
                useFullOrTempScriptFlag = HAS_NO_SCRIPT;
            }
        }

        if (useFullOrTempScriptFlag == HAS_NO_SCRIPT) {
            Log.d(LOGTAG, "[MBEAT] No script, new analysis");
            // ++No audio script file, start new analysis by BeatAnalyzer
            mBeatAnalyzer = new BeatAnalyzer(mAudioPathName, mContext, OUTRO_TIME);
            mBeatAnalyzer.setBeatAnalyzerListener(this);

            mEffectGenerator = new EffectGenerator(mZeroTheme, firstCut, mEnableNewOutro,
                    mEnableDecorate3DContent);
            mScriptGeneratorListener.onStart();
            // Option 1 analyses the user range in µs, option 0 passes 2 to start(), and any other
            // option uses start() with no arguments.
            if (mBeatDetectionOption == 1) {
                mBeatAnalyzer.start(mUserMusicStartTimeUs, mUserMusicEndTimeUs); // user select
            } else {
                if (mBeatDetectionOption == 0) {
                    mBeatAnalyzer.start(2); // auto select
                } else {
                    mBeatAnalyzer.start();
                }
            }
            // --No audio script file, start new analysis by BeatAnalyzer
        }
        // --Make sure the audio script file exists
        Log.d(LOGTAG, "[MBEAT] startAutoGenerationProcess--");
        return;
    }

    /**
     * Stop all the process triggered in startAutoGenerationProcess.
     */
    public void stopAllProcess() {
        Log.d(LOGTAG, "[MBEAT] stopAllProcess++");
        // The flag is set before the analyzer is stopped so that onStop, which the stop may
        // trigger, already sees a user stop and saves a temp script instead of a full one.
        bIsForceStop = true;
        if (mBeatAnalyzer != null) {
            mBeatAnalyzer.stop();
        }
        Log.d(LOGTAG, "[MBEAT] stopAllProcess--");
    }

    /**
     * Start loading process from external project folder.
     */
    public void startLoadingProcess() {
        Log.d(LOGTAG, "[MBEAT] startLoadingProcess++");

        resetAutoGenerationProcess();
        if (mProjectPath != null) {
            File scriptFile = new File(mProjectPath, "script.json");
            // Without script.json nothing is started and the listener receives no callback. The
            // loaded project is always treated as starting at the first cut (firstCut 0).
            if (scriptFile.exists()) {
                // ++Use script.json in project folder
                mAudioScriptPathName = scriptFile.getAbsolutePath();
                bUseExistScriptFile = true; // Reuse script file in project folder
                mEffectGenerator = new EffectGenerator(mZeroTheme, 0, mEnableNewOutro,
                        mEnableDecorate3DContent);
                mScriptGeneratorListener.onStart();
                ScriptPostProcess ScriptPostProcess = new ScriptPostProcess();
                Thread ScriptPostThread = new Thread(ScriptPostProcess);
                ScriptPostThread.start();
                // --Use script.json in project folder
            }
        }

        Log.d(LOGTAG, "[MBEAT] startLoadingProcess--");
        return;
    }

    /**
     * Get updated ScriptItem list.
     *
     * @return List of updated ScriptItem.
     */
    public ArrayList<ScriptItem> getUpdatedScriptItemList() {
        return mUpdatedScriptItemList;
    }

    /**
     * Get processed ScriptItem list.
     *
     * @return List of processed ScriptItem.
     */
    public ArrayList<ScriptItem> getProcessedScriptItemList() {
        return mProcessedScriptItemList;
    }

    /**
     * Get processed TransitionScriptItem.
     *
     * @return List of processed TransitionScriptItem.
     */
    public ArrayList<ScriptItem> getProcessedTransitionScriptItemList() {
        Log.d(LOGTAG,
                "[MBEAT][ScriptGenerator] getProcessedTransitionScriptItemList mProcessedTransitionScriptItemListsIndex = "
                        + mProcessedTransitionScriptItemListsIndex);
        ArrayList<ScriptItem> retScriptItemList = null;
        // This returns null once the consumer has advanced past the last stored batch. Batches are
        // read in order, and setNextProcessedTransitionScriptItemList advances the index.
        if (mProcessedTransitionScriptItemListsIndex < mProcessedTransitionScriptItemLists.size()) {
            retScriptItemList = mProcessedTransitionScriptItemLists.get(mProcessedTransitionScriptItemListsIndex);
        }
        return retScriptItemList;
    }

    /**
     * Clean updated ScriptItem list.
     */
    public void cleanUpdatedScriptItemList() {
        mUpdatedScriptItemList.clear();
    }

    /**
     * To change the index of handled ProcessedTransitionScriptItemList.
     */
    public void setNextProcessedTransitionScriptItemList() {
        mProcessedTransitionScriptItemListsIndex++;
    }

    /**
     * Get EffectConfig.
     *
     * @return EffectConfig.
     */
    public EffectConfig getEffectConfig() {
        EffectConfig effectConfig = null;
        if (mEffectGenerator != null) {
            effectConfig = mEffectGenerator.getEffectConfig();
        }
        return effectConfig;
    }

    /**
     * Generate effect according to EffectGenerator.decorateScripts.
     *
     * @param isLast True if it's last transition batch.
     */
    public void generateEffect(boolean isLast) {
        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] generateEffect++");
        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] generateEffect isLast = " + isLast);
        ArrayList<ScriptItem> updatedList = null;
        // A reused script already carries its effects, so only the theme's default color template
        // is applied. New scripts are decorated by EffectGenerator.
        if (!bUseExistScriptFile) {
            if (mEffectGenerator != null) {
                updatedList = mEffectGenerator
                        .decorateScripts(getProcessedTransitionScriptItemList(), isLast);
            }
        } else {
            updatedList = getProcessedTransitionScriptItemList();
            applyDefaultColorTemplate(updatedList);
        }
        if (updatedList != null) {
            // Dump for debugging
            dumpInfo(updatedList);

            // Refresh mUpdatedScriptItemList.
            refreshUpdatedScriptItems(updatedList);

            // Refresh processed script
            refreshProcessedScriptItemList(updatedList, isLast);
        }

        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] generateEffect--");
        return;
    }

    /**
     * Get timestamp of last transition.
     *
     * @return Timestamp.
     */
    public long getLastTransitionTimeStamp() {
        return mLastTransitionTimeStamp;
    }

    /**
     * Get duration of last transition.
     *
     * @return Duration.
     */
    public long getLastTransitionDuration() {
        return mLastTransitionDuration;
    }

    /**
     * get AudioStartTimeUs
     */
    public long getAudioStartTimeUs() {
        return mAudioStartTimeUs;
    }

    /**
     * get AudioEndTimeUs
     */
    public long getAudioEndTimeUs() {
        return mAudioEndTimeUs;
    }

    /**
     * Dump scriptItem entities.
     * 
     * @param scriptList ScriptItem list.
     */
    private void dumpInfo(List<ScriptItem> scriptList) {
        if (scriptList != null) {
            Log.d(LOGTAG, "[MBEAT] dumpInfo(): scriptList size=" + scriptList.size());
            ScriptItem script;
            String scriptInfo;
            for (int i = 0; i < scriptList.size(); i++) {
                script = scriptList.get(i);
                scriptInfo = scriptItemToString(script);
                Log.d(LOGTAG, "[MBEAT] " + "script " + i + " " + scriptInfo);
            }
        }
    }

    /**
     * Convert scriptItem to string.
     * 
     * @param script ScriptItem.
     * @return Converted string.
     */
    public static String scriptItemToString(ScriptItem script) {
        // Variables used to construct result string
        String effectInfo;
        String transInfo;
        String sourceInfo;
        String mpovInfo;

        // Get objects in script item
        Effect effect = script.getEffect();
        Transition transition = script.getTransition();
        MediaSource source = script.getMediaSource();
        MpovCommand mpov = script.getMpovCommand();

        // Get values in effect
        if (effect == null) {
            effectInfo = "null";
        } else {
            // Each missing part is written as "null", but the script item itself must not be null.
            effectInfo = "[" + effect.mType + "," + effect.mDuration + "," + effect.mStartRatio
            + "," + effect.mEndRatio + "," + effect.x1 + "," + effect.x2 + ","
            + effect.y1 + "," + effect.y2 + "]";
        }

        // Get values in transition
        if (transition == null) {
            transInfo = "null";
        } else {
            transInfo = "[" + transition.mType + "," + transition.mInDuration + ","
            + transition.mOutDuration + "]";
        }

        // Get values in source
        if (source == null) {
            sourceInfo = "null";
        } else {
            sourceInfo = "[" + source.mType + "," + source.mImportance + "," + source.mFinalType
            + "," + source.getHint() + "]";
        }

        // Get values in mpov
        if (mpov == null) {
            mpovInfo = "null";
        } else {
            mpovInfo = "[" + mpov.mType + "," + mpov.mPar0 + "," + mpov.mPar1 + "," + mpov.mPar2
            + "," + mpov.mPar3 + "," + mpov.mPar4 + "," + mpov.mPar5 + "]";
        }

        // Get all info of script item
        String scriptInfo = "{" + "index=" + script.getIndex() + ", " + "timestamp="
        + script.getTimeStamp() + ", " + "defaultTemplate=" + script.getDefaultTemplate()
        + ", " + "effect=" + effectInfo + ", " + "transition=" + transInfo + ", "
        + "source=" + sourceInfo + ", " + "mpov=" + mpovInfo + "}";

        return scriptInfo;
    }

    /**
     * Refresh updated clips with given scriptItem list.
     * 
     * @param itemList ScriptItem list to be added.
     */
    private void refreshUpdatedScriptItems(ArrayList<ScriptItem> itemList) {
        int cnt;

        // The list object returned by getUpdatedScriptItemList is refilled in place with the
        // current batch only.
        cleanUpdatedScriptItemList();

        // Try to add every scriptItem to updated item list
        ScriptItem item;
        for (cnt = 0; cnt < itemList.size(); cnt++) {
            item = itemList.get(cnt);
            mUpdatedScriptItemList.add(item);
        }
        // Trying to add done
    }

    /**
     * refreshProcessedScriptItemList.
     * 
     * @param itemList ScriptItem list.
     * @param isLast Whether it is last transition.
     */
    private void refreshProcessedScriptItemList(ArrayList<ScriptItem> itemList, boolean isLast) {

        int size;

        if (isLast) {
            size = itemList.size();
        } else {
            // Except for the final batch, the last item is held back because it is repeated as the
            // first item of the next batch.
            size = itemList.size() - 1; // We do not add last item here.
        }

        ScriptItem item;
        for (int cnt = 0; cnt < size; cnt++) {
            item = itemList.get(cnt);
            mProcessedScriptItemList.add(item);
        }
    }

    /**
     * refreshProcessedTransitionScriptItemLists.
     * 
     * @param scriptItemList ScriptItem list.
     */
    private void refreshProcessedTransitionScriptItemLists(ArrayList<ScriptItem> scriptItemList) {
        // The items are copied into a new list because callers clear and refill the source list
        // right after this call. Each stored batch must stay intact until it is consumed through
        // getProcessedTransitionScriptItemList.
        ArrayList<ScriptItem> transitionScriptItemList = new ArrayList<ScriptItem>();
        ScriptItem item;

        for (int i = 0; i < scriptItemList.size(); i++) {
            item = scriptItemList.get(i);
            transitionScriptItemList.add(item);
        }
        if (mProcessedTransitionScriptItemLists != null) {
            mProcessedTransitionScriptItemLists.add(transitionScriptItemList);
        }
        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] mProcessedTransitionScriptItemLists.size() = "
                + mProcessedTransitionScriptItemLists.size());
        Log.d(LOGTAG, "Processed Script: mProcessedTransitionScriptItemLists.size() = "
                + mProcessedTransitionScriptItemLists.size());

        for (int i = 0; i < transitionScriptItemList.size(); i++) {
            Log.d(LOGTAG, "Processed Script, " + scriptItemToString(transitionScriptItemList.get(i)));
        }
    }

    /**
     * getLastMediaSegmentInformation.
     * 
     * @param scriptItemList ScriptItem list.
     */
    private void getLastMediaSegmentInformation(ArrayList<ScriptItem> scriptItemList) {
        if (scriptItemList != null) {
            // The list must be non-empty. This searches backward for the last item whose
            // transition type is exactly 1. For example, a cut at 30,000,000 µs with the list
            // ending at 34,500,000 µs gives 30000 ms and 4500 ms. If no such item is found, the
            // previous values are kept.
            int size = scriptItemList.size();
            long lastTimeStamp = scriptItemList.get(size - 1).getTimeStamp();
            for (int cnt = size - 1; cnt >= 0; cnt--) {
                ScriptItem item = scriptItemList.get(cnt);
                if (item.getTransition().mType == 1) {
                    mLastTransitionTimeStamp = item.getTimeStamp() / 1000; // change us to ms
                    mLastTransitionDuration = (lastTimeStamp - item.getTimeStamp()) / 1000;  // change us to ms
                    break;
                }
            }
        }
    }

    /**
     * Save transition scripts to the full music script file.
     * @param scriptItemList List of scriptItem.
     */
    private void saveTransitionScriptItems(ArrayList<ScriptItem> scriptItemList) {
        Log.d(LOGTAG, "[MBEAT] saveTransitionScriptItems scriptItemList.size() = "
                        + scriptItemList.size());
        Log.d(LOGTAG, "[MBEAT] save FULL Analysis complete, scriptItemList.size() = "
                        + scriptItemList.size());
        OutputStream out = null;
        String fullPathname = null;
        String tempPathname = null;
        try {
            File musicFile = new File(mAudioPathName);
            ScriptComposer composer = new ScriptComposer(mContext, scriptItemList);
            // ++ Generate .json complete information
            fullPathname = FileUtils.getMusicScriptRootDir().getAbsolutePath() + File.separatorChar
                    + FileUtils.getFilenameFromPathname(mAudioPathName)
                    + "." + String.valueOf(mAudioStartTimeUs)
                    + "_" + String.valueOf(mAudioEndTimeUs)
                    + "_" + musicFile.length()
                    + "_" + String.valueOf(mBeatDetectionOption)
                    + ".json";

            tempPathname = FileUtils.getMusicScriptRootDir().getAbsolutePath() + File.separatorChar
                    + FileUtils.getFilenameFromPathname(mAudioPathName)
                    + "." + String.valueOf(mAudioStartTimeUs)
                    + "_" + String.valueOf(mAudioEndTimeUs)
                    + "_" + musicFile.length()
                    + "_" + String.valueOf(mBeatDetectionOption)
                    + "_temp.json";

            File file = new File(fullPathname);
            // ++First create new file
            out = new BufferedOutputStream(new FileOutputStream(file));

            Log.d(LOGTAG, "[MBEAT][MusicDB] saveTransitionScriptItems mAudioPathName = "
                    + mAudioPathName);
            Log.d(LOGTAG, "[MBEAT][MusicDB] saveTransitionScriptItems musicFile size = "
                    + musicFile.length());
            Log.d(LOGTAG, "[MBEAT][MusicDB] saveTransitionScriptItems fullPathname = "
                    + fullPathname);
            Log.d(LOGTAG, "[MBEAT][MusicDB] saveTransitionScriptItems tempPathname = "
                    + tempPathname);

            // The script file is written before the database row is updated. If the update fails,
            // the file exists but the row may still point to the old script or type.
            composer.compose(out);
            int updatedRowNum = -1;

            // ++Update music database
            Cursor cursor = null;
            mMusicDB = getMusicDatabase();
            if (mMusicDB != null) {
                mMusicDBCursor = getMusicDatabaseCursor();
            }

            if (mMusicDBCursor != null) {
                cursor = mMusicDB.getData(mAudioPathName);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Exactly one row is expected per audio path. When no row is updated, a new
                    // row is inserted. More than one updated row is raised, caught below, and
                    // logged, so the database stays as it was.
                    updatedRowNum = mMusicDB.update(mAudioPathName,
                            mBeatDetectionOption, mAudioStartTimeUs, mAudioEndTimeUs,
                            musicFile.length(), fullPathname, tempPathname,
                            USE_FULL_SCRIPT, mUserClipNumber);
                    if (updatedRowNum != 1) {
                        if (updatedRowNum < 1) { // if no row being updated
                            mMusicDBCursor.moveToLast();
                            mMusicDB.insert(mAudioPathName,
                                    mBeatDetectionOption, mAudioStartTimeUs,
                                    mAudioEndTimeUs, musicFile.length(), fullPathname, tempPathname, USE_FULL_SCRIPT, mUserClipNumber);
                        } else {
                            throw new Exception("Update more than one entry.");
                        }
                    }
                } else {
                    mMusicDBCursor.moveToLast();
                    mMusicDB.insert(mAudioPathName,
                            mBeatDetectionOption, mAudioStartTimeUs,
                            mAudioEndTimeUs, musicFile.length(), fullPathname, tempPathname, USE_FULL_SCRIPT, mUserClipNumber);
                }
                if (cursor != null) {
                    cursor.close();
                }
                mMusicDBCursor.close();
            }
            // --Update music database
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mMusicDB != null) {
                mMusicDB.close();
            }
        }
    }

    /**
     * Save transition scripts to the temp music script file.
     * @param scriptItemList List of scriptItem.
     */
    private void saveTempTransitionScriptItems(ArrayList<ScriptItem> scriptItemList) {
        Log.d(LOGTAG, "[MBEAT][MusicDB2] saveTempTransitionScriptItems scriptItemList.size() = "
                + scriptItemList.size());

        Log.d(LOGTAG, "[MBEAT][MusicDB2] save TEMP Analysis NOT complete, scriptItemList.size() = "
                + scriptItemList.size());

        OutputStream out = null;
        String fullPathname = null;
        String tempPathname = null;
        try {
            File musicFile = new File(mAudioPathName);
            ScriptComposer composer = new ScriptComposer(mContext, scriptItemList);
            // ++ Generate .json complete information
            fullPathname = FileUtils.getMusicScriptRootDir().getAbsolutePath() + File.separatorChar
                    + FileUtils.getFilenameFromPathname(mAudioPathName)
                    + "." + String.valueOf(mAudioStartTimeUs)
                    + "_" + String.valueOf(mAudioEndTimeUs)
                    + "_" + musicFile.length()
                    + "_" + String.valueOf(mBeatDetectionOption)
                    + ".json";

            tempPathname = FileUtils.getMusicScriptRootDir().getAbsolutePath() + File.separatorChar
                    + FileUtils.getFilenameFromPathname(mAudioPathName)
                    + "." + String.valueOf(mAudioStartTimeUs)
                    + "_" + String.valueOf(mAudioEndTimeUs)
                    + "_" + musicFile.length()
                    + "_" + String.valueOf(mBeatDetectionOption)
                    + "_temp.json";

            File file = new File(tempPathname);
            // ++First create new file
            out = new BufferedOutputStream(new FileOutputStream(file));

            Log.d(LOGTAG, "[MBEAT][MusicDB2] saveTransitionScriptItems mAudioPathName = "
                    + mAudioPathName);
            Log.d(LOGTAG, "[MBEAT][MusicDB2] saveTransitionScriptItems musicFile size = "
                    + musicFile.length());
            Log.d(LOGTAG, "[MBEAT][MusicDB2] saveTransitionScriptItems tempPathname = "
                    + tempPathname);
            Log.d(LOGTAG, "[MBEAT][MusicDB2] saveTransitionScriptItems fullPathname = "
                    + fullPathname);

            composer.compose(out);
            int updatedRowNum = -1;

            // ++Update music database
            Cursor cursor = null;
            mMusicDB = getMusicDatabase();
            if (mMusicDB != null) {
                mMusicDBCursor = getMusicDatabaseCursor();
            }
            if (mMusicDBCursor != null) {
                cursor = mMusicDB.getData(mAudioPathName);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The same update-or-insert rule as for full scripts applies here, but the row
                    // is marked USE_TEMP_SCRIPT so a later start resumes from the temp file.
                    updatedRowNum = mMusicDB.update(mAudioPathName, mBeatDetectionOption,
                            mAudioStartTimeUs, mAudioEndTimeUs, musicFile.length(), fullPathname, tempPathname
                            , USE_TEMP_SCRIPT, mUserClipNumber);
                    if (updatedRowNum != 1) {
                        if (updatedRowNum < 1) { // if no row being updated
                            mMusicDBCursor.moveToLast();
                            mMusicDB.insert(mAudioPathName, mBeatDetectionOption, mAudioStartTimeUs,
                                    mAudioEndTimeUs, musicFile.length(), fullPathname, tempPathname, USE_TEMP_SCRIPT, mUserClipNumber);
                        } else {
                            throw new Exception("Update more than one entry.");
                        }
                    }
                }
                else
                {
                    mMusicDBCursor.moveToLast();
                    mMusicDB.insert(mAudioPathName, mBeatDetectionOption, mAudioStartTimeUs,
                            mAudioEndTimeUs, musicFile.length(), fullPathname, tempPathname, USE_TEMP_SCRIPT, mUserClipNumber);
                }
                if (cursor != null) {
                    cursor.close();
                }
                mMusicDBCursor.close();
            }
            // --Update music database
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mMusicDB != null) {
                mMusicDB.close();
            }
        }
    }

    /**
     * getNextSlotAvailable.
     * 
     * @param currNumber Number of current transition.
     * @return Whether the next slot is available for usage.
     */
    private boolean getNextSlotAvailable(int currNumber) {
        boolean ret = false;
        long runTimePrevSlotThMs;
        long runTimeExeMs;
        long runTimeDiffMs;

        // TRANSITION_THRESHOLD is used to ignore the case when there are very few transitions.
        if (currNumber > TRANSITION_THRESHOLD) {
            // A negative start time means the first slot.
            if (mRunTimeStartMs < 0) {
                ret = true;
            } else {
                // Get previous threshold.
                runTimePrevSlotThMs = (long) (mRunTimePrevSlotMs * DELAY_SLOT_RATIO);
                // Get running time of previous slot
                runTimeExeMs = System.currentTimeMillis() - mRunTimeStartMs;
                // We assume that it takes DEFAULT_TIME_COST_PER_CUT ms to generate a transition,
                // to get the estimated execution time of the next round.
                runTimeDiffMs = runTimeExeMs + (DEFAULT_TIME_COST_PER_CUT * currNumber);
                if (runTimeDiffMs > runTimePrevSlotThMs) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * applyDefaultColorTemplate by given ScriptItem list.
     * 
     * @param itemList ScriptItem list.
     */
    private void applyDefaultColorTemplate(ArrayList<ScriptItem> itemList) {
        ZeroTheme zTheme;
        int template;
        if (itemList != null) {
            // The same theme template is set on every non-null item. Null entries are skipped.
            zTheme = new ZeroTheme(mZeroTheme);
            template = zTheme.getTemplate();
            for (ScriptItem item : itemList) {
                if (item != null) {
                    item.setDefaultTemplate(template);
                }
            }
        }
    }

    /**
     * mergeCuts by given ScriptItem list. Merging is disabled, so the list is returned as is.
     * 
     * @param itemList ScriptItem list.
     * @return ScriptItem list.
     */
    private ArrayList<ScriptItem> mergeCuts(ArrayList<ScriptItem> itemList) {
        // The list is returned as is, so callers may keep using the same object afterward.
        Log.d(LOGTAG, "[MBEAT][MPLV2] Disable merge cuts!!");
        return itemList;
    }

    /**
     * This returns null for any audio that is not library music.
     */
    @Override
    public String onGetBeatsScriptFileName() {
        String beatsScriptFile = null;

        // ++Get beats script file for Zoe library music
        if (ZoeLibraryMusicPicker.isZoeMusic(mAudioPathName)) {
            String name;
            Log.d(LOGTAG,
                    "[MBEAT][DevTest1] onGetBeatsScriptFileName mAudioPathName is Zoe music");
            name = ZoeLibraryMusicPicker.getZoeMusicName(mContext, mAudioPathName);
            // Library music maps to a beats file named after the lowercase title with spaces
            // turned into underscores. For example, "Blue Sky" becomes "blue_sky.json". Other
            // music gets null.
            String scriptName = name.toLowerCase().replace(" ", "_");
            beatsScriptFile = FileUtils.getExternalAppRootDir().getAbsolutePath() + BEATS_SCRIPT_PATH
                    + scriptName + ".json";
            Log.d(LOGTAG,
                    "[MBEAT][DevTest1] onGetBeatsScriptFileName beatsScriptFile = "
                            + beatsScriptFile);
        }
        // --Get beats script file for Zoe library music

        return beatsScriptFile;
    }

    @Override
    public void onStart(long startTimeUs, long endTimeUs) {
        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] onStart startTimeUs = " + startTimeUs
                + ", endTimeUs = " + endTimeUs);
        // ++
        // We need to make sure that BeatAnalyzer is started first, then we can notify TransitionGenerator to init
        mTransitionGenerator.initTransitionGenerator(startTimeUs);
        // --
        if (startTimeUs < endTimeUs) { // Legal check
            mAudioStartTimeUs = startTimeUs;
            mAudioEndTimeUs = endTimeUs;
            mProjectEndTimeUs = endTimeUs;
        }

        mTransitionGenerator.initTransitionGenerator(0);

        // -1 lets getNextSlotAvailable take the first slot as soon as the cut threshold is passed.
        mRunTimeStartMs = -1; // -1 means the first time, or delay slot is disabled
        mCollectedTransistionNumber = 0;
        mClipsIsLessThanBeats = false;
    }

    @Override
    public void onStep(long beat, int type) {
        BeatSampleUnit beatSampleUnit = new BeatSampleUnit(beat, type);
        mBeatSampleUnitList.add(beatSampleUnit);
        // Every beat is recorded, but once the clip limit is reached no further transitions are
        // built.
        if (!mClipsIsLessThanBeats) {
            // Only type 1 beats trigger transition creation
            if (type == 1) {

                Log.d(LOGTAG,
                        "[MBEAT][MMMMM][ScriptGenerator] onStep beat =  " + beat + ", type = " + type
                                + ", start = " + mBeatSampleIndexPrev + ", end = "
                                + (mBeatSampleUnitList.size() - 1));
                // Only type 1 beats build transitions, using the beats from the previous end index
                // up to the newest one. The returned index is the start for the next call.
                mBeatSampleIndexPrev = mTransitionGenerator.createTransitions(mBeatSampleUnitList,
                        mBeatSampleIndexPrev, mBeatSampleUnitList.size() - 1);

                // There has mUpdatedTransitions stored in mTransitionGenerator. Use getTransition
                // to get them out.
                if (mTransitionGenerator.getUpdatedTransition().size() > 0) {
                    // This keeps a reference to the batch from the previous step. The batch is
                    // appended to mTransitionScriptItemList only one update later, so onStop can
                    // still clear the transition of its last item. The reference also supplies the
                    // seed item when a batch closes below.
                    ArrayList<ScriptItem> scriptItemTempList = mTransitionScriptItemPrevList;
                    if (mTransitionScriptItemPrevList != null) {
                        mTransitionScriptItemList.addAll(mTransitionScriptItemPrevList);
                        mTransitionScriptItemNumber++;
                        mCollectedTransistionNumber++;
                    }
                    mTransitionScriptItemPrevList = (ArrayList<ScriptItem>)mTransitionGenerator.getUpdatedTransition().clone(); // Refresh the list.
                    Log.d(LOGTAG,
                            "[MBEAT][ScriptGenerator] onStep mTransitionScriptItemNumber =  "
                                    + mTransitionScriptItemNumber + " mCollectedTransistionNumber = "
                                    + mCollectedTransistionNumber);
                    // The && terms bind before ||, so a batch is closed either when the delay-slot
                    // check passes (only with option 0) or when the cut count reaches one less
                    // than the cut count replayed from a temp script. While that count holds its
                    // reset value of -100, the second arm can never match, because the cut count
                    // never goes below zero.
                    if ((mOption == 0) && DELAY_SLOT_ENABLE
                            && getNextSlotAvailable(mTransitionScriptItemNumber)
                            || mCollectedTransistionNumber == mTotalScriptCutSizeInTempScript - 1) {
                        mTransitionScriptItemList = mergeCuts(mTransitionScriptItemList);
                        Log.d(LOGTAG, "[MBEAT][MDS] mAudioStartTimeUs = " + mAudioStartTimeUs + " mAudioEndTimeUs = " + mAudioEndTimeUs);
                        if (mTransitionScriptItemList.get(0).getTimeStamp() == 0) {
                            // This is the media span of the closed batch in ms, used as the time
                            // budget for the next slot. When the batch starts at timestamp 0, the
                            // span is measured from the audio start instead. For example, items at
                            // 2,000,000 µs and 8,000,000 µs give 6000 ms.
                            mRunTimePrevSlotMs = (mTransitionScriptItemList.get(mTransitionScriptItemList.size() - 1).getTimeStamp() - mAudioStartTimeUs) / 1000;
                        } else {
                            mRunTimePrevSlotMs = (mTransitionScriptItemList.get(
                                    mTransitionScriptItemList.size() - 1).getTimeStamp()
                                    - mTransitionScriptItemList.get(0).getTimeStamp()) / 1000;
                        }
                        mRunTimeStartMs = System.currentTimeMillis(); // Restart the timer.

                        // Cuts already loaded from the temp script are not reported again
                        if (mCollectedTransistionNumber > mTotalScriptCutSizeInTempScript - 1) {
                            refreshProcessedTransitionScriptItemLists(mTransitionScriptItemList);
                            if (bIsFirstTransition) {
                                mScriptGeneratorListener.onFirstTransitionScriptUpdate();
                                bIsFirstTransition = false;
                            } else {
                                mScriptGeneratorListener.onTransitionScriptUpdate();
                            }
                        }
                        // The last item of the closed batch is carried over as the first item of
                        // the next batch, so consecutive batches share one boundary item. That is
                        // why refreshProcessedScriptItemList leaves out the last item of every
                        // batch except the final one.
                        mTransitionScriptItemList.clear();
                        mTransitionScriptItemList.add(scriptItemTempList
                                .get(scriptItemTempList.size() - 1));
                        mTransitionScriptItemNumber = 1;
                    }
                    Log.d(LOGTAG,"[MBEAT] onStep mCollectedTransistionNumber = "+mCollectedTransistionNumber+"; mUserClipNumber = "+mUserClipNumber);
                    int getTransNum = 0;
                    // When the audio starts at 0, one transition fewer is needed to fill the
                    // clips. For example, 8 clips stop the analysis after 7 collected transitions
                    // from time 0, or after 8 otherwise.
                    if (mAudioStartTimeUs != 0) {
                        getTransNum = mUserClipNumber;
                    } else {
                        getTransNum = mUserClipNumber - 1;
                    }
                    // Stop BeatAnalyzer if exceed user clip number
                    if (mEnableVariableProjectDuration && mCollectedTransistionNumber >= getTransNum) {
                        if (mBeatAnalyzer != null) {
                            mBeatAnalyzer.stop();
                        }
                        // From here on, onStep only records beats, and onStop uses the last item's
                        // timestamp as the project end.
                        mClipsIsLessThanBeats = true;
                        Log.d(LOGTAG,
                                "[MBEAT] onStep mTransitionScriptItemPrevList.size() = "
                                        + mTransitionScriptItemPrevList.size());
                        // A copy of the last item is added 5.5 s (OUTRO_TIME) later with the next
                        // index, so the final clip gets a closing segment. It is added only when
                        // the last item still lies before the audio end, and it goes both into the
                        // held-back batch and into the generator's full list.
                        ScriptItem si = mTransitionScriptItemPrevList.get(mTransitionScriptItemPrevList.size() - 1).clone();
                        if (si.getTimeStamp() < mAudioEndTimeUs) {
                            si.setTimeStamp(si.getTimeStamp() + OUTRO_TIME);
                            si.setIndex(si.getIndex() + 1);
                            mTransitionScriptItemPrevList .add(si);
                            mTransitionGenerator.addTransition(si);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        // ++First add rest of the transitions, and then do update for final script
        // We have to handle the last one in case that TransitionGenerator hasn't
        // received a new beat to end it.
        if (mTransitionScriptItemPrevList != null) {
            Transition transition = null;
            // On a normal end, or when the clip limit stopped the analysis, the last item's
            // transition type is set to 0 so the script ends without a transition. After a user
            // stop below the clip limit, it is kept as it is.
            if (!bIsForceStop || mClipsIsLessThanBeats) { // Remove the transition of the last item
                transition = mTransitionScriptItemPrevList.get(mTransitionScriptItemPrevList.size() - 1).getTransition();
                transition.mType = 0;
                mTransitionScriptItemPrevList.get(mTransitionScriptItemPrevList.size() - 1).setTransition(transition);
                }

            mTransitionScriptItemList.addAll(mTransitionScriptItemPrevList);
            mTransitionScriptItemList = mergeCuts(mTransitionScriptItemList);

            refreshProcessedTransitionScriptItemLists(mTransitionScriptItemList);
            getLastMediaSegmentInformation(mTransitionScriptItemList);
        }

        // ++Use the end timestamp of last item in current list as the max project duration time if variable duration mode enabled.
        if (mClipsIsLessThanBeats) {
            // In variable duration mode, the project ends at the last collected item rather than
            // at the audio end. The value is passed to the listener in ms.
            mProjectEndTimeUs = mTransitionScriptItemList.get(
                    mTransitionScriptItemList.size() - 1).getTimeStamp();
            mScriptGeneratorListener.onUpdateProjectEndTime(mProjectEndTimeUs / 1000);
        }
        // --Use the end timestamp of last item in current list as the max project duration time if variable duration mode enabled.

        // A full script is saved only when the analysis was not force stopped,
        // otherwise a temp script is saved when enough cuts were collected.
        Log.d(LOGTAG, "[MBEAT][MusicDB] bIsForceStop = " + bIsForceStop);
        // A completed analysis always overwrites the full script and marks the database row as
        // full. A stopped analysis saves only a temp script, and only when it has more cuts than
        // both 10 and the count already held in the loaded temp script. For example, after loading
        // 25 cuts, 26 or more are needed, so a resumed run never replaces a temp script with a
        // shorter one.
        if (!bIsForceStop) {
            saveTransitionScriptItems(mTransitionGenerator.getTransition()); // Full Analysis
        } else {
            int minCutTemp = MIN_CUT_TO_SAVE_TEMP_SCRIPT;
            if (mTotalScriptCutSizeInTempScript >= MIN_CUT_TO_SAVE_TEMP_SCRIPT) {
                minCutTemp = mTotalScriptCutSizeInTempScript;
            }
            if (mTransitionGenerator.getTransisitonNum() > minCutTemp) {
                saveTempTransitionScriptItems(mTransitionGenerator.getTransition()); // Temp Analysis
            }
        }

        // If no intermediate batch was sent, the whole script is delivered as a single full
        // update. Otherwise this marks the final batch. onStop on the listener always comes last.
        if (bIsFirstTransition) {
            mScriptGeneratorListener.onFullTransitionScriptUpdate();
            bIsFirstTransition = false;
        } else {
            mScriptGeneratorListener.onLastTransitionScriptUpdate();
        }
        // ++Clean mTransitionScriptItemList.
        // We do not change mUpdatedScriptItemList because it is the final result for intermediate.
        mTransitionScriptItemList.clear();
        // --Clean mTransitionScriptItemList
        // --Add rest of the transitions, and then do update for final script
        mScriptGeneratorListener.onStop();
    }

    @Override
    public void onError() {
        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] onError++");
        // This is forwarded as is. No script is saved and onStop is not sent for this run.
        mScriptGeneratorListener.onError();
        Log.d(LOGTAG, "[MBEAT][ScriptGenerator] onError--");
    }

    /**
     * Reconstruct beats info by timestamp
     * BeatAnalyzer gives beat timestamp. But TransitionGenerator needs "BeatSampleUnit".
     */
    public class BeatSampleUnit {
        private final long mTimeStamp;
        private final int mType;

        /**
         * Constructs the BeatSampleUnit
         * @param timeStamp Time stamp of Beat.
         * @param type Type of the beat.
         */
        public BeatSampleUnit(long timeStamp, int type) {
            this.mTimeStamp = timeStamp;
            this.mType = type;
        }

        /**
         * Get time stamp of the beat.
         *
         * @return The time stamp of beat
         */
        public long getTimeStamp() {
            return mTimeStamp;
        }

        /**
         * Get type of the beat.
         *
         * @return Type of the beat
         */
        public int getType() {
            return mType;
        }
    }

    /**
     * Interface to pass effect generation state.
     */
    public interface ScriptGeneratorListener {

        /**
         * Notify when ScriptGenerator is started
         */
        public void onStart();

        /**
         * Notify when an intermediate transition script is ready.
         */
        public void onTransitionScriptUpdate();

        /**
         * Notify when the first intermediate transition script is ready.
         */
        public void onFirstTransitionScriptUpdate();

        /**
         * Notify when the last intermediate transition script is ready.
         */
        public void onLastTransitionScriptUpdate();

        /**
         * Notify when script generation is all done.
         */
        public void onStop();

        /**
         * Notify when the whole transition script is ready in one batch.
         */
        public void onFullTransitionScriptUpdate();

        /**
         * Notify new project end time.
         * @param duration Project end time.
         */
        public void onUpdateProjectEndTime(long duration);

        /**
         * Notify when error happens.
         */
        public void onError();
    }

    /**
     * Run in new thread to re-generate the script from an existing full script file.
     * 
     */
    public class ScriptPostProcess implements Runnable {
        /**
         * Job in new thread.
         */
        @Override
        public void run() {
            File scriptFile = new File(mAudioScriptPathName);
            if (scriptFile.exists()) {
                InputStream is = null;
                try {
                    ArrayList<ScriptItem> scriptItemList = new ArrayList<ScriptItem>();
                    ArrayList<ScriptItem> subScriptItemList = new ArrayList<ScriptItem>();

                    is = new BufferedInputStream(new FileInputStream(scriptFile));
                    ScriptParser parser = new ScriptParser(mContext);
                    scriptItemList = (ArrayList<ScriptItem>) parser.parse(is);
                    subScriptItemList.clear();
                    int collectionIdx = 0;
                    mRunTimeStartMs = -1; // -1 means the first time, or delay slot is disabled
                    Log.d(LOGTAG, "[MBEAT][MusicDB] scriptItemList.size() = " + scriptItemList.size());
                    ScriptItem item;
                    boolean isFirst = true;
                    for (int idx = 0; idx < scriptItemList.size(); idx++) {
                        item = scriptItemList.get(idx);
                        subScriptItemList.add(item);
                        // If it is a transition
                        if (item != null
                                && (item.getTransition().mType & 1) == 1) {
                            collectionIdx++;
                            // Replay is also split into slots for option 2, so a reused full
                            // script is delivered in batches like a live analysis. Bit 1 of the
                            // transition type marks a cut.
                            if ((mOption == 0 || mOption == 2) && DELAY_SLOT_ENABLE
                                    && getNextSlotAvailable(collectionIdx)) {
                                subScriptItemList = mergeCuts(subScriptItemList);
                                refreshProcessedTransitionScriptItemLists(subScriptItemList);
                                // Same structure as onStep().
                                ScriptItem lastScriptItem = item;
                                // Get the interval of previous slot. The real end is always the
                                // last one according to the design of transition.
                                Log.d(LOGTAG, "[MBEAT][MDS] mAudioStartTimeUs = " + mAudioStartTimeUs);
                                if (subScriptItemList.get(0).getTimeStamp() == 0) {
                                    mRunTimePrevSlotMs = (subScriptItemList.get(
                                            subScriptItemList.size() - 1).getTimeStamp() - mAudioStartTimeUs) / 1000;
                                } else {
                                    mRunTimePrevSlotMs = (subScriptItemList.get(
                                            subScriptItemList.size() - 1).getTimeStamp()
                                    - subScriptItemList.get(0).getTimeStamp()) / 1000;
                                }
                                mRunTimeStartMs = System.currentTimeMillis(); // Restart the timer.
                                if (isFirst) {
                                    mScriptGeneratorListener.onFirstTransitionScriptUpdate();
                                    isFirst = false;
                                } else {
                                    mScriptGeneratorListener.onTransitionScriptUpdate();
                                }
                                // The seed item copied into the next batch counts as its first
                                // cut, which keeps the batch sizes equal to those in onStep.
                                collectionIdx = 1;
                                subScriptItemList.clear();
                                subScriptItemList.add(lastScriptItem);
                            }
                        }
                    }
                    
                    subScriptItemList = mergeCuts(subScriptItemList);
                    refreshProcessedTransitionScriptItemLists(subScriptItemList);
                    getLastMediaSegmentInformation(subScriptItemList);

                    // ++Use the end timestamp of last item in current list as the project end time.
                    mProjectEndTimeUs = subScriptItemList.get(subScriptItemList.size() - 1).getTimeStamp();
                    mScriptGeneratorListener.onUpdateProjectEndTime(mProjectEndTimeUs / 1000);
                    // --Use the end timestamp of last item in current list as the project end time.
                    
                    if (isFirst) {
                        mScriptGeneratorListener.onFullTransitionScriptUpdate();
                    } else {
                        mScriptGeneratorListener.onLastTransitionScriptUpdate();
                    }
                    mScriptGeneratorListener.onStop();
                    
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, "[MBEAT][MusicDB] EXCEPTION!!");
                    e.printStackTrace();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    // Deleting the unreadable script makes the existence check in
                    // startAutoGenerationProcess fail next time, so that run falls back to a new
                    // analysis even though the database row still names the file.
                    scriptFile.delete();
                    mScriptGeneratorListener.onError();
                }
            }
        }
    }

    /**
     * Run in new thread to load an existing temp script file, then start beat analysis again.
     * 
     */
    public class ScriptPostProcess2 implements Runnable {
        /**
         * Job in new thread.
         */
        @Override
        public void run() {
            File scriptFile = new File(mAudioScriptPathName);
            if (scriptFile.exists()) {
                InputStream is = null;
                try {
                    ArrayList<ScriptItem> scriptItemList = new ArrayList<ScriptItem>();
                    ArrayList<ScriptItem> subScriptItemList = new ArrayList<ScriptItem>();

                    is = new BufferedInputStream(new FileInputStream(scriptFile));
                    ScriptParser parser = new ScriptParser(mContext);
                    scriptItemList = (ArrayList<ScriptItem>) parser.parse(is);
                    subScriptItemList.clear();
                    int collectionIdx = 0;
                    mRunTimeStartMs = -1; // -1 means the first time, or delay slot is disabled
                    ScriptItem item;
                    boolean isFirst = true;
                    // The replayed cut count is summed per batch, including the item carried into
                    // the next batch. onStep uses this count to skip batches that are already
                    // reported and to decide when to close the catch-up batch.
                    mTotalScriptCutSizeInTempScript = 0;
                    for (int idx = 0; idx < scriptItemList.size(); idx++) {
                        item = scriptItemList.get(idx);
                        subScriptItemList.add(item);
                        // If it is a transition
                        if (item != null
                                && (item.getTransition().mType & 1) == 1) {
                            collectionIdx++;
                            if (mOption == 0 && DELAY_SLOT_ENABLE
                                    && getNextSlotAvailable(collectionIdx)) {
                                subScriptItemList = mergeCuts(subScriptItemList);
                                refreshProcessedTransitionScriptItemLists(subScriptItemList);
                                // Same structure as onStep().
                                ScriptItem lastScriptItem = item;
                                // Get the interval of previous slot. The real end is always the
                                // last one according to the design of transition.
                                Log.d(LOGTAG, "[MBEAT][MDS] mAudioStartTimeUs = " + mAudioStartTimeUs);
                                if (subScriptItemList.get(0).getTimeStamp() == 0) {
                                    mRunTimePrevSlotMs = (subScriptItemList.get(
                                            subScriptItemList.size() - 1).getTimeStamp() - mAudioStartTimeUs) / 1000;
                                } else {
                                    mRunTimePrevSlotMs = (subScriptItemList.get(
                                            subScriptItemList.size() - 1).getTimeStamp()
                                    - subScriptItemList.get(0).getTimeStamp()) / 1000;
                                }
                                mRunTimeStartMs = System.currentTimeMillis(); // Restart the timer.
                                if (isFirst) {
                                    mScriptGeneratorListener.onFirstTransitionScriptUpdate();
                                    isFirst = false;
                                } else {
                                    mScriptGeneratorListener.onTransitionScriptUpdate();
                                }
                                mTotalScriptCutSizeInTempScript += collectionIdx;
                                collectionIdx = 1;
                                subScriptItemList.clear();
                                subScriptItemList.add(lastScriptItem);
                            }
                        }
                    }
                    mTotalScriptCutSizeInTempScript += collectionIdx;
                    if (subScriptItemList != null) {
                        subScriptItemList = mergeCuts(subScriptItemList);
                        getLastMediaSegmentInformation(subScriptItemList);
                        refreshProcessedTransitionScriptItemLists(subScriptItemList);
                    }
                
                    // Analysis resumes after the replay, so the loaded part is reported as a first
                    // or intermediate update, never as the last one.
                    if (isFirst) {
                        mScriptGeneratorListener.onFirstTransitionScriptUpdate();
                    } else {
                        mScriptGeneratorListener.onTransitionScriptUpdate();
                    }
                    if (is != null) {
                        is.close();
                    }
                    
                    Log.d(LOGTAG, "[MBEAT] 2. Start new analysis");
                    Log.d(LOGTAG, "[MBEAT] totalScriptItemSize = " + mTotalScriptCutSizeInTempScript);

                    // ++Start beat analyzer module again
                    int firstCut;

                    // +Check start time, first cut flag is 1 when start time is not 0
                    if (mUserMusicStartTimeUs == 0) {
                        firstCut = 0;
                    } else {
                        firstCut = 1;
                    }
                    // -Check start time
                    mBeatAnalyzer = new BeatAnalyzer(mAudioPathName, mContext, OUTRO_TIME);
                    mBeatAnalyzer.setBeatAnalyzerListener(ScriptGenerator.this);
                    mEffectGenerator = new EffectGenerator(mZeroTheme, firstCut, mEnableNewOutro,
                            mEnableDecorate3DContent);
                    // The first update was already sent from the replayed script, so onStep must
                    // not send onFirstTransitionScriptUpdate again.
                    bIsFirstTransition = false;
                    if (mBeatDetectionOption == 1) {
                        mBeatAnalyzer.start(mUserMusicStartTimeUs, mUserMusicEndTimeUs); // user select
                    } else {
                        if (mBeatDetectionOption == 0) {
                            mBeatAnalyzer.start(2); // auto select
                        } else {
                            mBeatAnalyzer.start();
                        }
                    }
                    // --Start beat analyzer module again
                } catch (Exception e) {
                    Log.d(LOGTAG, "[MBEAT][MusicDB] EXCEPTION!!");
                    e.printStackTrace();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    // Deleting the unreadable temp script makes the next start run a full new
                    // analysis instead of trying to resume from it.
                    scriptFile.delete();
                    mScriptGeneratorListener.onError();
                }
            } else {
                Log.d(LOGTAG, " ScriptPostProcess2 script file is not existed.");
            }
        }
    }
}
