/*
 * Gathers FeatureExtractLog entries when enabled. On OutputLog it sums their file counts and
 * timing totals and writes the elapsed time and per-file averages to the Android debug log. The
 * start and end times are set on their own, and only their difference is printed.
 */
package com.htc.inteabm.feature;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class FeatureExtractLogger {
    private String LOG_TAG = "FeatureExtractLogger";
    private boolean mAddLogger;
    private ArrayList mLogger;
    private long mLogStartT;
    private long mLogEndT;

    /**
     * When addLogger is false the list is never created. AddLog and OutputLog check the flag
     * before they use the list.
     */
    public FeatureExtractLogger(boolean addLogger)
    {
        mAddLogger = addLogger;
        if (mAddLogger){
            mLogger = new ArrayList();
        }
    }

    /**
     * Null entries are dropped. Entries are stored by reference, so changes made to a log before
     * OutputLog show up in the sums.
     */
    public void AddLog(FeatureExtractLog log){
        if (log != null && mAddLogger){
            mLogger.add(log);
        }
    }

    public void SetStartLog(long startT){
        mLogStartT = startT;
    }

    public void SetEndLog(long endT){
        mLogEndT = endT;
    }

    /**
     * Each average divides a summed total by the summed file count, so an entry counts in
     * proportion to its files. For example, entries of (1 file, 100) and (3 files, 500) give 600/4
     * = 150, not the mean of 100 and 166.
     */
    public void OutputLog(){
        if (mAddLogger && mLogger.size() > 0){
            int file_count = 0;
            long resize_t = 0;
            long vima_t = 0;
            long face_t = 0;
            long dbw_t = 0;
            long exif_t = 0;
            Iterator itr = mLogger.iterator();
            while(itr.hasNext()){
                FeatureExtractLog log = (FeatureExtractLog)itr.next();
                file_count += log.mFileCount;
                resize_t += log.mImgResizeT;
                vima_t += log.mVimaExtractT;
                face_t += log.mFaceExtractT;
                dbw_t += log.mDBWriteT;
                exif_t += log.mExifExtractT;
            }
            // Elapsed is end minus start exactly as the two setters stored them.
            Log.d(LOG_TAG, "FeatureExtract: file count: " + file_count + ",Elapsed:" + (mLogEndT - mLogStartT) + "ms");
            Log.d(LOG_TAG, "FeatureExtract: img resize : " + (file_count > 0 ? resize_t/file_count : 0));
            Log.d(LOG_TAG, "FeatureExtract: vima extract: " + (file_count > 0 ? vima_t/file_count : 0));
            Log.d(LOG_TAG, "FeatureExtract: face extract: " + (file_count > 0 ? face_t/file_count : 0));
            Log.d(LOG_TAG, "FeatureExtract: db write: " + (file_count > 0 ? dbw_t/file_count : 0));
            Log.d(LOG_TAG, "FeatureExtract: exif: " + (file_count > 0 ? exif_t/file_count : 0));
        }

    }
}
