/*
 * Collects timing figures in milliseconds for the train/test steps, data init, database load,
 * final round and first-page preparation. When direct output is on, it writes each figure to the
 * debug log as it arrives. Train/test pairs are kept in a list only when history logging is on;
 * the other figures sit in single fields that each new call overwrites.
 */
package com.htc.inteabm;

import android.util.Log;

import java.util.ArrayList;

public class SVMLogger {
    private final String LOG_TAG = "SVMLogger";
    private boolean mHistoryLog;
    private boolean mDirectOutput;

    /**
     * Allocated only when history logging is on; AddTrainTestLog checks the same flag before using
     * it.
     */
    private ArrayList mTrainTestLogger;

    private long mCreateLogger;
    private long mPreparedDone;
    private int mInitDataT;
    private int mLoadDBT;
    private int mFinalRoundT;


    public SVMLogger(boolean HistoryLog, boolean DirectOutput) {
        mHistoryLog = HistoryLog;
        mDirectOutput = DirectOutput;
        mCreateLogger = System.currentTimeMillis();
        if (mHistoryLog) {
            mTrainTestLogger = new ArrayList<TrainTestLog>();
        }
    }

    public void AddTrainTestLog(int TrainT, int TestT) {
        if (mHistoryLog)
            mTrainTestLogger.add(new TrainTestLog(TrainT, TestT));
        if (mDirectOutput)
            Log.d(LOG_TAG, "train:" + TrainT + "ms/test:" + TestT + "ms");
    }

    public void SetFinalRoundTime(int FinalRoudT) {
        mFinalRoundT = FinalRoudT;
        if (mDirectOutput)
            Log.d(LOG_TAG, "Final round spent:" + mFinalRoundT + "ms");
    }

    public void SetInitDataTime(int InitDataT) {
        mInitDataT = InitDataT;
        if (mDirectOutput)
            Log.d(LOG_TAG, "Init data spent:" + mInitDataT + "ms");
    }

    public void SetLoadDBTime(int LoadDBT) {
        mLoadDBT = LoadDBT;
        if (mDirectOutput)
            Log.d(LOG_TAG, "Load DB spent:" + mLoadDBT + "ms");
    }

    /**
     * Takes an absolute time from System.currentTimeMillis and logs the time since the logger was
     * built, e.g. created at 1000 and done at 3500 gives 2500ms.
     */
    public void SetPreparedDone(long PreparedDone) {
        mPreparedDone = PreparedDone;

        if (mDirectOutput)
            Log.d(LOG_TAG, "First page prepare spent:" + (mPreparedDone - mCreateLogger) + "ms");
    }

    /**
     * One stored train/test pair; as an inner class, each instance belongs to an SVMLogger.
     */
    class TrainTestLog {

        public TrainTestLog(int TrainTime, int TestTime)
        {
            mTrainT = TrainTime;
            mTestT = TestTime;
        }

        public int mTrainT;
        public int mTestT;
    }

}
