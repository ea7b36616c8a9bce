/*
 * Holds a file count and running totals for five timed steps of feature extraction (image resize,
 * vima extraction, face extraction, EXIF extraction and database write), and derives per-file
 * averages from them. AddTime adds to the totals but never changes the count, so the count comes
 * only from the constructor or a direct field write.
 */
package com.htc.inteabm.feature;

public class FeatureExtractLog {
    public int mFileCount;
    public long mFaceExtractT;
    public long mVimaExtractT;
    public long mImgResizeT;
    public long mExifExtractT;
    public long mDBWriteT;

    public FeatureExtractLog() {
        mFileCount = 0;
        mFaceExtractT = 0;
        mVimaExtractT = 0;
        mImgResizeT = 0;
        mExifExtractT = 0;
        mDBWriteT = 0;
    }

    /**
     * The parameters come in a different order from the fields: resize, vima, face, db write, then
     * exif.
     */
    public FeatureExtractLog(int file_count, long resize_t, long vima_t, long face_t, long dbw_t, long exif_t)
    {
        mFileCount = file_count;
        mImgResizeT = resize_t;
        mVimaExtractT = vima_t;
        mFaceExtractT = face_t;
        mDBWriteT = dbw_t;
        mExifExtractT = exif_t;
    }

    /**
     * mFileCount stays the same here, so later averages still divide by the count set when the log
     * was built.
     */
    public void AddTime(long resize_t, long vima_t, long face_t, long dbw_t, long exif_t)
    {
        mImgResizeT = mImgResizeT + resize_t;
        mVimaExtractT = mVimaExtractT + vima_t;
        mFaceExtractT = mFaceExtractT + face_t;
        mDBWriteT = mDBWriteT + dbw_t;
        mExifExtractT = mExifExtractT + exif_t;
    }

    public long GetAvgResizeT()
    {
        // Integer division truncates, so a total of 250 over 3 files gives 83. A zero or negative
        // count returns 0 instead of dividing by zero.
        if(mFileCount > 0)
            return mImgResizeT / mFileCount;
        else
            return 0;
    }

    public long GetAvgVimaExtractT()
    {
        if(mFileCount > 0)
            return mVimaExtractT / mFileCount;
        else
            return 0;
    }

    public long GetAvgFaceExtractT()
    {
        if(mFileCount > 0)
            return mFaceExtractT / mFileCount;
        else
            return 0;
    }

    public long GetAvgDBWriteT()
    {
        if(mFileCount > 0)
            return mDBWriteT / mFileCount;
        else
            return 0;
    }

    public long GetAvgExifExtractT()
    {
        if(mFileCount > 0)
            return mExifExtractT / mFileCount;
        else
            return 0;
    }

}
